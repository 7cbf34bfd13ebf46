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

/**
 * Static setters, one per dependency field of CurrentOrdersPresenter. Go by the parameter type and
 * the assigned field, not the method name, to see which dependency each one sets. Each overwrites
 * the field with no null check, so a later call replaces an earlier value.
 */
public abstract class CurrentOrdersFragmentBinder {
    public static void injectAnalytics(CurrentOrdersPresenter instance, Analytics value) {
        instance.analyticsProvider = value;
    }

    public static void injectAppProvider(CurrentOrdersPresenter instance, ApplicationProvider value) {
        instance.applicationProvider = value;
    }

    public static void injectCrewsProvider(CurrentOrdersPresenter instance, ClientInfoRepository value) {
        instance.clientInfoProvider = value;
    }

    public static void injectCrewGroupProvider(CurrentOrdersPresenter instance, CrewTypeRepository value) {
        instance.crewTypesProvider = value;
    }

    public static void injectMenuState(CurrentOrdersPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void injectCrewProvider(CurrentOrdersPresenter instance, OrderFacade value) {
        instance.orderProvider = value;
    }

    public static void injectCostFormatter(CurrentOrdersPresenter instance, PaymentManager value) {
        instance.paymentProvider = value;
    }

    public static void injectOrdersProvider(CurrentOrdersPresenter instance, RequirementsManager value) {
        instance.requirementsProvider = value;
    }

    public static void injectTariffProvider(CurrentOrdersPresenter instance, RouteManager value) {
        instance.routesProvider = value;
    }

    public static void injectSpecialOrders(CurrentOrdersPresenter instance, JaldaToOrderManager value) {
        instance.spTransportProvider = value;
    }

    public static void injectSettings(CurrentOrdersPresenter instance, TimeProvider value) {
        instance.timeProvider = value;
    }
}
