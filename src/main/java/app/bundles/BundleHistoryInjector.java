/*
 * Static setters that place each collaborator of a BundlesSimpleHistoryPresenter straight into its
 * field, one setter per dependency. The setters do not depend on each other and can run in any
 * order. None of them validates its argument, and calling one again replaces the stored reference.
 */
package app.bundles;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryPresenter;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import imagecache.ImageCache;

import crews.CrewRepository;

import logging.ErrorLogger;

import analytics.AnalyticsProvider;

import time.TimeProvider;

/**
 * Writes BundlesSimpleHistoryPresenter fields directly, with no checks. The parameter type, not the method name,
 * decides the field: setCrewRepository stores the CrewRepository, setOrderFacade the
 * OrderFacade, setTimeProvider the TimeProvider.
 */
public abstract class BundleHistoryInjector {

    public static void setAnalytics(BundlesSimpleHistoryPresenter obj, Analytics value) {
        obj.analytics = value;
    }

    public static void setClientInfoRepository(BundlesSimpleHistoryPresenter obj, ClientInfoRepository value) {
        obj.clientInfoRepository = value;
    }

    /**
     * CrewTypeRepository and CrewRepository, set by the next method, go into separate fields;
     * filling one leaves the other as it was.
     */
    public static void setCrewTypeRepository(BundlesSimpleHistoryPresenter obj, CrewTypeRepository value) {
        obj.crewTypeRepository = value;
    }

    public static void setCrewRepository(BundlesSimpleHistoryPresenter obj, CrewRepository value) {
        obj.crewRepository = value;
    }

    /**
     * Passing null simply makes the field null; nothing here falls back to a shared logger.
     */
    public static void setErrorLogger(BundlesSimpleHistoryPresenter obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setImageCache(BundlesSimpleHistoryPresenter obj, ImageCache imageCache) {
        obj.imageCache = imageCache;
    }

    public static void setOrderFacade(BundlesSimpleHistoryPresenter obj, OrderFacade value) {
        obj.orderFacade = value;
    }

    /**
     * Stores the AnalyticsProvider, a separate field from analytics, which setAnalytics fills.
     */
    public static void setAnalyticsProvider(BundlesSimpleHistoryPresenter obj, AnalyticsProvider value) {
        obj.analyticsProvider = value;
    }

    /**
     * The SavedAddressesProvider ends up in the field named savedAddresses, without the Provider
     * suffix.
     */
    public static void setSavedAddresses(BundlesSimpleHistoryPresenter obj, SavedAddressesProvider value) {
        obj.savedAddresses = value;
    }

    public static void setJaldaToOrderManager(BundlesSimpleHistoryPresenter obj, JaldaToOrderManager value) {
        obj.jaldaToOrderManager = value;
    }

    public static void setTimeProvider(BundlesSimpleHistoryPresenter obj, TimeProvider value) {
        obj.timeProvider = value;
    }
}
