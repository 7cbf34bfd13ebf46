package com.zenrenix.taxophone.ui.select_lang

import androidx.appcompat.app.AppCompatActivity
import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Presenter of the language screen: loads the languages, records the tapped one and stores it
 * once the user confirms.
 */
interface SelectLangPresenter {

    /** What the hosting activity is told. */
    interface Callbacks {
        /** The chosen language is stored; the app has to restart to use it. */
        fun onLanguageSelected()

        /** A language was tapped and waits for confirmation. */
        fun onBack()
    }

    fun setCallbacks(callbacks: Callbacks?)

    fun attachView(view: Any)

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun subscribeToLanguages()

    fun applySelectedLanguage()

    fun openScreen(activity: AppCompatActivity, clazz: Class<*>)

    fun dispose()
}
