/*
 * Writes five collaborators directly into the funds filling presenter: analytics, client info
 * repository, error logger, order facade and payment manager. The presenter reads them from its
 * own fields, so each one must be set before the presenter uses it, or it reads null.
 */
package app.solrevio;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;

import com.zenrenix.taxophone.ui.solrevio.FundsFillingPresenter;

import logging.ErrorLogger;

/**
 * Field setters for FundsFillingPresenter. Each call replaces the earlier value, and null is
 * stored as given.
 */
public abstract class FundsFillingFieldInjector {
    /**
     * The setters are static and independent of each other, so they can be called in any order.
     */
    public static void injectAnalytics(FundsFillingPresenter component, Analytics analytics) { component.analytics = analytics; }

    public static void injectClientsRepository(FundsFillingPresenter component, ClientInfoRepository clientsRepository) { component.clientsRepository = clientsRepository; }

    public static void injectErrorLogger(FundsFillingPresenter component, ErrorLogger errorLogger) { component.errorLogger = errorLogger; }

    public static void injectOrderFacade(FundsFillingPresenter component, OrderFacade orderFacade) { component.orderFacade = orderFacade; }

    public static void injectPaymentManager(FundsFillingPresenter component, PaymentManager paymentManager) { component.paymentManager = paymentManager; }
}
