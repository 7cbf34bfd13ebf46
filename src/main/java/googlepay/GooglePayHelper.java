/*
 * Builds Google Pay request JSON from one GooglePayConfig. readyRequestJson asks whether the
 * device can pay by card and carries no merchant data. createPaymentDataRequest adds the gate's
 * tokenization, the total and, optionally, the merchant name. Both build on baseRequest and
 * cardMethod, so the accepted networks and auth methods match in both requests.
 */
package googlepay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import paymentstore.PaymentConfig;

/**
 * Builds the JSON of Google Pay's requests: "can this device pay" and "pay this amount" by card,
 * tokenized for the payment gate under its merchant key (the wallet decides what it accepts).
 * Without a config no payment request is built (null).
 */
public class GooglePayHelper {

    /**
     * May be null; readyRequestJson never reads it, and createPaymentDataRequest checks it before
     * use.
     */
    private final GooglePayConfig config;

    public GooglePayHelper(GooglePayConfig config) {
        this.config = config;
    }

    private JsonObject baseRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    /**
     * Passing true reads config, so it must only be true once config is known to be non-null;
     * readyRequestJson passes false.
     */
    private JsonObject cardMethod(boolean withTokenization) {
        JsonObject parameters = new JsonObject();
        JsonArray authMethods = new JsonArray();
        authMethods.add("PAN_ONLY");
        authMethods.add("CRYPTOGRAM_3DS");
        JsonArray networks = new JsonArray();
        networks.add("MASTERCARD");
        networks.add("VISA");
        parameters.add("allowedAuthMethods", authMethods);
        parameters.add("allowedCardNetworks", networks);

        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        method.add("parameters", parameters);
        if (withTokenization) {
            JsonObject tokenParameters = new JsonObject();
            // The token the wallet returns is issued for the gateway named by PaymentConfig, under
            // this config's merchant key.
            tokenParameters.addProperty("gateway", PaymentConfig.getGatewayName());
            tokenParameters.addProperty("gatewayMerchantId", config.getMerchantKey());
            JsonObject tokenization = new JsonObject();
            tokenization.addProperty("type", "PAYMENT_GATEWAY");
            tokenization.add("parameters", tokenParameters);
            method.add("tokenizationSpecification", tokenization);
        }
        return method;
    }

    public JsonElement readyRequestJson() {
        JsonObject request = baseRequest();
        JsonArray methods = new JsonArray();
        methods.add(cardMethod(false));
        request.add("allowedPaymentMethods", methods);
        return request;
    }

    /** A request to pay amount, in the currency's units. */
    public JsonElement createPaymentDataRequest(double amount) {
        if (config == null) {
            return null;
        }
        JsonObject request = baseRequest();
        JsonArray methods = new JsonArray();
        methods.add(cardMethod(true));
        request.add("allowedPaymentMethods", methods);

        JsonObject transaction = new JsonObject();
        transaction.addProperty("totalPriceStatus", "FINAL");
        // Locale.US keeps a dot as the decimal separator on any device; 12.5 becomes "12.50" and
        // 3.456 becomes "3.46".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        request.add("transactionInfo", transaction);

        // Without a merchant name, merchantInfo is left out entirely rather than sent empty.
        if (config.getMerchantName() != null) {
            JsonObject merchant = new JsonObject();
            merchant.addProperty("merchantName", config.getMerchantName());
            request.add("merchantInfo", merchant);
        }
        return request;
    }
}
