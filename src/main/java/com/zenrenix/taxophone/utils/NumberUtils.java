/*
 * Converts numbers between "Latin" text and the chosen language's digits and separators, parses
 * text into numbers without throwing, counts fraction digits, rounds and draws random ints. Every
 * conversion first reads the language's symbols afresh through symbols(), so a change of language
 * applies to the next call with no cached state. The parse methods pass text through toLatinDigits
 * before the Java parsers, which is why they accept localized or grouped input. Many public
 * methods are aliases that delegate to one implementation, so behaviour changes belong in that
 * implementation.
 */
package com.zenrenix.taxophone.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Random;

import locale.LocaleProvider;

/**
 * Numbers as the chosen language writes them (its digits and separators) and back, safe parsing
 * and rounding. "Latin" text uses the digits 0-9, '.' as decimal separator and no grouping.
 */
public final class NumberUtils {

    /**
     * Shared by the randomInt aliases.
     */
    private static final Random RANDOM = new Random();

    private NumberUtils() {
    }

    /**
     * Falls back to the JVM default locale when the provider has none.
     */
    private static DecimalFormatSymbols symbols() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        return DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    // --- Separators ---

    public static String getDecimalSeparator() {
        return String.valueOf(symbols().getDecimalSeparator());
    }

    public static String decimalSeparator() {
        return getDecimalSeparator();
    }

    public static String getGroupingSeparator() {
        return String.valueOf(symbols().getGroupingSeparator());
    }

    public static String getGroupSeparator() {
        return getGroupingSeparator();
    }

    public static String groupSeparator() {
        return getGroupingSeparator();
    }

    /** The characters a number field accepts: the language's digits, 0-9 and both separators. */
    public static String getAllowedChars() {
        DecimalFormatSymbols symbols = symbols();
        StringBuilder chars = new StringBuilder("0123456789");
        char zero = symbols.getZeroDigit();
        if (zero != '0') {
            // Adds the language's own ten digits, counted up from its zero digit, only when they
            // differ from 0-9, so the Latin digits are never listed twice.
            for (int i = 0; i < 10; i++) {
                chars.append((char) (zero + i));
            }
        }
        // Both the language's decimal separator and '.' are accepted, so text typed with either
        // can reach toLatinDigits.
        chars.append(symbols.getDecimalSeparator()).append('.');
        return chars.toString();
    }

    // --- Digits ---

    /** 0-9 replaced by the language's digits and '.' by its decimal separator. */
    public static String localize(String text) {
        if (text == null) {
            return null;
        }
        DecimalFormatSymbols symbols = symbols();
        char zero = symbols.getZeroDigit();
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') {
                // A Latin digit becomes the language's zero digit plus its offset, so '7' maps to
                // zero + 7.
                out.append((char) (zero + (c - '0')));
            } else if (c == '.') {
                out.append(symbols.getDecimalSeparator());
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String toDisplayDigits(String text) {
        return localize(text);
    }

    public static String toDisplayText(String text) {
        return localize(text);
    }

    public static String toLocalDigits(String text) {
        return localize(text);
    }

    /** Any Unicode digit replaced by 0-9 and the language's decimal separator by '.'; grouping dropped. */
    public static String toLatinDigits(String text) {
        if (text == null) {
            return null;
        }
        DecimalFormatSymbols symbols = symbols();
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Character.digit recognizes decimal digits of any Unicode script, so mixed-script
            // input still converts.
            int digit = Character.digit(c, 10);
            if (digit >= 0) {
                out.append((char) ('0' + digit));
            } else if (c == symbols.getDecimalSeparator() || c == '.' || c == '\u066B') {
                out.append('.');
            } else if (c == symbols.getGroupingSeparator() || c == '\u066C' || Character.isSpaceChar(c)) {
                // grouping is dropped
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String fromDisplayDigits(String text) {
        return toLatinDigits(text);
    }

    public static String normalizeNumber(String text) {
        return toLatinDigits(text);
    }

    public static String unformatNumber(String text) {
        return toLatinDigits(text);
    }

    /** The language's decimal separator (a comma, say) replaced by '.'. */
    public static String normalizeSeparator(String text) {
        if (text == null) {
            return null;
        }
        return text.replace(symbols().getDecimalSeparator(), '.');
    }

    /** A Latin or display number shown grouped in the language's digits and separators. */
    public static String toGroupedText(String text) {
        // Normalizing first lets this accept either Latin or display text; null or empty input is
        // handed back unchanged.
        String latin = toLatinDigits(text);
        if (latin == null || latin.isEmpty()) {
            return text;
        }
        try {
            BigDecimal value = new BigDecimal(latin);
            // Up to ten fraction digits are kept, so "12345.5" shows as "12,345.5" with US
            // symbols.
            DecimalFormat format = new DecimalFormat("#,##0.##########", symbols());
            format.setGroupingUsed(true);
            return format.format(value);
        } catch (NumberFormatException e) {
            // Text that is no number, such as "abc", comes back as given.
            return text;
        }
    }

    /** Typed text re-written in the language's digits and grouping, keeping a trailing separator. */
    public static String formatNumber(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String latin = toLatinDigits(text);
        // Formatting "1234." would drop the point, so it is removed, the rest grouped and the
        // language's separator appended, giving "1,234." while the user is still typing.
        if (latin.endsWith(".")) {
            return toGroupedText(latin.substring(0, latin.length() - 1)) + symbols().getDecimalSeparator();
        }
        return toGroupedText(latin);
    }

    // --- Parsing ---

    public static int toInt(String text) {
        try {
            // A null argument makes trim throw, and unparsable text such as "12.5" makes parseInt
            // throw; the catch turns both into 0.
            return Integer.parseInt(toLatinDigits(text).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static long toLong(String text) {
        try {
            return Long.parseLong(toLatinDigits(text).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static double toDouble(String text) {
        try {
            return Double.parseDouble(toLatinDigits(text).trim());
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public static int parseInt(String text) {
        return toInt(text);
    }

    /** The error code a server error message carries (its leading digits); 0 when it has none. */
    public static int parseErrorCode(String message) {
        if (message == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        // Takes the first run of digits wherever it starts and stops at the next non-digit: "Error
        // 403: forbidden" gives 403, and a message without digits gives toInt("") = 0.
        for (char c : message.trim().toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        return toInt(digits.toString());
    }

    public static long parseLong(String text) {
        return toLong(text);
    }

    public static double parseDouble(String text) {
        return toDouble(text);
    }

    public static double parseDecimal(String text) {
        return toDouble(text);
    }

    public static long parseInteger(String text) {
        return toLong(text);
    }

    /** Parses text written with the given separators; null when it is no number. */
    public static Number parseNumber(String text, char decimalSeparator, char groupingSeparator) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Begins from US symbols and overrides only the two separators, so the caller's separators
        // alone define the format.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupingSeparator);
        DecimalFormat format = new DecimalFormat("#,##0.###", symbols);
        // When '.' is the grouping separator it stays as it is; otherwise it becomes the decimal
        // separator. With ',' and ' ', "1 234.5" turns into "1234,5" and parses to 1234.5.
        // DecimalFormat.parse throws ParseException when no number starts the text.
        return format.parse(latinDigitsOnly(text, groupingSeparator == '.' ? '.' : decimalSeparator));
    }

    /** Any Unicode digit replaced by 0-9 and '.' by point; spaces dropped, every other character kept as written. */
    private static String latinDigitsOnly(String text, char point) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int digit = Character.digit(c, 10);
            if (!Character.isSpaceChar(c)) {
                // Non-digit characters other than '.' pass through, so letters reach the parser
                // and stop it.
                out.append(digit >= 0 ? (char) ('0' + digit) : c == '.' ? point : c);
            }
        }
        return out.toString();
    }

    // --- Fraction digits ---

    /** How many digits follow the point in the value's shortest form: 2 for 1.25f, 0 for 3.0f. */
    public static int getFractionDigits(float value) {
        // Float.toString gives the shortest decimal form; stripping zeros can make the scale
        // negative (100f becomes 1E+2), hence the max with 0.
        BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
        return Math.max(0, decimal.scale());
    }

    public static int getFractionDigits(double value) {
        // Same as the float form, using the double's shortest decimal text.
        BigDecimal decimal = new BigDecimal(Double.toString(value)).stripTrailingZeros();
        return Math.max(0, decimal.scale());
    }

    public static int getFractionDigitCount(float value) {
        return getFractionDigits(value);
    }

    public static int getDecimalDigits(float value) {
        return getFractionDigits(value);
    }

    public static int decimalPlaces(float value) {
        return getFractionDigits(value);
    }

    public static int fractionDigits(float value) {
        return getFractionDigits(value);
    }

    public static int countFractionDigits(float value) {
        return getFractionDigits(value);
    }

    // --- Rounding ---

    /** Rounded half-up to the given number of decimal places. */
    public static double round(double value, int places) {
        // BigDecimal cannot hold NaN or infinity, so those are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString rounds the written value: 2.675 with two places gives
        // 2.68, not the lower binary neighbour. Negative places are treated as 0.
        return new BigDecimal(Double.toString(value)).setScale(Math.max(0, places), RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundCoordinate(double value, int places) {
        return round(value, places);
    }

    public static Double roundValue(double value, int places) {
        // The double result is boxed for callers that want a Double.
        return round(value, places);
    }

    public static Double roundDecimal(double value, int places) {
        return round(value, places);
    }

    // --- Random ---

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max) {
        // An empty or reversed range yields min instead of reaching nextInt with a bound that is
        // not positive.
        if (max <= min) {
            return min;
        }
        // nextInt(max - min + 1) gives 0 to the range size minus one, so min 3 and max 5 give 3, 4
        // or 5.
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static int random(int min, int max) {
        // Alias of randomInt; both random and nextInt share its rules.
        return randomInt(min, max);
    }

    public static int nextInt(int min, int max) {
        return randomInt(min, max);
    }
}
