package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import touch2.AnimationOrder;

import cancelreason.CancelReasonActions;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCache;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.BaseOverlayView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewBottomPagerView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.LocationPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import app.favorite.model.AnimatingContainerState;
import models.CrewState;
import app.favorite.model.MarkersDisplayingType;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import app.payments.PaymentManager;

import crews.CrewRepository;

import requirements.RequirementsManager;

import logging.ErrorLogger;

import animation.AnimationQueueRunner;

import support.ActivitySupport;

import ri.v_2;

import alerts.AlertDialogHelper;
import alerts.AlertDialogs;

/**
 * Экран выбора экипажа
 */
public class SelectCrewActivity extends OrdersCounterActivity
        implements CrewBottomPagerView.PagerListener, OrderContentView.OrderContentListener,
        AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        SecondaryPanelView.SecondaryPanelListener, SecondaryPanelView.SecondaryCallback,
        CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, LocationPanelView.LocationPanelListener,
        CancelReasonActions, AuctionView.PanelListener, AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener,
        PinView.PinViewListener {

    /**
     * Keep stops code shrinking from removing or renaming this enum.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private static boolean isRunning;
    /**
     * Held weakly, so these static fields do not keep their referents from being collected.
     */
    private static WeakReference firstReference;
    private static WeakReference secondReference;
    private static final String dialogTag = AlertDialogs.AlertDialogBuilder.tag();
    private boolean isTimerRunning;
    private ui.b_2 availabilitySubscription;
    private int contentHeight;
    private boolean actionLocked;
    private int cachedTopInset;
    private int crewCounter;
    private boolean needsCrewRefresh;
    private boolean expandPending;
    private boolean awaitingCrews;
    private boolean needsContentRefresh;
    private boolean isFooterInitialized;
    private ui.b_2 assignedCrewSubscription;
    private boolean bottomSheetLocked;
    private float startTouchY;
    private boolean isAlertShown;
    private CrewState currentCrewState;
    private View crewProgressView;
    private CrewState previousCrewState;
    private ProgressBar progressBar;
    private ViewGroup rootContainer;
    private boolean isTouchDown;
    private TextView crewStatusText;
    private InterceptableFrameLayout interceptLayout;
    private MarkersDisplayingType markersDisplayingType;
    private DragTouchHandler animationHelper;
    private ViewGroup contentContainer;
    private boolean restorePending;
    private CreatedOrder createdOrder;
    private OrderContentView orderContentView;
    private boolean stateAnimationPending;
    private List orderAddresses;
    private CrewBottomPagerView crewPagerView;
    private Handler handler;
    private View overlayView;
    private OrderStatusView crewListView;
    private Runnable pendingRunnable;
    private ImageView combinedOrderIcon;
    private AccelerationView accelerationView;
    private Handler hideHandler;
    private TextView combinedOrderMessage;
    private SecondaryPanelView secondaryPanel;
    private Runnable hideRunnable;
    private TextView combinedOrderAmount;
    private ChatView chatView;
    private boolean isCallBackRequested;
    private AuctionView auctionView;
    private boolean crewAssigned;
    private boolean declineDialogShown;
    private AuctionAmountView mainMenuView;
    private boolean isCrewAssignedNotified;
    private boolean containerExpanded;
    private LocationPanelView auxiliaryView;
    private boolean isPinVisible;
    private ui.b_2 badgeSubscription;
    private AbstractMapView mapView;
    private boolean isAbortDialogShown;
    private View cancelFrame;
    private MapViewTouchableLayer mapLayer;
    private String pendingOrderId;
    private ProgressBar loadProgress;
    private View anchorView;
    private boolean needsInterceptGesture;
    private View centerPin;
    private BaseOverlayView.Listener baseOverlayListener;
    private View combinedOrderClickable;
    private BaseOverlayView baseOverlay;
    private TextView titleView;
    private boolean hasShownOnce;
    private Vibrator vibrator;
    private ContainerDragAnimator containerAnimator;
    private FooterButtonView footerButton;
    private ComplexAnimatorController complexAnimationHelper;
    private PinView pinView;
    private AnimationQueueRunner animationQueueRunner;
    private View combinedOrderBackground;
    private float prevOffsetX;
    private TabLayout tabLayout;
    private float prevOffsetY;
    private ViewGroup mainContainer;
    private boolean isAutoSearchActive;
    private View alertContainer;
    private boolean crewChoiceRequired;
    private TextView alertTitleView;
    private TextView alertButton;
    private TextView counterTextView;
    private boolean isSelectionPending;
    private FrameLayout assignedCrewFrame;
    private TouchImageView fullImageView;
    private boolean isBackDisabled;
    private ImageView assignedCrewIcon;
    private ProgressBar assignedCrewProgress;
    private ActivitySupport activitySupport;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isOrderChanged;
    private boolean isFirstRestore;
    private Snackbar snackbar;
    private boolean auctionPending;
    private Snackbar infoSnackbar;
    private int bottomPanelHeight;
    private boolean auctionActive;
    private int crewListHeight;
    private boolean accelerationHintShown;
    private ui.b_2 autoSearchSubscription;
    private boolean hasInitialized;
    private ui.b_2 crewSubscription;
    private boolean isCrewListLoaded;
    private ui.b_2 auctionSubscription;
    private boolean needsContentAnimation;
    private ui.b_2 crewRefreshSubscription;
    private boolean accelerationRequested;
    private final ui.a_2 disposables = new ui.a_2();
    private final ui.a_2 dialogDisposables = new ui.a_2();
    private boolean isFirstStart = true;
    private boolean canSwipeUp = false;
    private boolean animating = false;
    private boolean isAutoZoom = true;
    /**
     * Stays UNKNOWN until crew availability is known.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean crewSelectionEnabled = true;
    private boolean counterBordered = true;
    private boolean animationIdle = true;

    public static OrderForStateResponse invokePrepareStateResponse(OrderForStateResponse response) {
        return prepareStateResponse(response);
    }

    /**
     * Package-private static accessors give other classes in this package access to the private
     * fields.
     */
    static InterceptableFrameLayout getInterceptLayout(SelectCrewActivity activity) {
        return activity.interceptLayout;
    }

    private void storePaymentIds() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        // Refill and bonus ids both take the active order's id. Nothing is stored when there is no
        // active order.
        if (activeOrder != null) {
            PaymentManager.getInstance().saveRefillId(activeOrder.getOrderId());
            PaymentManager.getInstance().saveBonusId(activeOrder.getOrderId());
        }
    }

    private int computeOrderContentHeight() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNoEditActive()) {
                OrderFacade orderData = OrderFacade.getInstance();
                CreatedOrder createdOrder = orderData.getActiveOrder();
                if (createdOrder != null) {
                    // Only a refused order whose content is expanded uses the full measured
                    // height. Every other active-order case uses the combo info height.
                    if (createdOrder.getState() != null && createdOrder.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {
                        contentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight = orderContentView.getComboInfoHeight();
                    }
                } else {
                    // No active order while no-edit is active falls back to the overlay height.
                    contentHeight = getOverlayHeight();
                }
            } else {
                contentHeight = orderContentView.getComboInfoHeight();
            }

        }
        // The crew list height is always added on top of the content part, so a missing content
        // view yields just the list height.
        if (crewListView != null) {
            int crewListHeight = ViewLayoutUtils.measureHeight(crewListView);
            contentHeight = contentHeight + crewListHeight;
        }
        return contentHeight;
    }

    private boolean isEstimateFinal(CrewType selected) {
        if (selected == null) {
            // With no crew type selected, the order-wide default decides whether the estimate is
            // final.
            return OrderFacade.getInstance().isDefaultEstimateFinal();
        }
        return selected.isEstimateIsFinal();
    }

    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }
        updateLayoutConstraints();
    }

    private void onDriverLocationReceived(Location location) {
        OrderFacade orderData = OrderFacade.getInstance();
        orderData.setDriverLocation(location);
        if (auxiliaryView != null) {
            auxiliaryView.updateLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
            mapView.setUserInteracted(false);
            mapView.refreshIfReady();
        }
        setControlsEnabled(true);
    }

    private void showAccelerationView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1f);
        }
    }

    private void handleOrderUpdateResult(OrderFacade orderFacade, boolean closeSheet, UpdatedOrder.UpdateResult result) {
        // The updating flag is cleared before branching, so every result code ends the updating
        // state.
        orderFacade.setUpdatingOrder(false);
        int resultCode = result.code;
        if (resultCode == UpdatedOrder.SUCCESS) {
            PaymentManager.getInstance().clearBonusParams();

            needsContentRefresh = true;

            CrewRepository repository = CrewRepository.getInstance();
            repository.refresh();

            if (closeSheet) {
                // Pending order changes are dropped only when the sheet is to be closed. Otherwise
                // they survive a successful update.
                orderFacade.setOrderChanges(null);
            }

            restorePending = false;
            stateAnimationPending = true;

            if (accelerationView != null) {
                accelerationView.resetAccelerating();
                accelerationView.setListenOrderStateUpdate(true);
                accelerationView.enableFooterButton();
                accelerationView.resetPending();
            }
            if (orderContentView != null) {
                orderContentView.refreshOrderAndRequirements();
            }
            if (mapView != null && orderFacade.needsMapRefresh()) {
                orderFacade.resetMapRefresh();
                mapView.refreshIfReady();
            }
        } else if (resultCode == UpdatedOrder.ATTR_ERROR) {
            OrderCache cache = orderFacade.getOrderCache();
            // With no cached order the dialog is treated as a non-delivery one.
            boolean isDelivery = cache != null && cache.isDelivery();
            CrewSelectionCallback callback = new CrewSelectionCallback(this, orderFacade, cache);
            showErrorDialog(result.message, isDelivery, true, callback);
            // Returning here skips the common tail below. Order creation, the crew state refresh,
            // the tick timer and re-enabling back are left to the error dialog's callback path.
            return;
        } else {
            showUpdateOrderError();
        }
        // This tail runs for both success and generic failure, restarting creation and the timer
        // and re-enabling back.
        startOrderCreation();
        refreshCrewState();
        if (orderContentView != null) {
            orderContentView.setOrderUpdatedNow(false);
        }
        startTickTimer();
        isBackDisabled = false;
    }

    private void refreshPanelsState() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (orderFacade.hasActiveOrder()) {
            // Animates to the status panel only when no acceleration panel, chat, detail view,
            // edit or maximized state is showing. Either path ends in checkCrewAvailability.
            if (orderContentView != null && secondaryPanel != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                    && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !isAnyChatVisible() && !orderContentView.isDetailState()
                    && !orderContentView.isAnyEditActive() && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                    && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                SelectCrewActivity activity = this;
                animateToStatus(createTouchState(null), () -> activity.checkCrewAvailability());
            } else {
                checkCrewAvailability();
            }
        } else {
            if (orderContentView != null && areAllPanelsHidden() && auctionView != null) {
                boolean notCollapsed = orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED;
                boolean auctionHidden = !auctionView.isOpened();
                // Collapse runs only when the content is not already collapsed, the auction is
                // closed and no expansion is wanted. The screen reset waits for the collapse to
                // finish.
                if (notCollapsed && auctionHidden && !containerExpanded && !shouldExpandContent()) {
                    SelectCrewActivity activity = this;
                    animateCollapse(() -> activity.resetOrderScreen());
                } else if (auctionView != null && auctionView.isOpened()
                        && orderContentView != null && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                    if (crewListView != null) {
                        crewListView.collapseStatus();
                    }
                    SelectCrewActivity activity = this;
                    animateAuctionExpand(createTouchState(null), () -> activity.showMaximizedStatus());
                } else if (shouldExpandContent() && !containerExpanded) {
                    // Here the reset happens before the expand animation starts rather than after
                    // it.
                    resetOrderScreen();
                    SelectCrewActivity activity = this;
                    animateExpandOrder(createTouchState(null), () -> activity.expandOrderContent2());
                } else {
                    resetOrderScreen();
                }
            }
            // Auction mode and a wanted expansion force a reset no matter which branch ran above.
            if (isAuctionMode()) {
                resetOrderScreen();
            }
            if (shouldExpandContent()) {
                resetOrderScreen();
            }
        }
        // Auto search is stopped in every path.
        stopAutoSearch();
    }

    static int getContentHeight(SelectCrewActivity activity) {
        return activity.contentHeight;
    }

    private void dismissAlertDialog() {
        AlertDialogHelper.dismiss(getSupportFragmentManager(), dialogTag);
    }

    private int getOverlayOffset() {
        return getOverlayHeight();
    }

    private boolean isCrewStepSkipped() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        // The crew step counts as skipped once the state has left NEW or a crew is already
        // assigned.
        return currentCrewState != CrewState.NEW || (order != null && order.getAssignedCrew() != null);
    }

    private void collapseOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
        }
        updateLayoutConstraints();
    }

    private void onChatLocationReceived(Location location) {
        OrderFacade orderData = OrderFacade.getInstance();
        orderData.setDriverLocation(location);
        // Unlike the driver case, a chat location is stored both as the driver location and as the
        // chat location, and the map switches to chat markers.
        orderData.setChatLocation(location);

        if (auxiliaryView != null) {
            auxiliaryView.updateLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            mapView.setUserInteracted(false);
            mapView.refreshIfReady();
        }
        setControlsEnabled(true);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
        if (crewListView != null && orderContentView != null) {
            // Alpha is restored while the views are gone, so they are fully opaque when shown
            // again.
            crewListView.setAlpha(1f);
            orderContentView.setAlpha(1f);
        }
    }

    private void handleUpdateError(Throwable error) {
        // As with creation errors, an unauthorized error skips every local reset below, including
        // clearing the updating flag.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthError();
            return;
        }
        OrderFacade.getInstance().setUpdatingOrder(false);
        if (orderContentView != null) {
            orderContentView.showProgress(false);
        }
        if (accelerationView != null) {
            accelerationView.enableFooterButton();
            accelerationView.onCancelOrderError(error);
        }
        if (orderContentView != null) {
            orderContentView.setOrderUpdatedNow(true);
        }
        showUpdateOrderError();
        startOrderCreation();
        ErrorLogger.getInstance().log(error);
        startTickTimer();
        isBackDisabled = false;
    }

    private void resetOrderAndUi() {
        hideTimerViews();
        // A visible chat is refreshed before the order data it depends on is cleared.
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefresh();
        }
        // Order, requirements, addresses, options and cost are cleared before the finish call, so
        // the next screen starts from an empty order.
        OrderFacade.getInstance().clearOrder();

        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearAddresses();
        OrderFacade.getInstance().clearOptions();
        OrderFacade.getInstance().clearCost();

        if (crewListView != null) {
            crewListView.clearStatus();
        }
        finishOrderWithSuccess();
        dismissAllDialogs();
        stopAutoSearch();
    }

    private void restoreViewsOnResume() {
        // Content is refreshed only when no crews are awaited and the repository is not loading.
        if (orderContentView != null && !awaitingCrews && !CrewRepository.getInstance().isLoading()) {
            orderContentView.refresh();
        }
        // The map is marked ready only after the crew list has loaded.
        if (mapView != null && !awaitingCrews && isCrewListLoaded) {
            mapView.markMapReady();
            mapView.refreshIfReady();
        }
        // Layout listeners are set up only when no crew refresh is pending.
        if (!needsCrewRefresh) {
            setupLayoutListeners();
        }
    }

    public static v_2 invokeGetPreliminaryCost(OrderFacade orderData, OrderPreliminaryInfo preliminaryInfo) {
        return getPreliminaryCostObservable(orderData, preliminaryInfo);
    }

    public static void invokeHandleError3(SelectCrewActivity activity, Throwable error) {
        activity.handleError3(error);
    }

    public static void invokeHandleLoadError2(SelectCrewActivity activity, Throwable error) {
        activity.handleLoadError2(error);
    }

    static AbstractMapView getMapView(SelectCrewActivity activity) {
        return activity.mapView;
    }

    private void dismissAllDialogs() {
        dismissAlertDialog();
        if (!dialogDisposables.j()) {
            dialogDisposables.f();
        }

        if (snackbar != null) {
            snackbar.x();
        }

        if (infoSnackbar != null) {
            infoSnackbar.x();
        }
    }

    private double getTotalSumOrZero() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Returns 0 when no payment options are loaded yet.
        return paymentManager.getPaymentOptions() != null
                ? paymentManager.getPaymentOptions().getTotalSum() : 0;
    }

    private boolean shouldStartAutoSearch() {
        OrderFacade orderData = OrderFacade.getInstance();
        CreatedOrder activeOrder = orderData.getActiveOrder();

        if (activeOrder != null && activeOrder.getAssignedCrew() != null) {
            return false;
        }

        if (activeOrder != null && activeOrder.isPrior()) {
            return false;
        }

        if (orderData.isAutoSearchDisabled()) {
            return false;
        }

        int timeoutMinutes = orderData.getAutoSearchTimeoutMinutes();
        // The conversion is done in int arithmetic, so 5 minutes gives 5 * 60 * 1000 = 300000 ms
        // before it is added to the long creation time.
        int timeoutMillis = timeoutMinutes * 60 * 1000;

        // A zero timeout means auto search never starts for this order.
        if (timeoutMillis == 0) {
            return false;
        }

        if (isAuctionMode()) {
            return false;
        }

        long requestedAt = orderData.getOrderCreatedTime();
        long currentTime = System.currentTimeMillis();

        // Auto search is due only while the crew state is still NEW and the screen is resumed, and
        // only once the timeout has fully elapsed since creation. For example, an order created at
        // 1000 ms with a 300000 ms timeout qualifies from 301000 ms on.
        return currentCrewState == CrewState.NEW
                && currentTime >= requestedAt + timeoutMillis
                && orderData.isAutoSearchAllowed()
                && !accelerationRequested
                && isResumed();
    }

    private void updateCrewsChoiceAnimation() {
        // UNKNOWN, the initial choice, neither expands nor collapses unless shouldExpandContent
        // asks for expansion.
        if (crewsChoice == CrewsChoice.AVAILABLE || shouldExpandContent()) {
            SelectCrewActivity activity = this;
            containerAnimator.expand(createTouchState(null), () -> activity.expandOrderContent());
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            SelectCrewActivity activity = this;
            containerAnimator.collapse(createTouchState(null), () -> activity.collapseOrderContent());
        }
    }

    private void moveMapToLocation(Location location) {
        // Nothing happens without an updated order or a location. Controls are re-enabled only
        // when the camera actually moves.
        if (OrderFacade.getInstance().getUpdatedOrder() != null && location != null) {
            MapGeoPosition geoPosition = new MapGeoPosition();
            geoPosition.setLatitude(location.getLatitude());
            geoPosition.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveCameraTo(geoPosition, true);
            }
            setControlsEnabled(true);
        }
    }

    private void onOrderStateLoaded(OrderFacade orderFacade) {
        if (crewListView != null && orderContentView != null) {
            crewListView.clearStatusAnimated();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder activeOrder = orderFacade.getActiveOrder();
        boolean isHistoryEnabled = orderFacade.isHistoryEnabled();

        // The order id is compared as a string. An order already in history is restored, otherwise
        // the available crews are shown.
        if (isHistoryEnabled && activeOrder != null
                && orderFacade.isOrderInHistory(String.valueOf(activeOrder.getOrderId()))) {
            onOrderRestored();
            storeCurrentOrderId();
        } else {
            showAvailableCrews();
        }

        // Auto zoom is switched back on after every state load.
        isAutoZoom = true;

        if (crewPagerView != null) {
            UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
            // The pager is marked selected only when the uncreated order already carries a
            // selected crew.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPagerView.refresh();
                crewPagerView.setCrewSelected(true);
            }
        }
    }

    private void resetPaymentState(PaymentManager paymentManager) {
        paymentManager.dropChangeFlags();
        if (orderContentView != null) {
            orderContentView.dropPaymentChangeFlags();
            orderContentView.showProgress(false);
            orderContentView.setOrderUpdatedNow(false);
        }
        startOrderCreation();
    }

    private void animateOrderIn(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (accelerationView != null) {
            // The acceleration view is marked VISIBLE and the overlay shown before the queues are
            // built, so the panel state already reads visible while the animation runs.
            accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
        showOverlayView();

        Queue translationQueue = complexAnimationHelper.buildTranslationQueue(order, true, null);
        SelectCrewActivity activity = this;
        Queue fadeQueue = complexAnimationHelper.buildAnimationQueue(
                order,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> activity.showAccelerationView(),
                () -> activity.hideOrderViews()
        );

        // Fade and translation queues are handed to the runner together, and the end listener is
        // passed along with them.
        animationQueueRunner.run(fadeQueue, translationQueue, listener);
    }

    public static void invokeHandleAuctionError(SelectCrewActivity activity, OrderStatusView.ErrorHandler errorHandler, Throwable error) {
        activity.handleAuctionError(errorHandler, error);
    }

    static SecondaryPanelView getSecondaryPanel(SelectCrewActivity activity) {
        return activity.secondaryPanel;
    }

    private void animateOrderOut(AnimationOrder order, PropertyAnimator.EndListener listener) {
        Queue translationQueue;
        // While an expand is pending, no translation runs. Only the collapse fades play, and the
        // crew placeholder is not hidden here.
        if (expandPending) {
            translationQueue = complexAnimationHelper.emptyQueue();
        } else {
            SelectCrewActivity activity = this;
            translationQueue = complexAnimationHelper.buildTranslationQueue(
                    order,
                    false,
                    () -> activity.hideCrewPlaceholder()
            );
        }

        SelectCrewActivity activity = this;
        Queue collapseQueue = complexAnimationHelper.buildAnimationQueue(
                order,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> activity.showOrderViews(),
                () -> activity.hideChatView()
        );

        animationQueueRunner.run(collapseQueue, translationQueue, listener);
    }

    private boolean isOrderFlowAvailable() {
        // Operator precedence groups this as (flow enabled AND order can be created) OR bundles
        // history can be shown, so bundles history alone is enough to return true.
        return OrderFacade.getInstance().isOrderFlowEnabled()
                && OrderFacade.getInstance().canCreateOrder(false)
                || canShowBundlesHistory();
    }

    private void expandOrderFullScreen() {
        setupCrewsChoiceFinish();
        replaceViewInGroup(interceptLayout, auctionView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }
        updateLayoutConstraints();
        // After the first full-screen expansion, later starts are no longer treated as first.
        isFirstStart = false;
        logAuctionDriverListOpen();
    }

    private void markCrewsListLoaded() {
        // The flag is set before the map refresh, so restoreViewsOnResume can later mark the map
        // ready too.
        isCrewListLoaded = true;
        if (mapView != null) {
            mapView.markMapReady();
            mapView.refreshIfReady();
        }
    }

    private void scheduleOrderStateRefresh() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // A new Handler is created on each call, and pendingRunnable is overwritten. Only the
        // latest scheduled load is reachable through these fields. The delay is 2000 ms, that is 2
        // seconds.
        handler = new Handler();
        SelectCrewActivity activity = this;
        pendingRunnable = () -> activity.onOrderStateLoaded(orderFacade);
        handler.postDelayed(pendingRunnable, 2000);
    }

    private void handleOrderCreateError(Throwable error) {
        // Auth failures are routed to onAuthError alone. The progress and updated-now resets below
        // are skipped for them.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthError();
            return;
        }

        if (orderContentView != null) {
            orderContentView.showProgress(false);
            orderContentView.setOrderUpdatedNow(false);
        }

        String message = error.getMessage();
        // A numeric error message of 122 shows the insufficient-funds dialog instead of a
        // snackbar. An empty or missing message skips the parse and falls through to the generic
        // payment error text.
        if (message != null && !message.isEmpty() && NumberUtils.toInt(message) == 122) {
            showInsufficientFundsDialog(false, canRefillByBankCard(), true, createFundsDismissListener());
            ErrorLogger.getInstance().log(error);
            // Both error paths restart order creation, so the creation flow is available again
            // after the error is shown.
            startOrderCreation();
            return;
        }

        String paymentError = PaymentManager.getInstance().getErrorMessage(error);
        showSnackbar(rootLayout, paymentError, false);
        ErrorLogger.getInstance().log(error);
        startOrderCreation();
    }

    private PropertyAnimator.EndListener createScheduleCallback() {
        SelectCrewActivity activity = this;
        // Used as an animation end listener, so the delayed state load starts only after the
        // animation finishes.
        return () -> activity.scheduleOrderStateRefresh();
    }

    public static void invokeOnEmptyLong(Long tickData) {
        onEmptyLong(tickData);
    }

    static OrderContentView getOrderContentView(SelectCrewActivity activity) {
        return activity.orderContentView;
    }
}
