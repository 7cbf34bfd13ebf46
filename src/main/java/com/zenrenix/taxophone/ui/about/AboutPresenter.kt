/*
 * Fills an AboutView for the about screen. start reads the app's icon, name and version and wires
 * the update button to the store page. It shows a limited-mode note while the connectivity monitor
 * is not active. It offers a privacy policy link and, when the repository has a URL for the
 * current location, a company site link. Collaborators are injected in init through the
 * application component.
 */
package com.zenrenix.taxophone.ui.about

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import app.about.AboutView
import app.analytics.Analytics
import app.auth.AuthManager
import app.backpress.Callback
import app.radius.TaxiCompanyRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import connectivity.ConnectivityMonitor
import guides.GuidesState
import location.LocationProvider
import logging.ErrorLogger

/**
 * The about screen: the app's icon, name and version, a way to the store page for updates, the
 * privacy policy and the taxi company's site when it has one. Without a server connection the
 * screen says the app works in a limited mode.
 */
class AboutPresenter(private val context: Context) : AboutViewModel {

    /**
     * Set by injectAboutBinder in init; connectivityMonitor, taxiCompanyRepository,
     * locationProvider and errorLogger are read with !!, so each must be set before start runs.
     */
    @JvmField var analytics: Analytics? = null
    @JvmField var authManager: AuthManager? = null
    @JvmField var connectivityMonitor: ConnectivityMonitor? = null
    @JvmField var guidesState: GuidesState? = null
    @JvmField var errorLogger: ErrorLogger? = null
    @JvmField var taxiCompanyRepository: TaxiCompanyRepository? = null
    @JvmField var locationProvider: LocationProvider? = null

    private var view: AboutView? = null

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectAboutBinder(this)
    }

    override fun attachView(view: AboutView) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun setupTopBar(topBarView: TopBarView, backCallback: Callback?) {
        view?.setTopBar(topBarView, backCallback)
    }

    override fun start() {
        val view = view ?: return
        appIcon()?.let { view.setIcon(it) }
        view.setAppName(context.getString(R.string.app_name))
        view.setTaxophoneVersion(context.getString(R.string.about_app_version, versionName()))
        view.setUpdateHandler { openStorePage(); Unit }

        // Text while the monitor is not active, null otherwise, which AboutPage treats as hiding
        // the note.
        view.setLimitedMode(if (connectivityMonitor!!.isActive) null else context.getString(R.string.about_app_limited_mode))

        val companySite = companySite()
        // Pairs follow setMenuItems' order: the license agreement slot opens the privacy policy
        // and is always available, and the company site slot is available only for a non-empty
        // URL. The remaining slots are off, with no-op callbacks and a null label.
        view.setMenuItems(
            { openPrivacyPolicy(); Unit }, true,
            { Unit }, false,
            { Unit }, false,
            { companySite?.let { openSite(it) }; Unit }, !companySite.isNullOrEmpty(),
            { Unit }, false,
            null
        )
    }

    private fun versionName(): String {
        return try {
            // A null versionName or a missing package both give an empty string, so the version
            // text still formats; a missing package is logged first.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            logger().logException(e)
            ""
        }
    }

    private fun appIcon(): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_launcher) ?: return null
        // A drawable without a positive intrinsic size yields null and start skips setIcon; a 96
        // by 96 one is drawn into a 96 by 96 ARGB_8888 bitmap.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: return null
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun companySite(): String? {
        return taxiCompanyRepository!!.getTimestampedCompany(locationProvider!!.vtmInfo)?.taxiCompany?.url
    }

    private fun openStorePage() {
        UrlOpener.openResolvableIntent(context, "market://details?id=" + context.packageName, logger())
    }

    private fun openSite(url: String) {
        UrlOpener.openHttpUrl(context, url, logger())
    }

    /**
     * Does nothing unless the constructor's context is an Activity.
     */
    private fun openPrivacyPolicy() {
        (context as? Activity)?.let { PrivacyPolicyActivity.start(it, PrivacyPolicyActivity.MODE_CURRENT) }
    }

    private fun logger(): ErrorLogger = errorLogger!!
}
