/*
 * Hosts the tariffs screen. onCreate inflates the layout, binds the views and has the DI component
 * inject the presenter and content view. It then gives the presenter both the TariffsView and this
 * activity, which receives its messages, before starting and loading data. onResume reports the
 * screen to analytics. onConfigurationChanged reapplies night mode from the app's dark-mode
 * setting and recreates the activity.
 */
package com.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.backpress.BackPressActivity
import app.backpress.Callback
import app.di.TariffsComponent
import app.di2.TariffsModule
import app.theme.ThemeHelper
import views.TariffsView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenKeys
import javax.inject.Inject

/**
 * Callback.call is routed to back navigation, and TariffsPresenter.View lets the presenter show
 * messages over the screen root.
 */
class TariffsActivity : BackPressActivity(), Callback, TariffsPresenter.View {
    @Inject
    lateinit var presenter: TariffsPresenter

    @Inject
    lateinit var view: TariffsView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    /**
     * Nullable because it stays unset until bindViews runs after setContentView.
     */
    private var screenRoot: ConstraintLayout? = null

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    private fun openTariffsScreen() {
        // Runs on every resume, so analytics logs the screen each time it returns to the
        // foreground, not only on first creation.
        presenter.getAnalytics().setCurrentScreen(this, ScreenKeys.TARIFFS, TariffsActivity::class.java, Bundle())
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context launches nothing and throws nothing.
            context?.startActivity(Intent(context, TariffsActivity::class.java))
        }
    }

    /**
     * Must run before view.setup and the presenter calls in onCreate, because both lateinit fields
     * throw until injection has filled them.
     */
    fun injectDependencies() {
        TariffsComponent.builder()
            .module(TariffsModule(this))
            .build()
            .inject(this)
    }

    override fun getPaymentOptionsCallback(): Void? = null

    override fun showMessage(messageRes: Int) {
        showMessageResource(screenRoot, messageRes, false)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode the device's night flag is copied directly, so switching the device to
        // dark yields UI_MODE_NIGHT_YES and then MODE_NIGHT_YES. UI_MODE_NIGHT_UNDEFINED matches
        // no branch and leaves the mode unchanged.
        if (ApplicationProvider.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    // Night mode is not active on device
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    // Night mode is active on device
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.DARK) {
            // In DARK mode only a night-yes configuration changes anything; any other value leaves
            // the default night mode as it is.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    // Night mode is active on device
                    ApplicationProvider.getInstance().setisSplashShown(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.WHITE) {
            // WHITE mirrors DARK: only a night-no configuration resets the splash flag and forces
            // day mode.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    // Night mode is not active on device
                    ApplicationProvider.getInstance().setisSplashShown(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        ThemeHelper.applyTheme()
        super.onConfigurationChanged(newConfig)
        // Recreating rebuilds the activity with resources for the new theme. It runs on every
        // configuration change that reaches this method, whichever branch was taken.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // Views are bound only after setContentView, because findViewById finds nothing before the
        // layout exists.
        bindViews()
        injectDependencies()
        view.setup(topBarView, this)
        setViewById(container.id, view as android.view.View)
        presenter.setView(view)
        presenter.attachView(this)
        presenter.start()
        // setView and attachView must come first, since loadData uses the view and the callback.
        presenter.loadData()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openTariffsScreen()
    }
}
