package bundles;

import app.bundle.views.BundleCrewsView;
import app.melmeza.JaldaToOrderManager;
import time.TimeProvider;

/**
 * Field setters for BundleCrewsView, one per dependency; AppComponent calls them when it injects a BundleCrewsView.
 */
public final class BundleCrewsInjector {
    private BundleCrewsInjector() {
    }

    public static void injectJaldaToOrderManager(BundleCrewsView instance, JaldaToOrderManager jaldaToOrderManager) { instance.spProvider = jaldaToOrderManager; }

    public static void injectTimeProvider(BundleCrewsView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }
}
