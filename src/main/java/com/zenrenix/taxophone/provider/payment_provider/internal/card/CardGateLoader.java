/*
 * Fetches the gates for the signed-in phone and returns their names as strings, in the order the
 * server lists them. A failed request or nonzero code surfaces as the IOException from
 * PaymentGateClient.data.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Loads the gates a card can be bound through. */
public final class CardGateLoader {

    private CardGateLoader() {
    }

    public static List<String> load() throws IOException {
        JsonElement data = PaymentGateClient.data(PaymentGateClient.service().getGates(PaymentGateClient.phone()));
        List<String> gates = new ArrayList<>();
        // Data that is not an object, or has no "gates" array, yields an empty list.
        JsonObject object = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        if (object.has("gates") && object.get("gates").isJsonArray()) {
            for (JsonElement gate : object.getAsJsonArray("gates")) {
                // Each gate element is taken as a string.
                gates.add(gate.getAsString());
            }
        }
        return gates;
    }
}
