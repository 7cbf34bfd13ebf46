/*
 * Single-method contract that receives a BundlesHistoryActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;

public interface BundlesHistoryActivityInjector {
    void injectMembers(BundlesHistoryActivity bundlesHistoryActivity);
}
