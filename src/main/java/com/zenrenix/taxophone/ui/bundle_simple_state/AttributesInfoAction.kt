/*
 * Callable that switches the map view into the ATTRS_INFO display mode when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class AttributesInfoAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        mapView.setDisplayMode(SpecialOrderView.OrderMode.ATTRS_INFO)
    }
}
