package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Small helpers of the auth screens: a coloured part of a text, a text to the clipboard.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static SpannableStringBuilder colorize(CharSequence text, int start, int end, int color) {
        return StringUtils.getColoredSpan(text, start, end, color);
    }

    public static void copyToClipboard(Context context, String text) {
        StringUtils.copyToClipboard(context, text);
    }
}
