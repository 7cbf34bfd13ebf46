/*
 * Reads the auth settings that the server's configuration carries through ConfigStore, and writes
 * the sign-in credentials to PrefsStorage. Every getter goes to ConfigStore on each call and the
 * class holds no state, so a value changes as soon as ConfigStore's data does. Strings pass
 * through getString, which turns an empty value into null, while numbers and flags come back as
 * ConfigStore gives them. The PIN checks read AppPreferences instead. saveCredentials writes under
 * SessionStorage's keys and hashes the password before storing it.
 */
package db;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams;

import app.prefs.AppPreferences;
import config.ConfigStore;
import preferences.PrefsStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's auth settings (login type, code delivery, which fields the sign-in screens show),
 * each under one of the keys below in the taxi service's configuration: ConfigStore loads it from
 * the server with the service's data and keeps it in the preferences. An absent flag reads as
 * false, an absent number as 0, an absent string as null.
 */
public final class AuthPreferences {

    /**
     * Each string is the entry name looked up in the configuration. Renaming a constant is
     * harmless, but changing its text makes the getter read a different entry, which then reads as
     * absent.
     */
    private static final String kCurrentVersion = "auth_agreements_version";
    private static final String kLoginType = "auth_login_type";
    private static final String kCodeDeliveryType = "auth_code_delivery_type";
    private static final String kCodeResendDelay = "auth_code_resend_delay";
    private static final String kMailLinkUrl = "auth_mail_link_url";
    private static final String kAccounts = "auth_phone_params";
    /**
     * getAttemptCount reads this entry, so trace the value by this key text, because the constant
     * and getter names differ from it.
     */
    private static final String kAttemptCount = "auth_code_length";
    private static final String kRegistered = "auth_registered";
    private static final String kPhoneVerified = "auth_phone_verified";
    private static final String kVerified = "auth_verified";
    private static final String kTutorialShown = "auth_tutorial_shown";
    private static final String kAuthFlowActive = "auth_flow_active";
    private static final String kProfileComplete = "auth_profile_complete";
    private static final String kPasswordEnabled = "auth_password_enabled";
    private static final String kSecureMode = "auth_secure_mode";
    private static final String kServerDisabled = "auth_server_disabled";
    private static final String kOfflineMode = "auth_offline_mode";
    private static final String kEmailEnabled = "auth_email_enabled";
    private static final String kPhoneEntryEnabled = "auth_phone_entry_enabled";
    private static final String kPhoneRequired = "auth_phone_required";
    private static final String kBirthDayEnabled = "auth_birth_day_enabled";
    private static final String kCitySelectionEnabled = "auth_city_selection_enabled";
    private static final String kCountrySelectionEnabled = "auth_country_selection_enabled";
    private static final String kLoginAuthEnabled = "auth_login_auth_enabled";
    private static final String kLoginEditEnabled = "auth_login_edit_enabled";
    private static final String kMailConfirmationPending = "auth_mail_confirmation_pending";
    private static final String kMailInputEnabled = "auth_mail_input_enabled";
    private static final String kMailLoginEnabled = "auth_mail_login_enabled";
    private static final String kMailValidationEnabled = "auth_mail_validation_enabled";
    private static final String kNameEditable = "auth_name_editable";
    private static final String kPasswordResetEnabled = "auth_password_reset_enabled";
    private static final String kPhoneChangeAllowed = "auth_phone_change_allowed";
    private static final String kPhonePrefillEnabled = "auth_phone_prefill_enabled";
    private static final String kProfileMailOptional = "auth_profile_mail_optional";
    private static final String kRegistrationMailRequired = "auth_registration_mail_required";
    private static final String kRegistrationRequired = "auth_registration_required";
    private static final String kStartDialogRequired = "auth_start_dialog_required";
    private static final String kVtmGroupEnabled = "auth_vtm_group_enabled";

    private AuthPreferences() {
    }

    /**
     * Shared by the string getters: an empty stored value and an absent one both come back as
     * null, so callers need to test only for null.
     */
    private static String getString(String key) {
        String value = ConfigStore.getInstance().getString(key);
        return value.isEmpty() ? null : value;
    }

    /** The version of the agreements the server currently asks the user to accept. */
    public static int getCurrentVersion() {
        // A missing entry gives 0, so callers see version 0 until the server sends one.
        return ConfigStore.getInstance().getInt(kCurrentVersion);
    }

    /** "phone_code", "phone_pass", "login_pass" or "login_pass_code". */
    public static String getLoginType() {
        return getString(kLoginType);
    }

    /** "sms", "call", "call_mail" or "no_sms". */
    public static String getCodeDeliveryType() {
        return getString(kCodeDeliveryType);
    }

    /** Seconds before a new code may be asked for. */
    public static int getCodeResendDelay() {
        // A missing entry gives 0, so a countdown started from it begins at zero.
        return ConfigStore.getInstance().getInt(kCodeResendDelay);
    }

    public static String getMailLinkUrl() {
        return getString(kMailLinkUrl);
    }

    /** The phone settings (country code, prefix, mask, pattern) the server offers; empty when none. */
    public static List<PhoneParams> getAccounts() {
        // Builds a new list on each call, so callers may change it freely; the entries keep the
        // order of ConfigStore's list, one PhoneParams per JSON object.
        List<PhoneParams> accounts = new ArrayList<>();
        for (JsonObject params : ConfigStore.getInstance().getList(kAccounts)) {
            // Gson leaves any field absent from the JSON at the value PhoneParams has without it.
            accounts.add(new Gson().fromJson(params, PhoneParams.class));
        }
        return accounts;
    }

    /** The digits of the code the server sends: the code screens take that many. */
    public static int getAttemptCount() {
        return ConfigStore.getInstance().getInt(kAttemptCount);
    }

    // The PIN lives in AppPreferences; these read it from there.
    public static boolean isPinEnabled() {
        return AppPreferences.isPinEnabled();
    }

    public static boolean isPinSet() {
        // A null PIN and an empty one both count as not set.
        String pin = AppPreferences.getUserPin();
        return pin != null && !pin.isEmpty();
    }

    public static boolean isPinAvailable() {
        // Both must hold: a PIN that is set but switched off is not available, and neither is an
        // enabled switch with no PIN.
        return isPinEnabled() && isPinSet();
    }

    public static boolean isFirstLaunch() {
        // Inverted: true until AppPreferences records the first load as done.
        return !AppPreferences.isFirstLoadDone();
    }

    /** The login is kept as given, the password only as its SHA-256 hash. */
    public static void saveCredentials(String login, String password) {
        // Both keys belong to SessionStorage, so this writes where the session code looks;
        // anything that reads kPassword gets the hash, not the plain text.
        PrefsStorage.putString(SessionStorage.kLogin, login);
        // A null password stores the null that hash returns for it.
        PrefsStorage.putEncryptedString(SessionStorage.kPassword, hash(password));
    }

    /** The mail the client typed may be sent: it is well formed, or the server checks none. */
    public static boolean checkPassword(String mail) {
        return mail != null && (!isMailValidationEnabled() || android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches());
    }

    private static String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Hashing the UTF-8 bytes gives the same digest for the same password on every device;
            // SHA-256 always yields 32 bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte as two lowercase hex digits, with a negative byte such as
                // -1 written as ff, so the result is always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a digest every Java platform must provide, so this branch only rewraps
            // the checked exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isRegistered() {
        // From here on, each flag reads one configuration entry on every call, and this class
        // keeps no copy of it.
        return ConfigStore.getInstance().getBoolean(kRegistered);
    }

    public static boolean isPhoneVerified() {
        return ConfigStore.getInstance().getBoolean(kPhoneVerified);
    }

    public static boolean isVerified() {
        return ConfigStore.getInstance().getBoolean(kVerified);
    }

    public static boolean isTutorialShown() {
        return ConfigStore.getInstance().getBoolean(kTutorialShown);
    }

    public static boolean isAuthFlowActive() {
        return ConfigStore.getInstance().getBoolean(kAuthFlowActive);
    }

    public static boolean isProfileComplete() {
        return ConfigStore.getInstance().getBoolean(kProfileComplete);
    }

    public static boolean isPasswordEnabled() {
        return ConfigStore.getInstance().getBoolean(kPasswordEnabled);
    }

    public static boolean isSecureMode() {
        return ConfigStore.getInstance().getBoolean(kSecureMode);
    }

    public static boolean isServerDisabled() {
        return ConfigStore.getInstance().getBoolean(kServerDisabled);
    }

    public static boolean isOfflineMode() {
        return ConfigStore.getInstance().getBoolean(kOfflineMode);
    }

    public static boolean isEmailEnabled() {
        return ConfigStore.getInstance().getBoolean(kEmailEnabled);
    }

    public static boolean isPhoneEntryEnabled() {
        return ConfigStore.getInstance().getBoolean(kPhoneEntryEnabled);
    }

    public static boolean isPhoneRequired() {
        return ConfigStore.getInstance().getBoolean(kPhoneRequired);
    }

    public static boolean isBirthDayEnabled() {
        return ConfigStore.getInstance().getBoolean(kBirthDayEnabled);
    }

    public static boolean isCitySelectionEnabled() {
        return ConfigStore.getInstance().getBoolean(kCitySelectionEnabled);
    }

    public static boolean isCountrySelectionEnabled() {
        return ConfigStore.getInstance().getBoolean(kCountrySelectionEnabled);
    }

    public static boolean isLoginAuthEnabled() {
        return ConfigStore.getInstance().getBoolean(kLoginAuthEnabled);
    }

    public static boolean isLoginEditEnabled() {
        return ConfigStore.getInstance().getBoolean(kLoginEditEnabled);
    }

    public static boolean isMailConfirmationPending() {
        return ConfigStore.getInstance().getBoolean(kMailConfirmationPending);
    }

    public static boolean isMailInputEnabled() {
        return ConfigStore.getInstance().getBoolean(kMailInputEnabled);
    }

    public static boolean isMailLoginEnabled() {
        return ConfigStore.getInstance().getBoolean(kMailLoginEnabled);
    }

    public static boolean isMailValidationEnabled() {
        // With this false, checkPassword skips the pattern and lets any non-null mail through.
        return ConfigStore.getInstance().getBoolean(kMailValidationEnabled);
    }

    public static boolean isNameEditable() {
        return ConfigStore.getInstance().getBoolean(kNameEditable);
    }

    public static boolean isPasswordResetEnabled() {
        return ConfigStore.getInstance().getBoolean(kPasswordResetEnabled);
    }

    public static boolean isPhoneChangeAllowed() {
        return ConfigStore.getInstance().getBoolean(kPhoneChangeAllowed);
    }

    public static boolean isPhonePrefillEnabled() {
        return ConfigStore.getInstance().getBoolean(kPhonePrefillEnabled);
    }

    public static boolean isProfileMailOptional() {
        return ConfigStore.getInstance().getBoolean(kProfileMailOptional);
    }

    public static boolean isRegistrationMailRequired() {
        return ConfigStore.getInstance().getBoolean(kRegistrationMailRequired);
    }

    public static boolean isRegistrationRequired() {
        return ConfigStore.getInstance().getBoolean(kRegistrationRequired);
    }

    public static boolean isStartDialogRequired() {
        return ConfigStore.getInstance().getBoolean(kStartDialogRequired);
    }

    public static boolean isVtmGroupEnabled() {
        // Adding a new flag means adding a key constant above plus a getter of this same one-line
        // form.
        return ConfigStore.getInstance().getBoolean(kVtmGroupEnabled);
    }
}
