package app.bundles;

import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryDetailsView;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryView;

/**
 * The pairing is crossed: setPresenter fills presenter with the list view, and setView fills
 * view with the details view.
 */
public abstract class BundlesHistoryActivityInjector {

    public static void setPresenter(BundlesSimpleHistoryActivity obj, BundlesSimpleHistoryView value) {
        obj.presenter = value;
    }

    public static void setView(BundlesSimpleHistoryActivity obj, BundlesSimpleHistoryDetailsView value) {
        obj.view = value;
    }

}
