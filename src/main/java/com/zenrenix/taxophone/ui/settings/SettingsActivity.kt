/*
 * Hosts the settings screen. onCreate inflates the layout, looks up its views, and injects the
 * presenter and screen view through SettingsComponent. It then mounts the screen view into the
 * container, starts a location refresh and attaches the view to the presenter. Back navigation,
 * through both call() and onBackPressed, chooses one of three outcomes: a logout dialog with a
 * night-mode reapply, an app restart when settings data changed, or closing. Configuration changes
 * map the stored DarkMode and the system night flag to AppCompat's default night mode.
 */
package com.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.SettingsComponent
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import javax.inject.Inject
import location.LocationProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.di2.SettingsModule
import io.reactivex.rxjava3.schedulers.Schedulers
import screens.ScreenKeys
import app.theme.ThemeHelper

class SettingsActivity : BackPressActivity(), Callback, SettingsView.Callbacks {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, SettingsActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Assigned by initDependencies; any access before that call throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: SettingsView

    /**
     * Null until subscribeUpdates runs, and disposed in onDestroy.
     */
    private var subscription: Disposable? = null

    @Inject
    lateinit var view: SettingsScreenView
    /**
     * Assigned in initViews, which must run before setupTopBar is called in onCreate.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This layout supplies the standard_top_bar, content_container and screen_root ids that
        // initViews looks up.
        setContentView(R.layout.activity_tariffs)

        initViews()
        // Injection must come before the next lines, because setupTopBar and setViewById
        // dereference the injected view.
        initDependencies()

        view.setupTopBar(topBarView, this)
        setViewById(container.id, view as View)
        subscribeUpdates()
        presenter.attachView(view)

        presenter.setCallbacks(this)
        // Progress is hidden here, but onResume runs after onCreate and shows it again.
        presenter.hideProgress()
    }

    override fun onPause() {
        presenter.onPause()

        super.onPause()
    }

    override fun onDestroy() {
        // The null check covers an activity destroyed before subscribeUpdates assigned the
        // subscription.
        subscription?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        presenter.showProgress()
        presenter.onResume()

        // Tracking runs on every resume, so returning to this screen records SETTINGS again.
        openScreen()
    }

    // Applies the night mode matching the chosen setting, then recreates the screen
    override fun onConfigurationChanged(newConfig: Configuration) {


    when{

        (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) -> {
            // Masking keeps only the night bits of uiMode; UI_MODE_NIGHT_UNDEFINED matches neither
            // branch, leaving the default night mode unchanged.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {


                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }

        (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) -> {
            // With DARK stored, only a system switch to night is acted on; a switch to day changes
            // no night mode, but the theme is still refreshed and the activity recreated.
            if (    (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            ) {
                ApplicationProvider.getInstance().setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
        (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) -> {
            if (    (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_NO
            ) {
                ApplicationProvider.getInstance().setSplashShown(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }


    // Runs after whichever branch matched, including when none did.
    ThemeHelper.refresh()
    super.onConfigurationChanged(newConfig)

    // recreate runs onCreate again, which builds a new component and a new refresh subscription;
    // onDestroy disposes the old one.
    recreate()
    }
    
    override fun getPaymentOptionsCallback(): Void? {
        return null
    }

    override fun onBack() {
        // This calls the superclass directly, skipping the dark-mode and changed-data checks in
        // this class's onBackPressed.
        super.onBackPressed()
    }

    override fun onItemSelected(position: Int) {
        showMessageResource(rootLayout, position, false)
    }

    /**
     * Repeats the decision made in onBackPressed, except that when neither condition holds it
     * calls finish instead of the superclass.
     */
    override fun call() {
        when (presenter.isDarkModeEnabled()) {
            true -> {
                presenter.showLogoutDialog()
                if (presenter.getApplicationProvider().isResetInProgress()) {
                    // The reset flag is cleared before applyDarkMode, so the night mode is
                    // reapplied once per reset.
                    presenter.getApplicationProvider().setResetInProgress(false)
                    applyDarkMode()
                }
            }
            false -> if (presenter.getSettingsData().isChanged()) {
                // The changed flag is cleared before restartApp.
                presenter.getSettingsData().resetChanged()
                restartApp()
            } else {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        when {
            presenter.isDarkModeEnabled() -> {
                presenter.showLogoutDialog()
                if (presenter.getApplicationProvider().isResetInProgress()) {
                    presenter.getApplicationProvider().setResetInProgress(false)
                    applyDarkMode()
                }
            }

            presenter.getSettingsData().isChanged() -> {
                presenter.getSettingsData().resetChanged()
                restartApp()
            }

            else -> super.onBackPressed()
        }
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        // rootLayout is the target that onItemSelected passes to showMessageResource.
        rootLayout = findViewById<ConstraintLayout>(R.id.screen_root)
    }

    private fun openScreen() {
        // An empty Bundle means no extra arguments are tracked.
        presenter.getPresenter().trackScreen(this, ScreenKeys.SETTINGS, SettingsActivity::class.java, Bundle())
    }

    // The subscription disposes itself once the refresh completes
    private fun subscribeUpdates() {
        // refresh(false) runs on the io scheduler, while the completion and error callbacks run on
        // the main thread.
        subscription = LocationProvider.getInstance()
            .refresh(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                subscription?.dispose()
                presenter.showProgress()
            }) {
                // Errors go to the settings preferences; progress is not shown on this path.
                presenter.getSettingsPreferences().onError(it)
            }

    }

    /**
     * isDarkMode is checked first, so if both flags were true, night mode wins; with neither flag
     * set, the night mode follows the system.
     */
    fun applyDarkMode() {
        when {
            ApplicationProvider.getInstance().isDarkMode() -> AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
            ApplicationProvider.getInstance().isLightMode() -> AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )
            else -> AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            )
        }
    }

    fun initDependencies() {
        // The module receives this activity; inject fills the presenter and view fields.
        SettingsComponent.builder()
            .settingsModule(SettingsModule(this))
            .build()
            .inject(this)
    }

}
