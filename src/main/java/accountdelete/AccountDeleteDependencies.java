package accountdelete;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import rating.AppRatingManager;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.account_delete.AccountDeletePresenter;

import logging.ErrorLogger;

import push.PushMessageHandler;

/**
 * Field setters for AccountDeletePresenter, one per dependency. Each writes the value straight
 * into the component's field and replaces any earlier one. Nothing checks the argument, so a null
 * is stored as given. Every dependency the component uses must be injected before it runs.
 */
public abstract class AccountDeleteDependencies {
    public static void injectAnalytics(AccountDeletePresenter component, Analytics analytics) { component.analytics = analytics; }

    public static void injectApplicationProvider(AccountDeletePresenter component, ApplicationProvider applicationProvider) { component.applicationProvider = applicationProvider; }

    public static void injectAuthManager(AccountDeletePresenter component, AuthManager authManager) { component.authManager = authManager; }

    public static void injectClientsRepository(AccountDeletePresenter component, ClientInfoRepository clientsRepository) { component.clientsRepository = clientsRepository; }

    public static void injectErrorLogger(AccountDeletePresenter component, ErrorLogger errorLogger) { component.errorLogger = errorLogger; }

    public static void injectPaymentManager(AccountDeletePresenter component, PaymentManager paymentManager) { component.paymentManager = paymentManager; }

    public static void injectAppRatingManager(AccountDeletePresenter component, AppRatingManager appRatingManager) { component.appRatingManager = appRatingManager; }

    public static void injectPushMessageHandler(AccountDeletePresenter component, PushMessageHandler pushMessageHandler) { component.pushMessageHandler = pushMessageHandler; }

    public static void injectSavedAddresses(AccountDeletePresenter component, SavedAddressesProvider savedAddressesProvider) { component.savedAddressesProvider = savedAddressesProvider; }
}
