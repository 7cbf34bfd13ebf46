/*
 * Turns on the presenter's crew-select mode and switches the map view to CREW_SELECT.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.injection.SpecialOrderView

class CrewSelectAction(
    private val presenter: BundleSimpleStatePresenter,
    private val mapView: BundleSimpleStateMapView
) : () -> Unit {
    override fun invoke() {
        presenter.setCrewSelectMode(true)
        mapView.setDisplayMode(SpecialOrderView.OrderMode.CREW_SELECT)
        // Deferred: the handlers go to the map view fetched when this runs, and are skipped if it
        // is null.
        presenter.postRunnable {
            val view = presenter.getMapView()
            view?.setCrewSelectHandlers(presenter.getCrewSelectListener())
        }
    }
}
