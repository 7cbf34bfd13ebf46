package georoute;

import com.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Holds the PaymentGateService that the app component injects through ViewInjectorRegistry.injectGeoRouteClient.
 */
public class GeoRouteClient {
    public PaymentGateService paymentGateService;
}
