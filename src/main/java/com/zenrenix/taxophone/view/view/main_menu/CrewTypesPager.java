package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.crew.MainMenuPagerAdapter;
import app.crew.MenuPagerAdapter;
import app.crew.OrderMenuPagerAdapter;
import app.order.OrderFacade;
import app.payments.PaymentManager;

/**
 * The main menu's order pages in a pager: the requirements, the payment options (the main page)
 * and the pre-order time. With the requirements tab on, each has its own page; otherwise the
 * requirements page carries the pre-order time in a tab of its own. The panel changes pages from
 * code (setSelectedPage) and hears which page is shown.
 */
public class CrewTypesPager extends OverScrollBaseView {

    /** Told which page the pager moved to. */
    public interface PagerListener {
        void onPageSelected(int position);
    }

    /** The page indices of the current adapter (see MainMenuPagerAdapter.updateMode). */
    public static class Pages {
        public final int requirementsPosition;
        public final int requirementsPage;
        public final int mainPage;
        public final int paymentPage;
        public final int paymentOptionsPosition;
        public final int preOrderPosition;
        public final int preOrderPage;
        public final int preOrderTimePosition;
        public final int defaultPage;

        Pages(MainMenuPagerAdapter adapter) {
            requirementsPosition = adapter.leftFlag;
            requirementsPage = adapter.leftFlag;
            mainPage = adapter.currentPosition;
            paymentPage = adapter.currentPosition;
            paymentOptionsPosition = adapter.currentPosition;
            preOrderPosition = adapter.mode;
            preOrderPage = adapter.mode;
            preOrderTimePosition = adapter.mode;
            defaultPage = adapter.currentPosition;
        }
    }

    private final RtlViewPager pager;
    private MainMenuPagerAdapter adapter;
    // The listeners went in after the adapter was built: the next refresh builds it again.
    private boolean adapterStale;

    private PagerListener listener;
    private LifecycleMenuPage.MenuSelectOrderListener paymentOptionsListener;
    private MenuSelectRequirementsListView.RequirementsListViewListener requirementsListListener;
    private MenuSelectActionView.MenuRequirementsListener requirementsListener;
    private MenuSelectPreOrderView.PreOrderViewListener preOrderListener;

    public CrewTypesPager(Context context) {
        super(context);
        pager = new RtlViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        });
    }

    /** Builds the pages for the current order settings. */
    public void initAdapter() {
        if (adapter != null) {
            adapter.finishAllPages();
        }
        if (OrderFacade.getInstance().isRequirementsTabEnabled()) {
            adapter = new OrderMenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListListener, preOrderListener);
        } else {
            adapter = new MenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListener);
        }
        adapterStale = false;
        pager.setAdapter(adapter);
        pager.setCurrentItem(adapter.currentPosition, false);
    }

    public Pages getPagerAdapter() {
        if (adapter == null) {
            initAdapter();
        }
        return new Pages(adapter);
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(LifecycleMenuPage.MenuSelectOrderListener listener) {
        paymentOptionsListener = listener;
        adapterStale = true;
    }

    public void setRequirementsListListener(MenuSelectRequirementsListView.RequirementsListViewListener listener) {
        requirementsListListener = listener;
        adapterStale = true;
    }

    public void setRequirementsListener(MenuSelectActionView.MenuRequirementsListener listener) {
        requirementsListener = listener;
        adapterStale = true;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderViewListener listener) {
        preOrderListener = listener;
        adapterStale = true;
    }

    public void setRequirementsPreOrderListener(MenuSelectPreOrderView.PreOrderViewListener listener) {
        setPreOrderListener(listener);
    }

    /** Only setSelectedPage changes the page while scrolling is off. */
    public void setScrollable(boolean scrollable) {
        pager.setPagingEnabled(scrollable);
    }

    public void setSelectedPage(int page) {
        pager.setCurrentItem(page, true);
    }

    @Override
    public void refresh() {
        if (adapter == null || adapterStale) {
            initAdapter();
        }
        adapter.reloadPages();
        adapter.updatePreOrderPage();
        adapter.notifyDataSetChanged();
    }

    /** Back on a page other than the main one, while the pager shows, goes to the main page; true when it did. */
    public boolean consumeBack() {
        if (adapter != null && isShown() && pager.getCurrentItem() != adapter.currentPosition) {
            setSelectedPage(adapter.currentPosition);
            return true;
        }
        return false;
    }

    public void onBackClick() {
        consumeBack();
    }

    /**
     * Swiping off; the payment page lists the cards bound meanwhile (the add-card page). The page shown stays: a move
     * would be heard as the user's choice of a tab (a requirement ticked resets the payment state).
     */
    public void resetState() {
        setScrollable(false);
        if (PaymentManager.getInstance().isCardsChanged()) {
            PaymentManager.getInstance().setCardsChanged(false);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof LifecycleMenuPage) ((LifecycleMenuPage) pager.getChildAt(i)).reloadCards();
            }
        }
    }

    public void reset() {
        resetState();
        refresh();
    }

    public void resetPages() {
        reset();
    }

    public void resetTabs() {
        if (adapter != null) {
            adapter.refreshAllPages();
        }
        resetState();
    }

    // The tabs of the requirements page close with the pager: the pages stop.
    public void closeTabs() {
        if (adapter != null) {
            adapter.stopCurrentPage();
        }
    }

    public void restoreTabs() {
        if (adapter != null) {
            adapter.startAllPages();
        }
    }

    public void releaseSubscriptions() {
        if (adapter != null) {
            adapter.finishAllPages();
        }
    }
}
