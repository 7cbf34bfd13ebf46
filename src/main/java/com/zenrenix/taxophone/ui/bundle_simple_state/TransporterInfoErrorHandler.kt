package com.zenrenix.taxophone.ui.bundle_simple_state

/**
 * Routes a failed transporter info request to the presenter.
 */
internal class TransporterInfoErrorHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onTransporterInfoFailed(error)
    }
}
