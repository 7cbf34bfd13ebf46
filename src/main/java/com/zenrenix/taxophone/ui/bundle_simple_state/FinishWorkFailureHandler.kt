/*
 * Forwards the Throwable from a failed finish-work request to the presenter's onFinishWorkFailure
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class FinishWorkFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onFinishWorkFailure(it)
    }
}
