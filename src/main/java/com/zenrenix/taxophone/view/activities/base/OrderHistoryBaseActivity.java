/*
 * Looks up orders in the history list that AnalyticsProvider serves and removes a given order from
 * it. The caller can get this as an Rx chain to subscribe to, or as a subscription that this
 * activity owns and disposes in onDestroy. Data from PushMessageHandler also decides which client
 * is selected, which resets payment state. A string order id can be checked against the active
 * orders that OrderFacade holds.
 */
package com.zenrenix.taxophone.view.activities.base;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.view.activities.load.BaseLoadingActivity;

import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import push.PushMessageHandler;
import logging.ErrorLogger;
import analytics.AnalyticsProvider;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public abstract class OrderHistoryBaseActivity extends BaseLoadingActivity {

    /**
     * Holds the only subscription this class starts; onDestroy disposes it so a late history
     * result is not delivered to a destroyed activity.
     */
    private Disposable subscription;

    /**
     * Loads the orders history and removes the given order from it, if present.
     */
    protected Single loadOrderFromServer(long orderId) {
        // The history is loaded and the order removed only when both push flags are true;
        // otherwise the chain emits true at once without touching the history. Both paths emit
        // true, so the value signals completion, not whether anything was removed.
        boolean orderCached = PushMessageHandler.getInstance().isJaldaTo()
                && PushMessageHandler.getInstance().isOrderFinishedState();
        if (orderCached) {
            int currentState = 0;
            // These are the same arguments (0, 0, true, null, null) that subscribeToOrderHistory
            // passes, so both paths read the same history.
            return AnalyticsProvider.getInstance().loadOrdersHistory(0,
                            currentState,
                            true,
                            null,
                            null)
                    .flatMap((historyItemList) -> onOrdersLoadedAndSelect(orderId, historyItemList));
        }
        return Single.just(true);
    }

    private Single onOrdersLoadedAndSelect(long orderId, List<OrdersHistoryItem> historyItemList) {
        removeOrderFromHistory(historyItemList, orderId);
        return Single.just(true);
    }

    protected void subscribeToOrderHistory(long orderId) {
        int currentState = 0;
        AnalyticsProvider.getInstance().resetHistoryFilter(null);
        // Loading runs on the io scheduler and the result arrives on the main thread, where the
        // success path may start an activity; each call replaces the stored subscription.
        subscription = AnalyticsProvider.getInstance().loadOrdersHistory(0,
                        currentState,
                        true,
                        null,
                        null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((historyItemList) -> onOrderSelectedFromList(orderId, historyItemList),
                        (error) -> onLoadError(error));
    }

    private void onOrderSelectedFromList(long orderId, List<OrdersHistoryItem> historyItemList) {
        removeOrderAndOpenHistory(historyItemList, orderId);
    }

    private void onLoadError(Throwable error) {
        // An unauthorized error first triggers onUnauthorized; every error, that one included, is
        // then logged.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Finds the first non-null item whose id equals orderId, removes it through the provider and
     * opens the bundle history screen. A null or empty list, or no match, removes nothing and
     * opens nothing. Example: ids [5, 7] with orderId 7 removes item 7 and opens the screen.
     */
    private void removeOrderAndOpenHistory(List<OrdersHistoryItem> ordersHistoryItems, long orderId){
        if (ordersHistoryItems != null && !ordersHistoryItems.isEmpty()) {
            boolean orderCached = false;
            OrdersHistoryItem cachedOrder = null;
            for (OrdersHistoryItem order : ordersHistoryItems) {
                if (order != null && order.getOrderId() == orderId) {
                    orderCached = true;
                    cachedOrder = order;
                    break;
                }
            }
            if (orderCached) {
                AnalyticsProvider.getInstance().removeItem(cachedOrder);
                BundlesSimpleHistoryActivity.start(this,true,null);
            }
        }
    }

    /**
     * Uses the same first-match lookup as removeOrderAndOpenHistory but never opens a screen.
     */
    private void removeOrderFromHistory(List<OrdersHistoryItem> ordersHistoryItems, long orderId) {
        if (ordersHistoryItems != null && !ordersHistoryItems.isEmpty()) {
            boolean orderCached = false;
            OrdersHistoryItem cachedOrder = null;
            for (OrdersHistoryItem order : ordersHistoryItems) {
                if (order != null && order.getOrderId() == orderId) {
                    orderCached = true;
                    cachedOrder = order;
                    break;
                }
            }

            if (orderCached)
                AnalyticsProvider.getInstance().removeItem(cachedOrder);
        }
    }

    /**
     * The client id is read from the push data map under "client_id". A missing, empty,
     * non-numeric or non-positive value, or an id with no matching client, leaves the selection
     * unchanged.
     */
    protected void restoreClientFromIntent() {
        boolean hasData = PushMessageHandler.getInstance().hasData() &&
                PushMessageHandler.getInstance().getData() != null;

        if (hasData) {
            String clientIdString = (String) PushMessageHandler.getInstance().getData().get("client_id");

            if (clientIdString != null && !clientIdString.isEmpty()) {
                try {
                    int clientId = Integer.parseInt(clientIdString);
                    if (clientId > 0) {
                        ClientInfo clientById = ClientInfoRepository.getInstance().findClientById(clientId);

                        if (clientById != null) {
                            // Payment state and options are reset and the payment gate is updated
                            // only after a client was found and selected.
                            ClientInfoRepository.getInstance().selectClient(clientById);
                            PaymentManager.getInstance().resetAllState();
                            PaymentManager.getInstance().resetPaymentOptions();
                            ClientInfoRepository.getInstance().updatePaymentGate();
                        }
                    }
                } catch (NumberFormatException error) {
                    // A non-numeric id is logged and otherwise ignored.
                    ErrorLogger.getInstance().logError(error);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    /**
     * True only when orderId parses to a long equal to the id of an order that has a positive id
     * and a non-empty state. Example: "42" with such an order 42 returns true; "abc" is logged and
     * returns false; "0" never matches because the filtered ids are all positive.
     */
    protected boolean isActiveOrderId(String orderId) {
        boolean isActive = false;
        if (orderId != null && !orderId.isEmpty()) {
            // -1 stays only when parsing fails, so the id >= 0 check skips the search.
            long id = -1L;
            try {
                id = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
            if (id >= 0) {
                List<CreatedOrder> currentOrders = OrderFacade.getInstance().getOrders();
                List<CreatedOrder> filteredOrders = new ArrayList<>();
                for (CreatedOrder order : currentOrders) {
                    if (order != null) {
                        long createdOrderId = order.getOrderId();
                        if (createdOrderId > 0) {
                            if (order.getState() != null) {
                                String state = order.getState();
                                if (state != null && !state.isEmpty())
                                    filteredOrders.add(order);
                            }
                        }
                    }
                }
                for (CreatedOrder order : filteredOrders) {
                    if (order != null && order.getOrderId() == id) {
                        isActive = true;
                        break;
                    }
                }
            }
        }
        return isActive;
    }
}
