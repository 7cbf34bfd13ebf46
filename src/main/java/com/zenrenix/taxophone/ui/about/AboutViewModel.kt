package com.zenrenix.taxophone.ui.about

import app.about.AboutView
import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * What the about screen asks of its presenter: fill the view with the app's name, version and
 * links.
 */
interface AboutViewModel {

    fun attachView(view: AboutView)

    fun setupTopBar(topBarView: TopBarView, backCallback: Callback?)

    fun start()

    fun detachView()
}
