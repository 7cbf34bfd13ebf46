/*
 * Static setters that each store one dependency in a field of OrdersHistoryPresenter, with no
 * checks and no return value. The presenter lives in another package, so every field written here
 * has to stay public for these assignments to compile. The setters do not depend on one another,
 * so their order does not matter. A later call for the same field replaces the earlier value, and
 * a null argument leaves the field null.
 */
package ordershistory;

import analytics.AnalyticsProvider;
import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter;
import crews.CrewRepository;
import imagecache.ImageCache;
import logging.ErrorLogger;
import requirements.RequirementsManager;
import time.TimeProvider;

/**
 * Field setters for OrdersHistoryPresenter, one per dependency; AppComponent calls them when it injects a OrdersHistoryPresenter.
 */
public final class OrdersHistoryInjector {
    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private OrdersHistoryInjector() {
    }

    /**
     * Each setter writes the presenter's field directly, so renaming a field there means changing
     * the matching assignment here.
     */
    public static void injectAnalytics(OrdersHistoryPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectAnalyticsProvider(OrdersHistoryPresenter instance, AnalyticsProvider analyticsProvider) { instance.analyticsProvider = analyticsProvider; }

    public static void injectErrorLogger(OrdersHistoryPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    /**
     * The parameter name differs from the field's, but the value still goes into
     * clientInfoRepository.
     */
    public static void injectClientInfoRepository(OrdersHistoryPresenter instance, ClientInfoRepository clientsRepository) { instance.clientInfoRepository = clientsRepository; }

    public static void injectCrewRepository(OrdersHistoryPresenter instance, CrewRepository crewRepository) { instance.crewRepository = crewRepository; }

    public static void injectJaldaToOrderManager(OrdersHistoryPresenter instance, JaldaToOrderManager jaldaToOrderManager) { instance.jaldaToOrderManager = jaldaToOrderManager; }

    public static void injectSavedAddressesProvider(OrdersHistoryPresenter instance, SavedAddressesProvider savedAddressesProvider) { instance.savedAddressesProvider = savedAddressesProvider; }

    public static void injectTimeProvider(OrdersHistoryPresenter instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    public static void injectImageCache(OrdersHistoryPresenter instance, ImageCache imageCache) { instance.imageCache = imageCache; }

    public static void injectOrderFacade(OrdersHistoryPresenter instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }

    public static void injectCrewTypeRepository(OrdersHistoryPresenter instance, CrewTypeRepository crewTypeRepository) { instance.crewTypeRepository = crewTypeRepository; }

    public static void injectRequirementsManager(OrdersHistoryPresenter instance, RequirementsManager requirementsManager) { instance.requirementsManager = requirementsManager; }

    public static void injectPaymentManager(OrdersHistoryPresenter instance, PaymentManager paymentManager) { instance.paymentManager = paymentManager; }
}
