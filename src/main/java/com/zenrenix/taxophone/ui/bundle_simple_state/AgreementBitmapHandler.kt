/*
 * Passes the possibly null agreement bitmap straight to the presenter's onAgreementLoadSuccess
 * callback.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import android.graphics.Bitmap

internal class AgreementBitmapHandler(private val presenter: BundleSimpleStatePresenter) : (Bitmap?) -> Unit {
    override fun invoke(it: Bitmap?) {
        presenter.onAgreementLoadSuccess(it)
    }
}
