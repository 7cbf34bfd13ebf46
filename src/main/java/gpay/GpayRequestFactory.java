package gpay;

import com.google.gson.JsonElement;

/** Gives the JSON of Google Pay's "ready to pay" and "pay" requests; null when none can be built. */
public interface GpayRequestFactory {

    JsonElement readyRequestJson();

    JsonElement paymentRequestJson(double amount);
}
