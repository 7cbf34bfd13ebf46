package com.zenrenix.taxophone.ui.bundle_simple_state

import address.AddressProvider
import app.analytics.Analytics
import android.content.Context
import android.text.TextUtils
import android.view.View
import animation.AnimationRunner
import auth.AuthProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView
import crews.CrewManager
import helpers.DimensionUtils
import helpers.OrderHelper
import orders.OrderManager
import orderview.OrderActionsView
import app.injection.SpecialOrderView
import repository.CrewRepository
import settings.SettingsProvider
import time.TimeProvider

// Shows the state of a special transport order and expands or collapses the panel with animations.
class BundleSimpleStatePresenter : BundleSimpleStateView {
    /**
     * Guards against overlapping panel animations. It is set before an animation starts, and
     * onExpandFinished clears it once the expand completes.
     */
    private var animationRunning = false
    private var isWorkStarted = false
    private var isWorkFinished = false
    private var expandLocked = false
    private var currentOrder: JaldaToOrder? = null
    private var animated = false
    private var autoSearchActive = false
    lateinit var applicationProvider: ApplicationProvider
    lateinit var analyticsProvider: Analytics
    lateinit var crewRepository: CrewRepository
    lateinit var crewProvider: OrderManager
    lateinit var orderProvider: CrewManager
    lateinit var addressProvider: AddressProvider
    lateinit var authProvider: AuthProvider
    lateinit var timeProvider: TimeProvider
    lateinit var settingsProvider: SettingsProvider
    private var view: BundleSimpleStateScreen? = null
    private var subscription: ui.b_2? = null
    private val context: Context
    private val disposables: ui.a_2
    /**
     * Records the panel's current layout. updateOrderState picks its transition from this value.
     */
    private var expandState: ExpandState
    private val animationController: AnimationRunner

    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE
    }

    /**
     * A null or typeless order is reported through onOrderMissing, but processing still continues.
     * When there is no current order, nothing else happens.
     */
    private fun selectOrder(order: JaldaToOrder?) {
        if (order == null || order.getType() == null) {
            OrderHelper.onOrderMissing(context, null)
        }
        val currentOrder = getOrderProvider().getCurrentOrder()
        if (currentOrder != null) {
            if (order != null && order.getType() != null) {
                // A valid order that leaves the current one unchanged stops here, before any UI
                // reset or progress indicator.
                if (!currentOrder.isChangedBy(order)) {
                    return
                }
            }
            resetOrderUi()
            getListener()?.setProgress(true)
            this.currentOrder = JaldaToOrder.copyOf(order)
            applyOrder(order)
        }
    }

    /**
     * Returns 0 when there is no current order.
     */
    private fun getOrderCount(): Int {
        if (getOrderProvider().getCurrentOrder() != null) {
            getOrderProvider().getCurrentOrder()?.let { return it.getCount() }
        }
        return 0
    }

    private fun cancelAutoSearch() {
        view?.setLoading(false)
        view?.setControlsState(false, animated)
    }

    private fun hasCommentText(): Boolean {
        return !TextUtils.isEmpty(getCommentText())
    }

    private fun refreshCrewSelectHandlers() {
        view?.setCrewSelectHandlers(createCrewSelectListener())
        view?.setSelectedCrew(null)
    }

    /**
     * Does nothing while another animation runs or when already expanded. The flag is set before
     * the animations start, so repeated calls during the animation are ignored.
     */
    private fun expandPanel() {
        if (!animationRunning && expandState != ExpandState.EXPAND) {
            animationRunning = true
            view?.prepareExpand()
            val backgroundQueue = AnimationUtils.getBackgroundAnimation(view?.getTopView(), true) { showTopView() }
            val containerQueue = AnimationUtils.getContainerAnimation(
                view?.getAttachedView(),
                view?.getMainContainer(),
                DimensionUtils.dpToPx(view?.getControlsHeight() ?: 0, context)
            ) { showAttachedView() }
            // Container and background animations run together, and onExpandFinished completes the
            // transition.
            animationController.start(containerQueue, backgroundQueue) { onExpandFinished() }
        }
    }

    private fun showCrewSelect(order: JaldaToOrder?) {
        // A missing order is treated as cancelable.
        val cancelable = order?.isCancelable() ?: true
        // The animated state forces DRIVER_REFUSED. Otherwise the state comes from the current
        // order.
        var orderState: OrderState? = if (animated) {
            OrderState.DRIVER_REFUSED
        } else {
            OrderState.fromOrderState(getOrderProvider().getCurrentOrder()?.getState())
        }
        // An active auto search overrides both states above.
        if (autoSearchActive) {
            orderState = OrderState.AUTO_SEARCH
        }
        // Without available actions, only CANCEL is offered, and only if the order is cancelable.
        // Otherwise the list is empty.
        if (isActionAvailable()) {
            view?.setOrderActions(
                JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                buildAvailableActions(orderState, order),
                createBundleActionListener(orderState)
            )
        } else {
            view?.setOrderActions(
                JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                if (cancelable) listOf(OrderActionsView.Action.CANCEL) else emptyList(),
                createBundleActionListener(orderState)
            )
        }
        // Auto search continues without redrawing only when its view is visible and the panel is
        // not animated. Any other case redraws the panel in crew-select mode.
        if (orderState == OrderState.AUTO_SEARCH && view?.isAutoSearchVisible() == true && !animated) {
            continueAutoSearch()
        } else {
            view?.showOrder(
                JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                getCrewSelectMode(),
                createPanelListener(),
                createCrewTypeListener(),
                createTransporterInfoListener(),
                getOrderPriceModel(),
                createDatePickerListener(),
                createCancelListener(),
                createAddressComboListener(),
                DimensionUtils.dpToPx(view?.getControlsHeight() ?: 0, context)
            )
            expandState = ExpandState.EXPAND
            postToView { onCrewSelectExpanded(order) }
            view?.setExpandedMode(true, createRefreshCallback())
        }
        // Progress is cleared on both paths.
        getListener()?.setProgress(false)
    }

    private fun showTopView() {
        val topView = view?.getTopView()
        topView?.visibility = View.VISIBLE
    }

    /**
     * Existing bundles take their timezone from the time provider. Otherwise the current order's
     * timezone is used, which is null when there is no order.
     */
    private fun getDepartureTimezone(): ri.t_2<*> {
        if (isExistingBundle()) {
            return getTimeProvider().getDepartureTimezoneForExistingBundle()
        }
        return ri.t_2.q(getOrderProvider().getCurrentOrder()?.getTimezone())
    }

    private fun onCrewSelectExpanded(order: JaldaToOrder?) {
        view?.setLoading(false)
        val driverRefused = isDriverRefusedState(order)
        view?.setControlsState(hasActiveBundleState(), driverRefused)
        val screen = view
        if (screen != null) {
            // The button is always enabled unless confirmation is required, in which case
            // canConfirm decides.
            val enabled = if (screen.isConfirmationRequired()) canConfirm() else true
            // There is no button text in the driver-refused state. Group selection uses its own
            // label.
            val buttonText = if (driverRefused) {
                null
            } else if (view?.isGroupSelection() == true) {
                context.getString(R.string.crew_group_list_select_group_button_msg)
            } else {
                context.getString(R.string.fragment_referral_code_checked_button)
            }
            screen.setActionButton(enabled, buttonText, ActionButtonListener(order, this))
        }
    }

    private fun showAttachedView() {
        val attachedView = view?.getAttachedView()
        attachedView?.alpha = 1.0f
    }

    private fun createTransporterInfoListener(): TransporterInfoView.TransporterInfoListener {
        return object : TransporterInfoView.TransporterInfoListener {
            override fun onInfoRequested() {
                val order = getOrderProvider().getCurrentOrder()
                // Without a current order, the info request is not sent.
                if (order != null) {
                    val presenter = this@BundleSimpleStatePresenter
                    val successHandler = TransporterInfoSuccessHandler(presenter)
                    val errorHandler = TransporterInfoErrorHandler(presenter)
                    val disposable = presenter.getCrewProvider()
                        .requestTransporterInfo(order.getId())
                        .D(qj.a_2.b())
                        .m { TransporterInfoResponseMapper(it) }
                        .m { TransporterInfoResultMapper(it) }
                        .u(ti.a_2.a())
                        .B({ successHandler(it) }, { errorHandler(it) })
                    // The request is kept in disposables together with the presenter's other
                    // subscriptions.
                    presenter.disposables.c(disposable)
                }
            }

            override fun onStateChanged(visible: Boolean, animate: Boolean) {
                view?.onTransporterStateChanged(visible, animate)
            }
        }
    }

    private fun updateOrderState(order: JaldaToOrder?) {
        // Unlike showCrewSelect, this ignores the animated and auto-search overrides and always
        // uses the order's own state.
        val orderState: OrderState? = OrderState.fromOrderState(getOrderProvider().getCurrentOrder()?.getState())
        view?.setOrderActions(
            JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
            buildAvailableActions(orderState, order),
            createBundleActionListener(orderState)
        )
        val showPayment = isPaymentRequired()
        // Map interaction is enabled only while payment is required.
        view?.setMapUserInteractionEnabled(showPayment)
        // UNKNOWN switches straight to SIMI_EXPAND or COLLAPSE without animation. COLLAPSE with
        // payment, and SIMI_EXPAND without payment, animate instead. EXPAND and FULLY_COLLAPSE
        // only get the action update above.
        when (expandState) {
            ExpandState.UNKNOWN -> {
                if (showPayment) {
                    view?.showOrder(
                        JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.Mode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        getControlsHeight()
                    )
                    postToView { onSimiExpandShown() }
                    expandState = ExpandState.SIMI_EXPAND
                } else {
                    view?.showOrder(
                        JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.Mode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        context.resources.getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
                    )
                    postToView { onCollapseShown() }
                    expandState = ExpandState.COLLAPSE
                }
            }
            ExpandState.COLLAPSE -> {
                if (showPayment) {
                    // If an animation is already running, this transition is skipped and
                    // expandState stays COLLAPSE.
                    if (!animationRunning) {
                        animationRunning = true
                        // Only the container moves, so an empty link fills the second queue.
                        val softComplete = AnimationUtils.getEmptyLink()
                        val topRegion = AnimationUtils.getContainerAnimation(
                            view?.getAttachedView(),
                            view?.getMainContainer(),
                            getAnimatedHeight()
                        ) { expandCrewSelectPanel() }
                        animationController.start(topRegion, softComplete) { onPanelExpanded() }
                    }
                } else {
                    view?.showOrder(
                        JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.Mode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        context.resources.getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
                    )
                    postToView { resetOrderPanel() }
                    expandState = ExpandState.COLLAPSE
                }
            }
            ExpandState.SIMI_EXPAND -> {
                if (showPayment) {
                    view?.showOrder(
                        JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.Mode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        getControlsHeight()
                    )
                    postToView { clearPanelState() }
                    expandState = ExpandState.SIMI_EXPAND
                } else if (!animationRunning) {
                    animationRunning = true
                    val softComplete = AnimationUtils.getEmptyLink()
                    val topRegion = AnimationUtils.getContainerAnimation(
                        view?.getAttachedView(),
                        view?.getMainContainer(),
                        getAnimatedHeight()
                    ) { hideOrderDetails() }
                    animationController.start(topRegion, softComplete) { showAttachedViewAfter() }
                }
            }
            else -> Unit
        }
        // Expanded mode is turned off on every path, including while an animation is still
        // pending.
        view?.setExpandedMode(false, createRefreshCallback())
        getListener()?.setProgress(false)
    }

    private fun onExpandFinished() {
        view?.showOrder(
            JaldaToOrder.copyOf(getOrderProvider().getCurrentOrder()),
            SpecialOrderView.Mode.CREW_SELECT,
            createPanelListener(),
            createCrewTypeListener(),
            createTransporterInfoListener(),
            getOrderPriceModel(),
            createDatePickerListener(),
            createCancelListener(),
            createAddressComboListener(),
            DimensionUtils.dpToPx(view?.getControlsHeight() ?: 0, context)
        )
        postToView { onExpandShown() }
        view?.setExpandedMode(true, createRefreshCallback())
        // State is updated before the flag is cleared, so a new animation can only start once
        // EXPAND is recorded.
        expandState = ExpandState.EXPAND
        animationRunning = false
    }

    private fun hideOrderDetails() {
        val attachedView = view?.getAttachedView()
        attachedView?.alpha = 1.0f
    }
}
