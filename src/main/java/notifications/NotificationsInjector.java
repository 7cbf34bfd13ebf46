/*
 * Sets the dependencies of a NotificationsRouterImpl by assigning its fields directly, one static
 * method per field. The class shares the notifications package with NotificationsRouterImpl, so
 * those fields need no more than package access. Each method is independent; none checks for null
 * or guards against a second call, which replaces the earlier value.
 */
package notifications;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;

/**
 * Field setters for NotificationsRouterImpl, one per dependency; AppComponent calls them when it injects a NotificationsRouterImpl.
 */
public final class NotificationsInjector {
    /**
     * No instances; the class only holds static setters.
     */
    private NotificationsInjector() {
    }

    public static void injectApplicationProvider(NotificationsRouterImpl instance, ApplicationProvider applicationProvider) { instance.applicationProvider = applicationProvider; }

    public static void injectAuthManager(NotificationsRouterImpl instance, AuthManager authManager) { instance.authManager = authManager; }

    public static void injectPushMessageHandler(NotificationsRouterImpl instance, PushMessageHandler pushMessageHandler) { instance.pushMessageHandler = pushMessageHandler; }

    public static void injectErrorLogger(NotificationsRouterImpl instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectPaymentManager(NotificationsRouterImpl instance, PaymentManager paymentManager) { instance.paymentManager = paymentManager; }

    /**
     * The parameter is named clientsRepository, but it lands in the clientInfoRepository field.
     */
    public static void injectClientInfoRepository(NotificationsRouterImpl instance, ClientInfoRepository clientsRepository) { instance.clientInfoRepository = clientsRepository; }

    public static void injectAnalytics(NotificationsRouterImpl instance, Analytics analytics) { instance.analytics = analytics; }
}
