package notifications;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The client's choices for push notifications (shown at all, sound, vibration) and the push token
 * the push server last accepted (kept under "ringtone").
 */
public final class NotificationSettings {

    private static final String PREFS = "notification_settings";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_VIBRATION = "vibration";
    private static final String KEY_RINGTONE = "ringtone";

    private NotificationSettings() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Switched on by the client and allowed for the app by the system. */
    public static boolean isNotificationsEnabled() {
        return prefs().getBoolean(KEY_NOTIFICATIONS, true)
                && NotificationManagerCompat.from(TaxophoneApplication.instance()).areNotificationsEnabled();
    }

    public static void setNotificationsEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
    }

    public static boolean isSoundEnabled() {
        return prefs().getBoolean(KEY_SOUND, true);
    }

    public static void setSoundEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public static boolean isVibrationEnabled() {
        return prefs().getBoolean(KEY_VIBRATION, true);
    }

    public static void setVibrationEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_VIBRATION, enabled).apply();
    }

    public static String getRingtone() {
        return prefs().getString(KEY_RINGTONE, null);
    }

    public static void setRingtone(String value) {
        prefs().edit().putString(KEY_RINGTONE, value).apply();
    }

    /** Back to the defaults: everything on, no accepted token. */
    public static void reset() {
        prefs().edit().clear().apply();
    }
}
