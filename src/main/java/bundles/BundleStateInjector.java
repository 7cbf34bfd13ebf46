package bundles;

import app.bundle.views.BundleStateView;
import locale.LocaleProvider;
import time.TimeProvider;

/**
 * Field setters for BundleStateView, one per dependency; AppComponent calls them when it injects a BundleStateView.
 */
public final class BundleStateInjector {
    private BundleStateInjector() {
    }

    public static void injectTimeProvider(BundleStateView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    public static void injectLocaleProvider(BundleStateView instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }
}
