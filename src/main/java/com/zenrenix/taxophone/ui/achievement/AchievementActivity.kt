/*
 * Hosts the achievements screen: it builds its dependencies through the achievement component,
 * puts the injected view into the content container and hands loading to the presenter, which
 * reports back through showProgress and showError. The tab index and the caller's class name
 * arrive as intent extras written by start. The caller decides whether going back also opens the
 * main screen. A change in system night mode is mapped onto the app's own dark-mode setting before
 * the activity is recreated.
 */
package com.zenrenix.taxophone.ui.achievement

import achievements.AchievementPresenter
import achievements.AchievementView2
import achievements.AchievementViewCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import app.di.AchievementComponent
import app.di2.AchievementModule
import app.theme.ThemeHelper
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenKeys

class AchievementActivity : BackPressActivity(), Callback, AchievementViewCallbacks {
    private var screenRoot: View? = null
    private var topBar: TopBarView? = null
    private var contentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var loadProgress: ProgressBar? = null
    private var caller: String? = null
    lateinit var presenter: AchievementPresenter
    lateinit var view: AchievementView2

    companion object {

        @JvmStatic
        fun start(context: Context?, index: Int) {
            // A null context is ignored, so no screen opens.
            if (context == null) return
            val intent = Intent(context, AchievementActivity::class.java).apply {
                putExtra("index", index)
                // Only the launcher's simple class name is stored; the back callback compares it
                // with "InitialActivity".
                putExtra("caller", context?.javaClass?.simpleName)
            }
            context?.startActivity(intent)
        }
    }

    private fun setupBackCallback() {
        addBackCallback {
            // Returning from the achievements opened at app start leads to the main screen
            if (caller == "InitialActivity") MainActivity.launch(this)

            false
        }
    }

    private fun readCaller(): String? = intent?.extras?.getString("caller")

    /**
     * Bundle.getInt gives 0 for a missing key, and missing extras also fall back to 0, so index 0
     * is the default.
     */
    private fun readIndex(): Int = intent?.extras?.getInt("index") ?: 0

    /**
     * Any lookup returns null if its id is absent from the layout; later uses go through ?. or
     * accept null, so a missing view is skipped.
     */
    private fun initViews() {
        topBar = findViewById(R.id.standard_top_bar)
        contentContainer = findViewById(R.id.content_container)
        // showError uses screenRoot as the message anchor.
        screenRoot = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        loadProgress = findViewById(R.id.load_progress)
    }

    private fun navigate() {
        presenter.getAnalytics().setCurrentScreen(this, ScreenKeys.ACHIEVEMENTS, AchievementActivity::class.java, Bundle())
    }

    /**
     * onCreate calls this before touching presenter or view, which are lateinit and throw
     * UninitializedPropertyAccessException if read unset.
     */
    fun inject() {
        AchievementComponent.builder()
            .achievementModule(AchievementModule(this))
            .build()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        initViews()
        inject()
        // The injected view is cast to View; an implementation that is not a View throws
        // ClassCastException here.
        contentContainer?.let { setViewById(it.id, view as View) }
        setupBackCallback()
        // Presenter setup runs only when the top bar exists in the layout. Callbacks and index are
        // set before onRefresh, so showProgress and showError can be called during loading.
        topBar?.let {
            presenter.loadingView = this@AchievementActivity
            presenter.setTab(readIndex())
            presenter.bindView(view)
            presenter.onRefresh()
            presenter.setupTopBar(it, this@AchievementActivity)
        }
        // Read last, but the back callback reads caller only when back is pressed, by which time
        // it is set.
        caller = readCaller()
    }

    override fun onDestroy() {
        presenter.dispose()
        super.onDestroy()
    }

    override fun showError(errorResource: Int) {
        showMessageResource(screenRoot, errorResource, false)
    }

    /**
     * Sends Callback through the back dispatcher, so the registered back callbacks run as for a
     * real back press.
     */
    override fun call() = onBackPressedDispatcher.onBackPressed()

    override fun showProgress(show: Boolean) {
        // The flap and the spinner are always shown and hidden together.
        whiteFlap?.visibility = if (show) View.VISIBLE else View.GONE
        loadProgress?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        navigate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the night flag both ways. DARK reacts only to night turning on and marks
        // the splash as shown. WHITE reacts only to night turning off and clears it. Example:
        // under DARK, a switch to day changes no setting, yet refresh and recreate below still
        // run.
        if (ApplicationProvider.instance.getDarkMode() === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (ApplicationProvider.instance.getDarkMode() === DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.instance.setSplashShown(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                Configuration.UI_MODE_NIGHT_NO -> {}
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (ApplicationProvider.instance.getDarkMode() === DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {}
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.instance.setSplashShown(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        }
        // Runs for every configuration change; recreate rebuilds the activity, so onCreate loads
        // the presenter again.
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }
}
