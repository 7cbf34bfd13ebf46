/*
 * Callable that switches the map view into the COMMENT_INFO display mode when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class CommentInfoAction(
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        mapView.setDisplayMode(SpecialOrderView.OrderMode.COMMENT_INFO)
    }
}
