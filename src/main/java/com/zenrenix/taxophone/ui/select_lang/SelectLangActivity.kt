/*
 * Hosts the language picker screen. onCreate inflates the layout, builds the screen's component to
 * get the presenter and view, places the view in the container, and then wires up the presenter.
 * The activity serves as the presenter's callbacks: onBack asks for confirmation, a positive
 * answer applies the language, and onLanguageSelected restarts the app. Configuration changes
 * bring night mode in line with the stored DarkMode setting and then recreate the screen.
 * Presenter subscriptions are released in onDestroy.
 */
package com.zenrenix.taxophone.ui.select_lang

import app.backpress.BackPressActivity
import app.backpress.Callback
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import javax.inject.Inject
import app.di.SelectLangComponent
import app.di2.SelectLangModule
import alerts.AlertDialogs
import ui.lang.SelectLangView
import app.theme.ThemeHelper

class SelectLangActivity : BackPressActivity(), Callback, SelectLangPresenter.Callbacks {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }
    }

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: SelectLangPresenter
    @Inject
    lateinit var view: SelectLangView

    private fun initViews() {
        topBarView = findViewById(com.zenrenix.taxophone.R.id.standard_top_bar)
        container = findViewById(com.zenrenix.taxophone.R.id.content_container)
    }

    override fun onLanguageSelected() {
        restartApp()
    }

    /**
     * Used as the top-bar callback passed in setupTopBar; it routes to the normal back-press
     * handling.
     */
    override fun call() {
        onBackPressed()
    }

    override fun getPaymentOptionsCallback(): Void? = null

    fun injectDependencies() {
        SelectLangComponent.builder()
            .selectLangModule(SelectLangModule(this))
            .build()
            .inject(this)
    }

    /**
     * Called by the presenter after a language is tapped. The dialog can only be closed with a
     * button. Cancel just dismisses it and leaves the tapped language stored in the presenter.
     */
    override fun onBack() {
        AlertDialogs.AlertDialogBuilder(this@SelectLangActivity)
            .setTitle(com.zenrenix.taxophone.R.string.data_loss_dialog_title)
            .setMessage(com.zenrenix.taxophone.R.string.lang_change_dialog_text)
            .setPositiveButton(com.zenrenix.taxophone.R.string.activity_taxi_company_select_button, {
                presenter.applySelectedLanguage()
            })
            .setNegativeButton(com.zenrenix.taxophone.R.string.app_cancel, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the system night flag both ways. DARK reacts only when the system is in
        // night mode, and WHITE only when it is not; each also records the splash flag. Every
        // other combination leaves the night mode as it was.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            // The mask isolates the night bits, so an undefined night value matches neither
            // branch.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setSplashShown(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.updateTheme()
        super.onConfigurationChanged(newConfig)
        // Always recreates, so the layout is rebuilt with the new theme, and onDestroy disposes
        // the current presenter's subscriptions.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.zenrenix.taxophone.R.layout.activity_tariffs)
        initViews()
        // Runs after initViews so the container exists, and before setViewById because the view
        // comes from injection.
        injectDependencies()
        // The injected view must also be an Android View, or this cast throws.
        setViewById(container.id, view as View)
        // attachView must come before setupTopBar and subscribeToLanguages, since both use the
        // presenter's view.
        presenter.attachView(view)
        presenter.setCallbacks(this)
        presenter.setupTopBar(topBarView, this)
        // Subscribes last, so results can only arrive once the view and callbacks are in place.
        presenter.subscribeToLanguages()
    }

    override fun onDestroy() {
        // Disposes before the superclass teardown so pending loads or language writes stop calling
        // back into this activity.
        presenter.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen on every resume, not only on the first creation.
        presenter.openScreen(this, SelectLangActivity::class.java)
    }
}
