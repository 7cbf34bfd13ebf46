package db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams;

import app.prefs.AppPreferences;
import preferences.PrefsStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's auth settings (login type, code delivery, which fields the sign-in screens show)
 * and the user's sign-in state, each kept in PrefsStorage under one of the keys below. An absent
 * flag reads as false, an absent number as 0, an absent string as null.
 */
public final class AuthPreferences {

    private static final String kCurrentVersion = "AuthAgreementsVersion";
    private static final String kLoginType = "AuthLoginType";
    private static final String kCodeDeliveryType = "AuthCodeDeliveryType";
    private static final String kCodeResendDelay = "AuthCodeResendDelay";
    private static final String kMailLinkUrl = "AuthMailLinkUrl";
    private static final String kAccounts = "AuthPhoneParams";
    private static final String kAttemptCount = "AuthAttemptCount";
    private static final String kRegistered = "AuthRegistered";
    private static final String kPhoneVerified = "AuthPhoneVerified";
    private static final String kVerified = "AuthVerified";
    private static final String kTutorialShown = "AuthTutorialShown";
    private static final String kAuthFlowActive = "AuthFlowActive";
    private static final String kProfileComplete = "AuthProfileComplete";
    private static final String kPasswordEnabled = "AuthPasswordEnabled";
    private static final String kSecureMode = "AuthSecureMode";
    private static final String kServerDisabled = "AuthServerDisabled";
    private static final String kOfflineMode = "AuthOfflineMode";
    private static final String kEmailEnabled = "AuthEmailEnabled";
    private static final String kPhoneEntryEnabled = "AuthPhoneEntryEnabled";
    private static final String kPhoneRequired = "AuthPhoneRequired";
    private static final String kBirthDayEnabled = "AuthBirthDayEnabled";
    private static final String kCitySelectionEnabled = "AuthCitySelectionEnabled";
    private static final String kCountrySelectionEnabled = "AuthCountrySelectionEnabled";
    private static final String kLoginAuthEnabled = "AuthLoginAuthEnabled";
    private static final String kLoginEditEnabled = "AuthLoginEditEnabled";
    private static final String kMailConfirmationPending = "AuthMailConfirmationPending";
    private static final String kMailInputEnabled = "AuthMailInputEnabled";
    private static final String kMailLoginEnabled = "AuthMailLoginEnabled";
    private static final String kMailValidationEnabled = "AuthMailValidationEnabled";
    private static final String kNameEditable = "AuthNameEditable";
    private static final String kPasswordResetEnabled = "AuthPasswordResetEnabled";
    private static final String kPhoneChangeAllowed = "AuthPhoneChangeAllowed";
    private static final String kPhonePrefillEnabled = "AuthPhonePrefillEnabled";
    private static final String kProfileMailOptional = "AuthProfileMailOptional";
    private static final String kRegistrationMailRequired = "AuthRegistrationMailRequired";
    private static final String kRegistrationRequired = "AuthRegistrationRequired";
    private static final String kStartDialogRequired = "AuthStartDialogRequired";
    private static final String kVtmGroupEnabled = "AuthVtmGroupEnabled";

    private AuthPreferences() {
    }

    /** The version of the agreements the server currently asks the user to accept. */
    public static int getCurrentVersion() {
        return PrefsStorage.getInt(kCurrentVersion, 0);
    }

    /** "phone_code", "phone_pass", "login_pass" or "login_pass_code". */
    public static String getLoginType() {
        return PrefsStorage.getString(kLoginType);
    }

    /** "sms", "call", "call_mail" or "no_sms". */
    public static String getCodeDeliveryType() {
        return PrefsStorage.getString(kCodeDeliveryType);
    }

    /** Seconds before a new code may be asked for. */
    public static int getCodeResendDelay() {
        return PrefsStorage.getInt(kCodeResendDelay, 0);
    }

    public static String getMailLinkUrl() {
        return PrefsStorage.getString(kMailLinkUrl);
    }

    /** The phone settings (country code, prefix, mask, pattern) the server offers; empty when none. */
    public static List<PhoneParams> getAccounts() {
        String json = PrefsStorage.getString(kAccounts);
        List<PhoneParams> accounts = null;
        if (json != null && !json.isEmpty()) {
            accounts = new Gson().fromJson(json, new TypeToken<List<PhoneParams>>() {
            }.getType());
        }
        return accounts != null ? accounts : new ArrayList<>();
    }

    public static int getAttemptCount() {
        return PrefsStorage.getInt(kAttemptCount, 0);
    }

    // The PIN lives in AppPreferences; these read it from there.
    public static boolean isPinEnabled() {
        return AppPreferences.isPinEnabled();
    }

    public static boolean isPinSet() {
        String pin = AppPreferences.getUserPin();
        return pin != null && !pin.isEmpty();
    }

    public static boolean isPinAvailable() {
        return isPinEnabled() && isPinSet();
    }

    public static boolean isFirstLaunch() {
        return !AppPreferences.isFirstLoadDone();
    }

    /** The login is kept as given, the password only as its SHA-256 hash. */
    public static void saveCredentials(String login, String password) {
        PrefsStorage.putString(SessionStorage.kLogin, login);
        PrefsStorage.putEncryptedString(SessionStorage.kPassword, hash(password));
    }

    /** True only when a password was saved and the given one hashes to it. */
    public static boolean checkPassword(String password) {
        String stored = PrefsStorage.getString(SessionStorage.kPassword);
        return stored != null && password != null && stored.equals(hash(password));
    }

    private static String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isRegistered() {
        return PrefsStorage.getBoolean(kRegistered);
    }

    public static boolean isPhoneVerified() {
        return PrefsStorage.getBoolean(kPhoneVerified);
    }

    public static boolean isVerified() {
        return PrefsStorage.getBoolean(kVerified);
    }

    public static boolean isTutorialShown() {
        return PrefsStorage.getBoolean(kTutorialShown);
    }

    public static boolean isAuthFlowActive() {
        return PrefsStorage.getBoolean(kAuthFlowActive);
    }

    public static boolean isProfileComplete() {
        return PrefsStorage.getBoolean(kProfileComplete);
    }

    public static boolean isPasswordEnabled() {
        return PrefsStorage.getBoolean(kPasswordEnabled);
    }

    public static boolean isSecureMode() {
        return PrefsStorage.getBoolean(kSecureMode);
    }

    public static boolean isServerDisabled() {
        return PrefsStorage.getBoolean(kServerDisabled);
    }

    public static boolean isOfflineMode() {
        return PrefsStorage.getBoolean(kOfflineMode);
    }

    public static boolean isEmailEnabled() {
        return PrefsStorage.getBoolean(kEmailEnabled);
    }

    public static boolean isPhoneEntryEnabled() {
        return PrefsStorage.getBoolean(kPhoneEntryEnabled);
    }

    public static boolean isPhoneRequired() {
        return PrefsStorage.getBoolean(kPhoneRequired);
    }

    public static boolean isBirthDayEnabled() {
        return PrefsStorage.getBoolean(kBirthDayEnabled);
    }

    public static boolean isCitySelectionEnabled() {
        return PrefsStorage.getBoolean(kCitySelectionEnabled);
    }

    public static boolean isCountrySelectionEnabled() {
        return PrefsStorage.getBoolean(kCountrySelectionEnabled);
    }

    public static boolean isLoginAuthEnabled() {
        return PrefsStorage.getBoolean(kLoginAuthEnabled);
    }

    public static boolean isLoginEditEnabled() {
        return PrefsStorage.getBoolean(kLoginEditEnabled);
    }

    public static boolean isMailConfirmationPending() {
        return PrefsStorage.getBoolean(kMailConfirmationPending);
    }

    public static boolean isMailInputEnabled() {
        return PrefsStorage.getBoolean(kMailInputEnabled);
    }

    public static boolean isMailLoginEnabled() {
        return PrefsStorage.getBoolean(kMailLoginEnabled);
    }

    public static boolean isMailValidationEnabled() {
        return PrefsStorage.getBoolean(kMailValidationEnabled);
    }

    public static boolean isNameEditable() {
        return PrefsStorage.getBoolean(kNameEditable);
    }

    public static boolean isPasswordResetEnabled() {
        return PrefsStorage.getBoolean(kPasswordResetEnabled);
    }

    public static boolean isPhoneChangeAllowed() {
        return PrefsStorage.getBoolean(kPhoneChangeAllowed);
    }

    public static boolean isPhonePrefillEnabled() {
        return PrefsStorage.getBoolean(kPhonePrefillEnabled);
    }

    public static boolean isProfileMailOptional() {
        return PrefsStorage.getBoolean(kProfileMailOptional);
    }

    public static boolean isRegistrationMailRequired() {
        return PrefsStorage.getBoolean(kRegistrationMailRequired);
    }

    public static boolean isRegistrationRequired() {
        return PrefsStorage.getBoolean(kRegistrationRequired);
    }

    public static boolean isStartDialogRequired() {
        return PrefsStorage.getBoolean(kStartDialogRequired);
    }

    public static boolean isVtmGroupEnabled() {
        return PrefsStorage.getBoolean(kVtmGroupEnabled);
    }
}
