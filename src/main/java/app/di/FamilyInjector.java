/*
 * Declares inject for FamilyActivity and gathers static setters that each write one dependency
 * straight into a field of a FamilyRouterImpl. The setters return nothing, so the fields are
 * filled only after a caller has run them. None checks for null or for an earlier value, so
 * calling one again overwrites its field.
 */
package app.di;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.family.FamilyRouterImpl;
import logging.ErrorLogger;

/**
 * Implemented by FamilyActivityComponent for the activity; its static setters fill a FamilyRouterImpl
 * when AppComponent injects one.
 */
public interface FamilyInjector {
    void inject(FamilyActivity familyActivity);

    static void injectAnalytics(FamilyRouterImpl instance, Analytics analytics) { instance.analytics = analytics; }

    /**
     * The parameter is named clientsRepository, but the value is stored in the
     * clientInfoRepository field.
     */
    static void injectClientInfoRepository(FamilyRouterImpl instance, ClientInfoRepository clientsRepository) { instance.clientInfoRepository = clientsRepository; }

    static void injectAuthManager(FamilyRouterImpl instance, AuthManager authManager) { instance.authManager = authManager; }

    static void injectErrorLogger(FamilyRouterImpl instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    static void injectApplicationProvider(FamilyRouterImpl instance, ApplicationProvider applicationProvider) { instance.applicationProvider = applicationProvider; }

    static void injectPaymentManager(FamilyRouterImpl instance, PaymentManager paymentManager) { instance.paymentManager = paymentManager; }

    static void injectOrderFacade(FamilyRouterImpl instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }
}
