package com.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams;

import java.util.List;

/**
 * Checks on what the client entered and on the stored phone settings of the sign-in flow.
 */
public final class AuthHelper {

    private AuthHelper() {
    }

    /** A name counts as entered once it holds more than blanks. */
    public static boolean isWorkDone(@Nullable String name) {
        return name != null && !name.trim().isEmpty();
    }

    /**
     * The phone settings whose prefix the stored phone starts with; the first ones when none
     * matches or no phone is stored, null when there are none.
     */
    @Nullable
    public static PhoneParams getPhoneParams(@Nullable String storedPhone, @Nullable List<?> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        if (storedPhone != null && !storedPhone.isEmpty()) {
            for (Object account : accounts) {
                if (account instanceof PhoneParams) {
                    String prefix = ((PhoneParams) account).getPhonePrefix();
                    if (prefix != null && !prefix.isEmpty() && storedPhone.startsWith(prefix)) {
                        return (PhoneParams) account;
                    }
                }
            }
        }
        Object first = accounts.get(0);
        return first instanceof PhoneParams ? (PhoneParams) first : null;
    }

    /**
     * The phone mask ("+7 (XXX) XXX-XX-XX") of the phone settings that fit the stored phone; null
     * when there are none.
     */
    @Nullable
    public static String getAuthToken(@Nullable String storedPhone, @Nullable List<?> accounts) {
        PhoneParams params = getPhoneParams(storedPhone, accounts);
        return params != null ? params.getPhoneMask() : null;
    }

    /** The pattern a phone must match, from the phone settings that fit the stored phone. */
    @Nullable
    public static String getRegistrationParams(@Nullable String storedPhone, @Nullable List<?> accounts) {
        PhoneParams params = getPhoneParams(storedPhone, accounts);
        return params != null ? params.getPhoneRegexp() : null;
    }
}
