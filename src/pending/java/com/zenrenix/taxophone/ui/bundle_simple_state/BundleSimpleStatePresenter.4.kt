package com.zenrenix.taxophone.ui.bundle_simple_state

import android.content.Context
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import app.analytics.Analytics
import app.dialogs.DialogHelper
import app.dialogs2.AttrErrorDialog
import app.dialogs2.CrewSelectionListeners
import popups.PaymentDialog
import app.radius.TaxiCompanyRepository
import orders.OrderManager2
import vtm.VtmGroupManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import push.PushMessageHandler
import time.TimeProvider

class BundleSimpleStatePresenter(
    private val context: Context,
    private val disposables: CompositeDisposable,
    private val callBackWaitMillis: Long,
    private val firstGroup: ArrayList<Any>,
) : BundleSimpleStateView {

    /**
     * The lateinit fields must be assigned before any method runs. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var applicationProvider: ApplicationProvider
    lateinit var analyticsProvider: Analytics
    lateinit var orderProvider: OrderManager2
    lateinit var vtmGroupManager: VtmGroupManager
    lateinit var loggingProvider: ErrorLogger
    lateinit var timeProvider: TimeProvider
    lateinit var pushProvider: PushMessageHandler

    private var view: BundleSimpleStateMapView? = null

    private var callbackSubscription: Disposable? = null

    enum class ExpandState {
        UNKNOWN,
        EXPAND,
        SIMI_EXPAND,
        COLLAPSE,
        FULLY_COLLAPSE;
    }

    private var isWorkFinished: Boolean = false

    private var currentOrder: JaldaToOrder2? = null

    /**
     * This returns null when there is no current order, no crew info or no driver phone.
     */
    private fun getDriverPhone(): String? {
        val order = getOrderState().getCurrentOrder()
        return order?.crewInfo?.driverPhone
    }

    private fun cancelOrder() {
        val order = getOrderState().getCurrentOrder()
        // With no current order, -1 is passed to loadOrder instead of skipping the call.
        val orderId = order?.orderId ?: -1L
        val disposable = orderProvider
            .loadOrder(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The wait dialog is shown only while the view is resumed, but the callback
                    // wait below is scheduled either way.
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
                    loggingProvider.log(error)
                },
            )
        disposables.add(disposable)
    }

    private fun createBundleListener(): PaymentDialog.BundleListener {
        return object : PaymentDialog.BundleListener {
            override fun onCancel() {
                getView()?.refreshState()
            }

            override fun onOpenBundle() {
                // MainActivity is launched before the refresh, so the refresh runs after the
                // activity start has been requested.
                MainActivity.launch(context)
                getView()?.refreshState()
            }
        }
    }

    private fun handleError(error: Throwable) {
        // Loading state is reset before branching, so every error path leaves the order state
        // idle.
        getOrderState().resetLoading()
        getView()?.setLoading(false)

        if (error is AuthErrors.UnauthorizedException) {
            getView()?.onAuthError()
            getView()?.refreshState()
        } else {
            // For any error other than unauthorized, closing the dialog soft-logs out the user and
            // refreshes.
            DialogHelper.showCreateOrderError(context) {
                applicationProvider.softLogout()
                getView()?.refreshState()
            }
        }
    }

    private fun handleCreateOrderResponse(response: OrderForCreatingResponse) {
        getOrderState().resetLoading()

        // Only the first matching flag is handled, so the order of these checks decides which
        // dialog wins when a response sets more than one.
        if (response.isOrderSuccessfullyCreated) {
            // The loading indicator stays on here. Only the failure branches below turn it off.
            subscribeToOrderUpdates()
        } else if (response.isMobileAppNotAvailable) {
            getView()?.showAppNotAvailable()
        } else if (response.isInsufficientFunds) {
            getView()?.setLoading(false)
            // The first argument is false for insufficient funds and true for a negative balance.
            // Otherwise both branches open the same payment dialog.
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
                    override fun onDismissed() {
                        getView()?.refreshState()
                    }

                    override fun onBlocked() {
                        getView()?.showBlockedClient()
                    }

                    override fun onContactSupport() {
                        val info = VtmGroupManager.getInstance().getSelectedVtm()
                        // Once work has started, support is reached by email through a "mailto:"
                        // URI. Before that it is reached by phone.
                        if (isWorkStarted()) {
                            val email = String.format(
                                "mailto:%s",
                                TaxiCompanyRepository.getInstance().getCompanyEmail(info),
                            )
                            UrlOpener.sendEmail(context, email)
                        } else {
                            val phoneNumber =
                                TaxiCompanyRepository.getInstance().getPhoneForDisplay(info)
                            // With no display phone known, nothing happens.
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
            // The response is stored before the cache is read, so the dialog and its actions see
            // this response's state.
            OrderManager2.getInstance().setOrderCreateResponse(response)

            val orderCache = OrderManager2.getInstance().getOrderCache()
            // This is true only when a cache exists and its auto-pay is pending. With no cache it
            // is false.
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
                        // Payment-required is cleared before onAttrsInfo runs, so that call sees
                        // it as false.
                        OrderManager2.getInstance().setPaymentRequired(false)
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

    private fun handleCancelError(error: Throwable) {
        // The edited order is dropped before resubscribing, so updates are not applied to it.
        currentOrder = null
        loggingProvider.log(error)
        DialogHelper.showUpdateOrderError(context, null)
        subscribeToOrderUpdates()
    }

    /**
     * The order is committed and stored back before any result code is handled, so even a failed
     * update leaves the committed copy as current. Multi-order mode is always switched off here.
     */
    private fun handleUpdateResult(result: UpdatedOrder.UpdateResult) {
        val order = getOrderState().getCurrentOrder()
        order?.commit()

        getOrderState().setCurrentOrder(order)
        orderProvider.isMultiOrder = false

        // Every code except 135 drops the edited order
        when (result.code) {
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
            // The edited order is kept so the attribute dialog's actions can still work on it.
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

        // The subscription is renewed after every result, whether it succeeded, failed or was
        // unknown.
        subscribeToOrderUpdates()
    }

    /**
     * This acts only while special transport is active and the crew is at the place. Otherwise it
     * does nothing.
     */
    private fun startCrewPlaceCheck() {
        if (getOrderState().isJaldaToActive()) {
            val order = getOrderState().getCurrentOrder()
            if (order?.status == JaldaToOrderStatus.CREW_AT_PLACE) {
                // Loading is turned off again by handleError or by the failure branches of
                // handleCreateOrderResponse.
                getView()?.setLoading(true)
                // The previous status subscription is cancelled first, so two streams never both
                // feed handleCreateOrderResponse.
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
}
