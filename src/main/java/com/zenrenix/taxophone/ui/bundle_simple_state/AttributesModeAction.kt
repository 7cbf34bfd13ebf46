/*
 * Callable that, when invoked, sets the map view's display mode to SELECT_ADDR_FROM_LIST and
 * nothing else.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class AttributesModeAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        mapView.setDisplayMode(SpecialOrderView.OrderMode.SELECT_ADDR_FROM_LIST)
    }
}
