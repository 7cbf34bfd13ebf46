package app.bundles;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.bundle_simple_history.OrderPresenter;

import app.analytics.Analytics;
import app.client.ClientsRepository;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import imagecache.ImageCache;

import crews.CrewRepository;

import logging.ErrorLogger;

import analytics.AnalyticsProvider;

import time.TimeProvider;

/**
 * Writes OrderPresenter fields directly, with no checks. The parameter type, not the method name,
 * decides the field: setOrderRepository stores the CrewRepository, setLocalization the
 * OrderFacade, setNavigation the TimeProvider.
 */
public abstract class BundleHistoryInjector {

    public static void setRouter(OrderPresenter obj, Analytics value) {
        obj.analytics = value;
    }

    public static void setBundleRepository(OrderPresenter obj, ClientsRepository value) {
        obj.clientInfoRepository = value;
    }

    public static void setCrewTypeRepository(OrderPresenter obj, CrewTypeRepository value) {
        obj.crewTypeRepository = value;
    }

    public static void setOrderRepository(OrderPresenter obj, CrewRepository value) {
        obj.crewRepository = value;
    }

    public static void setLogger(OrderPresenter obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setResources(OrderPresenter obj, ImageCache imageCache) {
        obj.imageCache = imageCache;
    }

    public static void setLocalization(OrderPresenter obj, OrderFacade value) {
        obj.orderFacade = value;
    }

    /**
     * Stores the AnalyticsProvider, a separate field from analytics, which setRouter fills.
     */
    public static void setSettingsStore(OrderPresenter obj, AnalyticsProvider value) {
        obj.analyticsProvider = value;
    }

    public static void setSavedAddresses(OrderPresenter obj, SavedAddressesProvider value) {
        obj.savedAddresses = value;
    }

    public static void setUserSession(OrderPresenter obj, JaldaToOrderManager value) {
        obj.jaldaToOrderManager = value;
    }

    public static void setNavigation(OrderPresenter obj, TimeProvider value) {
        obj.timeProvider = value;
    }
}
