package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The application's key-value store: the default SharedPreferences of the application context
 * (other readers, e.g. LanguageManager, take them from PreferenceManager). It is read from Application.onCreate on (the theme), so it takes its context from
 * TaxophoneApplication.instance() at each call. An absent key reads as null, false or 0 unless the
 * caller names a default.
 */
public final class PrefsStorage {

    private PrefsStorage() {
    }

    private static SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * For a value the caller has already made unreadable (the PIN is handed over as its hash): it is
     * written synchronously, so a lock set just now holds even if the process dies at once.
     */
    public static void putEncryptedString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void delete(String key) {
        remove(key);
    }

    /** The version code of the installed application package. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
