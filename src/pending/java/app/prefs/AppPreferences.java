package app.prefs;

import android.text.TextUtils;

import preferences.PrefsStorage;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import java.util.UUID;

/**
 * Static accessors over PrefsStorage, each value stored under one of the keys below.
 */
public abstract class AppPreferences {

    private static final String kFirstLoadDone = "FirstLoadDone";
    private static final String kAppId = "AppId";
    private static final String kWord = "Word";
    private static final String kUserPin = "UserPin";
    private static final String kUseFingerprint = "UseFingerPrint";
    private static final String kNeedToRestart = "needToRestart";
    private static final String kDarkModePreference = "useDarkMode";

    public static void clearWord() {
        PrefsStorage.remove(kWord);
    }

    public static void clearUserPin() {
        PrefsStorage.remove(kUserPin);
    }

    public static void clearAppId() {
        PrefsStorage.delete(kAppId);
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A missing or empty id is replaced by a random UUID and saved, so later calls and getAppId
     * return the same value.
     */
    public static String loadOrCreateAppId() {
        String id = PrefsStorage.getString(kAppId);

        if (TextUtils.isEmpty(id)) {
            id = generateUuid();
            saveAppId(id);
        }
        return id;
    }

    public static boolean isFirstLoadDone() {
        return PrefsStorage.getBoolean(kFirstLoadDone);
    }

    public static String getUserPin() {
        return PrefsStorage.getString(kUserPin);
    }

    public static int getDarkModePreference() {
        // Stored as an enum ordinal, defaulting to SYSTEM. Reordering DarkMode would change what
        // saved values mean.
        return PrefsStorage.getInt(kDarkModePreference, DarkMode.SYSTEM.ordinal());
    }

    public static boolean isUseFingerprint() {
        return PrefsStorage.getBoolean(kUseFingerprint);
    }

    public static boolean isNeedToRestart() { return PrefsStorage.getBoolean(kNeedToRestart); }

    public static String getAppId() {
        return PrefsStorage.getString(kAppId);
    }

    /**
     * Defaults to true when unset, so after clearWord this reads true again.
     */
    public static boolean isWord() {
        return PrefsStorage.getBoolean(kWord, true);
    }

    public static void clearUseFingerprint() {
        PrefsStorage.remove(kUseFingerprint);
    }

    public static void setAppId(String appId) {
        PrefsStorage.putString(kAppId, appId);
    }

    private static void saveAppId(String appId) {
        PrefsStorage.putString(kAppId, appId);
    }

    public static void markFirstLoadDone() {
        PrefsStorage.putBoolean(kFirstLoadDone, true);
    }

    public static void setNeedToRestart(boolean needToRestart) {
        PrefsStorage.setBoolean(kNeedToRestart, needToRestart);
    }

    public static void setWord(boolean isWord) {
        PrefsStorage.setBoolean(kWord, isWord);
    }

    /**
     * Null or empty input is ignored rather than clearing the PIN. Use clearUserPin to remove it.
     */
    public static void setUserPin(String value) {
        if (value == null || value.isEmpty())
            return;
        PrefsStorage.putEncryptedString(kUserPin, value);
    }

    public static void setDarkModePreference(int value) {
        PrefsStorage.putInt(kDarkModePreference, value);
    }

    public static void setUseFingerprint(boolean isUseFingerprint) {
        PrefsStorage.setBoolean(kUseFingerprint, isUseFingerprint);
    }
}
