package app.solrevio;

import app.analytics.Analytics;
import app.client.ClientsRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;

import com.zenrenix.taxophone.ui.solrevio.FundsFillingComponent;

import logging.ErrorLogger;

/**
 * Field setters for FundsFillingComponent. Each call replaces the earlier value, and null is
 * stored as given.
 */
public abstract class FundsFillingFieldInjector {
    public static void injectAnalytics(FundsFillingComponent component, Analytics analytics) { component.analytics = analytics; }

    public static void injectClientsRepository(FundsFillingComponent component, ClientsRepository clientsRepository) { component.clientsRepository = clientsRepository; }

    public static void injectErrorLogger(FundsFillingComponent component, ErrorLogger errorLogger) { component.errorLogger = errorLogger; }

    public static void injectOrderFacade(FundsFillingComponent component, OrderFacade orderFacade) { component.orderFacade = orderFacade; }

    public static void injectPaymentManager(FundsFillingComponent component, PaymentManager paymentManager) { component.paymentManager = paymentManager; }
}
