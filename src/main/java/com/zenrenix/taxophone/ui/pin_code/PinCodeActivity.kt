/*
 * Hosts a pin-code screen built from PinCodeActivityComponent: onCreate injects a
 * NotificationsRouter presenter and a NotificationsRepository view, puts that view in the content
 * container, then calls attachView, start, init and setCallbacks on the presenter in that order.
 * The presenter reports back through the NotificationsView methods here, and back presses go to
 * it. The callback given to start is kept statically and fired once, when the activity is
 * destroyed for good. Configuration changes re-apply the night mode chosen in ApplicationProvider
 * and recreate the screen.
 */
package com.zenrenix.taxophone.ui.pin_code

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import app.backpress.BackPressActivity
import backpress.ScreenCallback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.PinCodeActivityComponent
import alerts.AlertDialogs
import alerts.AlertDialogs.AlertDialogBuilder
import javax.inject.Inject
import app.di2.NotificationsModule
import notifications.NotificationsRepository
import notifications.NotificationsRouter
import pincode.NotificationsView
import app.theme.ThemeHelper

class PinCodeActivity : BackPressActivity(), ScreenCallback, NotificationsView {

    companion object {
        /**
         * Request code used only by openSecuritySettings, which runs below Android R.
         */
        private const val SCREEN_LOCK_SECURITY_SETTINGS = 129

        /**
         * Request code used by openBiometricEnroll, whether it opens enrollment or falls back to
         * security settings.
         */
        private const val BIOMETRIC_ENROLL_REQUEST_CODE = 128

        /**
         * One static slot shared by all instances: each start() with a non-null context overwrites
         * it, and onDestroy clears it after calling onDone.
         */
        private var callback: BaseActivity.Callback? = null

        private fun setCallback(cb: BaseActivity.Callback?) {
            callback = cb
        }

        /**
         * A null context returns before anything is stored, so an earlier callback stays in place.
         */
        fun start(context: Context?, cb: BaseActivity.Callback?) {
            if (context == null) return
            setCallback(cb)
            val intent = Intent(context, PinCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var flap: View
    lateinit var progress: ProgressBar

    @Inject
    lateinit var presenter: NotificationsRouter
    @Inject
    lateinit var view: NotificationsRepository

    public override fun restartApp() {
        super.restartApp()
    }

    override fun getPaymentOptionsCallback(): Void? = null

    /**
     * onCreate calls this before touching presenter or view, because reading either lateinit field
     * earlier throws UninitializedPropertyAccessException.
     */
    fun injectDependencies() {
        PinCodeActivityComponent.builder()
            .module(NotificationsModule(this))
            .build()
            .inject(this)
    }

    private fun findViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progress = findViewById(R.id.load_progress)
    }

    override fun onFinish() {
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    override fun showError(code: Int) {
        showMessageResource(rootLayout, code, false)
    }

    /**
     * The flap and progress bar always share one visibility, and GONE frees their layout space.
     */
    override fun setLoading(loading: Boolean) {
        if (loading) {
            flap.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
        } else {
            flap.visibility = View.GONE
            progress.visibility = View.GONE
        }
    }

    /**
     * Back presses go to the presenter instead of finishing, and call() lands here too.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        presenter.onBackPressed()
    }

    /**
     * Only the night bits of uiMode count. SYSTEM follows them both ways, DARK acts only on
     * night-yes and sets splashShown true, and WHITE acts only on night-no and sets splashShown
     * false. Example: with DARK and a switch to day, the night mode is left alone, yet the theme
     * is still re-applied and the activity recreated.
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

        view.setupTopBar(topBarView, this)
        // The cast requires the injected NotificationsRepository to be a View, or it throws
        // ClassCastException.
        attachViewToContainer(container.id, view as View)

        presenter.attachView(view)
        presenter.start()
        presenter.init()

        presenter.setCallbacks(this)
    }

    /**
     * release runs on every destroy, but onDone fires only when the activity is not being
     * recreated for a configuration change. That way recreate() keeps the callback for the new
     * instance. Clearing it afterwards stops a later destroy from calling it again.
     */
    override fun onDestroy() {
        presenter.release()
        if (!isChangingConfigurations) {
            callback?.onDone()
            callback = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    /**
     * Only HW_UNAVAILABLE and NONE_ENROLLED show a dialog for weak biometrics, so success or any
     * other result shows nothing. Both dialogs are cancelable, their cancel buttons only close
     * them, and both positive buttons open screen-lock settings.
     */
    override fun showBiometricDialog() {
        val biometricManager =
            BiometricManager.from(this)
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> AlertDialogBuilder(this@PinCodeActivity)
                .setTitle(R.string.fingerprint_disabled_title)
                .setMessage(R.string.fingerprint_disabled_msg)
                .setPositiveButton(R.string.fingerprint_error_positive) { onDisabledConfirmed() }
                .setNegativeButton(R.string.app_cancel, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag())
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> AlertDialogBuilder(this@PinCodeActivity)
                .setTitle(R.string.fingerprint_enroll_error_title)
                .setMessage(R.string.fingerprint_enroll_error_msg)
                .setPositiveButton(R.string.fingerprint_error_positive) { onEnrollErrorConfirmed() }
                .setNegativeButton(R.string.app_cancel, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag())
        }
    }

    private fun onDisabledConfirmed() = openScreenLockSettings()

    private fun onEnrollErrorConfirmed() = openScreenLockSettings()

    /**
     * From Android R (API 30) on, this goes through openBiometricEnroll, because
     * ACTION_BIOMETRIC_ENROLL exists only from that level.
     */
    private fun openScreenLockSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openBiometricEnroll()
        } else {
            openSecuritySettings()
        }
    }

    private fun openSecuritySettings() {
        startActivityForResult(
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            SCREEN_LOCK_SECURITY_SETTINGS
        )
    }

    /**
     * When enrollment is unavailable, this still uses BIOMETRIC_ENROLL_REQUEST_CODE, so the code
     * tells which method launched, not which screen opened.
     */
    private fun openBiometricEnroll() {
        val action = when (ThemeUtils.isBiometricEnrollAvailable()) {
            true -> Settings.ACTION_BIOMETRIC_ENROLL
            false -> Settings.ACTION_SECURITY_SETTINGS
        }
        startActivityForResult(Intent(action), BIOMETRIC_ENROLL_REQUEST_CODE)
    }
}
