package com.zenrenix.taxophone.ui.sharing

import app.analytics.Analytics
import com.zenrenix.taxophone.ui.sharing.SharingActivity.StartMode
import views.SharingView

/**
 * Presenter of the sharing (referral) screen.
 */
interface SharingPresenter {

    /** What the hosting activity is told. */
    interface Callback {
        fun showMessage(message: String)
    }

    var listener: Callback?

    fun attachView(view: Any)

    fun setView(view: SharingView)

    fun setStartMode(source: StartMode)

    fun bindView()

    fun onViewReady()

    fun onPaused()

    fun trackReferralShown()

    fun getAnalytics(): Analytics
}
