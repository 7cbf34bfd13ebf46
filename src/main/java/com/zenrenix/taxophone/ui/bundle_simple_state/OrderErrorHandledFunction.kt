package com.zenrenix.taxophone.ui.bundle_simple_state

import app.dialogs.DialogHelper

/**
 * Returns true for any numeric code except 104; errors with no message fall back to the
 * presenter's check.
 */
internal class OrderErrorHandledFunction(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val errorMessage = it.message
        // A message that is a decimal number is read as an error code.
        val errorType = errorMessage?.toIntOrNull()
        if (errorType != null) {
            // Error code 104 shows a dialog that resets the current order
            val unhandled = errorType != 104
            if (!unhandled) {
                DialogHelper.showOrderNotFoundError(presenter.appContext, ResetOrderAction(presenter))
            }
            return unhandled
        } else {
            return presenter.isErrorUnhandled(it)
        }
    }
}
