/*
 * Static setters that each write exactly one SettingsPresenter field from their argument. They
 * have no return values and no null checks. Because each setter touches only its own field,
 * callers may invoke them in any order. Passing null stores null, and calling a setter again
 * replaces the earlier value.
 */
package app.settings.inject;

import locale.LocaleProvider;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import com.zenrenix.taxophone.ui.settings.SettingsPresenter;

import app.auth.AuthManager;

import app.client.ClientInfoRepository;

import app.order.OrderFacade;

import app.analytics.Analytics;

import app.radius.TaxiCompanyRepository;

import logging.ErrorLogger;

import push.PushMessageHandler;

import location.LocationProvider;

public abstract class SettingsPresenterInjector {

    // Analytics
    public static void injectRouter(SettingsPresenter settingsPresenter, Analytics analytics){
        // Despite the name injectRouter, this setter writes the analytics field, as its Analytics
        // parameter type shows.
        settingsPresenter.analytics = analytics;
    }

    // ApplicationProvider
    public static void injectApplicationProvider(SettingsPresenter settingsPresenter, ApplicationProvider applicationProvider){
        // Stores the ApplicationProvider argument directly, the same single-field pattern as every
        // setter here.
        settingsPresenter.applicationProvider = applicationProvider;
    }

    // AuthManager
    public static void injectAuthManager(SettingsPresenter settingsPresenter, AuthManager authManager){
        settingsPresenter.authManager = authManager;
    }

    // ClientInfoRepository
    public static void injectClientInfoRepository(SettingsPresenter settingsPresenter, ClientInfoRepository clientInfoRepository){
        settingsPresenter.clientInfoRepository = clientInfoRepository;
    }

    // LocaleProvider
    public static void injectLocaleProvider(SettingsPresenter settingsPresenter, LocaleProvider localeProvider){
        settingsPresenter.localeProvider = localeProvider;
    }

    // ErrorLogger
    public static void injectErrorLogger(SettingsPresenter settingsPresenter, ErrorLogger errorLogger){
        settingsPresenter.errorLogger = errorLogger;
    }

    // OrderFacade
    public static void injectOrderFacade(SettingsPresenter settingsPresenter, OrderFacade orderFacade){
        settingsPresenter.orderFacade = orderFacade;
    }

    // PushMessageHandler
    public static void injectPushMessageHandler(SettingsPresenter settingsPresenter, PushMessageHandler pushMessageHandler){
        // The PushMessageHandler argument is stored as given; nothing here registers or starts it.
        settingsPresenter.pushMessageHandler = pushMessageHandler;
    }

    // TaxiCompanyRepository
    public static void injectTaxiCompanyRepository(SettingsPresenter settingsPresenter, TaxiCompanyRepository taxiCompanyRepository){
        settingsPresenter.taxiCompanyRepository = taxiCompanyRepository;
    }

    // LocationProvider
    public static void injectLocationProvider(SettingsPresenter settingsPresenter, LocationProvider locationProvider){
        // The last setter follows the same rule, with no check on locationProvider before it is
        // stored.
        settingsPresenter.locationProvider = locationProvider;
    }
}
