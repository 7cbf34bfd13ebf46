package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cancelreason.CancelReasonActions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthExceptions;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.IncorrectAttribute;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewDetailsView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderOptionsView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.AttrErrorDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import app.payments.PaymentManager;

import app.favorite.model.AnimatingContainerState;
import selectcrew.CrewSearchState;
import app.favorite.model.MarkersDisplayingType;

import app.settings.CrewTypeRepository;

import crews.CrewRepository;
import requirements.RequirementsManager;
import imagecache.ImageCache;
import logging.ErrorLogger;
import preferences.AppPreferences;
import screenmode.OrderMode;
import ri.v_2;

/**
 * Screen that follows an order through crew search, auction, crew assignment and cancellation, and
 * acts as the listener for its own panels, map layers and dialogs.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.Listener, OrderContentView.OrderContentListener, AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CrewDetailsView.DisplayListener, CrewDetailsView.ActionListener, CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener, ChatView.Listener,
        OrderOptionsView.Listener, CancelReasonActions, AuctionView.Listener,
        AuctionAmountView.AuctionListener, DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {
    /**
     * Static, so it is shared by every instance of this screen; launch() sets it before the
     * activity starts.
     */
    private static boolean chatShowing;
    private ui.b_2 crewSubscription;
    private boolean doneButtonClicked;
    private boolean needsCrewRefresh;
    private boolean orderCreating;
    private ui.b_2 badgeSubscription;
    private CrewSearchState currentCrewState;
    private CrewSearchState previousCrewState;
    private ProgressBar progressBar;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout interceptLayout;
    private MarkersDisplayingType markersDisplayingType;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    /**
     * Raw list; saveAddresses() casts every element to AddressBeforeCreating, so only that type
     * may be stored here.
     */
    private List orderPoints;
    private OrderStatusView crewListView;
    private AccelerationView accelerationView;
    private CrewDetailsView secondaryPanel;
    private ChatView chatView;
    private AuctionView auctionView;
    private boolean crewChoiceRequired;
    private boolean hasShownOnce;
    private boolean containerExpanded;
    private ui.b_2 assignedCrewSubscription;
    private AbstractMapView mapView;
    private View alertContainer;
    private MapViewTouchableLayer mapLayer;
    private boolean crewSelectMode;
    private FooterButtonView footerButton;
    private PinView pinView;
    private View centerPin, cancelFrame;
    private TouchImageView fullImageView;
    private ProgressBar assignedCrewProgress;
    private OrderMode orderMode;
    private boolean auctionPending;
    private ui.b_2 autoSearchSubscription;
    private final ui.a_2 disposables = new ui.a_2();
    private boolean animating = false;

    /**
     * Static entry point to the private cost check; a ValidationException reaches the caller
     * unchanged.
     */
    public static void runPreliminaryCostCheck(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderValidator.ValidationException {
        activity.checkPreliminaryCost(info);
    }

    private void requestAuction(AuctionRequestParam param) {
        ui.b_2 subscription = OrderFacade.getInstance().sendAuctionRequest(param).D(qj.a_2.b()).u(ti.a_2.a())
                .B(updated -> onAuctionRequested(this, param, (Boolean) updated),
                        error -> onAuctionRequestFailure(this, (Throwable) error));
        disposables.c(subscription);
    }

    /**
     * The combined title needs both flags on the active order; with no active order the uncombined
     * title is used.
     */
    private String getOrderTitle() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && activeOrder.isCanBeCombined() &&
                activeOrder.isPartOfCombined()) {
            return getResources().getString(R.string.combined_order_title);
        } else {
            return getResources().getString(R.string.uncombined_order_title);
        }
    }

    private boolean isAccelerationViewShown() {
        return accelerationView != null && accelerationView.isActive();
    }

    /**
     * Containers are restored and the sheet height recomputed only when the content container was
     * GONE, so repeated calls do not resize it again. Each call replaces the footer click
     * listener.
     */
    private void showFooterButton(Runnable onFooterAction) {
        if (footerButton != null) footerButton.setVisibility(View.VISIBLE);

        if (contentContainer != null && contentContainer.getVisibility() == View.GONE) {
            showContainers();
            adjustSheetHeight();
        }

        PinViewAnimations.setVisibleAnimated(pinView, true, this::clearPinView);
        PinViewAnimations.setVisibleAnimated(centerPin, true, null);

        if (mapView != null) {
            mapView.subscribeAddressUpdates();
        }

        if (footerButton != null) {
            footerButton.setOnClickListener(view -> runAndMarkDone(onFooterAction, view));
        }
    }

    private void hideBottomPanel2() {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void setCrewListBlocked(boolean block) {
        showOrderView(block);
    }

    private void expandOrderContent3() {

        // Marked expanded before the views are reset, and map gestures are enabled again only
        // after the reset.
        containerExpanded = true;

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
            orderContentView.showCrewPagerAnimated();
            orderContentView.resetAllViews(true);
            orderContentView.refreshOrderAndRequirements();
        }

        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    /**
     * Local requirements and order data are cleared before the cancel request is sent, so they are
     * gone whether it succeeds or fails.
     */
    private void initCrewSearch() {
        hideTimerViews();
        RequirementsManager.getInstance().clear();

        clearOrderData();
        resetOrderFlow();
        SelectCrewActivity activity = this;
        cancelOrder(
                () -> activity.resetChatPanel(),
                throwable -> activity.onCancelError(throwable)
        );
    }

    private void checkAuctionState() {
        // Cleared before the load starts, so it stays false even if the load fails.
        auctionPending = false;
        ui.b_2 subscription = OrderFacade.getInstance().loadAuctionState().D(qj.a_2.b()).u(ti.a_2.a())
                .B(pinShown -> onAuctionStateLoaded(this, (Boolean) pinShown),
                        throwable -> onAuctionStateError(this, (Throwable) throwable));
        disposables.c(subscription);
    }

    private void startRefreshTimer() {
        // The null check keeps a single one-second ticker; the subscription is never cleared here,
        // so later calls do nothing once it exists.
        if (badgeSubscription == null && crewListView != null) {
            ri.f_2 ticks = ri.f_2.W(1L, TimeUnit.SECONDS).t0(qj.a_2.b()).a0(ti.a_2.a())
                    .Y(tick -> refreshOnTick(this, (Long) tick));
            xi.e_2 onTick = tick -> onRefreshTick((Long) tick);
            ErrorLogger logger = ErrorLogger.getInstance();
            // Tick errors are only logged, not shown to the user.
            badgeSubscription = ticks.p0(onTick, throwable -> logger.log((Throwable) throwable));
            disposables.c(badgeSubscription);
        }
    }

    public static v_2 findPaymentTransactionFor(String paymentId, GpayTransaction transaction) {
        return findPaymentTransaction(paymentId, transaction);
    }

    public static void onCancelFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleCancelError(throwable);
    }

    public static void onAuctionRequestFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleAuctionError(throwable);
    }

    /**
     * The field is nulled after disposal, so a second call does nothing and a new subscription can
     * be stored.
     */
    private void disposeCrewSubscription() {
        if (crewSubscription != null) {
            crewSubscription.f();
            crewSubscription = null;
        }
    }

    /**
     * Negative costs are shown as zero, e.g. -15.0 is formatted like 0.0. In exact-cost mode the
     * "%s" format passes the formatted cost through unchanged; otherwise the "from" format is
     * applied. Range format ignores both.
     */
    private String formatMinimalCost(double cost) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        OrderFacade orderFacade = OrderFacade.getInstance();

        String beforeString;

        if (orderFacade.isExactCostShown()) {
            beforeString = "%s";
        } else {
            beforeString = getString(R.string.available_crew_minimal_cost_format_from);
        }

        if (orderFacade.isCostRangeFormat()) {
            return PaymentManager.getInstance().formatCostRange(Math.max(cost, 0.0));
        } else {
            String before = beforeString;
            return String.format(before, paymentManager.formatCost(Math.max(cost, 0.0)));
        }
    }

    private boolean canShowAvailableCrews() {
        return CrewRepository.getInstance().isAvailableCrewsEnabled() &&
                !isAccelerating();
    }

    /**
     * A null action is allowed; the done flag is set even then, and only after the action has run.
     */
    private void onFooterClicked(Runnable action, View v) {
        if (action != null) {
            action.run();
        }
        doneButtonClicked = true;
    }

    /**
     * A null or empty photo shows an error and stops before any decoding.
     */
    private void loadCrewPhoto(String base64Photo) {
        if (base64Photo == null || base64Photo.isEmpty()) {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
            return;
        }

        if (base64Photo.equals("No photo")) {
            onError(R.string.crew_state_image_no_photo_msg);
            hideLoadingViews();
        }

        PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

        Bitmap bitmap = ImageCache.getInstance().decodeBase64Bitmap(base64Photo);
        // The rotation is worked out from the decoded bitmap before it is shown, so the container
        // matches the image orientation.
        int rotationAngle = BitmapUtils.getRotationAngle(bitmap, 1);
        updateImageContainer(rotationAngle);
        showZoomedImage(bitmap);
    }

    private void maximizeOrderContent() {
        hideTimerViews();

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }

        resetOverlayBackgrounds();

        replaceViewInGroup(interceptLayout, auctionView);

        logAuctionDriverListOpen();

        if (crewListView != null) {
            crewListView.updateStateChanged(hasStateChanged());
        }
    }

    private void restoreExpandedContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        replaceViewInGroup(interceptLayout, accelerationView);

        hideVisiblePanels();
    }

    /**
     * Flags are checked in this order and the first match wins. The anchor view and orderCreating
     * are reset before any branch, so every outcome leaves the screen ready for a new attempt.
     */
    private void handleCreateOrderResult(OrderForCreatingResponse response) {
        enableAnchorView();
        orderCreating = false;
        if (response.isOrderSuccessfullyCreated()) {
            startOrderCreation();
        } else if (response.isInsufficientFunds()) {
            hideSecondaryViews();
            hideOrderViews2();
            // Insufficient funds hides the other panels first; the negative-balance branch shows
            // the same dialog with its first flag true and keeps the panels.
            showFundsDialog(false, canRefillByBankCard(), false, createFundsFillingListener());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showFundsDialog(true, canRefillByBankCard(), false, createFundsFillingListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showCreateOrderDataError();
        } else if (response.isRouteSuggest()) {
            handleOrderCreatingResponse(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored before the attribute is read back from the facade. A null
            // attribute is treated as not editable.
            OrderFacade.getInstance().setIncorrectAttrResponse(response);
            IncorrectAttribute attribute = OrderFacade.getInstance().getIncorrectAttribute();
            showIncorrectAttrDialog(response.getIncorrectAttrMessage(), attribute != null && attribute.isEditable(), false,
                    new AttrErrorDialog.Listener() {
                        @Override
                        public void onCancel() {
                            // Cancelling drops the retry order, turns offline mode off when buses
                            // are selected, and returns to the main screen, closing this one.
                            OrderFacade.getInstance().setOrderForRetry(null);
                            SelectCrewActivity.resumeCrewRequest(SelectCrewActivity.this);
                            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                                CrewTypeRepository.getInstance().setOfflineMode(false);
                                CrewTypeRepository.getInstance().applyCrewTypes();
                            }
                            MainActivity.launch(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onContinue() {
                            // The pending flag is cleared before the order is updated with the
                            // attribute.
                            OrderFacade.getInstance().setAttrErrorPending(false);
                            SelectCrewActivity.handleOrderUpdate(SelectCrewActivity.this, attribute);
                        }

                        @Override
                        public void onError(int messageResId) {
                            SelectCrewActivity.this.onError(messageResId);
                        }
                    });
        } else {
            showCreateOrderError();
        }
    }

    private void refreshCrewState() {
        cancelPendingRequest();
        loadCrewInfo();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatShowing = true;
        context.startActivity(intent);
    }

    public static v_2 subscribeCrewRequestFor(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.subscribeCrewRequest(manager, response);
    }

    public static v_2 subscribeToCreatedOrderFor(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.subscribeToCreatedOrder(manager, response);
    }

    /**
     * The penalty snackbar is shown whether or not the close goes ahead. While the acceleration
     * view is visible the dialog decides about the callback; otherwise it runs at once. A null
     * callback is ignored.
     */
    private void handleCloseRequest(BaseActivity.Callback callback) {
        if (OrderFacade.getInstance().hasCancellationPenalty()) {
            showPenaltySnackbar();
        }

        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            showDialogForAction(callback);
        } else if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * An order without crew info counts as a cancelled auto search, checked before the order
     * state. "waiting_confirm" maps to the availability-check state; everything else, including no
     * active order, maps to ORDER_CANCELED.
     */
    private CrewSearchState getCancellationState() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        CrewInfo crewInfo = OrderFacade.getInstance().getCrewInfo();

        if (order != null && crewInfo == null) {
            return CrewSearchState.AUTO_SEARCH_CANCELED;
        }

        if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            return CrewSearchState.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return CrewSearchState.ORDER_CANCELED;
        }
    }

    private boolean isCrewInfoAttached() {
        return auctionView != null && auctionView.isAttachedToWindow();
    }

    private void setupFooterAction(Runnable action) {
        if (footerButton != null) {
            footerButton.setOnClickListener(view -> onFooterClicked(action, view));
        }

        // Marker type and gesture settings are applied only when all three are present; otherwise
        // they keep their previous values.
        if (markersDisplayingType != null && mapLayer != null && mapView != null) {
            // Map gestures are blocked while the search animation or the crews around the departure point are shown
            if (markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION
                    || markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
            } else {
                mapLayer.setMapUserInteractionEnabled(true);
                mapLayer.setLongPressable(true);
            }

            mapView.setMarkersDisplayingType(markersDisplayingType);
            // Address selection by moving the map is switched off for these marker modes.
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshIfReady();
        }
    }

    /**
     * Unauthorized errors are handled first, but the generic error is still shown and the error
     * logged in every case.
     */
    private void onCancelOrderError(Throwable throwable) {
        if (throwable instanceof AuthExceptions.UnauthorizedException) {
            handleUnauthorized();
        }
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideLoadingViews();
        ErrorLogger.getInstance().log(throwable);
    }

    private void hideCrewList(boolean visible) {
        showOrderView(visible);
    }

    private void restoreContentState() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        replaceViewInGroup(interceptLayout, accelerationView);

        hideVisiblePanels();
    }

    private void updateScreenState() {
        RequirementsManager.getInstance().clear();

        // Worked out before the panels change, from the state pair as it is on entry.
        boolean shouldCheckCrewCount = previousCrewState != CrewSearchState.CREW_AVAILABLE && hasStateChanged();

        // The status animation runs only outside STATUS and MAXIMIZED, with chat and the secondary
        // panel hidden and no detail view or edit active.
        if (orderContentView != null && secondaryPanel != null && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                if (!orderContentView.isDetailState() && !orderContentView.isAnyEditActive() && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    SelectCrewActivity activity = this;
                    animateToStatus(
                            createTouchState(null),
                            () -> activity.checkCrewAvailability()
                    );
                }
            }
        }

        if (crewListView != null) {
            crewListView.updateCrewAvailability(shouldCheckCrewCount);
        }

        refreshMapState();

        // currentCrewState must be non-null here. Layout listeners are rebuilt only when the state
        // has actually changed.
        if (!currentCrewState.equals(previousCrewState)) {
            needsCrewRefresh = false;
            setupLayoutListeners();
        }

        if (OrderFacade.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
        }

        auctionPending = false;

        // The at-place event is logged once per instance of this screen.
        if (!hasShownOnce) {
            hasShownOnce = true;
            logCrewAtPlaceEvent();
        }

        stopAutoSearch();
    }

    /**
     * Points are compared by index, and only when both lists are non-empty and the same size; a
     * null entry on either side counts as a match. If all match, the locally entered points are
     * kept; otherwise the backend addresses, minus empty ones, replace them. For example, two
     * entered points against three backend addresses take the backend list. With a null order only
     * the location is saved.
     */
    private void saveAddresses(CreatedOrder createdOrder, Location userLocation) {
        if (createdOrder != null) {
            boolean addressUnchanged = false;

            List<AddressAfterCreating> backendAddresses = createdOrder.getAddresses();

            List currentPoints = orderPoints;
            if (currentPoints != null && !currentPoints.isEmpty()
                    && backendAddresses != null && !backendAddresses.isEmpty()
                    && currentPoints.size() == backendAddresses.size()) {

                boolean allAddressesSimilar = true;
                for (int i = 0; i < currentPoints.size(); i++) {
                    AddressBeforeCreating before = (AddressBeforeCreating) currentPoints.get(i);
                    AddressAfterCreating after = backendAddresses.get(i);

                    if (before != null && after != null) {
                        if (!GeoUtils.isSameLocation(before.getLatitude(), before.getLongitude(),
                                after.getLatitude(), after.getLongitude())) {
                            allAddressesSimilar = false;
                            break;
                        }
                    }
                }

                addressUnchanged = allAddressesSimilar;
            }

            // When the created order kept the entered points, the locally entered addresses are restored as they were
            if (addressUnchanged) {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(currentPoints);
                    OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderFacade.getInstance().setSpecialFlow(true);

                if (userLocation != null) {
                    AppPreferences.getInstance().saveLastLocation(userLocation);
                }
                // This early return skips the location save at the end, so the location is saved
                // just above.
                return;
            }

            if (backendAddresses != null && !backendAddresses.isEmpty()) {
                List<AddressBeforeCreating> updatedAddresses = new ArrayList<>();
                for (AddressAfterCreating addr : backendAddresses) {
                    if (!addr.isEmptyAddress()) {
                        updatedAddresses.add(new AddressBeforeCreating(addr));
                    }
                }

                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(updatedAddresses);
                    OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderFacade.getInstance().setSpecialFlow(true);
            }
        }

        if (userLocation != null) {
            AppPreferences.getInstance().saveLastLocation(userLocation);
        }
    }

    private void loadCrewInfo() {
        // Only one crew stream runs at a time; a second call returns while one exists.
        if (autoSearchSubscription != null) return;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        CrewRepository crewRepository = CrewRepository.getInstance();
        ri.f_2 workflow = null;

        // When available crews can't be shown or the order is new and unassigned, the full crew
        // list is loaded only if it isn't loaded yet. If no stream is chosen, nothing is
        // subscribed and the field stays null.
        if (!canShowAvailableCrews() || isOrderNewUnassigned()) {
            if (!crewRepository.isCrewsLoaded()) {
                workflow = crewRepository.observeCrews(Boolean.FALSE);
            }
        } else if (activeOrder != null) {
            workflow = crewRepository.observeOrderCrews();
        } else {
            workflow = crewRepository.observeAvailableCrews();
        }

        if (workflow != null) {
            autoSearchSubscription = workflow
                    .l0(orders -> switchToCrewList(this, (ri.f_2) orders))
                    .t0(qj.a_2.b())
                    .a0(ti.a_2.a())
                    .p0(
                            orders -> onCrewListLoaded(this, (List) orders),
                            throwable -> onCrewListError(this, (Throwable) throwable)
                    );
            disposables.c(autoSearchSubscription);
        }
    }

    public static void onOrderFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleOrderError5(throwable);
    }

    public static v_2 getDeviceTransactionFor(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceTransaction(info);
    }

    public static boolean canCancelOrderFor(OrderForStateResponse statusResponse) {
        return canCancelOrder(statusResponse);
    }

    private void readFromMainScreenExtra() {
        // A missing intent or extra gives false.
        crewChoiceRequired = getIntent() != null
                ? getIntent().getBooleanExtra("FROM_MAIN_SCREEN", false) : false;
    }

    /**
     * Returns an empty string when there is no active order or its customer is null or empty.
     */
    private String getFamilyMemberOrderMessage() {
        String safeFormat = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && activeOrder.getCustomer() != null && !activeOrder.getCustomer().isEmpty()) {
            return String.format(safeFormat, activeOrder.getEmployeeName());
        }
        return "";
    }

    /**
     * Without a current state the server state must be "new"; with one, the state must be NEW and
     * any non-null server state is enough. An assigned crew always gives false.
     */
    private boolean isOrderNewUnassigned() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (currentCrewState == null) {
            return activeOrder != null && activeOrder.getAssignedCrew() == null &&
                    activeOrder.getState() != null && activeOrder.getState().equals("new");
        } else {
            return currentCrewState.equals(CrewSearchState.NEW) &&
                    activeOrder != null && activeOrder.getAssignedCrew() == null &&
                    activeOrder.getState() != null;
        }
    }

    private void resetPhotoAndSubscription() {
        // The photo subscription is disposed before the view is reset, so a pending load is not
        // left running. Max zoom is set back to 5.
        if (assignedCrewSubscription != null) {
            assignedCrewSubscription.f();
            assignedCrewSubscription = null;
        }
        if (fullImageView != null) {
            fullImageView.resetZoom();
            fullImageView.setMaxZoom(5.0F);
            fullImageView.setImageBitmap(null);
        }
    }

    private void hideOrderDetails() {
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }

        if (orderContentView != null) {
            orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }

        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // Backgrounds are restored after 500 ms; the Handler uses the calling thread's looper, so
        // this must run on the main thread.
        new Handler().postDelayed(this::resetOverlayBackgrounds, 500L);
    }

    private void openMainWithRoute(OrderForCreatingResponse rsp) {
        OrderFacade.getInstance().setOrderForRetry(null);

        clearDialogListener();

        if (CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().setOfflineMode(false);
            CrewTypeRepository.getInstance().applyCrewTypes();
        }

        // rsp.data must be non-null here.
        MainActivity.launchWithRoute(this, rsp.data.getRouteInfo());
        finish();
    }

    private void showTextInfo2() {
        // Unlike most methods here, orderContentView is not null-checked and must be set.
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void onRestoreOrder() {
        // Outside restoring mode the arrival animation plays and the state change waits 2 seconds;
        // a restored order goes straight to the awaiting state. Both paths clear auctionPending
        // and stop auto search.
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (crewListView != null) {
                crewListView.startArrivingAnimation();
            }
            RequirementsManager.getInstance().clear();

            final SelectCrewActivity self = this;
            new Handler().postDelayed(() -> self.onArrivingToDeparture(), 2000L);
        } else {
            pushState(CrewSearchState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateOrderState();
        }
        auctionPending = false;
        stopAutoSearch();
    }

}
