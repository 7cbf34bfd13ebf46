/*
 * Hosts the account-deletion screen: it inflates a layout, binds the top bar, content container,
 * white overlay and progress bar, then builds an injection component that supplies a presenter and
 * a content view. In onCreate the presenter receives this activity, the view and the top bar
 * before initViews and start run. Overrides that toggle loading or finish the activity let the
 * presenter act back on the screen. Each resume records a screen visit, and destroy releases the
 * presenter.
 */
package com.zenrenix.taxophone.ui.account_delete

import accountdelete.AccountDeleteView
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.AccountDeleteComponent
import javax.inject.Inject
import modules.AccountDeleteModule
import screens.ScreenKeys
import app.theme.ThemeHelper

class AccountDeleteActivity : BackPressActivity(), Callback,
        AccountDeletePresenter.Screen {
    /**
     * The four view fields are set only in bindViews, so reading them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar
    /**
     * Filled by injectDependencies, so nothing may read presenter or view before that call.
     */
    @Inject
    lateinit var presenter: AccountDeletePresenter
    @Inject
    lateinit var view: AccountDeleteView

    override fun getPaymentOptionsCallback(): Void? {
        return null
    }

    companion object Launcher {

        /**
         * A null context is ignored silently.
         */
        fun launch(context: Context?) {
            if (context == null) return
            val intent = Intent(context, AccountDeleteActivity::class.java)
            context?.startActivity(intent)
        }
    }

    private fun injectDependencies() {
        // The module is built with this activity, so the component is tied to this instance.
        AccountDeleteComponent.builder().module(AccountDeleteModule(this))
                .build()
                .inject(this)
    }

    private fun navigateHere() {
        // An empty Bundle is passed, and since onResume calls this, every return to the foreground
        // tracks the screen again.
        presenter.getScreenTracker().trackScreen(this, ScreenKeys.ACCOUNT_DELETE, AccountDeleteActivity::class.java, Bundle())
    }

    override fun finishLoading() {
        onLoadingFinished()
    }

    /** The spinner and the white flap go once the account is signed out. */
    private fun onLoadingFinished() {
        setLoading(false, false)
    }

    override fun closeScreen() {
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        loadInProgress = findViewById(R.id.load_progress)
    }

    /**
     * The two flags act separately: (true, true) shows both spinner and overlay, and (false,
     * false) hides both.
     */
    override fun setLoading(loading: Boolean, hideAll: Boolean) {
        loadInProgress.setVisibility(if (loading) View.VISIBLE else View.GONE)
        whiteFlap.setVisibility(if (hideAll) View.VISIBLE else View.GONE)
    }

    // Follows the system night mode where the chosen theme allows it, then rebuilds the screen.
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            // Masking uiMode keeps only the night bits, and UI_MODE_NIGHT_UNDEFINED matches
            // neither branch, so the default mode stays as it was.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            // In DARK only a switch to system night is acted on, and a switch to day leaves the
            // mode alone while the activity is still recreated.
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setSplashShown(false)
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // The refresh runs before recreate so whatever it updates is in place when the screen is
        // rebuilt.
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_delete)
        bindViews()
        injectDependencies()
        // Needs bindViews first for container.id, and the injected view must be a View or the cast
        // throws ClassCastException.
        setViewById(container.id, view as View)
        presenter.setScreen(this)
        presenter.setView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.initViews()
        // Runs last, once screen, view and top bar are all set.
        presenter.start()
    }

    override fun onDestroy() {
        // Released before super.onDestroy, while the activity is still intact.
        presenter.release()
        super.onDestroy()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onResume() {
        super.onResume()
        navigateHere()
    }

    override fun onShowKeyboard(view: View) {
        // Showing the keyboard waits 500 ms on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(Runnable { showKeyboard(view) }, 500)
    }

    override fun onStop() {
        // Leaving the screen hides any keyboard opened for the edit view.
        onHideKeyboard(view.getEditView())
        super.onStop()
    }
}
