package com.zenrenix.taxophone.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Formats a decimal value with exactly the given number of fraction digits, through the given
 * format (its separators and grouping).
 */
public class DecimalFormatter {

    private final DecimalFormat format;
    private final int fractionDigits;

    public DecimalFormatter(DecimalFormat format, int fractionDigits) {
        this.format = (DecimalFormat) format.clone();
        this.fractionDigits = Math.max(0, fractionDigits);
        this.format.setMinimumFractionDigits(this.fractionDigits);
        this.format.setMaximumFractionDigits(this.fractionDigits);
    }

    /**
     * The value's text is used when it is a plain number (so 0.1 stays 0.1 and does not become
     * 0.100000001); otherwise the value itself.
     */
    public String format(String text, double value) {
        if (text != null) {
            try {
                return format.format(new BigDecimal(text.trim()));
            } catch (NumberFormatException ignored) {
                // not a plain number: the value is formatted below
            }
        }
        return format.format(value);
    }

    public String format(String text, float value) {
        return format(text, (double) value);
    }
}
