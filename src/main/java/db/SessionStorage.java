package db;

import preferences.PrefsStorage;

/**
 * What the sign-in flow keeps between runs: the device id, the phone, the stored auth token, the
 * user's name and e-mail, the login and password, and the accepted agreements version. Each value
 * lives in PrefsStorage under one of the keys below; an absent string reads as null (the device
 * id as "").
 */
public final class SessionStorage {

    private static final String kDeviceId = "SessionDeviceId";
    private static final String kPhone = "SessionPhone";
    private static final String kAuthToken = "SessionAuthToken";
    private static final String kName = "SessionName";
    private static final String kEmail = "SessionEmail";
    private static final String kSavedVersion = "SessionSavedVersion";
    static final String kLogin = "SessionLogin";
    static final String kPassword = "SessionPassword";

    private SessionStorage() {
    }

    public static String getDeviceId() {
        String deviceId = PrefsStorage.getString(kDeviceId);
        return deviceId != null ? deviceId : "";
    }

    public static void setDeviceId(String deviceId) {
        PrefsStorage.putString(kDeviceId, deviceId);
    }

    public static boolean hasDeviceId() {
        return !getDeviceId().isEmpty();
    }

    public static void clearDeviceId() {
        PrefsStorage.remove(kDeviceId);
    }

    public static void setPhone(String phone) {
        if (phone == null) {
            PrefsStorage.remove(kPhone);
        } else {
            PrefsStorage.putString(kPhone, phone);
        }
    }

    public static String getPhone() {
        return PrefsStorage.getString(kPhone);
    }

    public static String getStoredPhone() {
        return getPhone();
    }

    public static void saveToken(String token) {
        PrefsStorage.putString(kAuthToken, token);
    }

    public static String getStoredToken() {
        return PrefsStorage.getString(kAuthToken);
    }

    public static void clearAuthToken() {
        PrefsStorage.remove(kAuthToken);
    }

    public static String getStoredName() {
        return PrefsStorage.getString(kName);
    }

    public static String getStoredEmail() {
        return PrefsStorage.getString(kEmail);
    }

    public static int getSavedVersion() {
        return PrefsStorage.getInt(kSavedVersion, 0);
    }

    public static void setSavedVersion(int version) {
        PrefsStorage.putInt(kSavedVersion, version);
    }

    /** The user's name and e-mail. */
    public static void clearProfileData() {
        PrefsStorage.remove(kName);
        PrefsStorage.remove(kEmail);
    }

    /** The phone the user signed in with. */
    public static void clearUserData() {
        PrefsStorage.remove(kPhone);
    }

    /** The login and password saved by AuthPreferences.saveCredentials. */
    public static void clearCredentials() {
        PrefsStorage.remove(kLogin);
        PrefsStorage.remove(kPassword);
    }

    /** The accepted agreements version, so the agreements are asked for again. */
    public static void clearSessionData() {
        PrefsStorage.remove(kSavedVersion);
    }

    /** The password and the auth token. */
    public static void clearSecrets() {
        PrefsStorage.remove(kPassword);
        clearAuthToken();
    }

    /** The cached name and e-mail of the profile. */
    public static void clearCache() {
        clearProfileData();
    }

    public static void clearAll() {
        clearAuthToken();
        clearProfileData();
        clearUserData();
        clearCredentials();
        clearSessionData();
        clearDeviceId();
    }
}
