package com.zenrenix.taxophone.ui.bundle_simple_state

/**
 * Routes start-work errors to the presenter without filtering or mapping.
 */
internal class StartWorkFailureHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        presenter.onStartWorkFailure(it)
    }
}
