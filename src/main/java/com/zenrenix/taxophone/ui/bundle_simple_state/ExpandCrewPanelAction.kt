/*
 * Expands the presenter's view if one is attached, then resets the order UI in every case.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class ExpandCrewPanelAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {
    override fun invoke() {
        presenter.view?.setExpanded(true)
        presenter.resetOrderUi()
    }
}
