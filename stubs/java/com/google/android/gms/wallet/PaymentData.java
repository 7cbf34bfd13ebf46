// Stand-in for Google Pay's PaymentData (no registry serves play-services-wallet): the payment response JSON, carried in
// the result Intent that AutoResolveHelper delivers. The stand-in client only makes one when a test has set it.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {

    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** For tests: the payment a test hands to PaymentsClient.setTestAnswers. */
    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    public static PaymentData getFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String json = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json != null ? new PaymentData(json) : null;
    }

    /** The payment response JSON, which the app's token parsing reads. */
    public String toJson() {
        return json;
    }
}
