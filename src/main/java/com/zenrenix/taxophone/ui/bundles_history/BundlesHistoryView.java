package com.zenrenix.taxophone.ui.bundles_history;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.melmeza.JaldaToOrderManager;

import filters.BundlesFilter;

/** Bundles history interface. */
public interface BundlesHistoryView extends BaseView {
    /** Bundle history events callback. */
    interface BundlesHistoryCallback {
        /**
         * Takes no arguments, so the handler has to read any state it needs from the view, for
         * example through getFilter().
         */
        void call();
        void onCancel();
    }

    /** Set event callback. */
    void setListener(BundlesHistoryCallback listener);

    JaldaToOrderManager getHistoryState();

    BundlesFilter getFilter();

    void showFilters();

    void setFilter(BundlesFilter filter);

    Analytics getPresenter();

    /** Показывает индикатор загрузки. */
    void showProgress();

    boolean isLoading();

    /** Скрывает индикатор загрузки. */
    void hideProgress();
}
