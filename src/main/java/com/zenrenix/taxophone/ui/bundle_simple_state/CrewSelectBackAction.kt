/*
 * Shows the crew-select layout again without saving anything, hides the pin, and passes
 * CrewSelectDoneAction as the last argument.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.R

class CrewSelectBackAction(
    private val mapView: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        mapView.showCrewSelect(mapView.attachedView, mapView.detailView, R.id.order_content_container, CrewSelectDoneAction(presenter, mapView))
        mapView.setPinVisible(false, false)
    }
}
