package com.zenrenix.taxophone.ui.bundle_simple_state

import android.content.Context
import app.analytics.Analytics
import app.client.ClientInfoRepository
import app.dialogs.DialogHelper
import order.OrderManager2
import app.radius.TaxiCompanyRepository
import app.settings.CrewTypeRepository
import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import javax.inject.Inject
import logging.ErrorLogger
import ordercanceling.AnalyticsStore
import requirements.RequirementsManager
import roadevents.DebugSettings
import push.PushMessageHandler
import time.TimeProvider
import ui.a_2
import ui.b_2
import vtmgroup.LocationProvider

class BundleSimpleStatePresenter(private val context: Context) : BundleSimpleStateView {
    @Inject lateinit var loggingProvider: ErrorLogger
    @Inject lateinit var timeProvider: TimeProvider
    @Inject lateinit var orderProvider: OrderManager2
    @Inject lateinit var spProvider: JaldaToOrderManager
    @Inject lateinit var vtmGroupProvider: LocationProvider
    @Inject lateinit var clientInfoProvider: ClientInfoRepository
    @Inject lateinit var taxiCompanyProvider: TaxiCompanyRepository
    @Inject lateinit var pushProvider: PushMessageHandler
    @Inject lateinit var crewTypesProvider: CrewTypeRepository
    @Inject lateinit var requirementsProvider: RequirementsManager
    @Inject lateinit var analyticsProvider: Analytics
    @Inject lateinit var orderCancelingProvider: AnalyticsStore
    @Inject lateinit var roadEventsProvider: DebugSettings
    @Inject lateinit var applicationProvider: ApplicationProvider

    private val disposables = a_2()

    private var animated = false

    private var currentPanelState: BundleSimpleStateView.BundleSimpleStateListener? = null
    private var view: BundleSimpleStateMapView? = null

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
        return animated ||
                (JaldaToState.fromOrderState(order?.getState()) == JaldaToState.DRIVER_REFUSED &&
                        order != null &&
                        view?.isOrderReady() == true &&
                        view?.isUserInteracted() == false)
    }

    override fun setListener(listener: BundleSimpleStateView.BundleSimpleStateListener?) {
        currentPanelState = listener
    }

    fun getView(): BundleSimpleStateView.BundleSimpleStateListener? = this.currentPanelState

    override fun getAnalytics(): Analytics = analyticsProvider

    override fun attachView(view: BundleSimpleStateMapView) {
        this.view = view
    }

    override fun updateView() {
        // The same listener instance drives both the special order panel and the city listener.
        val listener = createExpandCollapseListener()
        view?.showSpecialOrder(listener, createCancelCallback())
        view?.setCityListener(listener)
        view?.setMapLayer(createMapListener(), createTouchListener(), roadEventsProvider.getRoadEvents())

        // A ready draft takes priority over any current order. The early return skips all
        // current-order handling, so the crew list is subscribed here as well as at the end.
        if (spProvider.isDraftReady()) {
            subscribeToOrder()
            subscribeCrewList()
            return
        }

        val currentOrder = spProvider.getCurrentOrder()

        if (currentOrder != null) {
            // The finished dialog is shown at most once while expandLocked is set. Its callback
            // closes the details and clears the lock, so a later update can show the dialog again.
            if ((currentOrder.getState() === JaldaToOrderStatus.FINISHED ||
                        currentOrder.getState() === JaldaToOrderStatus.CALC_COMPLETED ||
                        currentOrder.getState() === JaldaToOrderStatus.PAY_TYPE_DEFINED) &&
                !expandLocked
            ) {
                expandLocked = true
                DialogHelper.showSpTransportFinished(context) {
                    closeDetails()
                    setExpandLocked(false)
                }
            }

            // clearDraftUuid runs in both branches. Only a refused order with a bundle available
            // also drops the draft state and refreshes the view state off the main path. Every
            // other current order is reported as finished and keeps receiving updates.
            if (currentOrder.getState() === JaldaToOrderStatus.DRIVER_REFUSED && spProvider.isBundleAvailable()) {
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

        // Reached for every branch except a ready draft, which subscribes to the crew list before
        // returning.
        subscribeCrewList()
    }

    override fun onClose() {
        view?.hideDetails()
        disposables.f()
    }

    override fun onStop() {
        pushProvider.clearOrderCache()
    }

    override fun stopStatusUpdates() {
        cancelStatusSubscription()
    }

    override fun onBackPressed(): Boolean {
        // Returning false leaves the back press to the caller when display mode is not allowed.
        if (!isDisplayModeAllowed()) return false
        closeDetails()
        return true
    }

    /**
     * An active order is assumed whenever the bundle is unavailable, even when there is no current
     * order.
     */
    override fun isActiveOrderPresent(): Boolean =
        !spProvider.isBundleAvailable() || spProvider.getCurrentOrder() != null

    override fun loadCrewTypes() {
        val info = clientInfoProvider.getCurrentClient()
        // A null client counts the same as one that cannot use special transport, and nothing
        // further runs.
        if (info?.isCanUseJaldaTo() != true) return
        val crewTypes = crewTypesProvider.getRawCrewTypes(true)
        // With a null or empty crew type list no selection is made, but the active state is still
        // set to true.
        crewTypes?.firstOrNull()?.let { crewTypesProvider.selectCrewType(it) }
        spProvider.setActiveState(true)
    }

    fun inject() {
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent().inject(this)
    }

    override fun hideLoading() {
        view?.setEnableGpsBlock(true)
    }

    private var expandLocked = false
    private var crewSubscription: b_2? = null

    enum class ExpandState {
        UNKNOWN, EXPAND, SIMI_EXPAND, COLLAPSE, FULLY_COLLAPSE
    }

    private enum class JaldaToState {
        NONE, AUTO_SEARCH, CREW_SELECT, DRIVER_REFUSED, CREW_IN_QUEUE,
        CREW_ASSIGNED, MOVING_TO_SOURCE, CREW_AT_PLACE, CLIENT_INSIDE,
        CALC_COMPLETED, PAY_TYPE_DEFINED, WAITING_CONFIRM, WAITING_HOLD,
        FINISHED, ABORTED;

        companion object {
            /**
             * Null and unlisted statuses map to NONE, so a null order can never read as
             * DRIVER_REFUSED. CREW_SELECT is never produced by this mapping.
             */
            fun fromOrderState(state: JaldaToOrderStatus?): JaldaToState = when (state) {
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
