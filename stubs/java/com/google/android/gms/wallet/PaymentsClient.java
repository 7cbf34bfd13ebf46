// Stand-in for Google Pay's PaymentsClient (no registry serves play-services-wallet). Billing is not available here:
// isReadyToPay answers false and loadPaymentData is cancelled. Only a test's own call to setTestAnswers changes that.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private static volatile boolean testReadyToPay;
    private static volatile PaymentData testPaymentData;

    public PaymentsClient() {
    }

    /**
     * For tests only: what every client answers from now on. The default, (false, null), is "not ready, no payment";
     * pass that again to restore it.
     */
    public static void setTestAnswers(boolean readyToPay, PaymentData paymentData) {
        testReadyToPay = readyToPay;
        testPaymentData = paymentData;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(testReadyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        PaymentData paymentData = testPaymentData;
        return paymentData != null ? Tasks.forResult(paymentData) : Tasks.forCanceled();
    }
}
