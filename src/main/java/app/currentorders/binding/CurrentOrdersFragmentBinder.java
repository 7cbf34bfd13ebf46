/*
 * Static setters that place each service a CurrentOrdersPresenter needs into one of its fields,
 * one method per service. None checks for null or for an earlier value, so a repeated call keeps
 * only the last value. The presenter can see a service only after its setter has run.
 */
package app.currentorders.binding;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import logging.ErrorLogger;

import requirements.RequirementsManager;

import routes.RouteManager;

import time.TimeProvider;

public abstract class CurrentOrdersFragmentBinder {
    /**
     * Field names follow a "...Provider" pattern rather than the type they hold, so Analytics
     * lands in analyticsProvider; trace uses by field name.
     */
    public static void injectAnalytics(CurrentOrdersPresenter instance, Analytics value) {
        instance.analyticsProvider = value;
    }

    public static void injectApplicationProvider(CurrentOrdersPresenter instance, ApplicationProvider value) {
        instance.applicationProvider = value;
    }

    public static void injectClientInfoRepository(CurrentOrdersPresenter instance, ClientInfoRepository value) {
        instance.clientInfoProvider = value;
    }

    public static void injectCrewTypeRepository(CurrentOrdersPresenter instance, CrewTypeRepository value) {
        instance.crewTypesProvider = value;
    }

    /**
     * The ErrorLogger is kept in loggingProvider.
     */
    public static void injectErrorLogger(CurrentOrdersPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectOrderFacade(CurrentOrdersPresenter instance, OrderFacade value) {
        instance.orderProvider = value;
    }

    public static void injectPaymentManager(CurrentOrdersPresenter instance, PaymentManager value) {
        instance.paymentProvider = value;
    }

    /**
     * RequirementsManager goes to requirementsProvider, and RouteManager below goes to
     * routesProvider.
     */
    public static void injectRequirementsManager(CurrentOrdersPresenter instance, RequirementsManager value) {
        instance.requirementsProvider = value;
    }

    public static void injectRouteManager(CurrentOrdersPresenter instance, RouteManager value) {
        instance.routesProvider = value;
    }

    /**
     * The JaldaToOrderManager is kept in spTransportProvider, whose name shares nothing with the
     * type.
     */
    public static void injectJaldaToOrderManager(CurrentOrdersPresenter instance, JaldaToOrderManager value) {
        instance.spTransportProvider = value;
    }

    public static void injectTimeProvider(CurrentOrdersPresenter instance, TimeProvider value) {
        instance.timeProvider = value;
    }
}
