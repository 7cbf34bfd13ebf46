/*
 * The order-not-found dialog runs this for error code 104. It clears the order state and the
 * cache, unlocks expansion and refreshes any attached view.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class ResetOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {
    override fun invoke() {
        presenter.orderState.reset()
        presenter.orderState.setOrderId(0L)
        presenter.applicationProvider.clearCache()
        presenter.setExpandLocked(false)
        presenter.view?.refreshState()
    }
}
