package com.zenrenix.taxophone.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import locale.LocaleProvider;

/**
 * New number formats in the separators and digits of the chosen language: whole numbers, amounts
 * (up to two fraction digits) and fractions (as many digits as the value has).
 */
public final class NumberFormats {

    private NumberFormats() {
    }

    private static DecimalFormatSymbols symbols() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        return DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    private static DecimalFormat create(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, symbols());
        format.setGroupingUsed(true);
        return format;
    }

    // Whole numbers: 12 345

    public static DecimalFormat createIntegerFormat() {
        return create("#,##0");
    }

    public static DecimalFormat getIntegerFormat() {
        return createIntegerFormat();
    }

    public static DecimalFormat integerFormat() {
        return createIntegerFormat();
    }

    public static DecimalFormat integersFormat() {
        return createIntegerFormat();
    }

    // Amounts: 12 345,5 or 12 345,55

    public static DecimalFormat createDecimalFormat() {
        return create("#,##0.##");
    }

    public static DecimalFormat getDecimalFormat() {
        return createDecimalFormat();
    }

    public static DecimalFormat decimalFormat() {
        return createDecimalFormat();
    }

    // Fractions: as many fraction digits as the value has (DecimalFormatter fixes the count)

    public static DecimalFormat createFractionFormat() {
        return create("#,##0.##########");
    }

    public static DecimalFormat fractionFormat() {
        return createFractionFormat();
    }

    public static DecimalFormat getSecondaryFormat() {
        return createFractionFormat();
    }
}
