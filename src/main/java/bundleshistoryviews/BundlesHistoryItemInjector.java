package bundleshistoryviews;

import com.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryItemView;
import locale.LocaleProvider;
import time.TimeProvider;

/**
 * Field setters for BundlesHistoryItemView, one per dependency; AppComponent calls them when it injects a BundlesHistoryItemView.
 */
public final class BundlesHistoryItemInjector {
    private BundlesHistoryItemInjector() {
    }

    public static void injectTimeProvider(BundlesHistoryItemView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    public static void injectLocaleProvider(BundlesHistoryItemView instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }
}
