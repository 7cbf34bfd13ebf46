package paymentgate;

import com.zenrenix.taxophone.api.payment.PaymentGateService;
import georoute.GeoRouteClient;

/**
 * Field setters for GeoRouteClient, one per dependency; AppComponent calls them when it injects a GeoRouteClient.
 */
public final class PaymentGateInjector {
    private PaymentGateInjector() {
    }

    public static void injectPaymentGateService(GeoRouteClient instance, PaymentGateService paymentGateService) { instance.paymentGateService = paymentGateService; }
}
