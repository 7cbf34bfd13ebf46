package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.ConfigStore;

/**
 * How address texts are cut into street, house and city. The delimiter that starts the city in the
 * server's texts is the operator's ("address_city_delimiter", "," when not set); it is read once
 * and read again after reset() (a new operator).
 */
public final class AddressDelimiters {

    private static final String DEFAULT_DELIMITER = ",";
    /** A house number at the end: "Lenina 12", "Lenina 12a", "Lenina 12/3". */
    private static final Pattern HOUSE_AT_END = Pattern.compile("^.*?\\s(\\d+[\\p{L}]?(?:[/\\-]\\d+[\\p{L}]?)?)$");

    private static String delimiter;

    private AddressDelimiters() {
    }

    public static synchronized String getDelimiter() {
        if (delimiter == null) {
            String configured = ConfigStore.getInstance().getString("address_city_delimiter");
            delimiter = !TextUtils.isEmpty(configured) ? configured : DEFAULT_DELIMITER;
        }
        return delimiter;
    }

    public static synchronized void reset() {
        delimiter = null;
    }

    /** The text trimmed, with runs of spaces made one; "" for null. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** The city of a subtitle such as "Omsk, Russia": the text before the first delimiter. */
    public static String extractCity(String subtitle) {
        if (TextUtils.isEmpty(subtitle)) {
            return null;
        }
        int index = subtitle.indexOf(getDelimiter());
        return (index >= 0 ? subtitle.substring(0, index) : subtitle).trim();
    }

    /** The house number the text ends with ("Lenina 12a" gives "12a"); null when there is none. */
    public static String extractHouseName(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HOUSE_AT_END.matcher(normalize(text));
        return matcher.matches() ? matcher.group(1) : null;
    }
}
