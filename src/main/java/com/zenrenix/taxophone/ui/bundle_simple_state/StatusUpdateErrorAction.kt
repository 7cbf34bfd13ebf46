package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView

/**
 * Failure of the cancel reasons' sync; keeps the mode of the status view that asked for it.
 */
internal class StatusUpdateErrorAction(
    private val presenter: BundleSimpleStatePresenter,
    private val mode: OrderStatusView.Mode?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onStatusUpdateError(error, mode)
    }
}
