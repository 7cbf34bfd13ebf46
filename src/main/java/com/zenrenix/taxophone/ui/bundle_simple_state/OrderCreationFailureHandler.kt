/*
 * Forwards the Throwable from a failed order creation to the presenter's onOrderCreationFailure
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class OrderCreationFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onOrderCreationFailure(it)
    }
}
