package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import cancelreason.CancelReasonActions;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import com.zenrenix.taxophone.view.view.select_crew.BottomFragment;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.util.List;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import app.payments.PaymentManager;

import app.client.ClientInfoRepository;

import app.favorite.model.AnimatingContainerState;
import app.favorite.model.CrewSortOrder;
import app.favorite.model.ListOrderState;
import app.favorite.model.MarkersDisplayingType;

import preferences.AppPreferences;
import crews.CrewRepository;
import routes.RouteInfoListener;
import requirements.RequirementsManager;
import settings.DebugSettings;
import push.PushMessageHandler;
import fragments.CrewListDialogFragment;

public class SelectCrewActivity extends OrdersCounterActivity
        implements BottomFragment.BottomFragmentListener,
        OrderContentView.OrderContentListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        SecondaryPanelView.SecondaryPanelListener,
        SecondaryPanelView.SecondaryPanelCallback,
        CardAuthDialog.CardAuthListener,
        CrewSelectionListeners.CrewSelectionListener,
        DrawerListeners.DrawerListener,
        ChatView.Listener,
        AuxiliaryView.AuxiliaryListener,
        CancelReasonActions,
        AuctionView.AuctionViewListener,
        AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.SelectionListener,
        PinView.PinViewListener {
    /**
     * Static, so the flag is shared by every instance of this activity and survives its
     * recreation; onOrderStateUpdated checks it along with the chat view's own display state.
     */
    private static boolean chatShowing;
    private boolean auctionActive;
    private float savedZoom;
    private ProgressBar progressBar;
    private InterceptableFrameLayout interceptLayout;
    private MarkersDisplayingType markersDisplayingType;
    private ViewGroup contentContainer;
    private CreatedOrder createdOrder;
    private OrderContentView orderContentView;
    private List orderAddresses;
    private BottomFragment bottomFragment;
    private Handler handler;
    private OrderStatusView crewListView;
    private AccelerationView accelerationView;
    private SecondaryPanelView secondaryPanel;
    private ChatView chatView;
    private AuctionView auctionView;
    private boolean crewChoiceRequired;
    private AuctionAmountView mainMenuView;
    private boolean expandAnimationStarted;
    private AuxiliaryView auxiliaryView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private String pendingOrderId;
    private View overlayView;
    private boolean crewListShown;
    private ContainerDragAnimator animationHelper2;
    private FooterButtonView footerButton;
    private float dragOffset;
    private ViewGroup rootContainer;
    private TextView titleView;
    private boolean containerExpanded;
    private ImageView driverIcon;
    private RouteInfoListener routeInfoListener;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean accelerationHintShown;
    private boolean orderCreationStarted;
    private Snackbar snackbar2;
    private boolean orderStateChecked;
    private int contentHeight;
    private int bottomPanelHeight;
    private boolean snackbarShown;
    private ui.b_2 auctionSubscription;
    private final ui.a_2 disposables = new ui.a_2();
    private final ui.a_2 disposables2 = new ui.a_2();
    private boolean firstStart = true;
    private boolean crewsAutoSelected = false;
    private boolean animationPlaying = true;

    @Override
    protected void onPause() {
        // Map, timer and input-mode teardown runs before super.onPause(), while the views are
        // still in their resumed state.
        resetMapState();
        hideMap();
        cancelTimerSubscription();
        // Raised while paused and cleared again in onResume, so it is true only between the two
        // callbacks.
        accelerationHintShown = true;
        setSoftInputAdjustPan();
        // The auction view is told about the pause only when auctions are enabled and the view
        // exists; onResume applies the same condition when unpausing.
        if (isAuctionViewEnabled() && auctionView != null) {
            auctionView.setActivityPaused(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOrderAwaitingResponse()) {
            startOrderCreation();
        }
        if (routeInfoListener != null) {
            startCrewTracking();
            returnToInitialScreen();
            registerConnectivityReceiver();
        }
        accelerationHintShown = false;
        scheduleRefresh();
        logScreenNavigation();
        if (shouldShowSupportDialog()) {
            showSupportDialog();
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment flags are reset only after the refresh has run; while orderContentView is
        // null they stay set, so a later resume still picks up the change.
        if (orderContentView != null && (paymentManager.isPaymentMethodsChanged() || paymentManager.isCardsChanged())) {
            orderContentView.applyPaymentsRefresh();
            paymentManager.setPaymentMethodsChanged(false);
            paymentManager.setCardsChanged(false);
            loadClients();
        }
        if (mapView != null) {
            // Bottom padding is overridden only when no panel covers the map; otherwise the
            // panels' layout keeps control of it.
            if (areAllPanelsHidden()) {
                mapView.setBottomPadding(getOverlayHeight());
            }
            mapView.refresh();
        }
        if (isAuctionViewEnabled() && auctionView != null) {
            auctionView.setActivityPaused(false);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        observeLayoutHeight();
        if (mapView != null) {
            mapView.onRouteChanged();
        }
    }

    @Override
    protected void onStop() {
        // Map cleanup runs before super.onStop().
        if (this.mapView != null) {
            this.mapView.refreshMap();
            this.mapView.onCameraStopped();
        }
        super.onStop();
    }

    @Override
    public void onStartTicking() {
        startTickTimer();
    }

    @Override
    public void onConfirm(String cvc) {
        // Each failed precondition returns silently with no message: a non-card payment method, an
        // empty CVC, no created order, or no transaction id for that order.
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentMethod().useCard()) {
            return;
        }
        if (cvc == null || TextUtils.isEmpty(cvc)) {
            return;
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }
        String transactionId = paymentManager.getTransactionId(createdOrder.getOrderId());
        if (transactionId == null || TextUtils.isEmpty(transactionId)) {
            return;
        }
        ui.b_2 disposable = paymentManager.confirmCardPayment(transactionId, cvc)
                .D(qj.a_2.b()).u(ti.a_2.a())
                .B(payment -> handleCardPaymentConfirmed(payment),
                        throwable -> handleCardPaymentError(this, throwable));

        // Kept in disposables2, a container separate from disposables, so card confirmation can be
        // released independently of the other subscriptions.
        disposables2.c(disposable);
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
    }

    @Override
    public void onOrderStateUpdated() {
        // The crew list goes into the bottom container only when neither the secondary panel nor
        // the chat is visible and the static chatShowing flag is clear; if any of the three views
        // is null, the swap is skipped.
        if (crewListView != null && secondaryPanel != null
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !chatShowing) {
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // Switching to the updating state happens only after a crew has been assigned to the
        // created order.
        if ((createdOrder != null ? createdOrder.getAssignedCrew() : null) != null && orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onPanelsSwitched() {
        AuctionAmountView mainMenu = mainMenuView;
        // The background is null when there is no auction view, so the main menu then slides out
        // alone.
        View blackBackground = auctionView != null ? auctionView.getBlackBackground() : null;
        AnimationHelper.slideOutTop(mainMenu, blackBackground, this::hideAuctionAmountView, this::onAuctionAmountHidden);
    }

    @Override
    public void onContainerExpanded() {
        // containerExpanded works as a one-shot flag. It is cleared at once, so a repeated
        // callback skips this block and only resets the buttons.
        if (containerExpanded) {
            animationPlaying = false;
            containerExpanded = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
                ViewLayoutUtils.setViewHeight(interceptLayout, computeBottomOffset());
                // With no active order, and the current user owning the order, the crew pager is
                // shown. Otherwise the edit views open, and detail edit is used only when the drag
                // anchor is BOTTOM.
                if (!OrderFacade.getInstance().hasActiveOrder() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewPagerAnimated();
                } else {
                    final boolean isExpanded = animationHelper2.getAnchor() == ContainerDragAnimator.Anchor2.BOTTOM;
                    if (isExpanded) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.resetAllViews(isExpanded);
                    logOrderEditOpen();
                }
            }
            if (bottomFragment != null) {
                bottomFragment.setInteractive(false);
            }
            // Переключаем видимость представлений
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1f).setDuration(150).start();
            } else if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                secondaryPanel.animate().alpha(1f).setDuration(150).start();
            }
            if (overlayView != null) {
                overlayView.animate().alpha(1f).setDuration(150).start();
            }
        }
        resetBottomButtons();
        firstStart = false;
    }

    @Override
    public void onCollapseRequested() {
        // Nothing happens while orderContentView is null.
        if (orderContentView != null) {
            AnimatingContainerState containerState = orderContentView.getAnimatingState();
            if (containerState == AnimatingContainerState.EXPANDED || containerState == AnimatingContainerState.SELECTION) {
                // During a search the state is applied at once, without the collapse animation.
                // The loading indicator appears only if no order has been created yet.
                if (isSearching()) {
                    if (OrderFacade.getInstance().getCreatedOrder() == null) {
                        setLoadingVisible(true);
                    }
                    applyAutoSearchState();
                } else {
                    animateCollapse(this::applyAutoSearchState);
                }
            } else {
                applyAutoSearchState();
            }
        }
    }

    @Override
    public void onHideRequested() {
        animateCollapseBlock(createTouchState(null), this::resetPanelsToHidden);
    }

    @Override
    public void onShowDialogRequested() {
        // The fixed tag names this dialog in the fragment manager.
        CrewListDialogFragment.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void setActionButtonText(String buttonPriceText) {
        if (footerButton != null) {
            // Clears any without-discount price, so only the given text remains on the button.
            footerButton.setWithoutDiscountPrice(null);
            footerButton.setText(buttonPriceText);
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggingEnabled) {
        if (interceptLayout != null) {
            interceptLayout.setInterceptable(isDraggingEnabled);
        }
    }

    @Override
    public void onOrderAction(final OrderStatusView.Callback callback, final OrderStatusView.ErrorHandler errorHandler) {
        // oldID is -1 when no created order exists. Together with an error handler, this resets
        // every part of the order draft, stops auto-search and finishes the activity.
        pendingOrderId = storeCurrentOrderId();
        long oldID;
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            oldID = OrderFacade.getInstance().getCreatedOrder().getOrderId();
        } else {
            oldID = -1;
        }
        if (oldID < 0 && errorHandler != null) {
            hideTimerViews();
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideChat();
            }
            OrderFacade.getInstance().clearOrderStateCache();
            RequirementsManager.getInstance().clear();
            OrderFacade.getInstance().clearSelectedCrew();
            OrderFacade.getInstance().clearSelectedTariff();
            OrderFacade.getInstance().clearSelectedServices();
            OrderFacade.getInstance().resetAddresses();
            OrderFacade.getInstance().resetPaymentType();
            OrderFacade.getInstance().resetComment();
            OrderFacade.getInstance().resetPreliminaryTime();
            OrderFacade.getInstance().resetPrice();
            OrderFacade.getInstance().resetPassengers();
            OrderFacade.getInstance().resetDiscount();
            stopAutoSearch();
            pendingOrderId = null;
            finish();
        }
        final long orderId = oldID;
        // The state request for orderId ends in onCrewSelectionDone on success or
        // handleOrderStateError on error. Its subscription is held in disposables.
        ui.b_2 disposable = OrderFacade.getInstance().getOrderState(String.valueOf(orderId), false)
                .l(response -> isOrderStateValid(response))
                .r(response -> normalizeOrderState(response))
                .k(response -> loadCrewForOrderState(response))
                .E(qj.a_2.b())
                .e(ri.b_2.i(PaymentManager.getInstance()::resetPaymentState))
                .v(ti.a_2.a())
                .E(qj.a_2.b())
                .C(
                        () -> onCrewSelectionDone(callback, orderId),
                        error -> handleOrderStateError(this, errorHandler, error)

                );

        disposables.c(disposable);
    }

    @Override
    public boolean isSearching() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // Auction orders never count as searching. Neither does the time before an order exists
        // while a payment is still in progress.
        if (createdOrder != null && createdOrder.isAuction()) {
            return false;
        }
        if (createdOrder == null && PaymentManager.getInstance().isPaymentInProgress()) {
            return false;
        }
        final boolean isReadyForOrder = OrderFacade.getInstance().isReadyForOrder();
        String state = createdOrder != null ? createdOrder.getState() : null;
        // && binds tighter than ||. The result is true for a ready order with no state yet and no
        // crew choice required, or a ready order in state "new" or "driver_refused". Any other
        // state gives false.
        return isReadyForOrder && state == null && !crewChoiceRequired
                || isReadyForOrder && state != null && (state.equals("new") || state.equals("driver_refused"));
    }

    @Override
    public void onBottomExpandRequested() {
        animateExpandBottomBlock(createTouchState(null), null);
    }

    @Override
    public void onCrewListReset() {
        resetToDefaultState();
        if (chatView != null) {
            chatView.onLocationReceived(OrderFacade.getInstance().getCurrentLocation());
        }
    }

    @Override
    public void onAuctionAmountSelected(int amount) {
        // освобождаем прошлую подписку, если она еще жива
        CreatedOrder created = OrderFacade.getInstance().getCreatedOrder();
        // Nothing is requested until an order has been created, and the bid always carries the
        // current created order's id.
        if (created != null) {
            ui.b_2 localSub = this.auctionSubscription;
            if (localSub != null) {
                localSub.f();
                this.auctionSubscription = null;
            }
            requestAuction(new AuctionRequestParam(created.getOrderId(), amount));
        }
    }

    @Override
    public void onTap(MotionEvent event) {
        // The same event object is sent twice, first as ACTION_DOWN and then as ACTION_UP, to
        // produce a tap on the container. It is left with ACTION_UP set afterwards.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContainer(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContainer(event);
    }

    @Override
    public void resetToDefaultState() {
        animatePanels(true);

        if (mapView != null && mapLayer != null) {
            // Map interaction and both kinds of geocoding are turned off. The marker type and zoom
            // come back from markersDisplayingType and savedZoom.
            mapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.cancelAddressSubscription();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.refresh();
            mapView.setZoom(savedZoom);

        }
        if (contentContainer != null) {
            contentContainer.setBackgroundColor(ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.white));
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        if (chatView != null) {
            // The chat view takes the content container and becomes visible, while the auxiliary
            // view is hidden.
            replaceViewInGroup(contentContainer, chatView);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            if (auxiliaryView != null) {
                auxiliaryView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }
        updateCallBackState();
        // The selected crew info is cleared, so onCrewInfoShown must run again before it is shown.
        OrderFacade.getInstance().setSelectedCrewInfo(null);
        OrderFacade.getInstance().setCrewInfoShown(false);
    }


    public void updateLayoutState() {

        final CrewRepository repository = CrewRepository.getInstance();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && auctionView != null && orderContentView != null) {
                // While the chat, the auxiliary view or a kept detail edit is on screen, the
                // marker type is only stored in markersDisplayingType and is applied later by
                // resetToDefaultState.
                final boolean noOverlays = chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                        && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                        && !orderContentView.isKeepingDetailEdit();
                if (noOverlays) {
                    if (auctionView.isOpened()) {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    } else {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    }
                    if (mapLayer != null) {
                        mapLayer.setMapUserInteractionEnabled(false);
                        mapLayer.setLongPressable(false);
                    }
                    if (areAllPanelsHidden()) {
                        mapView.setBottomPadding(computeBottomPadding());
                    }
                    mapView.refresh();
                } else {
                    markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
                }
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // This block only applies while the container is not collapsed, with no detail or edit
        // open, neither panel visible and no available crews to show. In that case the method
        // always returns here.
        if (orderContentView != null && accelerationView != null && secondaryPanel != null && auctionView != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED
                && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive()) {
            if (accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && (!canShowAvailableCrews() || !repository.hasAvailableCrews())) {
                // expandAnimationStarted prevents a second expand animation from starting while
                // one has already begun.
                if (isSearching() && crewChoiceRequired && !expandAnimationStarted) {
                    animateExpandOrder(createTouchState(null), this::restoreExpandedState);
                    return;
                }
                if (!auctionView.isOpened() && !isSearching()) {
                    openCrewSelection();
                }
                return;
            }
        }
        // This covers the cases the block above skips, for example a collapsed container, when a
        // crew must still be chosen during a search.
        if (isSearching() && auctionView != null && accelerationView != null && secondaryPanel != null && !auctionView.isOpened()
                && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive()
                && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (!canShowAvailableCrews() || !repository.hasAvailableCrews())
                && crewChoiceRequired && !expandAnimationStarted) {
            animateExpandOrder(createTouchState(null), this::restoreContentState);
        }
    }

    @Override
    public void loadClients() {
        ui.b_2 disposable = ClientInfoRepository.getInstance()
                .getClients()
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(clients -> handleClientsLoaded(this, clients),
                        error -> handleClientsLoadError(this, error));

        // Held in disposables along with the order state subscription.
        disposables.c(disposable);
    }

    public void initCreatedOrder() {
        // The field keeps the last known order, because it is overwritten only when the facade
        // still has one. saveAddresses falls back to it after clearCreatedOrder.
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            createdOrder = currentOrder;
        }
        // The last location is read before order state updates stop and the order is cleared.
        Location locationToSave = AppPreferences.getInstance().getLastLocation();
        stopOrderStateUpdates();
        OrderFacade.clearCreatedOrder();
        OrderFacade.prepareNewOrder();
        final UncreatedOrder tempOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (tempOrder != null) {
            // Addresses come from the fresh uncreated order that prepareNewOrder set up.
            orderAddresses = tempOrder.getAddresses();
        }
        ApplicationProvider.getInstance().onOrderClosed();
        PaymentManager.getInstance().setOrderCompleted(true);
        saveAddresses(currentOrder == null ? createdOrder : currentOrder, locationToSave);
        auctionActive = false;
        closeByFlowMode();
    }

    @Override
    public void onListTabChanged(final CrewSortOrder selectedTab) {
        if (mapView != null) {
            mapView.setSelectedListTab(selectedTab);
            // The refresh redraws the map markers for the newly selected sort tab.
            mapView.refresh();
        }
    }

    public void showOrderedCrewMarkers() {
        resetMapState2();
        if (mapView != null) {
            boolean noOverlays = chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && orderContentView != null && !orderContentView.isKeepingDetailEdit();
            if (noOverlays) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                if (mapLayer != null) {
                    mapLayer.setMapUserInteractionEnabled(true);
                    // Long press is enabled only when the debug setting allows it.
                    mapLayer.setLongPressable(DebugSettings.getInstance().isLongPressEnabled());
                }
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            // The crew pager stays only while the container is in SELECTION.
            if (orderContentView.getAnimatingState() != AnimatingContainerState.SELECTION) {
                orderContentView.hideCrewPager();
            }
        }
    }

    @Override
    public void onLayoutHeightChanged() {
        // This runs only while the acceleration view is hidden and no crew has been assigned.
        if (accelerationView != null && orderContentView != null && interceptLayout != null && contentContainer != null && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE && isCrewNotAssigned()) {
            contentHeight = contentContainer.getHeight();
            // In edit or detail mode the panel height is not re-read, so bottomPanelHeight keeps
            // the value measured in the normal layout.
            if (!orderContentView.isInEditMode() && !orderContentView.isDetailState()) {
                bottomPanelHeight = interceptLayout.getHeight();
            }
            if (accelerationView.isNumericAttr()) {
                animateRestoreExpanded(createTouchState(null), this::restoreExpandedContent);
            } else {
                animateExpandCrew(createTouchState(null), this::restoreCollapsedContent);
            }
        }
    }

    @Override
    public void onCrewInfoShown() {
        // The shown flag is set only when crew info exists and the chat view can display it.
        if (OrderFacade.getInstance().isCrewInfoAvailable() && chatView != null) {
            OrderFacade.getInstance().setCrewInfoShown(true);
            chatView.setCrewInfo(OrderFacade.getInstance().getCrewInfo());
            showChatPanel();
        }
    }

    public void finishOrder() {
        resetMapState2();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearDialogListener();
        PaymentManager.getInstance().clearPaymentData();
        PushMessageHandler.getInstance().cancelNotifications();
        // The finish screen is started before this activity finishes.
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public boolean isCombinedOrderAllowed() {
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // With no order, only canCombineOrders decides. An existing order must also be part of a
        // combined order.
        if (createdOrder == null) {
            return canCombineOrders();
        }
        return canCombineOrders() && createdOrder.isPartOfCombined();
    }

    public void showDepartureAddressMarkers() {
        if (mapView != null) {
            boolean noOverlays = chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && orderContentView != null && !orderContentView.isKeepingDetailEdit();
            if (noOverlays) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    // Map interaction and long press are disabled while departure and available
                    // crews are shown.
                    mapLayer.setMapUserInteractionEnabled(false);
                    mapLayer.setLongPressable(false);
                }
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }
}
