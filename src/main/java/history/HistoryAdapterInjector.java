/*
 * Stores the given Context straight into the history order choice adapter's context field,
 * replacing any earlier value.
 */
package history;

import android.content.Context;

import com.zenrenix.taxophone.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter;

public abstract class HistoryAdapterInjector {
    public static void injectContext(BundlesSimpleHistoryFinishOrderChoiceAdapter adapter, Context context) { adapter.context = context; }
}
