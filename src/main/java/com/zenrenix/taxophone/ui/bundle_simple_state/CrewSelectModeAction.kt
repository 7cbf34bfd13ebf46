/*
 * Fills the map view's list with the presenter's crew types, sized by the presenter's controls
 * height, then switches to CREW_TYPE_SELECT mode.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class CrewSelectModeAction(
    private val mapView: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        mapView.showOrderList(presenter.getCrewTypes(), presenter.getControlsHeightOf())
        mapView.setDisplayMode(SpecialOrderView.OrderMode.CREW_TYPE_SELECT)
    }
}
