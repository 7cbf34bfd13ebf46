package simplehistory;

import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryAddressesView;
import time.TimeProvider;

/**
 * Field setters for BundlesSimpleHistoryAddressesView, one per dependency; AppComponent calls them when it injects a BundlesSimpleHistoryAddressesView.
 */
public final class BundlesSimpleHistoryAddressesInjector {
    private BundlesSimpleHistoryAddressesInjector() {
    }

    public static void injectTimeProvider(BundlesSimpleHistoryAddressesView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }
}
