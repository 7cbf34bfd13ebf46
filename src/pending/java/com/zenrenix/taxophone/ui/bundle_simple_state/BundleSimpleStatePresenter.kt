package com.zenrenix.taxophone.ui.bundle_simple_state

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import animation.AnimationController
import app.analytics.Analytics
import app.client.ClientsRepository
import app.dialogs.DialogHelper
import app.injection.BundleControlView
import app.order.OrderManager2
import app.radius.TaxiCompanyRepository
import app.settings.CrewTypeRepository
import app.melmeza.JaldaToOrderManager
import cancelreason.CancelReasonView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.taxophone.ui.agreement.AgreementActivity
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView
import details.OrderDetailsView
import push.IdProvider
import logging.ErrorLogger
import push.PushMessageHandler
import requirements.RequirementsManager
import store.AnalyticsStore
import time.TimeProvider
import vtm.VtmGroupManager

// Presenter that drives the bundle state panel.
class BundleSimpleStatePresenter(
    private val context: Context
) : BundleSimpleStateView {

    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE
    }

    private var isDisplayed = false

    private var animationRunning = false

    private var isCallBackPending = false

    private var crewWaitingStarted = false

    private var lastCrewStatus = 0

    private var currentOrder: JaldaToOrder2? = null

    private var specialOrderId: Long? = null

    private var isWaitingForPosition = false

    private var isStartMarker = false

    private var isResume = false

    private var cachedOrderState: JaldaToOrderStatus? = null

    override var stateListener: BundleSimpleStateView.BundleSimpleStateListener? = null

    lateinit var applicationProvider: ApplicationProvider

    lateinit var analyticsProvider: Analytics

    lateinit var clientsRepository: ClientsRepository

    lateinit var orderState: JaldaToOrderManager

    lateinit var orderProvider: OrderManager2

    lateinit var vtmGroupProvider: VtmGroupManager

    lateinit var clientInfoManager: TaxiCompanyRepository

    lateinit var pushMessageHandler: PushMessageHandler

    lateinit var errorLogger: ErrorLogger

    lateinit var crewTypeRepository: CrewTypeRepository

    lateinit var orderCancelRepository: AnalyticsStore

    lateinit var timeProvider: TimeProvider

    lateinit var idProvider: IdProvider

    lateinit var requirementsManager: RequirementsManager

    private var view: BundleSimpleStateMapView? = null

    private var loadSubscription: ui.b_2? = null

    private var orderExpanded = false

    private var crewSubscription: ui.b_2? = null

    private var callbackSubscription: ui.b_2? = null

    private var markersUpdate = false

    private val disposables = ui.a_2()

    private val startTime: Long = 100

    private val pollDelay: Long = 10

    private val firstGroup = ArrayList<CrewInfo>()

    private val busyCrews = ArrayList<CrewInfo>()

    /**
     * UNKNOWN marks that no expand state has been applied yet.
     */
    private var expandState: ExpandState = ExpandState.UNKNOWN

    private val animationController = AnimationController()

    private val currentCrewTypePosition = -1

    /**
     * This runs inside the constructor, so lateinit properties that callers assign after
     * construction are not yet set while init() executes.
     */
    init {
        init()
    }

    /**
     * Without current VTM info there is no dispatcher phone to check, so this reports false.
     * Otherwise the repository decides whether the phone is valid.
     */
    private fun isVtmPhoneAvailable(): Boolean {
        val info: VtmInfo? = vtmGroupProvider.getCurrentVtmInfo()
        if (info != null) {
            val phone = clientInfoManager.getDispatcherPhone(info)
            return clientInfoManager.isValidPhone(phone)
        }
        return false
    }

    private fun createRefreshAction(): Function0<Unit> {
        return {
            // A null view yields null, not false, so with no view only a current order triggers a
            // refresh.
            val shouldRefresh = view?.isOrderReady() == false || orderState.getCurrentOrder() != null
            if (shouldRefresh) {
                updateState()
            }
        }
    }

    private fun isActionAvailable(): Boolean {
        val currentOrder = orderState.getCurrentOrder()
        val crew = currentOrder?.getCrew()
        val hasDispatcherIdentifier = orderProvider.isCallToCrewEnabled()
        val hasOrderReference = hasCurrentAddressText()
        val hasCrewSubscription = hasDispatcherPhone()
        // Kotlin binds && tighter than ||, so only the call-to-crew option needs an assigned crew.
        // Current address text or a dispatcher phone enables the action even when no crew exists.
        return hasDispatcherIdentifier && crew != null || hasOrderReference || hasCrewSubscription
    }

    /**
     * With no current order the screen closes at once. A present but non-cancelable order does
     * nothing: no request, no listener call.
     */
    private fun processOrderCancel() {
        val order = orderState.getCurrentOrder()
        if (order == null) {
            stateListener?.onOrderCanceled()
            stateListener?.closeScreen()
        } else if (order.isCancelable()) {
            val holder = orderState.loadOrderStateAsync(
                order.getId().toString()
            )
            val orderRequest = holder.l { response: OrderForStateResponse ->
                if (!orderProvider.canCancelInState(response.state)) {
                    // Throwing here stops the chain when the fetched state does not allow
                    // cancellation. The analytics and cancelOrder lambdas below then never receive
                    // a response.
                    throw Exception("CANNOT CANCEL ORDER IN " + response.state + " STATE!!!")
                } else true
            }
            val withCallX = orderRequest.r { response: OrderForStateResponse ->
                analyticsProvider.logOrderCanceled()
                response
            }
            val cancelOrder = withCallX.k { _: OrderForStateResponse ->
                orderState.cancelOrder()
            }
            cancelOrder
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(
                    { resetOrder() },
                    { handleAgreementError(it) }
                )
                .also { disposables.c(it) }
        }
    }

    private fun createBundleActionListener(
        state: JaldaToState
    ): BundleControlView.Listener {
        return object : BundleControlView.Listener {
            override fun onCancelClick() {
                // With no order there is nothing to cancel, so the screen closes without the
                // confirmation dialog.
                if (orderState.getCurrentOrder() == null) {
                    closeWithoutOrder()
                } else {
                    DialogHelper.showCancelOrderDialog(
                        context,
                        ReloadAction(this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onStartClick() {
                // The order is started in the manager before onOrderStarted runs, so that handler
                // sees the started state.
                orderState.startOrder()
                onOrderStarted()
            }

            override fun onFinishClick() {
                DialogHelper.showFinishOrderDialog(
                    context,
                    ShowDetailsAction(this@BundleSimpleStatePresenter)
                )
            }

            override fun onCallClick() {
                callCrew()
            }

            override fun onConfirmClick() {
                DialogHelper.showConfirmDialog(
                    context,
                    ShowListAction(this@BundleSimpleStatePresenter)
                )
            }
        }
    }

    /**
     * True if any sub-panel is open or the order is ready. A null view makes every check false.
     */
    private fun hasActiveBundleState(): Boolean {
        return view?.isCommentPanelOpen() == true ||
            view?.isAttributesPanelOpen() == true ||
            view?.isTransporterPanelOpen() == true ||
            view?.isAddressesPanelOpen() == true ||
            view?.isBundleSelectPanelOpen() == true ||
            view?.isCrewTypePanelOpen() == true ||
            view?.isOrderReady() == true
    }

    private fun createPanelListener(): OrderDetailsView.Listener {
        return object : OrderDetailsView.Listener {
            override fun resize(animate: Boolean, refresh: Boolean) {
                view?.resize(animate, refresh)
            }

            override fun onCommentClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getCommentView(),
                        R.id.order_content_container,
                        CommentInfoAction(it)
                    )
                    it.setHeaderState(true, false)
                    it.setActionButton(
                        true,
                        context.getString(
                            R.string.fragment_referral_code_checked_button
                        ),
                        CommentSaveAction(it, this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onAttributesClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getAttributeView(),
                        R.id.order_content_container,
                        AttributesInfoAction(it)
                    )
                    it.setHeaderState(true, false)
                    view?.setActionButton(
                        true,
                        context.getString(
                            R.string.fragment_referral_code_checked_button
                        ),
                        AttributesSaveAction(it, this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onDateClick() {
                // The flag is set but not cleared here. Until something resets it, further date
                // and passenger taps are ignored, which blocks stacked dialogs.
                if (!animationRunning) {
                    animationRunning = true
                    DialogHelper.showDatePickerDialog(
                        context,
                        getOrderCalendar(),
                        dateTimeListener
                    )
                }
            }

            override fun onPassengersClick() {
                if (!animationRunning) {
                    animationRunning = true
                    val order = orderState.getCurrentOrder()
                    // Without a current order the picker starts at 0 passengers.
                    DialogHelper.showNumberDialog(
                        context,
                        order?.getPassengersCount() ?: 0,
                        passengersListener
                    )
                }
            }

            override fun onTransporterClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getTransporterView(),
                        R.id.order_content_container,
                        PartnerInfoAction(it)
                    )
                    it.setHeaderState(true, false)
                    view?.setActionButton(
                        true,
                        context.getString(
                            R.string.fragment_referral_code_checked_button
                        ),
                        ReloadOrderAction(this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onAddressesClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getAddressesView(),
                        R.id.order_content_container,
                        AttributesModeAction(it)
                    )
                    it.setHeaderState(true, false)
                    view?.setActionButton(
                        true,
                        context.getString(
                            R.string.fragment_referral_code_checked_button
                        ),
                        ShowCrewListAction(this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onBundleClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getBundleSelectView(),
                        R.id.order_content_container,
                        CrewSelectAction(this@BundleSimpleStatePresenter, it)
                    )
                    // Only the bundle panel passes true as the second header flag. Its action
                    // button also has no text.
                    it.setHeaderState(true, true)
                    // Called after the view switch, so the bundle select view is already in the
                    // container.
                    onBundleSelectOpened()
                    view?.setActionButton(
                        true,
                        null,
                        CrewSelectBackAction(it, this@BundleSimpleStatePresenter)
                    )
                }
            }

            override fun onCrewTypeClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getSelectCrewTypeView(),
                        R.id.order_content_container,
                        CrewSelectModeAction(it, this@BundleSimpleStatePresenter)
                    )
                    it.setHeaderState(true, false)
                    view?.setActionButton(
                        true,
                        context.getString(
                            R.string.crew_group_list_select_group_button_msg
                        ),
                        CrewTypeSaveAction(it, this@BundleSimpleStatePresenter)
                    )
                }
            }
        }
    }

    private fun handleAgreementError(throwable: Throwable) {
        // Unauthorized errors go only to the listener. Loading is not cleared and nothing is
        // logged, unlike every other error.
        if (throwable is AuthErrors.UnauthorizedException) {
            stateListener?.onUnauthorized()
        } else {
            view?.setLoading(false)
            stateListener?.showError(context.getString(R.string.download_agreement_error))
            errorLogger.log(throwable)
        }
    }

    private fun buildAvailableActions(
        state: JaldaToState,
        order: JaldaToOrder2?
    ): List<BundleControlView.ButtonType> {
        // A missing order counts as cancelable, so CANCEL shows while no order is loaded. It is
        // never offered once the client is inside.
        val canCancel = order?.isCancelable() ?: true
        val list = ArrayList<BundleControlView.ButtonType>()
        if (canCancel && state != JaldaToState.CLIENT_INSIDE) {
            list.add(BundleControlView.ButtonType.CANCEL)
        }
        if (isActionAvailable()) {
            list.add(BundleControlView.ButtonType.CALL)
        }
        // START needs both CREW_AT_PLACE and permission from the order manager. FINISH is checked
        // the same way for CLIENT_INSIDE, so the two never appear together.
        if (state == JaldaToState.CREW_AT_PLACE) {
            if (orderState.canStartOrder()) {
                list.add(BundleControlView.ButtonType.START)
            }
        }
        if (state == JaldaToState.CLIENT_INSIDE &&
            orderState.canFinishOrder()
        ) {
            list.add(BundleControlView.ButtonType.FINISH)
        }
        // Returns a read-only copy so callers cannot change the working list.
        return list.toList()
    }

    private fun onAgreementLoaded(bitmap: Bitmap?) {
        view?.setLoading(false)
        // A null bitmap means the agreement did not load, so the error is shown instead of opening
        // the screen.
        if (bitmap != null) {
            // The cast throws unless this presenter was built with an AppCompatActivity context.
            AgreementActivity.start(context as AppCompatActivity)
        } else {
            stateListener?.showError(context.getString(R.string.download_agreement_error))
        }
    }

    private fun createCancelReasonListener(): CancelReasonView.Listener {
        return object : CancelReasonView.Listener {
            override fun onCrewStatusChanged(
                callback: OrderStatusView.Callback?,
                mode: OrderStatusView.Mode?
            ) {
                // The error action keeps the mode so the failure handler knows which status view
                // requested the sync.
                val onError = StatusUpdateErrorAction(this@BundleSimpleStatePresenter, mode)
                orderCancelRepository.sync()
                    .E(qj.a_2.b())
                    .v(ti.a_2.a())
                    .C(
                        { callback?.onComplete() },
                        { onError(it) }
                    )
                    .also { disposables.c(it) }
            }

            override fun onCancelReasonSelected(reason: OrderCancelReason?) {
                val order = orderState.getCurrentOrder()
                // The reason is saved on the order first, so isCancelReasonSelected below reads
                // the updated value.
                order?.setCancelReason(reason)
                orderState.saveOrder(order)
                // The confirm button is enabled only once a reason is stored. A null reason leaves
                // it disabled.
                view?.setActionButton(
                    isCancelReasonSelected(),
                    context.getString(
                        R.string.fragment_referral_code_checked_button
                    ),
                    CancelReasonConfirmAction(this@BundleSimpleStatePresenter)
                )
            }

            override fun resize(animate: Boolean, refresh: Boolean) {
                view?.resize(animate, refresh)
            }
        }
    }
}
