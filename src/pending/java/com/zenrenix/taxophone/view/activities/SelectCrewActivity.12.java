package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import touch2.AnimationOrder;

import app.auth.AuthManager;
import cancelreason.CancelReasonActions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SlidingPanel;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionCrewsView;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryPanelView;
import com.zenrenix.taxophone.view.view.select_crew.BottomButtonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.util.List;

import crews.CrewRepository;
import app.settings.CrewTypeRepository;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import imagecache.ImageCache;

import logging.ErrorLogger;

import map.CrewsOnMapSettings;

import modes.OrderOpenMode;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import requirements.RequirementsManager;

import app.favorite.model.AnimatingContainerState;
import states.CrewState;

import time.TimeProvider;

public class SelectCrewActivity extends OrdersCounterActivity implements BottomButtonsView.Listener, OrderContentView.OrderContentListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        SecondaryPanelView.StateListener, SecondaryPanelView.ActionListener, CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, ChatView.Listener,
        AuxiliaryPanelView.Listener, CancelReasonActions,
        AuctionCrewsView.Listener, AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinListener {
    private ViewGroup mainContainer;
    private ViewGroup contentContainer;
    private InterceptableFrameLayout interceptLayout;
    private OrderContentView orderContentView;
    private View alertContainer;
    private OrderStatusView crewListView;
    private PinView pinView;
    private ProgressBar progressBar;
    private ProgressBar assignedCrewProgress;
    private SecondaryPanelView secondaryPanel;
    private AuctionCrewsView auctionView;
    private AccelerationView accelerationView;
    private AuxiliaryPanelView auxiliaryView;
    private ChatView chatView;
    private View overlayView;
    private BottomButtonsView bottomFragment;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private ImageView combinedOrderIcon;
    private ui.b_2 availabilitySubscription;
    private ui.b_2 orderSubscription;
    private final ui.a_2 disposables = new ui.a_2();
    private OrderOpenMode orderMode;
    private boolean isDriverVisible;
    private boolean mapReady;
    private boolean autoZoom = true;
    private ContainerDragAnimator containerAnimator;
    private SlidingPanel.Direction sheetState;
    private int pendingCrewCount;
    private float startTouchY;
    private float dragOffset;
    private boolean bottomSheetLocked;
    private boolean awaitingLayout;
    private int bottomPanelHeight;
    private int contentHeight;
    private boolean isCrewListLoaded;
    private boolean hasInitialized;
    private boolean isChatOpened;
    private boolean animating = false;
    private boolean isFirstRestore = true;
    private boolean animationIdle = true;
    private boolean isTransitionRunning;
    private boolean auctionPending;
    private CrewState currentCrewState;
    private CrewState previousCrewState;

    private void showContentContainer() {
        ViewGroup container = contentContainer;

        if (container != null) {
            int tagHeight = containerAnimator.getTagHeight(container);

            // A tag height of 0 or less means there is nothing to restore, so the container is
            // left as it is.
            if (tagHeight > 0) {
                // Alpha is forced to 1 before the views become visible, so they never appear at a
                // leftover alpha.
                contentContainer.setAlpha(1.0F);

                View statusView = crewListView;
                if (statusView != null) {
                    statusView.setAlpha(1.0F);
                }

                ViewLayoutUtils.setViewHeight(contentContainer, tagHeight);

                contentContainer.setVisibility(View.VISIBLE);

                View visibleStatusView = crewListView;
                if (visibleStatusView != null) {
                    visibleStatusView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void startOrderCreation() {
        ui.b_2 subscription = this.orderSubscription;

        // An active subscription is already following the order
        if (subscription != null && !subscription.j()) {
            return;
        }

        AbstractMapView map = mapView;
        // The camera is reset only once the map reports ready.
        if (map != null && mapReady) {
            map.resetCamera();
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();

        // The chain goes: order id, order stream, order updates, preliminary info, a relevance
        // filter, then the time zone. The handle is kept in the field the guard above checks, and
        // also added to the shared container.
        ui.b_2 disposable = this.orderSubscription = getCurrentOrderInfo()
                .H(orderId -> loadOrderStreamFor(this, orderFacade, (Long) orderId)).t0(qj.a_2.b()).a0(ti.a_2.a())
                .w(order -> onOrderUpdated(this, orderFacade, (CreatedOrder) order))
                .H(order -> loadPreliminaryInfo(this, (CreatedOrder) order)).t0(qj.a_2.b()).a0(qj.a_2.b())
                .E(info -> isPreliminaryInfoRelevant(this, (OrderPreliminaryInfo) info))
                .O(info -> loadTimeZone(timeProvider, (OrderPreliminaryInfo) info))
                .p0(zone -> onTimeZoneLoaded((TaxophoneTimeZone) zone),
                        error -> onOrderUpdateError(this, (Throwable) error));

        disposables.c(disposable);
    }

    public static void onCostLoaded(SelectCrewActivity selectCrewActivity, Double cost) {
        selectCrewActivity.updateCostDisplay(cost);
    }

    public static void onStatusError(SelectCrewActivity selectCrewActivity, OrderStatusView.ErrorHandler handler, Throwable error) {
        selectCrewActivity.handleErrorCallback(handler, error);
    }

    public static boolean isLaunchError(SelectCrewActivity selectCrewActivity, Throwable error) {
        return checkLaunchError(selectCrewActivity, error);
    }

    private void updateSheetPosition() {
        // Combined-order info needs an idle animation, a combinable order and a cost above zero.
        // Otherwise the bottom buttons are reset.
        if (animationIdle && canCombineOrders() && getOrderCost() > 0.0) {
            showCombinedOrderInfo();
        } else {
            resetBottomButtons();
        }
    }

    private void loadPaymentState() {

        ri.b_2 completable = PaymentManager.getInstance()
                .refreshPaymentMethods().E(qj.a_2.b()).v(ti.a_2.a());

        xi.a_2 completeAction = () -> onPaymentStateLoaded();

        ui.b_2 disposable = completable.C(completeAction, ErrorLogger.getInstance()::log);

        disposables.c(disposable);

    }

    private boolean isCollapsible(boolean includeScrolling) {

        if ( orderContentView != null && interceptLayout != null) {

            int collapsedHeight;

            // With a pending crew the collapsed height is one item row; otherwise it is the info
            // text.
            if (OrderFacade.getInstance().getPendingCrew() != null) {
                collapsedHeight = orderContentView.getItemHeight();
            } else {
                collapsedHeight = orderContentView.getInfoTextHeight();
            }

            ViewGroup.LayoutParams layoutParams = interceptLayout.getLayoutParams();

            // Collapsible only when the sheet direction is DOWN and the drag layout is taller than
            // its collapsed height. A running animation blocks this unless includeScrolling is
            // set.
            return (includeScrolling || !animating) && (sheetState == SlidingPanel.Direction.DOWN) && layoutParams.height > collapsedHeight;
        } else {
            return false;
        }
    }

    private void hideOrderView(Boolean shouldHide) {

        if (crewListView != null && shouldHide) {

            crewListView.hideClientComing(false);
            crewListView.notifyOrderRead();
        }
    }

    private void showCrewPhoto(String photoLink) {

        // A null or empty link reports an error and hides the loading views.
        if (photoLink == null || photoLink.isEmpty()) {

            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();

        } else {

            if ( photoLink.equals("No photo")){
                onError(R.string.crew_state_image_no_photo_msg);
                hideLoadingViews();
            }

            PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

            Bitmap photoBitmap = ImageCache.getInstance().get(photoLink);

            updateImageContainer(BitmapUtils.getAverageColor(photoBitmap, 1));

            showZoomedImage(photoBitmap);
        }
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        // The response is stored first. Then the creation state is read, and the creating flag is
        // cleared before the state is handed on.
        OrderFacade.getInstance().setCreatingResponse(response);

        OrderCreationState data = OrderFacade.getInstance().getCreationState();
        OrderFacade.getInstance().setCreating(false);

        handleCrewInfo(data);
    }

    private void expandOrderContent() {

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
            orderContentView.applyExpandedState();
        }

        // Map interaction comes back only after the expanded state has been applied.
        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomFragment != null) {
            bottomFragment.setSelectionMode(false);
        }
    }

    private void refreshOrderState() {

        if (OrderFacade.getInstance().hasPenalty())
            showPenaltySnackbar();

        OrderFacade orderFacade = OrderFacade.getInstance();

        CrewRepository.getInstance().setCrewGroupId(orderFacade.getCrewGroupId());

        startOrderCreation();

        RequirementsManager.getInstance().refresh();

        // Each refresh starts with the driver hidden and the chat marked closed.
        isDriverVisible = false;

        if (crewListView != null) {

            boolean isCrewAssigned = OrderFacade.getInstance().isCrewAssigned();

            crewListView.updateForCreatedOrder(hasStateChanged(), isCrewAssigned);
        }

        isChatOpened = false;

        resetMapForDeparture();

        // Layout listeners are set up again only when the crew state actually changed.
        if (!currentCrewState.equals(previousCrewState)) {
            isTransitionRunning = false;
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            orderContentView.refreshOrderInfo();
        }

        stopAutoSearch();
    }

    private void adjustSheetHeight() {

        int tagHeight = containerAnimator.getTagHeight(contentContainer);

        // Nothing is resized until the container has a positive tag height.
        if (tagHeight <= 0) return;

        if (interceptLayout != null) {
            int parentHeight = interceptLayout.getMeasuredHeight();

            // A parent that has not been measured yet reports 0, so it is skipped. Example: a
            // parent of 1800 and a tag of 400 set the layout to 1400.
            if (parentHeight > 0) {
                int newHeight = parentHeight - tagHeight;
                ViewLayoutUtils.setViewHeight(interceptLayout, newHeight);
            }
        }
    }

    private void startCrewTracking() {

        // Crew tracking starts only for an authorized user with crews-on-map enabled.
        if (!AuthManager.getInstance().isAuthorized()) return;

        CrewsOnMapSettings crewsOnMapSettings = CrewsOnMapSettings.getInstance();

        if (!crewsOnMapSettings.isEnabled()) return;

        // The null check keeps a second tracking stream from being started while the field holds
        // one.
        if (availabilitySubscription == null) {

            ui.b_2 disposable = availabilitySubscription = crewsOnMapSettings.getPositionUpdates().p()
                    .E(qj.a_2.b())
                    .f(crewsOnMapSettings.getCrewsTransformer())
                    .l0(positions -> loadAvailableCrews(this, (ri.f_2) positions))
                    .t0(qj.a_2.b())
                    .a0(ti.a_2.a())
                    .p0(
                            crewList -> onAvailableCrewsLoaded(this, (List) crewList),
                            error -> onAvailableCrewsError(this, (Throwable) error)
                    );
            disposables.c(disposable);
        }
    }

    public static void onCrewsLoaded(SelectCrewActivity selectCrewActivity, List crewList) {
        selectCrewActivity.onCrewListUpdated(crewList);
    }

    public static void onPreliminaryInfoLoaded(SelectCrewActivity selectCrewActivity, OrderPreliminaryInfo info) {
        selectCrewActivity.refreshPreliminaryInfo(info);
    }

    private void updateCombinedOrder() {

        OrderFacade orderFacade = OrderFacade.getInstance();

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        // The combined flag is reset whenever an animation is running, there is no order, the
        // order can't be combined, or its state is null or "finished".
        boolean shouldResetLayout = !animationIdle || createdOrder == null || !createdOrder.isCanBeCombined() || createdOrder.getState() == null || createdOrder.getState().equals("finished");

        if (shouldResetLayout) {
            orderFacade.resetCombined();
        } else {
            // The callbacks fire only when the order's membership and the facade flag disagree.
            // Repeated calls with the same state change nothing.
            if (createdOrder.isPartOfCombined() && !orderFacade.isCombined()) {
                orderFacade.setCombined(true);
                onOrderCombined(createdOrder.getOrderId(), createdOrder.isCanBeCombined(), createdOrder.isPartOfCombined());
            } else if (!createdOrder.isPartOfCombined() && orderFacade.isCombined()) {
                orderFacade.setCombined(false);
                onOrderSeparated(createdOrder.getOrderId(), createdOrder.isCanBeCombined(), createdOrder.isPartOfCombined());
            }
        }
    }

    private AnimationOrder createTouchState(MotionEvent event) {
        OrderFacade orderFacade = OrderFacade.getInstance();

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        AnimationOrder animationData = new AnimationOrder();

        // Any failure while filling the snapshot is logged and swallowed. The caller still gets
        // the object, with the fields set before the failure kept and the rest left at their
        // defaults.
        try {
            animationData.rootView = rootLayout;

            animationData.mainContainer = mainContainer;
            animationData.dragLayout = interceptLayout;
            animationData.contentContainer = contentContainer;
            animationData.overlayView = overlayView;
            animationData.motionEvent = event;

            animationData.orderContentView = orderContentView;
            animationData.orderStatusView = crewListView;
            animationData.hasCreatedOrder = createdOrder != null;

            // While waiting for crew confirmation, the sheet animates as if no crew were selected,
            // whatever the facade reports.
            if (isWaitingCrewConfirmation()) {
                animationData.hasSelectedCrew = false;
            } else {
                animationData.hasSelectedCrew = orderFacade.isCrewSelected() || (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null);
            }

            // Only one view gets the alpha animation. The first visible one wins, in this order:
            // acceleration, secondary panel, auction, then the order content view's own choice.
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationData.alphaAnimatedView = accelerationView;
            } else if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationData.alphaAnimatedView = secondaryPanel;
            } else if (auctionView != null && auctionView.isDisplayed()) {
                animationData.alphaAnimatedView = auctionView;
            } else if (orderContentView != null) {
                animationData.alphaAnimatedView = orderContentView.getViewToAlphaAnimation();
            }

            // The state is forced to "new" while waiting for crew confirmation. Otherwise it is
            // null when the chat is open or there is no created order.
            if (isWaitingCrewConfirmation()) {
                animationData.orderState = "new";
            } else {
                animationData.orderState = (!isChatOpened && createdOrder != null) ? createdOrder.getState() : null;
            }

            animationData.bottomPanelHeight = bottomPanelHeight;
            animationData.contentHeight = contentHeight;
            animationData.containerHeight = ViewLayoutUtils.measureHeight(contentContainer);

            animationData.orderAccepted = orderFacade.isOrderAccepted();
            animationData.hasBottomCorner = orderContentView != null && orderContentView.hasBottomCorner();
            animationData.showCrewNotice = shouldShowCrewNotice();

            animationData.hasActiveTrip = orderFacade.hasActiveTrip();
            animationData.isPriorOrder = createdOrder != null && createdOrder.isPrior();
            animationData.screenHeight = ScreenUtils.getScreenHeight();

            if (pendingCrewCount == 0) {
                // Computed once and then cached: zero means not yet measured. Example: a 2400 px
                // screen with an 80 px status bar gives 2320, which is reused on every later
                // touch.
                pendingCrewCount = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this);
            }

            animationData.usableHeight = pendingCrewCount;

        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }

        return animationData;
    }

    private boolean isAnyChatVisible() {
        return (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) ||
                (auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.VISIBLE);
    }

    private void onGoClick(View view) {
        enableGeocodeFromCurrentPosition();
    }

    private void showCancelError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideLoadingViews();

        ErrorLogger.getInstance().log(throwable);
    }

    private void exitToMain() {

        // The pending order and dialog listener are dropped before leaving. When buses are
        // selected, offline mode is turned off and crew types are applied before the main screen
        // opens and this activity finishes.
        OrderFacade.getInstance().setPendingOrder(null);

        clearDialogListener();

        if (CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().setOfflineMode(false);
            CrewTypeRepository.getInstance().applyCrewTypes();
        }

        MainActivity.launch(this);

        finish();
    }

    private void showOrderExpanded() {

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        if (interceptLayout != null && secondaryPanel != null) {
            replaceViewInGroup(interceptLayout, secondaryPanel);
        }

        onPanelAttached();
    }

    private void refreshScreen() {

        cancelPendingRequest();

        RequirementsManager.getInstance().refresh();

        // The sheet animates to the status view only when it is not already STATUS or MAXIMIZED.
        // The secondary panel and chat must also be hidden, with no cancel dialog or editing open.
        if (orderContentView != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

            if (secondaryPanel != null && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    if (!orderContentView.isCancelDialogShown() && !orderContentView.isEditingShown()) {
                        if (secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                            setSecondaryPanelVisible(false);
                        } else {
                            animateToStatus(createTouchState(null), () -> checkCrewAvailability());
                        }
                    }
                }
            }
        }

        if (crewListView != null) {
            crewListView.updateForActiveOrder(hasStateChanged());
        }

        if (!currentCrewState.equals(previousCrewState)) {
            isTransitionRunning = false;
        }

        if (orderContentView != null) {
            orderContentView.refreshOrderInfo();
        }

        refreshLayoutState();

        if (OrderFacade.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);

            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getCreatedOrder());
            }
        }

        // Any pending auction is cleared once the active order is shown.
        auctionPending = false;

        // The crew-on-the-way event is sent at most once per activity instance.
        if (!hasInitialized) {
            hasInitialized = true;
            sendCrewOnTheWayEvent();
        }

        stopAutoSearch();
    }

    private void updateBottomPanel() {
        // While searching with no crews available, the search panel wins. An auction panel already
        // on screen stays. Otherwise the search panel is shown when auctions are off for both the
        // repository and the order, and the full order panel is shown when either has them on.
        if (isSearching() && !hasAvailableCrews()) {

            if (shouldShowAuctionPanel()) {
                setLoadingVisible(true);
            }

            showCrewSearchPanel();
        } else if (!CrewRepository.getInstance().isAuctionEnabled() && !OrderFacade.getInstance().isAuctionOrder()) {
            if (auctionView != null && auctionView.isDisplayed()) {
                showAuctionPanel();
            } else {
                showCrewSearchPanel();
            }
        } else {
            if (auctionView != null && auctionView.isDisplayed()) {
                showAuctionPanel();
            } else {
                showFullOrderPanel();
            }
        }
    }

    public static boolean isOrderError(SelectCrewActivity selectCrewActivity, Throwable error) {
        return hasOrderError(selectCrewActivity, error);
    }

    private ri.b_2 getPaymentCompletable() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Missing payment options count as having no Google Pay transaction.
        GpayTransaction gpayTransaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;

        // A transaction is requested only when Google Pay is selected and none is held yet.
        if (paymentManager.isGooglePaySelected() && gpayTransaction == null) {
            return paymentManager.requestGooglePayTransaction()
                    .p();
        } else {
            return ri.b_2.h();
        }
    }

    private String getDriverPhoneNumber() {
        CrewInfo assignedCrew = findAssignedCrew();

        // Null when no crew is assigned.
        if (assignedCrew == null) return null;

        return assignedCrew.getDriverPhone();
    }

    private boolean isTouchNearStart(float x, float y) {
        // -1 on either coordinate means no touch start is recorded, so nothing counts as near. The
        // start Y is compared with y and the drag offset with x.
        if ( startTouchY == -1 || dragOffset == -1 ) return false;

        float threshold = 30f;

        float distanceY = Math.abs(startTouchY - y);
        float distanceX = Math.abs(dragOffset - x);

        // Both axes must be strictly under 30 px. Example: a start of (100, 500) and a touch at
        // (120, 525) is near, but a touch at (100, 530) is not.
        return distanceY < threshold && distanceX < threshold;
    }

    private void onCloseClick(View view) {
        hideLoadingViews();
    }

    private void maximizeOrderContent() {

        // All four views are needed; if any is missing, nothing changes.
        if (orderContentView == null || auctionView == null || overlayView == null || crewListView == null) return;

        overlayView.setVisibility(View.GONE);

        hideTimerViews();

        orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);

        resetOverlayBackgrounds();

        replaceViewInGroup(interceptLayout, auctionView);

        logAuctionDriverListOpen();

        if (crewListView != null) {
            crewListView.updateForAuction(hasStateChanged());
        }
    }

    private static void emptyAction() {

    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void restoreOrderState() {

        autoZoom = false;

        hideTimerViews();

        OrderFacade orderFacade = OrderFacade.getInstance();

        // A pending crew becomes the current crew only when no auction is pending.
        if (orderFacade.getPendingCrew() != null && !auctionPending) {
            orderFacade.setCurrentCrew(orderFacade.getPendingCrew());
            removeCrewFromList();
        }

        if (!auctionPending) {
            if (!orderFacade.isOrderAccepted() && orderMode == OrderOpenMode.RESTORING_EXISTING_ORDER) {
                if (crewListView != null) {
                    crewListView.showRestoredOrder();
                }
            } else {
                if (crewListView != null) {
                    crewListView.updateForSelection(hasStateChanged());
                }
            }
        }

        RequirementsManager.getInstance().refresh();

        cancelPendingRequest();

        loadCrewInfo();

        // Reacts only to the change into CREW_UNAVAILABLE. The first restore of an existing order
        // finishes at once, without the selection animation.
        if (previousCrewState != CrewState.CREW_UNAVAILABLE && currentCrewState == CrewState.CREW_UNAVAILABLE) {
            if (isFirstRestore && orderMode == OrderOpenMode.RESTORING_EXISTING_ORDER) {
                isFirstRestore = false;
                createSelectionEndListener().onFinished();
            } else {
                if (orderContentView != null && orderContentView.isCrewListAvailable() && !CrewRepository.getInstance().isAutoSelectEnabled()) {
                    orderContentView.hideCrewList();
                }

                animateToSelection(createTouchState(null), createSelectionEndListener());
            }
        }

        if (bottomFragment != null && orderContentView != null) {
            // Selection mode stays on only with a pending crew while the content is in the
            // SELECTION state.
            bottomFragment.setSelectionMode(OrderFacade.getInstance().getPendingCrew() != null && orderContentView.getAnimatingState() == AnimatingContainerState.SELECTION);
        }

        stopAutoSearch();
    }

    private void updateOrderPanels() {

        if (isSearching()) {

            showCrewSearchPanel();

        } else if (orderContentView.isCrewListAvailable() && !CrewRepository.getInstance().isAutoSelectEnabled()) {

            orderContentView.showCrewList();
        }

        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null && createdOrder.getState() != null) {
            // Once the order has left "new" and no confirmation is awaited, the assigned crew
            // panel is shown unless a search is running.
            if (!createdOrder.getState().equals("new") && !isWaitingCrewConfirmation()) {

                // During a search, an expanded content view is reset and collapsed rather than
                // replaced.
                if (isSearching()) {
                    if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {

                        orderContentView.resetContentState();

                        orderContentView.setExpanded(false);
                    }
                } else {
                    showAssignedCrewPanel();
                }

            } else if (OrderFacade.getInstance().isCrewAssigned()) {
                showAssignedCrewPanel();
            } else if (auctionView.isDisplayed()) {
                showAuctionPanel();
            } else if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED && isSearching()) {
                orderContentView.resetContentState();
                orderContentView.setExpanded(false);
            } else {
                showFullOrderPanel();
            }
        }
    }

    /**
     * Called from the order stream in startOrderCreation for each order id.
     */
    public static hm.a_2 loadOrderStreamFor(SelectCrewActivity selectCrewActivity, OrderFacade orderFacade, Long orderId) {
        return selectCrewActivity.loadOrderStream(orderFacade, orderId);
    }

    static ViewGroup getContainerView(SelectCrewActivity selectCrewActivity) {
        return selectCrewActivity.contentContainer;
    }

    private void clearOrderData() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null) {
            // All three payment records for the order are cleared. Nothing happens when there is
            // no created order.
            PaymentManager.getInstance().clearPendingPayment(createdOrder.getOrderId());
            PaymentManager.getInstance().clearPaymentResult(createdOrder.getOrderId());
            PaymentManager.getInstance().clearOrderPayment(createdOrder.getOrderId());
        }
    }

    private int computeBottomOffset() {
        // Returns 0 when any of the three views is missing.
        if (crewListView == null || bottomFragment == null || orderContentView == null) {
            return 0;
        }

        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int rimDimension = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerDimension = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The status view's height is used only while it is attached to the window. Before that,
        // the bottom buttons' height stands in.
        int height = crewListView.isAttachedToWindow() ? crewListView.getHeight() : bottomFragment.getHeight();
        // Example: root 2000, rim 56, corner 16 and panel 300 give 1628. With a bottom corner, the
        // corner is added back, giving 1644.
        int slidingPixels = rootLayout.getMeasuredHeight() - rimDimension - cornerDimension - height;

        if (orderContentView.hasBottomCorner()) {
            return slidingPixels + cornerDimension;
        }

        return slidingPixels;
    }
}
