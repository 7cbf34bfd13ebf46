/*
 * Hosts the order history flow for one start() call: either the orders list or, when opened for an
 * active order, straight to the order detail. onCreate reads the start flag, binds views and
 * injects the presenter and details view, then hands the presenter its listener, flag, first
 * screen, view and top bar before loading data. The presenter keeps the current OrderScreen, and
 * back presses walk that screen state one step at a time. A static close listener passed to
 * start() is called and cleared whenever the screen closes, so it fires at most once per start.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.activities.base.FilePickerBaseActivity
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import dialogs.FiscalOperationsDialog
import dialogs.OrderOptionsDialog
import app.di.BundlesSimpleHistoryComponent
import modules.BundlesSimpleHistoryModule
import alerts.AlertDialogs
import app.theme.ThemeHelper
import app.backpress.Callback
import app.bundles.OrderScreen
import screens.ScreenKeys

class BundlesSimpleHistoryActivity : FilePickerBaseActivity(), Callback,
    BundlesSimpleHistoryView.BundlesSimpleHistoryListener {
    /**
     * Set by injectDependencies; reading it before onCreate's injection step throws.
     */
    lateinit var presenter: BundlesSimpleHistoryView
    /**
     * Injected together with the presenter and cast to View when placed into the content
     * container.
     */
    lateinit var view: BundlesSimpleHistoryDetailsView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    private lateinit var feedbackBackground: View
    private lateinit var feedbackSendTitle: TextView
    private lateinit var feedbackSendMsg: TextView
    private lateinit var topBarShadowView: View
    private lateinit var feedbackSendBar: ProgressBar
    /**
     * True when start() was called with isActiveOrder; it picks the first screen, the back-press
     * rules, the close path and whether onDestroy releases the presenter.
     */
    private var startMode = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_orders_history)
        // Read first because the first screen and presenter setup below depend on it.
        startMode = readStartMode()
        bindViews()
        injectDependencies()
        showInContainer(container.id, view as View)
        presenter.setListener(this)
        presenter.setStartMode(startMode)
        // Example: start(ctx, true, l) opens on ORDER_DETAIL, while start(ctx, false, l) opens on
        // ORDERS_LIST.
        if (startMode) {
            presenter.setCurrentScreen(OrderScreen.ORDER_DETAIL)
        } else {
            presenter.setCurrentScreen(OrderScreen.ORDERS_LIST)
        }
        presenter.setView(view)
        presenter.bindTopBar(topBarView, this)
        presenter.onViewCreated()
        // Runs last, after the presenter has its view, screen and top bar.
        presenter.loadData()
    }

    override fun onResume() {
        super.onResume()
        trackScreen()
        // Paired with the unregister call in onPause, so each resume and pause stays balanced.
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onDestroy() {
        // Only list mode releases the presenter and clears Glide's memory cache; start mode skips
        // both.
        if (!startMode) {
            presenter.release()
            Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night flag both ways; DARK only reacts when night turns on and
        // WHITE only when it turns off, and each of those also stores the dark-theme flag.
        // Example: DARK with the system switching to day changes no night mode, yet the screen is
        // still recreated.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE &&
            (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
        ) {
            ApplicationProvider.getInstance().setDarkThemeEnabled(false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Both resets run before recreate(), for every configuration change that reaches this
        // method, not only night-mode changes.
        OrdersHistoryAddressView.resetDrawables()
        ThemeHelper.reset()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onBackPressed() {
        // Start mode: every sub-screen goes straight back to detail, and a press on detail or any
        // other screen leaves for the main screen.
        if (startMode) {
            when (presenter.getCurrentScreen()) {
                OrderScreen.ORDER_TRACK,
                OrderScreen.ORDER_FEEDBACK,
                OrderScreen.ORDER_CHAT_MAP,
                OrderScreen.ORDER_COMMENT,
                OrderScreen.ORDER_CHAT -> {
                    presenter.setCurrentScreen(OrderScreen.ORDER_DETAIL)
                    presenter.showCurrentScreen()
                }
                else -> {
                    closeAndReturnToMain()
                    finish()
                    closeListener?.onDone()
                    closeListener = null
                }
            }
        } else {
            // List mode steps back one level: chat map to chat, comment to feedback, track, chat
            // and feedback to detail, detail to list, list closes. Example: from ORDER_COMMENT the
            // first two presses reach ORDER_DETAIL, the third ORDERS_LIST and the fourth finishes.
            when (presenter.getCurrentScreen()) {
                OrderScreen.ORDER_TRACK,
                OrderScreen.ORDER_CHAT -> {
                    presenter.setCurrentScreen(OrderScreen.ORDER_DETAIL)
                    presenter.showCurrentScreen()
                }
                OrderScreen.ORDER_FEEDBACK -> {
                    presenter.setCurrentScreen(OrderScreen.ORDER_DETAIL)
                    presenter.showCurrentScreen()
                    // Only leaving feedback for detail tells the presenter; going from comment
                    // back to feedback does not.
                    presenter.onFeedbackClosed()
                }
                OrderScreen.ORDER_CHAT_MAP -> {
                    presenter.setCurrentScreen(OrderScreen.ORDER_CHAT)
                    presenter.showCurrentScreen()
                }
                OrderScreen.ORDER_COMMENT -> {
                    presenter.setCurrentScreen(OrderScreen.ORDER_FEEDBACK)
                    presenter.showCurrentScreen()
                }
                OrderScreen.ORDERS_LIST -> {
                    finish()
                    closeListener?.onDone()
                    closeListener = null
                }
                OrderScreen.ORDER_DETAIL -> {
                    // An overlay on the detail screen takes the press before the list is shown.
                    if (presenter.isOverlayShown()) {
                        presenter.hideOverlay()
                    } else {
                        presenter.setCurrentScreen(OrderScreen.ORDERS_LIST)
                        presenter.showCurrentScreen()
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onHideKeyboard(view: View) {
        handleKeyboardHidden(view)
    }

    override fun onShowKeyboard(view: View) {
        // Hiding is handled at once, but showing waits 500 ms on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ handleKeyboardShown(view) }, 500L)
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    private fun readStartMode(): Boolean {
        // A missing intent, missing extras or absent key all give false, so the screen opens in
        // list mode.
        return intent?.extras?.getBoolean(START_MODE) ?: false
    }

    private fun trackScreen() {
        // Called from onResume, so every return to the foreground is tracked again.
        presenter.getAnalytics().trackScreen(
            this,
            ScreenKeys.BUNDLES_SIMPLE_HISTORY,
            BundlesSimpleHistoryActivity::class.java,
            Bundle()
        )
    }

    /**
     * The listener is called and cleared before the main screen is launched and this one finishes.
     */
    override fun closeAndReturnToMain() {
        closeListener?.onDone()
        closeListener = null
        MainActivity.launch(this)
        finish()
    }

    override fun onConnected() {
        // onOnline runs only when isOffline() reports false, and onOffline only
        // when it reports true.
        if (!isOffline()) {
            onOnline()
        }
    }

    override fun onDisconnected() {
        if (isOffline()) {
            onOffline()
        }
    }

    /**
     * A null item is ignored; the options dialog reports back through the presenter's listener.
     */
    override fun onItemClick(item: OrdersHistoryItem?) {
        if (item != null) {
            val dialog = OrderOptionsDialog()
            dialog.setOrder(item)
            dialog.setListener(presenter.getOptionsListener())
            dialog.show(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        }
    }

    /**
     * Texts are set again on each show; hideFeedbackProgress hides the same four views.
     */
    override fun showFeedbackProgress() {
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun hideFeedbackProgress() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    /**
     * The positive button moves to the comment screen just as onConfirm does; the negative one
     * only dismisses.
     */
    override fun showCommentDialog() {
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.negative_feedback_comment_dialog_msg)
            .setPositiveButton(R.string.set_comment) {
                presenter.setCurrentScreen(OrderScreen.ORDER_COMMENT)
                presenter.showCurrentScreen()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Not cancelable, so the dialog closes only through retry, which resends the feedback, or
     * dismiss.
     */
    override fun showFeedbackSendError() {
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.feedback_send_failure_msg)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) { presenter.resendFeedback() }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Always null.
     */
    override fun getPaymentOptionsCallback(): Void? = null

    /**
     * A null item shows nothing.
     */
    fun showFiscalOperations(item: OrdersHistoryItem?, listener: FiscalOperationsDialog.RatingListener?) {
        if (item != null) {
            FiscalOperationsDialog(listener, item)
                .show(supportFragmentManager, "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }
    }

    override fun getTopBarShadowView(): View = topBarShadowView

    override fun onFilesPicked(images: List<*>) {
        presenter.onFilesPicked(images)
    }

    override fun onCloseRequested() {
        handleCloseRequest()
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * A non-empty path opens the photo viewer; a null or empty path opens the orders history in
     * list mode, whose finish is forwarded to closeListener by ExitCallback.
     */
    override fun showPhoto(path: String?, shouldHide: Boolean, closeListener: CloseListener?) {
        if (!path.isNullOrEmpty()) {
            PhotoViewerActivity.start(this, null, path)
        } else {
            openOrdersHistory(false, ExitCallback(closeListener))
        }
    }

    /**
     * Clears the static listener before finishing, so a later close path finds nothing to call.
     */
    override fun onCloseListenerFinish() {
        closeListener?.onDone()
        closeListener = null
        finish()
    }

    // What the list and the detail views report to the screen.
    override fun onBackClick() = onBackPressed()

    /**
     * Shares the close path with onCloseListenerFinish: the listener is called once and the screen
     * finishes.
     */
    override fun onDone() = onCloseListenerFinish()

    /**
     * Cancel only hides the overlay and leaves the current screen as it is.
     */
    override fun onCancel() = presenter.hideOverlay()

    /** The client agreed to write a comment to the rating. */
    override fun onConfirm() {
        presenter.setCurrentScreen(OrderScreen.ORDER_COMMENT)
        presenter.showCurrentScreen()
    }

    override fun onSend() = presenter.resendFeedback()

    override fun onRetry() = presenter.loadData()

    override fun onRateClick(item: OrdersHistoryItem?, ratingListener: FiscalOperationsDialog.RatingListener?) =
        showFiscalOperations(item, ratingListener)

    override fun onRefresh() = presenter.refresh()

    override fun onOpenMediaViewer(path: String?, deleteOnClose: Boolean, closeListener: CloseListener?) =
        showPhoto(path, deleteOnClose, closeListener)

    /**
     * The window's decor root, not this activity's content view.
     */
    override fun getRootView(): View = window.decorView.rootView

    private fun handleKeyboardHidden(view: View) = hideKeyboard(view)

    private fun handleKeyboardShown(view: View) = showKeyboard(view)

    /** Closing leaves for the main screen when the screen was opened for an active order. */
    private fun handleCloseRequest() {
        if (startMode) closeAndReturnToMain() else onCloseListenerFinish()
    }

    /**
     * Opens the separate orders-history screen; startMode here is this parameter, not the field.
     */
    private fun openOrdersHistory(startMode: Boolean, listener: OrdersHistoryActivity.FinishListener?) =
        OrdersHistoryActivity.start(this, startMode, listener)

    /**
     * Fills the lateinit presenter and view; it must run before any use of either. Each call
     * builds a new component around this activity.
     */
    fun injectDependencies() {
        BundlesSimpleHistoryComponent.builder()
            .bundlesSimpleHistoryModule(BundlesSimpleHistoryModule(this))
            .build()
            .inject(this)
    }

    /**
     * Narrows BaseActivity.Callback to the onDone that the close paths call.
     */
    interface CloseListener : BaseActivity.Callback {
        override fun onDone()
    }

    companion object {
        private const val START_MODE = "START_MODE"
        /**
         * Static, so it outlives the instance and survives recreate(); a second start() replaces
         * the earlier listener.
         */
        private var closeListener: CloseListener? = null

        @JvmStatic
        fun start(context: Context?, isActiveOrder: Boolean, listener: CloseListener?) {
            // A null context starts nothing and leaves the stored listener unchanged.
            if (context != null) {
                val intent = Intent(context, BundlesSimpleHistoryActivity::class.java)
                intent.putExtra(START_MODE, isActiveOrder)
                // Stored before startActivity so it is in place when the new screen's close paths
                // run.
                closeListener = listener
                context.startActivity(intent)
            }
        }
    }
}
