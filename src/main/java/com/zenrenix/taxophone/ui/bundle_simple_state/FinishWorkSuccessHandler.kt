/*
 * Passes the Boolean result of finishing work to the presenter's onFinishWorkSuccess callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

internal class FinishWorkSuccessHandler(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        presenter.onFinishWorkSuccess(it)
    }
}
