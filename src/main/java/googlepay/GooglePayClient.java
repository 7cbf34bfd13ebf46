package googlepay;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import gpay.GpayRequestFactory;

/** Google Pay for the payment screens: the wallet's client and the requests made from the config. */
public class GooglePayClient implements GpayRequestFactory {

    private GooglePayHelper helper = new GooglePayHelper(null);

    public void setConfig(GooglePayConfig config) {
        helper = new GooglePayHelper(config);
    }

    public PaymentsClient createClient() {
        return new PaymentsClient();
    }

    @Override
    public JsonElement readyRequestJson() {
        return helper.readyRequestJson();
    }

    @Override
    public JsonElement paymentRequestJson(double amount) {
        return helper.createPaymentDataRequest(amount);
    }
}
