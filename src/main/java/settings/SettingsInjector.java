/*
 * Static setters that each write one dependency straight into a field of a given
 * SettingsPresenter. Because the presenter lives in another package, those fields must be public
 * for these assignments to compile. The setters are independent of one another and may run in any
 * order, each replacing whatever the field held. A null presenter makes the assignment throw
 * NullPointerException, while a null dependency is simply stored.
 */
package settings;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.radius.TaxiCompanyRepository;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.settings.SettingsPresenter;
import locale.LocaleProvider;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;

/**
 * Field setters for SettingsPresenter, one per dependency; AppComponent calls them when it injects a SettingsPresenter.
 */
public final class SettingsInjector {
    /**
     * The private constructor means only the static setters are used and no instance is ever made.
     */
    private SettingsInjector() {
    }

    public static void injectLocationProvider(SettingsPresenter instance, LocationProvider locationProvider) { instance.locationProvider = locationProvider; }

    public static void injectLocaleProvider(SettingsPresenter instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }

    public static void injectErrorLogger(SettingsPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectTaxiCompanyRepository(SettingsPresenter instance, TaxiCompanyRepository taxiCompanyRepository) { instance.taxiCompanyRepository = taxiCompanyRepository; }

    public static void injectAuthManager(SettingsPresenter instance, AuthManager authManager) { instance.authManager = authManager; }

    /**
     * The parameter is named clientsRepository, but it fills the clientInfoRepository field.
     */
    public static void injectClientInfoRepository(SettingsPresenter instance, ClientInfoRepository clientsRepository) { instance.clientInfoRepository = clientsRepository; }

    public static void injectPushMessageHandler(SettingsPresenter instance, PushMessageHandler pushMessageHandler) { instance.pushMessageHandler = pushMessageHandler; }

    public static void injectAnalytics(SettingsPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectOrderFacade(SettingsPresenter instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }

    public static void injectApplicationProvider(SettingsPresenter instance, ApplicationProvider applicationProvider) { instance.applicationProvider = applicationProvider; }
}
