package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cancelreason.CancelReasonActions;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SwipeGestureDetector;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import com.zenrenix.taxophone.view.view.select_crew.BottomPanelFragment;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPagerView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alerts.AlertDialogs;

import app.analytics.Analytics;

import animation.AnimationQueueRunner;

import app.client.ClientInfoRepository;

import crews.CrewRepository;

import app.settings.CrewTypeRepository;

import debug.DebugSettings;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import features.FeatureFlags;

import app.favorite.model.AnimationSession;
import app.favorite.model.MarkersDisplayingType;

import order.OrderMode;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import store.AnalyticsStore;

public class SelectCrewActivity extends OrdersCounterActivity implements BottomPanelFragment.BottomPanelListener, OrderContentView.OrderContentListener, AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CrewPagerView.PagerScrollListener, CrewPagerView.PagerChangeListener, CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, AuxiliaryView.AuxiliaryListener, CancelReasonActions, AuctionView.AuctionViewListener, AuctionAmountView.AuctionListener, DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {

    private static final String dialogTag = AlertDialogs.AlertDialogBuilder.generateTag();

    private Snackbar snackbar2;

    private MarkersDisplayingType markersDisplayingType;

    /**
     * Every subscription started on this screen is added here.
     */
    private final ui.a_2 disposables = new ui.a_2();

    /**
     * Kept separately so that a touch can stop it on its own.
     */
    private ui.b_2 crewRefreshSubscription;

    /**
     * Cancelled and set to null before each new auction request.
     */
    private ui.b_2 auctionSubscription;

    private ui.b_2 assignedCrewSubscription;

    private OrderContentView orderContentView;

    private BottomPanelFragment bottomFragment;

    private FooterButtonView footerButton;

    private AuctionView auctionView;

    private AbstractMapView mapView;

    private TextView counterTextView;

    private TextView combinedOrderMessage;

    private ViewGroup rootContainer;

    private ViewGroup mainContainer;

    private InterceptableFrameLayout interceptLayout;

    private PinView pinView;

    private View cancelFrame;

    private boolean hasInitialized;

    private ProgressBar progressBar;

    private boolean canSwipeUp = false;

    private boolean animating = false;

    private ChatView chatView;

    private boolean auctionActive;

    private boolean awaitingCrews;

    private boolean auctionPending;

    private SwipeGestureDetector gestureDetector;

    private boolean isOrderChanged;

    private FrameLayout assignedCrewFrame;

    private ImageView assignedCrewIcon;

    private ProgressBar assignedCrewProgress;

    private boolean isTouchDown;

    private boolean autoZoom = true;

    private boolean bottomSheetLocked;

    private OrderMode orderMode;

    private View currentLocationClickable;

    private View centerPin;

    private ContainerDragAnimator animationHelper2;

    private AnimationQueueRunner animationQueueRunner;

    private AuxiliaryView auxiliaryView;

    private boolean animationIdle = true;

    private float dragOffset;

    private Runnable hideRunnable;

    private ComplexAnimatorController complexAnimator;

    /**
     * There are two sets of rules. With an active order, it must allow combining and no chat may
     * be visible. Then either the client uses combined orders or the order is already part of a
     * combined one; in the second case a null client still passes. Without an active order, a
     * draft must exist. The global switch, the client and the current crew type must all enable
     * combining, with no chat visible. A null client or crew type gives false.
     */
    @Override
    public boolean canCombineOrders() {
        CreatedOrder active = OrderFacade.getInstance().getActiveOrder();
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (active != null) {
            return active.isCanBeCombined() &&
                    (!isAnyChatVisible()) &&
                    ((info != null && info.isUseCombinedOrders()) || active.isPartOfCombined());
        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return false;
        }

        CrewType cachedCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        return (CrewTypeRepository.getInstance().isCombinedOrdersEnabled() &&
                info != null &&
                info.isUseCombinedOrders() &&
                cachedCrewType != null &&
                cachedCrewType.isUseCombinedOrders() &&
                (!isAnyChatVisible()));
    }

    /**
     * The field is set to null after cancelling, so a repeated call does nothing.
     */
    @Override
    public void cancelAuctionSubscription() {
        if (auctionSubscription != null) {
            auctionSubscription.f();
            auctionSubscription = null;
        }
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onCameraMoved() {

    }

    @Override
    public void setAutoZoom(boolean flag) {
        autoZoom = flag;
    }

    @Override
    public void resetOverlayBackgrounds() {
        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    @Override
    public void onChatOpened() {
        // Does nothing unless the facade reports chat as available and chatView exists.
        if (OrderFacade.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderFacade.getInstance().getChatCrewInfo());
                showCrewPanels();
            }
        }
    }

    /**
     * Returns silently when crew requests are unavailable. An active order without an assigned
     * crew also does nothing. Only a missing active order shows the error.
     */
    @Override
    public void cancelAssignedCrewOrder() {
        if (!CrewRepository.getInstance().isCrewRequestAvailable()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crew = order.getAssignedCrew();
            if (crew != null) {
                PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);

                PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
                PinViewAnimations.setVisibleAnimated(assignedCrewProgress, true, null);

                // The field holds only the latest request. Each request is also added to
                // disposables.
                assignedCrewSubscription = CrewRepository.getInstance()
                        .requestForCrew(crew.getId())
                        .D(qj.a_2.b())
                        .u(ti.a_2.a())
                        .B(result -> lambda$made$85(this, result), error -> lambda$made$36(this, error));

                disposables.c(assignedCrewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
        }
    }

    /**
     * orderMode must be set before this is called, since equals is invoked on it. auctionActive is
     * cleared in every mode.
     */
    @Override
    public void closeOrderScreen() {
        clearDialogListener();
        ApplicationProvider.getInstance().softLogout();

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();

        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // In restore mode, the selected crew and any overridden crew type are reset before
            // MainActivity is launched. This way the main screen starts from the restored crew
            // type.
            OrderFacade.getInstance().setSelectedCrew(null);

            // The override flag is cleared before the type is restored.
            if (CrewTypeRepository.getInstance().isCrewTypeOverridden()) {
                CrewTypeRepository.getInstance().setCrewTypeOverridden(false);
                CrewTypeRepository.getInstance().restoreCrewType();
            }

            MainActivity.launch(this);
            finish();

        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        auctionActive = false;
    }

    @Override
    public void onMessagesUpdated() {

    }

    public void setSoftInputAlwaysHidden() {
        Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Runs when a load completes and undoes what a touch or camera move disabled: the footer, the
     * geocode progress and the controls.
     */
    @Override
    public void onLoadFinished() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }

        if (mapView != null && pinView != null) {
            pinView.setGeocodeInProgress(false);

            UpdatedOrder updatedOrder = mapView.getUpdatedOrderWorkCopy();
            setControlsEnabled(true);

            if (updatedOrder != null) {
                // A hidden pin applies the order only after its show animation ends. A visible pin
                // is refreshed from the order right away.
                if (!pinView.isPinVisible()) {
                    pinView.showPinAnimated(() -> applyUpdatedOrder(updatedOrder));

                } else {
                    pinView.resetTimeAndRefresh();
                    pinView.setUpdatedOrderWorkCopy(updatedOrder);
                    pinView.refreshFromOrder();
                }

                // The multi-order flag is cleared before the suggested order is updated, so one
                // flag set causes one update.
                if (orderContentView != null && OrderFacade.getInstance().isMultiOrderFlag()) {
                    OrderFacade.getInstance().setMultiOrder(false);
                    orderContentView.updateSuggestedOrder(updatedOrder);
                }
            }

            // Both geocode sources are switched off after each load. A new ACTION_DOWN or
            // enableGeocodeFromCurrentPosition must switch them on again.
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        // This refresh depends only on mapView and the provider flag, not on pinView.
        if (mapView != null && FeatureFlags.getInstance().isZenreNixProvider()) {
            mapView.refreshIfReady();
        }
    }

    /**
     * The cost of the active order is loaded first. Without an active order, nothing happens.
     */
    @Override
    public void onCancelRequested() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            ui.b_2 disposable = AnalyticsStore.getInstance().loadOrderCost(order.getOrderId())
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(cost -> lambda$made$204(this, cost), error -> lambda$made$95(this, error));

            disposables.c(disposable);
        }
    }

    /**
     * Follows the same pattern as cancelAssignedCrewOrder but requests by driver id. Both methods
     * write to assignedCrewSubscription.
     */
    @Override
    public void loadAssignedDriver() {
        if (!CrewRepository.getInstance().isDriverRequestAvailable()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crew = order.getAssignedCrew();
            if (crew != null) {
                PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);

                PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
                PinViewAnimations.setVisibleAnimated(assignedCrewProgress, true, null);

                assignedCrewSubscription = CrewRepository.getInstance()
                        .requestForDriver(crew.getDriverId())
                        .D(qj.a_2.b())
                        .u(ti.a_2.a())
                        .B(result -> lambda$made$81(this, result), error -> lambda$made$74(this, error));

                disposables.c(assignedCrewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
        }
    }

    /**
     * The crew list is marked as loaded before returning to search.
     */
    @Override
    public void onCancelOrderClicked() {
        if (OrderFacade.getInstance().canReturnToSearch()) {
            if (orderContentView != null) {
                orderContentView.markCrewListLoaded();
            }

            returnToSearch();

        } else {
            onCancelOrderUnavailable();
        }
    }

    /**
     * ACCELERATION_USED requests acceleration and logs the click. ACCELERATION_NOT_USED starts the
     * cancel flow. Any other status is ignored.
     */
    @Override
    public void onNegative() {
        AccelerationDialog.AccelerationStatus status = getAccelerationState();
        if (status == AccelerationDialog.AccelerationStatus.ACCELERATION_USED) {
            onAccelerationRequested();
            logAccelerateButtonClick();

        } else if (status == AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED) {
            onCancelRequested();
        }
    }

    /**
     * The Google Pay data is read once, before the chain. Every stage then uses that same value.
     * The anchor view is disabled before the chain is built.
     */
    public void submitOrderWithGooglePay() {
        disableAnchorView();

        PaymentManager paymentManager = PaymentManager.getInstance();
        String googlePayData = PaymentManager.getInstance().getGooglePayData(this);

        ui.b_2 disposable = paymentManager.loadGpayTransaction()
                .m(transaction -> lambda$made$60(googlePayData, transaction))
                .m(deviceInfo -> lambda$made$202(this, deviceInfo))
                .D(qj.a_2.b())
                .i(info -> lambda$made$188(this, info))
                .m(info -> lambda$made$110(info))
                .f(500L, TimeUnit.MILLISECONDS)
                .u(ti.a_2.a())
                .D(qj.a_2.b())
                .i(response -> lambda$made$127(this, response))
                .u(ti.a_2.a())
                .m(response -> lambda$made$194(this, paymentManager, response))
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(result -> lambda$made$78(this, result), error -> lambda$made$42(this, error));

        disposables.c(disposable);
    }

    /**
     * True only when the current user is not the owner and the state is "waiting_confirm" or
     * "driver_refused". A null state or no active order gives false.
     */
    @Override
    public boolean isWaitingCrewConfirmation() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            String state = order.getState();
            return (!isCurrentUserOrderOwner() &&
                    (state != null && (state.equals("waiting_confirm") || state.equals("driver_refused"))));
        }

        return false;
    }

    /**
     * Both fine and coarse location must be granted. Either one alone gives false.
     */
    @Override
    public boolean canSelectAddress() {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLocationGranted && coarseLocationGranted;
    }

    /**
     * In driver-location mode with no mapView, nothing is requested and the controls stay enabled.
     * In every other path, the controls are disabled until the location callback runs.
     */
    @Override
    public void updateLocationMode() {
        if (auxiliaryView != null && auxiliaryView.getWorkMode() == AuxiliaryView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                mapView.refreshIfReady();

                auxiliaryView.setLocationSelected(false);

                requestLocationWithCallback((location) -> centerOnLocation(location), true);
                setControlsEnabled(false);
            }

        } else {
            if (auxiliaryView != null) {
                auxiliaryView.setLocationSelected(false);
            }

            requestLocationWithCallback((location) -> onLocationReceived(location), true);
            setControlsEnabled(false);
        }
    }

    /**
     * Both flags are set before the check starts, so they hold even if the check fails.
     */
    public void startCrewSearch() {
        awaitingCrews = true;
        auctionPending = false;

        ui.b_2 disposable = OrderFacade.getInstance()
                .checkCrewsAvailable()
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .f(2000L, TimeUnit.MILLISECONDS)
                .B(result -> lambda$made$138(this, result), error -> lambda$made$199(this, error));

        disposables.c(disposable);
    }

    /**
     * Touches are intercepted while the pager scrolls or can still swipe up.
     */
    @Override
    public void onScrollChanged(boolean canSwipe, boolean isScrolling) {
        canSwipeUp = canSwipe;
        animating = isScrolling;

        if (interceptLayout != null) {
            interceptLayout.setInterceptable(isScrolling || canSwipe);
        }
    }

    /**
     * animationHelper2 must be initialized before this is called. Order details are hidden only
     * after the expand animation ends.
     */
    @Override
    public void resetMapState2() {
        whitenBottomPanels();
        animationHelper2.expandAnimated(createTouchState(null), this::hideOrderDetails);
    }

    @Override
    public void onValidityChanged(boolean fieldsValid) {
        if (footerButton != null) {
            footerButton.setEnabled(!fieldsValid);
        }
    }

    /**
     * awaitingCrews is set before submission starts, as in startCrewSearch.
     */
    public void submitOrderForCreating() {
        awaitingCrews = true;
        disableAnchorView();

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        String googlePayData = PaymentManager.getInstance().getGooglePayData(this);

        ui.b_2 disposable = paymentManager.loadGpayTransaction()
                .m(transaction -> lambda$made$189(googlePayData, transaction))
                .m(deviceInfo -> lambda$made$101(this, deviceInfo))
                .D(qj.a_2.b())
                .i(info -> lambda$made$174(this, info))
                .m(info -> lambda$made$9(orderFacade, info))
                .f(500L, TimeUnit.MILLISECONDS)
                .u(ti.a_2.a())
                .i(response -> lambda$made$155(this, response))
                .D(qj.a_2.b())
                .m(response -> lambda$made$197(this, paymentManager, response))
                .u(ti.a_2.a())
                .B(result -> lambda$made$223(result), error -> lambda$made$11(this, error));

        disposables.c(disposable);
    }

    /**
     * Runs only for the order owner. The crew subscription and the availability check are stopped
     * first, so their results cannot arrive while the order is being updated.
     */
    public void updateExistingOrder() {
        if (!isCurrentUserOrderOwner()) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        disposeCrewSubscription();
        cancelCrewAvailabilityCheck();

        if (orderContentView != null) {
            orderContentView.setDetailEdit();
            orderContentView.setUpdating(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshOrderAndRequirements();
        }

        // The requisite id is read once. The same value is used to load crews and to find the
        // requisite for the payment settings.
        String requisiteId = paymentManager.getRequisiteId();

        ui.b_2 disposable = loadCrewsByQuery(requisiteId)
                .p()
                .e(paymentManager.applyPaymentSettings(false, false, paymentManager.findRequisite(requisiteId)))
                .e(getPaymentCompletable())
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(() -> finishPaymentFlow(paymentManager), error -> lambda$made$55(this, error));

        disposables.c(disposable);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Order, last location and draft are read before the two reset calls, so this method keeps
     * working with the values from before the reset. The addresses of the earlier draft are then
     * copied into whatever draft the facade returns afterwards. If the facade returns no draft by
     * then, the addresses are not carried over.
     */
    @Override
    public void leaveOrderFlow() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        Location currentLocation = AppPreferences.getInstance().getLastLocation();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        OrderFacade.resetOrderState();
        OrderFacade.resetDraftState();
        ApplicationProvider.getInstance().softLogout();
        clearDialogListener();

        if (order != null) {
            saveAddresses(order, currentLocation);

        } else if (uncreatedOrder != null) {
            UncreatedOrder temp = OrderFacade.getInstance().getUncreatedOrder();
            if (temp != null) {
                temp.setAddresses(uncreatedOrder.getAddresses());
                OrderFacade.getInstance().setUncreatedOrder(temp);
            }
        }

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) || orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();

        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setSelectedCrew(null);

            if (CrewTypeRepository.getInstance().isCrewTypeOverridden()) {
                CrewTypeRepository.getInstance().setCrewTypeOverridden(false);
                CrewTypeRepository.getInstance().restoreCrewType();
            }

            MainActivity.launch(this);
            finish();
        }
    }

    @Override
    public void onError(final int message) {
        showMessageResource(rootLayout, message, false);
    }

    /**
     * Selects a crew tapped on the map. This needs all views present, no active order, a non-empty
     * crew list, and a session id greater than zero. A null or non-positive id selects nothing.
     */
    @Override
    public void onMarkerSelected(AnimationSession session) {
        List list = CrewRepository.getInstance().getCrews();
        if (orderContentView != null && bottomFragment != null && mapView != null && isOrderNotActive() && list != null && !list.isEmpty() && session != null) {
            final Integer crewId = session.getId();

            if (crewId != null && session.getId() > 0) {
                int k = 0;
                int size = list.size();

                // The loop has no break. Every crew whose id matches reruns the whole selection,
                // so with duplicate ids the last match stays selected.
                for (; k < size; k++) {
                    CrewInfo currentCrew = (CrewInfo) list.get(k);
                    if (currentCrew != null && currentCrew.getId() == crewId) {
                        orderContentView.setListItemSelected(true);
                        OrderFacade.getInstance().setSelectedCrew(currentCrew);

                        bottomFragment.collapse();

                        orderContentView.showSelectedCrew();
                        orderContentView.refresh();

                        mapView.refreshIfReady();

                        auctionActive = true;

                        animateToSelection(createTouchState(null), null);

                        Analytics.getInstance().trackCrewSelectedOnMap();
                        logCrewOnMap();
                    }
                }
            }
        }

        // A marker with id -105 opens the road event dialog instead. This happens only when the
        // debug road event list is non-empty and the debug switch is on. It is checked even if the
        // crew selection above did not run.
        if (!DebugSettings.getInstance().getRoadEvents().isEmpty() && session != null && session.getId() != null && session.getId() == -105) {
            if (DebugSettings.getInstance().isRoadEventsEnabled()) {
                showRoadEventDialog(session);
            }
        }
    }

    /**
     * The timer is cancelled before tracking starts, so the old timer and the new tracking do not
     * run together.
     */
    @Override
    public void restartCrewTracking() {
        cancelTimerSubscription();
        startCrewTracking();
    }

    /**
     * Needs an active order; otherwise the call is ignored. Any previous auction subscription is
     * cancelled and cleared before the new request is sent.
     */
    @Override
    public void requestAuction(final int amount) {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            if (auctionSubscription != null) {
                auctionSubscription.f();
                auctionSubscription = null;
            }

            AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), amount);
            showInfoViews();
            sendAuctionRequest(param);
        }
    }

    @Override
    public void onBackToTariff() {

    }

    @Override
    public void onFooterClicked() {

    }

    @Override
    public void onHistoryRequested() {

    }

    @Override
    public void openAddCard(String returnUrl) {
        AddCardActivity.start(this, returnUrl);
    }

    @Override
    public void onCameraMoved2() {
        if (footerButton != null) {
            footerButton.setEnabled(false);
        }
    }

    @Override
    public void onMoveDown() {
        removeMainMenu();
    }

    /**
     * The pin is hidden and shows time progress until the location arrives. The controls stay
     * disabled until then.
     */
    public void enableGeocodeFromCurrentPosition() {
        if (pinView != null) {
            pinView.showTimeProgress();
            pinView.hidePin(true);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback((location) -> enableGeocodeFromLocation(location), true);
        setControlsEnabled(false);
    }

    @Override
    public boolean handleError(Throwable throwable) {
        return handleCommonError(throwable);
    }

    /**
     * Only sets a flag on the map; this method fetches nothing itself.
     */
    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    /**
     * Every event is forwarded to rootContainer before it is inspected here. Only ACTION_DOWN and
     * ACTION_UP change state; moves and other actions are only forwarded.
     */
    @Override
    public void onDispatchEvent(MotionEvent event) {
        if (rootContainer != null) {
            rootContainer.dispatchTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
            if (auxiliaryView != null) {
                AccelerationView.DisplayState state = auxiliaryView.getDisplayState();

                if (state == AccelerationView.DisplayState.VISIBLE) {
                    auxiliaryView.setFinishButtonEnabled(false);
                }
            }

            // The pending crew refresh is stopped when a touch begins. ACTION_UP below starts
            // polling again.
            if (crewRefreshSubscription != null && !crewRefreshSubscription.j()) {
                crewRefreshSubscription.f();
            }

            // The footer is disabled only while it is visible. onLoadFinished enables it again.
            if (footerButton != null && footerButton.getVisibility() == View.VISIBLE) {
                FeatureFlags.getInstance().setSearchLoading(true);
                onCameraMoved2();
            }

            if (mapView != null) {
                mapView.setUserInteracted(true);
            }

            // In suggested-order edit mode, touching the map allows geocoding from the map
            // position and hides the pin. onLoadFinished clears this flag again, so each touch
            // enables geocoding for one load only.
            if (orderContentView != null && pinView != null && orderContentView.isSuggestedEdit()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);

                    if (pinView != null && !pinView.isHidden()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.hidePin(true);
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouchDown = false;
            startCrewPolling();
        }
    }
}
