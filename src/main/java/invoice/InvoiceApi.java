package invoice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import java.io.IOException;

/** Asks the payment gate for an invoice to refill a client's account by bank transfer. */
public final class InvoiceApi {

    private InvoiceApi() {
    }

    /** True once the gate has made the invoice (it sends it to the client's e-mail). */
    public static Boolean createInvoice(CreateInvoiceParam param) throws IOException {
        JsonObject body = new Gson().toJsonTree(param).getAsJsonObject();
        PaymentGateClient.data(PaymentGateClient.service().createInvoice(PaymentGateClient.phone(), body));
        return Boolean.TRUE;
    }
}
