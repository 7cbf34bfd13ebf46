package com.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import touch2.AnimationOrder;

import cancelreason.CancelReasonActions;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.BottomSheetView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.BottomFragment;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.PanelCallbacks;
import com.zenrenix.taxophone.view.view.select_crew.SwipePagerCallbacks;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import ri.v_2;

import alerts.AlertDialogs;

import app.payments.PaymentManager;

import maps.MapFactory;

import app.favorite.model.AnimatingContainerState;
import app.favorite.model.ListOrderState;

import flow.OrderFlowMode;
import animation.AnimationQueueRunner;
import logging.ErrorLogger;
import app.settings.CrewTypeRepository;
import config.AppConfig;
import requirements.RequirementsManager;
import debug.DebugSettings;
import chatpush.ChatPushState;

/**
 * Screen that drives crew selection and then shows the active order's status over a map. Most of
 * its interfaces are callbacks from its own child views and dialogs.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements BottomFragment.Listener, OrderContentView.OrderContentListener,
        AbstractMapView.MapViewListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        PanelCallbacks.PanelListener,
        PanelCallbacks.PanelAction,
        CardAuthDialog.CardAuthListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        ChatView.Listener,
        SwipePagerCallbacks.SwipeListener,
        CancelReasonActions,
        BlackBackgroundView.Listener,
        AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.SelectionListener, PinView.PinViewListener {

    /**
     * This flag is static, so it is shared by every instance of this screen and outlives any
     * single one. It is read together with the push-driven request in updateChatVisibility.
     */
    private static boolean chatOpenRequested;
    private int bottomHeight;
    private int blockedHeight;
    private int panelHeight;
    private InterceptableFrameLayout interceptLayerView;
    private DragTouchHandler dragTouchHandler;
    private ViewGroup bottomSheetContainer;
    private boolean shouldRecalculateCost;
    private OrderContentView orderContentView;
    private BottomFragment bottomFragment;
    private OrderStatusView crewInfoView;
    private ChatView chatView;
    private BlackBackgroundView auctionBackgroundView;
    private AuctionAmountView auctionAmountDialogView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private View overlayView;
    private BottomSheetView.State bottomSheetState;
    private ContainerDragAnimator containerDragAnimator;
    private FooterButtonView orderContentViewFooterButton;
    private ComplexAnimatorController complexAnimatorController;
    private AnimationQueueRunner animationQueueRunner;
    private ViewGroup rootLayout;
    private View accelerationOverlay;
    private boolean restoringState;
    private boolean bottomSheetDown;
    private OrderFlowMode orderFlowMode;
    private boolean shouldShowProcessingWindow;
    private final ui.a_2 disposables = new ui.a_2();
    private boolean containerAnimating = false;
    private boolean alertMustBeShown = false;
    private boolean statusShown = true;

    /**
     * Runs only while the bottom sheet container exists and is not GONE. When it is skipped, the
     * listener is never called, so callers must not depend on it to continue a flow.
     */
    private void animateCollapseBottomBlock(AnimationOrder order, PropertyAnimator.EndListener listener) {
        View view = bottomSheetContainer;
        if (view != null && view.getVisibility() != View.GONE) {
            Queue alphaQueue = complexAnimatorController.createEmptyQueue();
            Queue queue = complexAnimatorController.createQueue(order, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.run(queue, alphaQueue, listener);
        }
    }

    /**
     * When crew search is not allowed, no request is made and an empty info object is emitted
     * instead.
     */
    private ri.t_2 requestPreliminaryInfo() {
        if (isCrewSearchAllowed()) {
            return OrderFacade.getInstance().loadPreliminaryInfo(null);
        }
        return ri.t_2.q(new OrderPreliminaryInfo());
    }

    /**
     * With no active order the user is treated as the owner.
     */
    private boolean isCurrentUserOrderOwner() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order == null || order.isOrderOwner();
    }

    private void collapseContainer() {
        // onContainerCollapsed runs only after the collapse animation ends.
        containerDragAnimator.collapse(getAnimationOrder(null), () -> onContainerCollapsed());
    }

    private static v_2 requestOrderInfo(String orderId) {
        return OrderFacade.getInstance().loadOrderInfo(orderId);
    }

    private void hideOverlayOnSelection() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * No request is made when cards are off or the query is null or empty; an empty list is
     * emitted instead.
     */
    private ri.t_2 requestCards(String query) {
        if (PaymentManager.getInstance().isCardsEnabled() && query != null && !query.isEmpty()) {
            return PaymentManager.getInstance().loadCards(query, true);
        }
        return ri.t_2.q(new ArrayList<>());
    }

    /**
     * Crew reloads and order updates stop before resources are released.
     */
    private void stopUpdates() {
        stopCrewsReload();
        stopOrderUpdates();
        releaseResources();
    }

    /**
     * Skipped when the container is already in SELECTION, and then the listener never fires. Map
     * gestures stay off until onSelectionAnimationFinished turns them back on.
     */
    private void animateToSelection(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && mapTouchLayer != null && view.getAnimatingState() != AnimatingContainerState.SELECTION) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue alphaQueue = complexAnimatorController.createAlphaQueue(order, false, () -> hideOverlayOnSelection());
            Queue queue = complexAnimatorController.createQueue(order, ComplexAnimatorController.Animation.SELECT);
            animationQueueRunner.run(queue, alphaQueue, () -> onSelectionAnimationFinished(listener));
        }
    }

    public static void notifyPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
    }

    public static v_2 requestOrderInfoFor(String orderId) {
        return requestOrderInfo(orderId);
    }

    /**
     * These static accessors let other classes in the package read and write this screen's layout
     * and sheet fields.
     */
    static int getPanelHeight(SelectCrewActivity activity) {
        return activity.panelHeight;
    }

    private void animateAccelerateCollapse(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        Queue alphaQueue;
        // The fade-out is skipped while the user edits a field or views details, so those views
        // are not faded away under them. The main queue still runs either way.
        if (view != null && !view.isAnyEditActive() && !orderContentView.isDetailState()) {
            alphaQueue = complexAnimatorController.createAlphaQueue(order, false, () -> onAccelerateCollapseAlphaFinished());
        } else {
            alphaQueue = complexAnimatorController.createEmptyQueue();
        }
        Queue queue = complexAnimatorController.createQueue(order, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showTextInfoViews(),
                () -> hideAccelerationView());
        animationQueueRunner.run(queue, alphaQueue, listener);
    }

    /**
     * A positive cost is used as given. Zero or a negative value falls back to the preliminary
     * cost of the most-priority crew type. The result is 0.0 when either of those is unavailable.
     */
    private double resolveCost(double cost) {
        if (cost > 0.0) {
            return cost;
        }
        OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
        CrewType type = CrewTypeRepository.getInstance().getMostPrioritePass();
        if (info != null && type != null) {
            return info.getCostForCrewGroup(type).getCost();
        }
        return 0.0;
    }

    /**
     * All of these must hold: the intercept layer has layout params, the sheet is UP, and the
     * current height is below the maximum. With a max of 800 and a height of 800 the result is
     * false. Passing force ignores an animation already in progress.
     */
    private boolean canExpandContainer(boolean force) {
        int maxHeight = getMaxContainerHeight();
        View view = interceptLayerView;
        ViewGroup.LayoutParams layoutParams;
        if (view != null) {
            layoutParams = view.getLayoutParams();
        } else {
            layoutParams = null;
        }
        return layoutParams != null && (force || !containerAnimating) && bottomSheetState == BottomSheetView.State.UP
                && layoutParams.height < maxHeight;
    }

    private void restoreContainerState() {
        // A restored existing order always lands in STATUS, even if crew selection is still
        // active.
        if (OrderFacade.getInstance().isCrewSelectionActive() && orderFlowMode != OrderFlowMode.RESTORING_EXISTING_ORDER) {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAnimatingContainerState(AnimatingContainerState.SELECTION);
            }
        } else {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAnimatingContainerState(AnimatingContainerState.STATUS);
            }
        }
        updateFooterButton();
    }

    /**
     * The argument is ignored; it only lets this serve as a chain step.
     */
    private static v_2 requestOrderRefresh(Boolean value) {
        return OrderFacade.getInstance().refreshActiveOrder();
    }

    /**
     * The order matters here. The edit is cleared and the state is set first, then the crew or the
     * list is shown. The busy flag is released and map input restored after that, and the listener
     * runs last so it sees the finished state.
     */
    private void onSelectionAnimationFinished(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.clearEdit();
            orderContentView.setAnimatingContainerState(AnimatingContainerState.SELECTION);
        }
        if (OrderFacade.getInstance().isCrewSelected()) {
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.showSelectedCrew();
            }
            if (bottomFragment != null) {
                UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
                // The fragment is refreshed only when the uncreated order actually holds a
                // selected crew.
                if (order != null && order.getSelectedCrew() != null) {
                    bottomFragment.refresh();
                    bottomFragment.setCrewSelected(true);
                }
            }
        } else {
            BottomFragment fragment = bottomFragment;
            if (fragment != null) {
                fragment.setCrewSelected(false);
            }
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.showCrewsList();
                orderContentView.resetScroll();
            }
        }
        containerAnimating = false;
        MapViewTouchableLayer layer = mapTouchLayer;
        if (layer != null) {
            layer.setMapUserInteractionEnabled(true);
        }
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * A missing intent or URI is ignored. A load failure is only logged, and the subscription is
     * kept in disposables with the others.
     */
    private void handleOrderIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        ri.t_2 single = OrderFacade.getInstance().loadOrderByUri(data).D(qj.a_2.b()).u(ti.a_2.a());
        xi.e_2 onLoaded = value -> onOrderUriLoaded(this, (String) value);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        ui.b_2 disposable = single.B(onLoaded, error -> errorLogger.logError((Throwable) error));
        disposables.c(disposable);
    }

    /**
     * Skipped when the container is already in STATUS, and the listener is then not called. The
     * overlay fade is queued only while the overlay is still showing; otherwise an empty alpha
     * queue keeps both queues running together.
     */
    private void animateToStatus(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && overlayView != null && view.getAnimatingState() != AnimatingContainerState.STATUS) {
            Queue alphaQueue;
            if (overlayView.getVisibility() != View.GONE) {
                alphaQueue = complexAnimatorController.createAlphaQueue(order, false, () -> hideOverlayOnStatus());
            } else {
                alphaQueue = complexAnimatorController.createEmptyQueue();
            }
            Queue queue = complexAnimatorController.createQueue(order, ComplexAnimatorController.Animation.STATUS, () -> showTextInfo());
            animationQueueRunner.run(queue, alphaQueue, () -> onStatusAnimationFinished(listener));
        }
    }

    public static void notifyOrderReloadError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderReloadError(error);
    }

    static void setBlockedHeight(SelectCrewActivity activity, int height) {
        activity.blockedHeight = height;
    }

    /**
     * Needs the content view, the footer button and the map layer. The footer is hidden and map
     * gestures are blocked before the queue starts. Both happen synchronously, so a tap cannot
     * land mid-animation.
     */
    private void animateCollapse(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && orderContentViewFooterButton != null && mapTouchLayer != null
                && view.getAnimatingState() != AnimatingContainerState.COLLAPSED) {
            orderContentViewFooterButton.setVisibility(View.GONE);
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue alphaQueue = complexAnimatorController.createAlphaQueue(getAnimationOrder(null), false, () -> onCollapseAlphaFinished());
            Queue queue = complexAnimatorController.createQueue(getAnimationOrder(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.run(queue, alphaQueue, () -> onCollapseFinished(listener));
        }
    }

    private PropertyAnimator.EndListener createCollapseCallback(Runnable runnable) {
        return () -> runAfterCollapse(runnable);
    }

    private boolean isSheetMoving() {
        BottomSheetView.State state = bottomSheetState;
        return state != null && (state == BottomSheetView.State.DOWN
                || state == BottomSheetView.State.UP);
    }

    private void restoreContainer() {
        // The container state and footer are reapplied after the restore animation ends.
        containerDragAnimator.restore(getAnimationOrder(null), () -> restoreContainerState());
    }

    /**
     * The agreement loading indicator is cleared whether or not the bitmap arrived.
     */
    private void onAgreementLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            com.zenrenix.taxophone.ui.agreement.AgreementActivity.start(this);
        } else {
            showError(com.zenrenix.taxophone.R.string.download_agreement_error);
        }
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setAgreementLoading(false);
        }
    }

    private void hideOverlayOnStatus() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void hideMap() {
        AbstractMapView view = mapView;
        if (view != null) {
            view.setMapVisible(false);
        }
    }

    private void dispatchTouchToRoot(MotionEvent event) {
        ViewGroup layout = rootLayout;
        if (layout != null) {
            layout.dispatchTouchEvent(event);
        }
    }

    static void setBottomSheetState(SelectCrewActivity activity, BottomSheetView.State state) {
        activity.bottomSheetState = state;
    }

    /**
     * With an active order, the dispatcher call is hidden once the assigned crew has a driver
     * name. Without an order, the call-hidden-without-order setting also applies.
     */
    private boolean shouldShowDispatcherCall() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            boolean dispatcherCallDisabled = AppConfig.getInstance().isDispatcherCallDisabled();
            boolean callBackDisabled = AppConfig.getInstance().isCallBackDisabled();
            boolean hasDriverName = assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName());
            return !dispatcherCallDisabled && !callBackDisabled && !hasDriverName;
        }
        boolean dispatcherCallDisabled = AppConfig.getInstance().isDispatcherCallDisabled();
        boolean callBackDisabled = AppConfig.getInstance().isCallBackDisabled();
        boolean callHiddenWithoutOrder = AppConfig.getInstance().isCallHiddenWithoutOrder();
        return !dispatcherCallDisabled && !callBackDisabled && !callHiddenWithoutOrder;
    }

    private PropertyAnimator.EndListener createExpandCallback(Runnable runnable) {
        return () -> runAfterExpand(runnable);
    }

    /**
     * Same delegation as the other touch handlers. dragTouchHandler must already be set. Returning
     * false leaves the event unconsumed, so the touched view still handles it.
     */
    private boolean handleChatTouch(View view, MotionEvent event) {
        DragTouchHandler handler = dragTouchHandler;
        AuctionAmountView amountView = auctionAmountDialogView;
        BlackBackgroundView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderFacade.getInstance().getAssignedCrewInfo());
            chatView.refresh();
        }
    }

    /**
     * An unauthorized error goes to the authorization flow without clearing the loading indicator;
     * every error is logged.
     */
    private void onAgreementLoadError(Throwable error) {
        if (error instanceof com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException) {
            onAuthorizationError();
        } else {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAgreementLoading(false);
            }
            showError(com.zenrenix.taxophone.R.string.download_agreement_error);
        }
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Running animations are cancelled first so that a pending fade cannot undo the visibility and
     * alpha set here.
     */
    private void showTextInfo() {
        OrderContentView view = orderContentView;
        if (view != null) {
            try {
                AnimationUtils.cancelAnimations(view.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException e) {}
        }
    }

    /**
     * Order state, requirements, payment and chat data are cleared before the finish screen
     * starts. This screen then finishes, and resources are released last.
     */
    private void completeOrder() {
        clearDialogListener();
        OrderFacade.getInstance().clearActiveOrder();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearUncreatedOrder();
        OrderFacade.getInstance().clearPreliminaryInfo();
        OrderFacade.getInstance().clearChatMessages();
        unsubscribeFromOrder();
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setOrderState(null);
        }
        PaymentManager.getInstance().clearOrderPayment();
        FinishOrderActivity.start(this);
        cancelOrderNotifications();
        finish();
        releaseResources();
    }

    /**
     * The recalculate flag is cleared before the request is built, so only the next call
     * recalculates. Later calls reuse the stored preliminary info, or an empty one when none is
     * stored.
     */
    private ri.f_2 observePreliminaryInfo() {
        if (shouldRecalculateCost) {
            shouldRecalculateCost = false;
            OrderFacade orderFacade = OrderFacade.getInstance();
            return orderFacade.calculatePreliminaryInfo(orderFacade.getOrderRequest()).E();
        }
        if (OrderFacade.getInstance().getPreliminaryInfo() != null) {
            return ri.f_2.X(OrderFacade.getInstance().getPreliminaryInfo());
        }
        return ri.f_2.X(new OrderPreliminaryInfo());
    }

    static void setBottomSheetDown(SelectCrewActivity activity, boolean bottomSheetDown) {
        activity.bottomSheetDown = bottomSheetDown;
    }

    /**
     * Nothing is attached if the factory returns null or the touch layer is missing. A bottom
     * block shorter than 100 px uses the default padding: 60 gives the default, while 240 gives
     * 240.
     */
    private void initMap() {
        AbstractMapView createdMapView = new MapFactory().create(this, this);
        mapView = createdMapView;
        if (createdMapView != null && mapTouchLayer != null) {
            attachMapView(com.zenrenix.taxophone.R.id.select_crew_activity_map_container, createdMapView);
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = DebugSettings.getInstance().isMapLongPressEnabled();
            mapTouchLayer.setLongPressable(longPressable);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (shouldUpdateMapPadding()) {
                int blockHeight = getBottomBlockHeight();
                int padding = blockHeight < 100 ? getDefaultBottomPadding() : blockHeight;
                mapView.setBottomPadding(padding);
            }
        }
    }

    /**
     * Returns 0 when the order has no chat. The local view count is preferred, and the stored
     * count is used only when that count is 0 and onlyLocal is false.
     */
    private int countUnreadMessages(boolean onlyLocal) {
        boolean hasChat = OrderFacade.getInstance().hasChat();
        int count = 0;
        if (hasChat) {
            ChatView view = chatView;
            if (view != null) {
                count = view.getUnreadCount();
            }
            if (count == 0 && !onlyLocal) {
                count = OrderFacade.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    /**
     * Returns false so the order view still receives the touch after the drag handler sees it.
     */
    private boolean handleOrderTouch(View view, MotionEvent event) {
        DragTouchHandler handler = dragTouchHandler;
        AuctionAmountView amountView = auctionAmountDialogView;
        BlackBackgroundView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }

    private void showOrderMessage(String message) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.showMessage(message);
        }
    }

    private void onPaymentsLoaded(List payments) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.refreshPayments();
        }
    }

    /**
     * statusShown and the panel refresh are updated even when the content view is gone.
     */
    private void onStatusAnimationFinished(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null) {
            try {
                view.clearEdit();
                orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
                orderContentView.showStatus();
                containerAnimating = false;
                if (listener != null) {
                    listener.onEnd();
                }
                if (mapView != null && shouldUpdateMapPadding()) {
                    mapView.setBottomPadding(getStatusBottomPadding());
                }
            } catch (NullPointerException e) {}
        }
        statusShown = true;
        refreshBottomPanels();
    }

    /**
     * An open request, from the static flag or from a push, wins and returns early; the pending
     * push chat is cleared before the chat is shown. Hiding checks only the static flag.
     */
    private void updateChatVisibility() {
        if ((chatOpenRequested || ChatPushState.getInstance().isChatOpenRequested()) && OrderFacade.getInstance().hasChat()) {
            ChatView view = chatView;
            if (view != null && view.getDisplayState() != AccelerationView.DisplayState.VISIBLE && canShowChat()) {
                ChatPushState.getInstance().setPendingChat(null);
                showChat();
                return;
            }
        }
        if (!chatOpenRequested) {
            ChatView view = chatView;
            if (view != null && view.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideChat();
            }
        }
    }

    /**
     * The call buttons are locked only while a callback is between 1 and 59 seconds away. For
     * example, 30 locks them and schedules the driver callback, while null, 0 or 60 unlock them.
     */
    private void updateCallButtons() {
        Long remainingSeconds = getCallBackRemainingSeconds();
        if (remainingSeconds != null && remainingSeconds > 0L && remainingSeconds < 60L) {
            OrderStatusView statusView = crewInfoView;
            if (statusView != null) {
                statusView.disableCallButtons();
            }
            ChatView view = chatView;
            if (view != null) {
                view.setActionState(false);
            }
            scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
        } else {
            OrderStatusView statusView = crewInfoView;
            if (statusView != null) {
                statusView.enableCallButtons();
            }
            ChatView view = chatView;
            if (view != null) {
                view.setActionState(true);
            }
        }
    }

    public static void notifyOrderStateError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderStateError(error);
    }

    public static boolean checkOrderStateError(SelectCrewActivity activity, Throwable error) {
        return isOrderStateErrorHandled(activity, error);
    }

    public static void notifyCrewsLoadError(SelectCrewActivity activity, Throwable error) {
        activity.onCrewsLoadError(error);
    }

    public static boolean checkCrewsLoadError(SelectCrewActivity activity, Throwable error) {
        return isCrewsLoadErrorHandled(activity, error);
    }

    static void setBottomHeight(SelectCrewActivity activity, int height) {
        activity.bottomHeight = height;
    }

    /**
     * orderFlowMode must be non-null here whenever the content view exists, because equals is
     * called on it. The overlay is shown fully opaque only for a new order whose container is
     * EXPANDED.
     */
    private void initOrderDetails() {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setListener(this);
            orderContentView.inflateViews();
        }
        updatePlaceholders();
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            InterceptableFrameLayout layout = interceptLayerView;
            if (layout != null) {
                addViewToGroup(layout, contentView);
            }
        }
        // The content view is added to the intercept layer before a state is chosen, so refresh
        // runs on an attached view.
        if (orderContentView != null && orderFlowMode.equals(OrderFlowMode.RESTORING_EXISTING_ORDER)) {
            updateOrderPanels();
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        } else if (orderContentView != null && orderFlowMode.equals(OrderFlowMode.CREATING_AUTO_SEARCH_ORDER)) {
            updateBottomPanel();
            orderContentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        } else if (orderContentView != null && orderFlowMode.equals(OrderFlowMode.CREATING_NEW_ORDER)) {
            updateBottomPanel();
            orderContentView.setOrderState(ListOrderState.SELECTING_AVAILABLE_CREW);
            if (overlayView != null && orderContentView.getAnimatingState().equals(AnimatingContainerState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0F);
            }
            logSelectCrewOpen();
            orderContentView.refresh();
        }
    }

    /**
     * The processing dialog is dismissed by its fragment tag only when it is not meant to stay
     * shown.
     */
    private void dismissProcessingDialog() {
        if (!shouldShowProcessingWindow) {
            AlertDialogs.dismiss(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    /**
     * Returns false so the menu view still receives the touch after the drag handler sees it.
     */
    private boolean handleMenuTouch(View view, MotionEvent event) {
        DragTouchHandler handler = dragTouchHandler;
        AuctionAmountView amountView = auctionAmountDialogView;
        BlackBackgroundView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }
}
