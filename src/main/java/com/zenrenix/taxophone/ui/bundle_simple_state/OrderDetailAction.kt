/*
 * Only switches the map view to order detail mode, leaving the selection and the pin as they are.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

internal class OrderDetailAction(private val view: BundleSimpleStateMapView) : () -> Unit {
    override fun invoke() {
        view.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
    }
}
