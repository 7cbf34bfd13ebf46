/*
 * Static setters that fill each dependency field of a UserInfoPresenter2 from outside, one setter
 * per collaborator. The calls are independent and may come in any order. None of them checks for
 * null, and a repeated call replaces the earlier reference.
 */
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
 * by the method name: setPaymentManager stores PaymentManager, setAppRatingManager AppRatingManager,
 * setPushMessageHandler PushMessageHandler.
 */
public abstract class UserInfoFieldInjector {

    public static void setAnalytics(UserInfoPresenter2 obj, Analytics value) {
        obj.analytics = value;
    }

    /**
     * The ApplicationProvider goes into applicationProvider even though the setter is named
     * setApplication.
     */
    public static void setApplication(UserInfoPresenter2 obj, ApplicationProvider value) {
        obj.applicationProvider = value;
    }

    public static void setAuthManager(UserInfoPresenter2 obj, AuthManager value) {
        obj.authManager = value;
    }

    public static void setClientInfoRepository(UserInfoPresenter2 obj, ClientInfoRepository value) {
        obj.clientInfoRepository = value;
    }

    public static void setErrorLogger(UserInfoPresenter2 obj, ErrorLogger value) {
        obj.errorLogger = value;
    }

    public static void setPaymentManager(UserInfoPresenter2 obj, PaymentManager value) {
        obj.paymentManager = value;
    }

    public static void setAppRatingManager(UserInfoPresenter2 obj, AppRatingManager value) {
        obj.appRatingManager = value;
    }

    public static void setPushMessageHandler(UserInfoPresenter2 obj, PushMessageHandler value) {
        obj.pushMessageHandler = value;
    }

    /**
     * The SavedAddressesProvider ends up in the field named savedAddresses, without the Provider
     * suffix.
     */
    public static void setSavedAddresses(UserInfoPresenter2 obj, SavedAddressesProvider value) {
        obj.savedAddresses = value;
    }

    public static void setLocationProvider(UserInfoPresenter2 obj, LocationProvider value) {
        obj.locationProvider = value;
    }
}
