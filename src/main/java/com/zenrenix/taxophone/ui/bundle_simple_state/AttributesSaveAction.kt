/*
 * Tags the edited order with the ATTRIBUTES section and saves it through the presenter, then shows
 * the crew-select layout and hides the pin.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2.OrderAttributeSection

class AttributesSaveAction(
    private val mapView: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        val editedOrder = mapView.editedOrder
        // Without an edited order the save is skipped, but the screen switch below still runs.
        if (editedOrder != null) {
            editedOrder.setSection(OrderAttributeSection.ATTRIBUTES)
            presenter.saveEditedOrder(editedOrder)
        }
        mapView.showCrewSelect(mapView.attachedView, mapView.detailView, R.id.order_content_container, OrderDetailAction(mapView))
        mapView.setPinVisible(false, false)
    }
}
