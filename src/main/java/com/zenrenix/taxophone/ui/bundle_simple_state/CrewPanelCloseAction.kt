/*
 * Turns presenter interaction off when invoked and does not touch any view directly.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class CrewPanelCloseAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {
    override fun invoke() {
        presenter.setInteractionEnabled(false)
    }
}
