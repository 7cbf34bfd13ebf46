/*
 * SpecialOrderStateAction passes this to showCrewSelect in its pin-shown branch. It restores order
 * detail mode, clears the selection and hides the pin.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

internal class OrderDetailResetAction(private val view: BundleSimpleStateMapView) : () -> Unit {
    override fun invoke() {
        view.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
        view.clearSelection()
        view.setPinVisible(false, false)
    }
}
