/*
 * Hosts the polls screen: onCreate injects a PollsContract presenter and a PollsView, places the
 * view in the content container and, if the top bar exists, wires and starts the presenter, which
 * reports loading and errors through PollsLoadingView. The launching screen travels in the intent
 * as a Caller ordinal and is decoded at the end of onCreate. On onDone, the static callback from
 * start is fired and cleared, then the matching caller screen is started.
 */
package com.zenrenix.taxophone.ui.polls

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.backpress.BackPressActivity
import backpress.ScreenCallback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.PollsActivityComponent
import javax.inject.Inject
import modules.PollsModule
import polls.PollsContract
import polls.PollsLoadingView
import polls.PollsView
import app.theme.ThemeHelper

class PollsActivity : BackPressActivity(), ScreenCallback, PollsLoadingView, app.backpress.Callback {

    /**
     * Ordinals are the intent value, so reordering entries breaks the round trip. Example:
     * STATE_ACTIVITY is written as 2 and fromExtra(2) returns it. A null caller writes 0, and
     * anything outside 1..3 decodes to UNKNOWN.
     */
    enum class Caller {
        UNKNOWN,
        MAIN_ACTIVITY,
        STATE_ACTIVITY,
        BUNDLE_STATE_ACTIVITY;

        companion object {
            fun fromExtra(value: Int): Caller = when (value) {
                1 -> MAIN_ACTIVITY
                2 -> STATE_ACTIVITY
                3 -> BUNDLE_STATE_ACTIVITY
                else -> UNKNOWN
            }
        }
    }

    companion object {
        private const val EXTRA_CALLER = "caller"
        /**
         * One static slot shared by all instances, overwritten by each start() with a non-null
         * context and emptied only by clearCallback.
         */
        private var callback: BaseActivity.Callback? = null

        private fun setCallback(cb: BaseActivity.Callback?) {
            callback = cb
        }

        @JvmStatic
        fun start(context: Context?, cb: BaseActivity.Callback?, caller: Caller?) {
            if (context == null) return
            setCallback(cb)
            val intent = Intent(context, PollsActivity::class.java)
            intent.putExtra(EXTRA_CALLER, caller?.ordinal ?: 0)
            context?.startActivity(intent)
        }
    }

    /**
     * These are nullable, so an id missing from the layout leaves the field null, and the safe
     * calls below skip it instead of throwing.
     */
    private var topBarView: TopBarView? = null
    private var container: ViewGroup? = null
    private var flap: View? = null
    private var progress: ProgressBar? = null

    @Inject
    lateinit var presenter: PollsContract

    @Inject
    lateinit var view: PollsView

    /**
     * Stays UNKNOWN until the last step of onCreate reads it from the intent.
     */
    private var caller = Caller.UNKNOWN

    override fun getPaymentOptionsCallback(): Void? = null

    fun injectDependencies() {
        PollsActivityComponent.builder()
            .module(PollsModule(this))
            .build()
            .inject(this)
    }

    private fun findViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        rootLayout = findViewById<ConstraintLayout>(R.id.screen_root)
        flap = findViewById(R.id.white_flap)
        progress = findViewById(R.id.load_progress)
    }

    /**
     * The lambda yields true after onRetryClick when shouldShowBackButton() and hasPoll() are both
     * true. Otherwise it yields the negation of shouldShowBackButton(), so it is false when that
     * is true without a poll.
     */
    private fun setupBackHandler() {
        addBackCallback {
            val atRootLevel = presenter.shouldShowBackButton()

            if (atRootLevel && presenter.hasPoll()) {
                presenter.onRetryClick()
                true
            } else {
                !atRootLevel
            }
        }
    }

    /**
     * The callback fires before the caller screen starts. With UNKNOWN only the callback runs, and
     * this activity is not finished here.
     */
    override fun onDone() {
        clearCallback()
        returnToCaller()
    }

    private fun clearCallback() {
        callback?.onDone()
        callback = null
    }

    private fun returnToCaller() {
        when (caller) {
            Caller.MAIN_ACTIVITY -> MainActivity.start(this)
            Caller.STATE_ACTIVITY -> SelectCrewActivity.launchWithCallbacks(this, null, null, false)
            Caller.BUNDLE_STATE_ACTIVITY -> BundlesStatusActivity.start3(this)
            Caller.UNKNOWN -> Unit
        }
    }

    override fun showError(code: Int) {
        showErrorById(code)
    }

    /**
     * Uses the back dispatcher rather than a presenter method, so this takes the same path as a
     * system back press.
     */
    override fun call() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun setLoading(loading: Boolean) {
        flap?.visibility = if (loading) View.VISIBLE else View.GONE
        progress?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Only the night bits of uiMode count: SYSTEM follows them, DARK acts only on night-yes, and
     * WHITE acts only on night-no. The theme is re-applied and the activity recreated on every
     * call.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().splashShown = true
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().splashShown = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.apply()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        findViews()
        injectDependencies()
        setupBackHandler()

        // If topBarView is null, the presenter is never given loadingView or its view, nor
        // started, though the view is still placed in the container.
        container?.let { attachViewToContainer(it.id, view as View) }
        topBarView?.let {
            presenter.loadingView = this
            presenter.attachView(view)
            presenter.injectDependencies()
            presenter.loadPolls()
            presenter.setupTopBar(it, this)
            presenter.subscribePolls()
        }

        caller = readCallerFromIntent()
    }

    /**
     * Unlike onDone, destroying the screen neither fires nor clears the static callback.
     */
    override fun onDestroy() {
        presenter.dismissDialogs()
        presenter.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen()
    }

    /**
     * Missing extras give UNKNOWN, and so does a missing key, because getInt then returns 0.
     */
    private fun readCallerFromIntent(): Caller {
        val extras = intent?.extras ?: return Caller.UNKNOWN
        return Caller.fromExtra(extras.getInt(EXTRA_CALLER))
    }
}
