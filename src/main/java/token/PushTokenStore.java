/*
 * Keeps the device's push token and its registered flag in a private SharedPreferences file, used
 * only through static methods because the constructor is private. Each write uses apply, so the
 * value is readable at once and reaches disk in the background.
 */
package token;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The device's current push (FCM) token and whether the push server has registered it.
 */
public final class PushTokenStore {

    private static final String PREFS = "push_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REGISTERED = "registered";

    private PushTokenStore() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Leaves the registered flag as it was, so a newly saved token keeps the flag set for the
     * previous one.
     */
    public static void saveToken(String token) {
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getToken() {
        // Null until saveToken has run.
        return prefs().getString(KEY_TOKEN, null);
    }

    public static void setTokenRegistered(boolean registered) {
        prefs().edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    public static boolean isTokenRegistered() {
        return prefs().getBoolean(KEY_REGISTERED, false);
    }
}
