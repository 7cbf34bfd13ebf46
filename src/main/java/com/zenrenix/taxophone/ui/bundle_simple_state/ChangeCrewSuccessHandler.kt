/*
 * Passes the Boolean result of a crew change to the presenter's onChangeCrewSuccess callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class ChangeCrewSuccessHandler(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        presenter.onChangeCrewSuccess(it)
    }
}
