/*
 * Declares the news screen contract: it takes NewsScreen callbacks and NewsData, toggles
 * refreshing, loading, tabs and an empty view, and exposes the title and top bar object.
 */
package com.zenrenix.taxophone.ui.news;

import app.backpress.BaseView;
import gg.NewsData;
import app.order.OrderFacade;

public interface NewsView extends BaseView {

    void setCallbacks(NewsScreen.Callbacks callbacks);

    void setRefreshing(boolean refreshing);

    void refresh();

    void setNewsData(NewsData newsData);

    OrderFacade getTopBar();

    String getTitle();

    void setSelectedTab(int position);

    void showTabs();

    void showLoading();

    void hideLoading();

    void setEmptyVisible(boolean emptyVisible);
}
