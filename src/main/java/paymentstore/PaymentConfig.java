/*
 * Static getters that each read one key from ConfigStore. Nothing is cached here, so every call
 * sees the store's current value. Text keys go through text(), which turns an empty string into
 * null. Flags, counts and amounts come straight from getBoolean, getInt and getDouble, unchanged.
 * Only the currency format has a fallback of its own.
 */
package paymentstore;

import config.ConfigStore;

/**
 * The payment switches and values the operator set for the taxi service, read from the service's
 * configuration (ConfigStore) under the keys below. An absent key reads as false, 0 or empty.
 */
public final class PaymentConfig {

    /**
     * Used as a String.format pattern; with it, 12.5 prints as 12.50, with the locale's decimal
     * separator.
     */
    private static final String DEFAULT_CURRENCY_FORMAT = "%.2f";

    private PaymentConfig() {
    }

    private static ConfigStore config() {
        return ConfigStore.getInstance();
    }

    /**
     * Empty and absent both come back as null, so callers only need to test for null. A key set to
     * "" reads as null.
     */
    private static String text(String key) {
        String value = config().getString(key);
        return value != null && !value.isEmpty() ? value : null;
    }

    // ---- the payment gate ----

    public static String getGatewayId() {
        // This is null when the service has no gate id set, and the same holds for every text
        // getter below.
        return text("payment_gate_id");
    }

    public static String getGatewayName() {
        return text("payment_gate_name");
    }

    public static String getGatewayUrl() {
        return text("payment_gate_agreement_url");
    }

    public static String getPaymentProvider() {
        return text("payment_provider");
    }

    /** "application" or "webform": where the card's details are entered. */
    public static String getPaymentFormType() {
        return text("payment_form_type");
    }

    /** Google Pay's environment ("test" or "production") and the gate's public key. */
    public static String getCardPaymentMode() {
        return text("google_pay_mode");
    }

    public static String getCardPaymentKey() {
        return text("google_pay_key");
    }

    // ---- cards ----

    public static boolean isCardPaymentEnabled() {
        // Each flag has its own key, and none is derived from another here. card_payment_preferred
        // can be true while card_payment_enabled is false.
        return config().getBoolean("card_payment_enabled");
    }

    public static boolean isCardPaymentPreferred() {
        return config().getBoolean("card_payment_preferred");
    }

    public static boolean isCardPrepayment() {
        return config().getBoolean("card_prepayment");
    }

    public static boolean isCardSelectionRequired() {
        return config().getBoolean("card_selection_required");
    }

    /**
     * The value is passed on as the store gives it. Nothing here checks its range, so 0 or a
     * negative number reaches the caller as is.
     */
    public static int getCardLimit() {
        return config().getInt("card_limit");
    }

    public static String getCardMask() {
        return text("card_mask");
    }

    // ---- wallets and fast payments ----

    public static boolean isGooglePayPostPayment() {
        return config().getBoolean("google_pay_post_payment");
    }

    public static boolean isSberPayEnabled() {
        return config().getBoolean("sber_pay_enabled");
    }

    public static boolean isSberPayPostPayment() {
        return config().getBoolean("sber_pay_post_payment");
    }

    public static boolean isSbpEnabled() {
        return config().getBoolean("sbp_enabled");
    }

    public static boolean isSbpDefault() {
        return config().getBoolean("sbp_default");
    }

    public static boolean isSbpRestricted() {
        return config().getBoolean("sbp_restricted");
    }

    public static boolean isQrPaymentEnabled() {
        return config().getBoolean("qr_payment_enabled");
    }

    // ---- account, bonuses, tips ----

    public static boolean isAccountRefillEnabled() {
        return config().getBoolean("account_refill_enabled");
    }

    public static boolean isBonusPaymentEnabled() {
        return config().getBoolean("bonus_payment_enabled");
    }

    public static boolean isBonusWriteOffEnabled() {
        return config().getBoolean("bonus_write_off_enabled");
    }

    public static boolean isBonusWriteOffHidden() {
        return config().getBoolean("bonus_write_off_hidden");
    }

    public static boolean isImplicitBonusEnabled() {
        return config().getBoolean("implicit_bonus_enabled");
    }

    public static boolean isTipsEnabled() {
        return config().getBoolean("tips_enabled");
    }

    public static boolean isFamilyInviteEnabled() {
        return config().getBoolean("family_invite_enabled");
    }

    // ---- amounts and their format ----

    /** A format such as "%.2f" for money; "%.2f" when the service set none. */
    public static String getCurrencyFormat() {
        // The format goes through text(), so an empty string set by the service also falls back:
        // "" becomes null, then "%.2f".
        String format = text("currency_format");
        return format != null ? format : DEFAULT_CURRENCY_FORMAT;
    }

    /**
     * Each fixed and percent pair is read from two separate keys. Neither is combined with the
     * other or checked here; how they apply is left to the caller.
     */
    public static double getBonusFixed() {
        return config().getDouble("bonus_fixed");
    }

    public static double getBonusPercent() {
        return config().getDouble("bonus_percent");
    }

    public static double getCashbackFixed() {
        return config().getDouble("cashback_fixed");
    }

    public static double getCashbackPercent() {
        return config().getDouble("cashback_percent");
    }

    public static double getCommissionFixed() {
        return config().getDouble("commission_fixed");
    }

    public static double getCommissionPercent() {
        return config().getDouble("commission_percent");
    }

    public static double getDiscountFixed() {
        return config().getDouble("discount_fixed");
    }

    public static double getDiscountPercent() {
        return config().getDouble("discount_percent");
    }
}
