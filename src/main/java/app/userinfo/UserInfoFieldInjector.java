package app.userinfo;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter2;

import rating.AppRatingManager;

import logging.ErrorLogger;

import push.PushMessageHandler;

import location.LocationProvider;

/**
 * Writes UserInfoPresenter2 fields directly, and each field is chosen by the parameter type, not
 * by the method name: setPermissions stores PaymentManager, setProfileRepository AppRatingManager,
 * setImageLoader PushMessageHandler.
 */
public abstract class UserInfoFieldInjector {

    public static void setRouter(UserInfoPresenter2 obj, Analytics value) {
        obj.analytics = value;
    }

    public static void setApplication(UserInfoPresenter2 obj, ApplicationProvider value) {
        obj.applicationProvider = value;
    }

    public static void setNavigator(UserInfoPresenter2 obj, AuthManager value) {
        obj.authManager = value;
    }

    public static void setBundleRepository(UserInfoPresenter2 obj, ClientInfoRepository value) {
        obj.clientInfoRepository = value;
    }

    public static void setLogger(UserInfoPresenter2 obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setPermissions(UserInfoPresenter2 obj, PaymentManager value) {
        obj.paymentManager = value;
    }

    public static void setProfileRepository(UserInfoPresenter2 obj, AppRatingManager value) {
        obj.appRatingManager = value;
    }

    public static void setImageLoader(UserInfoPresenter2 obj, PushMessageHandler value) {
        obj.pushMessageHandler = value;
    }

    public static void setSavedAddresses(UserInfoPresenter2 obj, SavedAddressesProvider value) {
        obj.savedAddresses = value;
    }

    /**
     * Stores the LocationProvider, as the same-named setter in AboutScreenInjector does.
     */
    public static void setPreferences(UserInfoPresenter2 obj, LocationProvider value) {
        obj.locationProvider = value;
    }
}
