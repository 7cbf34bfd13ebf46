package com.zenrenix.taxophone.utils;

import android.content.Context;

/** Puts a text on the clipboard. */
public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    public static void copyToClipboard(Context context, String text) {
        StringUtils.copyToClipboard(context, text);
    }
}
