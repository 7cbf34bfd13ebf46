package com.zenrenix.taxophone.ui.tariffs

import app.analytics.Analytics
import views.TariffsView

/**
 * Presenter of the tariffs screen: loads the tariff page into the tariffs view.
 */
interface TariffsPresenter {

    /** What the hosting activity is told. */
    interface View {
        fun showMessage(messageRes: Int)
    }

    fun setView(view: TariffsView)

    fun attachView(view: View?)

    fun start()

    fun loadData()

    fun onDestroy()

    fun getAnalytics(): Analytics
}
