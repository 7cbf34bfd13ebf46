package modules

import android.content.Context
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateMapView
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStatePresenter
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateView

/**
 * Every call builds a new presenter or view on the stored context; none are reused.
 */
class AnimationCallbacks(private val context: Context) {

    fun createBundleSimpleStateRouter() : BundleSimpleStateView {
        return BundleSimpleStatePresenter(context)
    }

    /**
     * The return type is the map view interface, built as the app.bundle.simplestate view.
     */
    fun createBundleSimpleStateView() : BundleSimpleStateMapView {
        return app.bundle.simplestate.BundleSimpleStateView(context)
    }
}
