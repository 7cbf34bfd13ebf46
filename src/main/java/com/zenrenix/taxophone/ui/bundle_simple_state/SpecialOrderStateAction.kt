/*
 * Chooses the order screen's next step from the order's state and the map view's flags. A
 * driver-refused order unlocks expansion, shows the details and reopens crew selection. For any
 * other state, the flags are checked in a fixed order and only the first true one acts. The
 * editing branches tag the edited order with a section, save it, then reopen crew selection with a
 * reset action.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2

internal class SpecialOrderStateAction(
    private val order: JaldaToOrder2?,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        val specialOrderState = BundleSimpleStatePresenter.JaldaToState.fromOrderState(order?.state)
        // Only DRIVER_REFUSED takes this branch, and every other state goes to the flag checks
        // below.
        if (specialOrderState == BundleSimpleStatePresenter.JaldaToState.DRIVER_REFUSED) {
            presenter.setExpandLocked(false)
            presenter.setOrderDetailsVisible(true)
            // With no map view, expansion is still unlocked and the details shown, but crew
            // selection does not open.
            presenter.mapView?.let { view ->
                view.showCrewSelect(
                    view.attachedView,
                    view.detailView,
                    R.id.order_content_container,
                    OrderDetailAction(view)
                )
                view.setPinVisible(false, false)
            }
        } else {
            presenter.mapView?.let { view ->
                view.setPinVisible(false, false)
                // This check comes first, so if isOrderReady and isPinShown are both true, only
                // the cancel dialog is shown.
                if (view.isOrderReady || view.isJaldaTo) {
                    presenter.setExpandLocked(false)
                    presenter.setOrderDetailsVisible(true)
                    presenter.showCancelOrderDialog()
                } else if (view.isMapReady) {
                    presenter.onEditAddressesRequested()
                } else if (view.isPinShown) {
                    // With no edited order, saving is skipped, but crew selection still reopens.
                    view.editedOrder?.let { editedOrder ->
                        editedOrder.section = JaldaToOrder2.OrderAttributeSection.ATTRIBUTES
                        presenter.saveOrderChanges(editedOrder)
                    }
                    view.showCrewSelect(
                        view.attachedView,
                        view.detailView,
                        R.id.order_content_container,
                        OrderDetailResetAction(view)
                    )
                } else if (view.isEnabled) {
                    view.editedOrder?.let { editedOrder ->
                        editedOrder.section = JaldaToOrder2.OrderAttributeSection.COMMENT
                        presenter.saveOrderChanges(editedOrder)
                    }
                    view.showCrewSelect(
                        view.attachedView,
                        view.detailView,
                        R.id.order_content_container,
                        CommentResetAction(view)
                    )
                } else if (view.isOrderActive) {
                    view.editedOrder?.let { editedOrder ->
                        editedOrder.section = JaldaToOrder2.OrderAttributeSection.CREW_TYPE
                        // Only the crew type section is normalized before it is saved.
                        editedOrder.normalize()
                        presenter.saveOrderChanges(editedOrder)
                    }
                    view.showCrewSelect(
                        view.attachedView,
                        view.detailView,
                        R.id.order_content_container,
                        CrewTypeResetAction(view)
                    )
                } else if (view.isUserInteracted) {
                    presenter.view?.setExpanded(true)
                    presenter.resetOrderUi()
                }
            }
        }
    }
}
