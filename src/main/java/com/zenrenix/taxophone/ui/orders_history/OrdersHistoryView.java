/*
 * Declares the order-history screen contract. The screen supplies a Callbacks object for paging,
 * filtering, rating, media, payments, keyboard and navigation. The methods let a caller show
 * items, progress, errors or an empty state, and keep a filter. They also let it page through the
 * list with loadData, refresh and loadNextPage while reporting a PagingState.Status.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.BaseView;
import app.backpress.Callback;
import logging.ErrorLogger;
import app.bundles.OrderScreen;
import jg.PagingState;
import dialogs.FiscalOperationsDialog;
import dialogs.OrderOptionsDialog;
import app.analytics.Analytics;

import java.util.List;

public interface OrdersHistoryView extends BaseView {

    /**
     * Requests raised by the list back to the screen, including wallet payment requests through a
     * PaymentsClient and failures shown with a BaseActivity.Callback.
     */
    interface Callbacks {
        void onLoadMore();

        void onRetry();

        void onFilterChanged(String state);

        void onItemClick(OrdersHistoryItem item);

        void onRate(OrdersHistoryItem item, FiscalOperationsDialog.Listener listener);

        void onRefresh();

        void onClose();

        void onSearch();

        void onOpenMediaViewer(String url, boolean startWithProgress, OrdersHistoryActivity.FinishListener finishListener);

        void onOpenUrl(String url, ErrorLogger paymentInfo);

        void onFilterCleared();

        void onBack();

        void showFailure(Throwable throwable, BaseActivity.Callback callback);

        void requestPayment(PaymentDataRequest paymentDataRequest, PaymentsClient paymentsClient);

        void setCallBackListener(PhoneCallBackWaitDialog.Listener listener);

        void onHideKeyboard(View rootView);

        void onShowKeyboard(View rootView);

        View getRootView();

        OrderOptionsDialog getPagingState();

        /**
         * Holds the static helper that fills omitted onOpenMediaViewer arguments; the caller
         * passes a bit mask n in which each set bit marks one argument to replace.
         */
        abstract class CallbacksDefaults {
            // Applies Kotlin default arguments before delegating.
            public static void onOpenMediaViewer$default(Callbacks callbacks, String url, boolean startWithProgress,
                    OrdersHistoryActivity.FinishListener finishListener, int n, Object object) {
                // A non-null last argument marks a super call, which this helper refuses with
                // UnsupportedOperationException.
                if (object != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                // Bit 2 defaults startWithProgress to false and bit 4 defaults finishListener to
                // null; url has no default. For example, n = 6 sends (url, false, null), while n =
                // 2 sends false but keeps the given listener.
                callbacks.onOpenMediaViewer(url, (n & 2) != 0 ? false : startWithProgress, (n & 4) != 0 ? null : finishListener);
            }
        }
    }

    void setCallbacks(Callbacks callbacks);

    void onPaymentData(String orderId, PaymentData paymentData);

    void showProgress();

    void hideProgress();

    void showEmptyState();

    void setItems(List list);

    void clearFilter();

    Analytics getPresenter();

    void setupTopBar(TopBarView topBar, Callback callback);

    OrderScreen getFilter();

    boolean isFilterActive();

    void setFilter(OrderScreen filter);

    void refresh();

    PagingState.Status getPagingState();

    void showError();

    boolean isEmpty();

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

    void loadNextPage();

    // What the screen calls on its presenter besides the above.
    void setOrderDetailsView(OrderDetailsView view);

    void loadData();
}
