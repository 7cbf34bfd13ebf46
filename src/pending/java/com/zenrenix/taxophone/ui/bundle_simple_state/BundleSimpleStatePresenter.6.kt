package com.zenrenix.taxophone.ui.bundle_simple_state

import address.AddressProvider
import analytics.AnalyticsProvider
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import animation.AnimationController
import app.injection.BundleControlView
import app.injection.SpecialOrderView
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import app.dialogs2.DrawerListeners
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import layout.LayoutUtils
import push.PushProvider
import requirements.RequirementsManager
import app.melmeza.JaldaToOrderManager
import time.TimeProvider
import app.jaldato.RequirementsView
import vtm.VtmGroupProvider
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Presenter for the bundle simple state. delayMillis is the delay for every runDelayed call, and
 * controlsHeight is passed to the cancel-reasons form.
 */
class BundleSimpleStatePresenter(
    private val context: Context,
    private val delayMillis: Long,
    private val controlsHeight: Int
) : BundleSimpleStateView {

    /**
     * These lateinit providers must be assigned before any method that reads them runs, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var applicationProvider: ApplicationProvider

    lateinit var analyticsProvider: AnalyticsProvider

    lateinit var addressProvider: AddressProvider

    lateinit var orderState: JaldaToOrderManager

    lateinit var vtmGroupProvider: VtmGroupProvider

    lateinit var pushProvider: PushProvider

    lateinit var requirementsProvider: RequirementsManager

    private var view: BundleSimpleStateMapView? = null

    private var autoSearchActive = false
    private var combinedFlag = false
    private var cachedOrderState: JaldaToOrderStatus? = null
    private var specialOrderId: Long? = null
    private var isCallBackPending = false
    private var animated = false
    private var isDisplayed = false
    private var animationRunning = false
    private var isWorkStarted = false
    private var isWorkFinished = false
    private var expandState: ExpandState? = ExpandState.UNKNOWN
    private var callbackSubscription: Disposable? = null

    private val animationController = AnimationController()
    private val disposables = CompositeDisposable()

    enum class ExpandState {
        UNKNOWN, EXPAND, SIMI_EXPAND, COLLAPSE, FULLY_COLLAPSE
    }

    private fun onCallBackWaitFinished(type: PhoneCallBackWaitDialog.Type) {
        when (type) {
            PhoneCallBackWaitDialog.Type.DRIVER -> vtmGroupProvider.callDriver()
            PhoneCallBackWaitDialog.Type.DISPATCHER -> vtmGroupProvider.callDispatcher()
            else -> {}
        }
        // The call button is re-enabled for every type, including ones that dial nothing.
        view?.setCallEnabled(true)
    }

    private fun resolveOrderCrewType(): CrewType? {
        if (orderState.currentOrder != null) {
            val currentOrder = orderState.currentOrder
            // A null crew type id is looked up as 0.
            return crewTypeProvider.getCrewTypeById(currentOrder?.getCrewTypeId() ?: 0)
        }
        // With no order, the current selection decides the crew type.
        return crewTypeProvider.getCurrentCrewType()
    }

    private fun notifyOrderCancel() {
        // Nothing is logged until onOrderStateChanged has cached a status.
        cachedOrderState?.let {
            val params = Bundle().apply {
                putString("order_state", JaldaToOrderStatus.toAnalyticsName(it))
            }
            analyticsProvider.logEventWithParams("on_order_cancel", params)
            analyticsProvider.initAnalytics()
        }
    }

    private fun applyDisplayMode() {
        // A missing view counts as NONE and falls to the empty branch.
        when (view?.getDisplayMode() ?: SpecialOrderView.OrderMode.NONE) {
            // These modes leave edit mode, re-enable the GPS block and return to the details
            // panel.
            SpecialOrderView.OrderMode.ATTRS_INFO,
            SpecialOrderView.OrderMode.SELECT_ADDR_FROM_LIST,
            SpecialOrderView.OrderMode.PARTNER_INFO,
            SpecialOrderView.OrderMode.CREW_TYPE_SELECT,
            SpecialOrderView.OrderMode.COMMENT_INFO -> {
                view?.setEnableGpsBlock(true)
                orderProvider.setEditMode(false)
                showOrderDetailsPanel()
                return
            }
            SpecialOrderView.OrderMode.ORDER_DETAIL -> expandWithAnimation()
            SpecialOrderView.OrderMode.SELECT_ADDR_ON_MAP -> resetViewToList()
            SpecialOrderView.OrderMode.CREW_SELECT -> {
                // DRIVER_REFUSED implies an order exists. So only a missing order expands, and
                // every existing order shows the details panel with the pin change not animated.
                if (orderState.currentOrder?.getStatus() != JaldaToOrderStatus.DRIVER_REFUSED) {
                    if (orderState.currentOrder == null) expandWithAnimation() else {
                        showOrderDetailsPanel()
                        animated =false
                    }
                } else {
                    showOrderDetailsPanel()
                    animated =false }
            }
            SpecialOrderView.OrderMode.CANCEL_REASONS -> {
                view?.clearCityInfo()
                expandWithAnimation()
            }
            else -> {}
        }
    }

    private fun createOrderGetter(): () -> JaldaToOrder2? {
        // The lambda reads currentOrder on each call, not when it is created.
        return { orderState.currentOrder }
    }

    private fun notifyOrderEditOpen() {
        analyticsProvider.logEventWithParams("on_order_edit_open", Bundle())
    }

    private fun handleCallDriver() {
        val supportPhone = ClientInfoRepository.getInstance().currentClient
        val currentOrder = orderState.currentOrder
        val crewInfo: CrewInfo? = currentOrder?.getCrew()

        // Priority is the assigned crew, then support, then the dispatcher number. The button is
        // disabled only in the first two branches.
        when {
            orderProvider.isCrewAssigned() && crewInfo != null -> {
                view?.setCallEnabled(false)
                callCrew()
            }
            clientInfoManager.isSupportAvailable() && supportPhone != null -> {
                view?.setCallEnabled(false)
                cancelOrderForClient(supportPhone)
            }
            // An error is shown when the dispatcher number is null or empty.
            getDispatcherPhoneNumber().isNullOrEmpty() -> getView()?.showError(com.zenrenix.taxophone.R.string.select_crew_no_phone_exits)
            else -> PhoneUtils.dial(context, getDispatcherPhoneNumber())
        }
    }

    private fun getLocalTimeOfOrder(): Calendar {
        val order = orderState.currentOrder
        // With no order, the calendar starts from the current time. An order uses its order time,
        // replaced below by a scheduled date when one is set.
        val calendar =
            if (order == null) timeProvider.getCalendar(timeProvider.getCurrentTime(false))
            else DateUtils.toCalendar(order.getOrderTime())
        if (order != null && order.isScheduled()) order.getScheduledDate()
            ?.let { calendar.time = it }
        // The order time zone is null when there is no order.
        return timeProvider.convertServerTimeToLocalTime(
            calendar.time,
            order?.getTimeZone()
        )
    }

    private fun runDelayed(runnable: Runnable) {
        // A new main-looper Handler is created on each call. Disposing the disposables does not
        // cancel these posts.
        Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis)
    }

    private fun confirmCrewSelection() {
        // These are read before the reset below, so they reflect the state the user confirmed.
        val address = findFirstAddress()
        val crewType = getSelectedCrewType()
        val requirements = loadSpecialCrewsFor(crewType)

        crewTypeProvider.setOfflineMode(true)
        getView()?.showProgress(true)
        orderState.reset()
        orderState.setSelectedOrderId(0L)
        applicationProvider.resetSession()
        address?.let { orderProvider.getOrderDraft().setDepartureAddress(it) }

        // True only for a non-empty list. Null or empty clears the crews instead.
        if (requirements?.isNullOrEmpty() == false) {
            RequirementsManager.getInstance().setCrewsForType(crewType, requirements)
        } else {
            RequirementsManager.getInstance().setCrews(null)
        }

        getView()?.onCrewConfirmed()
        getView()?.closeScreen()
    }

    private fun removeLoadedBundleIfSet(loadedOrderId: Long?) {
        // A null id removes nothing.
        loadedOrderId?.let {
            orderState.removeLoadedBundle(it)
        }
    }

    private fun showOrderDetailsPanel() {
        view?.let {
            it.replaceContent(
                it.getAttachedView(),
                it.getDetailView(),
                com.zenrenix.taxophone.R.id.order_content_container,
                OrderDetailsCallback(it, this)
            )
            it.setPinVisible(false, animated)
        }
    }

    private fun loadSpecialCrewsFor(crewType: CrewType?): List<CrewInfo>? {
        // Crews load only when there is no current order and a crew type is known. Otherwise null
        // is returned.
        return if (orderState.currentOrder == null && crewType != null) {
            requirementsProvider.getCrews(crewType, false, false)
        } else null
    }

    // Waits for the call back when the last call was less than a minute ago
    private fun checkCallBackTimeout() {
        val timeLeft = getView()?.getCallBackTimeLeft()
        // Only values from 1 to 59 disable the call button and start the wait. Null, zero,
        // negative values and 60 or more enable it at once.
        if (timeLeft != null && timeLeft > 0L && timeLeft < 60L) {
            view?.setCallEnabled(false)
            scheduleCallBackWait(PhoneCallBackWaitDialog.Type.DRIVER)
        } else {
            view?.setCallEnabled(true)
        }
    }

    /**
     * The status is cached first so notifyOrderCancel logs the latest one. With cancel reasons, a
     * change that arrives while the animation runs does nothing, an expanded panel shows the form
     * at once, and any other state animates first.
     */
    private fun onOrderStateChanged() {
        cachedOrderState = orderState.currentOrder?.getStatus()
        if (orderCancelRepository.hasCancelReasons()) {
            if (!animationRunning) {
                if (expandState == ExpandState.EXPAND)
                {
                    view?.showOrderForm(
                        orderState.currentOrder,
                        SpecialOrderView.OrderMode.CANCEL_REASONS,
                        createPanelListener(),
                        createSlideListener(),
                        createTransporterInfoListener(),
                        createRequirementsListener(),
                        createRefreshCallback(),
                        createCancelListener(),
                        createAddressComboListener(),
                        controlsHeight
                    )
                    view?.setPinVisible(true, false)
                    view?.showMessage(hasCancelReason(), context.getString(com.zenrenix.taxophone.R.string.fragment_referral_code_checked_button)) {
                            getView()?.showProgress(true)
                            resetOrderUi()
                        }
                }
                else {
                    // Set before the animation starts and cleared only in its completion callback.
                    // Until play finishes, later state changes are ignored.
                    animationRunning = true
                    view?.hideAllViews()

                    val fadeOut = AnimationQueues.getBackgroundAnimation(view?.getTopView(), true) {
                        view?.getTopView()?.visibility = View.VISIBLE
                    }

                    val resizeAndFadeIn = AnimationQueues.getContainerAnimation(
                        view?.getAttachedView(),
                        view?.getMainContainer(),
                        LayoutUtils.getAvailableHeight(view?.controlsHeight ?: 0, context)
                    ) {
                        view?.getAttachedView()?.alpha = 1f
                    }

                    animationController.play(resizeAndFadeIn, fadeOut) {
                        view?.showOrderForm(
                            orderState.currentOrder,
                            SpecialOrderView.OrderMode.CANCEL_REASONS,
                            createPanelListener(),
                            createSlideListener(),
                            createTransporterInfoListener(),
                            createRequirementsListener(),
                            createRefreshCallback(),
                            createCancelListener(),
                            createAddressComboListener(),
                            controlsHeight
                        )
                        getView()?.setToolbarVisible(false)
                        view?.setPinVisible(true, false)
                        view?.showMessage(hasCancelReason(), context.getString(com.zenrenix.taxophone.R.string.fragment_referral_code_checked_button)) {
                            getView()?.showProgress(true)
                            resetOrderUi()
                        }
                        // After this, the next state change takes the direct branch above and
                        // skips the animation.
                        expandState = ExpandState.EXPAND
                        animationRunning = false
                    }
                }
            }
        } else {
            getView()?.showProgress(true)
            processOrderCancel()
        }
    }

    private fun createRequirementsListener(): RequirementsView.RequirementsListener {
        return object : RequirementsView.RequirementsListener {
            override fun onRequirementsUpdated() {}
            override fun onScrollChanged(scrolledToTop: Boolean, scrolledToBottom: Boolean) {
                view?.onScrollChanged(scrolledToTop, scrolledToBottom)
            }

            override fun onTopReached() {}
            override fun onBottomReached() {}
            override fun onBackHandled() {}
        }
    }

    // Moves the picked date by the offset between the local and the order's time zone
    private fun applyOrderDate(pickedDate: Date?) {
        val order = JaldaToOrder2.copy(orderState.currentOrder)
        var date = pickedDate
        if (order != null && date != null) {
            val orderZone = order.getTimeZone()
            val localZone = TimeProvider.getInstance().getCurrentTimeZone()
            val calendar = Calendar.getInstance()
            calendar.time = date
            if (orderZone != null && localZone != null) {
                // Offsets are added as minutes. For example, a picked 10:00 with local offset 180
                // and order offset 120 becomes 11:00.
                calendar.add(Calendar.MINUTE, localZone.offset - orderZone.offset)
                date = calendar.time
            }
            // Without an order zone nothing is applied. Without a local zone the date is not
            // shifted and is formatted with CURRENT, and an empty result is skipped.
            if (orderZone != null) {
                val formatted = DateUtils.formatDate(date!!, localZone ?: TaxophoneTimeZone.CURRENT)!!
                if (formatted.length > 0) {
                    order.setTime(formatted)
                    order.setTimeType(JaldaToOrder2.TimeType.DATE_TIME)
                    selectOrder(order)
                }
            }
        }
    }

    private fun scheduleTimeoutReset() {
        // Starts the 5-second timer only when none is held. Adding it to disposables lets
        // disposing them cancel the timer.
        if (callbackSubscription == null) {
            callbackSubscription = Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view?.setUserInteracted(false)
                }

            disposables.add(callbackSubscription!!)
        }
    }

    private fun createDrawerListener(): DrawerListeners.DrawerListener {
        return object : DrawerListeners.DrawerListener {
            override fun onOrderFinished() {
                // The flag is set and the screen is closed only when isDriverNotifiedOf() returns
                // false.
                if (!isDriverNotifiedOf()) {
                    combinedFlag = true
                    getView()?.showOrderFinished()
                    getView()?.closeScreen()
                }

            }

            override fun onError(messageRes: Int) {
                getView()?.showError(messageRes)
            }

            override fun onReset() {
                resetCrewSelect()
                resetMapState()
            }
        }
    }

    private fun showCrewSelectView() {
        resetSearchState()
        getView()?.setToolbarVisible(false)
        // A missing order counts as cancelable, and a non-cancelable order offers only
        // auto-search.
        val cancelable = orderState.currentOrder?.isCancelable() ?: true
        view?.showActionButtons(
            JaldaToOrder2.copy(orderState.currentOrder),
            if (cancelable) listOf(BundleControlView.Action.CANCEL, BundleControlView.Action.AUTO_SEARCH)
            else listOf(BundleControlView.Action.AUTO_SEARCH),
            createBundleActionListener(JaldaToState.CREW_SELECT)
        )
        // This runs after delayMillis, so it fires after the form below has been shown.
        runDelayed { refreshCrewSelectHandlers() }
        view?.showOrderForm(
            JaldaToOrder2.copy(orderState.currentOrder),
            SpecialOrderView.OrderMode.CREW_SELECT,
            createPanelListener(),
            createSlideListener(),
            createTransporterInfoListener(),
            createRequirementsListener(),
            createRefreshCallback(),
            createCancelListener(),
            createAddressComboListener(),
            LayoutUtils.getAvailableHeight(view?.controlsHeight ?: 0, context)
        )
        // This is also delayed, so the form refresh happens after showOrderForm has returned.
        runDelayed { refreshCrewSelectForm() }
        view?.showRefreshButton(true, createRefreshAction())
        expandState = ExpandState.EXPAND
    }

}
