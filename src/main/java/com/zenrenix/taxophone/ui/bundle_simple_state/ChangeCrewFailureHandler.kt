/*
 * Forwards the Throwable from a failed crew change to the presenter's onChangeCrewFailure
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class ChangeCrewFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onChangeCrewFailure(it)
    }
}
