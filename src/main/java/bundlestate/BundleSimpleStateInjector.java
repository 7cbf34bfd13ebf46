/*
 * Fourteen static setters fill the presenter's fields, and five of them put one object into two
 * fields, so the presenter reaches a single instance under two names. Each setter only assigns,
 * with no null check or return value, so call order does not matter.
 */
package bundlestate;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import app.radius.TaxiCompanyRepository;
import app.settings.CrewTypeRepository;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStatePresenter;
import debug.DebugSettings;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;
import requirements.RequirementsManager;
import store.AnalyticsStore;
import time.TimeProvider;

/**
 * Field setters for BundleSimpleStatePresenter, one per dependency; AppComponent calls them when it injects a BundleSimpleStatePresenter.
 */
public final class BundleSimpleStateInjector {
    private BundleSimpleStateInjector() {
    }

    public static void injectApplicationProvider(BundleSimpleStatePresenter instance, ApplicationProvider applicationProvider) { instance.applicationProvider = applicationProvider; }

    /**
     * Analytics is stored as analyticsProvider; the presenter has no field set here under the name
     * analytics.
     */
    public static void injectAnalytics(BundleSimpleStatePresenter instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    /**
     * One DebugSettings object fills both mapStateHolder and roadEventsProvider.
     */
    public static void injectDebugSettings(BundleSimpleStatePresenter instance, DebugSettings debugSettings) { instance.mapStateHolder = debugSettings; instance.roadEventsProvider = debugSettings; }

    /**
     * orderState and spProvider both end up pointing at the same JaldaToOrderManager instance.
     */
    public static void injectJaldaToOrderManager(BundleSimpleStatePresenter instance, JaldaToOrderManager jaldaToOrderManager) { instance.orderState = jaldaToOrderManager; instance.spProvider = jaldaToOrderManager; }

    public static void injectOrderFacade(BundleSimpleStatePresenter instance, OrderFacade orderFacade) { instance.orderProvider = orderFacade; }

    /**
     * The LocationProvider is stored under the name vtmGroupProvider.
     */
    public static void injectLocationProvider(BundleSimpleStatePresenter instance, LocationProvider locationProvider) { instance.vtmGroupProvider = locationProvider; }

    /**
     * One TaxiCompanyRepository fills clientInfoManager and taxiCompanyProvider. The separate
     * clientInfoProvider field is filled by injectClientInfoRepository instead.
     */
    public static void injectTaxiCompanyRepository(BundleSimpleStatePresenter instance, TaxiCompanyRepository taxiCompanyRepository) { instance.clientInfoManager = taxiCompanyRepository; instance.taxiCompanyProvider = taxiCompanyRepository; }

    public static void injectClientInfoRepository(BundleSimpleStatePresenter instance, ClientInfoRepository clientsRepository) { instance.clientInfoProvider = clientsRepository; }

    public static void injectErrorLogger(BundleSimpleStatePresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectTimeProvider(BundleSimpleStatePresenter instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    /**
     * One AnalyticsStore fills both orderCancelRepository and orderCancelingProvider.
     */
    public static void injectAnalyticsStore(BundleSimpleStatePresenter instance, AnalyticsStore analyticsStore) { instance.orderCancelRepository = analyticsStore; instance.orderCancelingProvider = analyticsStore; }

    /**
     * crewTypeProvider and crewTypesProvider differ by one letter, yet both receive the same
     * CrewTypeRepository.
     */
    public static void injectCrewTypeRepository(BundleSimpleStatePresenter instance, CrewTypeRepository crewTypeRepository) { instance.crewTypeProvider = crewTypeRepository; instance.crewTypesProvider = crewTypeRepository; }

    public static void injectPushMessageHandler(BundleSimpleStatePresenter instance, PushMessageHandler pushMessageHandler) { instance.pushProvider = pushMessageHandler; }

    public static void injectRequirementsManager(BundleSimpleStatePresenter instance, RequirementsManager requirementsManager) { instance.requirementsProvider = requirementsManager; }
}
