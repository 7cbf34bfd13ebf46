package addcard;

import app.analytics.Analytics;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.ui.add_card.AddCardPresenter;
import logging.ErrorLogger;

/**
 * Field setters for AddCardPresenter, one per dependency; AppComponent calls them when it injects a AddCardPresenter.
 */
public final class AddCardInjector {
    private AddCardInjector() {
    }

    public static void injectAnalytics(AddCardPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectPaymentManager(AddCardPresenter instance, PaymentManager paymentManager) { instance.paymentManager = paymentManager; }

    public static void injectErrorLogger(AddCardPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }
}
