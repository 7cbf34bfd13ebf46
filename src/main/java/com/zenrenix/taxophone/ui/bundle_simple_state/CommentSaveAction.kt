/*
 * Tags the edited order with the COMMENT section and saves it through the presenter, then shows
 * the crew-select layout and hides the pin.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2.OrderAttributeSection

class CommentSaveAction(
    private val mapView: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        val editedOrder = mapView.editedOrder
        if (editedOrder != null) {
            editedOrder.setSection(OrderAttributeSection.COMMENT)
            presenter.saveEditedOrder(editedOrder)
        }
        // Runs whether or not a save happened, and passes OrderDetailAfterSaveAction as the last
        // argument.
        mapView.showCrewSelect(mapView.attachedView, mapView.detailView, R.id.order_content_container, OrderDetailAfterSaveAction(mapView))
        mapView.setPinVisible(false, false)
    }
}
