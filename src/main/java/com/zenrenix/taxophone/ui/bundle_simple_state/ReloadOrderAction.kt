/*
 * Callable that delegates straight to the presenter's reloadOrderData when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class ReloadOrderAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.reloadOrderData()
    }
}
