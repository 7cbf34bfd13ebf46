package com.zenrenix.taxophone.ui.bundle_simple_state

/**
 * The confirm button under the cancel reasons: with a reason chosen it shows the progress and
 * resets the order panel, as the reasons form's own confirm does.
 */
class CancelReasonConfirmAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.getView()?.showProgress(true)
        presenter.resetOrderUi()
    }
}
