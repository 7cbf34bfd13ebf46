/*
 * Animates the view's flaps when a view exists, then always resets the order UI.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class LoadSuccessAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.getView()?.animateFlaps(true)
        presenter.resetOrderUi()
    }
}
