/*
 * Forwards the Throwable from a failed agreement load to the presenter's onAgreementLoadFailure
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class AgreementLoadFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onAgreementLoadFailure(it)
    }
}
