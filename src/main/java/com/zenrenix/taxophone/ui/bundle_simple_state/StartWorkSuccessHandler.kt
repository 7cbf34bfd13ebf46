package com.zenrenix.taxophone.ui.bundle_simple_state

/**
 * Forwards the start-work result flag to the presenter unchanged.
 */
internal class StartWorkSuccessHandler(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        presenter.onStartWorkSuccess(it)
    }
}
