package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2.OrderAttributeSection

class CrewTypeSaveAction(
    private val mapView: BundleSimpleStateMapView,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        val editedOrder = mapView.editedOrder
        // Like the other saves, but normalize() is also called before saving; with no edited order only
        // the screen switch runs.
        if (editedOrder != null) {
            editedOrder.setSection(OrderAttributeSection.CREW_TYPE)
            editedOrder.normalize()
            presenter.saveEditedOrder(editedOrder)
        }
        mapView.showCrewSelect(mapView.attachedView, mapView.detailView, R.id.order_content_container, OrderDetailAfterCrewSaveAction(mapView))
        mapView.setPinVisible(false, false)
    }
}
