/*
 * Drives a multi-screen order history: a list of orders and, per order, detail, chat, chat map,
 * feedback, tips, comment and track screens. The current screen is held by the injected presenter
 * as a filter. onCreate reads a boolean extra, binds views and injects dependencies, then picks
 * the first screen and starts loading. Back presses walk that filter back through the screens
 * instead of leaving at once. The activity serves as the presenter's callback target, showing
 * dialogs, launching other activities, starting Google Pay and passing results back from
 * onActivityResult.
 */
package com.zenrenix.taxophone.ui.orders_history

import alerts.AlertDialogs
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
import app.backpress.Callback
import com.bumptech.glide.Glide
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity
import com.zenrenix.taxophone.utils.PaymentUtils
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.activities.base.FilePickerBaseActivity
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.OrdersHistoryComponent
import dialogs.FiscalOperationsDialog
import dialogs.OrderOptionsDialog
import logging.ErrorLogger
import modules.OrdersHistoryModule
import screens.ScreenKeys
import app.bundles.OrderScreen
import app.theme.ThemeHelper

class OrdersHistoryActivity : FilePickerBaseActivity(), Callback, OrdersHistoryView.Callbacks {

    /**
     * Decides the first screen (ORDER_DETAIL when true, ORDERS_LIST when false), which
     * back-navigation table is used, and whether onDestroy calls loadNextPage and clears Glide
     * memory.
     */
    private var startMode: Boolean = false

    /**
     * presenter and view are filled by the injector in initDependencies; touching either before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: OrdersHistoryView
    lateinit var view: OrderDetailsView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var topBarShadowView: View

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. The four
     * feedback views found here are later shown together by showFeedbackSendProgress and hidden
     * together by onClose.
     */
    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    private fun scrollToView(view: View) {
        this.showKeyboard(view)
    }

    /**
     * Runs on every onResume and passes the ORDERS_HISTORY key with an empty Bundle to the
     * presenter's navigator.
     */
    private fun openNextScreen() {
        presenter.getPresenter().navigateTo(this, ScreenKeys.ORDERS_HISTORY, OrdersHistoryActivity::class.java, Bundle())
    }

    /**
     * Builds the component around a module bound to this activity and injects its fields; onCreate
     * calls this before any use of presenter or view.
     */
    fun initDependencies() {
        val activity = this
        val injector = OrdersHistoryComponent.builder().module(OrdersHistoryModule(activity)).build()
        injector.inject(activity)
    }

    /**
     * Returns false when the intent or its extras are missing; Bundle.getBoolean also yields false
     * for an absent key, so only an explicit true enables start mode.
     */
    private fun readStartMode(): Boolean {
        val intent = this.getIntent()
        if (intent != null) {
            val extras = this.getIntent().getExtras()
            if (extras != null) {
                return extras.getBoolean(START_MODE)
            }
        }
        return false
    }

    private fun onRetryClicked() {
        presenter.showError()
    }

    /**
     * Every screen switch in this class follows the same pair of calls: set the filter, then
     * showEmptyState.
     */
    private fun openCommentScreen() {
        presenter.setFilter(OrderScreen.ORDER_COMMENT)
        presenter.showEmptyState()
    }

    /**
     * Checks isOnline again at call time, so a disconnect event while still online shows nothing.
     */
    override fun onDisconnected() {
        if (!this.isOnline()) {
            this.showOfflineState()
        }
    }

    private fun showOfflineState() {
        view.showSnackbar(getString(R.string.no_internet_connection))
    }

    /** The list is loaded again from its first page. */
    private fun reloadOnline() {
        presenter.refresh()
    }

    /**
     * Makes the same refresh call as reloadOnline; reached through onRefresh.
     */
    private fun reloadScreen() {
        presenter.refresh()
    }

    /**
     * A null item is ignored. The dialog gets the item, an enabled flag taken from isRefreshing,
     * and the paging state, and is shown under the tag that getPagingState later looks up.
     */
    override fun onItemClick(item: OrdersHistoryItem?) {
        if (item == null) {
            return
        } else {
            val fragment = OrderOptionsDialog()
            fragment.setItem(item)
            fragment.setEnabled(presenter.isRefreshing())
            fragment.setPagingState(presenter.getPagingState())
            fragment.show(getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
            return
        }
    }

    override fun onConnected() {
        if (this.isOnline()) {
            this.reloadOnline()
        }
    }

    /**
     * Shows the overlay with fixed title and message texts; onClose hides these same four views
     * again.
     */
    fun showFeedbackSendProgress() {
        this.feedbackBackground.setVisibility(View.VISIBLE)
        this.feedbackSendTitle.setText(R.string.feedback_send_title)
        this.feedbackSendMsg.setText(R.string.feedback_send_msg)
        this.feedbackSendBar.setVisibility(View.VISIBLE)
        this.feedbackSendTitle.setVisibility(View.VISIBLE)
        this.feedbackSendMsg.setVisibility(View.VISIBLE)
    }

    override fun showFailure(error: Throwable?, callback: BaseActivity.Callback?) {
        // An error the base takes (sign-in, auth) gets its own dialog; any other gets the plain
        // error alert. The callback runs once the user is done with it.
        if (error != null && !handleError(error)) {
            callback?.onDone()
            return
        }
        // The alert cannot be cancelled, so the callback runs only when its single button is
        // pressed.
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.error_dialog_service_temporarily_unavailable_msg)
            .setPositiveButton(R.string.app_error_dialog_btn) { callback?.onDone() }
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    override fun onBack() {
        onBackPressed()
    }

    /**
     * The root view handed to the base is the top bar shadow view, not the content container.
     */
    override fun getRootView(): View {
        return this.topBarShadowView
    }

    override fun onFilesPicked(list: List<*>) {
        presenter.setItems(list)
    }

    /**
     * Notifies the listener once and clears it so no later exit path calls it again, then opens
     * MainActivity and finishes this screen.
     */
    override fun onRetry() {
        finishListener?.onDone()
        finishListener = null
        MainActivity.open(this)
        finish()
    }

    /**
     * Returns the options dialog currently attached under the tag used in onItemClick, or null
     * when none is attached or the fragment is another type.
     */
    override fun getPagingState(): OrderOptionsDialog? {
        val fm = getSupportFragmentManager()
        val f = fm.findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        return if (f != null && f is OrderOptionsDialog) f else null
    }

    override fun getPaymentOptionsCallback(): Void? {
        return null
    }

    override fun setCallBackListener(listener: PhoneCallBackWaitDialog.Listener) {
        this.showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, listener)
    }

    /**
     * The payment task is resolved with request code 47; its result comes back through
     * onActivityResult.
     */
    override fun requestPayment(request: PaymentDataRequest, paymentsClient: PaymentsClient) {
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, 47)
    }

    override fun onRefresh() {
        this.reloadScreen()
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * A null item shows nothing.
     */
    override fun onRate(item: OrdersHistoryItem?, listener: FiscalOperationsDialog.Listener?) {
        if (item != null) {
            val dialog = FiscalOperationsDialog(listener, item)
            dialog.show(this.getSupportFragmentManager(), "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }
    }

    override fun onFilterChanged(message: String?) {
        AddCardActivity.Companion.start(this, message)
    }

    /**
     * Leaves the activity the same way onRetry does, but without opening MainActivity.
     */
    override fun onLoadMore() {
        finishListener?.onDone()
        finishListener = null
        finish()
    }

    override fun onOpenMediaViewer(mediaId: String?, isFree: Boolean, listener: FinishListener?) {
        // A non-empty media id opens the viewer; a null or empty one opens the file picker with
        // false and the given listener.
        if (mediaId != null && mediaId.isNotEmpty()) {
            PhotoViewerActivity.Launcher.start(this, null, mediaId)
        } else {
            this.launchPicker(false, listener)
        }
    }

    override fun onFilterCleared() {
        // The positive button switches to the comment screen; the negative one only dismisses.
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.negative_feedback_comment_dialog_msg)
            .setPositiveButton(R.string.set_comment) { this.openCommentScreen() }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    override fun onOpenUrl(url: String?, loggingProvider: ErrorLogger) {
        // A null or empty url is ignored.
        if (url != null && url.isNotEmpty()) {
            UrlOpener.openResolvableIntent(this, url, loggingProvider)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled; cancelled or failed results fall through.
        if (resultCode == RESULT_OK) {
            // 47 is the request code used for the Google Pay payment data request
            if (requestCode == 47) {
                if (data == null) {
                    return
                }

                // The data is passed on only when a PaymentData is present and yields a non-empty
                // token; otherwise it is dropped without notice.
                val paymentData: PaymentData? = PaymentData.getFromIntent(data)
                val token: String? = PaymentUtils.toPaymentToken(paymentData)
                if (paymentData != null && token != null && token.isNotEmpty()) {
                    this.presenter.onPaymentData(token, paymentData)
                }
            } else if (requestCode == AddCardActivity.REQUEST_CODE) {
                // Returning successfully from AddCardActivity only hides the presenter's progress.
                this.presenter.hideProgress()
            }
        }
    }

    override fun onBackPressed() {
        // In start mode every sub-screen returns straight to ORDER_DETAIL, and back from
        // ORDER_DETAIL leaves the activity. For example, ORDER_CHAT_MAP takes one press to reach
        // detail in start mode, but in normal mode goes CHAT_MAP to CHAT to DETAIL to LIST before
        // the next press exits.
        if (this.startMode) {
            when (presenter.getFilter()) {
                OrderScreen.ORDER_TRACK, OrderScreen.ORDER_FEEDBACK, OrderScreen.ORDER_CHAT_MAP, OrderScreen.ORDER_COMMENT, OrderScreen.ORDER_CHAT, OrderScreen.ORDER_TIPS -> {
                    presenter.setFilter(OrderScreen.ORDER_DETAIL)
                    presenter.showEmptyState()
                }

                else -> {
                    // The listener is notified after super.onBackPressed and then cleared, so it
                    // fires once.
                    super.onBackPressed()
                    finishListener?.onDone()
                    finishListener = null
                }
            }
        } else {
            // Filters not listed below fall into the empty else branch, so back does nothing
            // there.
            when (presenter.getFilter()) {
                OrderScreen.ORDERS_LIST -> {
                    super.onBackPressed()
                    finishListener?.onDone()
                    finishListener = null
                }

                OrderScreen.ORDER_DETAIL -> {
                    // On an empty detail screen, back refreshes instead of moving to the list.
                    if (this.presenter.isEmpty()) {
                        this.presenter.refresh()
                    } else {
                        presenter.setFilter(OrderScreen.ORDERS_LIST)
                        presenter.showEmptyState()
                    }
                }

                OrderScreen.ORDER_FEEDBACK -> {
                    presenter.setFilter(OrderScreen.ORDER_DETAIL)
                    presenter.showEmptyState()
                    // Feedback is the only screen whose back step also calls clearFilter after
                    // switching.
                    presenter.clearFilter()
                }

                OrderScreen.ORDER_CHAT -> {
                    presenter.setFilter(OrderScreen.ORDER_DETAIL)
                    presenter.showEmptyState()
                }

                OrderScreen.ORDER_TIPS -> {
                    presenter.setFilter(OrderScreen.ORDER_FEEDBACK)
                    presenter.showEmptyState()
                }

                OrderScreen.ORDER_COMMENT -> {
                    presenter.setFilter(OrderScreen.ORDER_FEEDBACK)
                    presenter.showEmptyState()
                }

                OrderScreen.ORDER_TRACK -> {
                    presenter.setFilter(OrderScreen.ORDER_DETAIL)
                    presenter.showEmptyState()
                }

                OrderScreen.ORDER_CHAT_MAP -> {
                    presenter.setFilter(OrderScreen.ORDER_CHAT)
                    presenter.showEmptyState()
                }

                else -> {
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode, the masked uiMode value 16 sets default night mode 1 and 32 sets 2; any
        // other value changes nothing. DARK mode reacts only to 32 and also marks the splash
        // shown, while WHITE mode reacts only to 16 and marks it not shown.
        if (ApplicationProvider.instance.getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and 48) {
                16 -> {
                    AppCompatDelegate.setDefaultNightMode(1)
                }

                32 -> {
                    AppCompatDelegate.setDefaultNightMode(2)
                }
            }
        } else if (ApplicationProvider.instance.getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode and 48) == 32) {
                ApplicationProvider.instance.setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(2)
            }
        } else if (ApplicationProvider.instance.getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode and 48) == 16) {
                ApplicationProvider.instance.setSplashShown(false)
                AppCompatDelegate.setDefaultNightMode(1)
            }
        }

        // Whichever branch ran, drawables are reset, the theme is applied and the activity is
        // recreated on every configuration change that reaches this method.
        OrdersHistoryAddressView.resetDrawables()
        ThemeHelper.applyTheme()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the layout must exist before initViews, injection before setViewById uses
        // the injected view, and the filter must be set before loadData.
        setContentView(R.layout.activity_orders_history)
        startMode = readStartMode()
        initViews()
        initDependencies()
        setViewById(container.getId(), view as View)
        presenter.setCallbacks(this)
        // Refreshing is switched on only in start mode.
        presenter.setRefreshing(startMode)
        if (startMode) {
            presenter.setFilter(OrderScreen.ORDER_DETAIL)
        } else {
            presenter.setFilter(OrderScreen.ORDERS_LIST)
        }
        presenter.setOrderDetailsView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.showProgress()
        presenter.loadData()
    }

    override fun onDestroy() {
        // Only in list mode does destruction call loadNextPage and clear Glide's memory, both
        // before super.onDestroy.
        if (!startMode) {
            presenter.loadNextPage()
            Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    override fun onHideKeyboard(view: View) {
        this.hideKeyboard(view)
    }

    override fun onPause() {
        // Paired with registerConnectivityReceiver in onResume.
        this.unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Progress is hidden on resume when a filter is active; openNextScreen then runs on every
        // resume.
        if (presenter.isFilterActive()) {
            presenter.hideProgress()
        }
        this.openNextScreen()
        this.registerConnectivityReceiver()
    }

    override fun onShowKeyboard(view: View) {
        // Waits 500 ms on the main looper before showing the keyboard for the view.
        Handler(Looper.getMainLooper()).postDelayed({ this.scrollToView(view) }, 500L)
    }

    override fun onSearch() {
        // The positive button calls onRetryClicked, which only asks the presenter to show its
        // error.
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.feedback_send_failure_msg)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) { this.onRetryClicked() }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    override fun onClose() {
        this.feedbackBackground.setVisibility(View.GONE)
        this.feedbackSendBar.setVisibility(View.GONE)
        this.feedbackSendTitle.setVisibility(View.GONE)
        this.feedbackSendMsg.setVisibility(View.GONE)
    }

    companion object {
        private const val START_MODE = "START_MODE"
        /**
         * Held in the companion, so it is shared by all instances; each start() call replaces it,
         * and the exit paths clear it after onDone.
         */
        private var finishListener: FinishListener? = null

        @JvmStatic
        fun start(context: Context?, startMode: Boolean = false, listener: FinishListener? = null) {
            if (context != null) {
                val starter = Intent(context, OrdersHistoryActivity::class.java)
                starter.putExtra("START_MODE", startMode)
                finishListener = listener
                context.startActivity(starter)
            }
        }
    }

    /**
     * Restates onDone from BaseActivity.Callback so a listener can be passed where either type is
     * expected.
     */
    interface FinishListener : BaseActivity.Callback {
        override fun onDone()
    }
}
