package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class OrderDetailAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        // Callback given to showCrewSelect to return to order detail mode.
        mapView.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
    }
}
