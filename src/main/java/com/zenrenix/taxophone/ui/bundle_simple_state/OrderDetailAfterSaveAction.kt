/*
 * Switches the map view to ORDER_DETAIL; CommentSaveAction hands it to showCrewSelect after its
 * save.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class OrderDetailAfterSaveAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        mapView.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
    }
}
