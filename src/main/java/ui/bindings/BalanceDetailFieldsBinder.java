/*
 * Static setters that each inject one collaborator into a BalanceDetailRouterImpl field. Go by the
 * assignments, not the names: setDataProvider sets analytics, setSettingsStore sets authManager,
 * setDialogs sets clientInfoRepository, setResources sets pushMessageHandler and setLogger sets
 * errorLogger. Each call overwrites the field with whatever is passed, null included.
 */
package ui.bindings;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouterImpl;

import logging.ErrorLogger;

import push.PushMessageHandler;

public abstract class BalanceDetailFieldsBinder {
    public static void setDataProvider(
            BalanceDetailRouterImpl router,
            Analytics analytics
    ) {
        router.analytics = analytics;
    }

    public static void setSettingsStore(
            BalanceDetailRouterImpl router,
            AuthManager authManager
    ) {
        router.authManager = authManager;
    }

    public static void setDialogs(
            BalanceDetailRouterImpl router,
            ClientInfoRepository clientInfoRepository
    ) {
        router.clientInfoRepository = clientInfoRepository;
    }

    public static void setLogger(
            BalanceDetailRouterImpl router,
            ErrorLogger errorLogger
    ) {
        router.errorLogger = errorLogger;
    }

    public static void setResources(
            BalanceDetailRouterImpl router,
            PushMessageHandler pushMessageHandler
    ) {
        router.pushMessageHandler = pushMessageHandler;
    }
}
