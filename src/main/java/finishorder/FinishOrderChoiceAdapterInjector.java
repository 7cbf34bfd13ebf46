package finishorder;

import android.content.Context;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

/**
 * Field setters for FinishOrderChoiceAdapter, one per dependency; AppComponent calls them when it injects a FinishOrderChoiceAdapter.
 */
public final class FinishOrderChoiceAdapterInjector {
    private FinishOrderChoiceAdapterInjector() {
    }

    public static void injectContext(FinishOrderChoiceAdapter instance, Context context) { instance.context = context; }
}
