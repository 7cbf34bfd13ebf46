package extensions

import android.view.View
import android.view.ViewGroup

/**
 * Sets the given margins of the view (start, top, end, bottom); a null one keeps its value. Views
 * whose layout params carry no margins are left as they are.
 */
fun setMargins(view: View, start: Int?, top: Int?, end: Int?, bottom: Int?) {
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    start?.let { params.marginStart = it }
    top?.let { params.topMargin = it }
    end?.let { params.marginEnd = it }
    bottom?.let { params.bottomMargin = it }
    view.layoutParams = params
}
