/*
 * Reports the device-wide language code from the system Resources, which do not reflect any locale
 * the app applies to its own contexts.
 */
package app.locale;

import android.content.res.Resources;

public abstract class SystemLocale {

    public static String getLanguageCode() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
