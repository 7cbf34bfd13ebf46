/*
 * Shows the available crews as swipeable pages in a ClickableViewPager backed by an
 * AvailableCrewPagerAdapter, and tracks which crew is selected. The selected CrewInfo and the
 * current page index are kept in step in three ways: by swipes through onPageSelected, by
 * setItems, which rebuilds the pages and clamps the index, and by setSelectedItem, which searches
 * the list for a matching crew. A SwipeListener is told whenever a swipe changes the selection
 * while the view is visible.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.ClickableViewPager;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.List;

import app.crew.AvailableCrewPagerAdapter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class SelectCrewSwipePagerView extends OverScrollBaseView implements ViewPager.OnPageChangeListener {

    private ClickableViewPager pager;
    private int originalHeight;

    private List<CrewInfo> items;
    private SwipeListener listener;

    private AvailableCrewPagerAdapter adapter;
    /**
     * Index of the page last selected or set; setItems reuses it to stay on the same page when the
     * list is replaced.
     */
    private int currentPosition;

    private CrewInfo selectedItem;

    public SelectCrewSwipePagerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);
        findViews();
        setupAdapter();
    }

    private void setupAdapter() {
        // The context must be an AppCompatActivity or this cast fails; the adapter receives a
        // fresh CompositeDisposable.
        final FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new AvailableCrewPagerAdapter(fragmentManager, new CompositeDisposable());

        if (pager != null) {
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(this);
        }
    }

    private void findViews() {
        pager = findViewById(R.id.crews_pager);

        // Over-scroll glow is enabled only on API levels above 30 and turned off below that.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pager.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Selections made while the view is not VISIBLE are ignored entirely, so selectedItem,
        // currentPosition and the listener are all left unchanged.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (items != null && !items.isEmpty()) {
            // Position must be a valid index of items, meaning the adapter must be showing this
            // same list.
            selectedItem = items.get(position);
        }
        if (listener != null) {
            listener.onSelectedItemChanged();
        }
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setItems(List<CrewInfo> items) {
        this.items = items;

        // An existing selection is kept across list updates; only when there is none does the
        // first crew become selected.
        if (selectedItem == null) {
            if (items != null && !items.isEmpty()) {
                selectedItem = items.get(0);
            }
        }

        if (adapter != null) {
            // Clearing the adapter, setting the new items and re-attaching the adapter to the
            // pager makes the pager rebuild its pages for the new list.
            adapter.clear();
            adapter.setItems(this.items);

            if (pager != null) {
                pager.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
            if (items != null) {
                // Clamps the remembered page to the new last index and then shows that page; for
                // example, page 4 with a new list of 3 crews becomes page 2.
                currentPosition = Math.min(currentPosition, items.size() - 1);
                if (pager != null) {
                    pager.setCurrentItem(currentPosition);
                }
            }
        }
    }

    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public CrewInfo getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(CrewInfo selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    /**
     * Linear search using equals; the first match moves the pager and updates currentPosition. If
     * the crew is not found, or the list is null or empty, the page stays where it is even though
     * the caller has already replaced selectedItem.
     */
    private void setSelectedPosition(CrewInfo crewInfo) {
        if (items == null || items.isEmpty() || crewInfo == null) {
            return;
        }

        final int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            CrewInfo item = items.get(i);
            if (item != null && item.equals(crewInfo)) {
                if (pager != null) {
                    pager.setCurrentItem(i);
                }
                currentPosition = i;
                break;
            }
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRelease() { }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        if (pager != null) {
            pager.setOnViewPagerClickListener(listener);
        }
    }

    /**
     * The callback carries no arguments; the receiver reads the new crew through getSelectedItem.
     */
    public interface SwipeListener {
        void onSelectedItemChanged();
    }

}
