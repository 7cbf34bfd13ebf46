/*
 * Callable that only calls the presenter's loadSpecialOrderDetails when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class ShowDetailsAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.loadSpecialOrderDetails()
    }
}
