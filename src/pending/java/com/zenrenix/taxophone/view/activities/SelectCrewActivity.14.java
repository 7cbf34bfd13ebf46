package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import touch2.AnimationOrder;

import cancelreason.CancelReasonActions;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.AvailableCrewsView;
import com.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.LocationPickerView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import java.util.List;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import dialogs.CrewSelectionDialog;
import dialogs.RoadEventDialog;

import app.payments.PaymentManager;

import app.favorite.model.AnimatingContainerState;
import states.CrewSearchState;
import app.favorite.model.CrewSortOrder;
import app.favorite.model.ListOrderState;
import app.favorite.model.MarkersDisplayingType;

import modes.OrderMode;

import app.settings.CrewTypeRepository;

import crews.CrewRepository;

import time.TimeProvider;

import preferences.AppPreferences;

import debug.DebugSettings;

import push.PushMessageHandler;

import status.StatusService;

public class SelectCrewActivity extends OrdersCounterActivity implements AvailableCrewsView.Listener,
        OrderContentView.OrderContentListener, AbstractMapView.MapListener, MapViewTouchableLayer
        .MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        CancelOrderView.OnActionListener, CancelOrderView.OnStateListener, CardAuthDialog.CardAuthListener,
        RoadEventDialog.RoadEventListener, CrewSelectionDialog.CrewSelectionListener, ChatView.Listener,
        LocationPickerView.Listener, CancelReasonActions, AuctionView.Listener, AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener,
        PinView.PinViewListener {

    private static boolean showedCrewHint;

    private PinView pinView;

    private ViewGroup mainContainer;
    private MapViewTouchableLayer mapLayer;
    private FooterButtonView footerButton;
    private AbstractMapView mapView;
    private View centerPin;

    private ViewGroup contentContainer;
    private InterceptableFrameLayout interceptLayout;

    private ContainerDragAnimator animationHelper2;
    private DragTouchHandler animationHelper;

    private OrderContentView orderContentView;
    private CancelOrderView secondaryPanel;
    private LocationPickerView auxiliaryView;
    private ChatView chatView;
    private AvailableCrewsView bottomFragment;
    private OrderStatusView crewListView;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;

    private ImageView combinedOrderIcon;

    private TextView crewStatusText;
    private ProgressBar progressBar;

    private MarkersDisplayingType markersDisplayingType;
    private ui.b_2 badgeSubscription;

    private int contentHeight;
    private int bottomPanelHeight;

    private Handler handler;
    private CrewSearchState currentCrewState;

    private TabLayout tabLayout;
    private boolean backPressed;
    private boolean auctionPending;
    private boolean isSelectionPending;
    private boolean needsCrewRefresh;
    private boolean auctionActive;
    private boolean awaitingCrews;
    private boolean crewPicked;
    private boolean bottomSheetLocked;
    private boolean isTouchDown;
    private boolean doneButtonClicked;

    private OrderMode orderMode;

    private boolean firstLaunch = true;
    private boolean backDisabled = true;

    private final ui.a_2 disposables = new ui.a_2();

    @Override
    public void updateFooterButton(boolean isVisible, Runnable clickAction, boolean allowContinue, boolean usePendingUpdate) {
        if (footerButton != null) {
            footerButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (clickAction != null) {
            if (footerButton != null) {
                footerButton.setOnClickListener(view -> handleDoneClick(clickAction, view));
            }
        } else {
            if (footerButton != null) {
                footerButton.setOnClickListener(null);
            }
        }
        if (!isVisible) {
            if (mapView != null) {
                mapView.refreshIfReady();
            }
            // When the footer hides after a done click with a pending update requested, the edited
            // order is sent at once; this takes priority over discarding edits.
            if (usePendingUpdate && doneButtonClicked) {
                updateExistingOrder();
            } else if (!allowContinue && !doneButtonClicked) {
                if (orderContentView != null) {
                    // Suggested edits keep their pending state; only the map and pin are reset
                    // below.
                    if (!orderContentView.isSuggestedEdit()) {
                        OrderFacade.getInstance().clearPendingOrderUuidState();
                        orderContentView.clearPendingEdits();
                        orderContentView.refreshOrderAndRequirements();
                        orderContentView.setOrderUpdatedNow(false);
                    }
                    if (mapView != null) {
                        // The map and the pin each get the result of their own
                        // createUpdatedOrderCopy call, so both show the order state left after the
                        // reset above.
                        mapView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        mapView.refreshIfReady();
                    }
                    if (pinView != null) {
                        pinView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        pinView.refreshIfReady();
                    }
                }
            } else {
                checkOrderUpdates();
            }
        }
        // This resets on every call, so a done click only affects the next time the footer is
        // hidden.
        doneButtonClicked = false;
    }

    @Override
    public void setTabLayoutVisible(boolean isVisible) {
        if (tabLayout != null) {
            tabLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void exitActivity() {
        clearDialogListener();
        ApplicationProvider.getInstance().softLogout();
        // Clears the dialog listener before softLogout. Restoring mode then returns to
        // MainActivity and turns offline mode off if buses were selected.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            // Picker updates are skipped while a finger is down on the map, so the location only
            // changes once the drag ends.
            if (auxiliaryView != null && !isTouchDown) {
                auxiliaryView.setLocation(location);
                auxiliaryView.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void onWarningRequested() {
        ui.b_2 disposable = OrderFacade.getInstance().getWarningState()
                .E(qj.a_2.b()).v(ti.a_2.a())
                .C(this::onWarningStateLoaded, throwable -> handleWarningStateError(this, throwable));
        disposables.c(disposable);
    }

    @Override
    public void resetMapState(Runnable callback) {
        if (mapView != null) {
            // Geocoding from the current and map positions is stopped before the container hides,
            // so no address lookup updates the fields during the hide.
            mapView.cancelAddressSubscription();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        OrderFacade.getInstance().setSpecialFlow(null);
        PinViewAnimations.setVisibleAnimated(pinView, false, null);
        PinViewAnimations.setVisibleAnimated(centerPin, false, null);
        // The callback runs only after the container hide animation.
        animationHelper2.hideContainer(createTouchState(null), createExpandCallback(callback));
    }

    public void showCrewPanels() {
        // Runs only when the chat view is not attached yet, so calling it again while the chat is
        // shown does nothing.
        if (chatView != null && crewListView != null && interceptLayout != null && !chatView.isAttachedToWindow()) {
            // Heights are saved only while the location picker is detached, so they come from the
            // normal layout.
            if (auxiliaryView != null && !auxiliaryView.isAttachedToWindow()) {
                contentHeight = crewListView.getHeight();
                bottomPanelHeight = interceptLayout.getHeight();
            }
            // showedCrewHint is static and shared by all instances. Once it is set, the panels
            // open directly without the hint animation.
            if (showedCrewHint) {
                maximizeOrderContent();
                expandOrderView();
            } else {
                animateChatExpand(createTouchState(null),
                        () -> expandOrderView());
            }
        }
    }

    public void finishAfterOrdersCheck() {
        // Elements are cast to CreatedOrder below, so the list must hold only that type.
        List orders = OrderFacade.getInstance().getOrders();
        int numOrders = orders != null ? orders.size() : 0;

        // A single aborted order does not count as an active one
        if (orders != null && orders.size() == 1) {
            CreatedOrder createdOrder = (CreatedOrder) orders.get(0);
            if (createdOrder != null && createdOrder.getState() != null && createdOrder.getState().equals("aborted")) {
                // With orders holding just one "aborted" order, the count becomes 0 and restoring
                // mode returns to MainActivity. With two orders, where one is aborted, the count
                // stays 2.
                numOrders = 0;
            }
        }

        clearDialogListener();

        // The cashless flag is read before softLogout and written back after it, so the logout
        // does not change it.
        boolean cashlessAllowed = PaymentManager.getInstance().isCashlessAllowed();
        ApplicationProvider.getInstance().softLogout();
        storeCurrentOrderId();

        if (orderMode != null && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            if (numOrders > 0) {
                CurrentOrdersActivity.launch(this, getListType());
            } else {
                MainActivity.launch(this);
            }
        }

        PaymentManager.getInstance().setCashlessAllowed(cashlessAllowed);

        if (numOrders > 0) {
            CurrentOrdersActivity.launch(this, getListType());
        }
        finish();
    }

    @Override
    public void resetMapPointVisibility() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refreshIfReady();
        }
    }

    public void showChatPanel() {
        if (chatView != null && crewListView != null && interceptLayout != null && !chatView.isAttachedToWindow()) {
            if (auxiliaryView != null && !auxiliaryView.isAttachedToWindow()) {
                contentHeight = crewListView.getHeight();
                bottomPanelHeight = interceptLayout.getHeight();
            }
            // The same flow as showCrewPanels, with the chat mode opened at the end.
            if (showedCrewHint) {
                maximizeOrderContent();
                expandOrderView();
                onNavigate(MarkersDisplayingType.CHAT);
            } else {
                animateChatExpand(createTouchState(null),
                        () -> showChatMode());
            }
        }
    }

    public void completeOrderFinish() {
        // The active order and last location are read before the order data and session are reset;
        // saveAddresses then gets those values from before the reset.
        CreatedOrder createdOrder = OrderFacade.getInstance().getActiveOrder();
        Location currLocation = AppPreferences.getInstance().getLastLocation();
        clearDialogListener();
        storeCurrentOrderId();
        cancelPendingRequest();
        OrderFacade.resetOrderData();
        OrderFacade.resetOrderSession();

        ApplicationProvider.getInstance().softLogout();
        saveAddresses(createdOrder, currLocation);

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
        // This is cleared after finish() is called, so it runs in every branch.
        awaitingCrews = false;
    }

    @Override
    public boolean isReady() {
        // The map counts as ready only at zoom 16.0 or closer. For example, 15.9 returns false.
        return mapView != null && mapView.getCurrentMapZoom() >= 16.0f;
    }

    public void whitenTopPanels() {
        if (contentContainer != null) {
            contentContainer.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
    }

    public void refreshLayoutState() {
        cancelPendingRequest();
        if (!needsCrewRefresh) {
            setupLayoutListeners();
        }

        if (orderContentView != null && crewListView != null) {
            if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                CrewInfo selectedCrew = OrderFacade.getInstance().getActiveOrder() != null
                        ? OrderFacade.getInstance().getActiveOrder().getAssignedCrew() : null;
                // This local value hides the contentHeight field, and the field is not changed
                // here.
                float contentHeight =
                        getResources().getDimension(R.dimen.order_content_approximate_view);
                // With an assigned crew, the panel height is raised to the approximate content
                // height only when that is more than 1.75 times the current one. For example, 800
                // against 400 gives 800, since 800 > 700. 800 against 500 keeps 500, since 800 <
                // 875.
                if (selectedCrew != null && contentHeight > 1.75f * bottomPanelHeight) {
                    bottomPanelHeight = (int) contentHeight;
                }
                setCrewPanelExpanded(false);
            }
            orderContentView.refreshComboLayout();
            crewListView.updateForCrewArrived(true);
        }

        if (mapView != null && mapLayer != null) {
            if (isPanelOpened()) {
                mapView.setBottomPadding(computeBottomPadding());
            }
            // Markers are applied now only when the chat, the picker and detail editing are all
            // inactive. Otherwise the type is stored in markersDisplayingType to apply later.
            if (chatView != null && auxiliaryView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press on the map follows the debug setting, not a fixed value.
                boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
                mapLayer.setLongPressable(isLongPressableInDebug);
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refreshIfReady();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onLocationRequested() {
    }

    @Override
    public void checkOrderUpdates() {
        // Only the owner of the order may send updates; for others this does nothing.
        if (!isCurrentUserOrderOwner()) {
            return;
        }
        OrderFacade orderFacade = OrderFacade.getInstance();
        // && binds tighter than ||, so an acceleration request sends an update even when the order
        // is unchanged or canUpdateOrder is false.
        if (orderFacade.isOrderChanged(UpdatedOrder.ChangeType.ALL) && orderFacade.canUpdateOrder() || isAccelerationRequested()) {
            isSelectionPending = true;
            // Whether addresses changed is read before the request, so the result handler gets the
            // state from before the update.
            boolean isAddressesUpdate = orderFacade.isOrderChanged(UpdatedOrder.ChangeType.ADDRESSES);
            if (orderContentView != null) {
                orderContentView.setUpdating(true);
                orderContentView.setOrderUpdatedNow(true);
                orderFacade.setMultiOrder(false);
            }
            // The availability check and crew subscription are stopped before the update request,
            // so they do not run alongside it.
            cancelCrewAvailabilityCheck();
            if (isAccelerationRequested()) {
                sendAccelerateEvent();
            }
            disposeCrewSubscription();
            // The time zone is checked first, and the order update is requested with that time
            // zone.
            ui.b_2 disposable = TimeProvider.getInstance().getTimeZone()
                    .r(timeZone -> checkTimeZone(orderFacade, timeZone))
                    .m(timeZone -> requestOrderUpdate(orderFacade, timeZone))
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(updateResult -> handleUpdateResult(this, orderFacade, isAddressesUpdate, updateResult),
                            throwable -> handleUpdateError(this, throwable));
            disposables.c(disposable);
        }
    }

    public void whitenBottomPanels() {
        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
    }

    public void finishOrderWithSuccess() {
        cancelPendingRequest();
        // The order state and payment are cleared before the finish screen opens and this activity
        // closes.
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearDialogListener();
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.start(this);
        PushMessageHandler.getInstance().clear();
        finish();
    }

    @Override
    public void updateEditView() {
        if (mainMenuView != null) {
            hideKeyboard(mainMenuView.getEditView());
        }
    }

    @Override
    public void onSupportRequested() {
        showSupportDialog();
    }

    public void showDialogForAction(BaseActivity.Callback callback) {
        animateHidePanel(createTouchState(null), () -> hideAndRunCallback(callback));
    }

    @Override
    public void onStatusChanged() {
        auctionActive = true;
        // With no order content view, or content already in STATUS or MAXIMIZED, crew availability
        // is checked directly. Otherwise the panel animates to status first and the search resumes
        // after that.
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.STATUS
                || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED) {
            checkCrewAvailability();
        } else {
            animateToStatus(createTouchState(null), this::onResumeCrewSearch);
        }
        // The state is pushed in both branches, right after the animation starts.
        pushState(CrewSearchState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateOrderState();
    }

    @Override
    public void onCrewSelectionChanged(boolean hasSelection) {
        AnimationOrder animationState = createTouchState(null);
        // The selection flag is passed to the container animation, and the bottom panels turn
        // white when it completes.
        animationState.hasSelection = hasSelection;
        if (animationHelper2 != null) {
            animationHelper2.updateContainer(animationState, this::whitenBottomPanels);
        }
    }

    public void resetMapForDeparture() {
        // This re-arms the one-time setup in showAvailableCrews.
        auctionPending = false;
        cancelPendingRequest();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && orderContentView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    // Here map interaction is turned off. showAvailableCrews turns it back on for
                    // the same markers.
                    mapLayer.setMapUserInteractionEnabled(false);
                    mapLayer.setLongPressable(false);
                }
                mapView.updateMapView();
                mapView.refreshIfReady();
                return;
            }
            // A chat, picker or detail edit is open, so the markers are stored to apply later.
            markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
    }

    @Override
    public void onStatusAction(OrderStatusView.Callback callback, OrderStatusView.ErrorHandler errorHandler) {
        ui.b_2 disposable = StatusService.getInstance().requestStatus()
                .E(qj.a_2.b()).v(ti.a_2.a())
                .C(() -> invokeDisplayCallback(callback),
                        throwable -> handleStatusActionError(this, errorHandler, throwable));
        disposables.c(disposable);
    }

    @Override
    public void onResetCrewSelection() {
        animateCollapseBottomBlock(createTouchState(null), this::resetCrewListView);
    }

    public void showAvailableCrews() {
        // This runs only in the CREW_UNAVAILABLE state. A null currentCrewState would throw here.
        if (!currentCrewState.equals(CrewSearchState.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.hideSwipeAndCombo();
            // auctionPending makes the setup below run once until resetMapForDeparture clears it,
            // while refreshIfReady still runs on each call.
            if (!auctionPending) {
                auctionPending = true;
                crewPicked = false;
                orderContentView.markSuggestedPending();
                orderContentView.setCurrentTabsState(CrewSortOrder.NEAREST);
                CrewRepository.getInstance().setSelectionActive(false);
                orderContentView.setListItemSelected(false);
                setAutoZoom(true);
                if (bottomFragment != null) {
                    replaceViewById(R.id.select_crew_activity_bottom_container, bottomFragment);
                }

                List crews = CrewRepository.getInstance().getAvailableCrews();
                // With no crews, the panel animates to selection with no follow-up. With nearest
                // crews, they are shown after the animation. Otherwise the crew list expands.
                if (crews == null || crews.isEmpty()) {
                    animateToSelection(createTouchState(null), null);
                } else if (CrewRepository.getInstance().hasNearestCrews()) {
                    animateToSelection(createTouchState(null), this::showCrewsOnSelection);
                } else {
                    animateCrewListExpand(createTouchState(null), this::onCrewListExpanded);
                }
            }
            orderContentView.refreshIfReady();
        }

        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && orderContentView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    mapLayer.setMapUserInteractionEnabled(true);
                }
                boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
                if (mapLayer != null) {
                    mapLayer.setLongPressable(isLongPressableInDebug);
                }
                mapView.refreshIfReady();
                return;
            }
            markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
    }

    @Override
    public void onPanelClosed() {
    }

    public void showCancelOrderPanel(CrewSearchState state) {
        // Returns early if the panel is already visible or there are no created orders, so the
        // saved heights are not overwritten.
        if (secondaryPanel == null || contentContainer == null || interceptLayout == null ||
                secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                !OrderFacade.getInstance().hasCreatedOrders()) {
            return;
        }
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        secondaryPanel.setCancelState(state);
        contentHeight = contentContainer.getHeight();
        // In auction mode the saved bottom panel height is kept as it is.
        if (order == null || !order.isInAuctionMode()) {
            bottomPanelHeight = interceptLayout.getHeight();
        }
        animateCancelExpand(createTouchState(null), this::showOrderExpanded);
    }

    public void animatePanels(boolean expand) {
        View contentView = overlayView;
        // Only views that are visible are scaled, so hidden views keep their size.
        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
            animateViewScale(overlayView, expand);
        }
        if (anchorView != null && anchorView.getVisibility() == View.VISIBLE) {
            animateViewScale(anchorView, expand);
        }
    }

    @Override
    public void onOrderDataRequested() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        // Without an active order, no image request is made.
        if (order != null) {
            ui.b_2 disposable = OrderFacade.getInstance().loadOrderImage(order.getOrderId())
                    .D(qj.a_2.b())
                    .m(imageData -> prepareOrderImage(imageData))
                    .m(loaded -> fetchOrderBitmap(loaded))
                    .u(ti.a_2.a())
                    .B(bitmap -> showPreviewDialog(this, bitmap),
                            throwable -> handleOrderImageError(this, throwable));
            disposables.c(disposable);
        }
    }

    @Override
    public boolean isContentLoaded() {
        return auctionView != null && auctionView.isLoaded();
    }

    @Override
    public void setCrewPanelExpanded(boolean expand) {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        // In auction mode, expanding and collapsing use separate animations with opposite flags;
        // in other modes the panel hides and the crew list is hidden with the same flag.
        if (order.isInAuctionMode() && expand) {
            AnimationOrder state = createTouchState(null);
            state.expandAuction = true;
            state.showAuctionDetails = true;
            animateAuctionCollapse(state, () -> setCrewListBlocked(expand));
        } else if (order.isInAuctionMode()) {
            AnimationOrder state = createTouchState(null);
            state.collapseAuction = true;
            animateAuctionExpand(state, () -> onAuctionCollapsed());
        } else {
            animateHidePanel(createTouchState(null), () -> hideCrewList(expand));
        }
    }

    // Long press on the map opens the road event creation dialog when enabled
    @Override
    public void onLongPress(MotionEvent event) {
        boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
        if (isLongPressableInDebug && mapView != null) {
            // The touch point in screen coordinates is turned into a map position for the dialog.
            MapGeoPosition geoPosition = mapView.createMapPosition(event.getX(), event.getY());
            RoadEventDialog creationDialog = new RoadEventDialog();
            creationDialog.setListener(this);
            creationDialog.setPosition(geoPosition);
            creationDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }
}
