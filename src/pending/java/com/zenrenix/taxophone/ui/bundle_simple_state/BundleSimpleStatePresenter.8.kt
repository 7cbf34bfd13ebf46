package com.zenrenix.taxophone.ui.bundle_simple_state

import app.analytics.Analytics
import android.content.Context
import animation.AnimationController
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.ui.polls.PollsActivity
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import app.radius.TaxiCompanyRepository
import app.dialogs2.AttrErrorDialog
import errors.ProviderError
import app.dialogs.AccelerationHelper
import app.dialogs.DialogHelper
import app.dialogs.ScreenHeights
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import location.LocationProvider
import logging.ErrorLogger
import app.order.OrderFacade
import app.injection.SpecialOrderView.OrderMode
import app.polls.PollsRepository
import requirements.RequirementsManager
import settings.DebugSettings

class BundleSimpleStatePresenter : BundleSimpleStateView {

    private var view: BundleSimpleStateMapView? = null
    private var isDisplayed = false
    private var isWorkStarted = false

    private var loadSubscription: Disposable? = null
    private var crewSubscription: Disposable? = null
    private var combinedFlag: Boolean = false
    private var cachedOrderState: JaldaToOrderStatus? = null

    lateinit var analyticsProvider: Analytics
    lateinit var applicationProvider: ApplicationProvider
    lateinit var authProvider: TaxiCompanyRepository
    lateinit var crewDataProvider: RequirementsManager
    lateinit var mapStateHolder: DebugSettings
    lateinit var orderProvider: OrderFacade
    lateinit var addressProvider: LocationProvider

    private val context: Context
    private val disposables = CompositeDisposable()
    private val startTime: Long

    private val firstGroup = ArrayList<JaldaToOrder2>()
    private val busyCrews = ArrayList<JaldaToOrder2>()

    private var expandState: ExpandState? = null
    private var animationRunning = false
    private var expandLocked = false
    private var animated = false
    private val animationController: AnimationController
    private val controlsHeight: Int

    enum class ExpandState {
        UNKNOWN, EXPAND, SIMI_EXPAND, COLLAPSE, FULLY_COLLAPSE
    }

    /**
     * Key 0 holds firstGroup and key 1 holds busyCrews. An empty list gets no key, so callers must
     * handle missing keys. The values are the live lists, not copies.
     */
    private fun groupItemsByType(): HashMap<Int, ArrayList<JaldaToOrder2>> {
        val groups = HashMap<Int, ArrayList<JaldaToOrder2>>()
        if (firstGroup.isNotEmpty()) {
            groups[0] = firstGroup
        }
        if (busyCrews.isNotEmpty()) {
            groups[1] = busyCrews
        }
        return groups
    }

    private fun hasOrderRoute(): Boolean =
        getJaldaToManager().getCurrentOrder()?.route != null

    private fun hasActiveOrderRoute(): Boolean {
        val order = getJaldaToManager().getCurrentOrder()
        return order?.route != null && !order.isCompleted
    }

    private fun startExpandAnimation() {
        // Skips if an animation is running or the panel is already expanded. animationRunning is
        // cleared in collapseOrderView, from the completion callback.
        if (!animationRunning && expandState != ExpandState.EXPAND) {
            animationRunning = true

            val attachedAnimation = AnimationQueues.getBackgroundAnimation(this.view?.getTopView(), true, null)
            val mapAnimation = AnimationQueues.getContainerAnimation(
                this.view?.getAttachedView(),
                this.view?.getMainContainer(),
                ScreenHeights.getAvailableHeight(this.view?.getControlsHeight() ?: 0, context)
            ) { showAttachedView2(this) }

            animationController.start(mapAnimation, attachedAnimation) {
                collapseOrderView(this)
            }
        }
    }

    private fun isPaymentRequired(): Boolean =
        AccelerationHelper.isPaymentRequired(getJaldaToManager().getCurrentOrder())

    /**
     * Returns true only for errors not handled here, telling the caller to log them. Provider and
     * unauthorized errors update the UI and are not logged.
     */
    private fun handleOrderError2(e: Throwable): Boolean =
        when (e) {
            is ProviderError -> {
                getListener()?.hideLoading()
                false
            }
            is AuthErrors.UnauthorizedException -> {
                getListener()?.onAuthRequired()
                getListener()?.refreshState()
                false
            }
            else -> true
        }

    private fun getOrderCrewList(): ArrayList<*> {
        // A null result becomes an empty list. A non-null result is copied, so callers never share
        // the provider's list.
        val crews = getCrewsProvider().getCrews(true)
        return if (crews != null) ArrayList(crews) else ArrayList<Any?>()
    }

    private fun isDisplayModeAllowed(): Boolean =
        when (this.view?.getDisplayMode() ?: OrderMode.NONE) {
            OrderMode.ATTRS_INFO,
            OrderMode.SELECT_ADDR_FROM_LIST,
            OrderMode.PARTNER_INFO,
            OrderMode.CREW_TYPE_SELECT,
            OrderMode.COMMENT_INFO,
            OrderMode.ORDER_DETAIL,
            OrderMode.SELECT_ADDR_ON_MAP,
            OrderMode.CANCEL_REASONS -> true
            // Crew selection is allowed only while there is a current order.
            OrderMode.CREW_SELECT -> getJaldaToManager().getCurrentOrder() != null
            else -> false
        }

    private fun loadRouteSingle(): Single<*> {
        // With a current order only its bundle is loaded by id; otherwise all special bundles are
        // loaded.
        return if (getJaldaToManager().getCurrentOrder() != null) {
            getJaldaToManager().loadBundleByIdAsync(getJaldaToManager().getCurrentOrder()!!.id)!!
        } else {
            getJaldaToManager().loadSpecialBundlesAsync()!!
        }
    }

    private fun hasCancelReason(): Boolean {
        // When a reason is not required this always returns true. When it is required, the order
        // must have a non-null, non-empty reason.
        if (getSettingsProvider().isCancelReasonRequired()) {
            if (getJaldaToManager().getCurrentOrder()?.cancelReason != null) {
                val order = getJaldaToManager().getCurrentOrder()
                if (order != null) {
                    val reason = order.cancelReason
                    if (reason != null && !reason.isEmpty) {
                        return true
                    }
                }
            }
            return false
        }
        return true
    }

    private fun hasNoDriver(): Boolean =
        getJaldaToManager().getCurrentOrder()?.driver == null

    private fun subscribeToOrderUpdates() {
        // Only one order-state stream may exist. The field is never set back to null here, so
        // after the first call this method does nothing.
        if (loadSubscription != null) return

        // The isDisplayed filter runs before the debounce, so states that arrive while hidden are
        // dropped rather than delayed. The debounce then passes only the last state after 3000 ms
        // with no newer one.
        loadSubscription = getJaldaToManager().loadOrderStatesAsync()
            .subscribeOn(Schedulers.io())
            .compose { flowable ->
                flowable.filter { isDisplayed }
                    .debounce(3000L, TimeUnit.MILLISECONDS)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { order ->
                if (order.isPollAvailable) {
                    // Polls open for every state that passes the debounce with isPollAvailable
                    // set. The callback marks the polls as not loaded.
                    PollsActivity.openPolls(
                        context,
                        { PollsRepository.getInstance().setPollsLoaded(false) },
                        null
                    )
                }
                // The time shown is arrival plus delay; for example 7 + 3 gives 10 minutes.
                getListener()?.setTimeLeft(order.arrivalMinutes + order.delayMinutes)
                applyOrder(JaldaToState.fromOrderState(order.state), order)
            }
            .subscribeOn(Schedulers.io())
            .filter { isWorkStarted }
            .flatMapSingle { getOrderInteractor().update().subscribeOn(Schedulers.io()) }
            .doOnError { error ->
                if (error is AuthErrors.UnauthorizedException) {
                    getListener()?.onAuthRequired()
                    getListener()?.refreshState()
                } else {
                    val message: CharSequence? = error.message
                    if (!message.isNullOrEmpty()) {
                        try {
                            // The message must be a plain integer such as "104". Any other text
                            // throws NumberFormatException, which is logged and otherwise ignored.
                            val code = error.message?.toInt() ?: 0
                            // Error code 104 shows the aborted-order dialog only while it is not shown yet
                            if (code == 104 && !expandLocked) {
                                // Set before the dialog is shown and cleared only by its dismiss
                                // callback, so a repeated 104 cannot stack dialogs.
                                expandLocked = true
                                val orderText = getJaldaToManager().getCurrentOrder()?.description
                                DialogHelper.showOrderAbortedDialog(
                                    context,
                                    orderText ?: "",
                                    { expandLocked = false }
                                )
                            }
                        } catch (e: NumberFormatException) {
                            ErrorLogger.getInstance().logError(e)
                        }
                    }
                }
                // Every error reaches this logger, including the unauthorized case.
                getErrorLogger().logError(error)
            }
            .subscribe()

        loadSubscription?.let { disposables.add(it) }
    }

    private fun canRefillByBankCard(): Boolean {
        val info: ClientInfo? = getClientInfoProvider().clientInfo
        // All four conditions must hold. A missing client info means false.
        return info != null && !info.isCashDenied && info.isCanRefillBalanceByBankCard && !info.isFamilyAccountForSimpleUser
    }

    private fun createCancelRequest(): PhoneCallBackWaitDialog.Listener =
        PhoneCallBackWaitDialog.Listener { onCallBackWaitResult(this, it) }

    private fun createOrderActionsListener(): AttrErrorDialog.Listener =
        object : AttrErrorDialog.Listener {
            override fun onClose() {
                // Closing the dialog keeps custom validation on for the next attempt.
                getJaldaToManager().setNeedCustomValidate(true)
            }

            override fun onAction() {
                // Validation is switched off before the order is applied again, so the same check
                // does not block it a second time.
                getJaldaToManager().setNeedCustomValidate(false)
                applyOrder(getActualOrder())
            }

            override fun showError(code: Int) {
                getListener()?.onError(code)
            }
        }

    private fun loadOrderData() {
        // The loading indicator is hidden on both success and error.
        getListener()?.setLoadingVisible(true)
        val subscription = loadRouteSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { getListener()?.setLoadingVisible(false) },
                { error ->
                    getListener()?.setLoadingVisible(false)
                    if (handleOrderError2(error)) {
                        getErrorLogger().logError(error)
                    }
                }
            )
        // Added to the composite so it is disposed together with the other subscriptions.
        disposables.add(subscription)
    }

    companion object {
        private fun setupCrewSelect(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.setCrewSelectHandlers(createCrewSelectListener())
                view?.setPinVisible(true, true)
                // The message's action reloads the order data.
                view?.showMessage(true, null) { loadOrderData() }
                view?.setMarkers(null)
            }
        }

        private fun showSimiExpandedOrder(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.showOrderForm(
                    JaldaToOrder2.withStatus(getJaldaToManager().getCurrentOrder()),
                    OrderMode.ORDER_STATE,
                    createPanelListener(),
                    createSlideListener(),
                    createTransporterInfoListener(),
                    createRequirementListener(),
                    createCancelListener(),
                    createDetailsListener(),
                    createAddressComboListener(),
                    controlsHeight
                )
                view?.showAttachedView()
                view?.setPinVisible(false, animated)
                // These two lines must run together. Clearing animationRunning lets the next
                // startExpandAnimation run again.
                expandState = ExpandState.SIMI_EXPAND
                animationRunning = false
            }
        }

        private fun hideOrderPanel(presenter: BundleSimpleStatePresenter) {
            presenter.view?.setGpsEnabled(false)
            presenter.view?.setPinVisible(false, presenter.animated)
            presenter.view?.clearSelection()
            presenter.view?.showAttachedView()
        }

        private fun hideOrderDetails(presenter: BundleSimpleStatePresenter) {
            presenter.view?.setGpsEnabled(false)
            presenter.view?.setPinVisible(false, presenter.animated)
            presenter.view?.clearSelection()
            presenter.view?.showAttachedView()
        }

        private fun showAttachedView2(presenter: BundleSimpleStatePresenter) {
            presenter.view?.getAttachedView()?.alpha = 1.0f
        }

        private fun showAttachedViewAfter(presenter: BundleSimpleStatePresenter) {
            presenter.view?.getAttachedView()?.alpha = 1.0f
        }

        private fun collapseOrderView(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.showOrderForm(
                    getJaldaToManager().getCurrentOrder(),
                    OrderMode.ORDER_STATE,
                    createPanelListener(),
                    createSlideListener(),
                    createTransporterInfoListener(),
                    createRequirementListener(),
                    createCancelListener(),
                    createDetailsListener(),
                    createAddressComboListener(),
                    context.resources.getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
                )
                animationRunning = false
            }
        }

        private fun showSimiExpandedOrderAfterAnimation(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.showOrderForm(
                    JaldaToOrder2.withStatus(getJaldaToManager().getCurrentOrder()),
                    OrderMode.ORDER_STATE,
                    createPanelListener(),
                    createSlideListener(),
                    createTransporterInfoListener(),
                    createRequirementListener(),
                    createCancelListener(),
                    createDetailsListener(),
                    createAddressComboListener(),
                    controlsHeight
                )
                view?.showAttachedView()
                view?.setPinVisible(false, animated)
                expandState = ExpandState.SIMI_EXPAND
                animationRunning = false
            }
        }

        private fun resetOrderPanel(presenter: BundleSimpleStatePresenter) {
            presenter.view?.setGpsEnabled(false)
            presenter.view?.setPinVisible(false, presenter.animated)
            presenter.view?.clearSelection()
            presenter.view?.showAttachedView()
        }

        private fun clearPanelState(presenter: BundleSimpleStatePresenter) {
            presenter.view?.setGpsEnabled(false)
            presenter.view?.setPinVisible(false, presenter.animated)
            presenter.view?.clearSelection()
            presenter.view?.showAttachedView()
        }
    }
}
