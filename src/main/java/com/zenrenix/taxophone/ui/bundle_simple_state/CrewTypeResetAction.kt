/*
 * Runs the same three view steps as CommentResetAction: order detail mode, cleared selection,
 * hidden pin.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

internal class CrewTypeResetAction(private val view: BundleSimpleStateMapView) : () -> Unit {
    override fun invoke() {
        view.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
        view.clearSelection()
        view.setPinVisible(false, false)
    }
}
