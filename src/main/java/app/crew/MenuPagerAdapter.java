/*
 * Builds the main menu pager from up to two pages: an order menu page when payments are not
 * cash-only, and an action page with requirements and pre-order tabs. Pages are created only while
 * the inherited pages list is still empty, and each page is wired to the listener passed in.
 * instantiateItem attaches the stored page views rather than new ones. initPages and reloadPages
 * find the action page by the page count.
 */
package app.crew;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.payments.PaymentManager;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.LifecycleMenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectActionView;

public class MenuPagerAdapter extends MainMenuPagerAdapter {

    public MenuPagerAdapter(@NonNull Context context, @NonNull LifecycleMenuPage.MenuSelectOrderListener menuSelectOrderListener, @NonNull MenuSelectActionView.MenuRequirementsListener requirementsListener) {
        super();

        if (pages.isEmpty()) {

            updateMode();

            boolean isOrderMenuEnabled = PaymentManager.getInstance().isNotCashOnly();

            if (isOrderMenuEnabled) {
                LifecycleMenuPage mainMenuPage = new LifecycleMenuPage(context);
                mainMenuPage.setListener(menuSelectOrderListener);
                pages.add(0, mainMenuPage);

            }

            MenuSelectActionView menuRequirementsTabsView = new MenuSelectActionView(context);
            menuRequirementsTabsView.setListener(requirementsListener);
            // List.add with an index throws when leftFlag is larger than the current page count,
            // so leftFlag must fit whether or not the order page was just added.
            pages.add(leftFlag, menuRequirementsTabsView);
        }
    }


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OverScrollBaseView baseView;

        // Any position other than currentPosition and leftFlag falls back to the currentPosition
        // page. The chosen view is added to the container and returned as the page key.
        if (position == currentPosition) {
            baseView = (OverScrollBaseView) pages.get(currentPosition);
        } else if (position == leftFlag) {
            baseView = (OverScrollBaseView) pages.get(leftFlag);
        } else {
            baseView = (OverScrollBaseView) pages.get(currentPosition);
        }

        container.addView(baseView);
        return baseView;
    }


    // The requirements page is the second one when the order menu page exists, otherwise the only one
    @Override
    public void initPages() {

        if (!pages.isEmpty()) {

            if (pages.size() == 2) {

                if (pages.get(1) instanceof MenuSelectActionView) {

                    ((MenuSelectActionView) pages.get(1)).selectRequirementsTab();
                }

            } else if (pages.size() == 1) {

                if (pages.get(0) instanceof MenuSelectActionView) {

                    ((MenuSelectActionView) pages.get(0)).selectRequirementsTab();
                }
            }
        }
    }


    /**
     * Uses the same lookup as initPages, but switches the action page to its pre-order tab and
     * refreshes it. Page counts other than one or two are ignored.
     */
    @Override
    public void reloadPages() {

        if (!pages.isEmpty()) {

            if (pages.size() == 2) {

                if (pages.get(1) instanceof MenuSelectActionView) {

                    ((MenuSelectActionView) pages.get(1)).selectPreOrderTabAndRefresh();
                }

            } else if (pages.size() == 1) {

                if (pages.get(0) instanceof MenuSelectActionView) {

                    ((MenuSelectActionView) pages.get(0)).selectPreOrderTabAndRefresh();
                }
            }
        }
    }
}
