package company;

import android.text.TextUtils;

import config.ConfigStore;

/**
 * The contact numbers, chat links and privacy policy the operator set in the chosen taxi service's
 * configuration (ConfigStore). An absent value reads as empty.
 */
public final class CompanyConfig {

    private static final String KEY_CALL = "dispatcher_phone";
    private static final String KEY_SUPPORT = "support_phone";
    private static final String KEY_PRIVACY_POLICY = "privacy_policy_html";
    private static final String KEY_CHATS = "chats";

    private CompanyConfig() {
    }

    public static String getCallNumber() {
        return ConfigStore.getInstance().getString(KEY_CALL);
    }

    public static String getSupportNumber() {
        return ConfigStore.getInstance().getString(KEY_SUPPORT);
    }

    /** The operator's privacy policy, as the HTML its callers show (TaxiCompanyRepository, the policy screen). */
    public static String getEmergencyNumber() {
        return ConfigStore.getInstance().getString(KEY_PRIVACY_POLICY);
    }

    /** The chat links (vk, viber, telegram ...) as the JSON text the service gave. */
    public static String getChatsJson() {
        return ConfigStore.getInstance().getString(KEY_CHATS);
    }

    /** Support is offered when the service gave a support number. */
    public static boolean isSupportAvailable() {
        return !TextUtils.isEmpty(getSupportNumber());
    }
}
