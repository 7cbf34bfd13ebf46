/*
 * Five static setters, each assigning one dependency to the presenter field of the same name. No
 * setter checks for null or reads another field, so they may run in any order, and a null argument
 * leaves its field null.
 */
package bundleshistory;

import app.analytics.Analytics;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryPresenter;
import logging.ErrorLogger;
import time.TimeProvider;

/**
 * Field setters for BundlesHistoryPresenter, one per dependency; AppComponent calls them when it injects a BundlesHistoryPresenter.
 */
public final class BundlesHistoryInjector {
    /**
     * Private, so the class is never instantiated and serves only as a holder of these setters.
     */
    private BundlesHistoryInjector() {
    }

    public static void injectJaldaToOrderManager(BundlesHistoryPresenter instance, JaldaToOrderManager jaldaToOrderManager) { instance.jaldaToOrderManager = jaldaToOrderManager; }

    public static void injectAnalytics(BundlesHistoryPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectErrorLogger(BundlesHistoryPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectOrderFacade(BundlesHistoryPresenter instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }

    public static void injectTimeProvider(BundlesHistoryPresenter instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }
}
