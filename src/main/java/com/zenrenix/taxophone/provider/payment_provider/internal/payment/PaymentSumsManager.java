/*
 * Sends the gate the split of an order's cost between bonus, cash, cashless and card, together
 * with the two flags, as one JSON body with the client's phone.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;

import java.io.IOException;

/** Tells the gate how the order's cost is split between bonuses, cash, account and card. */
public final class PaymentSumsManager {

    private PaymentSumsManager() {
    }

    public static void sendPaymentSums(double bonus, double cash, double cashless, double card, boolean stateLoad,
                                       boolean confirmed, String orderId) throws IOException {
        // Every part is written even when it is 0, so the gate gets the full split, e.g. bonus 150
        // and card 350 go with cash 0 and cashless 0.
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("bonus", bonus);
        body.addProperty("cash", cash);
        body.addProperty("cashless", cashless);
        body.addProperty("card", card);
        body.addProperty("state_load", stateLoad);
        body.addProperty("confirmed", confirmed);
        // The answer's data is fetched but not used; only an IOException reaches the caller.
        PaymentGateClient.data(PaymentGateClient.service().sendPaymentSums(PaymentGateClient.phone(), body));
    }
}
