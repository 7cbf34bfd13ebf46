/*
 * Forwards the Throwable from a failed available-crews load to the presenter's
 * onLoadAvailableCrewsFailure callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class CrewLoadFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onLoadAvailableCrewsFailure(it)
    }
}
