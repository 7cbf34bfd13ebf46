/*
 * Switches the view to order detail mode and shows the created order, which is read from the
 * presenter's order state when invoked. It then clears the selection.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

internal class CreatedOrderAction(
    private val view: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        view.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
        view.setCreatedOrder(presenter.orderState.createdOrder)
        view.clearSelection()
    }
}
