package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2

/**
 * The action button under the crew choice, for the order the choice was opened with.
 */
internal class ActionButtonListener(
    private val order: JaldaToOrder2?,
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.onCrewChoiceConfirmed(order)
    }
}
