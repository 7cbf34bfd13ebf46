package com.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import logging.ErrorLogger;

/**
 * Phone calls: the number is handed to the phone app's dialer (no call permission is needed, the
 * user confirms the call there).
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /** Opens the dialer with the number; a "tel:" link is taken as it is. */
    public static void dial(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        String uri = phone.startsWith("tel:") ? phone : "tel:" + phone.replaceAll("[^0-9+*#,;]", "");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.getInstance().logHandledException(e);
        }
    }

    public static void call(Context context, String phone) {
        dial(context, phone);
    }

    public static void callNumber(Context context, String phone) {
        dial(context, phone);
    }

    public static void callPhone(Context context, String phone) {
        dial(context, phone);
    }
}
