package georoute;

import com.zenrenix.taxophone.api.payment.PaymentGateService;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Holds the PaymentGateService that the app component injects through ViewInjectorRegistry.injectGeoRouteClient.
 */
public class GeoRouteClient {
    public PaymentGateService paymentGateService;

    /** Takes the payment gate's service the app's graph built. */
    public GeoRouteClient() {
        TaxophoneApplication.getInstance().getAppComponent().injectGeoRouteClient(this);
    }
}
