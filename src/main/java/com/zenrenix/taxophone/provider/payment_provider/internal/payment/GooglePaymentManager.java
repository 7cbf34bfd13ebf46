/*
 * Runs wallet payments (Google Pay and SberPay) on the payment gate. The get...Params methods fill
 * request objects from the current client, the current order and the stored payment options. The
 * request methods turn those objects into JSON, add their flags and send them with the client's
 * phone. A transaction is created first, then updated or, when created with forUpdate false,
 * checked for payment. The update params take the payment id from the GpayTransaction kept in the
 * payment options unless the caller gives one. Refills carry the wallet's card token and share one
 * request, where the update flag and an optional deeplink set the mode. Gson leaves null fields
 * out, so missing ids are simply not sent.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.io.IOException;

import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;

/**
 * Wallet payments (Google Pay, SberPay) through the payment gate: a transaction is created on the
 * gate for the client or the current order, updated once the wallet has paid, and checked; refills
 * of the account or of an order's payment are sent with the wallet's card token.
 */
public final class GooglePaymentManager {

    /**
     * Default Gson: null fields are skipped when serializing, which is what keeps absent ids,
     * orders and sums out of the bodies.
     */
    private static final Gson GSON = new Gson();
    /**
     * These values are written into payment_system; each public getter picks one of them.
     */
    private static final String GOOGLE_PAY = "googlepay";
    private static final String SBER_PAY = "sberpay";

    private GooglePaymentManager() {
    }

    /**
     * Subclasses the public parameter type, so callers only see GpayTransactionCreationParams
     * while body() still serializes these fields. orderId stays null for client-only creations and
     * is then left out.
     */
    static final class CreationParams extends GpayTransactionCreationParams {
        @SerializedName("payment_system")
        String paymentSystem;
        @SerializedName("client_id")
        Integer clientId;
        @SerializedName("order_id")
        Long orderId;
        @SerializedName("sum")
        Double sum;
    }

    /**
     * A null paymentId or orderId is left out of the body rather than sent as null.
     */
    static final class UpdateParams extends GpayTransactionUpdateParams {
        @SerializedName("payment_system")
        String paymentSystem;
        @SerializedName("payment_id")
        String paymentId;
        @SerializedName("order_id")
        Long orderId;
    }

    /**
     * sum is a primitive double, so it is always sent, 0 included. payment_system comes from the
     * parent's field, set through setPaymentSystem. An account refill leaves orderId, orderNumber
     * and crewId null, so its body holds only payment_system, token, account_id and sum.
     */
    static final class RefillParams extends GpayRefillTransactionParams {
        @SerializedName("token")
        String token;
        @SerializedName("account_id")
        String accountId;
        @SerializedName("order_id")
        String orderId;
        @SerializedName("order_number")
        Long orderNumber;
        @SerializedName("crew_id")
        Integer crewId;
        @SerializedName("sum")
        double sum;
    }

    private static JsonObject body(Object params) {
        // toJsonTree(Object) serializes the object's runtime class, so subclass fields are
        // included. A null params gives an empty object, so the caller's flags can still be added.
        return params != null ? GSON.toJsonTree(params).getAsJsonObject() : new JsonObject();
    }

    private static boolean flag(JsonElement data, String name) {
        // Gives false when the data is not an object or lacks the member, e.g. {"paid":true} gives
        // true and {} gives false. A null or nested member makes getAsBoolean throw instead.
        return data.isJsonObject() && data.getAsJsonObject().has(name) && data.getAsJsonObject().get(name).getAsBoolean();
    }

    // ---- requests ----

    /** Refill that the gate then applies to the account (update = true). */
    public static CashlessTransaction refill(GpayRefillTransactionParams params) throws IOException {
        // refill and refillWithDeeplink differ only in the update flag and the optional deeplink.
        return sendRefill(params, null, true);
    }

    /** Refill without the account update; with a deeplink the bank app (SberPay) is returned to it. */
    public static CashlessTransaction refillWithDeeplink(GpayRefillTransactionParams params, String deeplink) throws IOException {
        return sendRefill(params, deeplink, false);
    }

    private static CashlessTransaction sendRefill(GpayRefillTransactionParams params, String deeplink, boolean update) throws IOException {
        JsonObject body = body(params);
        // The deeplink is added only when given, so refill sends none; update is always sent.
        if (deeplink != null) {
            body.addProperty("deeplink", deeplink);
        }
        body.addProperty("update", update);
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .refillWithGpay(PaymentGateClient.phone(), body)), CashlessTransaction.class);
    }

    /** A new transaction; forUpdate false means it will be checked (SberPay) rather than updated. */
    public static GpayTransaction createTransaction(GpayTransactionCreationParams params, boolean forUpdate) throws IOException {
        JsonObject body = body(params);
        // for_update is added after serialization, on top of whatever the params hold.
        body.addProperty("for_update", forUpdate);
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .createGpayTransaction(PaymentGateClient.phone(), body)), GpayTransaction.class);
    }

    public static Boolean updateTransaction(GpayTransactionUpdateParams params) throws IOException {
        // True only when the answer holds "updated": true; an answer of another shape yields false
        // rather than an error.
        return flag(PaymentGateClient.data(PaymentGateClient.service()
                .updateGpayTransaction(PaymentGateClient.phone(), body(params))), "updated");
    }

    /** Whether the transaction has been paid. */
    public static Boolean checkTransaction(GpayTransactionUpdateParams params) throws IOException {
        // Same reading as updateTransaction, keyed on "paid".
        return flag(PaymentGateClient.data(PaymentGateClient.service()
                .checkGpayTransaction(PaymentGateClient.phone(), body(params))), "paid");
    }

    // ---- parameters ----

    private static GpayTransaction storedTransaction() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // With no payment options yet there is no stored transaction, and payment_id is then left
        // out.
        return options != null ? options.getGPayTransaction() : null;
    }

    private static Long currentOrderId() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // A null result drops order_id from the body.
        return order != null ? order.getOrderId() : null;
    }

    private static UpdateParams updateParams(String paymentSystem) {
        UpdateParams params = new UpdateParams();
        params.paymentSystem = paymentSystem;
        // The payment id comes from the transaction stored in the payment options, so these params
        // reflect whatever transaction is stored when they are built.
        GpayTransaction transaction = storedTransaction();
        params.paymentId = transaction != null ? transaction.getPaymentId() : null;
        params.orderId = currentOrderId();
        return params;
    }

    /** For the client alone (no order): the current client and the card part of the payment. */
    private static CreationParams creationParams(String paymentSystem) {
        CreationParams params = new CreationParams();
        params.paymentSystem = paymentSystem;
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        params.clientId = client != null ? client.getId() : null;
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // The sum is the card part of the split, e.g. options with cardSum 350 send sum 350.0;
        // without options no sum is sent.
        params.sum = options != null ? options.getCardSum() : null;
        return params;
    }

    /** For the current order: as for the client, with the order's id. */
    private static CreationParams orderCreationParams(String paymentSystem) {
        // The same as creationParams plus the current order's id, which is omitted when there is
        // no order.
        CreationParams params = creationParams(paymentSystem);
        params.orderId = currentOrderId();
        return params;
    }

    public static GpayTransactionUpdateParams getUpdateParams() {
        return updateParams(GOOGLE_PAY);
    }

    /** The update (or check) of the Google Pay transaction with that id. */
    public static GpayTransactionUpdateParams getUpdateParams(String paymentId) {
        UpdateParams params = updateParams(GOOGLE_PAY);
        // The given id replaces the stored one; a null id leaves payment_id out.
        params.paymentId = paymentId;
        return params;
    }

    public static GpayTransactionCreationParams getCreationParams() {
        return creationParams(GOOGLE_PAY);
    }

    public static GpayTransactionCreationParams getOrderCreationParams() {
        return orderCreationParams(GOOGLE_PAY);
    }

    public static GpayTransactionUpdateParams getSberPayUpdateParams() {
        // The SberPay getters differ from the Google Pay ones only in the payment_system value.
        return updateParams(SBER_PAY);
    }

    public static GpayTransactionCreationParams getSberPayCreationParams() {
        return creationParams(SBER_PAY);
    }

    public static GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return orderCreationParams(SBER_PAY);
    }

    /** Refill of an order's payment with the wallet's card token. */
    public static GpayRefillTransactionParams getOrderRefillParams(PaymentOptions.GpayCardInfo info, String orderId,
                                                                   double sum, CrewInfo crew, long orderNumber) {
        RefillParams params = new RefillParams();
        // Both refill builders set the system to Google Pay.
        params.setPaymentSystem(GOOGLE_PAY);
        params.token = info != null ? info.cardDetails : null;
        params.orderId = orderId;
        // orderNumber is boxed from a long, so it is always sent. The order id is text here, while
        // the other params carry it as a Long.
        params.orderNumber = orderNumber;
        params.crewId = crew != null ? crew.getCrewId() : null;
        params.sum = sum;
        return params;
    }

    /** Refill of a cashless account with the wallet's card token. */
    public static GpayRefillTransactionParams getRefillParams(PaymentOptions.GpayCardInfo info, String accountId, double sum) {
        RefillParams params = new RefillParams();
        params.setPaymentSystem(GOOGLE_PAY);
        // A null card info leaves the token out of the body.
        params.token = info != null ? info.cardDetails : null;
        params.accountId = accountId;
        params.sum = sum;
        return params;
    }
}
