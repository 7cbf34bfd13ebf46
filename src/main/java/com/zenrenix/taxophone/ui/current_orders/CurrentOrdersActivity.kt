/*
 * Hosts the current orders screen, choosing between the orders and bundles tabs from the launching
 * intent. onCreate finds views, injects the presenter and view through a component, records the
 * caller's class name, installs the view into the container and starts loading. The presenter
 * drives navigation, errors and finishing through the listener methods implemented here. Back
 * navigation depends on the simple class name that launch puts into the extras. The connectivity
 * receiver is registered in onResume and unregistered in onPause, and a flag keeps the
 * no-connection message from being shown twice and reloads the list once the connection returns.
 */
package com.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.FinishOrderActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.CurrentOrdersComponent
import app.currentorders.binding.CurrentOrdersTab
import app.currentorders.binding.CurrentOrdersView
import javax.inject.Inject
import app.di2.CurrentOrdersModule
import screens.ScreenKeys
import app.theme.ThemeHelper

class CurrentOrdersActivity : BackPressActivity(), Callback, CurrentOrdersPresenter.CurrentOrdersListener {

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: CurrentOrdersView_Presenter

    @Inject
    lateinit var view: CurrentOrdersView
    /**
     * Read from extras in onCreate; it decides where back leads and is reset to null through
     * clearCallerClassName.
     */
    private var callerClassName: String? = null

    private fun getDisplayType(): CurrentOrdersTab {
        intent?.extras?.run {
            // The stored ordinal is compared with each tab; a missing key reads as 0, and a value
            // matching neither tab falls back to ORDERS.
            getInt("display_type").let { value ->
                CurrentOrdersTab.ORDERS.takeIf { it.ordinal == value }?.let { return it }
                CurrentOrdersTab.BUNDLES.takeIf { it.ordinal == value }?.let { return it }
            }
        }
        return CurrentOrdersTab.ORDERS
    }

    private fun getCallerClassName(): String? = intent?.extras?.getString("class_name")

    private fun openActiveBundles() {
        // With active bundles present, the bundles flag is set before their status screen opens;
        // otherwise the main screen opens.
        if (presenter.getOrderState().getActiveBundles() != null) {
            presenter.getOrderState().setShowBundles(true)
            BundlesStatusActivity.start3(this)
        } else {
            MainActivity.open(this)
        }
    }

    private fun openActiveBundleState() {
        if (presenter.getOrderState().getActiveBundleState() != null) {
            presenter.getOrderState().setShowBundles(true)
            BundleSimpleStateActivity.open(this, null)
        } else {
            MainActivity.open(this)
        }
    }

    private fun openActiveOrder() {
        val order = presenter.getFilterState().getCurrentOrder()
        // An order with no state or in state "finished" gets the main screen instead of crew
        // selection.
        if (order == null || order.state == null || order.state == "finished") {
            MainActivity.open(this)
        } else {
            presenter.getOrderState().setShowBundles(false)
            // Sets the filter state's opened-from-orders-list flag before the crew screen is
            // launched.
            presenter.getFilterState().setOpenedFromOrdersList(true)
            SelectCrewActivity.launch(this, null)
        }
    }

    private fun findViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun navigateToSelf() {
        // Passes this screen's key and class to the presenter's onScreenOpened on every resume.
        presenter.getPresenter().onScreenOpened(this, ScreenKeys.CURRENT_ORDERS, CurrentOrdersActivity::class.java, Bundle())
    }

    override fun canShowBundlesHistory(): Boolean {
        // Requires both the base check and a non-empty raw crew type list; a null list counts as
        // empty.
        return this.presenter.getCurrentState().getRawCrewTypes(true).let {
            super.canShowBundlesHistory() && !it.isNullOrEmpty()
        }
    }

    fun injectDependencies() {
        // Must run before anything touches presenter or view, since both are injected lateinit
        // fields; onCreate calls it right after findViews.
        CurrentOrdersComponent.builder().currentOrdersModule(CurrentOrdersModule(this)).build().inject(this)
    }

    override fun openBundleSimpleState() {
        BundleSimpleStateActivity.open(this, null)
    }

    override fun openBundlesStatus() {
        BundlesStatusActivity.start3(this)
    }

    override fun openSelectCrew() {
        SelectCrewActivity.launch(this, null)
    }

    override fun openMain() {
        MainActivity.launch(this)
    }

    override fun clearCallerClassName() {
        callerClassName = null
    }

    override fun onCloseRequested() {
        handleClose()
    }

    /** Closing the screen goes where the back button goes. */
    private fun handleClose() {
        onBackPressed()
    }

    /**
     * Lets repeated disconnect callbacks show the message once and lets onConnected reload only
     * after a real outage.
     */
    private var noConnectionShown = false

    private fun isNoConnectionShown(): Boolean = noConnectionShown

    /** The no-connection text stands in place of the list until the connection is back. */
    private fun showNoConnection() {
        noConnectionShown = true
        view.showError(getString(R.string.no_internet_connection))
    }

    private fun hideNoConnection() {
        noConnectionShown = false
        view.hideErrorMessage()
    }

    override fun onOrderAction(orderId: Long, working: Boolean, accepted: Boolean) {
        throw NullPointerException()
    }

    override fun onOrderActionDone(orderId: Long, working: Boolean, accepted: Boolean) {
        throw NullPointerException()
    }

    override fun getScreenData(): Void? = null

    override fun onDisconnected() {
        if (!isNoConnectionShown()) {
            showNoConnection()
        }
    }

    override fun onConnected() {
        if (isNoConnectionShown()) {
            hideNoConnection()
            // After a disconnect has been shown, reconnection clears the error and asks the
            // presenter to show the orders again.
            presenter.showOrders()
        }
    }

    override fun onError(e: Throwable): Boolean {
        return handleError(e)
    }

    /** The bundles tab follows the same rule as the bundles history item. */
    override fun areBundlesEnabled(): Boolean = canShowBundlesHistory()

    /** Only connection failures are worth another try; the no-connection screen shows meanwhile. */
    override fun shouldRetry(error: Throwable): Boolean = error is java.io.IOException

    /** The session is gone: the main screen takes the user to sign-in. */
    override fun onUnauthorized() {
        MainActivity.open(this)
        finish()
    }

    /** Tells the screen that opened this one that a bundle changed. */
    override fun onBundleUpdated() {
        setResult(RESULT_OK)
    }

    override fun openFinishOrder() {
        FinishOrderActivity.startForPendingState(this)
    }

    override fun onBackPressed() {
        // With no caller name, back opens the main screen but leaves this activity running; with a
        // name, each branch opens the matching screen and then finishes.
        if (!TextUtils.isEmpty(callerClassName)) {
            when (callerClassName) {
                "MainActivity",
                "InitialActivity" -> {
                    MainActivity.open(this)
                    finish()
                }
                "BundleSimpleStateActivity" -> {
                    openActiveBundleState()
                    finish()
                }
                "BundlesStatusActivity" -> {
                    openActiveBundles()
                    finish()
                }
                "SelectCrewActivity" -> {
                    // openActiveOrder may still fall back to the main screen when there is no
                    // unfinished order.
                    openActiveOrder()
                    finish()
                }
                else -> {
                    MainActivity.open(this)
                    finish()
                }
            }
        } else {
            MainActivity.open(this)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode the app's night mode follows the device both ways; DARK reacts only to
        // night-yes and WHITE only to night-no, each also setting the splash-shown flag.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else {
            if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        ApplicationProvider.getInstance().setSplashShown(true)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                }
            } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        ApplicationProvider.getInstance().setSplashShown(false)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
        }
        ThemeHelper.onThemeChanged()
        super.onConfigurationChanged(newConfig)

        // Rebuilds the activity after every configuration change it receives, so the chosen night
        // mode and theme take effect.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        findViews()
        injectDependencies()

        callerClassName = getCallerClassName()

        view.setupTopBar(topBarView, this, presenter.searchQuery)
        // The injected view becomes the content of the container found by findViews.
        setViewById(container.id, view as View)
        presenter.setListener(this@CurrentOrdersActivity)
        // The listener and the tab filter are set before the view is attached, and the list is
        // hidden before loadData starts.
        presenter.setOrderFilter(getDisplayType())
        presenter.attachView(view)
        presenter.hideOrders()
        presenter.loadData()
    }

    override fun onDestroy() {
        // The presenter drops the view before the activity's own teardown runs.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onFinish() {
        finish()
    }

    override fun onPause() {
        // Paired with registration in onResume, so connectivity callbacks arrive only between
        // resume and pause.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        navigateToSelf()
        registerConnectivityReceiver()
    }

    override fun call() {
        // The Callback entry point behaves exactly like a back press.
        onBackPressed()
    }

    companion object Launcher {
        @JvmStatic
        fun start(context: Context?, displayType: CurrentOrdersTab) = launch(context, displayType)

        @JvmStatic
        fun launch(context: Context?, displayType: CurrentOrdersTab) {
            context?.let {
                Intent(context, CurrentOrdersActivity::class.java).apply {
                    // The caller's simple class name is what onBackPressed matches against, such
                    // as "MainActivity"; a null context starts nothing.
                    putExtra("class_name", context.javaClass.simpleName)
                    // The tab travels as its enum ordinal and getDisplayType decodes it back.
                    putExtra("display_type", displayType.ordinal)
                }.let(it::startActivity)
            }
        }
    }
}
