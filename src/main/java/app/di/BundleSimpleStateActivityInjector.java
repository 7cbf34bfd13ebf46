/*
 * Single-method contract that receives a BundleSimpleStateActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;

public interface BundleSimpleStateActivityInjector {
    void injectMembers(BundleSimpleStateActivity bundleSimpleStateActivity);
}
