/*
 * Callable that delegates straight to the presenter's reloadAll when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class ReloadAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.reloadAll()
    }
}
