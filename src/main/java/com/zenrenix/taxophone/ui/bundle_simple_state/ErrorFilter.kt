package com.zenrenix.taxophone.ui.bundle_simple_state

/**
 * Wraps the presenter's unhandled-error check so it can be passed as a Throwable predicate.
 */
class ErrorFilter(
    private val presenter: BundleSimpleStatePresenter
) : (Throwable) -> Boolean {
    override fun invoke(e: Throwable): Boolean {
        return presenter.isErrorUnhandled(e)
    }
}
