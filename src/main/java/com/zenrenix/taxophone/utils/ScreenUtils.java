package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen sizes and unit conversion. The calls without a context read the system's display
 * metrics, which describe the whole screen in pixels.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /** dp to whole pixels, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenHeight(Context context) {
        return context == null ? getScreenHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    public static int getDensityDpi() {
        return metrics().densityDpi;
    }

    /**
     * The status bar's height from the platform dimension; 0 when the platform has none. The platform's own resources
     * are read, so a screen may ask while it is built (before it has a context of its own).
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** The space the status bar takes at the top of a full-screen window. */
    public static int getTopInset() {
        return getStatusBarHeight(null);
    }
}
