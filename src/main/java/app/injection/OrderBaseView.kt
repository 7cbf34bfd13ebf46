package app.injection

import android.content.Context
import android.view.View
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

abstract class OrderBaseView(context: Context) : OverScrollBaseView(context) {
    /**
     * Open so subclasses can forward a new order to their child views.
     */
    open var order: JaldaToOrder2? = null

    /** A refresh redraws the order's widgets, then the state they show. */
    override fun updateView() {
        updateViews()
        updateState()
    }

    /** Fills the widgets from the order. */
    open fun updateViews() {
    }

    /** Shows the state of the order (buttons, texts) in the widgets. */
    open fun updateState() {
    }

    /** The view was taken off the screen. */
    open fun onHidden() {
    }

    /** Stops what the view subscribed to for the order. */
    open fun releaseDisposables() {
    }

    /** Takes the focus off the input and hides the keyboard. */
    fun releaseFocus(view: View?) {
        clearInputFocus(view)
    }
}
