/*
 * Shows the privacy policy in one of several modes and forwards user actions to an injected
 * presenter. onCreate inflates the layout, binds the optional views and runs injection, then
 * places the injected screen in the content container. It then configures the presenter in a fixed
 * order: mode, callbacks, attach, top bar, render. The presenter reports back through the
 * Callbacks methods: onAcceptChanged toggles a blocking overlay, onPageSelected shows a message,
 * and onBack goes to the main screen. Back presses are ignored while the presenter reports the
 * policy as not accepted.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.PrivacyPolicyActivityComponent
import javax.inject.Inject
import app.di2.ActivityModule
import ui.privacy.PolicyMode
import ui.privacy.PrivacyPolicyScreen
import app.theme.ThemeHelper

class PrivacyPolicyActivity : BackPressActivity(),
    Callback,
    PrivacyPolicyView.Callbacks {

    /**
     * Each of these is filled by bindViews and may stay null if the layout lacks the id, so every
     * use is null-guarded.
     */
    private var topBar: TopBarView? = null
    private var contentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var progressBar: ProgressBar? = null

    @Inject
    lateinit var presenter: PrivacyPolicyView

    @Inject
    lateinit var view: PrivacyPolicyScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)

        bindViews()

        initInjection()

        // The injected screen is cast to View here, so the cast throws if the injected screen is
        // not a View.
        contentContainer?.let {
            setViewById(it.id, view as View)
        }

        // Presenter setup is skipped entirely if the top bar is missing. The policy must be set
        // before setupTopBar and finish, because both branch on it. attach must come before
        // setupTopBar, which reads the presenter's lateinit view.
        topBar?.let {
            presenter.policy = readMode()
            presenter.callbacks = this

            presenter.attach(view)
            presenter.setupTopBar(it, this)
            presenter.finish()
            presenter.onAttached()
        }

    }

    /**
     * Disposing first cancels any pending agreements request, so its result is not delivered to
     * callbacks on this activity.
     */
    override fun onDestroy() {
        presenter.dispose()
        super.onDestroy()
    }

    /**
     * The presenter calls this after a successful acceptance or the finish action, so the user
     * leaves for the main screen instead of returning to the previous one.
     */
    override fun onBack() {
        MainActivity.open(this)
        finish()
    }

    /**
     * Top bar back goes through onBackPressed, so the same acceptance guard applies.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * isAccepted is false in UPDATED and UPDATED_FROM_TM, so back is swallowed there and the user
     * must accept to leave.
     */
    override fun onBackPressed() {
        if (presenter.isAccepted())
            super.onBackPressed()
    }

    /**
     * Applies the stored dark mode preference against the new system night flag. SYSTEM follows
     * the flag. DARK sets night only when the system is night, and WHITE sets day only when the
     * system is day. For example, DARK with the system in day mode changes nothing, yet the theme
     * is still applied and the activity is recreated on every call.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val currentNightMode: Int
        val darkModeDefault: Int
        if (ApplicationProvider.getInstance().getDarkMode() === DarkMode.SYSTEM) {
            currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    // Night mode is not active, we're in day time
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    // Night mode is active, we're at night!
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() === DarkMode.DARK) {
            currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() === DarkMode.WHITE) {
            currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            darkModeDefault = Configuration.UI_MODE_NIGHT_NO
            if (currentNightMode == darkModeDefault) {
                ApplicationProvider.getInstance().setSplashShown(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.applyTheme()
        super.onConfigurationChanged(newConfig)
        this.recreate()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, PrivacyPolicyActivity::class.java)
        registerConnectivityReceiver()
    }

    override fun onPageSelected(stringId: Int) {
        showMessageResource(rootLayout, stringId, false)
    }

    /**
     * true while the agreements request runs, false once it ends.
     */
    override fun onAcceptChanged(block: Boolean) {
        whiteFlap?.visibility = if (block) View.VISIBLE else View.GONE
        progressBar?.visibility = if (block) View.VISIBLE else View.GONE
    }

    private fun bindViews() {
        topBar = findViewById(R.id.standard_top_bar)
        contentContainer = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
    }

    /**
     * Missing extras give CURRENT, and an absent key makes getInt return 0, which also maps to
     * CURRENT. Any other unlisted number gives UNKNOWN, for which the presenter renders nothing.
     * For example, 3 gives UPDATED_FROM_TM.
     */
    private fun readMode(): PolicyMode {
        val mode = intent?.extras?.getInt(MODE) ?: return PolicyMode.CURRENT
        return when (mode) {
            MODE_CURRENT -> PolicyMode.CURRENT
            MODE_UPDATED -> PolicyMode.UPDATED
            MODE_CURRENT_FROM_TM -> PolicyMode.CURRENT_FROM_TM
            MODE_UPDATED_FROM_TM -> PolicyMode.UPDATED_FROM_TM
            else -> PolicyMode.UNKNOWN
        }
    }

    fun initInjection() {
        PrivacyPolicyActivityComponent.builder()
            .activityModule(ActivityModule(this))
            .build()
            .inject(this)
    }

    override fun getPaymentOptionsCallback() = null

    companion object {

        /**
         * Extra key written by start and read by readMode.
         */
        private val MODE = "mode"

        const val MODE_CURRENT: Int = 0

        const val MODE_UPDATED: Int = 1

        const val MODE_CURRENT_FROM_TM = 2

        const val MODE_UPDATED_FROM_TM = 3

        /**
         * mode should be one of the MODE_ constants, otherwise readMode yields UNKNOWN.
         */
        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra(MODE, mode)
            activity.startActivity(intent)
        }
    }
}
