package com.zenrenix.taxophone.ui.add_card

import app.addcard.web.AddCardWebView
import app.analytics.Analytics
import app.payments.PaymentManager
import com.zenrenix.taxophone.TaxophoneApplication
import logging.ErrorLogger

/**
 * Decides what the add-card page shows: the address handed to the screen when it is one (an
 * authorisation or return page), else the payment gateway's card form. A plain text handed to the
 * screen is shown when there is no page to open.
 */
class AddCardPresenter {

    @JvmField var analytics: Analytics? = null
    @JvmField var paymentManager: PaymentManager? = null
    @JvmField var errorLogger: ErrorLogger? = null

    private var view: AddCardWebView? = null

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectAddCardBinder(this)
    }

    fun attachView(view: AddCardWebView) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun load(message: String?) {
        val view = view ?: return
        val trimmed = message?.trim()
        val gatewayUrl = paymentManager!!.gatewayUrl
        when {
            trimmed != null && trimmed.startsWith("http") -> view.urlString = trimmed
            !gatewayUrl.isNullOrEmpty() -> view.urlString = gatewayUrl
            else -> view.dataString = message ?: ""
        }
        view.loadContent()
    }

    fun onLoadError(url: String?) {
        errorLogger!!.logMessage(AddCardPresenter::class.java, "Add card page failed: $url")
    }
}
