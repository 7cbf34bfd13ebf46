package com.zenrenix.taxophone.ui.bundle_simple_state

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.analytics.Analytics
import auth.AuthProvider
import background.BackgroundSchedulers
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.taxophone.view.view.map.maps.MapView2
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import config.ConfigProvider
import dialogs.DialogsHelper
import disposables.Subscription
import disposables.SubscriptionSet
import durationpicker.DurationPickerDialog
import java.util.concurrent.TimeUnit
import mapmodes.MapModes
import mapstate.MapStateHolder
import markers.AddressPoint
import markers.MapMarker
import markers.MapMarkersDisplayingType
import reactive.Completables
import requirementlist.RequirementItem
import uithread.UiThreadSchedulers

/**
 * The lateinit providers must be assigned before any listener or handler uses them. Reading one
 * earlier throws UninitializedPropertyAccessException.
 */
class BundleSimpleStatePresenter(context: Context) : BundleSimpleStateView {

    private val context: Context = context
    private var mapReady: Boolean = false
    private var orderActive: Boolean = false
    private var isWorkFinished: Boolean = false
    private var autoSearchActive: Boolean = false
    private var durationPickerShown: Boolean = false
    private var cachedOrderState: JaldaToOrderStatus? = null

    lateinit var applicationProvider: ApplicationProvider

    lateinit var analyticsProvider: Analytics

    lateinit var mapStateHolder: MapStateHolder

    lateinit var clientInfoProvider: ClientInfoRepository

    lateinit var authProvider: AuthProvider

    lateinit var configProvider: ConfigProvider

    private var view: BundleSimpleStateMapView? = null
    private var crewSubscription: Subscription? = null
    private var callbackSubscription: Subscription? = null
    private val disposables = SubscriptionSet()
    private var expandState: ExpandState = ExpandState.UNKNOWN

    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE
    }

    private fun getMapMarkersType(state: JaldaToState): MapMarkersDisplayingType? {
        // A selected crew takes precedence over the order state. States not listed below, such as
        // NONE, give null.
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

    private fun createMapListener(): MapView2.MapViewListener {
        return object : MapView2.MapViewListener {

            override fun onMapInitialized() {
                // mapReady turns true only once mapInitDelay has passed on the main looper. If the
                // view is gone by then, the flag is still set but the map is neither marked nor
                // refreshed.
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
                        androidx.core.content.b_2.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED &&
                        androidx.core.content.b_2.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    )
            }

            override fun onMarkerSelected(marker: MapMarker) {
                view?.onMarkerSelected(marker)
            }

            override fun onCameraIdle() {
                view?.onCameraIdle()
            }

            override fun onCityChanged(info: CityInfo) {
                view?.onCityChanged(info)
            }
        }
    }

    private fun setupSpecialOrderHandler() {
        getView()?.setLoading(true)
        // A successful result goes to showStartError as the started flag and a failure goes to
        // showWorkStartError. Both subscribe to order updates first.
        val disposable = getOrderProvider().loadOrderData()
            .observeOn(UiThreadSchedulers.mainThread())
            .subscribeOn(BackgroundSchedulers.io())
            .subscribe({ showStartError(it) }, { showWorkStartError(it) })
        // Kept in disposables so it is released together with the other subscriptions.
        disposables.add(disposable)
    }

    private fun createTouchListener(): MapViewTouchableLayer.MapTouchListener {
        return object : MapViewTouchableLayer.MapTouchListener {
            override fun onLongPress(event: MotionEvent?) {
                // The road event dialog opens only while isAutoPayPending is set. The screen x and
                // y are converted to a map position, which is null when there is no view or map.
                if (mapStateHolder.isAutoPayPending && event != null) {
                    DialogsHelper.showRoadEventDialog(
                        context,
                        roadEvents,
                        view?.getMap()?.createMapPosition(event.x, event.y)
                    )
                }
            }

            override fun onDispatchEvent(event: MotionEvent?) {
                if (event == null) {
                    return
                }

                // Every event is forwarded first. Only ACTION_DOWN and ACTION_UP mark a touch
                // starting or finishing, and other actions are just forwarded.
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

            override fun refreshAddresses() {
                val fadeAnimation =
                    AnimationQueues.fadeAnimationQueue(view?.getTopView(), false, null)
                val slideAnimation =
                    AnimationQueues.slideDownQueue(view?.getAllContainerView(), null)
                // The edited order is read here, before clearEditingOrder runs on the next line.
                view?.setCreatedSpecialOrder(view?.getEditedOrder())
                view?.clearEditingOrder()
                animationQueue.callbackAt(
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
                        mapView.setDisplayMode(MapModes.DisplayMode.SELECT_ADDR_ON_MAP)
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

    private fun showWorkStartError(error: Throwable) {
        // Order updates are subscribed even when starting failed, so status changes still arrive.
        subscribeToOrderUpdates()
        // Codes 104, 106 and 196 get dedicated dialogs, and any other parsed result gets the
        // generic start error. Every path then logs the error and clears loading.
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

    private fun createDatePickerListener(): DurationPickerDialog.Listener {
        return object : DurationPickerDialog.Listener {
            override fun onDismissed() {
                // Closing the picker without a value also drops the order being edited.
                durationPickerShown = false
                view?.clearEditingOrder()
            }

            override fun onValueConfirmed(item: RequirementItem?, value: Int?) {
                item?.getRequirement()?.value?.let { requirementValue ->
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

    private fun showStartError(started: Boolean) {
        subscribeToOrderUpdates()
        // A false result shows the generic start error, and a true one shows nothing.
        if (!started) {
            DialogsHelper.showErrorDialog(
                context,
                context.getString(R.string.sp_transport_work_start_error),
                null
            )
        }
    }

    private fun scheduleCallBackWait(type: PhoneCallBackWaitDialog.Type) {
        val timeout = getView()?.getCallBackSeconds()
        // A timer runs only for 1 to 60 seconds. For example, 30 calls onCallBackTimerFinished on
        // the main thread after 30 s. A null, zero, negative or larger value instead cancels the
        // DRIVER or DISPATCHER call-back at once and marks the call-back pending. Other types only
        // set the pending flag.
        if (timeout != null && timeout > 0L && timeout <= 60L) {
            val disposable = Completables.timer(timeout, TimeUnit.SECONDS)
                .subscribeOn(BackgroundSchedulers.io())
                .observeOn(UiThreadSchedulers.mainThread())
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

    /**
     * Remaps a driver refusal during auto search before the branch and the marker update below, so
     * both treat it as AUTO_SEARCH and the ripple markers stay on.
     */
    private fun applyOrderState(state: JaldaToState, order: JaldaToOrder2) {
        var currentState = state
        // Until an expand state is known, foreground and collapsed content are shown, and the
        // branches below may hide the collapsed part again.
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
                // The expanded view is used when expandState is EXPAND or full info is required,
                // and the collapsed view otherwise.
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
                // Repeated PAY_TYPE_DEFINED, CALC_COMPLETED or FINISHED updates show the finished
                // dialog once, since isWorkFinished is never reset here. orderActive is cleared
                // only after closeOrder, when the dialog callback runs.
                if (!isWorkFinished) {
                    isWorkFinished = true
                    DialogsHelper.showOrderFinishedDialog(context) {
                        closeOrder()
                        orderActive = false
                    }
                }
            }
            JaldaToState.DRIVER_REFUSED -> {
                // Because of the remap above, this branch is reached only with auto search off, so
                // expandState alone picks the view.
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
                DialogsHelper.showOrderAbortedDialog(context, abortMessage ?: "") {
                    closeOrder()
                }
            }
            // The loading flag stays on behind the dialog; the order is reset and the screen
            // closed only when the dialog's callback runs.
            JaldaToState.NONE -> {
                getView()?.setLoading(true)
                DialogsHelper.showOrderNotFoundDialog(context) {
                    getView()?.resetOrder()
                    getView()?.closeScreen()
                }
                getErrorLogger().log(Exception("INCORRECT ORDER STATE!!!"))
            }
            else -> getErrorLogger().log(Exception("INCORRECT ORDER STATE!!!"))
        }
        // Runs for every state, including those that only log, so markers always follow the state
        // that was last applied.
        view?.setMapMarkersDisplayingType(getMapMarkersType(currentState))
        updateControls()
    }
}
