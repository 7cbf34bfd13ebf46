/*
 * Declares the news list view: setupList receives the items, the tab list, an item action
 * listener, a click function and the NewsData in one call. The other methods set refresh, tab,
 * filter, unread-count and top-bar state, or report whether the list is attached or loading.
 */
package com.zenrenix.taxophone.ui.news;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;
import gg.NewsData;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface NewsListView {

    void setupList(List items, List newsTabList,
                   NewsAdapter.OnNewsActionListener itemListener,
                   Function1 onClick,
                   NewsData newsData
    );

    void setOnRefresh(Function0 callback);

    void setSelectedTab(int tabIndex);

    void setFilterState(boolean isEmpty, Function0 callback);

    void setUnread(boolean visible, long count);

    void setVisible(boolean visible);

    void showEmptyState();

    boolean isAttached();

    boolean isLoading();

    void setupTopBar(TopBarView topBar, Callback callback, String title, boolean showNews);
}
