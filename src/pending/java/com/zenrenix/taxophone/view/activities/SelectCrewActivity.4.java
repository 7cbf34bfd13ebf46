package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import c0.h_2;

import cancelreason.CancelReasonActions;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthApi;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUpdate;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.animation_utils.CornerUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragAnimation;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SwipeGestureDetector;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewScrollView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSwipeView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import java.util.concurrent.TimeUnit;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import ri.v_2;

import app.payments.PaymentManager;
import app.favorite.model.AnimatingContainerState;
import state.OrderState;
import app.analytics.Analytics;
import app.settings.CrewTypeRepository;
import logging.ErrorLogger;
import app.radius.TaxiCompanyRepository;
import location.LocationProvider;

/**
 * Screen for choosing a crew and following the order afterwards; it registers itself as the
 * listener for every panel, dialog and gesture callback it hosts.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewScrollView.ScrollListener, OrderContentView.OrderContentListener, AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CrewPanelView.PanelListener, CrewPanelView.ErrorListener, CardAuthDialog.CardAuthListener,
        DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener,
        ChatView.Listener, CrewSwipeView.SwipeListener, CancelReasonActions,
        AuctionView.AuctionListener,
        AuctionAmountView.AuctionListener, DragAnimation.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {

    private ui.b_2 tickTimer;
    private boolean awaitingCrews;
    private ui.b_2 msgCountAnimation;
    private boolean reloadScheduled;
    private OrderState currentCrewState;
    private View crewProgressView;
    private ProgressBar progressBar;
    private ViewGroup mainContainer;
    private TextView crewStatusText;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private OrderStatusView crewListView;
    private AccelerationView accelerationView;
    private ChatView chatView;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;
    private AbstractMapView mapView;
    private View cancelFrame;
    private String pendingOrderId;
    private ProgressBar loadProgress;
    private View overlayView;
    /**
     * Reset to NOT_DETECTED when each gesture ends; vertical moves are routed by this value.
     */
    private SwipeGestureDetector.SwipeDirection sheetState;
    private View anchorView;
    private SwipeGestureDetector gestureDetector;
    private TextView counterTextView;
    private boolean bottomSheetLocked;
    /**
     * Both start coordinates are -1 whenever no gesture is in progress.
     */
    private float startTouchX;
    private float startTouchY;
    private ViewGroup rootContainer;
    private boolean swipeStarted;
    private boolean touchForwarded;
    private TextView alertButton;
    private FrameLayout assignedCrewFrame;
    private TouchImageView fullImageView;
    private boolean cornersRounded;
    private ImageView assignedCrewIcon;
    private ProgressBar assignedCrewProgress;
    private Snackbar errorSnackbar;
    private boolean isCallBackRequested;
    private Snackbar infoSnackbar;
    private ui.b_2 crewRefreshSubscription;
    private ui.b_2 pendingRequest;
    private ui.b_2 crewAvailabilityCheck;
    private final ui.a_2 disposables = new ui.a_2();
    /**
     * Both start false, so a vertical swipe never reaches the content between the sheet's end
     * positions until one is enabled.
     */
    private boolean canSwipeUp = false;
    private boolean canSwipeDown = false;

    // Routes touches between the bottom sheet and its content depending on the detected swipe.
    private boolean onContentTouch(View view, MotionEvent event) {
        // With gesture handling off, every event goes straight to the content and the sheet never
        // sees it. A null event is ignored.
        if (isGestureHandlingEnabled() && event != null) {
            switch (event.getAction()) {
                // Both the sheet and the content receive DOWN, so either one can take over the
                // gesture once its direction is known.
                case MotionEvent.ACTION_DOWN:
                    startTouchY = event.getRawY();
                    startTouchX = event.getRawX();
                    dispatchTouchToSheet(event);
                    dispatchTouchToContent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are not routed at all until a direction has been detected.
                    if (isDirectionDetected()) {
                        if (isVerticalDirection()) {
                            // The content gets a vertical move only while the sheet is between its
                            // end positions and that direction is allowed. Once that happens,
                            // swipeStarted keeps the sheet from receiving moves for the rest of
                            // the gesture, even if it later reaches an end.
                            if (!isSheetFullyExpanded(false) && !isSheetFullyCollapsed(false)) {
                                SwipeGestureDetector.SwipeDirection direction = sheetState;
                                if (direction == SwipeGestureDetector.SwipeDirection.UP && canSwipeUp
                                        || direction == SwipeGestureDetector.SwipeDirection.DOWN && canSwipeDown) {
                                    swipeStarted = true;
                                    dispatchTouchToContent(event);
                                    touchForwarded = true;
                                }
                            } else if (!swipeStarted) {
                                dispatchTouchToSheet(event);
                            }
                        } else {
                            dispatchTouchToContent(event);
                            touchForwarded = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The sheet always receives the release so it can settle. The content receives
                    // it only if it already received moves or the finger lifts inside it, so a tap
                    // that ends outside the content does not reach it.
                    dispatchTouchToSheet(event);
                    if (touchForwarded || isInsideContent(event.getRawY(), event.getRawX())) {
                        dispatchTouchToContent(event);
                    }
                    // All per-gesture state is cleared here. CANCEL is handled exactly like UP, so
                    // an interrupted gesture does not leak into the next one.
                    sheetState = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
                    touchForwarded = false;
                    startTouchY = -1.0F;
                    startTouchX = -1.0F;
                    swipeStarted = false;
                    break;
                default:
                    break;
            }
            // The detector is fed after the routing above, for every event including DOWN and UP.
            gestureDetector.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToContent(event);
        }
        // Always false, whatever was dispatched.
        return false;
    }

    private void showCrewContent() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
            orderContentView.hideCrewViews();
            orderContentView.updateCrewUiAfterSelect();
        }
    }

    private void handleCancelError(Throwable throwable) {
        // An unauthorized error goes to the session handler. Only other errors re-enable the
        // cancel button and show the dialog. Every error is logged.
        if (throwable instanceof AuthApi.UnauthorizedException) {
            onUnauthorized();
        } else {
            if (crewListView != null) {
                crewListView.enableCancelButton();
            }
            showUnableToCancelDialog();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    private void onRetryClick(View view) {
        hideAnimationHandler();
    }

    private boolean isOrderAwaitingResponse() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null && (crewAvailabilityCheck == null || crewAvailabilityCheck.j());
    }

    private void handlePaymentConfirmation(CardPayment payment) {
        if (payment == null) {
            return;
        }
        String confirmationMode = payment.getConfirmation();
        // Only the "amount" and "web_form" modes act, and only while the payment is waiting for
        // confirmation. Any other mode does nothing.
        if (confirmationMode != null && !TextUtils.isEmpty(confirmationMode)) {
            if (payment.isWaitingConfirmation()) {
                if (confirmationMode.equals("amount")) {
                    CardAuthDialog cardAuthDialog = new CardAuthDialog();
                    cardAuthDialog.setListener(this);
                    // Not cancelable, so the card check must finish through the dialog's own
                    // listener.
                    cardAuthDialog.setCancelable(false);
                    cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
                } else if (confirmationMode.equals("web_form") && payment.getConfirmationPath() != null && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                    PaymentManager.getInstance().setComment(payment.getConfirmationPath());
                    PaymentAuthActivity.start(this);
                }
            }
        }
    }

    private ri.f_2 getCurrentOrderInfo() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        long orderId = orderFacade.getActiveOrderId();
        // Order info is fetched only for a real id (not -1) on an order that is ready, loadable
        // and not disabled. Otherwise the raw id, possibly -1, is passed to ri.f_2.X.
        boolean needsGetOrderInfo = orderId != -1
                && orderFacade.isOrderReady()
                && canLoadOrderInfo()
                && !orderFacade.isOrderDisabled();
        if (needsGetOrderInfo) {
            return orderFacade.getOrderById(orderId).E();
        } else {
            return ri.f_2.X(orderId);
        }
    }

    private void resetMsgCountBadge() {
        // Runs only while a badge animation is held. It restores the white text and default
        // background that updateMsgCountBackground replaces with the accent color.
        if (msgCountAnimation != null && crewListView != null) {
            msgCountAnimation.f();
            msgCountAnimation = null;
            int whiteColor = ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.white);
            crewListView.getMsgCount().setTextColor(whiteColor);
            crewListView.getMsgCount().setBackgroundResource(com.zenrenix.taxophone.R.drawable.requirements_count_background);
        }
    }

    static void callUpdateCrewInfo(SelectCrewActivity activity) {
        activity.updateCrewInfo();
    }

    private void loadClientInfo(ClientInfo clientInfo) {
        ui.b_2 taxiCompanyRequest = TaxiCompanyRepository.getInstance()
                .loadAsync(clientInfo.getId())
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(
                        this::requestDispatcherCall,
                        throwable -> forwardClientInfoError(this, throwable)
                );
        disposables.c(taxiCompanyRequest);
    }

    private void hideLoadingViews() {
        PinViewAnimations.setVisibleAnimated(assignedCrewFrame, false, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewIcon, false, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

        // Only the photo view passes a callback, so the photo and its subscription are reset after
        // that view's hide animation.
        PinViewAnimations.setVisibleAnimated(fullImageView, false, this::resetPhotoAndSubscription);
    }

    private void onAuctionOfferAccepted(AuctionRequestParam param, Boolean accepted) {
        if (accepted) {
            if (auctionView != null) {
                auctionView.setAcceptedCrew(param.crewId);
            }
        }
        onAuctionOfferResult(accepted);
    }

    private void applyCornerRadius() {
        // The dimension is truncated to whole pixels before being applied.
        int radius = (int) getResources().getDimension(com.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
        CornerUtils.setCornerRadius(mainContainer, radius);
        // Records that the main container now has rounded corners.
        cornersRounded = true;
    }

    private static boolean canCancelOrder(OrderForStateResponse orderForStateResponse) {
        try {
            // Cancelable when the server sends both cancel flags. Otherwise the decision falls
            // back to the local state check.
            if (orderForStateResponse.isClientCanCancelOrder()
                    && orderForStateResponse.isHasPropertyClientCanCancelOrder()) {
                return true;
            }
            // This method never returns false. A non-cancelable state throws, and sneakyThrow
            // rethrows it unchecked, so callers must handle an exception rather than a boolean.
            if (!OrderFacade.getInstance().isStateCancelable(orderForStateResponse.getState())) {
                throw new Exception();
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void onDismissInfo(View view) {
        infoSnackbar.x();
    }

    private boolean isCrewSearchAllowed() {
        return OrderFacade.getInstance().hasCancelableOrder()
                && !OrderFacade.getInstance().isCancelRequested();
    }

    private void handlePaymentFinishError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // The error message appears only while the activity is resumed, but the timestamp is saved
        // either way. It is saved under 0 when there is no active order.
        if (isActivityResumed()) {
            showMessageResource(
                    rootLayout,
                    com.zenrenix.taxophone.R.string.activity_finish_order_payment_error,
                    false
            );
        }
        CreatedOrder order = OrderFacade.getInstance()
                .getActiveOrder();
        PaymentManager.getInstance()
                .saveOrderTimestamp(order != null ? order.getOrderId() : 0L);
    }

    private void updateMsgCountBackground() {
        GradientDrawable countBackground = (GradientDrawable) h_2.f(getResources(),
                com.zenrenix.taxophone.R.drawable.requirements_count_background, null);
        if (countBackground != null && counterTextView != null) {
            countBackground.setColor(ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.accent));
            counterTextView.setBackground(countBackground);
            counterTextView.postInvalidate();
        }
    }

    private void resetMapState() {
        if (mapView != null) {
            mapView.updateMapView();
            mapView.cancelRouteUpdates();
        }
    }

    public static v_2 forwardGpayTransaction(
            String zonePath,
            GpayTransaction transaction
    ) {
        return sendGpayTransaction(zonePath, transaction);
    }

    public static hm.a_2 forwardOrderInfoRequest(
            SelectCrewActivity activity,
            ri.f_2 flowable
    ) {
        return activity.requestOrderInfo(flowable);
    }

    static int callGetSheetTopOffset(SelectCrewActivity activity) {
        return activity.getSheetTopOffset();
    }

    private void requestDriverCall() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        // With no active order the state is still requested, using -1 as the id.
        long orderId = activeOrder != null ? activeOrder.getOrderId() : -1L;
        ui.b_2 checkOrderStateRequest = OrderFacade.getInstance()
                .loadOrderState(orderId)
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(
                        this::callDriver,
                        throwable -> forwardOrderStateError(this, throwable)
                );
        disposables.c(checkOrderStateRequest);
    }

    private void hideSecondaryViews() {
        View headerView = this.headerView;
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
    }

    private void hideCrewPlaceholder() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void refreshMainMenu() {
        mainMenuView.clearAmountFocus();
    }

    private static OrderForStateResponse trackOrderState(OrderForStateResponse response) {
        Analytics.getInstance()
                .logOrderNotFound();

        return response;
    }

    private void onDismissError(View view) {
        errorSnackbar.x();
    }

    private boolean isDepartureTimezoneMissing() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();

        return order != null && order.getDepartureTimezone() == null;
    }

    private void updateOrderState() {
        // While crews are still awaited, nothing below runs, including the payment and support
        // dialogs.
        if (awaitingCrews) {
            return;
        }

        // These checks run before the state dispatch, even when currentCrewState is null.
        checkAutoPaymentHold();
        showOrderAbortedAlert();
        ensureOrderStartTime();

        updateSheetPosition();

        updateCombinedOrder();

        updateCallBackState();

        // The payment dialog takes precedence. The support dialog is shown only when no payment
        // dialog is due.
        if (shouldShowPaymentDialog()) {
            showPaymentDialog();
        } else if (shouldShowSupportDialog()) {
            showSupportDialog();
        }

        if (currentCrewState != null) {
            if (currentCrewState.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
                refreshCrewMenuState();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH)) {
                enableAutoSearch();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                resetOrderState();
            } else if (currentCrewState.equals(OrderState.NEW)) {
                // A NEW state keeps the departure address of an order that has already started.
                // Otherwise the address is cleared before onNewOrder.
                if (!OrderFacade.getInstance().isOrderStarted()) {
                    OrderFacade.getInstance().setDepartureAddress(null);
                }
                onNewOrder();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH_CANCELED)) {
                cancelOrderFlow();
            } else if (currentCrewState.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                initCrewSearch();
            } else if (currentCrewState.equals(OrderState.CREW_UNAVAILABLE)) {
                restoreOrderState();
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE)) {
                showCrewAvailableState();
            } else if (currentCrewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // In each crew-assigned state, the refresh runs only after the attached crew panel
                // is hidden, or after the close request when no panel is attached.
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshScreenState);
                } else {
                    handleCloseRequest(this::refreshScreenState);
                }
            } else if (currentCrewState.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshState);

                } else {
                    handleCloseRequest(this::refreshState);
                }
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::onRestoreOrder);

                } else {
                    handleCloseRequest(this::onRestoreOrder);
                }
            } else if (currentCrewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::updateScreenState);
                } else {
                    handleCloseRequest(this::updateScreenState);
                }
            } else if (currentCrewState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshScreen);
                } else {
                    handleCloseRequest(this::refreshScreen);
                }
            } else if (currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                showOrderCalculatedState();
            } else if (currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                completeOrder();
            } else if (currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                reloadOrderData();
            } else if (currentCrewState.equals(OrderState.ORDER_CANCELED)) {
                resetOrderFlow();
            } else if (currentCrewState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
                resetCrewScreen();
            } else if (currentCrewState.equals(OrderState.IN_QUEUE)) {
                refreshOrderViews();
            }
        }
    }

    private void startCrewPolling() {
        // Crews are polled every 5 seconds. The handle is kept in this field and also added to
        // disposables.
        crewRefreshSubscription = ri.b_2.F(5L, TimeUnit.SECONDS)
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .B(this::pollCrews);
        disposables.c(crewRefreshSubscription);
    }

    private void cancelPendingRequest() {
        // The field is cleared only when the request was still active.
        if (pendingRequest != null && !pendingRequest.j()) {
            pendingRequest.f();
            pendingRequest = null;
        }
    }

    public static void forwardPaymentFinishError(
            SelectCrewActivity activity,
            Throwable throwable
    ) {
        activity.handlePaymentFinishError(throwable);
    }

    public static void forwardFinishOrderError(
            SelectCrewActivity activity,
            Throwable throwable
    ) {
        activity.handleFinishOrderError(throwable);
    }

    static void callOnOrderUpdate(SelectCrewActivity activity, OrderUpdate update) {
        activity.onOrderUpdate(update);
    }

    private void scheduleCallBack(PhoneCallBackWaitDialog.Type recipientType) {
        Long waitingTime = getCallBackDelay();
        // A callback is scheduled only for a delay of 1 to 60 seconds; for example, 30 requests
        // the callback after 30 seconds. A null, zero, negative or larger delay stops tracking for
        // that recipient and re-enables the call controls at once.
        if (waitingTime != null && waitingTime > 0 && waitingTime <= 60) {
            ui.b_2 callSubscription = ri.b_2.F(waitingTime, TimeUnit.SECONDS)
                    .E(qj.a_2.b())
                    .v(ti.a_2.a())
                    .B(() -> requestCallBack(recipientType));
            disposables.c(callSubscription);
        } else {
            if (recipientType == PhoneCallBackWaitDialog.Type.DRIVER) {
                LocationProvider.getInstance().stopDriverTracking();
            } else if (recipientType == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                LocationProvider.getInstance().stopDispatcherTracking();
            }
            if (crewListView != null) {
                crewListView.enableDriverCallButton();
            }
            if (chatView != null) {
                chatView.setActionState(true);
            }

        }
    }

    private void hideOrderViews() {
        // All five views must exist, otherwise nothing changes, so the screen is never left half
        // hidden.
        if (contentContainer != null
                && interceptLayout != null
                && rootContainer != null
                && mainContainer != null
                && overlayView != null
        ) {
            contentContainer.setVisibility(View.GONE);
            interceptLayout.setVisibility(View.GONE);
            rootContainer.setVisibility(View.GONE);
            mainContainer.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void showOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (crewListView != null) {
            // The list is made transparent before it becomes visible, so it does not appear at
            // full opacity.
            crewListView.setAlpha(0);
            crewListView.setVisibility(View.VISIBLE);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }
        // The order view is collapsed after the containers are shown.
        collapseOrderView();
    }

    private static v_2 sendGpayTransaction(String zonePath, GpayTransaction transaction) {
        return PaymentManager.getInstance()
                .createDeviceInfoSingle(zonePath);
    }

    private static ri.d_2 loadOrderAfterState(OrderForStateResponse state) {
        return OrderFacade.getInstance()
                .getOrderMaybe();
    }

    private void finishReload() {
        reloadOrder();
        // The flag is cleared only after reloadOrder returns.
        reloadScheduled = false;
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        handleOrderCreatingError(response.data,
                () -> openMainWithRoute(response),
                () -> onOrderCreated(response),
                () -> exitToMain()
        );
    }

    private void setLoadingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (cancelFrame != null) {
            cancelFrame.setVisibility(visibility);
        }
        if (loadProgress != null) {
            loadProgress.setVisibility(visibility);
        }
    }

    private void cancelCrewAvailabilityCheck() {
        if (crewAvailabilityCheck != null) {
            crewAvailabilityCheck.f();
            // After this, isOrderAwaitingResponse treats the screen as having no check in
            // progress.
            crewAvailabilityCheck = null;
        }
    }

    public static hm.a_2 forwardPaymentStatusRequest(
            SelectCrewActivity activity,
            ri.f_2 flowable
    ) {
        return activity.requestPaymentStatus(flowable);
    }

    static void callStartOrderCreation(SelectCrewActivity activity) {
        activity.startOrderCreation();
    }

    private void startTickTimer() {
        // Order creation is triggered after 1000 ms.
        tickTimer = ri.b_2.F(1000L, TimeUnit.MILLISECONDS)
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .B(this::startOrderCreation);
        disposables.c(tickTimer);
    }

    private void hideProgressViews() {
        crewProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        crewStatusText.setVisibility(View.GONE);
    }

    private void hideAccelerationView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
    }

    private v_2 getDeviceTransaction(DeviceInfo deviceInfo) {
        return requestGpayDeviceInfo();
    }

    private void onCrewSelectionDone(OrderStatusView.Callback callback, long orderId) {
        // Does nothing without a callback.
        if (callback != null) {
            callback.run();
            cancelCrewAvailabilityCheck();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            // Delivery and bus crew types switch the repository to offline mode.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isBusType())) {
                CrewTypeRepository.getInstance().setOfflineMode(true);
            }
            if (orderContentView != null) {
                orderContentView.refreshComboCrewInfo();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.hideAllCrewViews();
            }
            if (crewListView != null) {
                crewListView.setVisibility(View.INVISIBLE);
            }
            callback.run();
            sendOrderCancelEvent();
            // An order code is stored only for a positive id. Device info and the pending id are
            // always cleared afterwards.
            if (orderId > 0) {
                PaymentManager.getInstance().saveOrderCode(String.valueOf(orderId));
            }
            PaymentManager.getInstance().setDeviceInfo(null);
            pendingOrderId = null;
        }
    }

    private void onShowMapClick(View view) {
        stopAutoSearch();
    }

    private boolean shouldShowEstimate(CrewType crewType) {
        // With no crew type, the estimate is shown.
        if (crewType == null) {
            return true;
        } else {
            return crewType.needToShowEstimate();
        }
    }

    private void sendAccelerateEvent() {
        if (accelerationView != null) {
            Bundle accelerationParams = new Bundle();
            // Logs the last acceleration value under the key "value".
            accelerationParams.putDouble("value", accelerationView.getLastAccelerationValue());
            Analytics.getInstance().logEventWithParams("on_accelerate", accelerationParams);
        }
    }
}
