package modules

import android.content.Context
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryPresenter
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryView

/**
 * Every call builds a new object on the stored context; none are reused.
 */
class BundlesSimpleHistoryModule(private val context: Context) {

    fun createBundlesSimpleHistoryRouter(): BundlesSimpleHistoryView {
        return BundlesSimpleHistoryPresenter(context)
    }
}
