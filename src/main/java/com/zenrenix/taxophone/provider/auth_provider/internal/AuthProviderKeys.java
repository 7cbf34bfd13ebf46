package com.zenrenix.taxophone.provider.auth_provider.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * Phone numbers and keys of the sign-in: the digit places of the server's phone masks ('X') and the
 * slot that the mask parser reads ('_'), the phone as the server takes it, and the hashes of the
 * stored keys.
 */
public class AuthProviderKeys {

    /** A digit place in the phone masks the server sends. */
    public static final char MASK_PLACEHOLDER = 'X';
    /** A digit place for PhoneNumberUnderscoreSlotsParser. */
    public static final char SLOT_PLACEHOLDER = '_';

    public static final char SOURCE_PLACEHOLDER = MASK_PLACEHOLDER;
    public static final char TARGET_PLACEHOLDER = SLOT_PLACEHOLDER;
    public static final char FROM = MASK_PLACEHOLDER;
    public static final char TO = SLOT_PLACEHOLDER;
    public static final char TEMPLATE_DIGIT = MASK_PLACEHOLDER;
    public static final char MASK_DIGIT = SLOT_PLACEHOLDER;
    public static final char PHONE_PREFIX_FROM = MASK_PLACEHOLDER;
    public static final char PHONE_PREFIX_TO = SLOT_PLACEHOLDER;

    /** Bound to the key, so it changes when the key changes. */
    public int computeHash(String value, String key) {
        return Objects.hash(value, key);
    }

    /** The digits of the number, as the server takes it; null for null. */
    public String formatPhone(String phone) {
        return phone == null ? null : phone.replaceAll("\\D", "");
    }

    /** The mask of a formatted number: "+" and a digit place for each digit. */
    public String getTemplate(String formattedPhone) {
        if (formattedPhone == null) {
            return null;
        }
        StringBuilder template = new StringBuilder("+");
        for (int i = 0; i < formattedPhone.length(); i++) {
            template.append(MASK_PLACEHOLDER);
        }
        return template.toString();
    }

    /** Trimmed and in lower case, so one login compares equal however it was typed. */
    public String normalizePhone(String login) {
        return login == null ? null : login.trim().toLowerCase(Locale.ROOT);
    }

    /** SHA-256 of the key in hex; null for null. */
    public String hash(String key) {
        if (key == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
