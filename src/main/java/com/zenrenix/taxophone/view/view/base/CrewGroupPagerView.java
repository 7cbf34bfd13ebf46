/*
 * Abstract pager view that shows crew groups in an RtlViewPager backed by CrewGroupPagerAdapter.
 * Subclasses call initPager, which inflates the layout, gets the vibrator, creates the adapter and
 * attaches a page listener. Each page selection records currentPage; at most one selection per 500
 * ms also vibrates briefly and logs an analytics event, and an io-thread timer re-arms it. A
 * listener given to setListener reaches the adapter whether it is set before or after the adapter
 * exists.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.main_menu.RtlViewPager;

import java.util.concurrent.TimeUnit;

import app.analytics.Analytics;
import app.crew.CrewGroupPagerAdapter;
import app.favorite.model.OrderStep;
import logging.ErrorLogger;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class CrewGroupPagerView extends BaseCustomView {

    /**
     * Callbacks passed on to the adapter by initAdapter and setListener.
     */
    public interface CrewGroupPagerListener {

        void onRequestSelected(OrderStep orderStep);

        void onSubmit();

        void onRefresh();

        void onScrollChanged(boolean atStart, boolean atEnd);
    }

    protected RtlViewPager pager;

    protected CrewGroupPagerAdapter adapter;

    protected TabLayout indicator;

    /**
     * Holds the latest re-arm timer and is reassigned on each handled swipe.
     */
    protected Disposable swipeSubscription;

    private Vibrator vibrator;

    private boolean inPrizeChangeInfoState;

    /**
     * Cleared on the main thread and set back on an io scheduler thread, so it is volatile to keep
     * the write visible across threads.
     */
    private volatile boolean swipeReady = true;

    protected CrewGroupPagerListener listener;

    protected int currentPage;

    protected CrewType selectedCrewType;

    public CrewGroupPagerView(Context context) {
        super(context);
    }

    public CrewGroupPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selections that arrive while not ready are dropped, with no vibration and no event, though
     * the page listener still updates currentPage. For example, selections at 0, 200 and 600 ms
     * are handled at 0 and 600 ms only.
     */
    private void onCrewGroupSwiped() {
        if (!swipeReady) return;

        swipeReady = false;

        // Vibrates only while the view is attached to a window.
        if (isAttachedToWindow()) {
            vibrateShort();
        }

        Analytics.getInstance().logEventWithParams("on_crew_group_swipe", new Bundle());

        subscribeSwipeReset();
    }

    // Allows the next swipe to be handled again after a short delay
    private void subscribeSwipeReset() {
        // Both the subscription and the callback run on the io scheduler, and a timer error is
        // passed to ErrorLogger instead of re-arming.
        swipeSubscription = Completable.timer(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::resetSwipeReady, ErrorLogger.getInstance()::logException);
    }

    private void resetSwipeReady() {
        swipeReady = true;
    }

    private void vibrateShort() {
        // The null and hasVibrator checks skip devices that have no vibrator; the pulse lasts 15
        // ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator
                    .vibrate(15);
        }
    }

    /**
     * True only when the prize-change flag is set and the view currently has a parent.
     */
    public boolean isPrizeInfoVisible() {
        return inPrizeChangeInfoState && getParent() != null;
    }

    /**
     * Pauses the current adapter's fragments and does nothing when no adapter has been created.
     */
    public void refreshAdapter() {
        CrewGroupPagerAdapter prevAdapter = adapter;
        if (prevAdapter != null) {
            prevAdapter.pauseFragments();
        }
    }

    /**
     * Inflation must come before findViewById, and initAdapter before initPageListener, because
     * the listener step hands the adapter to the pager. Turning off clipToPadding lets
     * neighbouring pages show in the pager's padding.
     */
    protected void initPager() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = findViewById(R.id.crew_types_pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        initAdapter();

        initPageListener();

        pager.setClipToPadding(false);
        int marginPage = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(marginPage);

        configureOverScroll(pager);
    }

    /**
     * Any context other than an AppCompatActivity leaves adapter null, so the pager gets no
     * adapter and setListener only stores the listener.
     */
    protected void initAdapter() {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity context = (AppCompatActivity) getContext();
            adapter = new CrewGroupPagerAdapter(context.getSupportFragmentManager());
            // The listener may still be null here; a later setListener forwards the real one.
            adapter.setListener(listener);
        }
    }

    protected void initPageListener() {
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                onCrewGroupSwiped();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        pager.addOnPageChangeListener(pageListener);

        pager.setAdapter(adapter);
    }

    /**
     * The TabLayout's first child holds the tabs. Every tab except the last gets a 12-pixel end
     * margin and is disabled so it cannot be tapped; without an indicator this does nothing.
     */
    protected void styleIndicatorTabs() {
        if (indicator != null) {
            ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
            for (int i = 0; i < tabs.getChildCount() - 1; i++) {
                View tab = tabs.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                layoutParams.setMarginEnd(12);
                tab.setLayoutParams(layoutParams);
                tab.setEnabled(false);
            }
            indicator.requestLayout();
        }
    }

    public void setInPrizeChangeInfoState(boolean inPrizeChangeInfoState){
        this.inPrizeChangeInfoState = inPrizeChangeInfoState;

        // Leaving the prize-change state resets the adapter's fragments, while entering it only
        // sets the flag.
        if (!inPrizeChangeInfoState){
            adapter.resetFragments();
        }
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(CrewGroupPagerListener listener) {
        this.listener = listener;
        final CrewGroupPagerAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    /**
     * Both paging toggles require initPager to have run, since they call the pager directly.
     */
    public void disablePaging() {
        pager.setPagingEnabled(false);
    }

    public void enablePaging() {
        pager.setPagingEnabled(true);
    }
}
