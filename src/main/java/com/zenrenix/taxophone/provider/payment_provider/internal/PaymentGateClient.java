/*
 * Holds one lazily built PaymentGateService and turns each of its calls into the answer's "data"
 * element. It raises an IOException whose message is a numeric code when the request fails or the
 * server reports a nonzero code. The card classes combine service(), phone() and data() for every
 * request they send.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.api.payment.PaymentGateService;

import java.io.IOException;

import app.auth.AuthManager;
import georoute.GeoRouteClient;
import retrofit2.Call;
import retrofit2.Response;

/** Runs the payment gate's requests for the card and payment managers. */
public final class PaymentGateClient {

    /**
     * Volatile, with the double check below, so only one service is built and other threads see it
     * fully set up.
     */
    private static volatile PaymentGateService service;

    private PaymentGateClient() {
    }

    public static PaymentGateService service() {
        if (service == null) {
            synchronized (PaymentGateClient.class) {
                if (service == null) {
                    service = new GeoRouteClient().paymentGateService;
                }
            }
        }
        return service;
    }

    public static String phone() {
        return AuthManager.getInstance().getPhone();
    }

    /** The answer's "data" when its code is 0; an IOException with the code otherwise. */
    public static JsonElement data(Call<JsonObject> call) throws IOException {
        // Retrofit's execute runs the request synchronously on the calling thread.
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            // An HTTP failure or empty body gives the same -1000 as a body without a "code" field.
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        // A missing "data" comes back as an empty object, so callers can parse it without a null
        // check.
        return data != null ? data : new JsonObject();
    }
}
