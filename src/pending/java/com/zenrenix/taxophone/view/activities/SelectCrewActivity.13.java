package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import callbacks.OrderEventsListener;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.SheetDetector;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderActionsView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;

import config.AppConfig;

import crews.CrewRepository;

import dialogs.CallDialog;
import dialogs.CancelReasonDialog;
import dialogs.ConfirmDialog;
import dialogs.FundsDialog;
import app.dialogs2.OrderAbortedDialog;
import dialogs.RatingDialog;

import errors.ErrorReporter;

import geo.MapSettings;

import location.LocationProvider;

import notifications.NotificationProvider;

import ordermode.OrderMode;

import app.favorite.model.AnimatingContainerState;
import app.favorite.model.MarkersDisplayingType;
import ordermodels.OrderStatus;
import ordermodels.OrderViewState;
import app.favorite.model.RoutePointFocus;

import orders.OrderProvider;

import ri.v_2;

import session.OrderSession;

/**
 * Screen for an order that has been created. It shows the crew's status, the map and the order
 * panels, and it handles order events, editing, chat, auction and funds dialogs.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderActionsView.Listener,
                                                                        OrderContentView.OrderContentListener,
                                                                        AbstractMapView.MapListener,
                                                                        MapViewTouchableLayer.MapTouchListener,
                                                                        OrderStatusView.OrderStatusListener,
                                                                        AccelerationView.AccelerationListener,
                                                                        SecondaryPanelView.DisplayListener,
                                                                        SecondaryPanelView.ResultListener,
                                                                        ConfirmDialog.Listener,
                                                                        RatingDialog.Listener,
                                                                        CancelReasonDialog.Listener,
                                                                        ChatView.Listener,
                                                                        AuxiliaryView.Listener,
                                                                        OrderEventsListener,
                                                                        AuctionView.Listener,
                                                                        AuctionAmountView.AuctionListener,
                                                                        DragTouchHandler.DragListener,
                                                                        CallDialog.Listener,
                                                                        CrewInfoView.SelectionListener,
                                                                        PinView.PinViewListener {

    // Static, so the flag is shared by every instance of this activity; restoreAfterEdit clears
    // it.
    private static boolean editingInProgress;
    private boolean finishingOrder;
    private ui.b_2 orderCheckSubscription;
    private int statusPanelHeight;
    private boolean panelLocked;
    private int panelOffset;
    private boolean chatOpened;
    private boolean crewInfoPending;
    private boolean isAbortDialogShown;
    private OrderStatus previousCrewState;
    private OrderStatus currentCrewState;
    private ProgressBar progressBar;
    private MarkersDisplayingType markersDisplayingType;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private OrderStatusView orderStatusView;
    private ImageView combinedOrderIcon;
    private AccelerationView accelerationView;
    private SecondaryPanelView secondaryPanel;
    private ChatView chatView;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;
    private boolean crewInfoDismissed;
    private AuxiliaryView auxiliaryView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private SheetDetector.State sheetState;
    private View actionButton;
    private boolean keyboardShown;
    private AnimationHelper animationHelper;
    private ComplexAnimatorController complexAnimator;
    private PinView pinView;
    private TabLayout tabLayout;
    private View dimView;
    private boolean autoClosing;
    private OrderMode orderMode;
    private boolean statusRequested;
    private ui.b_2 crewSubscription;
    private final ui.a_2 disposables = new ui.a_2();

    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    // The result is unboxed, so it must not be null. Updates restart only while crewSubscription
    // is still set. Nulling it means a second true result does not restart them again.
    private void onCrewCheckResult(Boolean result) {
        if (result) {
            if (crewSubscription != null) {
                crewSubscription.f();
                crewSubscription = null;
                restartOrderUpdates();
            }
        }
    }

    // Undoes the edit mode set up by enableGeocodeFromCurrentPosition or startAddressSelection,
    // including the markers type saved there.
    private void restoreAfterEdit() {
        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }
        if (contentContainer != null && orderStatusView != null) {
            // The status view is reattached before it is made visible, so it never appears outside
            // its container.
            attachToContainer(contentContainer, orderStatusView);
        }
        if (drawerLayout != null) {
            // Mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can open again after
            // editing.
            drawerLayout.setDrawerLockMode(0);
        }
        if (orderStatusView != null) {
            orderStatusView.setVisibility(0);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(0);
        }
        statusVisible = true;
        editingInProgress = false;
        // A running expand or collapse is left alone, so this state does not override the state
        // that the animation will set when it ends.
        if (orderContentView != null && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
        }
        if (mapView != null) {
            if (isMapReady()) {
                int height = getStatusPanelHeight();
                // Too small a panel height falls back to the default padding
                int padding = height < 100 ? getDefaultBottomPadding() : height;
                mapView.setBottomPadding(padding);
            }
            // This restores the type saved before editing. It is null if no edit saved one.
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshIfReady();
        }
        updateMenuButton();
    }

    private void handleRequestError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        ErrorReporter.getInstance().report(error);
    }

    // Any code other than SUCCESS is reported as an error carrying that code. Progress is hidden
    // on both paths.
    private void onOrderUpdated(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            // The menu view is refreshed before it is hidden, so it holds the new amount the next
            // time it opens.
            if (isAmountEditorShown()) {
                mainMenuView.refresh();
            }
            hideAmountEditor();
            hideProgress();
        } else {
            onUpdateOrderError(new Exception("error code " + result.code));
            hideProgress();
        }
    }

    private void updateStatusActions() {
        if (orderStatusView != null) {
            orderStatusView.setCallAvailable(isCallAvailable());
        }
    }

    // Calls the listener once, after the next layout pass of the root view
    private void runAfterLayout(BaseActivity.LayoutListener listener) {
        // If the observer is no longer alive, nothing is registered and the listener is never
        // called.
        if (rootView.getViewTreeObserver().isAlive()) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed before the callback runs, so a layout pass triggered
                    // by the callback does not call it again.
                    SelectCrewActivity.this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (listener != null) {
                        listener.onLayoutReady();
                    }
                }
            });
        }
    }

    public static void handleSettingResult(Boolean result) {
        logSettingResult(result);
    }

    public static void handleStatusError(SelectCrewActivity activity, Throwable error) {
        activity.onStatusRequestFailed(error);
    }

    public static void handleUpdateResult(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdated(result);
    }

    static int getPanelOffset(SelectCrewActivity activity) {
        return activity.panelOffset;
    }

    private void toggleTracking() {
        if (CrewRepository.getInstance().isTrackingActive()) {
            CrewRepository.getInstance().stopTracking();
        } else {
            CrewRepository.getInstance().startTracking();
        }
    }

    // Used for a new order. Both choices clear the selected crew and close this screen. Filling
    // funds opens the funds screen; declining drops a pending session and returns to the main
    // screen.
    private FundsDialog.Listener createFundsDialogListenerForNewOrder() {
        return new FundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderProvider.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.openFromNewOrder(activity, () -> SelectCrewActivity.onFundsFillingClosed(activity));
                SelectCrewActivity.this.finish();
            }

            @Override
            public void onDecline() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderProvider.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
                MainActivity.start(SelectCrewActivity.this);
                SelectCrewActivity.this.finish();
            }
        };
    }

    private boolean isOrderRefused() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        // A missing order counts as refused. && binds tighter than ||, so the state check applies
        // only when an order exists.
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    private void onCollapseFinished() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
        }
        onContentCollapsed();
    }

    private static void notifySuccess(OrderStatusView.SuccessCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    // A null value means the check failed. A false value changes nothing.
    private void onTrackingStateChanged(Boolean enabled) {
        if (enabled == null) {
            onCheckFailed();
        } else if (enabled) {
            refreshPanels();
            // toggleTracking flips whatever state the repository is in now, so this call depends
            // on that state being current.
            toggleTracking();
            restartOrderUpdates();
            updateTrackingButton();
        }
    }

    // Returns the zone unchanged so the call can be chained. If there is no updated order, nothing
    // is stored.
    private static TaxophoneTimeZone setDepartureTimeZone(OrderProvider provider, TaxophoneTimeZone zone) {
        UpdatedOrder order = provider.getUpdatedOrder();
        if (order != null) {
            order.setDepartureTimezone(zone);
            provider.setUpdatedOrder(order);
        }
        return zone;
    }

    private void onOrderStateUpdated() {
        // The change flags are cleared first, so a later change to the order is seen as new.
        OrderProvider.getInstance().resetStatusChanged();
        OrderProvider.getInstance().resetCrewChanged();
        OrderProvider.getInstance().resetRouteChanged();
        // Content is collapsed only from a state other than STATUS or MAXIMIZED, only while chat
        // is not visible, and only when no expand or collapse is running.
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
                collapseOrderContent(toDragEvent(null), () -> onOrderContentCollapsed());
            }
        }
        if (orderStatusView != null) {
            orderStatusView.updateCallAvailable(isCallAvailable());
        }
        if (OrderProvider.getInstance().hasCreatedOrder()) {
            setSearchRadarVisible(false);
            setSearchAnimationVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderProvider.getInstance().getCreatedOrder());
            }
        }
        showOrderedCrew();
        if (orderContentView != null) {
            // The crew has just left the queue while the content is collapsed
            if (currentCrewState != OrderStatus.IN_QUEUE && previousCrewState == OrderStatus.IN_QUEUE
                    && orderContentView.getAnimatingState() == AnimatingContainerState.COLLAPSED) {
                expandOrderContent(toDragEvent(null), () -> onOrderContentExpanded());
            }
        }
        updateChatButton();
    }

    private void rememberOrderStartTime() {
        // -1 means that the start time has not been stored yet
        if (OrderProvider.getInstance().getOrderStartTime() == -1L) {
            OrderProvider.getInstance().setOrderStartTime(System.currentTimeMillis());
        }
    }

    public static void handleTimeZone(TaxophoneTimeZone zone) {
        applyTimeZone(zone);
    }

    static ComplexAnimatorController getComplexAnimator(SelectCrewActivity activity) {
        return activity.complexAnimator;
    }

    private void clearOrderNotifications() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        if (order != null) {
            NotificationProvider.getInstance().cancelOrderNotification(String.valueOf(order.getOrderId()));
            NotificationProvider.getInstance().setCurrentOrderId(null);
        }
    }

    // Used for an existing order. Unlike the new-order variant, neither choice finishes this
    // screen.
    private FundsDialog.Listener createFundsDialogListener() {
        return new FundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderProvider.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.open(activity, () -> SelectCrewActivity.onFundsFillingClosed(activity));
            }

            @Override
            public void onDecline() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderProvider.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
            }
        };
    }

    private boolean isSheetDetected() {
        return sheetState != null && sheetState != SheetDetector.State.NOT_DETECTED;
    }

    private void animateCollapse() {
        animationHelper.collapseStatusPanel(toDragEvent(null), () -> onCollapseFinished());
    }

    private void notifyError(OrderStatusView.ErrorCallback callback, Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void handleUpdateError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        ErrorReporter.getInstance().report(error);
    }

    private static v_2 saveOrderTimeZone(OrderProvider provider, TaxophoneTimeZone zone) {
        return provider.saveUpdatedOrder();
    }

    // Runs when the order status changes. It refreshes markers, timer, acceleration, status and
    // content, and it shows the crew info panel when a crew is assigned or on its way.
    private void onOrderStatusChanged() {
        updateCrewMarker();
        updateOrderTimer();
        updateAccelerationButton();
        if (accelerationView != null) {
            accelerationView.reset();
        }
        crewInfoPending = false;
        if (currentCrewState != null && (currentCrewState.equals(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED)
                || currentCrewState.equals(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || currentCrewState.equals(OrderStatus.MOVING_TO_SOURCE_ADDRESS)
                || currentCrewState.equals(OrderStatus.CREW_IS_ON_THE_WAY)
                || currentCrewState.equals(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            crewInfoDismissed = false;
            // The crew info panel opens only if the auction is collapsed, the content is not
            // animating, neither the acceleration nor the secondary panel is visible, and crew
            // tracking is not active in tracking mode.
            if (canShowCrewInfo()) {
                if (auctionView != null && accelerationView != null && orderContentView != null && secondaryPanel != null
                        && !auctionView.isExpanded() && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
                    AccelerationView.DisplayState displayState = accelerationView.getDisplayState();
                    AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
                    if (displayState != visible && secondaryPanel.getDisplayState() != visible
                            && (!isTrackingMode() || !CrewRepository.getInstance().isTrackingEnabled()) && !crewInfoDismissed) {
                        showCrewInfoPanel(toDragEvent(null), () -> onCrewInfoShown());
                    }
                }
            }
            showCrewOnMap();
        }
        if (orderStatusView != null) {
            orderStatusView.refreshStatus();
            orderStatusView.setCallAvailable(isCallAvailable());
        }
        if (mapView != null && isMapReady()) {
            mapView.setBottomPadding(getStatusPanelHeight());
        }
        // Listening for a state update is one-shot. Once any update arrives, the pulse stops and
        // acceleration is allowed again.
        if (accelerationView != null && accelerationView.isListeningOrderStateUpdate()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.stopPulse();
            accelerationView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        // The rating request and the prepaid badge follow the current order data on every status
        // change.
        if (OrderProvider.getInstance().isRatingRequired()) {
            showRatingRequest();
        }
        if (OrderProvider.getInstance().isPrepaid()) {
            if (orderContentView != null) {
                orderContentView.showPrepaidBadge();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hidePrepaidBadge();
            }
        }
    }

    private String getOrderState() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getState();
        }
        // Returns an empty string when there is no created order.
        return "";
    }

    @Override
    public void onCrewSelected(CrewInfo info) {
        OrderProvider.getInstance().setSelectedCrew(info);
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void hideAmountEditor() {
        if (mainMenuView != null && auctionView != null) {
            hideKeyboard(mainMenuView.getEditView());
            ViewAnimations.hideWithDim(mainMenuView, auctionView.getBlackBackground(), () -> onEditViewHidden());
        }
    }

    @Override
    protected void onDisconnected() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isOnline()) {
            showNoInternetMessage();
        }
        cancelCrewAvailabilityCheck();
    }

    public void animateScale(View view, boolean show) {
        if (show) {
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            view.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L);
        }
    }

    // The order and the last location are read before the provider is cleared, so the finish
    // report still gets them.
    public void finishOrder() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        Location location = LocationProvider.getInstance().getLastLocation();
        OrderProvider.clearCreatedOrder();
        OrderProvider.clearUpdatedOrder();
        clearMapOverlays();
        ApplicationProvider.getInstance().clearOrderData();
        reportOrderFinished(order, location);
        // Screens for new and auto-search orders just close. A restored order also clears the
        // selected crew and any pending session, then returns to the main screen. Other modes keep
        // this screen open.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER) && !orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                OrderProvider.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        // Updates stop in every mode, even after finish has been called.
        stopUpdates();
        finishingOrder = false;
    }

    @Override
    public void enableGeocodeFromCurrentPosition() {
        if (mapView != null && orderContentView != null) {
            OrderProvider.getInstance().setEditingOrder(true);
            mapView.setCanGeocodeFromCurrentPosition(true);
            // The current markers type is saved so restoreAfterEdit can put it back.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();
        }
        hideOrderPanels();
        showEditControls();
    }

    @Override
    public boolean isPanelLocked() {
        return panelLocked;
    }

    @Override
    public void onOrderAborted() {
        // The flag keeps a repeated abort event from stacking dialogs. It is not cleared here, so
        // the dialog shows at most once per instance.
        if (!isAbortDialogShown) {
            isAbortDialogShown = true;
            stopOrderTracking();
            CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
            // An empty reason is passed when no created order exists.
            String reason = order != null ? order.getAbortReason() : "";
            OrderAbortedDialog dialog = new OrderAbortedDialog();
            // The dialog cannot be dismissed with back, so onOrderAbortedConfirmed is the only way
            // out.
            dialog.setCancelable(false);
            dialog.setReason(reason);
            dialog.setOnCloseListener(() -> onOrderAbortedConfirmed());
            dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

    @Override
    public void onShareClicked() {
        if (orderStatusView != null) {
            // Sharing is disabled while the text is requested, so repeated taps do not start
            // parallel requests.
            orderStatusView.setShareEnabled(false);
        }
        ui.b_2 subscription = OrderProvider.getInstance().requestShareText().D(qj.a_2.b()).u(ti.a_2.a())
                .B(value -> handleShareText(this, (String) value),
                        error -> handleShareError(this, (Throwable) error));
        // The subscription is kept in disposables so it can be disposed together with the others.
        disposables.c(subscription);
        showShareProgress();
    }

    @Override
    public void startAddressSelection(RoutePointFocus addressType, UpdatedOrder order, Runnable runnable) {
        if (mapView != null) {
            // The markers type is saved before switching to ORDER_EDIT, for restoreAfterEdit.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            CreatedOrder createdOrder = OrderProvider.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                // Clearing the track keeps the old route from being drawn while a point is being
                // chosen.
                createdOrder.setTrack(null);
            }
            mapView.refreshIfReady();
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
            mapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updateRoutePoint(addressType, order);
            pinView.refresh();
        }
        animationHelper.animateComboStatusPanelSlideIn(toDragEvent(null), createCollapseCallback(runnable));
    }

    public void enableActionButton() {
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
    }

    @Override
    protected void onConnected() {
        // Updates restart 2000 ms after the connection returns, not at once.
        new Handler().postDelayed(() -> restartOrderUpdates(), 2000L);
        hideNoInternetMessage();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadState();
        }
    }

    public void onPanelIdle() {}

    public void disableActionButton() {
        if (actionButton != null) {
            actionButton.setEnabled(false);
        }
    }

    @Override
    public void setKeyboardPanMode() {
        Window window = getWindow();
        if (window != null) {
            // 32 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN. The window pans instead of
            // resizing when the keyboard opens.
            window.setSoftInputMode(32);
        }
    }

    @Override
    public void scheduleRefresh() {
        // The 100 ms delay gives the keyboard change time to apply before the refresh.
        new Handler().postDelayed(() -> refreshAfterKeyboard(), 100L);
    }

    @Override
    public void setKeyboardResizeMode() {
        Window window = getWindow();
        if (window != null) {
            // 16 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE. The window is resized to
            // fit above the keyboard.
            window.setSoftInputMode(16);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void updateStatus(OrderStatus status) {
        // The config flag chooses between the animated and the immediate status update.
        if (AppConfig.getInstance().isExtendedStatusEnabled()) {
            updateStatusAnimated(status);
        } else {
            updateStatusWithoutAnimation(status);
        }
    }

    public void showOrderedCrew() {
        refreshPanels();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && mapLayer != null && orderContentView != null) {
                AccelerationView.DisplayState displayState = chatView.getDisplayState();
                AccelerationView.DisplayState hidden = AccelerationView.DisplayState.HIDDEN;
                // The map becomes interactive and switches to crew markers only when chat and the
                // auxiliary view are hidden and no edit is running.
                if (displayState == hidden && auxiliaryView.getDisplayState() == hidden && !orderContentView.isEditing()) {
                    mapLayer.setMapUserInteractionEnabled(true);
                    boolean longPressEnabled = MapSettings.getInstance().isLongPressEnabled();
                    mapLayer.setLongPressable(longPressEnabled);
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                    mapView.refreshIfReady();
                } else {
                    // Applied later, when the covering panels are closed
                    markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
                }
            } else {
                // If any of the panels is missing, the type is stored instead of applied.
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // The secondary panel is closed once the order no longer requires it.
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                && !OrderProvider.getInstance().isSecondaryPanelRequired()) {
            showSecondaryPanel(false);
        }
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        // Content switches to the created-order state only after a crew is assigned.
        if (order != null && order.getAssignedCrew() != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderViewState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
            }
        }
    }
}
