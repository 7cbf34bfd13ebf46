package orderpanel

/**
 * The bottom controls of an order panel as the order screens see them: they report being shown or
 * hidden so the screen can follow.
 */
interface OrderControlsView {

    interface Listener {
        fun onControlsStateChanged(visible: Boolean, animated: Boolean)
    }
}
