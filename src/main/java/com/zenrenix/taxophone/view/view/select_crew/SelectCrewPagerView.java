/*
 * Builds the crew-selection tab pager: it inflates a TabLayout over a ViewPager, asks
 * CrewRepository which optional tabs are enabled to size the page count and the titles, and hands
 * both to a CrewListPagerAdapter backed by the activity's support FragmentManager. Page changes
 * are turned into OrderContentView tab constants. Events from the crew list fragments (scroll
 * edges, a crew pick, loading start and end) are forwarded to a single PagerListener, and each
 * forwarding method drops its event while no listener is set. Releasing the view releases the
 * adapter.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.fragments.CrewListFragment;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.crew.CrewListPagerAdapter;
import crews.CrewRepository;

public class SelectCrewPagerView extends OverScrollBaseView implements CrewListFragment.CrewListListener, ViewPager.OnPageChangeListener {

    /**
     * Receives every outward event; it stays null until setListener is called, which is why each
     * forwarding method checks it first.
     */
    private PagerListener listener;

    private CrewListPagerAdapter adapter;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    public SelectCrewPagerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs after setupWithViewPager has created the tab views, so getTouchables returns them; each
     * one gets a long-click handler that consumes the event, so no default long-press handling
     * runs on the tabs.
     */
    private void disableLongClickOnTouchables() {
        if (tabLayout != null) {
            for (View view : tabLayout.getTouchables()) {
                view.setOnLongClickListener(SelectCrewPagerView::consumeLongClick);
            }
        }
    }

    private static boolean consumeLongClick(View v) {
        return true;
    }

    /**
     * The nearest tab is always counted and each enabled optional tab adds one, so the result is
     * 1, 2 or 3; for example, favourites enabled and most-rated disabled gives 2.
     */
    private int getTotalPagerPagesCount() {
        int count = 1;
        if (CrewRepository.getInstance().isMostRatedTabEnabled()) {
            count++;
        }
        if (CrewRepository.getInstance().isFavoriteTabEnabled()) {
            count++;
        }
        return count;
    }

    /**
     * Fills a title array sized by getTotalPagerPagesCount. When only the favourite tab is
     * enabled, its title goes into the TAB_MOST_RATED slot, so the optional titles stay packed
     * after the nearest one with no gap. Each OrderContentView constant used here must be a valid
     * index for the array size in the case where it is used.
     */
    private String[] createTabTitles(int totalPagerPagesCount) {
        final String[] titles = new String[totalPagerPagesCount];

        titles[OrderContentView.TAB_NEAREST] = getContext().getString(R.string.select_crew_view_tab_nearest);

        if (CrewRepository.getInstance().isMostRatedTabEnabled()) {
            titles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (CrewRepository.getInstance().isFavoriteTabEnabled()) {
            if (CrewRepository.getInstance().isMostRatedTabEnabled()) {
                titles[OrderContentView.TAB_FAVOURITE] = getContext().getString(R.string.select_crew_view_tab_favorite);
            } else {
                titles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }

        return titles;
    }

    /**
     * Order matters: views must be found before the pager is set up, and the long-click and ripple
     * passes need the tab views that setupWithViewPager creates.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view, this, true);
        findViews();
        setupPager();
        disableLongClickOnTouchables();
        tintTabRipples();

        if (viewPager != null) {
            // Over-scroll glow is enabled only on API levels above 30 (Android 11) and turned off
            // on older ones.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else {
                viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

    private void setupPager() {
        final int totalPagerPagesCount = getTotalPagerPagesCount();
        final String[] titles = createTabTitles(totalPagerPagesCount);

        // The view's context must be an AppCompatActivity; any other context makes this cast throw
        // a ClassCastException during construction.
        final FragmentManager fragmentManager = ((AppCompatActivity) getContext())
                .getSupportFragmentManager();

        adapter = new CrewListPagerAdapter(fragmentManager, titles, this, totalPagerPagesCount);

        // Set up the ViewPager with the sections adapter
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        }

        if (tabLayout != null) {
            // setupWithViewPager builds one tab per adapter page and takes each tab's text from
            // the adapter's page titles.
            tabLayout.setupWithViewPager(viewPager);
        }

        if (viewPager != null) {
            // Registers this view so onPageSelected can report the chosen tab.
            viewPager.addOnPageChangeListener(this);
        }
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps the adapter's page type, not the raw position, to a tab constant: FEATURED reports
        // TAB_MOST_RATED, FAVORITE reports TAB_FAVOURITE, and NEAREST falls to the default
        // TAB_NEAREST. A null type or a missing listener reports nothing.
        FragmentType type = adapter.getFragmentType(position);
        if (type != null && listener != null) {
            switch (type) {
                case FEATURED:
                    listener.onTabSelected(OrderContentView.TAB_MOST_RATED);
                    break;
                case FAVORITE:
                    listener.onTabSelected(OrderContentView.TAB_FAVOURITE);
                    break;
                default:
                    listener.onTabSelected(OrderContentView.TAB_NEAREST);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onScrollChanged(boolean isTop, boolean isAtBottom) {
        if (listener != null) {
            listener.onScrollEdgesChanged(isTop, isAtBottom);
        }
    }

    /**
     * Called when a crew is picked in a list fragment; the listener learns only that the event
     * happened, not which crew was picked.
     */
    @Override
    public void onCrewPicked() {
        if (listener != null) {
            listener.onCrewListEvent();
        }
    }

    public void refreshTabs() {
        adapter.resetFragments();
    }

    /**
     * Base-class release hook; here it only releases the adapter, if one was created.
     */
    @Override
    protected void onRelease() {
        releaseAdapter();
    }

    private void releaseAdapter() {
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Recolours the press ripple of each tab. TabLayout's first child is the strip that holds the
     * tab views, so tab i is child i of that strip. Tabs that are missing, or whose background is
     * not a RippleDrawable, are skipped and keep their default ripple.
     */
    private void tintTabRipples() {
        if (tabLayout == null) {
            return;
        }

        int tabCount = tabLayout.getTabCount();
        int tabRippleColor = ContextCompat.getColor(getContext(),
                R.color.st_transport_indicator_dots_color);

        for (int i = 0; i < tabCount; i++) {
            View tabView = tabLayout.getChildAt(0);
            if (!(tabView instanceof ViewGroup)) {
                continue;
            }
            ViewGroup tabsContainer = (ViewGroup) tabView;

            View selectedView = tabsContainer.getChildAt(i);
            if (selectedView == null || !(selectedView.getBackground() instanceof RippleDrawable)) {
                continue;
            }

            ((RippleDrawable) selectedView.getBackground())
                    .setColor(ColorStateList.valueOf(tabRippleColor));
        }
    }

    /**
     * Returns adapter.getFirstCrewCount() unchanged; no measuring is done here.
     */
    public int getItemHeight() {
        return adapter.getFirstCrewCount();
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    @Keep
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE
    }

    /**
     * Loading start and loading finish both go through onLoadingChanged, passing true and false
     * respectively.
     */
    @Override
    public void onLoadingStarted() {
        if (listener != null) {
            listener.onLoadingChanged(true);
        }
    }

    @Override
    public void onLoadingFinished() {
        if (listener != null) {
            listener.onLoadingChanged(false);
        }
    }

    public interface PagerListener {
        void onTabSelected(Integer integer);
        void onScrollEdgesChanged(boolean atTop, boolean atBottom);
        void onCrewListEvent();
        void onLoadingChanged(boolean isLoading);
    }

}
