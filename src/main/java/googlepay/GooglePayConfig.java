package googlepay;

/**
 * The settings Google Pay requests are built from: the environment ("test" or "production"), the
 * payment gate's merchant key, and the merchant name shown to the client (null: none shown).
 */
public class GooglePayConfig {

    private final String mode;
    private final String merchantKey;
    private final String merchantName;

    public GooglePayConfig(String mode, String merchantKey, String merchantName) {
        this.mode = mode;
        this.merchantKey = merchantKey;
        this.merchantName = merchantName;
    }

    public boolean isProduction() {
        return "production".equalsIgnoreCase(mode);
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
