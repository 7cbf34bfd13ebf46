package com.zenrenix.taxophone.ui.bundle_simple_state

import app.analytics.Analytics
import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import animation.AnimationController
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView
import app.radius.TaxiCompanyRepository
import app.settings.CrewTypeRepository
import datetime.DateTimePickerDialog
import debug.DebugSettings
import fragments.FragmentUtils
import app.dialogs.DialogHelper
import location.LocationProvider
import mainmenu.MainMenu
import app.order.OrderFacade
import orderpanel.OrderControlsView
import panel.PanelStateListener
import requirements.RequirementsManager
import settings.SettingsRepository
import app.melmeza.JaldaToOrderManager
import java.util.Date
import java.util.concurrent.TimeUnit

class BundleSimpleStatePresenter(
        private val context: Context,
        private val disposables: ui.a_2,
        private val controlsHeight: Int) : BundleSimpleStateView {

    private var animationRunning = false
    private var dateTimePickerShown = false
    private var animated = false
    private var callBackFlag = false
    lateinit var applicationProvider: ApplicationProvider
    override lateinit var analytics: Analytics
    lateinit var debugSettings: DebugSettings
    lateinit var orderState: JaldaToOrderManager
    lateinit var orderProvider: OrderFacade
    lateinit var locationProvider: LocationProvider
    lateinit var clientInfoManager: TaxiCompanyRepository
    lateinit var settingsRepository: SettingsRepository
    lateinit var crewTypeProvider: CrewTypeRepository
    private var mapView: BundleSimpleStateMapView? = null
    private var orderUpdatesDisposable: ui.b_2? = null
    private var crewsDisposable: ui.b_2? = null
    private var timerDisposable: ui.b_2? = null
    private val firstGroup = ArrayList<CrewInfo>()
    private val busyCrews = ArrayList<CrewInfo>()
    private var expandState = ExpandState.UNKNOWN
    private val animationController = AnimationController()

    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE
    }

    /**
     * Sends the special order's requirements after a short delay and refreshes the created order.
     */
    private fun updateSpecialOrder(order: JaldaToOrder2) {
        val disposable = getDepartureTimezone().D(qj.a_2.b())
                .f(250L, TimeUnit.MILLISECONDS)
                .r { timeZone -> order.setTimeZone(timeZone) }
                .m { orderState.updateOrderRequirements(order) }
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .i { mapView?.setCreatedOrder(getCurrentOrder()) }
                .B(this::onSpecialOrderUpdate, this::onSpecialOrderError)
        disposables.c(disposable)
    }

    /**
     * Dialogs are dismissed only when the context is an AppCompatActivity; any other context
     * leaves them open.
     */
    private fun dismissDialogs() {
        if (context is AppCompatActivity) {
            FragmentUtils.dismissDialog(context.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
            FragmentUtils.dismissDialog(context.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG")
        }
    }

    /**
     * A crew type is reported only while no special order exists.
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
        // The expand animation starts only from the EXPAND state and never while another animation
        // is running.
        if (!animationRunning && expandState == ExpandState.EXPAND) {
            // The flag is set before play, so a repeated onExpanded cannot start a second
            // animation. finishExpandAnimation clears it.
            animationRunning = true
            val specialOrder = orderState.getSpecialOrder()
            // The crew is cleared and the order is written back. With no special order,
            // setSpecialOrder receives null.
            specialOrder?.setCrew(null)
            orderState.setSpecialOrder(specialOrder)
            val basicAnimation = AnimationQueues.getBackgroundAnimation(mapView?.getTopView(), false, null)
            val mainAnimation = AnimationQueues.getContainerAnimation(
                    mapView?.getAttachedView(),
                    mapView?.getMainContainer(),
                    getContentSize()) {
                mapView?.getAttachedView()?.setAlpha(1F)
            }
            // finishExpandAnimation is passed as the completion callback, so it binds the order
            // after both animations are handed over.
            animationController.play(mainAnimation, basicAnimation) { finishExpandAnimation() }
        }
    }

    private fun getControlsStateListener(): OrderControlsView.Listener {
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
        getView()?.showProgress(false)
        firstGroup.clear()
        busyCrews.clear()
        // Both groups are cleared first, so a null or empty list shows no crews rather than stale
        // ones. Null entries are skipped, and busy crews are kept apart from free ones.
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
            it.clearSelection()
            it.getAllContainerView()?.visibility = View.VISIBLE
            it.setPinState(false)
            it.setMapControlsVisible(false)
        }
        animationController.play(containerAnimation, basicAnimation) {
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
        // After the expand animation the state settles on SIMI_EXPAND when payment is required,
        // otherwise COLLAPSE, the same rule as onCollapsed.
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

    private fun getDateTimePickerListener(): DateTimePickerDialog.Listener {
        return object : DateTimePickerDialog.Listener {
            override fun onDismiss() {
                dateTimePickerShown = false
            }

            override fun onDateSelected(date: Date?) {
                if (date != null) {
                    val maxDate = MenuSelectPreOrderView.PreOrderDates.getMaxDate().time
                    val minDate = MenuSelectPreOrderView.PreOrderDates.getMinDate(false, getPreOrderDelay()).time
                    // Both bounds are inclusive: a date equal to minDate or maxDate is accepted. A
                    // null date is ignored, and an in-range date triggers nothing here.
                    if (date > maxDate || date < minDate) {
                        onWrongPreOrderDate(date)
                    }
                }
            }

            override fun onClear() {}
        }
    }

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
        // A null or empty phone both count as no dispatcher phone.
        return !TextUtils.isEmpty(getDispatcherPhone())
    }

    private fun findFirstAddress(): AddressBeforeCreating? {
        // Returns null whenever a special order exists. Otherwise it returns the first address of
        // the uncreated order.
        if (orderState.getSpecialOrder() == null) {
            orderProvider.getUncreatedOrder()?.addresses?.let {
                return it[0]
            }
        }
        return null
    }

    /**
     * Unauthorized errors close the screen. CancelOrderException offers a dialog that retries
     * cancelOrder. Only messages containing the given text show the cannot-cancel dialog and hide
     * progress. In every case the cancel state is reset and the error logged.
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

    private fun cancelOrderForClient(client: ClientInfo) {
        val disposable = clientInfoManager.cancelOrder(client.getId())
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C({
                    // The wait dialog is shown only when enabled, but the call-back wait is
                    // scheduled on every successful cancel.
                    if (getView()?.isCallBackWaitDialogEnabled() == true) {
                        getView()?.showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, getCallBackWaitTime())
                    }
                    scheduleCallBackWait(PhoneCallBackWaitDialog.Type.DISPATCHER)
                }, {
                    // On failure the cancel button is re-enabled so the user can try again.
                    mapView?.setCancelButtonEnabled(true)
                    getView()?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
                    errorLogger.log(it)
                })
        disposables.c(disposable)
    }

    /**
     * Returns the client's dispatcher phone, falling back to the phone of the current VTM group.
     */
    private fun getDispatcherPhone(): String? {
        // The client's own dispatcher phone wins when non-empty. Otherwise the VTM group's phone
        // is used, and null is returned when both are empty.
        val clientInfo = clientInfoRepository.getClientInfo()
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
     * Requirements and the cancel state are reset and updates stopped before the special order is
     * cleared and the screen closed.
     */
    private fun onOrderCancelled() {
        RequirementsManager.getInstance().setRequirements(null)
        mapView?.resetCancelState()
        orderUpdatesDisposable?.f()
        stopUpdates()
        orderState.clearSpecialOrder()
        getView()?.showOrderCancelled()
        getView()?.closeScreen()
    }

    /**
     * Always false.
     */
    private fun isTestMode(): Boolean {
        return false
    }

    private fun getExpandCollapseListener(): PanelStateListener {
        return object : PanelStateListener {
            override fun onCollapsed() {
                expandState = if (isPaymentRequired())
                    ExpandState.SIMI_EXPAND
                else
                    ExpandState.COLLAPSE
                // Collapsing sets callBackFlag just as finishExpandAnimation does, and restores
                // the toolbar and menu.
                callBackFlag = true
                mapView?.refreshOrder(orderState.getSpecialOrder())
                mapView?.updateControlsState(false, false)
                animationRunning = false
                getView()?.setToolbarVisible(true)
                getView()?.setMenuVisible(true)
            }

            /**
             * Setting animationRunning here keeps expandWithAnimation from starting while the
             * panel is being dragged. The menu is hidden only when the panel was not already
             * expanded.
             */
            override fun onSlide() {
                animationRunning = true
                mapView?.onPanelSlide()
                if (expandState != ExpandState.EXPAND)
                    getView()?.setMenuVisible(false)
            }

            /**
             * onSlide leaves animationRunning true, so it is reset to false before
             * expandWithAnimation; otherwise that method's guard would block the expand animation.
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
}
