package simplehistory;

import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryTimeStartView;
import time.TimeProvider;

/**
 * Field setters for BundlesSimpleHistoryTimeStartView, one per dependency; AppComponent calls them when it injects a BundlesSimpleHistoryTimeStartView.
 */
public final class BundlesSimpleHistoryTimeStartInjector {
    private BundlesSimpleHistoryTimeStartInjector() {
    }

    public static void injectTimeProvider(BundlesSimpleHistoryTimeStartView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }
}
