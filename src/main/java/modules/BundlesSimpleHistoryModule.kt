/*
 * Builds the bundle history presenter and its details view from one stored Context.
 */
package modules

import android.content.Context
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryPresenter
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryView
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryDetailsView
import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryMainView

/**
 * Every call builds a new object on the stored context; none are reused.
 */
class BundlesSimpleHistoryModule(private val context: Context) {

    /**
     * Returns the presenter typed as BundlesSimpleHistoryView; each call makes a new instance.
     */
    fun createBundlesSimpleHistoryRouter(): BundlesSimpleHistoryView {
        return BundlesSimpleHistoryPresenter(context)
    }

    /**
     * The details view is built as BundlesSimpleHistoryMainView and handed out through its
     * details-view interface.
     */
    fun createBundlesSimpleHistoryDetailsView(): BundlesSimpleHistoryDetailsView {
        return BundlesSimpleHistoryMainView(context)
    }
}
