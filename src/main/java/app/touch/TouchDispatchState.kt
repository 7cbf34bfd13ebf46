/*
 * Holds one fixed snapshot of touch-dispatch inputs. These are the containers, header and footer
 * views, a gesture listener, mode and state values, the initial down event with its pointer id,
 * several flags and an anchor view.
 */
package app.touch

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.injection.BundleControlView
import app.injection.SpecialOrderView
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus

/**
 * Every property is a val, so changing any value means building a new instance.
 */
class TouchDispatchState(
    val topContainer: ViewGroup?,
    val bottomContainer: ViewGroup?,
    val sideContainer: ViewGroup?,
    private val headerView: View?,
    val footerView: View?,
    val gestureListener: SpecialOrderView?,
    private val mode: BundleControlView?,
    val isDismissible: Boolean,
    val isExpanded: Boolean,
    val state: JaldaToOrderStatus,
    val downEvent: MotionEvent?,
    val pointerId: Int,
    private val isLocked: Boolean,
    private val isEnabled: Boolean,
    private val isAnimating: Boolean,
    val isInterceptEnabled: Boolean,
    val anchorView: View?
) {
    // The bundle screen reads the anchor under this name.
    val attachedView: View?
        get() = anchorView
}
