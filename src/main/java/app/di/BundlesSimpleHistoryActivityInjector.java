/*
 * Single-method contract that receives a BundlesSimpleHistoryActivity instance to inject members
 * into.
 */
package app.di;

import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;

public interface BundlesSimpleHistoryActivityInjector {
    void injectMembers(BundlesSimpleHistoryActivity bundlesSimpleHistoryActivity);
}
