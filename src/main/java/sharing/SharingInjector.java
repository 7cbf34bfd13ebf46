/*
 * Static helpers that each write one dependency into one field of an existing
 * SharingPresenterImpl. The class keeps no state, so the setters can run in any order, and each
 * overwrites only its own field.
 */
package sharing;

import app.analytics.Analytics;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.ui.sharing.SharingPresenterImpl;
import logging.ErrorLogger;
import rating.AppRatingManager;

/**
 * Field setters for SharingPresenterImpl, one per dependency; AppComponent calls them when it injects a SharingPresenterImpl.
 */
public final class SharingInjector {
    /**
     * The private constructor keeps the class from being instantiated from outside; it is used
     * only through its static setters.
     */
    private SharingInjector() {
    }

    public static void injectAnalytics(SharingPresenterImpl instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    /**
     * The rating manager is stored in the field named promotionProvider, not in a field named
     * after its own type.
     */
    public static void injectAppRatingManager(SharingPresenterImpl instance, AppRatingManager appRatingManager) { instance.promotionProvider = appRatingManager; }

    public static void injectPaymentManager(SharingPresenterImpl instance, PaymentManager paymentManager) { instance.paymentProvider = paymentManager; }

    public static void injectErrorLogger(SharingPresenterImpl instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }
}
