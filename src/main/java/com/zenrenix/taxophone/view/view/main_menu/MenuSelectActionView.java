/*
 * Builds the requirements and pre-order tab page of the main menu. Each tab is present only when
 * the requirements manager or order facade enables it, and each has a child view held in a list
 * whose order matches the tabs. Tab selection logs analytics, swaps the child shown in the
 * container and makes only the selected child active. Scroll and selection callbacks from the
 * children are passed on to a single MenuRequirementsListener. When pre-orders are off, the tab
 * strip ignores touches and serves only as a header.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import app.analytics.Analytics;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import requirements.RequirementsManager;

public class MenuSelectActionView extends MenuPageItem implements MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener {

    private TabLayout tabLayout;

    /**
     * Index of the selected tab; it is 0 until a tab is picked, and it also picks the child view
     * in views that is shown and made active.
     */
    private int selectedTabPosition;

    /**
     * Children in tab order; for example, requirements plus pre-order give [requirements,
     * pre-order], and pre-order alone gives [pre-order].
     */
    private final List<OverScrollBaseView> views = new ArrayList<>();

    private MenuRequirementsListener listener;

    public interface MenuRequirementsListener {
        void onBottomReached();
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
        void onSelectionChanged();
        void setMainContainerDraggingState(boolean dragging);
        void onTopReached();
    }

    public MenuSelectActionView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void loadData() {
        // nothing
    }

    /**
     * createTabViews runs before setupTabs, because selecting a tab there calls showTabContent and
     * setActive, which read views.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        tabLayout = findViewById(R.id.requirements_tabs);
        createTabViews();
        addTabs();
        setupTabs();
        showTabContent(selectedTabPosition);
    }

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is handled as the pre-order tab: it hides the keyboard, logs the open
                // events and resets the scroll state reported to the listener; position 0 logs the
                // requirements open event.
                selectedTabPosition = tab.getPosition();
                if (selectedTabPosition == 1) {
                    hideKeyboard(tabLayout);
                    sendPreOrderOpenEvent();
                    notifyRequirementsSelected();
                    resetListenerState();
                } else if (selectedTabPosition == 0) {
                    sendRequirementsOpenEvent();
                    notifyPreOrderSelected();
                }
                // Activates only the child at the new position, since setActive compares each
                // index with selectedTabPosition.
                setActive(true);
                showTabContent(selectedTabPosition);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // nothing
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // nothing
            }
        });
        if (OrderFacade.getInstance().isPreOrderEnabled()) {
            // In wide mode the two tab cells share the strip width 1 : 1.5, that is 40% and 60%.
            if (OrderFacade.getInstance().isWidePreOrderTab()) {
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                View child = tabStrip.getChildAt(0);
                setTabWeight(child, 1f);
                View child1 = tabStrip.getChildAt(1);
                setTabWeight(child1, 1.5f);
            }

            selectCurrentTab();
        } else {
            // Without pre-order the tabs are display-only
            tabLayout.setOnTouchListener(MenuSelectActionView::consumeTouch);
            tabLayout.setTabRippleColor(null);
        }
    }

    private void addTabs() {
        TabLayout.Tab tabRequirements = tabLayout.newTab();
        if (RequirementsManager.getInstance().hasRequirements()) {
            tabRequirements.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tabRequirements);
        }
        // Adding tabs also resets the crew type repository whenever buses are not selected.
        if (!CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().resetRepository();
        }
        if (OrderFacade.getInstance().isPreOrderEnabled()) {
            TabLayout.Tab tabPreorder = tabLayout.newTab();
            tabPreorder.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(tabPreorder);
        }
    }

    private void createTabViews() {
        views.clear();

        // Doubles as the pre-order position: 1 when a requirements view sits before it, 0
        // otherwise.
        int currentIndex = RequirementsManager.getInstance().hasRequirements() ? 1 : 0;
        if (currentIndex != 0) {
            MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(getContext());
            requirementsListView.setListener(this);
            views.add(0, requirementsListView);
        }

        if (OrderFacade.getInstance().isPreOrderEnabled()) {
            MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
            preOrderView.setListener(this);
            views.add(currentIndex, preOrderView);
        }
    }

    private void sendPreOrderOpenEvent() {
        Analytics.getInstance().logEventWithParams("on_pre_order_open", new Bundle());
    }

    private void sendRequirementsOpenEvent() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // The analytics flag is "true" only when the list of selected requirements is non-null and
        // non-empty.
        List<?> selectedRequirements = RequirementsManager.getInstance().getSelectedRequirements(currentCrewType, true, true);

        Bundle bundle = new Bundle();
        bundle.putString("requirements_selected", (selectedRequirements != null && !selectedRequirements.isEmpty()) ? "true" : "false");
        Analytics.getInstance().logEventWithParams("on_requirements_open", bundle);
    }

    /**
     * Returning true marks every touch as consumed, so the TabLayout never reacts.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    private void notifyRequirementsSelected() {
        Analytics.getInstance().logFeedbackOpen();
    }

    private void notifyPreOrderSelected() {
        Analytics.getInstance().logSplashScreen();
    }

    private void selectCurrentTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTabPosition);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Positions out of range are ignored; position 1 shows the second child and any other valid
     * position shows the first, and a child that is already shown is not added again.
     */
    private void showTabContent(int position) {
        if (position >= 0 && position < views.size()) {
            if (position != 1) {
                if (!isShownInContainer(R.id.requirements_container, views.get(0))) {
                    showInContainer(R.id.requirements_container, views.get(0));
                }
            } else if (!isShownInContainer(R.id.requirements_container, views.get(1))) {
                showInContainer(R.id.requirements_container, views.get(1));
            }
        }
    }

    public void selectRequirementsTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * The pre-order index is 1 when the requirements tab exists and 0 otherwise, matching
     * createTabViews; without the pre-order tab (pre-orders off) there is nothing to refresh.
     */
    public void selectPreOrderTabAndRefresh() {
        int currentIndex = RequirementsManager.getInstance().hasRequirements() ? 1 : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(currentIndex);
        if (tab != null) {
            tab.select();
        }
        // Refreshes only when the child at that index really is the pre-order view.
        if (currentIndex < views.size() && views.get(currentIndex) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) views.get(currentIndex)).refresh();
        }
    }

    public void selectPreOrderTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void release() {
        // Releases every non-null child view.
        if (views != null && !views.isEmpty()) {
            for (OverScrollBaseView mapView : views) {
                if (mapView != null) {
                    mapView.release();
                }
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        // For example, with selectedTabPosition 1 and active true, child 0 gets false and child 1
        // gets true; active false turns all of them off.
        int count = views.size();
        for (int i = 0; i < count; i++) {
            OverScrollBaseView view = views.get(i);
            if (view != null) {
                view.setActive(active && i == selectedTabPosition);
            }
        }
    }

    public void setListener(MenuRequirementsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
        if (listener != null) {
            listener.onScrollChanged(canScrollDown, canScrollUp);
        }
    }

    /**
     * A finished drag in a child is reported as reaching the top.
     */
    @Override
    public void onDragFinished() {
        if (listener != null) {
            listener.onTopReached();
        }
    }

    /**
     * Changes from the requirements list and from pre-order both reach the listener as one
     * selection-changed callback.
     */
    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onPreOrderClosed() {
        if (listener != null) {
            listener.onBottomReached();
        }
    }

    /**
     * Reports that neither direction can scroll.
     */
    private void resetListenerState() {
        if (listener != null) {
            listener.onScrollChanged(false, false);
        }
    }

    public void setMainContainerDraggingState(boolean dragging) {
        if (listener != null) {
            listener.setMainContainerDraggingState(dragging);
        }
    }

    @Override
    public void refreshViews() {
        if (!CollectionUtils.isEmpty(views)) {
            for (OverScrollBaseView mapView : views) {
                if (mapView != null) {
                    mapView.refreshViews();
                }
            }
        }
    }

    /**
     * Assumes the tab cell's layout params are LinearLayout ones; the weight is applied and a new
     * layout is requested.
     */
    private void setTabWeight(View tabView, float weight) {
        if (tabView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            params.weight = weight;
            tabView.setLayoutParams(params);
            tabView.requestLayout();
        }
    }

    public int getTabSelectedPosition() {
        return selectedTabPosition;
    }

    public void refreshPreOrderView() {
        if (views != null && !views.isEmpty()) {
            // Updates only the first pre-order view found and stops there.
            for (View view : views) {
                if (view instanceof MenuSelectPreOrderView) {
                    ((MenuSelectPreOrderView) view).update();
                    break;
                }
            }
        }
    }
}
