/*
 * Builds the order menu pager from up to three optional pages, each chosen by a singleton check at
 * construction. A requirements list page is added when requirements exist, the main order page
 * when payments are not cash-only, and a pre-order page when pre-orders are available. They are
 * inserted in that order, at index 0, then currentPosition, then mode, so a later insert can shift
 * an earlier page. instantiateItem hands back the stored views, and reloadPages refreshes only the
 * pre-order page.
 */
package app.crew;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import androidx.annotation.NonNull;

import app.order.OrderFacade;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.LifecycleMenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import requirements.RequirementsManager;

public class OrderMenuPagerAdapter extends MainMenuPagerAdapter {

    public OrderMenuPagerAdapter(@NonNull Context context, @NonNull LifecycleMenuPage.MenuSelectOrderListener orderViewListener, @NonNull MenuSelectRequirementsListView.RequirementsListViewListener requirementViewListener, @NonNull MenuSelectPreOrderView.PreOrderViewListener preOrderViewListener) {

        super();

        if (pages.isEmpty()) {

            updateMode();

            boolean createMainMenuPage = PaymentManager.getInstance().isNotCashOnly();

            boolean createRequirementListPage = RequirementsManager.getInstance().hasRequirements();

            boolean createPreOrderPage = OrderFacade.getInstance().isPreOrderAvailable();

            if (createRequirementListPage) {
                MenuSelectRequirementsListView menuSelectRequirementsListView = new MenuSelectRequirementsListView(context);
                menuSelectRequirementsListView.setListener(requirementViewListener);
                pages.add(0, menuSelectRequirementsListView);
            }
            if (createMainMenuPage) {
                LifecycleMenuPage mainMenuPage = new LifecycleMenuPage(context);
                mainMenuPage.setListener(orderViewListener);
                // Inserting at an index needs that index to be no larger than the number of pages
                // added so far, so currentPosition and mode must fit whichever optional pages were
                // skipped.
                pages.add(currentPosition, mainMenuPage);
            }
            if (createPreOrderPage) {
                MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
                menuSelectPreOrderView.setListener(preOrderViewListener);
                pages.add(mode, menuSelectPreOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OverScrollBaseView baseView;

        if (position == currentPosition) {
            baseView = (OverScrollBaseView) pages.get(currentPosition);
        } else if (position == leftFlag) {
            baseView = (OverScrollBaseView) pages.get(leftFlag);
        } else if (position == mode) {
            baseView = (OverScrollBaseView) pages.get(mode);
        } else {
            baseView = (OverScrollBaseView) pages.get(currentPosition);
        }

        container.addView(baseView);
        return baseView;
    }

    /**
     * There is nothing to prepare, because the constructor sets the pages up fully.
     */
    @Override
    public void initPages() {

    }

    // The pre-order page is reloaded only when the order is not for the current time
    @Override
    public void reloadPages() {

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        // A missing uncreated order does not stop the reload; only an order that departs now does.
        if (order != null && order.isDepartureTimeNow()) {
            return;
        }

        if (pages == null || pages.isEmpty())
            return;

        // The pages list is cast unchecked to List<View>, and only the first pre-order page found
        // is reloaded.
        for (View view : (List<View>) pages) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).reloadPreOrder();
                return;
            }
        }
    }

}
