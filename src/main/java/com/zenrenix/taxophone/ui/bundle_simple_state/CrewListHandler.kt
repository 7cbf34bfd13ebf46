/*
 * Hands the possibly null, untyped crew list to the presenter's onLoadAvailableCrewsSuccess
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class CrewListHandler(private val presenter: BundleSimpleStatePresenter) : (List<*>?) -> Unit {
    override fun invoke(it: List<*>?) {
        presenter.onLoadAvailableCrewsSuccess(it)
    }
}
