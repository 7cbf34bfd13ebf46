package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2

/**
 * Hands the order with its transporter's details to the presenter.
 */
internal class TransporterInfoSuccessHandler(private val presenter: BundleSimpleStatePresenter) : (JaldaToOrder2) -> Unit {
    override fun invoke(order: JaldaToOrder2) {
        presenter.onTransporterInfoLoaded(order)
    }
}
