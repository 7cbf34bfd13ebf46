/*
 * Runs a payment-card screen for an order at one of three stages. It wires an injected presenter
 * (typed FundsFillingView) to an injected view and answers the presenter's callbacks. A static
 * launch method records the stage, a completion callback and whether to return to the main screen.
 * onCreate then passes these to the presenter before load, showCardForm and hideKeyboard run.
 * Google Pay and add-card results return through onActivityResult. Leaving through back or
 * onFinish runs the stored callback, clears it, and may start another screen.
 */
package com.zenrenix.taxophone.ui.solrevio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout

import app.backpress.Callback
import app.di.FundsFillingActivityComponent
import app.di2.FundsFillingModule
import app.solrevio.FundsFillingView2
import app.solrevio.GooglePayFinishActivity
import com.google.android.gms.wallet.PaymentData
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import javax.inject.Inject
import screens.ScreenKeys
import app.theme.ThemeHelper

class FundsFillingActivity : GooglePayFinishActivity(), Callback, FundsFillingView.Callbacks {

    /**
     * Nullable and set only in initViews; onStageChanged uses it as the anchor for
     * showMessageResource.
     */
    private var screenRoot: ConstraintLayout? = null
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var shadow: View
    lateinit var progress: ProgressBar
    lateinit var waitMsg: TextView
    @Inject
    lateinit var presenter: FundsFillingView
    @Inject
    lateinit var view: FundsFillingView2

    /**
     * Launch state lives in static fields, not in Intent extras, so the most recent launch call
     * overrides earlier ones. Every launch call sets returnToMain, so no earlier launch carries
     * its value over.
     */
    companion object {
        /**
         * Invoked by both onBackPressed and onFinish, then set to null, so a stored callback runs
         * at most once until the next launch call replaces it.
         */
        private var finishCallback: BaseActivity.Callback? = null
        private var returnToMain = false
        /**
         * Null until some launch method runs; it is passed unchanged to setOrderStage, and
         * ORDER_EDIT makes onFinish open SelectCrewActivity.
         */
        private var orderMode: FundsFillingView.OrderStage? = null

        @JvmStatic
        fun launchUncreatedOrder(context: Context?, callback: BaseActivity.Callback?) {
            // A null context returns before any static field is written, so the previous launch's
            // values stay in place.
            if (context == null) return
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingView.OrderStage.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchCreatedOrder(context: Context?, callback: BaseActivity.Callback?) {
            if (context == null) return
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingView.OrderStage.CREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchOrderEdit(context: Context?, callback: BaseActivity.Callback?) {
            if (context == null) return
            returnToMain = false
            finishCallback = callback
            orderMode = FundsFillingView.OrderStage.ORDER_EDIT
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchUncreatedOrderReturnToMain(context: Context?, callback: BaseActivity.Callback?) {
            if (context == null) return
            // This is the only launch variant that sets returnToMain to true, which makes both
            // onBackPressed and onFinish start MainActivity.
            returnToMain = true
            finishCallback = callback
            orderMode = FundsFillingView.OrderStage.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * findViewById searches the layout set by setContentView, so this must run after it; onCreate
     * calls it before view.setupTopBar reads topBarView.
     */
    private fun initViews() {
        screenRoot = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        shadow = findViewById(R.id.solrevio_shadow)
        progress = findViewById(R.id.solrevio_transfer_progress)
        waitMsg = findViewById(R.id.solrevio_transfer_progress_msg)
    }

    /**
     * A null intent does nothing. Missing PaymentData or an empty or null token hides the card
     * form. Otherwise the token is stored on presenter.topBar.paymentInfo before showGpayCard
     * shows the parsed card.
     */
    private fun handlePaymentResult(data: Intent?) {
        data?.let {
            val paymentData = PaymentData.getFromIntent(it)
            val rawResponse = parsePaymentToken(paymentData)
            if (paymentData != null && rawResponse != null && rawResponse.isNotEmpty()) {
                val cardInfo = parseCardInfo(paymentData)
                presenter.topBar.paymentInfo.setgPayToken(rawResponse)
                presenter.showGpayCard(cardInfo)
            } else {
                presenter.hideCardForm()
            }
        }
    }

    override fun getPaymentOptionsCallback(): Void? =
        null

    /**
     * Google Pay is requested only when the top bar reports it available; otherwise adding a card
     * triggers nothing here.
     */
    override fun onCardAdded() {
        if (presenter.topBar.isGooglePayAvailable) {
            requestPayment()
        }
    }

    /**
     * A null or empty message opens the add-card screen without a message argument.
     */
    override fun onMessage(message: String?) {
        if (message.isNullOrEmpty()) {
            AddCardActivity.start(this)
        } else {
            AddCardActivity.start(this, message)
        }
    }

    override fun injectDependencies() {
        FundsFillingActivityComponent.builder()
            .fundsFillingModule(FundsFillingModule(this))
            .build()
            .inject(this)
    }

    private fun navigateForward() {
        // Called on every onResume, each time with a fresh empty Bundle.
        presenter.router.navigate(this, ScreenKeys.SOLREVIO, FundsFillingActivity::class.java, Bundle())
    }

    override fun showFailure(error: Throwable?, callback: BaseActivity.Callback?) {
        super.showError(error, callback)
    }

    override fun onBack() {
        super.onHide()
    }

    /**
     * The integer stage goes straight to showMessageResource as its resource argument, shown on
     * screenRoot.
     */
    override fun onStageChanged(stage: Int) {
        showMessageResource(screenRoot, stage, false)
    }

    override fun onSumAccepted() {
        snackbar?.dismiss()
    }

    /**
     * Routes the back-press Callback through onBackPressed, so it gets the same callback and
     * return-to-main handling.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onCardSelected(card: CommonCard?) {
        // Callers must pass a CardForGate or null; any other CommonCard makes this cast throw.
        val cardForGate = card as CardForGate?
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            val link = cardForGate.authorizationPath
            // The external link opens only when needToOpenSBOL is true and the path is non-empty;
            // every other case, including a null card, opens the add-card screen with a possibly
            // null path.
            if (link != null && link.isNotEmpty()) {
                UrlOpener.openResolvableIntent(this, cardForGate.authorizationPath!!, presenter.paymentInfo)
                return
            }
        }
        AddCardActivity.start(this, cardForGate?.authorizationPath)
    }

    override fun onGooglePayReady() {
        presenter.showProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled Google Pay or add-card result leaves the
        // screen unchanged.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                // payment data returned by Google Pay
                42 -> handlePaymentResult(data)
                // After a card is added, the presenter reloads the card list.
                AddCardActivity.REQUEST_CODE -> presenter.reloadCards()
                else -> {
                }
            }
        }
    }

    override fun onBackPressed() {
        // The callback runs before MainActivity starts and before super.onBackPressed, and it is
        // cleared so a later onFinish cannot run it again.
        finishCallback?.onDone()
        if (returnToMain) MainActivity.start(this)
        finishCallback = null
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With SYSTEM, the night mode follows the device, e.g. UI_MODE_NIGHT_YES gives
        // MODE_NIGHT_YES. DARK reacts only to a night-yes change and sets splashShown true; WHITE
        // reacts only to night-no and sets it false.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().splashShown = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().splashShown = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.applyTheme()

        super.onConfigurationChanged(newConfig)
        // recreate rebuilds the activity under the new mode; onCreate runs again and reads the
        // still-stored static orderMode.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solrevio)
        initViews()
        injectDependencies()
        // The view is set up and placed in the container before attachView, and the stage and
        // callbacks are set before load runs.
        view.setupTopBar(topBarView, this)
        view.showPaymentProgress(shadow, progress, waitMsg)
        setViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.setOrderStage(orderMode)
        presenter.setCallbacks(this)
        presenter.load()
        presenter.showCardForm()
        presenter.hideKeyboard()
    }

    override fun onDestroy() {
        // The presenter is destroyed before the superclass teardown.
        presenter.destroy()
        super.onDestroy()
        // The opened-from-order flag is checked after presenter.destroy(), and it is cleared so
        // the next screen does not repeat the reload.
        if (presenter.topBar.isOpenedFromOrder()) {
            presenter.reloadCards()
            presenter.topBar.setOpenedFromOrder(false)
        }
    }

    override fun onFinish() {
        finishCallback?.onDone()

        // returnToMain takes precedence over the stage. For example,
        // launchUncreatedOrderReturnToMain leads to MainActivity and launchOrderEdit leads to
        // SelectCrewActivity, while any other launch only finishes.
        if (returnToMain) {
            MainActivity.start(this)
        } else if (orderMode === FundsFillingView.OrderStage.ORDER_EDIT) {
            SelectCrewActivity.launch(this, null)
        }

        finishCallback = null
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Resetting both flags after reloadCards means the reload runs once per return, not on
        // every resume.
        if (presenter.topBar.isOpenedFromOrder() || presenter.topBar.isCardSelectionOpen()) {
            presenter.reloadCards()
            presenter.topBar.setOpenedFromOrder(false)
            presenter.topBar.setCardSelectionOpen(false)
        }
        // Runs on every resume, after the card reload check.
        navigateForward()
    }
}
