/*
 * The app component fills the public fields in the constructor. State is kept only in fields; the
 * NewsView setters record values and draw nothing. refresh cancels any running load and marks
 * refreshing. On the main thread it then either replaces the items with the loaded list or keeps
 * the old ones, logging the error. In both cases it clears the refreshing and loading flags and
 * sets the empty flag from whatever items remain.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

import app.analytics.Analytics;
import app.order.OrderFacade;
import app.prefs.AppPreferences;
import gg.NewsData;
import guides.GuidesState;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;
import timeout.TimeoutPolicy;

/**
 * Holds the news screen's state: the items of the current city loaded through TimeoutPolicy, the
 * chosen tab, and whether the list is loading, refreshing or empty.
 */
public class NewsItemPresenter implements NewsView {

    /**
     * Set by injectNewsItemBinder. refresh uses timeoutPolicy, locationProvider and errorLogger
     * without null checks, so they must be injected first.
     */
    public ErrorLogger errorLogger;
    public TimeoutPolicy timeoutPolicy;
    public LocationProvider locationProvider;
    public Analytics analytics;
    public GuidesState guidesState;
    public PushMessageHandler pushMessageHandler;
    public AppPreferences appPreferences;
    public OrderFacade orderFacade;

    private final Context context;
    /**
     * Changed only in refresh's handlers, which run on the main thread through observeOn.
     */
    private final List<NewsItem> items = new ArrayList<>();
    private NewsScreen.Callbacks callbacks;
    private NewsData newsData;
    private Disposable loading;
    private boolean refreshing;
    private boolean loadingShown;
    private boolean tabsShown;
    private boolean emptyVisible;
    private int selectedTab;

    public NewsItemPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectNewsItemBinder(this);
    }

    @Override
    public void setCallbacks(NewsScreen.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** Loads the current city's news again; the list stays as it was if the load fails. */
    @Override
    public void refresh() {
        // Cancels an earlier load, so a slower older result cannot overwrite a newer one when
        // refresh is called twice.
        if (loading != null) {
            loading.dispose();
        }
        setRefreshing(true);
        loading = timeoutPolicy.loadNews(locationProvider.getCurrentCity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> {
                    // clear then addAll replaces the list; a null result leaves it empty.
                    items.clear();
                    if (news != null) {
                        items.addAll(news);
                    }
                    setRefreshing(false);
                    hideLoading();
                    // Computed after the replacement, so an empty result sets the flag.
                    setEmptyVisible(items.isEmpty());
                }, e -> {
                    setRefreshing(false);
                    hideLoading();
                    errorLogger.onError(e);
                    // On failure the old items remain, so the flag reflects what was shown before
                    // the load.
                    setEmptyVisible(items.isEmpty());
                });
    }

    @Override
    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    @Override
    public OrderFacade getTopBar() {
        return orderFacade;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.nav_item_news);
    }

    @Override
    public void setSelectedTab(int position) {
        selectedTab = position;
    }

    @Override
    public void showTabs() {
        tabsShown = true;
    }

    @Override
    public void showLoading() {
        loadingShown = true;
    }

    @Override
    public void hideLoading() {
        // Called on both outcomes of refresh, though refresh itself never calls showLoading.
        loadingShown = false;
    }

    @Override
    public void setEmptyVisible(boolean emptyVisible) {
        this.emptyVisible = emptyVisible;
    }
}
