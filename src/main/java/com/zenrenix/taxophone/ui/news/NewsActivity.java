/*
 * onCreate builds in code a frame holding the list, a centered spinner and an empty-text label. It
 * then starts loadNews, which asks TimeoutPolicy for the current city's news on the io scheduler
 * and handles the result on the main thread. onNewsLoaded keeps only NewsItem elements and drops
 * read ones unless all are asked for. It marks the requested item selected and shows the empty
 * label when nothing is left. A failure hides the spinner, shows the empty label and logs. The
 * subscription lives in disposables, which onDestroy disposes.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import logging.ErrorLogger;
import model.SelectableNewsItem;
import timeout.TimeoutPolicy;

/**
 * The taxi company's news for the current city. The list is loaded on open; an item can be opened
 * at start by its id, and a news screen opened at app start returns to the caller when closed.
 */
public class NewsActivity extends BaseActivity {

    private static final String EXTRA_SHOW_ALL = "news_show_all";
    private static final String EXTRA_TAB = "news_tab";
    private static final String EXTRA_ITEM_ID = "news_item_id";
    private static final String EXTRA_FROM_START = "news_from_start";

    /**
     * Holds the load subscription, so onDestroy can stop it before results reach a destroyed
     * screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private NewsAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;

    /**
     * @param showAll   list every item, not only the unread ones
     * @param tab       the tab to open, or -1 for the first
     * @param itemId    the item to open at start, or -1 for none
     * @param fromStart opened by the app itself at start rather than by the user
     */
    public static void start(Context context, boolean showAll, int tab, int itemId, boolean fromStart) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(EXTRA_SHOW_ALL, showAll);
        intent.putExtra(EXTRA_TAB, tab);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_FROM_START, fromStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nav_item_news);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NewsAdapter(this);
        // A tap reports the item to TimeoutPolicy as received, by its id and key; the position is
        // not used.
        adapter.setListener((position, item) -> TimeoutPolicy.getInstance().markNewsReceived(item.getItemId(), item.getVtmKey()));
        recyclerView.setAdapter(adapter);

        progressBar = new ProgressBar(this);
        emptyView = new TextView(this);
        // The empty label reuses the screen title string.
        emptyView.setText(R.string.nav_item_news);
        emptyView.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(this);
        root.addView(recyclerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER);
        root.addView(progressBar, centered);
        // A copy of the centered params, so each child gets its own params object.
        root.addView(emptyView, new FrameLayout.LayoutParams(centered));
        setContentView(root);

        loadNews();
    }

    private void loadNews() {
        // The spinner stays visible until the success or the failure handler hides it.
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(TimeoutPolicy.getInstance().loadNews(LocationProvider.getInstance().getCurrentCity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsLoaded, this::onNewsLoadFailed));
    }

    private void onNewsLoaded(List<?> news) {
        progressBar.setVisibility(View.GONE);
        // Defaults to true, so a missing extra lists read items as well.
        boolean showAll = getIntent().getBooleanExtra(EXTRA_SHOW_ALL, true);
        // The int extra is widened to long for comparison. -1 means none, and the >= 0 check below
        // keeps it from matching any id.
        long openItemId = getIntent().getIntExtra(EXTRA_ITEM_ID, -1);

        List<SelectableNewsItem> items = new ArrayList<>();
        if (news != null) {
            for (Object element : news) {
                // The result is untyped, so any element that is not a NewsItem is skipped.
                if (!(element instanceof NewsItem)) {
                    continue;
                }
                NewsItem item = (NewsItem) element;
                // With showAll false, an item already read is left out.
                if (!showAll && item.isWasRead()) {
                    continue;
                }
                SelectableNewsItem selectable = new SelectableNewsItem(item);
                // Only items whose id equals the requested one are selected; every other item is
                // explicitly unselected.
                selectable.setSelected(openItemId >= 0 && item.getItemId() == openItemId);
                items.add(selectable);
            }
        }
        adapter.setItems(items);
        // The whole list is redrawn, since the items are replaced at once.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onNewsLoadFailed(Throwable error) {
        progressBar.setVisibility(View.GONE);
        // The empty label is shown on failure whatever the adapter already holds.
        emptyView.setVisibility(View.VISIBLE);
        ErrorLogger.getInstance().logException(error);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super so no pending callback runs after destruction.
        disposables.dispose();
        super.onDestroy();
    }
}
