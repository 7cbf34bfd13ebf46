package bundleshistoryviews;

import app.melmeza.JaldaToOrderManager;
import pelrifen.BundlesHistoryAttrsView;
import requirements.RequirementsManager;

/**
 * Field setters for BundlesHistoryAttrsView, one per dependency; AppComponent calls them when it injects a BundlesHistoryAttrsView.
 */
public final class BundlesHistoryAttrsInjector {
    private BundlesHistoryAttrsInjector() {
    }

    public static void injectRequirementsManager(BundlesHistoryAttrsView instance, RequirementsManager requirementsManager) { instance.requirementsProvider = requirementsManager; }

    public static void injectJaldaToOrderManager(BundlesHistoryAttrsView instance, JaldaToOrderManager jaldaToOrderManager) { instance.jaldaToProvider = jaldaToOrderManager; }
}
