/*
 * Base ViewPager adapter for main menu pages that are held directly as views; subclasses fill
 * pages through initPages and reloadPages. updateMode derives mode, leftFlag and currentPosition
 * from the payment, requirements and tab settings. The activate and stop methods then act only on
 * the page at currentPosition, while the start and finish methods act on every page.
 * updatePreOrderPage refreshes the first page that can show pre-orders.
 */
package app.crew;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.order.OrderFacade;
import app.payments.PaymentManager;
import requirements.RequirementsManager;

import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.LifecycleMenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuPageItem;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectActionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are stored as raw views. Each entry must be an OverScrollBaseView and a MenuPageItem, or null,
 * because the methods below cast to both.
 */
public abstract class MainMenuPagerAdapter extends PagerAdapter {

    /**
     * getPages returns this same list, so callers and subclasses share and may change it.
     */
    protected List pages = new ArrayList<>();
    public int mode;
    public int leftFlag;
    public int currentPosition;

    public void refreshAllPages() {
        // Null entries and pages of other types are skipped by the instanceof check.
        for (View view : (List<View>) pages) {
            if (view instanceof MenuSelectActionView) {
                ((MenuSelectActionView) view).selectPreOrderTab();
            }
        }
    }
    // Sets the page flags and counts the payment and requirements pages that are shown.
    void updateMode() {
        // Each setting becomes 0 or 1 so it can be stored directly as a count, flag or position.
        int hasPayments = PaymentManager.getInstance().isNotCashOnly() ? 1 : 0;
        int hasRequirements = RequirementsManager.getInstance().hasRequirements() ? 1 : 0;
        if (OrderFacade.getInstance().isRequirementsTabEnabled()) {
            leftFlag = 0;
            // With the requirements tab enabled, both payments and requirements gives leftFlag 0,
            // currentPosition 1 and mode 2; payments alone gives currentPosition 0 and mode 1.
            currentPosition = hasRequirements;
            if (hasPayments != 0) {
                mode = hasRequirements != 0 ? 2 : 1;
            } else {
                mode = hasRequirements != 0 ? 1 : 0;
            }
        } else {
            // With the tab disabled, requirements are ignored: payments give leftFlag 1,
            // currentPosition 0 and mode 1, and no payments give all zeros.
            leftFlag = hasPayments;
            currentPosition = 0;
            mode = hasPayments;
        }
    }
    public abstract void initPages();

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        viewGroup.removeView((View) obj);
    }

    public void activateCurrentPage() {
        // The size check means an out-of-range currentPosition does nothing; a non-null entry that
        // is not an OverScrollBaseView would fail the cast.
        if (pages != null && pages.size() > currentPosition) {
            OverScrollBaseView pageView = (OverScrollBaseView) pages.get(currentPosition);
            if (pageView instanceof LifecycleMenuPage) {
                ((LifecycleMenuPage) pageView).activate();
            }
        }
    }

    public void activateCurrentPageIfEnabled() {
        if (pages != null && pages.size() > currentPosition) {
            // Unlike activateCurrentPage, this activates only when payment is not cash-only.
            if (PaymentManager.getInstance().isNotCashOnly()) {
                OverScrollBaseView pageView = (OverScrollBaseView) pages.get(currentPosition);
                if (pageView instanceof LifecycleMenuPage) {
                    ((LifecycleMenuPage) pageView).activate();
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Pages are matched by identity, so the object the pager holds for a page must be the page
        // view itself; destroyItem relies on the same rule when it casts to View.
        return view == obj;
    }


    public abstract void reloadPages();


    public void stopCurrentPage() {
        if (pages != null && pages.size() > currentPosition) {
            OverScrollBaseView pageView = (OverScrollBaseView) pages.get(currentPosition);
            if (pageView instanceof LifecycleMenuPage) {
                ((LifecycleMenuPage) pageView).stop();
            }
        }

    }

    public void startAllPages() {
        if (!CollectionUtils.isEmpty(pages)) {
            // Null entries are skipped; every other entry must implement MenuPageItem, or the loop
            // throws ClassCastException.
            for (MenuPageItem item : (List<MenuPageItem>) this.pages) {
                if (item != null) {
                    item.start();
                }
            }
        }
    }

    public void finishAllPages() {
        if (!CollectionUtils.isEmpty((List<?>) this.pages)) {
            for (MenuPageItem item : (List<MenuPageItem>) this.pages) {
                if (item != null) {
                    item.finish();
                }
            }
        }
    }


    public void updatePreOrderPage() {
        if (pages != null && !pages.isEmpty()) {
            // Only the first matching page is refreshed, so whichever kind comes first in the list
            // wins.
            for (View view : (List<View>) pages) {
                if (view instanceof MenuSelectPreOrderView) {
                    ((MenuSelectPreOrderView) view).refresh();
                    break;
                } else if (view instanceof MenuSelectActionView) {
                    ((MenuSelectActionView) view).refreshPreOrderView();
                    break;
                }
            }
        }
    }

    public List getPages() {
        return pages;
    }
}
