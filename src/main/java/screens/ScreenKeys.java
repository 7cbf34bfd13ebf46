/*
 * Fixed names for the screens, held as public static final String constants so every caller uses
 * one spelling. Being compile-time constants, their values are copied into each class that reads
 * them, so a changed value takes effect there only once that class is rebuilt.
 */
package screens;

/**
 * The names under which the screens are reported to the analytics (Analytics.setCurrentScreen).
 */
public final class ScreenKeys {

    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String ACHIEVEMENTS = "achievements";
    public static final String AGREEMENT = "agreement";
    public static final String BALANCE = "balance";
    public static final String BUNDLES_SIMPLE_HISTORY = "bundles_simple_history";
    public static final String BUNDLE_SIMPLE_STATE = "bundle_simple_state";
    public static final String CODE_SHARING_SCREEN = "code_sharing_screen";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String FAMILY = "family";
    public static final String FAVORITE = "favorite";
    public static final String FINISH_ORDER = "finish_order";
    public static final String MAIN = "main";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String PAYMENT_AUTH = "payment_auth";
    public static final String PHOTO_VIEWER = "photo_viewer";
    public static final String POLLS = "polls";
    public static final String PRIVACY_POLICY = "privacy_policy";
    /**
     * Holds the same value as AGREEMENT, so a screen reported under either constant gives one and
     * the same name.
     */
    public static final String SCREEN_AGREEMENT = "agreement";
    public static final String SCREEN_AUTH = "auth";
    public static final String SELECT_CITY = "select_city";
    public static final String SELECT_CREW = "select_crew";
    public static final String SELECT_LANGUAGE = "select_language";
    public static final String SETTINGS = "settings";
    public static final String SOLREVIO = "solrevio";
    public static final String SPECIAL_TRANSPORT_STATUS = "special_transport_status";
    public static final String TARIFFS = "tariffs";
    public static final String USER_INFO = "user_info";
    /**
     * The lower-case name stays as is; only its value, "feedbacks", is what a reader of the key
     * receives.
     */
    public static final String feedback_activity_key = "feedbacks";

    /**
     * The private constructor means the class only carries constants and is never instantiated.
     */
    private ScreenKeys() {
    }
}
