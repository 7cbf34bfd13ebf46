/*
 * Callable that, when invoked, only calls the presenter's onEditAddressesRequested.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class ShowCrewListAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.onEditAddressesRequested()
    }
}
