package com.zenrenix.taxophone.view.activities;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Keep;

import cancelreason.CancelReasonActions;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.ContainerAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.ViewSizeAnimations;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.PhoneToDialView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;
import com.zenrenix.taxophone.view.view.select_crew.BottomFragmentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import java.util.concurrent.TimeUnit;

import app.order.OrderFacade;

import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.AccelerationDialog;

import ri.o_2;
import ri.v_2;

import alerts.AlertDialogs;
import alerts.DialogUtils;

import app.payments.PaymentManager;

import app.favorite.model.AnimatingContainerState;
import status.CrewState;
import status.CrewStatusInfo;
import app.favorite.model.ListOrderState;

import app.analytics.Analytics;
import logging.ErrorLogger;
import push.PushMessageHandler;
import crews.CrewRepository;

public class SelectCrewActivity extends OrdersCounterActivity
        implements BottomFragmentView.BottomFragmentListener,
        OrderContentView.OrderContentListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        PhoneToDialView.DisplayListener,
        PhoneToDialView.PhoneToDialListener,
        CardAuthDialog.CardAuthListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        ChatView.Listener,
        SelectCrewSwipePagerView.SwipeListener,
        CancelReasonActions,
        TransporterInfoView.TransporterInfoListener,
        AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.SelectionListener,
        PinView.PinViewListener {

    /**
     * This fixed tag is used to show the declined dialog and to dismiss it on "crew_assigned", so
     * both uses must stay the same string.
     */
    private static final String DECLINED_DIALOG_TAG = "bacf6806-2258-4680-8ebd-7b3e3eecf616";

    /**
     * Delay in milliseconds before hiding the loader once crews have updated during a search: 1000
     * ms is one second.
     */
    private static final long CREW_ORDER_PING_DELAY = 1000L;

    private boolean auctionActive;
    private boolean needsCrewRefresh;
    private boolean expandPending;
    private boolean awaitingCrews;
    private CrewState currentCrewState;
    private InterceptableFrameLayout interceptLayout;
    private CrewStatusInfo crewStatusInfo;
    private DragTouchHandler animationHelper;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private boolean resetViewsOnUpdate;
    private BottomFragmentView bottomFragment;
    private OrderStatusView crewListView;
    private AccelerationView accelerationView;
    private PhoneToDialView secondaryPanel;
    private ChatView chatView;
    private TransporterInfoView auctionView;
    private AuctionAmountView mainMenuView;
    private boolean driverConfirmed;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private boolean declineDialogShown;
    private View overlayView;
    private ContainerDragAnimator animationHelper2;
    private boolean containerExpanded;
    private ui.b_2 availabilitySubscription;
    private final ui.a_2 disposables = new ui.a_2();
    private boolean canSwipeUp = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean animationIdle = true;

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    /**
     * Same preparation as resumeCrewSearch, except that it neither starts a search nor submits an
     * order. It also applies map padding only when padding is enabled.
     */
    private void restartCrewAvailabilityCheck() {
        if (auctionActive) {
            auctionActive = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
        if (crewListView != null) {
            boolean autoSearchEnabled = OrderFacade.getInstance().isAutoSearchEnabled();
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            // With no active order, the id is taken as 0 and the new-order branch runs.
            long orderId = order != null ? order.getOrderId() : 0L;
            if (orderId != 0L) {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // The rejected-state update is skipped when the state is null or the crew is
                // already assigned, moving, at place or queued.
                if (order.getState() != null
                        && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {
                    crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                }
                // Auto-search is switched off on any pending uncreated order in both branches.
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                showDepartureAddressMarkers();
            } else {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                showDepartureAddressMarkers();
            }
            // In both branches the crew list replaces whatever the bottom container was showing.
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        if (mapView != null) {
            if (isMapPaddingEnabled()) {
                mapView.setBottomPadding(getMapBottomPadding());
            }
            mapView.refresh();
        }
    }

    private void initMainMenu() {
        mainMenuView = new AuctionAmountView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(AuctionAmountView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    /**
     * The view is put in the collapsed state before the callback runs, so the callback sees it
     * collapsed. animationIdle is restored before the bottom views are refreshed.
     */
    private void onCollapseAnimationEnd(ContainerAnimations.Callback callback) {
        collapseOrderView();
        if (callback != null) {
            callback.onAnimationFinished();
        }
        animationIdle = true;
        refreshBottomViews();
        if (orderContentView != null) {
            orderContentView.refreshOrderAndRequirements();
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private v_2 subscribeCrewRequest(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.getCardPaymentSingleForOrder()
                .y(single -> createPaymentPublisher(this, (ri.f_2) single))
                .D(qj.a_2.b());
    }

    private void onCancelError(Throwable throwable) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().logThrowable(throwable);
    }

    private static void onEmptyLong(Long l) {
    }

    /**
     * An unauthorised error is handed off on its own, without the error message or the timer
     * restart. A null throwable is allowed: the message is still shown but nothing is logged.
     */
    private void handleAuctionError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
            return;
        }
        onError(com.zenrenix.taxophone.R.string.auction_request_error);
        if (throwable != null) {
            ErrorLogger.getInstance().logThrowable(throwable);
        }
        startTickTimer();
    }

    private void logOnCallEvent() {
        Analytics.getInstance().logEventWithParams("on_call", new Bundle());
    }

    /**
     * The flag is set before the dialog is shown, so repeated calls while it is up do nothing. It
     * cannot be cancelled by outside touch, and both the button and cancel paths call
     * updateSheetState.
     */
    private void showDeclinedDialog() {
        if (declineDialogShown) {
            return;
        }
        declineDialogShown = true;
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.dialog_alert_title)
                .setMessage(com.zenrenix.taxophone.R.string.order_state_crew_declined)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, this::updateSheetState)
                .setCancelable(false)
                .setOnCancelListener(this::updateSheetState)
                .show(DECLINED_DIALOG_TAG);
    }

    /**
     * The choice is worked out only while it is UNKNOWN and then cached. Later calls reuse it, but
     * each call still updates the layout constraints when it is UNAVAILABLE.
     */
    private void resolveCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            CrewRepository crewRepository = CrewRepository.getInstance();
            crewsChoice = canShowAvailableCrews() && crewRepository.isAvailable() ?
                    CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            updateLayoutConstraints();
        }
    }

    /**
     * Static forwarder that lets code outside this instance reach the private handler.
     */
    public static void dispatchStateUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.handleStateUpdateError(error);
    }

    /**
     * awaitingCrews stays true until onCrewsUpdated or a "new" order state clears it.
     */
    private void resumeCrewSearch() {
        awaitingCrews = true;

        if (auctionActive) {
            Analytics.getInstance().logNetworkError();
            logCrewOnMap();
            auctionActive = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
        if (crewListView != null) {
            boolean autoSearchEnabled = OrderFacade.getInstance().isAutoSearchEnabled();
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0L;
            if (orderId != 0L) {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null
                        && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {
                    crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                }
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                // An existing order, meaning one with a nonzero id, only restarts the crew search.
                // Without one, the order is submitted for creation instead.
                startCrewSearch();
                showDepartureAddressMarkers();
            } else {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                submitOrderForCreating();
                showDepartureAddressMarkers();
            }
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void initAnimationHelper() {
        animationHelper = new DragTouchHandler(this);
    }

    /**
     * Back leaves for the current orders list only while the chat view is not visible. The dialog
     * listener is cleared before finishing.
     */
    private void onChatBackClicked(View view) {
        if ((chatView != null) && (chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)) {
            clearDialogListener();
            CurrentOrdersActivity.start(this, getListType());
            finish();
        }
    }

    private void hideLoading() {
        setLoadingVisible(false);
    }

    private void onArrivingToDeparture() {
        pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateOrderState();
    }

    private static boolean isCancelError(SelectCrewActivity activity, Throwable throwable) {
        return activity.handleCancelError(throwable);
    }

    private void logCrewAssignedEvent() {
        Analytics.getInstance().logEventWithParams("on_status_crew_assigned", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, null)
                .setCancelable(true).show(AlertDialogs.AlertDialogBuilder.getDefaultTag());
    }

    // Sets the map's bottom padding once the containers have been measured.
    private void setupLayoutListeners() {
        // The flag is set before the early returns, so it is raised even when no listeners are
        // attached.
        needsCrewRefresh = true;

        if (mapView == null) {
            return;
        }

        // All four views are needed. If any is missing, no padding listener is registered at all.
        if (interceptLayout == null || contentContainer == null
                || crewListView == null || orderContentView == null) {
            return;
        }

        ViewTreeObserver vto = interceptLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each listener removes itself first, so it runs once per registration rather
                    // than on every layout pass.
                    getInterceptLayout(SelectCrewActivity.this)
                            .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                        setCrewListHeight(SelectCrewActivity.this,
                                getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight());
                    } else {
                        // A zero height means the view has not been laid out yet. measure(0, 0)
                        // uses UNSPECIFIED specs, which gives the view's natural height instead.
                        getInterceptLayout(SelectCrewActivity.this).measure(0, 0);
                        setCrewListHeight(SelectCrewActivity.this,
                                getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight());
                    }

                    // Padding is applied only once the crew height and counter are positive, the
                    // map exists and is ready. Otherwise the padding is left as it was.
                    if ((getCrewHeight(SelectCrewActivity.this) > 0) &&
                            (getCrewCounter(SelectCrewActivity.this) > 0) &&
                            (getMapView(SelectCrewActivity.this) != null) &&
                            (isNhReady(SelectCrewActivity.this))) {

                        getMapView(SelectCrewActivity.this).setBottomPadding(
                                getCrewRequestDelay(SelectCrewActivity.this));
                    }
                }
            });
        }

        ViewTreeObserver contentObserver = contentContainer.getViewTreeObserver();
        if (contentObserver.isAlive()) {
            contentObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getContainerView(SelectCrewActivity.this)
                            .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Unlike the listener above, a zero height here is not remeasured, so the
                    // padding is simply skipped on that pass.
                    if (getContainerView(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                        setMapPaddingBottom(SelectCrewActivity.this,
                                getContainerView(SelectCrewActivity.this).getMeasuredHeight());
                        if ((getCrewHeight(SelectCrewActivity.this) > 0) &&
                                (getCrewCounter(SelectCrewActivity.this) > 0) &&
                                (getMapView(SelectCrewActivity.this) != null) &&
                                (isNhReady(SelectCrewActivity.this))) {

                            getMapView(SelectCrewActivity.this).setBottomPadding(
                                    getCrewRequestDelay(SelectCrewActivity.this));
                        }
                    }
                }
            });
        }
    }

    /**
     * Nothing happens unless both the intercept layout and the container animator exist.
     */
    private void showOrderView(boolean visible) {
        if (interceptLayout == null || animationHelper2 == null) {
            return;
        }

        if (!visible && secondaryPanel != null) {
            secondaryPanel.hide();
        }

        // An expanded auction view takes the container ahead of the order content. Auto-zoom is
        // turned off before it is shown.
        if (auctionView != null && auctionView.isExpanded()) {
            disableAutoZoom();
            showInContainer(interceptLayout, auctionView);
            logAuctionDriverListOpen();
        } else if (orderContentView != null) {
            showInContainer(interceptLayout, orderContentView);
        }

        // Auto-search state is applied only while no crew is assigned.
        if (!hasAssignedCrew()) {
            applyAutoSearchState();
        }

        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        if (secondaryPanel != null) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();
        canSwipeUp = false;
        // Three exclusive outcomes follow. If visible, the cancel listener runs. If an expand is
        // pending, the expanded layout is applied. Otherwise the compact status layout is shown.
        if (visible) {
            AccelerationView.DoneListener cancelListener = createCancelListener();
            if (cancelListener != null) {
                cancelListener.onDone();
            }
        }
        else if (expandPending) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
                ViewSizeAnimations.setViewHeight(interceptLayout, computeBottomOffset());
                // Only an existing order owned by the current user gets the animated crew pager.
                // New or foreign orders fall back to the detail view.
                if (!OrderFacade.getInstance().isNewOrder() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewPagerAnimated();
                }
                else {
                    boolean bottomAnchor = (animationHelper2 != null && animationHelper2.getAnchor() == ContainerDragAnimator.Anchor.BOTTOM);
                    // Detail editing is enabled only when the container is anchored at the bottom.
                    if (bottomAnchor) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.resetAllViews(bottomAnchor);
                    onOrderViewExpanded();
                }
                orderContentView.refreshOrderAndRequirements();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0f);
            }
            // The pending expand is consumed here, so it applies to one call only.
            expandPending = false;
        }
        else if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
            orderContentView.setVisibility(View.VISIBLE);
            orderContentView.setAlpha(1.0f);
            // The status layout sizes the content to wrap its content, while the expanded layout
            // sizes the container to the bottom offset.
            ViewSizeAnimations.setWrapContentHeight(orderContentView);
            orderContentView.refreshOrderAndRequirements();
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * The callback is scheduled even when the wait dialog is not allowed to appear.
     */
    private void requestDispatcherCall() {
        if (isCallBackDialogAllowed()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createPhoneCallBackListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    private void onCrewsUpdated(Boolean available) {
        // The pending request is cancelled before the flags change, so a late reply does not
        // override this update.
        cancelPendingRequest();
        toggleLocationTracking();
        awaitingCrews = false;
        // An expanded container is reset to detail editing only while a search is running.
        if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED &&
                isSearching()) {
            orderContentView.setDetailEdit();
            orderContentView.resetAllViews(false);
        }
        if (isSearching()) {
            // new Handler() binds to the calling thread's looper, so hideLoading runs on that
            // thread one second later.
            new Handler().postDelayed(this::hideLoading, CREW_ORDER_PING_DELAY);
        }
    }

    private void resetCrewState() {
        stopOrderUpdating();
        clearCrewMarkers();
        showNewOrderState();
    }

    private hm.a_2 createTimedRequest(ri.f_2 request) {
        return request.E(error -> handleTimedRequestError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void onRequestComplete(boolean success) {
        if (!success) {
            // A failure goes through the generic auction error path with no throwable to log.
            handleAuctionError(null);
        }
        startTickTimer();
    }

    private void logCrewAtPlaceEvent() {
        Analytics.getInstance().logEventWithParams("on_status_crew_at_place", new Bundle());
    }

    private void showCreateOrderErrorDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.available_crews_status_create_order_error_title)
                .setMessage(com.zenrenix.taxophone.R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, this::closeAfterOrderError)
                .setOnCancelListener(this::closeAfterOrderError)
                .setCancelable(true).show(AlertDialogs.AlertDialogBuilder.getDefaultTag());
    }

    /**
     * Order of the switch: the one-shot view reset runs first, even when the order or its state is
     * null. In that null case nothing else changes.
     */
    private void onOrderStateChanged(CreatedOrder order) {
        if (resetViewsOnUpdate) {
            resetViewsOnUpdate = false;
            if (accelerationView != null) {
                accelerationView.restoreState();
            }
            if (crewListView != null) {
                crewListView.resetState();
            }
        }
        if (order != null && order.getState() != null) {
            String state = order.getState();
            switch (state) {
                case "moving_to_source_address":
                    pushState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                    updateOrderState();
                    break;
                case "aborted":
                    // Aborted, finished, calc_completed and pay_type_defined are pushed only on
                    // entry, so repeated updates with the same state do not rerun
                    // updateOrderState. The other states are pushed again on every update.
                    if (!currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                        pushState(CrewState.ORDER_ABORTED);
                        updateOrderState();
                    }
                    break;
                case "finished":
                    if (!currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                        pushState(CrewState.TRIP_COMPLETED);
                        updateOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                        pushState(CrewState.ORDER_CALCULATION_COMPLETED);
                        updateOrderState();
                    }
                    break;
                case "crew_assigned":
                    pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    updateOrderState();
                    // An assigned crew makes any still-open declined dialog irrelevant, so it is
                    // closed by the shared tag.
                    DialogUtils.dismissByTag(getSupportFragmentManager(), DECLINED_DIALOG_TAG);
                    break;
                case "crew_at_place":
                    pushState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    updateOrderState();
                    break;
                case "in_queue":
                    pushState(CrewState.IN_QUEUE);
                    updateOrderState();
                    break;
                case "new":
                    pushState(CrewState.NEW);
                    awaitingCrews = false;
                    updateOrderState();
                    break;
                case "client_inside":
                    pushState(CrewState.CREW_IS_ON_THE_WAY);
                    updateOrderState();
                    break;
                case "waiting_confirm":
                    // Only the order owner sees the crew as available. Other users stay in NEW.
                    if (isCurrentUserOrderOwner()) {
                        pushState(CrewState.CREW_AVAILABLE);
                    } else {
                        pushState(CrewState.NEW);
                    }
                    updateOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                        pushState(CrewState.PAY_TYPE_DEFINED);
                        updateOrderState();
                    }
                    break;
                case "waiting_hold":
                    pushState(CrewState.ORDER_STATE_WAITING_HOLD);
                    updateOrderState();
                    break;
                case "driver_refused":
                    driverConfirmed = false;
                    // A refusal clears the driver confirmation. Only the owner sees
                    // CREW_UNAVAILABLE.
                    if (isCurrentUserOrderOwner()) {
                        pushState(CrewState.CREW_UNAVAILABLE);
                    } else {
                        pushState(CrewState.NEW);
                    }
                    updateOrderState();
                    break;
                // Unrecognised states leave the crew state unchanged, but the current state is
                // still logged.
                default:
                    break;
            }
            ErrorLogger.getInstance().logDebug(getClass(), currentCrewState.name());
        }
    }

    public static v_2 requestDeviceCrew(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceCrew(info);
    }

    public static void confirmPayment(SelectCrewActivity activity, CardPayment payment) {
        activity.handlePaymentConfirmation(payment);
    }

    /**
     * Collapsing hands touch back to the map and hides the bottom fragment. Swiping up is disabled
     * until it is re-enabled elsewhere.
     */
    private void collapseOrderView() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
            orderContentView.updateCrewUiAfterSelect();
        }
        canSwipeUp = false;
        if (bottomFragment != null) {
            bottomFragment.setVisible(false);
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
        showContainers();
        if (crewListView != null) {
            crewListView.hideFlap();
        }
    }

    /**
     * The subscription is added to the composite, so it is released together with the other
     * disposables. Errors are only logged and do not reach the UI.
     */
    private void subscribeAvailability() {
        o_2 states = PushMessageHandler.getInstance().getStateSubject()
                .i0(qj.a_2.b())
                .a0(ti.a_2.a());
        xi.e_2 onNext = value -> onAvailabilityChanged(this, (Boolean) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        ui.b_2 subscription = states.f0(onNext, error -> logger.logThrowable((Throwable) error));
        disposables.c(subscription);
    }
}
