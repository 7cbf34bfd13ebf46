/*
 * Static setters that inject into BalanceDetailActivity. setDetailPresenter stores a
 * BalanceDetailRouter in the presenter field, and setDetailView stores a FamilyChipsView in
 * familyChipsView.
 */
package ui.bindings;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouter;

public abstract class BalanceDetailActivityBinder {
    public static void setDetailPresenter(
            BalanceDetailActivity activity,
            BalanceDetailRouter presenter
    ) {
        activity.presenter = presenter;
    }

    public static void setDetailView(
            BalanceDetailActivity activity,
            FamilyChipsView view
    ) {
        activity.familyChipsView = view;
    }
}
