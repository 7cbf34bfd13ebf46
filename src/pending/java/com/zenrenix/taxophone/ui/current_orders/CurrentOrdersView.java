package com.zenrenix.taxophone.ui.current_orders;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.currentorders.binding.CurrentOrdersTab;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

/**
 * Interface of the current orders screen.
 */
public interface CurrentOrdersView extends BaseView {
  /**
   * Events callback.
   */
    interface CurrentOrdersListener {
        void onRetry();
        /**
         * Unlike the other error-free callbacks, this one returns a boolean, so every
         * implementation must produce a result for each error.
         */
        boolean onError(Throwable error);
        void onSelect();
        void onOpenFilters();
        void onLoadStart();
        void onRefreshComplete();
        void onOpenDetails();
        void onCancel();
        void onFinish();

        /**
         * This also returns a boolean, so each implementation has to decide a result on every back
         * press.
         */
        boolean onBackPressed();
    }

    JaldaToOrderManager getOrdersState();

    void setOrderFilter(CurrentOrdersTab filter);

    void setListener(CurrentOrdersListener listener);

    String getSearchQuery();

    Analytics getPresenter();

    OrderFacade getFilterState();

    CrewTypeRepository getCurrentState();

    void showOrders();

    void hideOrders();
}
