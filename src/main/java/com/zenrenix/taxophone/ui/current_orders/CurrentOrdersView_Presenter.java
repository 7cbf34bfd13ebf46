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
public interface CurrentOrdersView_Presenter extends BaseView {
  /**
   * Events callback.
   */
    interface CurrentOrdersListener {
        /**
         * Unlike the other error-free callbacks, this one returns a boolean, so every
         * implementation must produce a result for each error.
         */
        boolean onError(Throwable error);
        void onFinish();

        // ---- what the presenter asks of the screen ----

        /** Whether the bundles tab may be shown at all. */
        boolean areBundlesEnabled();

        /** Whether a failed list load is tried again (after 3 seconds). */
        boolean shouldRetry(Throwable error);

        /** The server no longer accepts the session. */
        void onUnauthorized();

        /** A bundle was cancelled or finished. */
        void onBundleUpdated();

        // ---- the screens the presenter opens, under the names the screen implements ----

        void openMain();

        void openSelectCrew();

        void openFinishOrder();

        void openBundleSimpleState();

        void openBundlesStatus();

        void clearCallerClassName();

        void onCloseRequested();

        void onOrderAction(long orderId, boolean working, boolean accepted);

        void onOrderActionDone(long orderId, boolean working, boolean accepted);

        Void getScreenData();

        /** The main screen takes a new order even while another is live (its footer orders, not "My orders"). */
        default void openOrderCreation() {
            OrderFacade.getInstance().setOrderEditable(true);
            openMain();
        }

        default void openOrder() {
            openSelectCrew();
        }

        default void openOrderInfo() {
            openFinishOrder();
        }

        default void openJaldaToOrder() {
            openBundleSimpleState();
        }

        default void openBundle() {
            openBundlesStatus();
        }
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

    // ---- what the presenter implements them with, and the names the screen calls ----

    JaldaToOrderManager provideSpTransportProvider();

    Analytics provideAnalyticsProvider();

    OrderFacade provideOrderProvider();

    CrewTypeRepository provideCrewTypesProvider();

    /** The screen title: orders, bundles, or bundles only. */
    String getTitle();

    void setTab(CurrentOrdersTab type);

    /** Must run before setupView, loadData or any list callback. */
    void attachView(app.currentorders.binding.CurrentOrdersView view);

    /** Tabs, action button and list adapters. */
    void setupView();

    /** Loads the selected tab's list. */
    void loadData();

    void reload();

    /** Cancels every load; called when the screen goes away. */
    void release();

    default JaldaToOrderManager getOrderState() {
        return getOrdersState();
    }

    default void detachView() {
        release();
    }
}
