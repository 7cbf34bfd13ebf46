package com.zenrenix.taxophone.ui.bundle_simple_state

import app.analytics.Analytics
import android.content.Context
import android.view.View
import animation.AnimationQueueBuilder
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.internal.AttributesResponse
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.utils.ErrorUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.view.select_crew.ComboCrewInfoView
import app.jaldato.CommentView
import app.radius.TaxiCompanyRepository
import crew.CrewRepository
import debug.DebugSettings
import app.dialogs.DialogHelper
import location.LocationProvider
import logging.ErrorLogger
import order.OrderManager2
import requirements.RequirementsManager
import screen.SimpleStateScreen.DisplayMode
import settings.ClientSettings
import app.melmeza.JaldaToOrderManager
import java.util.concurrent.TimeUnit

class BundleSimpleStatePresenter(private val context: Context) : BundleSimpleStateView {

    enum class ExpandState {
        UNKNOWN, EXPAND, SIMI_EXPAND, COLLAPSE, FULLY_COLLAPSE
    }

    private var isWorkStarted = false
    private var cachedCombo = 0
    private var specialOrderId: Long? = null
    private var animated = false

    lateinit var applicationProvider: ApplicationProvider

    lateinit var analyticsProvider: Analytics

    lateinit var crewProvider: JaldaToOrderManager

    lateinit var orderProvider: OrderManager2

    lateinit var addressProvider: LocationProvider

    lateinit var authProvider: TaxiCompanyRepository

    lateinit var crewDataProvider: RequirementsManager

    private var view: BundleSimpleStateMapView? = null
    private var loadSubscription: ui.b_2? = null
    private var isExpand = false
    private var crewSubscription: ui.b_2? = null
    private var orderSubscription: ui.b_2? = null
    private var isCrewsVisible = false
    private val disposable = ui.a_2()
    private val startTime = System.currentTimeMillis()
    private val animationQueue = AnimationQueueBuilder()

    /**
     * Loading is turned off and the order state refreshed before the error dialog appears. Server
     * error codes without a dedicated dialog fall back to the generic crew error.
     */
    private fun onSpecialOrderCreateError(e: Throwable) {
        getListener()?.setLoading(false)
        refreshSpecialOrderState()
        when (ErrorUtils.getErrorCode(e.message)) {
            104 -> DialogHelper.showAuthorizationError(context)
            106 -> DialogHelper.showOrderNotFoundError(context)
            134 -> DialogHelper.showOrderExistsError(context)
            148 -> DialogHelper.showStateLimitError(context)
            112 -> DialogHelper.showRepeatLimitError(context)
            113 -> DialogHelper.showClientBannedError(context)
            197 -> DialogHelper.showCrewBusyError(context)
            198 -> DialogHelper.showCrewOfflineError(context)
            199 -> DialogHelper.showCrewNotFoundError(context)
            200 -> DialogHelper.showDriverNotFoundError(context)
            201 -> DialogHelper.showOrderFinishedError(context)
            202 -> DialogHelper.showCarNotFoundError(context)
            else -> DialogHelper.showCrewNotExistsError(context, null)
        }
        getErrorLogger().log(e)
    }

    private fun subscribeCrewList() {
        // Crew polling needs both the special-transport client setting and the debug crew-tracking
        // flag. If either is off, nothing is subscribed.
        if (!ClientSettings.getInstance().isJaldaToEnabled()) {
            return
        }
        if (!getDebugSettings().isCrewsTrackingEnabled()) {
            return
        }
        // A crew stream is built only while no subscription is held. disposeCrewSubscription
        // clears the field, so the next call can start a new one.
        if (crewSubscription == null) {
            val crews = getDebugSettings().getCrewsProvider().loadCrews()
                .E(qj.a_2.b())
                .f(getDebugSettings().getCrewsTransformer())
            val subscription = crews
                // request the crews again after a pause while polling is allowed
                .l0 { flowable -> flowable.E { canRepeatCrewsRequest() }.p(3000L, TimeUnit.MILLISECONDS) }
                .t0(qj.a_2.b())
                .a0(ti.a_2.a())
                .p0({
                    DebugSettings.getInstance().setCrewsLoaded(true)
                    // The map and order overlays are cleared only while crews are visible.
                    // Otherwise a successful load just records that crews were loaded.
                    if (isCrewsVisible) {
                        view?.hideOrderDetails()
                        view?.hideSpecialOrder()
                        view?.clearMap()
                    }
                }) { e ->
                    if (e is AuthErrors.UnauthorizedException && !isExpand) {
                        isExpand = true
                        getListener()?.hideStateMap()
                        getListener()?.refreshState()
                    }
                    ErrorLogger.getInstance().log(e)
                }
            crewSubscription = subscription
            if (subscription != null) {
                // The subscription is added to the shared container so it is released together
                // with the presenter's other subscriptions.
                disposable.c(subscription)
            }
        }
    }

    private fun onSpecialOrderCreated(success: Boolean) {
        getListener()?.setLoading(false)
        if (!success) {
            DialogHelper.showCrewNotExistsError(context, null)
        }
        refreshSpecialOrderState()
        // animated is reset after every create attempt, whether it succeeded or not.
        animated = false
    }

    private fun disposeOrderSubscription() {
        if (orderSubscription != null) {
            orderSubscription!!.f()
            orderSubscription = null
        }
    }

    private fun getContentHeight(): Int {
        if (isComboContent()) {
            return getComboContentHeight()
        }
        return context.resources
            .getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
    }

    private fun onAttributesCreated(response: AttributesResponse?) {
        // Attributes are stored only when the response carries them, and the crew repository is
        // flagged for refresh. A null response is logged as an error instead.
        if (response == null || response.attributes != null) {
            if (response != null && response.attributes != null) {
                CrewRepository.getInstance().setNeedRefresh(true)
                OrderManager2.getInstance().setAttributes(response.attributes)
            } else {
                getErrorLogger().log(Exception("attr error create error"))
            }
        }
    }

    private fun createSpecialOrder() {
        // Any pending load subscription is disposed before the create request is sent.
        disposeLoadSubscription()
        getListener()?.setLoading(true)
        val subscription = crewProvider.createOrder()
            .u(ti.a_2.a())
            .D(qj.a_2.b())
            .B({ onSpecialOrderCreated(it) }, { onSpecialOrderCreateError(it) })
        disposable.c(subscription)
    }

    private fun createEmptyCommentListener(): CommentView.Listener = CommentView.Listener { }

    private fun finishClientInsideOrder() {
        if (crewProvider.hasSpecialOrder()) {
            if (crewProvider.currentOrder?.status == JaldaToOrderStatus.CLIENT_INSIDE) {
                getListener()?.setLoading(true)
                // The server id is captured before the request, so onWorkFinished removes the
                // order that was actually finished.
                specialOrderId = crewProvider.currentOrder?.serverId
                val subscription = crewProvider.finishWork()
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B({ onWorkFinished(it) }, { onWorkFinishError(it) })
                disposable.c(subscription)
            }
        }
    }

    private fun disposeLoadSubscription() {
        if (loadSubscription != null) {
            loadSubscription?.f()
            loadSubscription = null
        }
    }

    /**
     * The checks run in priority order and the first match wins. Without a view the result is
     * NONE.
     */
    private fun resolveDisplayMode(): DisplayMode {
        // With an active order route, the attributes, comment and address screens all resolve to
        // ORDER_DETAIL instead of their own mode.
        if (hasActiveOrderRoute()) {
            dismissPickerDialogsLater()
        }
        if (view != null) {
            if (view!!.isOrderDetail()) {
                return DisplayMode.ORDER_DETAIL
            }
            if (view!!.isCrewSelect()) {
                return DisplayMode.CREW_SELECT
            }
            if (view!!.isAttributesInfo()) {
                return if (hasActiveOrderRoute()) DisplayMode.ORDER_DETAIL else DisplayMode.ATTRS_INFO
            }
            if (view!!.isPartnerInfo()) {
                return DisplayMode.PARTNER_INFO
            }
            if (view!!.isCommentInfo()) {
                return if (hasActiveOrderRoute()) DisplayMode.ORDER_DETAIL else DisplayMode.COMMENT_INFO
            }
            if (view!!.isCancelReasons()) {
                return DisplayMode.CANCEL_REASONS
            }
            if (view!!.isSelectingAddressFromList()) {
                return if (hasActiveOrderRoute()) DisplayMode.ORDER_DETAIL else DisplayMode.SELECT_ADDR_FROM_LIST
            }
            if (view!!.isSelectingAddressOnMap()) {
                return if (hasActiveOrderRoute()) DisplayMode.ORDER_DETAIL else DisplayMode.SELECT_ADDR_ON_MAP
            }
            if (view!!.isCrewTypeSelect()) {
                // When swipe is enabled, crew type selection is shown inside the order detail
                // rather than as its own mode.
                return if (isSwipeEnabled()) DisplayMode.ORDER_DETAIL else DisplayMode.CREW_TYPE_SELECT
            }
            if (shouldShowOrderDetail()) {
                return DisplayMode.ORDER_DETAIL
            }
        }
        return DisplayMode.NONE
    }

    private fun animateToAddressSelection() {
        val topQueue = AnimationQueues.createHideQueue(view?.topView, true, null)
        val containerQueue = AnimationQueues.createShowQueue(view?.allContainerView, null)
        view?.let {
            // The content is reset and the container made visible before the show animation
            // starts, so the animation runs on the cleared layout.
            it.resetContent()
            it.allContainerView?.visibility = View.VISIBLE
            it.setPinState(false)
            it.setExpanded(false)
        }
        // Map interaction and the display mode change only after both queues finish.
        animationQueue.start(containerQueue, topQueue) {
            view?.let {
                it.setMapUserInteractionEnabled(false)
                it.setDisplayMode(DisplayMode.SELECT_ADDR_FROM_LIST)
                it.toggleMap(true, false)
                it.setCreatedSpecialOrder(null)
            }
        }
    }

    private fun getComboContentHeight(): Int {
        // A zero value means not measured yet. A measured combo height is reused until cachedCombo
        // is reset.
        val cached = cachedCombo
        if (cached > 0) {
            return cached
        }
        if (crewProvider.currentOrder != null) {
            // This view is built only to measure the combo content height for the current order.
            // It is never attached to the screen.
            val comboView = ComboCrewInfoView(context)
            comboView.setDisposables(disposable)
            comboView.setContent(crewProvider.currentOrder)
            comboView.measureContent()
            cachedCombo = AnimationHelper.getViewHeight(comboView)
            return cachedCombo
        }
        // The fallback dimension is not cached. A later call made once an order exists will still
        // measure the real content.
        return context.resources
            .getDimension(R.dimen.sp_transport_simple_combo_content_size).toInt()
    }

    private fun onWorkFinishError(e: Throwable) {
        refreshSpecialOrderState()
        // Only codes 104 and 106 get their own dialogs. Every other failure shows the generic
        // work-finish error.
        when (ErrorUtils.getErrorCode(e.message)) {
            104 -> DialogHelper.showAuthorizationError(context)
            106 -> DialogHelper.showWorkNotFoundError(context)
            else -> DialogHelper.showError(
                context,
                context.getString(R.string.sp_transport_work_finishk_error),
                null
            )
        }
        getErrorLogger().log(e)
        getListener()?.setLoading(false)
    }

    private fun disposeCrewSubscription() {
        if (crewSubscription != null) {
            crewSubscription!!.f()
            crewSubscription = null
        }
    }

    private fun createCrewSelectListener(): (Int, CrewInfo?) -> Unit = { _, info ->
        if (info != null && !info.isBusy) {
            val crewId = info.crewId
            val carId = info.carId
            val driverId = info.driverId
            // A zero crew, car or driver id counts as unset and is reported as an error. Null or
            // busy crews are ignored silently.
            if (crewId != 0 && carId != 0L && driverId != 0) {
                val order = crewProvider.currentOrder
                // Any crew selection is reset before the ids are applied. An existing order is
                // updated; otherwise the ids go into the new order draft.
                crewProvider.resetCrewSelection()
                if (order != null) {
                    order.crewId = crewId
                    order.driverId = driverId
                    order.carId = carId
                    crewProvider.updateOrder(order)
                    onSpecialOrderCrewChanged()
                } else {
                    val orderDraft = crewProvider.newOrderDraft
                    // There is neither a current order nor a draft to hold the selection, so the
                    // user gets an error.
                    if (orderDraft == null) {
                        getListener()?.showErrorMessage(R.string.sp_transport_set_crew_param_error)
                    } else {
                        orderDraft.crewId = crewId
                        orderDraft.driverId = driverId
                        orderDraft.carId = carId
                        onNewSpecialOrderCrewSet()
                    }
                }
            } else {
                getListener()?.showErrorMessage(R.string.sp_transport_set_crew_param_error)
            }
        }
    }

    private fun onWorkFinished(success: Boolean) {
        if (success) {
            // The finished order is removed before the confirmation dialog is shown.
            removeFinishedOrder(specialOrderId)
            DialogHelper.showWorkFinishedDialog(context) { onWorkFinishConfirmed() }
        } else {
            refreshSpecialOrderState()
            DialogHelper.showError(
                context,
                context.getString(R.string.sp_transport_work_finishk_error),
                null
            )
        }
    }
}
