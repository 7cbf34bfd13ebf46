/*
 * Forwards the Throwable from a failed order cancellation to the presenter's onOrderCancelFailure
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class CancelOrderFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onOrderCancelFailure(it)
    }
}
