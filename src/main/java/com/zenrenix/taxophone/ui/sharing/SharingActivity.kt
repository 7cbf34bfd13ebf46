/*
 * Runs the referral-sharing screen and connects it to a presenter. start() stores a destroy
 * callback in the companion and launches the activity with the chosen StartMode as an integer
 * ordinal extra. onCreate finds the views, injects presenter and view through the Dagger
 * component, and mounts that view in the content container. It then gives the presenter the view,
 * this activity as listener, and the decoded start mode. Each onResume has the presenter bind
 * fresh data and reports the analytics screen, each onStop reports the shown event, and a
 * finishing onDestroy fires and clears the stored callback.
 */
package com.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.backpress.BackPressActivity
import app.backpress.Callback
import components.DaggerSharingComponent
import app.di2.SharingModule
import screens.ScreenKeys
import app.theme.ThemeHelper
import views.SharingView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import javax.inject.Inject

class SharingActivity(
) : BackPressActivity(), Callback, SharingPresenter.Callback {
    /**
     * These values travel between start() and readStartMode() as ordinals, so reordering the
     * constants changes what a launch extra decodes to.
     */
    enum class StartMode {
        ORDER_FINISH,
        MENU,
        PUSH,
        UNKNOWN
    }

    @Inject
    lateinit var presenter: SharingPresenter

    @Inject
    lateinit var view: SharingView

    lateinit var closeImageView: ImageView
    lateinit var container: ViewGroup
    var screenRoot: ConstraintLayout? = null

    /**
     * Maps the integer extra back to a constant by comparing ordinals, so any number outside 0 to
     * 2 gives UNKNOWN.
     */
    private fun readStartMode(): StartMode {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Bundle.getInt yields 0 for an absent key, which matches ORDER_FINISH's ordinal,
                // so UNKNOWN comes only from a null intent, null extras or an out-of-range number.
                val source: Int = extras.getInt("start_mode")
                if (source == StartMode.ORDER_FINISH.ordinal) {
                    return StartMode.ORDER_FINISH
                }
                if (source == StartMode.MENU.ordinal) {
                    return StartMode.MENU
                }
                if (source == StartMode.PUSH.ordinal) {
                    return StartMode.PUSH
                }
            }
        }

        return StartMode.UNKNOWN
    }

    /**
     * onCreate reads closeImageView and container right after this, so it must run first;
     * screenRoot stays nullable and is the anchor showMessage passes to the snackbar.
     */
    private fun initViews() {
        closeImageView = findViewById(R.id.close_screen_img)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    /**
     * Runs on every resume and registers this activity as the current analytics screen under
     * CODE_SHARING_SCREEN, with an empty parameter bundle.
     */
    private fun openNextScreen() {
        val params: Bundle = Bundle()
        presenter.getAnalytics().setCurrentScreen(
            this,
            ScreenKeys.CODE_SHARING_SCREEN,
            SharingActivity::class.java,
            params
        )
    }

    override fun getPaymentOptionsCallback(): Nothing? {
        return null
    }

    /**
     * Reached through the presenter's listener, for example after the copy action puts the
     * referral code on the clipboard.
     */
    override fun showMessage(message: String) {
        showSnackbar(screenRoot, message, false)
    }

    fun injectDependencies() {
        DaggerSharingComponent.builder()
            .sharingModule(SharingModule(this))
            .build()
            .inject(this)
    }

    /**
     * This activity is handed to view.setCloseButton in onCreate, and this path ends in the normal
     * back handling.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The stored preference decides how a system day/night switch applies. SYSTEM mirrors the
        // new mode both ways. DARK reacts only when the system turns night and also sets
        // isSplashShown to true. WHITE reacts only when it turns day and sets isSplashShown to
        // false.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                else -> {}
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().isSplashShown = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().isSplashShown = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // The theme refresh comes after the night mode is chosen so it sees the new setting, and
        // recreate() then rebuilds the activity with it. recreate() does not finish the activity,
        // so onDestroy keeps destroyCallback.
        ThemeHelper.refresh()

        super.onConfigurationChanged(newConfig)
        recreate()
    }

    /**
     * Order matters: views are looked up first and dependencies injected second. The injected view
     * is then placed into the container by its id, before the presenter gets the view, its
     * listener and its start mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing)

        initViews()
        injectDependencies()

        view.setCloseButton(closeImageView, this)

        val containerId = container.id
        setViewById(containerId, view as View)

        presenter.attachView(view)
        presenter.listener = this
        presenter.setStartMode(readStartMode())
    }

    override fun onDestroy() {
        // Checking isFinishing skips destruction caused by a rebuild, so the callback fires only
        // when the screen is really leaving.
        if (isFinishing) {
            destroyCallback?.onDone()
            destroyCallback = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        presenter.onPaused()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.bindView()
        presenter.onViewReady()

        openNextScreen()
    }

    override fun onStop() {
        // Runs on every stop, so leaving the app and returning reports the shown event again.
        presenter.trackReferralShown()
        super.onStop()
    }

    /**
     * The callback lives in the companion, so all instances share one slot, and a second start()
     * replaces the first caller's callback.
     */
    companion object {
        // Notified once when the sharing screen is destroyed
        private var destroyCallback: BaseActivity.Callback? = null

        @JvmStatic
        fun start(context: Context?, source: StartMode, callback: BaseActivity.Callback?) {
            // A null context returns before anything is stored, so an earlier callback stays in
            // place.
            if (context == null) return
            val launchIntent = Intent(context, SharingActivity::class.java)
            destroyCallback = callback
            // Stored as the ordinal that readStartMode decodes.
            launchIntent.putExtra("start_mode", source.ordinal)
            context?.startActivity(launchIntent)
        }
    }
}
