/*
 * Switches the map view to ORDER_DETAIL; CrewTypeSaveAction hands it to showCrewSelect after its
 * save.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class OrderDetailAfterCrewSaveAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        mapView.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
    }
}
