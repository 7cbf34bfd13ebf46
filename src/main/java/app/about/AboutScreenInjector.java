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
 * name: setAnalytics stores Analytics, setLocationProvider stores LocationProvider. Nothing is
 * null-checked, and a second call replaces the first value.
 */
public abstract class AboutScreenInjector {

    public static void setAnalytics(AboutPresenter obj, Analytics value) {
        obj.analytics = value;
    }

    public static void setAuthManager(AboutPresenter obj, AuthManager value) {
        obj.authManager = value;
    }

    public static void setConnectivityMonitor(AboutPresenter obj, ConnectivityMonitor value) {
        obj.connectivityMonitor = value;
    }

    public static void setGuidesState(AboutPresenter obj, GuidesState value) {
        obj.guidesState = value;
    }

    public static void setErrorLogger(AboutPresenter obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setTaxiCompanyRepository(AboutPresenter obj, TaxiCompanyRepository value) {
        obj.taxiCompanyRepository = value;
    }

    public static void setLocationProvider(AboutPresenter obj, LocationProvider value) {
        obj.locationProvider = value;
    }
}
