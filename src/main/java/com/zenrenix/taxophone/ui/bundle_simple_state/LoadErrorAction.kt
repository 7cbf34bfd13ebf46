package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView

class LoadErrorAction(
    private val presenter: BundleSimpleStatePresenter,
    private val errorHandler: OrderStatusView.ErrorCallback?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Unauthorized errors also call onUnauthorized() on the view when one exists; every error still reaches
        // errorHandler if set.
        if (error is AuthErrors.UnauthorizedException) {
            val v = presenter.getView()
            if (v != null) v.onUnauthorized()
        }
        errorHandler?.onError(error)
    }
}
