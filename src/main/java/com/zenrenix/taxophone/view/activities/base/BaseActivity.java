/*
 * Shared base for screens: declares callback interfaces, reads the preliminary order cost and its
 * change against a stored previous cost, picks which current-orders tab to show, and builds the
 * intent that opens a favorite for editing.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

import app.currentorders.binding.CurrentOrdersTab;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Base activity that has utility methods
 * Also has base callback interface
 */
public class BaseActivity extends LocationActivity {


    public interface Callback {

        void onDone();

    }

    /** Called when a screen started for a result closes. */
    public interface FinishCallback extends Callback {
    }

    /** Called when the user has done what was asked, e.g. left a comment. */
    public interface ActionCallback extends Callback {
    }

    public interface LayoutListener {
        void onLayoutReady();
    }


    /**
     * Set by subclasses; getCostDifference measures the current preliminary cost against it.
     */
    protected double previousCost;

    protected double getPreliminaryCost() {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo != null) {
            return preliminaryInfo.getCostForSelectedCrewGroup().getCost();
        }
        // With no preliminary info the cost is zero, so the difference becomes the absolute value
        // of previousCost.
        return 0f;
    }

    protected CurrentOrdersTab getListType() {
        int cacheSize = JaldaToOrderManager.getInstance().getCacheSize();
        int ordersCount = JaldaToOrderManager.getInstance().getOrdersCount();
        // Orders count as present if either the cache or the order list is non-empty.
        boolean isSTOrders = cacheSize > 0 || ordersCount > 0;
        boolean isCurrSTG = CrewTypeRepository.getInstance().hasVisibleOrSpecial();
        // BUNDLES needs canShowBundlesHistory() to be true in both branches, and then wins when
        // orders are present or when no visible-or-special crew type exists. For example, cache 0,
        // orders 0 and hasVisibleOrSpecial true give ORDERS.
        if ((isSTOrders && canShowBundlesHistory()) || (!isCurrSTG && canShowBundlesHistory())) {
            return CurrentOrdersTab.BUNDLES;
        }
        return CurrentOrdersTab.ORDERS;
    }

    protected double getCostDifference() {
        return Math.abs(getPreliminaryCost() - previousCost);
    }

    @Override
    public Intent createEditIntent(long favoriteId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);
        return intent;
    }
}
