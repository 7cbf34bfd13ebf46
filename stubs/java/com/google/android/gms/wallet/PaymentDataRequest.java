// Stand-in for Google Pay's PaymentDataRequest (no registry serves play-services-wallet): the request JSON, kept as given.
package com.google.android.gms.wallet;

public class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
