/*
 * Hosts the agreement screen by placing an injected ProfileRepository, used as a View, into the
 * content container and wiring it to an injected ProfileRouter. onCreate must bind views, then
 * build the DI component, and only then use the injected fields. Each resume registers this
 * activity with the router's navigator, and each configuration change reapplies the night mode and
 * rebuilds the activity.
 */
package com.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.AgreementComponent
import javax.inject.Inject
import app.di2.ProfileModule
import profile.ProfileRepository
import profile.ProfileRouter
import screens.ScreenKeys
import app.theme.ThemeHelper

class AgreementActivity : BackPressActivity(), Callback {

    @Inject
    lateinit var view: ProfileRepository

    @Inject
    lateinit var presenter: ProfileRouter

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var screenRoot: ViewGroup

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    /**
     * onCreate calls this before it reads view or presenter, because reading a lateinit field
     * before it is set throws UninitializedPropertyAccessException.
     */
    private fun initDependencies() {
        AgreementComponent.builder()
            .profileModule(ProfileModule(this))
            .build()
            .addToActivity(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        initViews()
        initDependencies()

        view.setupTopBar(topBarView, this)
        // The injected repository must also be a View, or this cast throws ClassCastException.
        addViewToContainer(container.id, view as View)

        // The view is attached before start, so the presenter has a view when it starts.
        presenter.attachView(view)
        presenter.start()
    }

    override fun onDestroy() {
        // The view is detached before the activity is torn down.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only the first, so the navigator is told again after
        // returning from another screen.
        openNextScreen()
    }

    override fun call() {
        onBackPressed()
    }

    private fun openNextScreen() {
        presenter.navigator().setCurrentScreen(
            this,
            ScreenKeys.SCREEN_AGREEMENT,
            AgreementActivity::class.java,
            Bundle()
        )
    }

    override fun getPaymentOptionsCallback(): Void? {
        // Always null; this screen supplies no payment options callback.
        return null
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context returns early, so no activity is started.
            if (context == null) return
            val intent = Intent(context, AgreementActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Example: when darkMode is DARK and the system switches to light, no night mode is set.
        // The theme is still refreshed and the activity still recreated.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES ->  AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES ->  {
                    ApplicationProvider.getInstance().setSplashShown(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().setSplashShown(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        // This runs for every configuration change that reaches this method, whatever the theme
        // branch did.
        recreate()
    }
}
