package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import locale.LocaleProvider;

/**
 * What the look of the screens depends on: the colour mode (the user's choice or the system's),
 * the layout direction and the digits of the chosen language, and the pickers for images and files.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // --- Colour mode ---

    /** Dark when the user chose it, or when the mode follows the system and the system is dark. */
    public static boolean isDarkTheme(Context context) {
        DarkMode mode = ApplicationProvider.getInstance().getDarkMode();
        if (mode == DarkMode.DARK) {
            return true;
        }
        if (mode == DarkMode.WHITE) {
            return false;
        }
        Context ctx = context != null ? context : TaxophoneApplication.instance();
        int night = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkTheme() {
        return isDarkTheme(null);
    }

    public static boolean isNightMode() {
        return isDarkTheme();
    }

    public static boolean isNightTheme() {
        return isDarkTheme();
    }

    public static boolean isLightTheme() {
        return !isDarkTheme();
    }

    /** The dark theme draws snack bar text in the toolbar title colour instead of white. */
    public static boolean isCustomTheme() {
        return isDarkTheme();
    }

    public static boolean isTablet() {
        Configuration configuration = TaxophoneApplication.instance().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    // --- Layout direction of the chosen language ---

    private static Locale locale() {
        return LocaleProvider.getInstance().getLocale();
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(locale()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLtr() {
        return !isRtl();
    }

    public static boolean isLeftToRight() {
        return !isRtl();
    }

    // --- Digits and separators of the chosen language ---

    /** Whether the language writes numbers with other digits than 0-9 (Arabic-Indic, for one). */
    public static boolean usesArabicDigits() {
        return DecimalFormatSymbols.getInstance(locale()).getZeroDigit() != '0';
    }

    public static boolean usesLatinDigits() {
        return !usesArabicDigits();
    }

    /** Entered text is shown in the language's digits and read back from them. */
    public static boolean useDisplayDigits() {
        return usesArabicDigits();
    }

    /** Formatted numbers can be shown as they are, without converting their digits. */
    public static boolean isNumberFormattingEnabled() {
        return usesLatinDigits();
    }

    public static boolean isNewTheme() {
        return usesLatinDigits();
    }

    /** Numbers in input fields stay without grouping when their digits are converted. */
    public static boolean isPlainNumberInput() {
        return usesArabicDigits();
    }

    /** Typed text is converted to the language's digits while typing. */
    public static boolean isTextInputFormatted() {
        return usesArabicDigits();
    }

    public static boolean isAmountReformatEnabled() {
        return usesArabicDigits();
    }

    public static boolean shouldFormatOnType() {
        return usesArabicDigits();
    }

    /** Typed numbers are grouped as they are typed (Latin digits only). */
    public static boolean isLiveFormattingEnabled() {
        return usesLatinDigits();
    }

    public static boolean isAmountWatcherEnabled() {
        return usesLatinDigits();
    }

    public static boolean isCommaSeparated() {
        return DecimalFormatSymbols.getInstance(locale()).getDecimalSeparator() == ',';
    }

    /** Whether the language writes short dates with dots (31.12.2024) rather than slashes. */
    public static boolean isDotDateFormat() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale());
        return !(format instanceof SimpleDateFormat) || ((SimpleDateFormat) format).toPattern().contains(".");
    }

    /** Biometric enrolment settings exist from Android 11 on. */
    public static boolean isBiometricEnrollAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    // --- Pickers ---

    public static Intent createImagePickerIntent(boolean allowMultipleSelection) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultipleSelection);
        return intent;
    }

    public static Intent createPickerIntent(boolean isSingleSelection) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !isSingleSelection);
        return intent;
    }

    /** The picked documents: the several of a multiple choice, else the single one. */
    public static List<Uri> getPickedFiles(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The picked images' URIs, as text. */
    public static List<String> getPickedImages(Intent data) {
        List<String> images = new ArrayList<>();
        for (Uri uri : getPickedFiles(data)) {
            images.add(uri.toString());
        }
        return images;
    }
}
