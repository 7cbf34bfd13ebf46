/*
 * Assigns the funds filling activity's two fields. The presenter slot is typed as FundsFillingView
 * and the view slot as FundsFillingView2.
 */
package app.solrevio;

import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingView;

public abstract class FundsFillingInjector {
    public static void injectPresenter(FundsFillingActivity activity, FundsFillingView presenter) { activity.presenter = presenter; }

    public static void injectView(FundsFillingActivity activity, FundsFillingView2 view) { activity.view = view; }
}
