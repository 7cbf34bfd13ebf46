package app.about;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.radius.TaxiCompanyRepository;

import com.zenrenix.taxophone.ui.about.AboutPresenter;

import connectivity.ConnectivityMonitor;

import logging.ErrorLogger;

import guides.GuidesState;

import location.LocationProvider;

/**
 * Each setter writes one AboutPresenter field, picked by its parameter type and not by the method
 * name: setRouter stores Analytics, setPreferences stores LocationProvider. Nothing is
 * null-checked, and a second call replaces the first value.
 */
public abstract class AboutScreenInjector {

    public static void setRouter(AboutPresenter obj, Analytics value) {
        obj.analytics = value;
    }

    public static void setNavigator(AboutPresenter obj, AuthManager value) {
        obj.authManager = value;
    }

    public static void setSettings(AboutPresenter obj, ConnectivityMonitor value) {
        obj.connectivityMonitor = value;
    }

    public static void setFeedback(AboutPresenter obj, GuidesState value) {
        obj.guidesState = value;
    }

    public static void setDialogs(AboutPresenter obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setLocation(AboutPresenter obj, TaxiCompanyRepository value) {
        obj.taxiCompanyRepository = value;
    }

    public static void setPreferences(AboutPresenter obj, LocationProvider value) {
        obj.locationProvider = value;
    }
}
