/*
 * Presents one special-transport order on a map screen. It follows the order held by the
 * JaldaToOrderManager, turns each server status into a JaldaToState, and redraws the order panel,
 * its action buttons and the map markers to match. Server calls run on the io scheduler and land
 * on the main thread, and each subscription goes into one of two CompositeDisposables: detachView
 * clears them and onClose disposes them. The fields expandState and animationRunning are shared by
 * all panel code, and the expand and collapse animations start only while animationRunning is
 * false. With a view attached and a listener set, loadState wires the view and opens the
 * order-state and crew streams.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import animation.AnimationQueueRunner
import app.analytics.Analytics
import app.client.ClientInfoRepository
import app.dialogs.DialogHelper
import app.injection.BundleControlView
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
import app.bundle.views.CrewTypeSelectView
import details.OrderDetailsView
import logging.ErrorLogger
import push.PushMessageHandler
import requirements.RequirementsManager
import store.AnalyticsStore
import time.TimeProvider
import location.LocationProvider
import android.view.View
import com.zenrenix.taxophone.provider.order_provider.internal.AttributesResponse
import com.zenrenix.taxophone.utils.ErrorUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.view.select_crew.ComboCrewInfoView
import app.jaldato.CommentView
import crews.CrewRepository
import debug.DebugSettings
import app.injection.SpecialOrderView.OrderMode as DisplayMode
import settings.AppSettings as ClientSettings
import java.util.concurrent.TimeUnit
import android.text.TextUtils
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView
import app.dialogs2.DateTimePickerDialog
import alerts.DialogUtils
import app.injection.SpecialOrderView as MainMenu
import app.order.OrderFacade
import orderpanel.OrderControlsView
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions as PanelStateListener
import java.util.Date
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.MainActivity
import app.dialogs2.AttrErrorDialog
import app.dialogs2.CrewSelectionListeners
import popups.PaymentDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import app.ui.dialogs.DialogsHelper
import questiondialog.NumberQuestionDialog
import app.injection.SpecialOrderView as MapModes
import app.favorite.model.RoutePointFocus as AddressPoint
import markers.MapMarker
import app.favorite.model.MarkersDisplayingType as MapMarkersDisplayingType
import attributes.AttributeItem
import android.os.Bundle
import app.injection.SpecialOrderView
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone
import com.zenrenix.taxophone.utils.DateUtils
import app.dialogs2.DrawerListeners
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import layout.LayoutUtils
import app.jaldato.RequirementsView
import java.util.Calendar
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView
import helpers.DimensionUtils
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper
import com.zenrenix.taxophone.ui.polls.PollsActivity
import errors.ProviderError
import app.dialogs.AccelerationHelper
import app.dialogs.ScreenHeights
import io.reactivex.rxjava3.core.Single
import java.util.ArrayList
import java.util.HashMap
import app.injection.SpecialOrderView.OrderMode
import app.polls.PollsRepository
import com.zenrenix.taxophone.TaxophoneApplication
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import androidx.core.content.ContextCompat

/**
 * The context serves as the dialog host, the resource source and the permission target.
 * delayMillis is the delay that postToView, runDelayed and the map-ready callback wait before
 * running on the main looper; with the default of 0 the work is still posted behind the current
 * main-thread message.
 */
class BundleSimpleStatePresenter(
    private val context: Context,
    private val delayMillis: Long = 0L
) : BundleSimpleStateView {
    /**
     * Set by attachView and cleared by detachView. The order-state stream filters on it before
     * debouncing, so states that arrive while no view is attached are dropped rather than queued.
     */
    private var isDisplayed = false
    /**
     * Guards the panel animations: each animation starter checks that it is false and sets it to
     * true, and the end callbacks reset it. The date and passengers pickers reuse it as a guard so
     * that a second tap cannot open a second picker.
     */
    private var animationRunning = false
    /**
     * Cleared when the call-back wait timer runs out.
     */
    private var isCallBackPending = false
    private var crewWaitingStarted = false
    private var lastCrewStatus = 0
    /**
     * The copy of the order being edited. selectOrder sets it; resetOrderUi, refreshState,
     * handleCancelError and most update results drop it. getActualOrder prefers it over the
     * followed order.
     */
    private var currentOrder: JaldaToOrder2? = null
    /**
     * Remembers the server id of the order whose work is being finished, so that
     * removeFinishedOrder can match it once the finish succeeds.
     */
    private var specialOrderId: Long? = null
    private var isWaitingForPosition = false
    private var isStartMarker = false
    private var isResume = false
    /**
     * The status captured in onOrderStateChanged. notifyOrderCancel reads it to name the state in
     * its analytics event.
     */
    private var cachedOrderState: JaldaToOrderStatus? = null
    /**
     * setListener assigns the same listener here and to currentPanelState, so stateListener,
     * getView() and getListener() all reach one object.
     */
    var stateListener: BundleSimpleStateView.BundleSimpleStateListener? = null
    lateinit var applicationProvider: ApplicationProvider
    lateinit var analyticsProvider: Analytics
    lateinit var clientInfoProvider: ClientInfoRepository
    /**
     * The order manager behind getOrderProvider, getJaldaToManager, getOrderState and
     * getOrderInteractor; all four return this same instance.
     */
    lateinit var orderState: JaldaToOrderManager
    lateinit var orderProvider: OrderFacade
    lateinit var vtmGroupProvider: LocationProvider
    lateinit var clientInfoManager: TaxiCompanyRepository
    lateinit var pushProvider: PushMessageHandler
    lateinit var errorLogger: ErrorLogger
    lateinit var crewTypeProvider: CrewTypeRepository
    lateinit var orderCancelRepository: AnalyticsStore
    lateinit var timeProvider: TimeProvider
    lateinit var mapStateHolder: DebugSettings
    lateinit var requirementsProvider: RequirementsManager
    /**
     * The map view that attachView sets and detachView nulls. Every call through it is null-safe,
     * so work that finishes after detachView does nothing on screen.
     */
    internal var view: BundleSimpleStateMapView? = null
    /**
     * Holds the single order-state stream. subscribeToOrderUpdates opens a new stream only when
     * this is null or disposed.
     */
    private var loadSubscription: Disposable? = null
    /**
     * Set by onOrderDetailsShown and cleared by closeDetails. shouldShowOrderDetail reads it when
     * choosing the display mode.
     */
    private var orderExpanded = false
    /**
     * Set once by subscribeCrewList. While it is non-null, later calls do not open a second crew
     * stream; only disposeCrewSubscription nulls it.
     */
    private var crewSubscription: Disposable? = null
    /**
     * The five-second reset timer. It is started once and never nulled, so scheduleTimeoutReset
     * arms it only on its first call.
     */
    private var callbackSubscription: Disposable? = null
    private var markersUpdate = false
    /**
     * detachView clears this composite, which disposes the current work and leaves the composite
     * usable. onClose disposes it, and after that, per RxJava, anything added to it is disposed
     * immediately.
     */
    private val disposables = CompositeDisposable()
    private val startTime: Long = 100
    private val pollDelay: Long = 10
    /**
     * Free crews from the last crew list; groupItemsByType files them under key 0.
     */
    private val firstGroup = ArrayList<CrewInfo>()
    /**
     * Busy crews from the last crew list; groupItemsByType files them under key 1.
     */
    private val busyCrews = ArrayList<CrewInfo>()
    /**
     * The panel position. It stays UNKNOWN until the first order state is shown and returns to
     * UNKNOWN in resetOrderUi, which makes updateOrderState lay the panel out from scratch.
     */
    private var expandState: ExpandState = ExpandState.UNKNOWN
    /**
     * Runs the expand and collapse animations. animationQueue below runs the switches to and from
     * address selection.
     */
    private val animationController = AnimationQueueRunner()
    private val currentCrewTypePosition = -1
    private var isWorkStarted = false
    /**
     * Cached height of the crew combo card in pixels; 0 means it has not been measured yet.
     */
    private var cachedCombo = 0
    /**
     * Passed as the animate flag when the pin is shown or hidden. While it is true, showCrewSelect
     * treats the order as DRIVER_REFUSED and isDriverRefusedState returns true.
     */
    private var animated = false
    /**
     * Makes the crew stream's unauthorized handling run only once per presenter.
     */
    private var isExpand = false
    private var orderSubscription: Disposable? = null
    private var isCrewsVisible = false
    /**
     * The second composite; it gets the crew stream and the create and finish calls. detachView
     * and onClose treat it exactly like disposables.
     */
    private val disposable = CompositeDisposable()
    private val animationQueue = AnimationQueueRunner()
    /**
     * Cleared when the date-time picker is dismissed.
     */
    private var dateTimePickerShown = false
    /**
     * Set to true each time the panel settles collapsed or semi-expanded.
     */
    private var callBackFlag = false
    internal var mapView: BundleSimpleStateMapView? = null
    private var orderUpdatesDisposable: Disposable? = null
    private var crewsDisposable: Disposable? = null
    private var timerDisposable: Disposable? = null
    /**
     * Makes the finished-order dialog appear only once, however many finished-type states arrive.
     */
    private var isWorkFinished: Boolean = false
    /**
     * Becomes true only after the delayed map-ready callback has run.
     */
    private var mapReady: Boolean = false
    private var orderActive: Boolean = false
    /**
     * While true, a DRIVER_REFUSED status is drawn as AUTO_SEARCH. continueAutoSearch sets it and
     * resetSearchState clears it.
     */
    private var autoSearchActive: Boolean = false
    /**
     * Cleared when the duration picker is dismissed or its value is applied.
     */
    private var durationPickerShown: Boolean = false
    /**
     * Set the first time the drawer reports a finished order, which makes isDriverNotifiedOf true
     * and ignores later reports.
     */
    private var combinedFlag = false
    /**
     * Stops a second finished or aborted dialog while one is showing; each dialog's dismiss
     * callback clears it.
     */
    private var expandLocked = false
    private var subscription: Disposable? = null
    /**
     * The view's controls height, or 0 when no view is attached.
     */
    private val controlsHeight: Int
        get() = view?.controlsHeight ?: 0
    @Inject lateinit var spProvider: JaldaToOrderManager
    @Inject lateinit var taxiCompanyProvider: TaxiCompanyRepository
    @Inject lateinit var crewTypesProvider: CrewTypeRepository
    @Inject lateinit var orderCancelingProvider: AnalyticsStore
    @Inject lateinit var roadEventsProvider: DebugSettings
    /**
     * Holds the same listener as stateListener; getView and getListener return this field.
     */
    private var currentPanelState: BundleSimpleStateView.BundleSimpleStateListener? = null
    init {
        init()
    }
    /**
     * Without current VTM info the answer is false; otherwise it is the company repository's
     * verdict on the dispatcher phone for that info.
     */
    private fun isVtmPhoneAvailable(): Boolean {
        val info: VtmInfo? = vtmGroupProvider.getCurrentVtmInfo()
        if (info != null) {
            val phone = clientInfoManager.getDispatcherPhone(info)
            return clientInfoManager.isValidPhone(phone)
        }
        return false
    }
    /**
     * On a null view, isOrderReady() == false is false, so only a followed order triggers the
     * reload. With a view that reports the order not ready, a tap reloads even without an order.
     */
    private fun createRefreshAction(): Function0<Unit> {
        return {
            val shouldRefresh = view?.isOrderReady() == false || orderState.getCurrentOrder() != null
            if (shouldRefresh) {
                updateState()
            }
        }
    }
    /**
     * && binds tighter than ||, so the call button shows when calls to the crew are enabled and
     * the order has a crew, or when an uncreated order has a first address, or when a dispatcher
     * phone is known. For example, with no crew but a dispatcher phone the result is still true.
     */
    private fun isActionAvailable(): Boolean {
        val currentOrder = orderState.getCurrentOrder()
        val crew = currentOrder?.getCrew()
        val hasDispatcherIdentifier = orderProvider.isCallToCrewEnabled()
        val hasOrderReference = hasCurrentAddressText()
        val hasCrewSubscription = hasDispatcherPhone()
        return hasDispatcherIdentifier && crew != null || hasOrderReference || hasCrewSubscription
    }
    /**
     * A missing order is reported as cancelled and the screen closes. A cancelable order is
     * checked against its server state before the cancel is sent. An order that is not cancelable
     * gets no reaction here.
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
            // The filter either passes or throws, so the Maybe never ends empty. The exception
            // text is the one onCancelOrderError looks for when it shows the cannot-cancel dialog.
            val orderRequest = holder.filter { response: OrderForStateResponse ->
                if (!orderProvider.canCancelInState(response.state)) {
                    throw Exception("CANNOT CANCEL ORDER IN " + response.state + " STATE!!!")
                } else true
            }
            // The cancel is logged to analytics before the cancel request goes out, and only when
            // the state check passed.
            val withCallX = orderRequest.map { response: OrderForStateResponse ->
                analyticsProvider.logOrderCanceled()
                response
            }
            // Only the completion of the cancel matters; its returned value is dropped.
            val cancelOrder = withCallX.flatMapCompletable { _: OrderForStateResponse ->
                orderState.cancelCurrentOrder().ignoreElement()
            }
            // Success runs onOrderCancelled and failure runs onCancelOrderError. The subscription
            // lives in disposables, so detachView stops it.
            cancelOrder
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onOrderCancelled() },
                    { onCancelOrderError(it) }
                )
                .also { disposables.add(it) }
        }
    }
    private fun createBundleActionListener(
        state: JaldaToState?
    ): BundleControlView.Listener {
        // One listener serves all the action buttons. Which buttons exist is decided by
        // buildAvailableActions or by the fixed lists in showCrewSelect and showCrewSelectView.
        return object : BundleControlView.Listener {
            override fun onCancelClick() {
                // Without an order there is nothing to cancel, so the screen closes directly.
                // Otherwise a confirmation dialog opens, and ReloadAction receives its answer.
                if (orderState.getCurrentOrder() == null) {
                    closeWithoutOrder()
                } else {
                    DialogHelper.showCancelOrderDialog(
                        context,
                        ReloadAction(this@BundleSimpleStatePresenter)
                    )
                }
            }

            /**
             * The start is local to the manager; onOrderStarted then opens the order-state stream,
             * or keeps the one already live.
             */
            override fun onStartClick() {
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

            override fun onAutoSearchClick() {
                DialogHelper.showConfirmDialog(
                    context,
                    ShowListAction(this@BundleSimpleStatePresenter)
                )
            }
        }
    }
    private fun hasActiveBundleState(): Boolean {
        return view?.isCommentPanelOpen() == true ||
            view?.isAttributesPanelOpen() == true ||
            view?.isTransporterPanelOpen() == true ||
            view?.isAddressesPanelOpen() == true ||
            view?.isBundleSelectPanelOpen() == true ||
            view?.isCrewTypePanelOpen() == true ||
            view?.isOrderReady() == true
    }
    /**
     * Every sub-panel opens the same way: the detail view is swapped for the sub-view inside
     * order_content_container, the header switches to its sub-panel state, and the bottom button
     * gets the save or confirm action of that sub-panel.
     */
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

            /**
             * animationRunning blocks a second picker, and the listener in dateTimeListener resets
             * it on select, dismiss and cancel. The picker opens at getOrderCalendar, the order's
             * time in local time.
             */
            override fun onDateClick() {
                if (!animationRunning) {
                    animationRunning = true
                    DialogHelper.showDatePickerDialog(
                        context,
                        getOrderCalendar(),
                        dateTimeListener
                    )
                }
            }

            /**
             * Without an order the picker starts at 0 passengers.
             */
            override fun onPassengersClick() {
                if (!animationRunning) {
                    animationRunning = true
                    val order = orderState.getCurrentOrder()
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

            /**
             * Only the bundle choice sets the header's second flag and gives the button no text.
             * onBundleSelectOpened marks the crews visible and starts the crew stream.
             */
            override fun onBundleClick() {
                view?.let {
                    it.switchView(
                        it.getDetailView(),
                        it.getBundleSelectView(),
                        R.id.order_content_container,
                        CrewSelectAction(this@BundleSimpleStatePresenter, it)
                    )
                    it.setHeaderState(true, true)
                    onBundleSelectOpened()
                    view?.setActionButton(
                        true,
                        null,
                        CrewSelectBackAction(it, this@BundleSimpleStatePresenter)
                    )
                }
            }

            /**
             * The crew-type picker labels its button with the group-select text instead of the
             * common confirm text.
             */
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
    /**
     * An unauthorized error only notifies the listener; any other error ends the loading state,
     * shows the agreement error and is logged.
     */
    private fun handleAgreementError(throwable: Throwable) {
        if (throwable is AuthErrors.UnauthorizedException) {
            stateListener?.onUnauthorized()
        } else {
            view?.setLoading(false)
            stateListener?.showError(context.getString(R.string.download_agreement_error))
            errorLogger.log(throwable)
        }
    }
    /**
     * Builds the button list in a fixed order: CANCEL, CALL, START, FINISH. A null order counts as
     * cancelable. For example, CREW_AT_PLACE with a cancelable order, no call option and
     * canStartOrder() true gives [CANCEL, START]; CLIENT_INSIDE with canFinishOrder() true gives
     * [FINISH], because CANCEL is left out inside the car.
     */
    private fun buildAvailableActions(
        state: JaldaToState?,
        order: JaldaToOrder2?
    ): List<BundleControlView.ButtonType> {
        val canCancel = order?.isCancelable() ?: true
        val list = ArrayList<BundleControlView.ButtonType>()
        if (canCancel && state != JaldaToState.CLIENT_INSIDE) {
            list.add(BundleControlView.ButtonType.CANCEL)
        }
        if (isActionAvailable()) {
            list.add(BundleControlView.ButtonType.CALL)
        }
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
        // toList returns a read-only copy, so the caller cannot change the builder list.
        return list.toList()
    }
    /**
     * A null bitmap means the agreement could not be loaded, so the error is shown instead of the
     * agreement screen.
     */
    private fun onAgreementLoaded(bitmap: Bitmap?) {
        view?.setLoading(false)
        if (bitmap != null) {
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
                // Sync failures go through StatusUpdateErrorAction with the view mode. Success
                // runs the view's callback once the store is synced.
                val onError = StatusUpdateErrorAction(this@BundleSimpleStatePresenter, mode)
                orderCancelRepository.sync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { callback?.run() },
                        { onError(it) }
                    )
                    .also { disposables.add(it) }
            }

            /**
             * The reason is written to the followed order and saved back. The confirm button is
             * then enabled only if a non-empty reason is stored.
             */
            override fun onCancelReasonSelected(reason: OrderCancelReason?) {
                val order = orderState.getCurrentOrder()
                order?.setCancelReason(reason)
                orderState.saveOrder(order)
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
    /**
     * The panel positions, from full-height EXPAND down to FULLY_COLLAPSE. SIMI_EXPAND is chosen
     * over COLLAPSE whenever the order still needs payment.
     */
    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE;
    }
    /**
     * Loading ends and the order data reloads before the dialog shows. Each listed server code
     * opens its own dialog; any other code, or a message without a code, falls to the generic
     * crew-not-exists dialog. The error is logged in every case.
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
    /**
     * Returns early unless both the feature switch and crew tracking are on, and opens only one
     * stream: requestCrewState runs first, then observeCrews follows the crew list.
     */
    private fun subscribeCrewList() {
        if (!ClientSettings.getInstance().isJaldaToEnabled()) {
            return
        }
        if (!getDebugSettings().isCrewsTrackingEnabled()) {
            return
        }
        if (crewSubscription == null) {
            val crews = getCrewsProvider().requestCrewState()
                .subscribeOn(Schedulers.io())
                .andThen(getCrewsProvider().observeCrews(true))
            // On every error canRepeatCrewsRequest is checked again. If it holds, the whole chain
            // restarts after 3000 ms, starting again with requestCrewState; otherwise the error
            // goes on to the error handler. For example, once the crew list is hidden the next
            // error is no longer retried.
            val subscription = crews
                // request the crews again after a pause while polling is allowed
                .retryWhen { flowable -> flowable.flatMap { e -> if (canRepeatCrewsRequest()) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error(e) } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    DebugSettings.getInstance().setCrewsLoaded(true)
                    // The order panels and the map are cleared only while the crew list is the
                    // visible content.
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
            // The field keeps the subscription even after the stream has ended, so later calls
            // still skip until disposeCrewSubscription nulls it.
            crewSubscription = subscription
            if (subscription != null) {
                disposable.add(subscription)
            }
        }
    }
    /**
     * Loading always ends and the order data reloads; a false result also shows the generic crew
     * error. animated is reset so the next crew choice is not drawn as refused.
     */
    private fun onSpecialOrderCreated(success: Boolean) {
        getListener()?.setLoading(false)
        if (!success) {
            DialogHelper.showCrewNotExistsError(context, null)
        }
        refreshSpecialOrderState()
        animated = false
    }
    private fun disposeOrderSubscription() {
        if (orderSubscription != null) {
            orderSubscription!!.dispose()
            orderSubscription = null
        }
    }
    /**
     * With a crew on the order the measured combo card height is used; otherwise the fixed
     * text-content dimension is used.
     */
    private fun getContentHeight(): Int {
        if (isComboContent()) {
            return getComboContentHeight()
        }
        return context.resources
            .getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
    }
    /**
     * Only two cases act. With attributes present, crews are marked for refresh and the attributes
     * go to OrderFacade; with a null response, an error is logged. A non-null response without
     * attributes does nothing.
     */
    private fun onAttributesCreated(response: AttributesResponse?) {
        if (response == null || response.attributes != null) {
            if (response != null && response.attributes != null) {
                CrewRepository.getInstance().setNeedRefresh(true)
                OrderFacade.getInstance().setAttributes(response.attributes)
            } else {
                getErrorLogger().log(Exception("attr error create error"))
            }
        }
    }
    /**
     * The order-state stream is disposed before creating, so no state from the old stream is
     * applied while the create request runs; a later subscribeToOrderUpdates opens a fresh stream.
     * The listener shows loading until onSpecialOrderCreated or onSpecialOrderCreateError ends it.
     */
    private fun createSpecialOrder() {
        disposeLoadSubscription()
        getListener()?.setLoading(true)
        val subscription = orderState.createOrder()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ onSpecialOrderCreated(it) }, { e -> onSpecialOrderCreateError(e as Throwable) })
        disposable.add(subscription)
    }
    private fun createEmptyCommentListener(): CommentView.Listener = CommentView.Listener { }
    /**
     * Finishing applies only to a special order whose client is already inside. Its server id is
     * stored first, because onWorkFinished passes that id on to removeFinishedOrder.
     */
    private fun finishClientInsideOrder() {
        if (orderState.hasSpecialOrder()) {
            if (orderState.currentOrder?.status == JaldaToOrderStatus.CLIENT_INSIDE) {
                getListener()?.setLoading(true)
                specialOrderId = orderState.currentOrder?.serverId
                val subscription = orderState.finishWork()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onWorkFinished(it) }, { onWorkFinishError(it) })
                disposable.add(subscription)
            }
        }
    }
    private fun disposeLoadSubscription() {
        if (loadSubscription != null) {
            loadSubscription?.dispose()
            loadSubscription = null
        }
    }
    /**
     * The view flags are checked in a fixed order and the first match wins. An active route (a
     * route present and not completed) folds the editing modes into ORDER_DETAIL. For example,
     * comment info with an active route gives ORDER_DETAIL, and without one it gives COMMENT_INFO.
     * Crew-type selection becomes ORDER_DETAIL once an order exists. A null view, or no flag set,
     * gives NONE.
     */
    private fun resolveDisplayMode(): DisplayMode {
        if (hasActiveOrderRoute()) {
            // The pickers of the form being left are closed after the mode switch, not during it.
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
                return if (isSwipeEnabled()) DisplayMode.ORDER_DETAIL else DisplayMode.CREW_TYPE_SELECT
            }
            if (shouldShowOrderDetail()) {
                return DisplayMode.ORDER_DETAIL
            }
        }
        return DisplayMode.NONE
    }
    /**
     * The content is reset and the container made visible before the queues run, so the show
     * animation starts from a clean, visible container. The final block runs after both queues and
     * puts the map into list selection.
     */
    private fun animateToAddressSelection() {
        val topQueue = AnimationQueues.createHideQueue(view?.topView, true, null)
        val containerQueue = AnimationQueues.createShowQueue(view?.allContainerView, null)
        view?.let {
            it.resetContent()
            it.allContainerView?.visibility = View.VISIBLE
            it.setPinState(false)
            it.setExpanded(false)
        }
        animationQueue.run(containerQueue, topQueue) {
            view?.let {
                it.setMapUserInteractionEnabled(false)
                it.setDisplayMode(DisplayMode.SELECT_ADDR_FROM_LIST)
                it.toggleMap(true, false)
                it.setCreatedSpecialOrder(null)
            }
        }
    }
    /**
     * The combo card is measured by filling an off-screen ComboCrewInfoView with the current order
     * and reading its height. The first positive height is cached; a measured 0 is cached too, but
     * because only values above 0 are returned from the cache, the next call measures again.
     * Without an order a fixed dimension is returned.
     */
    private fun getComboContentHeight(): Int {
        val cached = cachedCombo
        if (cached > 0) {
            return cached
        }
        if (orderState.currentOrder != null) {
            val comboView = ComboCrewInfoView(context)
            comboView.setDisposables(disposable)
            comboView.setContent(orderState.currentOrder)
            comboView.measureContent()
            cachedCombo = AnimationHelper.getViewHeight(comboView)
            return cachedCombo
        }
        return context.resources
            .getDimension(R.dimen.sp_transport_simple_combo_content_size).toInt()
    }
    /**
     * The order data reloads first, then a dialog is picked by server code; every other code shows
     * the generic finish error. The error is logged and loading ends.
     */
    private fun onWorkFinishError(e: Throwable) {
        refreshSpecialOrderState()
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
            crewSubscription!!.dispose()
            crewSubscription = null
        }
    }
    /**
     * The first argument, the list position, is ignored, and busy crews are ignored. Crew, car and
     * driver ids must all be nonzero. For example, a crew with carId 0 only shows the parameter
     * error. The previous crew selection is reset before the new ids are written.
     */
    private fun createCrewSelectListener(): (Int, CrewInfo?) -> Unit = { _, info ->
        if (info != null && !info.isBusy) {
            val crewId = info.crewId
            val carId = info.carId
            val driverId = info.driverId
            if (crewId != 0 && carId != 0L && driverId != 0) {
                val order = orderState.currentOrder
                orderState.resetCrewSelection()
                // A followed order gets the ids and is stored and then sent to the server. Without
                // one, the ids go into the new-order draft and the order is created with them. A
                // missing draft shows the parameter error.
                if (order != null) {
                    order.crewId = crewId
                    order.driverId = driverId
                    order.carId = carId
                    orderState.updateOrder(order)
                    onSpecialOrderCrewChanged()
                } else {
                    val orderDraft = orderState.newOrderDraft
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
    /**
     * On success the finished order stops being followed and a confirmation closes the screen. On
     * failure the order reloads and the error is shown.
     */
    private fun onWorkFinished(success: Boolean) {
        if (success) {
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
    /**
     * Sends the special order's requirements after a short delay and refreshes the created order.
     */
    private fun updateSpecialOrder(order: JaldaToOrder2) {
        // The departure time zone is resolved first and set on the order before its requirements
        // are sent. The view is given the followed order only after the server accepted the
        // update, and then onSpecialOrderUpdate reads the result code. Errors take the same path
        // as an update failure.
        val disposable = getDepartureTimezone().subscribeOn(Schedulers.io())
                .delay(250L, TimeUnit.MILLISECONDS)
                .map { timeZone -> order.setTimeZone(timeZone) }
                .flatMap { orderState.updateOrderRequirements(order) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { mapView?.setCreatedOrder(getCurrentOrder()) }
                .subscribe(this::onSpecialOrderUpdate, this::onSpecialOrderError)
        disposables.add(disposable)
    }
    private fun dismissDialogs() {
        // Only an activity context has a fragment manager here. With any other context the pickers
        // stay open.
        if (context is AppCompatActivity) {
            DialogUtils.dismissByTag(context.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
            DialogUtils.dismissByTag(context.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG")
        }
    }
    /**
     * The selected crew type applies only while no special order exists; with one, null is
     * returned.
     */
    private fun getCurrentCrewType(): CrewType? {
        return if (orderState.getSpecialOrder() == null) {
            crewTypeProvider.getSelectedCrewType()
        } else {
            null
        }
    }
    private fun onFamilyPaymentsLoadError(throwable: Throwable) {
        getView()?.showProgress(false)
        getView()?.showMessage(R.string.family_payments_data_load_failure_msg)
        errorLogger.log(throwable)
    }
    /**
     * Runs the expand animation of the order panel when it is expanded and no animation is running.
     */
    private fun expandWithAnimation() {
        // Leaving the expanded state first removes the crew from the special order and stores the
        // order back. The container is then animated to getContentSize. finishExpandAnimation
        // binds the order and settles at SIMI_EXPAND if payment is required, or COLLAPSE
        // otherwise.
        if (!animationRunning && expandState == ExpandState.EXPAND) {
            animationRunning = true
            val specialOrder = orderState.getSpecialOrder()
            specialOrder?.setCrew(null)
            orderState.setSpecialOrder(specialOrder)
            val basicAnimation = AnimationQueues.getBackgroundAnimation(mapView?.getTopView(), false, null)
            val mainAnimation = AnimationQueues.getContainerAnimation(
                    mapView?.getAttachedView(),
                    mapView?.getMainContainer(),
                    getContentSize()) {
                mapView?.getAttachedView()?.setAlpha(1F)
            }
            animationController.run(mainAnimation, basicAnimation) { finishExpandAnimation() }
        }
    }
    private fun getControlsStateListener(): OrderControlsView.Listener {
        // Forwards only the visibility of the order controls to the map view.
        return object : OrderControlsView.Listener {
            override fun onControlsStateChanged(visible: Boolean, animated: Boolean) {
                mapView?.updateControlsState(visible, animated)
            }
        }
    }
    /**
     * Callback invoked every time when drivers list has loaded.
     */
    private fun onCrewListLoaded(crewList: List<CrewInfo?>?) {
        // Both groups are rebuilt from scratch and null entries are skipped. A null or empty list
        // leaves both groups empty, and the map then receives an empty grouping.
        getView()?.showProgress(false)
        firstGroup.clear()
        busyCrews.clear()
        if (crewList != null && crewList.isNotEmpty()) {
            for (crew in crewList) {
                if (null != crew) {
                    if (crew.isBusy()) {
                        busyCrews.add(crew)
                    } else {
                        firstGroup.add(crew)
                    }
                }
            }
        }
        mapView?.showCrews(groupItemsByType())
    }
    /**
     * Animates the switch to selecting an address from the list.
     */
    private fun getShowAddressListAction(): () -> Unit = {
        val editedOrder = mapView?.getEditedOrder()
        val basicAnimation = AnimationQueues.getBackgroundAnimation(mapView?.getTopView(), true, null)
        val containerAnimation = AnimationQueues.getAppearAnimation(mapView?.getAllContainerView(), null)
        mapView?.let {
            // The selection and the map controls are cleared and the container shown before the
            // animations run. The edited order is read before they start, and that order is what
            // the list then shows.
            it.clearSelection()
            it.getAllContainerView()?.visibility = View.VISIBLE
            it.setPinState(false)
            it.setMapControlsVisible(false)
        }
        animationController.run(containerAnimation, basicAnimation) {
            mapView?.let {
                it.setMapUserInteractionEnabled(false)
                val mode = MainMenu.OrderMode.SELECT_ADDR_FROM_LIST
                it.setDisplayMode(mode)
                it.showOrder(JaldaToOrder2.copyOf(editedOrder), mode)
                it.showBottomPanel(true, false)
                it.setCreatedSpecialOrder(null)
            }
        }
    }
    /**
     * Runs at the end of expandWithAnimation. It binds the order in ORDER_STATE mode with a fresh
     * set of listeners and then shows the toolbar and menu again. animationRunning is reset here,
     * not earlier, so no other animation starts mid-collapse.
     */
    private fun finishExpandAnimation() {
        mapView?.bindOrder(orderState.getSpecialOrder(),
                MainMenu.OrderMode.ORDER_STATE,
                getCrewTypeListener(),
                getControlsStateListener(),
                getTransporterInfoListener(),
                getOrderClickListener(),
                getCancelListenerForMap(),
                getCancelListener(),
                getAddressesListener(),
                controlsHeight
        )
        mapView?.showBottomPanel(false, animated)
        expandState = if (isPaymentRequired())
            ExpandState.SIMI_EXPAND
        else
            ExpandState.COLLAPSE
        mapView?.updateControlsState(false, false)
        animationRunning = false
        getView()?.setToolbarVisible(true)
        getView()?.setMenuVisible(true)
        callBackFlag = true
    }
    /**
     * A null date is ignored. A date after the maximum or before the minimum pre-order date is
     * refused through onWrongPreOrderDate; a date equal to either bound is accepted. This listener
     * only validates, and dateTimeListener applies the date.
     */
    private fun getDateTimePickerListener(): DateTimePickerDialog.DateTimePickerListener {
        return object : DateTimePickerDialog.DateTimePickerListener {
            override fun onDismissed() {
                dateTimePickerShown = false
            }

            override fun onDateTimeSelected(date: Date?) {
                if (date != null) {
                    val maxDate = MenuSelectPreOrderView.PreOrderDates.getMaxDate().time
                    val minDate = MenuSelectPreOrderView.PreOrderDates.getMinDate(false, getPreOrderDelay()).time
                    if (date > maxDate || date < minDate) {
                        onWrongPreOrderDate(date)
                    }
                }
            }

            override fun onDateCleared() {}
        }
    }
    /**
     * Without an edited order nothing happens. Otherwise the addresses section is marked for
     * editing, the order goes through selectOrder, and the detail view replaces the attached view.
     */
    private fun openEditAddresses() {
        mapView?.getEditedOrder()?.let {
            it.setEditSection(JaldaToOrder2.OrderAttributeSection.ADDRESSES)
            selectOrder(it)
            mapView?.let { mapView ->
                mapView.showOrder(it, MainMenu.OrderMode.ORDER_DETAIL)
                mapView.switchContent(mapView.getAttachedView(), mapView.getDetailView(), R.id.order_content_container, mapView::onDetailViewShown)
            }
        }
    }
    private fun hasDispatcherPhone(): Boolean {
        return !TextUtils.isEmpty(getDispatcherPhone())
    }
    /**
     * Only an order that is not created yet has a first address here. With a special order, or an
     * uncreated order without addresses, the result is null.
     */
    private fun findFirstAddress(): AddressBeforeCreating? {
        if (orderState.getSpecialOrder() == null) {
            orderProvider.getUncreatedOrder()?.addresses?.let {
                return it.firstOrNull()
            }
        }
        return null
    }
    /**
     * An unauthorized error closes the screen. A CancelOrderException asks again and retries
     * through cancelOrder. The text thrown by processOrderCancel shows the cannot-cancel dialog.
     * Any other error is only logged. The cancel state of the map view is reset in every case.
     */
    private fun onCancelOrderError(throwable: Throwable) {
        if (throwable is AuthErrors.UnauthorizedException) {
            getView()?.onAuthorizationError()
            getView()?.closeScreen()
        } else if (throwable is CancelOrderException) {
            DialogHelper.showCancelOrderDialog(context) { cancelOrder() }
        } else {
            val message = throwable.message
            if (message != null && message.contains("CANNOT CANCEL ORDER IN")) {
                DialogHelper.showCannotCancelOrderDialog(context, null)
                getView()?.showProgress(false)
            }
        }
        mapView?.resetCancelState()
        errorLogger.log(throwable)
    }
    /**
     * After a successful cancel, the dispatcher call-back dialog shows if the view allows it, and
     * the wait is scheduled either way. On failure the cancel button is re-enabled and the error
     * is shown and logged.
     */
    private fun cancelOrderForClient(client: ClientInfo) {
        val disposable = clientInfoManager.cancelOrder(client.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (getView()?.isCallBackWaitDialogEnabled() == true) {
                        getView()?.showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, getCallBackWaitTime())
                    }
                    scheduleCallBackWait(PhoneCallBackWaitDialog.Type.DISPATCHER)
                }, {
                    mapView?.setCancelButtonEnabled(true)
                    getView()?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
                    errorLogger.log(it)
                })
        disposables.add(disposable)
    }
    /**
     * Returns the client's dispatcher phone, falling back to the phone of the current VTM group.
     */
    private fun getDispatcherPhone(): String? {
        // The client's own dispatcher phone wins when it is non-empty. Otherwise the company phone
        // for the current VTM group is used, and null is returned when that is empty too.
        val clientInfo = clientInfoProvider.getClientInfo()
        if (clientInfo != null && clientInfo.dispatcherPhone.isNotEmpty()) {
            return clientInfo.dispatcherPhone
        }
        val vtmInfo = getVtmGroupProvider().getVtmInfo()
        if (!TextUtils.isEmpty(clientInfoManager.getDispatcherPhone(vtmInfo))) {
            return clientInfoManager.getDispatcherPhone(vtmInfo)
        }
        return null
    }
    /**
     * The requirements, the map's cancel state and the status stream are all cleared before the
     * order itself is cleared, and the screen then closes.
     */
    private fun onOrderCancelled() {
        RequirementsManager.getInstance().setRequirements(null)
        mapView?.resetCancelState()
        orderUpdatesDisposable?.dispose()
        stopUpdates()
        orderState.clearSpecialOrder()
        getView()?.showOrderCancelled()
        getView()?.closeScreen()
    }
    private fun isTestMode(): Boolean {
        return false
    }
    /**
     * Together these callbacks keep expandState and animationRunning in step with dragging. A drag
     * marks an animation as running, so the code animations wait until the panel reports collapsed
     * or expanded.
     */
    private fun getExpandCollapseListener(): PanelStateListener {
        return object : PanelStateListener {
            override fun onCollapsed() {
                // A collapsed panel settles at SIMI_EXPAND while payment is required, and at
                // COLLAPSE otherwise.
                expandState = if (isPaymentRequired())
                    ExpandState.SIMI_EXPAND
                else
                    ExpandState.COLLAPSE
                callBackFlag = true
                mapView?.refreshOrder(orderState.getSpecialOrder())
                mapView?.updateControlsState(false, false)
                animationRunning = false
                getView()?.setToolbarVisible(true)
                getView()?.setMenuVisible(true)
            }

            override fun onDragStarted() {
                animationRunning = true
                mapView?.onPanelSlide()
                // The menu is hidden only when dragging starts from a panel that is not already
                // expanded.
                if (expandState != ExpandState.EXPAND)
                    getView()?.setMenuVisible(false)
            }

            /**
             * animationRunning is reset before expandWithAnimation runs, because that call needs
             * it to be false and expandState to be EXPAND to start.
             */
            override fun onExpanded() {
                expandState = ExpandState.EXPAND
                animationRunning = false
                mapView?.setExpanded(true)
                getView()?.setToolbarVisible(false)
                expandWithAnimation()
            }
        }
    }
    private fun getDriverPhone(): String? {
        val order = getOrderState().getCurrentOrder()
        return order?.crewInfo?.driverPhone
    }
    /**
     * Without an order the id sent is -1. A successful load shows the driver call-back wait only
     * while the screen is resumed, and schedules the wait either way.
     */
    private fun cancelOrder() {
        val order = getOrderState().getCurrentOrder()
        val orderId = order?.orderId ?: -1L
        val disposable = orderProvider
            .loadOrder(orderId.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (getView()?.isResumed == true) {
                        getView()?.showCallBackWait(
                            PhoneCallBackWaitDialog.Type.DRIVER,
                            createPhoneCallListener(),
                        )
                    }
                    scheduleCallBackWait(PhoneCallBackWaitDialog.Type.DRIVER)
                },
                { error ->
                    view?.setBlockEnabled(true)
                    getView()?.showError(R.string.dialog_about_unable_to_cancel_order_title)
                    errorLogger.log(error)
                },
            )
        disposables.add(disposable)
    }
    /**
     * Both choices refresh the state; opening the bundle also launches the main activity.
     */
    private fun createBundleListener(): PaymentDialog.BundleListener {
        return object : PaymentDialog.BundleListener {
            override fun onCancel() {
                getView()?.refreshState()
            }

            override fun onOpenBundle() {
                MainActivity.launch(context)
                getView()?.refreshState()
            }
        }
    }
    /**
     * Loading ends in the manager and on screen. An unauthorized error refreshes the state; any
     * other error offers the create error, whose action logs out softly before refreshing.
     */
    private fun handleError(error: Throwable) {
        getOrderState().resetLoading()
        getView()?.setLoading(false)

        if (error is AuthErrors.UnauthorizedException) {
            getView()?.onAuthError()
            getView()?.refreshState()
        } else {
            DialogHelper.showCreateOrderError(context) {
                applicationProvider.softLogout()
                getView()?.refreshState()
            }
        }
    }
    /**
     * The response flags are checked in order and the first true one wins. For example, a response
     * with both isInsufficientFunds and isNegativeBalance set is handled as insufficient funds.
     * Only success keeps the loading shown, since the order-state stream takes over from there.
     */
    private fun handleCreateOrderResponse(response: OrderForCreatingResponse) {
        getOrderState().resetLoading()

        if (response.isOrderSuccessfullyCreated) {
            subscribeToOrderUpdates()
        } else if (response.isMobileAppNotAvailable) {
            getView()?.showAppNotAvailable()
        } else if (response.isInsufficientFunds) {
            getView()?.setLoading(false)
            // The first payment-dialog argument is false for insufficient funds and true for a
            // negative balance; the rest of the call is the same.
            getView()?.showPaymentDialog(false, canRefillByBankCard(), false, createBundleListener())
        } else if (response.isCrewUnavailable) {
            getView()?.setLoading(false)
            DialogHelper.showCreateOrderError(context) {
                applicationProvider.softLogout()
                getView()?.clearSelectedCrew()
                getView()?.refreshState()
            }
        } else if (response.isNegativeBalance) {
            getView()?.setLoading(false)
            getView()?.showPaymentDialog(true, canRefillByBankCard(), false, createBundleListener())
        } else if (response.isAttemptToCreateWithInsufficientData) {
            getView()?.setLoading(false)
            DialogHelper.showCreateOrderDataError(context) {
                applicationProvider.softLogout()
                getView()?.clearSelectedCrew()
                getView()?.refreshState()
            }
        } else if (response.isClientInBlackList) {
            getView()?.setLoading(false)
            getView()?.showCrewSelection(
                object : CrewSelectionListeners.CrewSelectionListener {
                    override fun onClose() {
                        getView()?.refreshState()
                    }

                    override fun onDismiss() {
                        getView()?.showBlockedClient()
                    }

                    // Once work has started, support is reached by email with a mailto link to the
                    // company address; before that, by phone. A missing phone number does nothing.
                    override fun onSupportRequested() {
                        val info = LocationProvider.getInstance().getSelectedVtm()
                        if (isWorkStarted()) {
                            val email = String.format(
                                "mailto:%s",
                                TaxiCompanyRepository.getInstance().getCompanyEmail(info),
                            )
                            UrlOpener.sendEmail(context, email)
                        } else {
                            val phoneNumber =
                                TaxiCompanyRepository.getInstance().getPhoneForDisplay(info)
                            if (phoneNumber != null) {
                                PhoneUtils.callPhone(context, phoneNumber)
                            }
                        }
                    }
                },
            )
        } else if (response.clientHaveNotBundleRightsError()) {
            getView()?.setLoading(false)
            DialogHelper.showClientNoSpRightsError(context) { getView()?.refreshState() }
        } else if (response.isCrewBusyError) {
            getView()?.setLoading(false)
            DialogHelper.showCrewBusyDialog(context) { getView()?.refreshState() }
        } else if (response.hasNotReservationError()) {
            getView()?.setLoading(false)
            DialogHelper.showNoReservationError(context) { getView()?.refreshState() }
        } else if (response.isCarUnavailableError) {
            getView()?.setLoading(false)
            DialogHelper.showCarUnavailableError(context) { getView()?.refreshState() }
        } else if (response.idDriverUnavailableError()) {
            getView()?.setLoading(false)
            DialogHelper.showDriverUnavailableError(context) { getView()?.refreshState() }
        } else if (response.idCarIntersectionError()) {
            getView()?.setLoading(false)
            DialogHelper.showCarIntersectionError(context) { getView()?.refreshState() }
        } else if (response.isCrewIntersectionError) {
            getView()?.setLoading(false)
            DialogHelper.showCrewIntersectionError(context) { getView()?.refreshState() }
        } else if (response.isIncorrectAttrValue) {
            getView()?.setLoading(false)
            // The response is stored in OrderFacade before the dialog opens, and the attribute
            // dialog is told whether the cached order still waits for auto-payment.
            OrderFacade.getInstance().setOrderCreateResponse(response)

            val orderCache = OrderFacade.getInstance().getOrderCache()
            val payBemAttr = orderCache != null && orderCache.isAutoPayPending
            getView()?.showAttributeError(
                response.incorrectAttrMessage,
                payBemAttr,
                false,
                object : AttrErrorDialog.Listener {
                    override fun onClose() {
                        getView()?.retryAttributeInput()
                        getView()?.refreshState()
                    }

                    override fun onAction() {
                        OrderFacade.getInstance().setPaymentRequired(false)
                        onAttrsInfo(orderCache)
                    }

                    override fun showError(textRes: Int) {
                        getView()?.showError(textRes)
                    }
                },
            )
        } else {
            getView()?.setLoading(false)
            DialogHelper.showCreateOrderError(context) {
                applicationProvider.softLogout()
                getView()?.clearSelectedCrew()
                getView()?.refreshState()
            }
        }
    }
    /**
     * The edited copy is dropped and the error is logged and shown. The order-state stream is then
     * reopened, or kept if it is still live.
     */
    private fun handleCancelError(error: Throwable) {
        currentOrder = null
        errorLogger.log(error)
        DialogHelper.showUpdateOrderError(context, null)
        subscribeToOrderUpdates()
    }
    /**
     * The current order is committed and stored back before the result code is read. A code
     * missing from the list below, for example 999, shows nothing and keeps the edited copy.
     */
    private fun handleUpdateResult(result: UpdatedOrder.UpdateResult) {
        val order = getOrderState().getCurrentOrder()
        order?.commit()

        getOrderState().setCurrentOrder(order)
        orderProvider.isMultiOrder = false

        // Every code except 135 drops the edited order
        when (result.code) {
            // Code 0 clears the bottom button's click handler along with the edited copy.
            0 -> {
                currentOrder = null
                view?.setActionButtonClickHandler(null)
            }
            104 -> {
                currentOrder = null
                DialogHelper.showOrderNotFoundError(context, null)
            }
            122 -> {
                currentOrder = null
                getView()?.showPaymentDialog(false, canRefillByBankCard(), false, null)
            }
            123 -> {
                currentOrder = null
                DialogHelper.showClientNoSpRightsError(context, null)
            }
            130 -> {
                currentOrder = null
                DialogHelper.showGlobalOrderEditError(context, null)
            }
            131 -> {
                currentOrder = null
                DialogHelper.showOrderStateEditError(context, null)
            }
            134 -> {
                currentOrder = null
                DialogHelper.showCrewBusyDialog(context, null)
            }
            // Here the edited copy is kept, because the dialog's action applies getActualOrder,
            // which prefers that copy.
            135 -> {
                DialogHelper.showAttributeValueError(
                    context,
                    result.message,
                    result.canCreateOrder,
                    true,
                    createOrderActionsListener(),
                )
            }
            148 -> {
                currentOrder = null
                DialogHelper.showClientNoSpRightsError(context, null)
            }
            198 -> {
                currentOrder = null
                DialogHelper.showNoReservationError(context, null)
            }
            199 -> {
                currentOrder = null
                DialogHelper.showCarUnavailableError(context, null)
            }
            200 -> {
                currentOrder = null
                DialogHelper.showDriverUnavailableError(context, null)
            }
            201 -> {
                currentOrder = null
                DialogHelper.showCarIntersectionError(context, null)
            }
            202 -> {
                currentOrder = null
                DialogHelper.showCrewIntersectionError(context, null)
            }
        }

        // After any result the order-state stream is reopened, or kept if it is still live.
        subscribeToOrderUpdates()
    }
    /**
     * Runs only for an active order whose crew is at the place. The separate status subscription
     * is cancelled, and each observed status is handled like a create response.
     */
    internal fun startCrewPlaceCheck() {
        if (getOrderState().isJaldaToActive()) {
            val order = getOrderState().getCurrentOrder()
            if (order?.status == JaldaToOrderStatus.CREW_AT_PLACE) {
                getView()?.setLoading(true)
                cancelStatusSubscription()

                disposables.add(
                    getOrderState()
                        .observeStatus()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCreateOrderResponse, this::handleError),
                )
            }
        }
    }
    /**
     * A selected crew always shows the departure markers. Otherwise the state picks the markers,
     * and NONE, CREW_SELECT and WAITING_HOLD give null.
     */
    private fun getMapMarkersType(state: JaldaToState): MapMarkersDisplayingType? {
        if (view?.isCrewSelected() == true) {
            return MapMarkersDisplayingType.SPECIAL_TRANSPORT_DEPARTURE_SELECT
        }

        return when (state) {
            JaldaToState.AUTO_SEARCH,
            JaldaToState.WAITING_CONFIRM,
            JaldaToState.DRIVER_REFUSED -> MapMarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
            JaldaToState.CREW_ASSIGNED,
            JaldaToState.CREW_IN_QUEUE,
            JaldaToState.MOVING_TO_SOURCE,
            JaldaToState.CREW_AT_PLACE,
            JaldaToState.PAY_TYPE_DEFINED,
            JaldaToState.CALC_COMPLETED,
            JaldaToState.FINISHED,
            JaldaToState.ABORTED -> MapMarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED
            JaldaToState.CLIENT_INSIDE -> MapMarkersDisplayingType.SPECIAL_TRANSPORT_CREW_IN_WORK
            else -> null
        }
    }
    private fun createMapListener(): AbstractMapView.MapListener {
        return object : AbstractMapView.MapListener {

            override fun onMapReady() {
                // Readiness is deferred by mapInitDelay on the main looper. Only then is the map
                // marked ready and refreshed, so a map callback that arrives earlier sees mapReady
                // still false.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        mapReady = true
                        view?.getMap()?.let { map ->
                            map.markMapReady()
                            map.refreshIfReady()
                        }
                    },
                    mapInitDelay
                )
            }

            override fun onMapPositionChanged(position: MapGeoPosition) {
                view?.showMapPosition(position)
            }

            override fun onLocationRequested() {
                view?.onLocationRequested()
            }

            override fun onCameraMoved() {
                view?.onCameraMoved()
            }

            override fun onLoadFinished() {
                view?.onLoadFinished()
            }

            // Location is available only inside an activity with both location permissions granted.
            override fun canSelectAddress(): Boolean {
                return (
                    context is AppCompatActivity &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    )
            }

            override fun onMarkerSelected(marker: MapMarker) {
                view?.onMarkerSelected(marker)
            }

            /**
             * The second camera callback is forwarded as camera idle.
             */
            override fun onCameraMoved2() {
                view?.onCameraIdle()
            }

            override fun onCityChanged(info: CityInfo) {
                view?.onCityChanged(info)
            }
        }
    }
    /**
     * Loading shows until the order data arrives. Success and failure both go through the
     * work-start handlers, which also reopen the order-state stream.
     */
    private fun setupSpecialOrderHandler() {
        getView()?.setLoading(true)
        val disposable = getOrderProvider().loadOrderData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ showStartError(it) }, { showWorkStartError(it) })
        disposables.add(disposable)
    }
    private fun createTouchListener(): MapViewTouchableLayer.MapTouchListener {
        return object : MapViewTouchableLayer.MapTouchListener {
            override fun onLongPress(event: MotionEvent?) {
                // A long press offers a road event only while the flag is set and a touch event
                // exists. The touch x and y become a map position for the dialog.
                if (mapStateHolder.isAutoPayPending && event != null) {
                    DialogsHelper.showRoadEventDialog(
                        context,
                        roadEvents,
                        view?.getMap()?.createMapPosition(event.x.toDouble(), event.y.toDouble())
                    )
                }
            }

            /**
             * Every non-null event reaches the view. A press stops address tracking and a release
             * restarts it; other actions, such as moves, are only forwarded.
             */
            override fun onDispatchEvent(event: MotionEvent?) {
                if (event == null) {
                    return
                }

                view?.onDispatchEvent(event)

                if (event.action == MotionEvent.ACTION_DOWN) {
                    onMapTouchStarted()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    onMapTouchFinished()
                }
            }

            override fun onTap(event: MotionEvent?) {
            }
        }
    }
    private fun createAddressComboListener(): MenuComboAddressesView.ComboAddressesListener {
        return object : MenuComboAddressesView.ComboAddressesListener {
            override fun onDepartureTapped() {
                // The location callback places a copy of the current special order, made with
                // JaldaToOrder2.copyOf, at the reported coordinates.
                clientInfoProvider.isMultiOrder = true
                view?.setEnableGpsBlock(false)
                getView()?.hideKeyboard()
                getView()?.requestLocation { location ->
                    view?.setCreatedSpecialOrderPosition(
                        MapGeoPosition(location.latitude, location.longitude),
                        JaldaToOrder2.copyOf(getOrderProvider().getSpecialOrder())
                    )
                }
            }

            override fun onAddressSelected(id: String) {
            }

            override fun showSavedAddresses() {
            }

            override fun hideKeyboard() {
                getView()?.hideAddressKeyboard()
            }

            override fun onSubmit() {
            }

            override fun onSearchQueryChanged(type: AddressPoint?, query: String?) {
            }

            override fun onAddressUpdated() {
                updateAddresses()
            }

            override fun onDisplayTypeSwapped() {
            }

            override fun onScrollChanged(visible: Boolean, visible2: Boolean) {
                view?.onScrollChanged(visible, visible2)
            }

            override fun onEditingFinished() {
            }

            /**
             * The edited order becomes the created special order and editing is cleared before the
             * panels slide away.
             */
            override fun refreshAddresses() {
                val fadeAnimation =
                    AnimationQueues.fadeAnimationQueue(view?.getTopView(), false, null)
                val slideAnimation =
                    AnimationQueues.slideDownQueue(view?.getAllContainerView(), null)
                view?.setCreatedSpecialOrder(view?.getEditedOrder())
                view?.clearEditingOrder()
                animationQueue.run(
                    slideAnimation,
                    fadeAnimation
                ) {
                    // Switch the map into departure selection mode once the panels are hidden.
                    view?.let { mapView ->
                        mapView.clearMap()
                        mapView.hideBottomPanel()
                        mapView.showConfirmAddressButton(true, onAddressConfirmed)
                        mapView.setMapUserInteractionEnabled(true)
                        mapView.setPinState(true)
                        mapView.setDisplayMode(MapModes.OrderMode.SELECT_ADDR_ON_MAP)
                        mapView.getAllContainerView()?.visibility = View.GONE
                        mapView.setMapMarkersDisplayingType(MapMarkersDisplayingType.SPECIAL_TRANSPORT_DEPARTURE_SELECT)
                    }
                }
            }

            override fun setCityInfo(info: CityInfo) {
            }

            override fun setStopEditedFlag(edited: Boolean) {
            }
        }
    }
    /**
     * The stream is reopened before the dialog. Server codes 104, 106 and 196 have their own
     * dialogs; any other code shows the generic start error. The error is logged and loading ends.
     */
    private fun showWorkStartError(error: Throwable) {
        subscribeToOrderUpdates()
        when (NumberUtils.parseErrorCode(error.message)) {
            104 -> DialogsHelper.showErrorCode104Dialog(context)
            106 -> DialogsHelper.showErrorCode106Dialog(context)
            196 -> DialogsHelper.showErrorCode196Dialog(context)
            else -> {
                val errorText = context.getString(R.string.sp_transport_work_start_error)
                DialogsHelper.showErrorDialog(context, errorText)
            }
        }
        getErrorLogger().log(error)
        getView()?.setLoading(false)
    }
    private fun createDatePickerListener(): NumberQuestionDialog.Listener {
        return object : NumberQuestionDialog.Listener {
            override fun onDismissed() {
                durationPickerShown = false
                view?.clearEditingOrder()
            }

            /**
             * The duration given to setDuration is the picked number times 60: 90 becomes 5400. A
             * missing item or value changes nothing, and the flag then stays set until the dialog
             * is dismissed.
             */
            override fun onValueConfirmed(item: AttributeItem?, value: Int?) {
                item?.requirement?.value?.let { requirementValue ->
                    val minutes = requirementValue.numberValue.toInt()
                    val createdOrder =
                        JaldaToOrder2.copyOf(getOrderProvider().getSpecialOrder())
                    createdOrder.setDuration(minutes * 60)
                    createdOrder.setDurationType(JaldaToOrder2.DurationType.DURATION)
                    updateSpecialOrder(createdOrder)
                    durationPickerShown = false
                }
            }
        }
    }
    /**
     * The stream reopens in any case, and a false result also shows the start error.
     */
    private fun showStartError(started: Boolean) {
        subscribeToOrderUpdates()
        if (!started) {
            DialogsHelper.showErrorDialog(
                context,
                context.getString(R.string.sp_transport_work_start_error),
                null
            )
        }
    }
    /**
     * A timeout from 1 to 60 seconds starts a timer that ends in onCallBackTimerFinished; for
     * example, 30 gives a 30-second wait. Any other value, whether null, 0, negative or above 60,
     * cancels the call-back of that type at once and marks it pending on the view.
     */
    private fun scheduleCallBackWait(type: PhoneCallBackWaitDialog.Type) {
        val timeout = getView()?.getCallBackSeconds()
        if (timeout != null && timeout > 0L && timeout <= 60L) {
            val disposable = Completable.timer(timeout, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onCallBackTimerFinished(type) }
            disposables.add(disposable)
        } else {
            if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
                getVtmGroupProvider().cancelDriverCallBack()
            } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                getVtmGroupProvider().cancelDispatcherCallBack()
            }
            view?.setCallBackPending(true)
        }
    }
    private fun applyOrderState(state: JaldaToState, order: JaldaToOrder2) {
        var currentState = state
        // The first state shown after a reset makes the foreground and the collapsed content
        // visible.
        if (expandState == ExpandState.UNKNOWN) {
            getView()?.setForegroundVisible(true)
            getView()?.setCollapsedContentVisible(true)
        }
        // While auto search is running a driver refusal is shown as ongoing search.
        if (currentState == JaldaToState.DRIVER_REFUSED && autoSearchActive) {
            currentState = JaldaToState.AUTO_SEARCH
        }
        when (currentState) {
            JaldaToState.AUTO_SEARCH,
            JaldaToState.CREW_ASSIGNED,
            JaldaToState.CLIENT_INSIDE,
            JaldaToState.CREW_IN_QUEUE,
            JaldaToState.MOVING_TO_SOURCE,
            JaldaToState.WAITING_CONFIRM,
            JaldaToState.CREW_AT_PLACE -> {
                // Live states stay collapsed unless the panel is expanded or isFullInfoRequired
                // holds. That check reads the followed order's own state, so an order at the place
                // or waiting for confirmation is always shown expanded.
                if (expandState != ExpandState.EXPAND && !isFullInfoRequired()) {
                    showCollapsedOrder(order)
                } else {
                    getView()?.setCollapsedContentVisible(false)
                    showExpandedOrder(order)
                }
            }
            JaldaToState.PAY_TYPE_DEFINED,
            JaldaToState.CALC_COMPLETED,
            JaldaToState.FINISHED -> {
                // The finished dialog is shown only once per presenter; closing it drops the order
                // and closes the screen.
                if (!isWorkFinished) {
                    isWorkFinished = true
                    DialogsHelper.showOrderFinishedDialog(context) {
                        closeOrder()
                        orderActive = false
                    }
                }
            }
            JaldaToState.DRIVER_REFUSED -> {
                // A refusal outside auto search, with the panel not expanded, hides the crew and
                // redraws the order in its state. Otherwise the expanded crew choice is shown.
                if (expandState != ExpandState.EXPAND && !autoSearchActive) {
                    getView()?.setCollapsedContentVisible(false)
                    hideCrewInfo()
                    showDriverRefusedState()
                } else {
                    showExpandedOrder(order)
                }
            }
            JaldaToState.ABORTED -> {
                val abortMessage = getOrderProvider().getSpecialOrder()?.getAbortMessage()
                // A missing abort message is passed as an empty text; the dialog closes the order.
                DialogsHelper.showOrderAbortedDialog(context, abortMessage ?: "") {
                    closeOrder()
                }
            }
            JaldaToState.NONE -> {
                // An unknown state keeps loading shown behind the not-found dialog, which resets
                // the order and closes the screen.
                getView()?.setLoading(true)
                DialogsHelper.showOrderNotFoundDialog(context) {
                    getView()?.resetOrder()
                    getView()?.closeScreen()
                }
                getErrorLogger().log(Exception("INCORRECT ORDER STATE!!!"))
            }
            else -> getErrorLogger().log(Exception("INCORRECT ORDER STATE!!!"))
        }
        // The markers follow the adjusted state, so a refusal during auto search keeps the ripple
        // markers.
        view?.setMapMarkersDisplayingType(getMapMarkersType(currentState))
        updateControls()
    }
    /**
     * When the wait ends, the matching call is placed and calling is enabled again.
     */
    private fun onCallBackWaitFinished(type: PhoneCallBackWaitDialog.Type) {
        when (type) {
            PhoneCallBackWaitDialog.Type.DRIVER -> vtmGroupProvider.callDriver()
            PhoneCallBackWaitDialog.Type.DISPATCHER -> vtmGroupProvider.callDispatcher()
            else -> {}
        }
        view?.setCallEnabled(true)
    }
    /**
     * A followed order without a crew type is looked up with id 0; without an order the provider's
     * current type is used.
     */
    private fun resolveOrderCrewType(): CrewType? {
        if (orderState.currentOrder != null) {
            val currentOrder = orderState.currentOrder
            return crewTypeProvider.getCrewTypeById(currentOrder?.getCrewTypeId() ?: 0)
        }
        return crewTypeProvider.getCurrentCrewType()
    }
    /**
     * Without a captured status nothing is logged.
     */
    private fun notifyOrderCancel() {
        cachedOrderState?.let {
            val params = Bundle().apply {
                putString("order_state", JaldaToOrderStatus.toAnalyticsName(it))
            }
            analyticsProvider.logEventWithParams("on_order_cancel", params)
            analyticsProvider.initAnalytics()
        }
    }
    private fun applyDisplayMode() {
        // A null view counts as NONE, which does nothing.
        when (view?.getDisplayMode() ?: SpecialOrderView.OrderMode.NONE) {
            SpecialOrderView.OrderMode.ATTRS_INFO,
            SpecialOrderView.OrderMode.SELECT_ADDR_FROM_LIST,
            SpecialOrderView.OrderMode.PARTNER_INFO,
            SpecialOrderView.OrderMode.CREW_TYPE_SELECT,
            SpecialOrderView.OrderMode.COMMENT_INFO -> {
                // The editing modes leave edit mode and return to the details panel without an
                // animation.
                view?.setEnableGpsBlock(true)
                orderProvider.setEditMode(false)
                showOrderDetailsPanel()
                return
            }
            SpecialOrderView.OrderMode.ORDER_DETAIL -> expandWithAnimation()
            SpecialOrderView.OrderMode.SELECT_ADDR_ON_MAP -> resetViewToList()
            SpecialOrderView.OrderMode.CREW_SELECT -> {
                // A refused order, or a crew choice that already has an order, returns to the
                // details panel. Only a crew choice without an order runs the expand animation.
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
        return { orderState.currentOrder }
    }
    private fun notifyOrderEditOpen() {
        analyticsProvider.logEventWithParams("on_order_edit_open", Bundle())
    }
    /**
     * The checks run in order: a call to an assigned crew, then a cancel through support, then the
     * dispatcher phone. Without a phone an error is shown, and otherwise the dispatcher number is
     * dialled.
     */
    private fun handleCallDriver() {
        val supportPhone = ClientInfoRepository.getInstance().currentClient
        val currentOrder = orderState.currentOrder
        val crewInfo: CrewInfo? = currentOrder?.getCrew()

        when {
            orderProvider.isCrewAssigned() && crewInfo != null -> {
                view?.setCallEnabled(false)
                callCrew()
            }
            clientInfoManager.isSupportAvailable() && supportPhone != null -> {
                view?.setCallEnabled(false)
                cancelOrderForClient(supportPhone)
            }
            getDispatcherPhoneNumber().isNullOrEmpty() -> getView()?.showError(com.zenrenix.taxophone.R.string.select_crew_no_phone_exits)
            else -> PhoneUtils.dial(context, getDispatcherPhoneNumber())
        }
    }
    /**
     * Without an order the current time is used. A scheduled order's date replaces the order time.
     * The result is converted with the order's time zone, which is null without an order.
     */
    private fun getLocalTimeOfOrder(): Calendar {
        val order = orderState.currentOrder
        val calendar =
            if (order == null) timeProvider.getCalendar(timeProvider.getCurrentTime(false))
            else DateUtils.toCalendar(order.getOrderTime())
        if (order != null && order.isScheduled()) order.getScheduledDate()
            ?.let { calendar.time = it }
        return timeProvider.convertServerTimeToLocalTime(
            calendar.time,
            order?.getTimeZone()
        )
    }
    /**
     * Always posts on the main looper, whatever thread the caller is on.
     */
    private fun runDelayed(runnable: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis)
    }
    /**
     * The address, crew type and crews are read before the manager and the session are reset.
     */
    private fun confirmCrewSelection() {
        val address = findFirstAddress()
        val crewType = getSelectedCrewType()
        val requirements = loadSpecialCrewsFor(crewType)

        crewTypeProvider.setOfflineMode(true)
        getView()?.showProgress(true)
        orderState.reset()
        orderState.setSelectedOrderId(0L)
        applicationProvider.resetSession()
        address?.let { orderProvider.getOrderDraft().setDepartureAddress(it) }

        // This is true only for a non-null, non-empty list; null or empty clears the crews.
        if (requirements?.isNullOrEmpty() == false) {
            RequirementsManager.getInstance().setCrewsForType(crewType, requirements)
        } else {
            RequirementsManager.getInstance().setCrews(null)
        }

        getView()?.onCrewConfirmed()
        getView()?.closeScreen()
    }
    private fun removeLoadedBundleIfSet(loadedOrderId: Long?) {
        loadedOrderId?.let {
            orderState.removeLoadedBundle(it)
        }
    }
    /**
     * Unlike the sub-panels, the attached view is replaced by the detail view, and the pin is
     * hidden with the current animated flag.
     */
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
    /**
     * Crews are looked up only for a new order with a known crew type; otherwise the result is
     * null.
     */
    private fun loadSpecialCrewsFor(crewType: CrewType?): List<CrewInfo>? {
        return if (orderState.currentOrder == null && crewType != null) {
            requirementsProvider.getCrews(crewType, false, false)
        } else null
    }
    // Waits for the call back when the last call was less than a minute ago
    private fun checkCallBackTimeout() {
        // A time left of 0, of 60 or more, or null enables calling at once; for example, 30
        // disables it and schedules the driver wait.
        val timeLeft = getView()?.getCallBackTimeLeft()
        if (timeLeft != null && timeLeft > 0L && timeLeft < 60L) {
            view?.setCallEnabled(false)
            scheduleCallBackWait(PhoneCallBackWaitDialog.Type.DRIVER)
        } else {
            view?.setCallEnabled(true)
        }
    }
    /**
     * The status is captured first for analytics. With cancel reasons, the reasons form opens.
     * Without them, the order is cancelled at once. While an animation is running nothing happens.
     */
    private fun onOrderStateChanged() {
        cachedOrderState = orderState.currentOrder?.getStatus()
        if (orderCancelRepository.hasCancelReasons()) {
            if (!animationRunning) {
                // An expanded panel shows the reasons form in place. A smaller panel first
                // animates to the full available height and then shows the same form.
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
                    // The confirm button is enabled only when a reason is present or none is
                    // required; confirming shows progress and resets the UI.
                    view?.showMessage(hasCancelReason(), context.getString(com.zenrenix.taxophone.R.string.fragment_referral_code_checked_button)) {
                            getView()?.showProgress(true)
                            resetOrderUi()
                        }
                }
                else {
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

                    animationController.run(resizeAndFadeIn, fadeOut) {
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
        // With local offset 180 and order offset 120, the picked time moves forward by 60 minutes.
        // A missing zone on either side skips the shift, and without an order zone nothing is
        // applied.
        val order = JaldaToOrder2.copy(orderState.currentOrder)
        var date = pickedDate
        if (order != null && date != null) {
            val orderZone = order.getTimeZone()
            val localZone = TimeProvider.getInstance().getCurrentTimeZone()
            val calendar = Calendar.getInstance()
            calendar.time = date
            if (orderZone != null && localZone != null) {
                calendar.add(Calendar.MINUTE, localZone.offset - orderZone.offset)
                date = calendar.time
            }
            if (orderZone != null) {
                // The date is formatted in the local zone, or in TaxophoneTimeZone.CURRENT when
                // none is known. An empty result is not applied; otherwise the date-time goes on
                // the copy and through selectOrder.
                val formatted = DateUtils.formatDate(date!!, localZone ?: TaxophoneTimeZone.CURRENT)!!
                if (formatted.length > 0) {
                    order.setTime(formatted)
                    order.setTimeType(JaldaToOrder2.TimeType.DATE_TIME)
                    selectOrder(order)
                }
            }
        }
    }
    /**
     * The timer is armed only once, because callbackSubscription is never nulled. After 5 seconds
     * the view's user-interaction flag is cleared, which isDriverRefusedState reads.
     */
    private fun scheduleTimeoutReset() {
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
            /**
             * The finish is shown and the screen closed only once; isDriverNotifiedOf returns true
             * after the first time.
             */
            override fun onOrderFinished() {
                if (!isDriverNotifiedOf()) {
                    combinedFlag = true
                    getView()?.showOrderFinished()
                    getView()?.closeScreen()
                }

            }

            override fun onError(messageRes: Int) {
                getView()?.showError(messageRes)
            }

            /**
             * Resetting clears the crew selection in the manager and on the view, then redraws the
             * markers for the current state.
             */
            override fun onReset() {
                resetCrewSelect()
                resetMapState()
            }
        }
    }
    /**
     * Auto search is switched off before the buttons are built. A non-cancelable order gets only
     * AUTO_SEARCH. The form takes the full available height, the handlers and form refresh run
     * after the post delay, and the panel counts as expanded.
     */
    private fun showCrewSelectView() {
        resetSearchState()
        getView()?.setToolbarVisible(false)
        val cancelable = orderState.currentOrder?.isCancelable() ?: true
        view?.showActionButtons(
            JaldaToOrder2.copy(orderState.currentOrder),
            if (cancelable) listOf(BundleControlView.ButtonType.CANCEL, BundleControlView.ButtonType.AUTO_SEARCH)
            else listOf(BundleControlView.ButtonType.AUTO_SEARCH),
            createBundleActionListener(JaldaToState.CREW_SELECT)
        )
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
        runDelayed { refreshCrewSelectForm() }
        view?.showRefreshButton(true, createRefreshAction())
        expandState = ExpandState.EXPAND
    }
    /**
     * A missing order or order type reports the missing order but does not stop. Without a
     * followed order nothing else happens, and an order that does not change the followed one is
     * ignored. Otherwise the UI is reset and the order kept as the edited copy before it is shown.
     */
    private fun selectOrder(order: JaldaToOrder2?) {
        if (order == null || order.getType() == null) {
            OrderHelper.onOrderMissing(context, null)
        }
        val currentOrder = getOrderProvider().getCurrentOrder()
        if (currentOrder != null) {
            if (order != null && order.getType() != null) {
                if (!currentOrder.isChangedBy(order)) {
                    return
                }
            }
            resetOrderUi()
            getListener()?.setProgress(true)
            this.currentOrder = JaldaToOrder2.copyOf(order)
            applyOrder(order)
        }
    }
    /**
     * Without a followed order the count is 0.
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
     * Runs only when the panel is not expanded and nothing is animating. The container animates to
     * the controls height converted from dp to px, and onExpandFinished then shows the crew
     * choice.
     */
    private fun expandPanel() {
        if (!animationRunning && expandState != ExpandState.EXPAND) {
            animationRunning = true
            view?.prepareExpand()
            val backgroundQueue = AnimationQueues.getBackgroundAnimation(view?.getTopView(), true) { showTopView() }
            val containerQueue = AnimationQueues.getContainerAnimation(
                view?.getAttachedView(),
                view?.getMainContainer(),
                DimensionUtils.dpToPx(view?.getControlsHeight() ?: 0, context)
            ) { showAttachedView() }
            animationController.run(containerQueue, backgroundQueue) { onExpandFinished() }
        }
    }
    private fun showCrewSelect(order: JaldaToOrder2?) {
        val cancelable = order?.isCancelable() ?: true
        // animated forces DRIVER_REFUSED, and active auto search overrides both. For example, a
        // NEW order during auto search is drawn as AUTO_SEARCH.
        var orderState: OrderState? = if (animated) {
            OrderState.DRIVER_REFUSED
        } else {
            OrderState.fromOrderState(getOrderProvider().getCurrentOrder()?.getState())
        }
        if (autoSearchActive) {
            orderState = OrderState.AUTO_SEARCH
        }
        if (isActionAvailable()) {
            view?.setOrderActions(
                JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                buildAvailableActions(orderState, order),
                createBundleActionListener(orderState)
            )
        } else {
            // Without call options, only a cancelable order gets a button, CANCEL; otherwise the
            // list is empty.
            view?.setOrderActions(
                JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                if (cancelable) listOf(BundleControlView.ButtonType.CANCEL) else emptyList(),
                createBundleActionListener(orderState)
            )
        }
        // When auto search is already on screen and not animating, the search is only continued.
        // Otherwise the full form is shown and its button is set up after the post delay.
        if (orderState == OrderState.AUTO_SEARCH && view?.isAutoSearchVisible() == true && !animated) {
            continueAutoSearch()
        } else {
            view?.showOrder(
                JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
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
        getListener()?.setProgress(false)
    }
    private fun showTopView() {
        val topView = view?.getTopView()
        topView?.visibility = View.VISIBLE
    }
    /**
     * A saved bundle uses its departure zone; otherwise the order's own zone is used. Either one
     * falls back to TaxophoneTimeZone.CURRENT.
     */
    private fun getDepartureTimezone(): Single<TaxophoneTimeZone> {
        if (isExistingBundle()) {
            return Single.just(getJaldaToManager().getBundleDepartureTimezone() ?: TaxophoneTimeZone.CURRENT)
        }
        return Single.just(getOrderProvider().getCurrentOrder()?.getTimeZone() ?: TaxophoneTimeZone.CURRENT)
    }
    /**
     * The button has no text while the driver's refusal is shown. It reads the group-select text
     * in group selection and the confirm text otherwise. When confirmation is required, it is
     * enabled only once a crew is picked.
     */
    private fun onCrewSelectExpanded(order: JaldaToOrder2?) {
        view?.setLoading(false)
        val driverRefused = isDriverRefusedState(order)
        view?.setControlsState(hasActiveBundleState(), driverRefused)
        val screen = view
        if (screen != null) {
            val enabled = if (screen.isConfirmationRequired()) canConfirm() else true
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
            /**
             * The crew details are requested for the followed order and mapped twice before the
             * success handler. A missing order sends nothing.
             */
            override fun onInfoRequested() {
                val order = getOrderProvider().getCurrentOrder()
                if (order != null) {
                    val presenter = this@BundleSimpleStatePresenter
                    val successHandler = TransporterInfoSuccessHandler(presenter)
                    val errorHandler = TransporterInfoErrorHandler(presenter)
                    val disposable = presenter.getCrewProvider()
                        .requestTransporterInfo(order.getId())
                        .subscribeOn(Schedulers.io())
                        .flatMap { TransporterInfoResponseMapper(it) }
                        .flatMap { TransporterInfoResultMapper(it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ successHandler(it) }, { errorHandler(it) })
                    presenter.disposables.add(disposable)
                }
            }

            /**
             * Passes the panel's visibility change on to the map view.
             */
            override fun onStateChanged(visible: Boolean, animate: Boolean) {
                view?.onTransporterStateChanged(visible, animate)
            }
        }
    }
    private fun updateOrderState(order: JaldaToOrder2?) {
        // The buttons are rebuilt from the followed order's state before the panel is laid out.
        // Map gestures are allowed only while payment is required.
        val orderState: OrderState? = OrderState.fromOrderState(getOrderProvider().getCurrentOrder()?.getState())
        view?.setOrderActions(
            JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
            buildAvailableActions(orderState, order),
            createBundleActionListener(orderState)
        )
        val showPayment = isPaymentRequired()
        view?.setMapUserInteractionEnabled(showPayment)
        when (expandState) {
            // From UNKNOWN, an order needing payment gets the full form at the controls height and
            // settles at SIMI_EXPAND; otherwise it gets the short text-height form and settles at
            // COLLAPSE.
            ExpandState.UNKNOWN -> {
                if (showPayment) {
                    view?.showOrder(
                        JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.OrderMode.ORDER_STATE,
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
                        JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.OrderMode.ORDER_STATE,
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
                // A collapsed panel that now needs payment animates up to the available height and
                // then settles at SIMI_EXPAND. Without payment, the collapsed form is redrawn.
                if (showPayment) {
                    if (!animationRunning) {
                        animationRunning = true
                        val softComplete = AnimationQueues.emptyQueue()
                        val topRegion = AnimationQueues.getContainerAnimation(
                            view?.getAttachedView(),
                            view?.getMainContainer(),
                            getAnimatedHeight()
            ) { expandCrewSelectPanel() }
                        animationController.run(topRegion, softComplete) { onPanelExpanded() }
                    }
                } else {
                    view?.showOrder(
                        JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.OrderMode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        context.resources.getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
                    )
                    postToView { resetOrderPanel(this) }
                    expandState = ExpandState.COLLAPSE
                }
            }
            ExpandState.SIMI_EXPAND -> {
                // A semi-expanded panel that still needs payment is redrawn in place; without
                // payment it animates down.
                if (showPayment) {
                    view?.showOrder(
                        JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
                        SpecialOrderView.OrderMode.ORDER_STATE,
                        createPanelListener(),
                        createCrewTypeListener(),
                        createTransporterInfoListener(),
                        getOrderPriceModel(),
                        createDatePickerListener(),
                        createCancelListener(),
                        createAddressComboListener(),
                        getControlsHeight()
                    )
                    postToView { clearPanelState(this) }
                    expandState = ExpandState.SIMI_EXPAND
                } else if (!animationRunning) {
                    animationRunning = true
                    val softComplete = AnimationQueues.emptyQueue()
                    val topRegion = AnimationQueues.getContainerAnimation(
                        view?.getAttachedView(),
                        view?.getMainContainer(),
                        getAnimatedHeight()
            ) { hideOrderDetails() }
                    animationController.run(topRegion, softComplete) { showAttachedViewAfter(this) }
                }
            }
            else -> Unit
        }
        // Whatever the branch, the panel leaves expanded mode and progress ends; an EXPAND state
        // changes nothing else.
        view?.setExpandedMode(false, createRefreshCallback())
        getListener()?.setProgress(false)
    }
    /**
     * Ends expandPanel: the crew-choice form is shown, its handlers are set after the post delay,
     * and the panel counts as expanded.
     */
    private fun onExpandFinished() {
        view?.showOrder(
            JaldaToOrder2.copyOf(getOrderProvider().getCurrentOrder()),
            SpecialOrderView.OrderMode.CREW_SELECT,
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
        expandState = ExpandState.EXPAND
        animationRunning = false
    }
    private fun hideOrderDetails() {
        val attachedView = view?.getAttachedView()
        attachedView?.alpha = 1.0f
    }
    /**
     * Key 0 holds free crews and key 1 busy ones, and an empty group gets no key. The map holds
     * the field lists themselves, so the next onCrewListLoaded clears them in place.
     */
    private fun groupItemsByType(): HashMap<Int, ArrayList<CrewInfo>> {
        val groups = HashMap<Int, ArrayList<CrewInfo>>()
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
    /**
     * An order with a route that is completed does not count.
     */
    private fun hasActiveOrderRoute(): Boolean {
        val order = getJaldaToManager().getCurrentOrder()
        return order?.route != null && !order.isCompleted
    }
    /**
     * The container animates to the available height and the collapsed form is shown; expandState
     * is left unchanged.
     */
    private fun startExpandAnimation() {
        if (!animationRunning && expandState != ExpandState.EXPAND) {
            animationRunning = true

            val attachedAnimation = AnimationQueues.getBackgroundAnimation(this.view?.getTopView(), true, null)
            val mapAnimation = AnimationQueues.getContainerAnimation(
                this.view?.getAttachedView(),
                this.view?.getMainContainer(),
                ScreenHeights.getAvailableHeight(this.view?.getControlsHeight() ?: 0, context)
            ) { showAttachedView2(this) }

            animationController.run(mapAnimation, attachedAnimation) {
                collapseOrderView(this)
            }
        }
    }
    private fun isPaymentRequired(): Boolean =
        AccelerationHelper.isPaymentRequired(getJaldaToManager().getCurrentOrder())
    /**
     * True means the error was not handled here and the caller should log it. Provider errors hide
     * loading, and unauthorized errors ask for authorization.
     */
    private fun handleOrderError(e: Throwable): Boolean =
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
    /**
     * A null crew list gives an empty list.
     */
    private fun getOrderCrewList(): ArrayList<*> {
        val crews = getCrewsProvider().getCrews()
        return if (crews != null) ArrayList(crews) else ArrayList<Any?>()
    }
    /**
     * Back is handled in every panel mode except NONE. A crew choice counts only while an order is
     * followed.
     */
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
            OrderMode.CREW_SELECT -> getJaldaToManager().getCurrentOrder() != null
            else -> false
        }
    /**
     * With a followed order only its bundle is loaded; otherwise all special bundles are.
     */
    private fun loadRouteSingle(): Single<*> {
        return if (getJaldaToManager().getCurrentOrder() != null) {
            getJaldaToManager().loadBundleByIdAsync(getJaldaToManager().getCurrentOrder()!!.id)!!
        } else {
            getJaldaToManager().loadSpecialBundlesAsync()!!
        }
    }
    /**
     * When no reason is required this is always true. When one is required, the followed order
     * must hold a non-empty reason.
     */
    private fun hasCancelReason(): Boolean {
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
        // Only one order-state stream may exist. While a live stream is held this method does
        // nothing; a disposed one is replaced.
        if (loadSubscription?.isDisposed == false) return

        // Only the last state of a burst is applied: after the isDisplayed filter, an item
        // followed by another within 3000 ms is dropped.
        loadSubscription = getJaldaToManager().loadOrderStatesAsync()
            .subscribeOn(Schedulers.io())
            .compose { flowable ->
                flowable.filter { isDisplayed }
                    .debounce(3000L, TimeUnit.MILLISECONDS)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { order ->
                if (order.isPollAvailable) {
                    PollsActivity.start(
                        context,
                        { PollsRepository.getInstance().setPollsLoaded(false) },
                        null
                    )
                }
                // The listener gets arrival plus delay: 7 and 3 minutes show 10.
                getListener()?.setTimeLeft(order.arrivalMinutes + order.delayMinutes)
                applyOrder(JaldaToState.fromOrderState(order.state), order)
            }
            .subscribeOn(Schedulers.io())
            .filter { isWorkStarted }
            .flatMapSingle { getOrderInteractor().loadOrderData().subscribeOn(Schedulers.io()) }
            .doOnError { error ->
                if (error is AuthErrors.UnauthorizedException) {
                    getListener()?.onAuthRequired()
                    getListener()?.refreshState()
                } else {
                    val message: CharSequence? = error.message
                    if (!message.isNullOrEmpty()) {
                        try {
                            // The whole message must parse as a number. For example, "104" shows
                            // the aborted dialog, while "error 104" throws NumberFormatException,
                            // which is logged.
                            val code = error.message?.toInt() ?: 0
                            // Error code 104 shows the aborted-order dialog only while it is not shown yet
                            if (code == 104 && !expandLocked) {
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
                getErrorLogger().logError(error)
            }
            .subscribe({ }, { })

        // After an error the held subscription reports disposed, and clearing disposables disposes
        // it too; either way the next call opens a new stream.
        loadSubscription?.let { disposables.add(it) }
    }
    /**
     * All four conditions must hold: cash allowed, card refill allowed, and not a family account
     * for a simple user.
     */
    private fun canRefillByBankCard(): Boolean {
        val info: ClientInfo? = getClientInfoProvider().clientInfo
        return info != null && !info.isCashDenied && info.isCanRefillBalanceByBankCard && !info.isFamilyAccountForSimpleUser
    }
    private fun createCancelRequest(): PhoneCallBackWaitDialog.Listener =
        PhoneCallBackWaitDialog.Listener { onCallBackWaitResult(this, it) }
    /**
     * Closing the dialog asks the manager for custom validation again. The action turns that off
     * and reapplies the order being edited, or else the followed one.
     */
    private fun createOrderActionsListener(): AttrErrorDialog.Listener =
        object : AttrErrorDialog.Listener {
            override fun onClose() {
                getJaldaToManager().setNeedCustomValidate(true)
            }

            override fun onAction() {
                getJaldaToManager().setNeedCustomValidate(false)
                applyOrder(getActualOrder())
            }

            override fun showError(code: Int) {
                getListener()?.onError(code)
            }
        }
    /**
     * Loading shows until the route load ends either way, and only errors that handleOrderError
     * did not handle are logged.
     */
    private fun loadOrderData() {
        getListener()?.setLoadingVisible(true)
        val subscription = loadRouteSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { getListener()?.setLoadingVisible(false) },
                { error ->
                    getListener()?.setLoadingVisible(false)
                    if (handleOrderError(error)) {
                        getErrorLogger().logError(error)
                    }
                }
            )
        disposables.add(subscription)
    }
    /**
     * The companion helpers take the presenter as an argument; being inside the class, they reach
     * its private members through with(presenter).
     */
    companion object {
        private fun setupCrewSelect(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.setCrewSelectHandlers(createCrewSelectListener())
                view?.setPinVisible(true, true)
                // The message button reloads the order data when tapped.
                view?.showMessage(true, null) { loadOrderData() }
                view?.setMarkers(null)
            }
        }

        /**
         * The panel settles semi-expanded at the controls height and animationRunning is released.
         */
        private fun showSimiExpandedOrder(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.showOrderForm(
                    JaldaToOrder2.copyOf(getJaldaToManager().getCurrentOrder()),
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

        /**
         * hideOrderPanel, hideOrderDetails, resetOrderPanel and clearPanelState run the same four
         * steps: no GPS, hidden pin, cleared selection, attached view shown.
         */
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

        /**
         * The collapsed form uses the short text height; animationRunning is released, and
         * expandState keeps its value.
         */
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

        /**
         * The same settle as showSimiExpandedOrder, used as the end of the collapse-to-payment
         * animation.
         */
        private fun showSimiExpandedOrderAfterAnimation(presenter: BundleSimpleStatePresenter) {
            with(presenter) {
                view?.showOrderForm(
                    JaldaToOrder2.copyOf(getJaldaToManager().getCurrentOrder()),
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
    // Re-enables the call buttons after the call-back wait dialog when that call type is not available
    private fun onCallBackWaitDialogClosed(type: PhoneCallBackWaitDialog.Type) {
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!vtmGroupProvider.isDriverCallAvailable()) {
                view?.setCallButtonsEnabled(true)
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !vtmGroupProvider.isDispatcherCallAvailable()) {
            view?.setCallButtonsEnabled(true)
        }
    }
    // True while animating, or when the driver refused and the view is ready without user interaction
    private fun isDriverRefusedState(order: JaldaToOrder2?): Boolean {
        // The user-interaction flag is cleared by the five-second timer in scheduleTimeoutReset
        // and set again by a touch on the map.
        return animated ||
                (JaldaToState.fromOrderState(order?.getState()) == JaldaToState.DRIVER_REFUSED &&
                        order != null &&
                        view?.isOrderReady() == true &&
                        view?.isUserInteracted() == false)
    }
    /**
     * Both fields get the same listener.
     */
    override fun setListener(listener: BundleSimpleStateView.BundleSimpleStateListener?) {
        currentPanelState = listener
        stateListener = listener
    }
    fun getView(): BundleSimpleStateView.BundleSimpleStateListener? = this.currentPanelState
    // The pieces reach the screen, the special-transport manager and the helpers through getters.
    private fun getListener(): BundleSimpleStateView.BundleSimpleStateListener? = this.currentPanelState
    private fun getOrderProvider(): JaldaToOrderManager = orderState
    private fun getJaldaToManager(): JaldaToOrderManager = orderState
    @JvmName("orderStateValue") private fun getOrderState(): JaldaToOrderManager = orderState
    @JvmName("errorLoggerValue") private fun getErrorLogger(): ErrorLogger = errorLogger
    @JvmName("vtmGroupProviderValue") private fun getVtmGroupProvider(): LocationProvider = vtmGroupProvider
    private fun getDebugSettings(): DebugSettings = mapStateHolder
    // Entry points of the callback objects beside the presenter (handlers, actions, refs).
    internal fun onAgreementLoadSuccess(bitmap: Bitmap?) = onAgreementLoaded(bitmap)
    internal fun onAgreementLoadFailure(error: Throwable) = handleAgreementError(error)
    internal fun onOrderCancelFailure(error: Throwable) = onCancelOrderError(error)
    /**
     * filterIsInstance drops nulls and any element that is not a CrewInfo.
     */
    internal fun onLoadAvailableCrewsSuccess(crews: List<*>?) = onCrewListLoaded(crews?.filterIsInstance<CrewInfo>())
    internal fun onLoadAvailableCrewsFailure(error: Throwable) {
        getErrorLogger().log(error)
        getView()?.showProgress(false)
    }
    internal fun onChangeCrewSuccess(success: Boolean) = onSpecialOrderCreated(success)
    internal fun onChangeCrewFailure(error: Throwable) = onSpecialOrderCreateError(error)
    internal fun onFinishWorkSuccess(success: Boolean) = onWorkFinished(success)
    internal fun onFinishWorkFailure(error: Throwable) = onWorkFinishError(error)
    internal fun onOrderCreationSuccess(response: OrderForCreatingResponse) = handleCreateOrderResponse(response)
    internal fun onOrderCreationFailure(error: Throwable) = handleError(error)
    internal fun onStartWorkSuccess(started: Boolean) = showStartError(started)
    internal fun onStartWorkFailure(error: Throwable) = showWorkStartError(error)
    internal fun onOrderUpdateSuccess(result: UpdatedOrder.UpdateResult) = handleUpdateResult(result)
    internal fun onOrderUpdateFailure(error: Throwable) = handleCancelError(error)
    internal fun isErrorUnhandled(error: Throwable): Boolean = handleOrderError(error)
    internal fun reloadOrderData() = loadOrderData()
    internal fun saveEditedOrder(order: JaldaToOrder2) = updateSpecialOrder(order)
    internal fun saveOrderChanges(order: JaldaToOrder2) = updateSpecialOrder(order)
    internal fun setOrderDetailsVisible(visible: Boolean) {
        if (visible) showOrderDetailsPanel() else hideOrderDetails()
    }
    internal fun setCrewSelectMode(enabled: Boolean) {
        // Leaving the crew choice switches the view back to order details without an animation.
        if (enabled) showCrewSelectView() else view?.setDisplayMode(OrderMode.ORDER_DETAIL)
    }
    internal fun onEditAddressesRequested() = openEditAddresses()
    /**
     * Confirming runs cancelOrder, which starts the driver call-back wait.
     */
    internal fun showCancelOrderDialog() = DialogHelper.showCancelWorkConfirmation(context) { cancelOrder() }
    private fun getDispatcherPhoneNumber(): String? = getDispatcherPhone()
    /**
     * The two-argument form applies a server state; the one-argument form redraws the order in its
     * own state.
     */
    private fun applyOrder(state: JaldaToState, order: JaldaToOrder2) = applyOrderState(state, order)
    private fun applyOrder(order: JaldaToOrder2?) = updateOrderState(order)
    val appContext: Context
        get() = context
    fun getMapView(): BundleSimpleStateMapView? = mapView
    fun getCrewSelectListener(): (Int, CrewInfo?) -> Unit = createCrewSelectListener()
    internal fun postRunnable(block: () -> Unit) = postToView(block)
    internal fun setInteractionEnabled(enabled: Boolean) {
        view?.setMapUserInteractionEnabled(enabled)
    }
    /**
     * A null list from the provider gives an empty list.
     */
    fun getCrewTypes(): ArrayList<*> = ArrayList(crewTypesProvider.getRawCrewTypes(true) ?: emptyList<Any?>())
    fun getControlsHeightOf(): Int = controlsHeight
    internal fun loadSpecialOrderDetails() = loadOrderData()
    internal fun reloadAll() = loadState()
    internal fun refreshOrder() = loadOrderData()
    internal fun setRefreshing(refreshing: Boolean) {
        getListener()?.setProgressVisible(refreshing)
    }
    /** Drops the order being edited and the open panels; the followed order is shown anew. */
    internal fun resetOrderUi() {
        currentOrder = null
        view?.clearEditedOrder()
        view?.hideDetails()
        // UNKNOWN makes the next updateOrderState lay the panel out from scratch.
        expandState = ExpandState.UNKNOWN
    }
    internal fun setExpandLocked(locked: Boolean) {
        expandLocked = locked
    }
    private fun refreshSpecialOrderState() = loadOrderData()
    private fun updateState() = loadOrderData()
    private fun closeDetails() {
        view?.hideDetails()
        orderExpanded = false
    }
    private fun subscribeToOrder() = subscribeToOrderUpdates()
    private fun clearDraftState() = spProvider.resetOrderState()
    /**
     * Only the separate status subscription is stopped; loadSubscription keeps running.
     */
    private fun cancelStatusSubscription() {
        orderUpdatesDisposable?.dispose()
        orderUpdatesDisposable = null
    }
    /**
     * The driver phone is null without an order or a crew.
     */
    private fun callCrew() = PhoneUtils.dial(context, getDriverPhone())
    private fun closeWithoutOrder() {
        getListener()?.closeScreen()
    }
    private fun onOrderStarted() = subscribeToOrderUpdates()
    private fun hasCurrentAddressText(): Boolean = findFirstAddress() != null
    /** The call-back wait lasts a minute (see checkCallBackTimeout). */
    private fun getCallBackWaitTime(): Long = 60L
    private fun postToView(block: () -> Unit) = runDelayed(Runnable(block))
    /**
     * The block is posted to the main looper without a delay.
     */
    private fun runInBackground(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
    private fun refreshViewState(presenter: BundleSimpleStatePresenter) = presenter.applyDisplayMode()
    private fun createSlideListener(): CrewTypeSelectView.ScrollListener =
        object : CrewTypeSelectView.ScrollListener {
            // The flags are inverted for the view: the content scrolls up while not at the top and
            // down while not at the end of the list.
            override fun onScrollStateChanged(isEndTheList: Boolean, isTopList: Boolean) {
                view?.setContentScrollable(!isTopList, !isEndTheList)
            }
        }
    private fun createCrewTypeListener(): CrewTypeSelectView.ScrollListener = createSlideListener()
    /** A finished comment edit refreshes the special order's state. */
    private fun createRefreshCallback(): CommentView.CommentListener =
        CommentView.CommentListener { refreshSpecialOrderState() }
    private fun createRequirementListener(): RequirementsView.RequirementsListener = createRequirementsListener()
    /** A finished comment edit in the order-state form reloads the order's details. */
    // Small helpers the merged pieces call, under the names they call them by.
    private fun init() = inject()
    private fun getCurrentOrder(): JaldaToOrder2? = getJaldaToManager().getCurrentOrder()
    private fun isWorkStarted(): Boolean = isWorkStarted
    @JvmName("clientInfoProviderValue") private fun getClientInfoProvider(): ClientInfoRepository = clientInfoProvider
    @JvmName("timeProviderValue") private fun getTimeProvider(): TimeProvider = timeProvider
    private fun stopUpdates() = stopStatusUpdates()
    private fun resetOrder() = resetOrderUi()
    private fun getCommentText(): String? = getOrderProvider().getSpecialOrder()?.getComment()
    /**
     * The map-ready wait equals the constructor's delayMillis.
     */
    private val mapInitDelay: Long
        get() = delayMillis
    /** The order is over for this screen: its state is dropped and the screen closes. */
    private fun closeOrder() {
        orderState.clearSpecialOrder()
        resetOrderUi()
        closeWithoutOrder()
    }
    private fun onWorkFinishConfirmed() = closeOrder()
    /** The finished work's order is no longer followed. */
    private fun removeFinishedOrder(orderId: Long?) {
        // The only caller in this class passes specialOrderId itself, so the stored id is then
        // cleared. The special order is cleared in every case.
        if (orderId != null && orderId == specialOrderId) {
            specialOrderId = null
        }
        orderState.clearSpecialOrder()
    }
    /** The call-back wait ran out: calling is offered again. */
    private fun onCallBackTimerFinished(type: PhoneCallBackWaitDialog.Type) {
        isCallBackPending = false
        view?.setCallBackPending(false)
        onCallBackWaitDialogClosed(type)
    }
    // While a finger is on the map the address under the pin is not followed; it is once the map is let go.
    private fun onMapTouchStarted() {
        view?.setUserInteracted(true)
        view?.cancelAddressSubscription()
    }
    private fun onMapTouchFinished() {
        view?.subscribeAddressUpdates()
    }
    private fun createExpandCollapseListener(): PanelStateListener = getExpandCollapseListener()
    /** The drag reads the order it is dragged over: the followed one. */
    private fun createCancelCallback(): () -> JaldaToOrder2? = { getJaldaToManager().getCurrentOrder() }
    // What runs once the order panel has settled after each transition.
    private fun onSimiExpandShown() = clearPanelState(this)
    private fun onCollapseShown() = hideOrderPanel(this)
    private fun expandCrewSelectPanel() = showAttachedView2(this)
    private fun onPanelExpanded() = showSimiExpandedOrderAfterAnimation(this)
    private fun onExpandShown() = refreshCrewSelectHandlers()
    /** Leaving the pick on the map goes back to the address list. */
    private fun resetViewToList() = getShowAddressListAction().invoke()
    /** A new crew choice starts without the auto search of an earlier one. */
    private fun resetSearchState() {
        autoSearchActive = false
    }
    private fun refreshCrewSelectForm() {
        view?.refresh()
    }
    /** The auto search view is already up: the search goes on with the loading shown. */
    private fun continueAutoSearch() {
        autoSearchActive = true
        view?.setLoading(true)
    }
    /** A crew has been picked for the order, so the choice can be confirmed. */
    private fun canConfirm(): Boolean = (getJaldaToManager().getCurrentOrder()?.getCrewId() ?: 0) != 0
    @JvmName("controlsHeightValue") private fun getControlsHeight(): Int = view?.getControlsHeight() ?: 0
    /** The height the panel container animates to: what the screen leaves above the controls. */
    private fun getAnimatedHeight(): Int = ScreenHeights.getAvailableHeight(getControlsHeight(), context)
    private fun createDetailsListener(): CommentView.CommentListener =
        CommentView.CommentListener { loadSpecialOrderDetails() }
    /** The price follows the requirements, so the form's requirement changes go through here. */
    private fun getOrderPriceModel(): RequirementsView.RequirementsListener = createRequirementsListener()
    // The listeners bindOrder takes, under the names that call uses for them.
    private fun getCrewTypeListener(): CrewTypeSelectView.ScrollListener = createCrewTypeListener()
    private fun getTransporterInfoListener(): TransporterInfoView.TransporterInfoListener = createTransporterInfoListener()
    private fun getOrderClickListener(): RequirementsView.RequirementsListener = createRequirementsListener()
    private fun getCancelListenerForMap(): CommentView.CommentListener = createRefreshCallback()
    private fun getCancelListener(): CancelReasonView.CancelReasonListener = createCancelListener()
    private fun getAddressesListener(): MenuComboAddressesView.ComboAddressesListener = createAddressComboListener()
    /**
     * Selecting a reason goes through the reason listener. A reason fetch syncs the store first
     * and reports failure through LoadErrorAction.
     */
    private fun createCancelListener(): CancelReasonView.CancelReasonListener {
        val reasonListener = createCancelReasonListener()
        return object : CancelReasonView.CancelReasonListener {
            override fun onReasonSelected(reason: OrderCancelReason?) {
                reasonListener.onCancelReasonSelected(reason)
            }

            override fun fetchReasons(
                callback: OrderStatusView.Callback?,
                errorHandler: OrderStatusView.ErrorCallback?
            ) {
                orderCancelRepository.sync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { callback?.run() },
                        { LoadErrorAction(this@BundleSimpleStatePresenter, errorHandler)(it) }
                    )
                    .also { disposables.add(it) }
            }

            override fun onScrollChanged(canScrollDown: Boolean, canScrollUp: Boolean) {
                // The view takes the up flag first, so the arguments are swapped here.
                view?.setContentScrollable(canScrollUp, canScrollDown)
            }
        }
    }
    override fun getAnalytics(): Analytics = analyticsProvider
    override fun getPresenter(): Analytics = analyticsProvider
    /**
     * Set at the end of loadState and never reset.
     */
    private var stateLoaded = false
    /**
     * The view is wired before the route data loads.
     */
    override fun loadState() {
        updateView()
        loadOrderData()
        stateLoaded = true
    }
    override fun isStateLoaded(): Boolean = stateLoaded
    /** Back first closes an open panel; only with none open is the state "not visible". */
    override fun isStateVisible(): Boolean = onBackPressed()
    override fun showStateMap() {
        view?.showAttachedView()
    }
    override fun hideStateMap() {
        view?.hideAttachedView()
    }
    /** Drops the order being edited, so the next showing starts from the followed order. */
    override fun refreshState() {
        currentOrder = null
        view?.clearEditedOrder()
    }
    /**
     * isDisplayed is cleared first, so states still in flight are filtered out. clear() disposes
     * the work but keeps both composites usable for the next attach.
     */
    override fun detachView() {
        isDisplayed = false
        disposables.clear()
        disposable.clear()
        this.view = null
    }
    /**
     * Only view is set here, and isDisplayed turns the order-state stream's updates back on.
     */
    override fun attachView(view: BundleSimpleStateMapView) {
        this.view = view
        isDisplayed = true
    }
    override fun updateView() {
        // One expand-collapse listener is shared by the panel and the city listener.
        val listener = createExpandCollapseListener()
        view?.showSpecialOrder(listener, createCancelCallback())
        view?.setCityListener(listener)
        view?.setMapLayer(createMapListener(), createTouchListener(), roadEventsProvider.isMapLongPressEnabled())

        // A ready draft only opens the order and crew streams, skipping the state checks below.
        if (spProvider.isDraftReady()) {
            subscribeToOrder()
            subscribeCrewList()
            return
        }

        val currentOrder = spProvider.getCurrentOrder()

        if (currentOrder != null) {
            // A finished-type status shows the finished dialog once; its dismissal closes the
            // details and releases the lock.
            if ((currentOrder.getStatus() === JaldaToOrderStatus.FINISHED ||
                        currentOrder.getStatus() === JaldaToOrderStatus.CALC_COMPLETED ||
                        currentOrder.getStatus() === JaldaToOrderStatus.PAY_TYPE_DEFINED) &&
                !expandLocked
            ) {
                expandLocked = true
                DialogHelper.showSpTransportFinished(context) {
                    closeDetails()
                    setExpandLocked(false)
                }
            }

            // A refused order with a bundle available drops the draft and reapplies the display
            // mode after the post; any other order is reported to the listener and followed.
            if (currentOrder.getStatus() === JaldaToOrderStatus.DRIVER_REFUSED && spProvider.isBundleAvailable()) {
                spProvider.clearDraftUuid()
                clearDraftState()
                runInBackground { refreshViewState(this@BundleSimpleStatePresenter) }
            } else {
                spProvider.clearDraftUuid()
                getView()?.notifyOrderFinished(true)
                subscribeToOrderUpdates()
            }
        } else if (spProvider.isBundleAvailable()) {
            spProvider.clearDraftUuid()
            clearDraftState()
        } else {
            subscribeToOrder()
        }

        // The crew stream starts for every path except a ready draft, which started it already.
        subscribeCrewList()
    }
    /**
     * After dispose(), anything added to either composite is disposed at once, so the presenter
     * cannot start new work.
     */
    override fun onClose() {
        view?.hideDetails()
        disposables.dispose()
        disposable.dispose()
    }
    override fun onStop() {
        pushProvider.clearOrderCache()
    }
    override fun stopStatusUpdates() {
        cancelStatusSubscription()
    }
    /**
     * Without a panel mode that back can close, back is not consumed.
     */
    override fun onBackPressed(): Boolean {
        if (!isDisplayModeAllowed()) return false
        closeDetails()
        return true
    }
    /**
     * An order counts as present when no bundle is available or an order is followed.
     */
    override fun isActiveOrderPresent(): Boolean =
        !spProvider.isBundleAvailable() || spProvider.getCurrentOrder() != null
    /**
     * Only a client allowed to use special transport gets a crew type: the first raw type is
     * selected and the manager is activated.
     */
    override fun loadCrewTypes() {
        val info = clientInfoProvider.getCurrentClient()
        if (info?.isCanUseJaldaTo() != true) return
        val crewTypes = crewTypesProvider.getRawCrewTypes(true)
        crewTypes?.firstOrNull()?.let { crewTypesProvider.selectCrewType(it) }
        spProvider.setActiveState(true)
    }
    fun inject() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundleSimpleStateBinder(this)
    }
    /**
     * Hiding the loading re-enables the GPS block.
     */
    override fun hideLoading() {
        view?.setEnableGpsBlock(true)
    }
    // Members the screen's code calls that had no body yet.
    /** Whether the screen is in front (an activity's own isResumed cannot be declared on the listener). */
    private val BundleSimpleStateView.BundleSimpleStateListener.isResumed: Boolean
        get() = isScreenResumed()
    /** The order's date as the client sees it, where the date picker opens. */
    private fun getOrderCalendar(): Calendar = getLocalTimeOfOrder()
    /** Set when a picked date lies outside the pre-order window, so it is not applied. */
    private var preOrderDateRefused = false
    /** The date picker: a date outside the pre-order window is refused, one inside is applied. */
    private val dateTimeListener: DateTimePickerDialog.DateTimePickerListener
        get() {
            // Each read of this property builds a new listener around a new validator.
            val checker = getDateTimePickerListener()
            return object : DateTimePickerDialog.DateTimePickerListener {
                override fun onDateTimeSelected(date: Date?) {
                    animationRunning = false
                    // The refusal flag is reset before validation, so only this date's check
                    // decides. A date refused by onWrongPreOrderDate is not applied.
                    preOrderDateRefused = false
                    checker.onDateTimeSelected(date)
                    if (date != null && !preOrderDateRefused) {
                        applyOrderDate(date)
                    }
                }

                override fun onDismissed() {
                    animationRunning = false
                    checker.onDismissed()
                }

                override fun onCancel() {
                    animationRunning = false
                }
            }
        }
    /** The passengers count picker: the count picked goes to the server with the order. */
    private val passengersListener: NumberQuestionDialog.Listener
        get() = object : NumberQuestionDialog.Listener {
            // The position argument is ignored. A missing value or order copy leaves the order
            // unchanged.
            override fun onValueConfirmed(question: AttributeItem?, position: Int?) {
                animationRunning = false
                val count = question?.requirement?.value?.numberValue?.toInt() ?: return
                val order = JaldaToOrder2.copyOf(getOrderProvider().getSpecialOrder()) ?: return
                order.setPassengersCount(count)
                updateSpecialOrder(order)
            }

            override fun onDismissed() {
                animationRunning = false
            }
        }
    /** The bundle choice is open: the crews it offers are loaded for it. */
    private fun onBundleSelectOpened() {
        // The flag is set before subscribing, so canRepeatCrewsRequest lets the crew stream retry.
        isCrewsVisible = true
        subscribeCrewList()
    }
    internal fun onStatusUpdateError(error: Throwable, mode: OrderStatusView.Mode?) {
        // An unauthorized error only notifies the listener; others show the update error and are
        // logged.
        if (error is AuthErrors.UnauthorizedException) {
            getListener()?.onUnauthorized()
        } else {
            getListener()?.showError(R.string.update_order_error_message)
            getErrorLogger().log(error)
        }
    }
    /** A reason other than an empty one is stored on the followed order. */
    private fun isCancelReasonSelected(): Boolean =
        getJaldaToManager().getCurrentOrder()?.getCancelReason()?.let { !it.isEmpty } ?: false
    private fun getCrewsProvider(): CrewRepository = CrewRepository.getInstance()
    /** Crews are asked again only while they are shown and their polling is switched on. */
    private fun canRepeatCrewsRequest(): Boolean =
        isCrewsVisible && ClientSettings.getInstance().isJaldaToEnabled() && getDebugSettings().isCrewsTrackingEnabled()
    /** The followed order has a crew, so the content shows the crew's combined card. */
    private fun isComboContent(): Boolean = orderState.currentOrder?.getCrew() != null
    /** The pickers belong to the form being left, so they close once the view has switched. */
    private fun dismissPickerDialogsLater() = postToView { dismissDialogs() }
    /** Once an order exists its panel is swiped, and its crew type is edited inside its details. */
    private fun isSwipeEnabled(): Boolean = orderState.currentOrder != null
    /**
     * True after the details were shown or while an order is followed.
     */
    private fun shouldShowOrderDetail(): Boolean = orderExpanded || orderState.currentOrder != null
    /** The followed order got another crew: the change goes to the server and the choice closes. */
    private fun onSpecialOrderCrewChanged() {
        // Without a followed order nothing is sent, but the crew choice still closes.
        getJaldaToManager().getCurrentOrder()?.let { updateSpecialOrder(it) }
        setCrewSelectMode(false)
    }
    /** A crew picked for the new order: the order is created with it. */
    private fun onNewSpecialOrderCrewSet() = createSpecialOrder()
    /** The create request answers with the server's response; its success flag decides. */
    private fun onSpecialOrderCreated(response: Any?) =
        onSpecialOrderCreated((response as? OrderForCreatingResponse)?.isOrderSuccessfullyCreated == true)
    private fun onSpecialOrderUpdate(result: Any?) {
        // Loading ends for any result; only an UpdateResult goes on to handleUpdateResult.
        getListener()?.setLoading(false)
        if (result is UpdatedOrder.UpdateResult) {
            handleUpdateResult(result)
        }
    }
    private fun onSpecialOrderError(error: Throwable) = handleCancelError(error)
    private fun getContentSize(): Int = getContentHeight()
    /** The earliest pre-order time follows the order's crew type. */
    private fun getPreOrderDelay(): CrewType? = resolveOrderCrewType()
    /**
     * Marking the refusal is what stops dateTimeListener from applying the date.
     */
    private fun onWrongPreOrderDate(date: Date) {
        preOrderDateRefused = true
        DialogsHelper.showErrorDialog(context, context.getString(R.string.sp_trans_incorrect_time_hint), null)
    }
    private fun createPhoneCallListener(): PhoneCallBackWaitDialog.Listener = createCancelRequest()
    private fun onCallBackWaitResult(presenter: BundleSimpleStatePresenter, type: PhoneCallBackWaitDialog.Type) =
        presenter.onCallBackWaitFinished(type)
    /** The client chose to review the order's attributes after the server refused a value. */
    private fun onAttrsInfo(orderCache: Any?) {
        // The cached order argument is ignored; the attributes panel opens through a new panel
        // listener.
        createPanelListener().onAttributesClick()
    }
    /** A long press on the map offers a road event; the dialog reports through the drawer listener. */
    private val roadEvents: DrawerListeners.DrawerListener
        get() = createDrawerListener()
    /** The edited addresses changed: the map shows the order with them. */
    private fun updateAddresses() {
        // Without a view nothing changes.
        view?.let { it.setCreatedSpecialOrder(it.getEditedOrder()) }
    }
    /** The address under the pin was confirmed: back to the address list with it. */
    private val onAddressConfirmed: () -> Unit
        get() = {
            view?.setPinState(false)
            view?.showConfirmAddressButton(false, null)
            resetViewToList()
        }
    /** The client's attention is needed (crew at the place, a confirmation asked): all is shown. */
    private fun isFullInfoRequired(): Boolean =
        JaldaToState.fromOrderState(getCurrentOrder()?.getState()).let {
            // The state is read from the followed order, not from the state passed to
            // applyOrderState.
            it == JaldaToState.CREW_AT_PLACE || it == JaldaToState.WAITING_CONFIRM
        }
    private fun showCollapsedOrder(order: JaldaToOrder2?) = updateOrderState(order)
    private fun showExpandedOrder(order: JaldaToOrder2?) = showCrewSelect(order)
    private fun hideCrewInfo() {
        view?.setSelectedCrew(null)
    }
    /** The driver refused: the order is shown in its state with the actions that state allows. */
    private fun showDriverRefusedState() = updateOrderState(getCurrentOrder())
    /** The buttons under the order follow its state. */
    private fun updateControls() {
        // The action buttons are rebuilt from the followed order's own state.
        val order = getCurrentOrder()
        val state = JaldaToState.fromOrderState(order?.getState())
        view?.setOrderActions(JaldaToOrder2.copyOf(order), buildAvailableActions(state, order), createBundleActionListener(state))
    }
    private fun getSelectedCrewType(): CrewType? = crewTypeProvider.getSelectedCrewType()
    internal fun onOrderDetailsShown() {
        orderExpanded = true
    }
    /** The finish is told once: a repeated finish of the same order does nothing. */
    private fun isDriverNotifiedOf(): Boolean = combinedFlag
    /**
     * The selection is cleared both in the manager and on the view.
     */
    private fun resetCrewSelect() {
        orderState.resetCrewSelection()
        view?.setSelectedCrew(null)
    }
    private fun resetMapState() {
        view?.clearMap()
        view?.setMapMarkersDisplayingType(getMapMarkersType(JaldaToState.fromOrderState(getCurrentOrder()?.getState())))
    }
    /** Without a crew the order is shown for choosing one; with a crew, in its state. */
    private fun getCrewSelectMode(): OrderMode =
        if (getCurrentOrder()?.getCrew() == null) OrderMode.CREW_SELECT else OrderMode.ORDER_STATE
    /** The order belongs to a bundle already saved on the server. */
    private fun isExistingBundle(): Boolean = getJaldaToManager().getOrderBundleId() != 0L
    /** The action button under the crew choice: an order's choice is done, a new order is made. */
    internal fun onCrewChoiceConfirmed(order: JaldaToOrder2?) {
        // With an order on both sides the choice only closes; otherwise a new order is prepared
        // from the selection and the screen closes.
        if (order != null && getCurrentOrder() != null) {
            setCrewSelectMode(false)
        } else {
            confirmCrewSelection()
        }
    }
    private fun getCrewProvider(): CrewRepository = CrewRepository.getInstance()
    /** The crew of the followed order with its driver's and partner's details. */
    private fun CrewRepository.requestTransporterInfo(orderId: Long): Single<CrewInfo> {
        // The crew is taken only from the followed order with the same id; otherwise the request
        // fails with IllegalStateException.
        val crew = getCurrentOrder()?.takeIf { it.getId() == orderId }?.getCrew()
            ?: return Single.error(IllegalStateException("no crew for order $orderId"))
        return loadCrewInfo(crew)
    }
    internal fun onTransporterInfoLoaded(order: JaldaToOrder2) {
        // The crew from the loaded order replaces the followed order's crew, and the view redraws
        // the loaded order.
        getCurrentOrder()?.setCrew(order.getCrew())
        view?.refreshOrder(order)
    }
    internal fun onTransporterInfoFailed(error: Throwable) {
        getErrorLogger().log(error)
    }
    private fun getSettingsProvider(): AnalyticsStore = orderCancelRepository
    private fun getOrderInteractor(): JaldaToOrderManager = getJaldaToManager()
    /** The order being edited when there is one, else the followed one. */
    private fun getActualOrder(): JaldaToOrder2? = currentOrder ?: getCurrentOrder()
    /**
     * fromOrderState never yields CREW_SELECT; only showCrewSelectView uses it.
     */
    enum class JaldaToState {
        NONE, AUTO_SEARCH, CREW_SELECT, DRIVER_REFUSED, CREW_IN_QUEUE,
        CREW_ASSIGNED, MOVING_TO_SOURCE, CREW_AT_PLACE, CLIENT_INSIDE,
        CALC_COMPLETED, PAY_TYPE_DEFINED, WAITING_CONFIRM, WAITING_HOLD,
        FINISHED, ABORTED;

        companion object {
            /** The same for a state as the server writes it. */
            fun fromOrderState(state: String?): JaldaToState = fromOrderState(JaldaToOrderStatus.fromValue(state))

            fun fromOrderState(state: JaldaToOrderStatus?): JaldaToState = when (state) {
                // A NEW server order is shown as searching, and any unmapped or null status
                // becomes NONE.
                JaldaToOrderStatus.NEW -> AUTO_SEARCH
                JaldaToOrderStatus.CREW_IN_QUEUE -> CREW_IN_QUEUE
                JaldaToOrderStatus.CREW_ASSIGNED -> CREW_ASSIGNED
                JaldaToOrderStatus.MOVING_TO_SOURCE -> MOVING_TO_SOURCE
                JaldaToOrderStatus.CREW_AT_PLACE -> CREW_AT_PLACE
                JaldaToOrderStatus.CLIENT_INSIDE -> CLIENT_INSIDE
                JaldaToOrderStatus.FINISHED -> FINISHED
                JaldaToOrderStatus.DRIVER_REFUSED -> DRIVER_REFUSED
                JaldaToOrderStatus.CALC_COMPLETED -> CALC_COMPLETED
                JaldaToOrderStatus.PAY_TYPE_DEFINED -> PAY_TYPE_DEFINED
                JaldaToOrderStatus.WAITING_CONFIRM -> WAITING_CONFIRM
                JaldaToOrderStatus.WAITING_HOLD -> WAITING_HOLD
                JaldaToOrderStatus.ABORTED -> ABORTED
                else -> NONE
            }
        }
    }
}

/** The order states the bundle screen moves through, under the name the state pieces use. */
typealias OrderState = BundleSimpleStatePresenter.JaldaToState
