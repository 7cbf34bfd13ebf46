package profile;

import app.analytics.Analytics;
import app.order.OrderFacade;
import logging.ErrorLogger;

/**
 * Field setters for ProfileRouterImpl, one per dependency; AppComponent calls them when it injects a ProfileRouterImpl.
 */
public final class ProfileRouterInjector {
    private ProfileRouterInjector() {
    }

    public static void injectAnalytics(ProfileRouterImpl instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectErrorLogger(ProfileRouterImpl instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectOrderFacade(ProfileRouterImpl instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }
}
