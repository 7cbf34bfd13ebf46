/*
 * Leaves crew selection by clearing the presenter's crew-select mode and switching the map view to
 * ORDER_DETAIL.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class CrewSelectDoneAction(
    private val presenter: BundleSimpleStatePresenter,
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        presenter.setCrewSelectMode(false)
        mapView.setDisplayMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
    }
}
