/*
 * Builds JSON requests for card payments on the payment gate and reads the answers with one shared
 * Gson. Each payment kind (order, order_sum, card_sum, refill, tips) starts its body in payment()
 * with the kind and the order id, adds its own fields, and goes through pay(), which sends the
 * body with the client's phone and maps the answer's data to the asked type. Payment, tips and
 * refill states come back through the same getPayment call, keyed by a payment or session id or by
 * an order id. checkPaymentResult then turns a fetched payment into a Single that fails on a
 * missing or failed payment.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.reactivex.rxjava3.core.Single;

/**
 * Card payments on the payment gate: paying orders (whole or a sum, by the client or the family
 * account's owner), tips, account refills, their confirmation and state.
 */
public final class CardPaymentManager {

    /**
     * One Gson serves every request and answer here; it keeps no per-request state between calls.
     */
    private static final Gson GSON = new Gson();

    private CardPaymentManager() {
    }

    /**
     * The kind chooses the gate's payment flow, and every kind is tied to an order id; callers add
     * the fields their kind needs after this.
     */
    private static JsonObject payment(String kind, String orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("order_id", orderId);
        return body;
    }

    /**
     * The body goes out with the client's phone, the answer's data part is taken through
     * PaymentGateClient.data, and Gson maps it to type. An IOException from the request reaches
     * the caller unchanged.
     */
    private static <T> T pay(JsonObject body, Class<T> type) throws IOException {
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service().pay(PaymentGateClient.phone(), body)), type);
    }

    public static CardPayment payOrder(CreatedOrder order, boolean entrance) throws IOException {
        // The numeric order id is sent as text, e.g. 1205 becomes "1205".
        JsonObject body = payment("order", String.valueOf(order.getOrderId()));
        body.addProperty("entrance", entrance);
        return pay(body, CardPayment.class);
    }

    /** Paid from the card of the family account's owner. */
    public static CardPayment payOrderForOwner(String ownerId, CreatedOrder order, boolean entrance) throws IOException {
        JsonObject body = payment("order", String.valueOf(order.getOrderId()));
        // owner_id is the only difference from payOrder, and it makes the gate charge the owner's
        // card instead.
        body.addProperty("owner_id", ownerId);
        body.addProperty("entrance", entrance);
        return pay(body, CardPayment.class);
    }

    /** Pays part of the order (the rest goes from bonuses); rethrows a failed connection unchecked. */
    public static CardPayment payOrderWithSum(String orderId, double sum, String promo) {
        try {
            // Shares payWithSum's body; the checked IOException is wrapped in
            // UncheckedIOException, which keeps it as the cause.
            return payWithSum(orderId, sum, promo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CardPayment payWithSum(String orderId, double sum, String promo) throws IOException {
        JsonObject body = payment("order_sum", orderId);
        body.addProperty("sum", sum);
        // A null promo is still written, as a JSON null, because addProperty stores null as
        // JsonNull.
        body.addProperty("promo", promo);
        return pay(body, CardPayment.class);
    }

    public static CardPayment payWithCardSum(String orderId, String cardId, double sum, String promo) throws IOException {
        // Same body as payWithSum, with card_id naming the stored card to charge.
        JsonObject body = payment("card_sum", orderId);
        body.addProperty("card_id", cardId);
        body.addProperty("sum", sum);
        body.addProperty("promo", promo);
        return pay(body, CardPayment.class);
    }

    public static CashlessTransaction refillAccount(String orderId, double sum) throws IOException {
        JsonObject body = payment("refill", orderId);
        body.addProperty("sum", sum);
        // The answer is read as a CashlessTransaction, not a CardPayment.
        return pay(body, CashlessTransaction.class);
    }

    public static TipsTransaction payTips(String orderId, double tips, long time) throws IOException {
        JsonObject body = payment("tips", orderId);
        // Tips use the same sum field as the other kinds; time is passed through as given.
        body.addProperty("sum", tips);
        body.addProperty("time", time);
        return pay(body, TipsTransaction.class);
    }

    public static TipsTransaction getTipsTransaction(String tipsId) throws IOException {
        // The id goes in the second argument and the order slot stays null; getPaymentState does
        // the reverse.
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .getPayment(PaymentGateClient.phone(), tipsId, null)), TipsTransaction.class);
    }

    public static CashlessTransaction getCashlessTransaction(String sessionId) throws IOException {
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .getPayment(PaymentGateClient.phone(), sessionId, null)), CashlessTransaction.class);
    }

    /** The state of the order's card payment. */
    public static CardPayment getPaymentState(String orderId) throws IOException {
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .getPayment(PaymentGateClient.phone(), null, orderId)), CardPayment.class);
    }

    /** Sends what the bank asked to confirm the payment with (a code, 3-D Secure answer ...). */
    public static CardPayment confirmPayment(String paymentId, String confirmation) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", paymentId);
        body.addProperty("confirmation", confirmation);
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                .confirmPayment(PaymentGateClient.phone(), body)), CardPayment.class);
    }

    /** A failed payment becomes an error carrying the gate's failure code. */
    public static Single<CardPayment> checkPaymentResult(CardPayment payment) {
        // A missing answer fails with "no payment", because Single.just rejects null.
        if (payment == null) {
            return Single.error(new IOException("no payment"));
        }
        // FAILED and CANCELLED both count as failed; the message is the failure code as text, e.g.
        // an answer without a code gives "0" from the int default.
        if (payment.isFailed()) {
            return Single.error(new IOException(String.valueOf(payment.getFailedCode())));
        }
        // Payments in progress, waiting for confirmation or successful all pass; callers tell
        // these states apart themselves.
        return Single.just(payment);
    }

    /** The device the payment is made from; rethrows a failed connection unchecked. */
    public static DeviceInfo getDeviceInfo(String uid) {
        try {
            // The IOException is rethrown unchecked, as in payOrderWithSum.
            return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service()
                    .getDeviceInfo(PaymentGateClient.phone(), uid)), DeviceInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
