package app.favorite.inject;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import com.zenrenix.taxophone.ui.favorite.FavoritePresenter;

import app.order.OrderFacade;

import app.analytics.Analytics;

import app.geo.FeatureFlags;

import app.melmeza.JaldaToOrderManager;

import location.LocationProvider;

import logging.ErrorLogger;

/**
 * Static setters for FavoritePresenter fields. Each one writes the field matching its parameter
 * type, not its name: injectAnalytics sets analytics, injectFeatureFlags featureFlags, injectErrorLogger
 * errorLogger, injectOrderFacade orderFacade, injectJaldaToOrderManager jaldaToOrderManager,
 * injectLocationProvider locationProvider. Arguments are stored without null checks.
 */
public abstract class FavoriteScreenInjector {

    // Analytics
    public static void injectAnalytics(FavoritePresenter favoritePresenter, Analytics analytics){
        favoritePresenter.analytics = analytics;
    }

    // FeatureFlags
    public static void injectFeatureFlags(FavoritePresenter favoritePresenter, FeatureFlags featureFlags){
        favoritePresenter.featureFlags = featureFlags;
    }

    // ErrorLogger
    public static void injectErrorLogger(FavoritePresenter favoritePresenter, ErrorLogger errorLogger){
        favoritePresenter.errorLogger = errorLogger;
    }

    // OrderFacade
    public static void injectOrderFacade(FavoritePresenter favoritePresenter, OrderFacade orderFacade){
        favoritePresenter.orderFacade = orderFacade;
    }

    // SavedAddressesProvider
    public static void injectSavedAddressesProvider(FavoritePresenter favoritePresenter, SavedAddressesProvider savedAddressesProvider){
        favoritePresenter.savedAddressesProvider = savedAddressesProvider;
    }

    // JaldaToOrderManager
    public static void injectJaldaToOrderManager(FavoritePresenter favoritePresenter, JaldaToOrderManager jaldaToOrderManager){
        favoritePresenter.jaldaToOrderManager = jaldaToOrderManager;
    }

    // LocationProvider
    public static void injectLocationProvider(FavoritePresenter favoritePresenter, LocationProvider locationProvider){
        favoritePresenter.locationProvider = locationProvider;
    }

}
