package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

/**
 * Runs once the order details replaced the attached view: the panel is in detail mode.
 */
internal class OrderDetailsCallback(
    private val view: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        view.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
        presenter.onOrderDetailsShown()
    }
}
