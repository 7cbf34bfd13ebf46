/*
 * Static helpers that write a presenter and a view straight into the public fields of a
 * CurrentOrdersActivity, replacing whatever those fields held before.
 */
package app.currentorders.binding;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersView_Presenter;

public abstract class CurrentOrdersActivityBinder {
    public static void injectPresenter(CurrentOrdersActivity instance, CurrentOrdersView_Presenter value) {
        instance.presenter = value;
    }

    public static void injectView(CurrentOrdersActivity instance, CurrentOrdersView value) {
        instance.view = value;
    }
}
