/*
 * Adapts the presenter's onOrderUpdateFailure into a Throwable callback that forwards each error
 * unchanged.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class OrderUpdateFailureRef(
    private val presenter: BundleSimpleStatePresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onOrderUpdateFailure(error)
    }
}
