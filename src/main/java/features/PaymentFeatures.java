package features;

import config.ConfigStore;

/** The optional payment features the taxi service turned on, read from its configuration. */
public final class PaymentFeatures {

    private PaymentFeatures() {
    }

    public static boolean isInvoicePaymentEnabled() {
        return ConfigStore.getInstance().getBoolean("invoice_payment_enabled");
    }

    public static boolean isCorporateInvoiceEnabled() {
        return ConfigStore.getInstance().getBoolean("corporate_invoice_enabled");
    }

    /** The client may pay after the ride's cost is calculated. */
    public static boolean isPostPaymentEnabled() {
        return ConfigStore.getInstance().getBoolean("post_payment_enabled");
    }

    public static boolean isReceiptEmailEnabled() {
        return ConfigStore.getInstance().getBoolean("receipt_email_enabled");
    }

    public static boolean isReceiptPrintEnabled() {
        return ConfigStore.getInstance().getBoolean("receipt_print_enabled");
    }
}
