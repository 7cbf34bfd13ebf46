package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import cancelreason.CancelReasonActions;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order.OrderFacade;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import ri.v_2;

import alerts.AlertDialogs;

import app.payments.PaymentManager;

import app.favorite.model.AnimatingContainerState;
import crewstate.CrewFlowState;
import app.favorite.model.MarkersDisplayingType;

import app.analytics.Analytics;
import animations.AnimationQueueRunner;
import app.settings.CrewTypeRepository;
import errors.ProviderError;
import formatting.MoneyFormatter;
import logging.ErrorLogger;
import modes.OrderMode;
import pricing.AnalyticsStore;
import requirements.RequirementsManager;
import timing.TimeProvider;

/**
 * Screen shown while an order is being created, restored or auto-searched. It hosts the map, the
 * crew sheet, chat, auction and the penalty and queue snackbars.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements TransporterInfoView.TransporterInfoListener, OrderContentView.OrderContentListener, AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, SecondaryPanelView.PanelListener, SecondaryPanelView.PanelCallback, CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, SelectCrewSwipePagerView.SwipeListener, CancelReasonActions, AuctionView.AuctionViewListener, AuctionAmountView.AuctionListener, DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {

    private TextView titleView;
    private boolean isCrewAssignedNotified;
    private boolean backPressed;
    private boolean isAutoSearchActive;

    private SelectCrewSwipePagerView auxiliaryView;

    private View cancelFrame;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;

    private ViewGroup mainContainer;
    private TabLayout tabLayout;
    private TextView alertButton;
    private boolean isCrewAssigned;
    private View anchorView;
    private View crewProgressView;

    private boolean chatInitialized;
    private boolean bottomSheetLocked;
    private PinView pinView;
    private ProgressBar progressBar;
    private OrderContentView orderContentView;
    private TextView counterTextView;
    private boolean needsCrewRefresh;
    private View alertContainer;
    private CrewFlowState previousCrewState;
    private TextView crewStatusText;
    private View centerPin;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup rootContainer;
    private ImageView combinedOrderIcon;
    private TextView combinedOrderAmount;

    private View currentLocationClickable;
    private boolean isTimerRunning;
    private ProgressBar loadProgress;

    private MarkersDisplayingType markersDisplayingType;

    private ViewGroup.LayoutParams savedLayoutParams;

    private FooterButtonView footerButton;

    private OrderStatusView crewListView;

    private CrewFlowState currentCrewState;
    private final ui.a_2 disposables = new ui.a_2();
    private Handler animationHandler;

    private ChatView chatView;

    private boolean animating = false;
    private View overlayView;

    private TouchGestureDetector gestureDetector;
    private SecondaryPanelView secondaryPanel;

    private TextView combinedOrderMessage;

    private boolean isSelectionPending;
    private MapViewTouchableLayer mapLayer;

    private OrderMode orderMode;
    private TextView alertTitleView;
    private View combinedOrderBackground;
    private AnimationQueueRunner animationQueueRunner;
    private Runnable hideRunnable;
    private boolean auctionPending;
    private ViewGroup contentContainer;
    private TransporterInfoView bottomFragment;
    private int crewListHeight;

    /**
     * isAutoSearchActive works as a once-only guard: the queue snackbar is shown only while it is
     * false and the order is not in the queue, and this method then sets it. This method never
     * clears it.
     */
    private void showOrderInQueueDialog() {
        if (alertTitleView != null && titleView != null && alertButton != null) {
            if (!isSelectionPending) {
                if (!isAutoSearchActive && !OrderFacade.getInstance().isOrderInQueue()) {
                    alertTitleView.setText(R.string.dialog_alert_title);
                    titleView.setText(R.string.order_in_queue_snackbar_msg);
                    alertButton.setText(R.string.app_error_dialog_btn);
                    alertButton.setOnClickListener(SelectCrewActivity.this::onShowMapClick);
                    alertButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
                    if (!isAutoSearchActive) {
                        isAutoSearchActive = true;
                        PinViewAnimations.setVisibleAnimated(alertContainer, true, null);
                        PinViewAnimations.setVisibleAnimated(alertTitleView, true, null);
                        PinViewAnimations.setVisibleAnimated(titleView, true, null);
                        PinViewAnimations.setVisibleAnimated(alertButton, true, null);
                        OrderFacade.getInstance().startRefreshing();
                    }
                }
            }
        }
    }

    /**
     * Static forwarders to instance methods; activity must be non-null.
     */
    public static void onCrewListLoadedCallback(SelectCrewActivity activity, List crews) {
        activity.onCrewListLoaded(crews);
    }

    public static void onCrewListErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onAgreementError(error);
    }

    private void attachMapTouchListener() {

        if (interceptLayout != null) {
            interceptLayout.setOnTouchListener(this::handleCrewTouch);
        }
    }

    /**
     * orderMode must be non-null, since equals is called on it. For a mode not listed here the
     * overlay is hidden but the activity stays open.
     */
    private void closeByFlowMode() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // When restoring, the active order is dropped and MainActivity is launched before
            // finishing, so the user returns to the main screen instead of whatever was below. If
            // buses are selected, offline mode is switched off and the crew types are re-applied
            // first.
            OrderFacade.getInstance().setActiveOrder(null);
            clearDialogListener();
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
    }

    /**
     * getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid scaling it
     * a second time. The int cast drops any fractional pixel.
     */
    private void bindFundsFillingViews() {
        crewProgressView = findViewById(R.id.solrevio_shadow);
        crewProgressView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
        progressBar = findViewById(R.id.solrevio_transfer_progress);
        crewStatusText = findViewById(R.id.solrevio_transfer_progress_msg);
        crewStatusText.setText(R.string.auction_wait_msg);

        int textSize = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        crewStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    /**
     * Alpha is forced to 1 so the overlay is fully opaque whatever alpha it had before.
     */
    private void showTransparentBackground() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        if (overlayView != null) {
            overlayView.setAlpha(1f);
        }
    }

    private static v_2 getPreliminaryCostObservable(OrderFacade orderFacade, OrderPreliminaryInfo orderPreliminaryInfo) {
        return orderFacade.getPreliminaryCost().D(qj.a_2.b());
    }

    /**
     * The black background is made visible at alpha 0, so it is present in the layout without
     * being seen. Unlike the other views here, auctionView is not null-checked and must already
     * exist. Intercepting is turned off so touches reach the crew list.
     */
    private void showCrewList() {
        auctionView.getBlackBackground().setAlpha(0);
        auctionView.getBlackBackground().setVisibility(View.VISIBLE);
        addViewToGroup(interceptLayout, mainMenuView);
        if (crewListView != null) {
            crewListView.showFlap();
        }
        if (footerButton != null) {
            footerButton.setVisibility(View.VISIBLE);
        }
        if (interceptLayout != null) {
            interceptLayout.setInterceptable(false);
        }
    }

    private static v_2 getCostObservable(TimeProvider timeProvider, OrderPreliminaryInfo orderPreliminaryInfo) {
        return timeProvider.getTimeSingle();
    }

    /**
     * The order of steps matters. Pending requests are cancelled before anything is refreshed. The
     * second currentCrewState comparison runs after pushState, so it sees whatever state pushState
     * left. currentCrewState must be non-null or the equals calls throw.
     */
    private void refreshState() {
        cancelPendingRequest();
        RequirementsManager.getInstance().refresh();

        // isCrewAssigned only ever goes from false to true here. Once set, the active order is not
        // consulted again.
        if (!isCrewAssigned) {
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            if (order != null) {
                isCrewAssigned = order.isCrewAssigned();
                if (isCrewAssigned && orderContentView != null) {
                    orderContentView.markCrewRefreshPending();
                }
            }
        }

        if (!currentCrewState.equals(previousCrewState)) {
            requestCrewsUpdate();
        }

        if (crewListView != null) {
            crewListView.updateButtonsForOrder();
        }
        // backPressed is a one-shot flag: the saved layout params are restored only on the first
        // refresh.
        if (!backPressed) {
            backPressed = true;
            restoreLayoutParams();
        }

        showOrderedCrewMarkers();
        // The MOVING_TO_SOURCE_ADDRESS state is pushed once, and only when the order does not flag
        // a required payment. If payment is required, a later refresh can still push it.
        if (!isCrewAssignedNotified && !OrderFacade.getInstance().isPaymentRequiredFlag()) {
            isCrewAssignedNotified = true;
            pushState(CrewFlowState.MOVING_TO_SOURCE_ADDRESS);
            updateOrderState();
        }

        if (!currentCrewState.equals(previousCrewState)) {
            needsCrewRefresh = false;
            setupLayoutListeners();
        }

        if (OrderFacade.getInstance().isOrderInProgress()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
            }
        }
        auctionPending = false;

        if (!chatInitialized) {
            chatInitialized = true;
            sendMovingToSourceEvent();
        }
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            setCrewPanelVisible(false);
        }

        if (orderContentView != null && secondaryPanel != null) {

            AnimatingContainerState animatingState = orderContentView.getAnimatingState();

            // The status animation runs only when nothing else occupies the sheet: no secondary
            // panel, chat or swipe pager visible, no detail or edit mode, and not already STATUS
            // or MAXIMIZED. A null chatView or auxiliaryView makes the condition false, so the
            // animation is skipped.
            if (animatingState != AnimatingContainerState.STATUS
                    && (secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && (auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive() && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

                animateToStatus(createTouchState(null), () -> {

                    checkCrewAvailability();
                });

            }
        }
        stopAutoSearch();


    }

    private void sendShareTripEvent() {
        Analytics analytics = Analytics.getInstance();
        Bundle params = new Bundle();
        analytics.logEventWithParams("on_share_trip", params);
    }

    private void showUpdateOrderError() {
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.update_order_error_message).setNegativeButton(R.string.app_ok, null).setCancelable(false).show(AlertDialogs.Builder.defaultConfig());
    }

    /**
     * getHeight() is 0 before the first layout pass, so the height is read in a global-layout
     * callback. The listener removes itself on the first call, so the height is captured once.
     */
    private void observeLayoutHeight() {

        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = contentView.getHeight();
                setCurrentIndex(SelectCrewActivity.this, height);

                if (getOrderContentView(SelectCrewActivity.this) != null) {
                    getOrderContentView(SelectCrewActivity.this).setScreenHeight(getSelectedCrewIndex(SelectCrewActivity.this));
                }
            }
        });
    }

    /**
     * Prefers the crew type of the active order's group; a group id of 0 or less means none. If
     * that type has no requirements, or cannot be found, the result falls back to the currently
     * selected crew type. A non-empty requirements list counts as acceleration used.
     */
    private AccelerationDialog.AccelerationStatus getAccelerationState() {
        int crewGroupId;
        CrewType crewType = null;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && (crewGroupId = activeOrder.getCrewGroupId()) > 0) {
            crewType = CrewTypeRepository.getInstance().getCrewTypeById(crewGroupId);
        }

        if (crewType != null) {
            List requirementsFor = RequirementsManager.getInstance().getRequirementsFor(crewType);
            if (requirementsFor != null && !requirementsFor.isEmpty()) {
                return AccelerationDialog.AccelerationStatus.ACCELERATION_USED;
            }
        }
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List requirements = RequirementsManager.getInstance().getRequirementsFor(currentCrewType);
        return (requirements != null && !requirements.isEmpty()) ? AccelerationDialog.AccelerationStatus.ACCELERATION_USED : AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED;

    }

    private void initProgressListener() {

        gestureDetector = new TouchGestureDetector(this) {
            @Override
            public void onGesture(TouchGestureDetector.GestureListener gesture) {
                setSheetState(SelectCrewActivity.this, gesture);
            }
        };
    }

    private void showChatView3() {
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.VISIBLE);
            secondaryPanel.setAlpha(1f);
        }
    }

    private static boolean isErrorHandled(SelectCrewActivity activity, Throwable err) {
        return activity.checkErrorHandled(err);
    }

    /**
     * The crew list is told to wait for the update before it is switched out of the auction state.
     * The price from the slider is applied afterwards.
     */
    private void onFooterButtonClick(View v) {
        if (crewListView != null) {

            crewListView.setWaitForUpdateComplete(true);

            crewListView.updateForAuctionState(false);
        }
        updatePriceFromSlider();
        logAuctionPriceEdit();
    }

    private static void onTimeZoneUpdated(TaxophoneTimeZone zone) {

    }

    /**
     * Which cleanup runs depends on whether the payment options use a hold. With a hold, the
     * screen finishes after the orders check. Without one, the crew selection is reset and the
     * crew list is told the order was deleted. Both paths then notify listeners of the order
     * change and refresh requirements.
     */
    private void reloadOrderData() {
        hideTimerViews();

        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefresh();
        }

        // Local view state is cleared before the facade fields, and the current order id is stored
        // in between.
        clearOrderData();
        resetCrewViews();

        storeCurrentOrderId();

        OrderFacade.getInstance().clearDepartureAddress();
        OrderFacade.getInstance().clearDestinationAddress();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearPreliminaryInfo();
        OrderFacade.getInstance().clearDepartureWarning();
        OrderFacade.getInstance().clearPreliminaryCost();
        OrderFacade.getInstance().clearWarningText();
        OrderFacade.getInstance().clearSelectedCrewGroup();
        OrderFacade.getInstance().clearPaymentState();
        OrderFacade.getInstance().resetCrewSearch();

        notifyOrderIdChanged();

        if (PaymentManager.getInstance().getPaymentOptions().isHoldUsed()) {
            loadPaymentState();
            updateChatVisibility();

            cancelCrewAvailabilityCheck();
            finishAfterOrdersCheck();
        } else {
            loadPaymentState();
            resetCrewSelection();
            notifyOrderIdChanged();
            updateChatVisibility();
            Analytics.getInstance().logPermissionGranted();
            cancelCrewAvailabilityCheck();
            if (crewListView != null) {
                crewListView.onOrderDeleted();
            }
        }
        OrderFacade.getInstance().notifyOrderChanged();

        RequirementsManager.getInstance().refresh();
        stopAutoSearch();
    }

    /**
     * In ConstraintSet the constant 3 is TOP. Clearing the top constraints of both containers and
     * zeroing the top margin detaches them from anything above them. rootLayout must already be
     * bound when this runs.
     */
    private void updateLayoutConstraints() {

        if (mainContainer != null && interceptLayout != null && contentContainer != null) {
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(rootLayout);

            constraints.clear(R.id.select_crew_activity_main_container, 3);
            constraints.clear(R.id.draggable_container, 3);

            constraints.applyTo(rootLayout);

            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();
            margins.topMargin = 0;
            mainContainer.setLayoutParams(margins);

            mainContainer.requestLayout();
            interceptLayout.requestLayout();
            contentContainer.requestLayout();
            if (orderMode == OrderMode.RESTORING_EXISTING_ORDER && orderContentView != null) {
                orderContentView.updateOrderStateView();
            }
        }
    }

    /**
     * The message shows the minimal cost from AnalyticsStore. The dialog is not cancelable, so the
     * user must answer yes or no. Yes applies the given search state.
     */
    private void showCancelDialog(CrewFlowState state) {
        double price = AnalyticsStore.getInstance().getMinimalCost();
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessageText(MoneyFormatter.format(price)).setNegativeButton(R.string.app_no, this::onNegativeAnswer).setPositiveButton(R.string.app_yes, () -> applySearchState(state)).setCancelable(false).show(AlertDialogs.Builder.defaultConfig());
        logPenaltyDialogShow();
    }

    public static void onOrderCreatedCallback(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreatedResponse(response);
    }

    public static void onCreatedStateCallback(SelectCrewActivity activity, Boolean state) {
        activity.handleCreatedState(state);
    }

    /**
     * Returns false when there is no active order. Otherwise chat is allowed only in the states
     * listed by userCanUseChatStates.
     */
    private boolean isChatAvailable() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null && CreatedOrder.userCanUseChatStates().contains(order.getState());
    }

    /**
     * Sheet height is 40% of the screen, truncated. For example, a 2000 px screen gives 800 px and
     * a 1999 px screen gives 799 px.
     */
    private int calculateSheetHeight() {
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    /**
     * rootLayout and the containers are bound before resolveCrewsChoice runs. The main container
     * starts out intercepting touches; showCrewList switches this off. footerButton and pinView
     * are used without null checks, so these ids must exist in the layout.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        mainContainer = findViewById(R.id.draggable_container);
        rootContainer = findViewById(R.id.select_crew_activity_map_container);
        mapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptLayout = findViewById(R.id.select_crew_activity_main_container);
        interceptLayout.setInterceptable(true);

        contentContainer = findViewById(R.id.select_crew_activity_bottom_container);

        resolveCrewsChoice();
        pinView = findViewById(R.id.map_position_pin);
        pinView.setListener(this);
        centerPin = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        anchorView = findViewById(R.id.orders_button);
        counterTextView = findViewById(R.id.orders_count);

        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        bottomFragment = new TransporterInfoView(this);
        crewListView = new OrderStatusView(this);

        alertContainer = findViewById(R.id.penalty_background);

        alertTitleView = findViewById(R.id.penalty_header);
        titleView = findViewById(R.id.penalty_msg);

        alertButton = findViewById(R.id.penalty_action);

        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMessage = findViewById(R.id.combined_order_msg);
        combinedOrderAmount = findViewById(R.id.combined_order_amnt);

        currentLocationClickable = findViewById(R.id.current_location_button_clickable);
        cancelFrame = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);

    }

    /**
     * Alpha is reset to 1 while the view is hidden, so it shows fully opaque when made visible
     * again.
     */
    private void hideOrderContent() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }

        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }

        if (crewListView != null) {
            crewListView.setAlpha(1f);
        }
    }

    /**
     * Errors are passed to isRetryableCrewError as Throwable. The 3000 ms argument is 3 s.
     */
    private hm.a_2 createTimeoutObservable(ri.f_2 apiObservable) {
        return apiObservable.E(error -> isRetryableCrewError(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private void setupFooter() {
        setupTouchListeners();
        // The int 1 is taken as alpha 1f, making the black background fully opaque.
        auctionView.getBlackBackground().setAlpha(1);
        if (footerButton != null) {
            footerButton.setOnClickListener(SelectCrewActivity.this::onFooterButtonClick);
        }
        initOrderControls();
    }

    /**
     * Dispatches by error type. Only an unauthorized error or a provider error gets its own
     * handling. Otherwise a message made only of digits is read as a numeric code, and code 104
     * reloads the payment state and resets the crew selection. A null or empty message skips
     * parsing. Every branch ends by logging the original throwable, so a non-numeric message is
     * logged twice: once as the parse failure and once as itself.
     */
    private void handleError2(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        } else if (throwable instanceof ProviderError) {
            showProviderError();
        } else if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            try {
                int code = Integer.parseInt(throwable.getMessage());
                if (code == 104) {
                    loadPaymentState();
                    resetCrewSelection();
                    notifyOrderIdChanged();
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Switches an uncreated order, if there is one, to auto search before the crew list is updated
     * for the auction state.
     */
    private void resetOrderState() {
        cancelPendingTask();

        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        }
        if (crewListView != null) {
            crewListView.updateForAuctionState(hasStateChanged());
        }
        showOrderAutoSearch();
        stopAutoSearch();
    }

    /**
     * Updates are handed to an empty action and errors go to onAgreementErrorCallback. The
     * returned subscription is passed to disposables.
     */
    private void subscribeToOrderUpdates() {
        ui.b_2 disposable = OrderFacade.getInstance().getOrderStateUpdates().E(qj.a_2.b()).v(ti.a_2.a()).C(SelectCrewActivity::emptyAction, error -> SelectCrewActivity.onAgreementErrorCallback(this, (Throwable) error));
        disposables.c(disposable);
    }

    /**
     * Shows the penalty snackbar only when the current user owns the order, penalties are not
     * blocked, no selection is pending, no penalty is active and no timer is already running.
     * isTimerRunning is set here and never cleared in this method, so the snackbar appears at most
     * once until something else resets the flag.
     */
    private void showPenaltySnackbar() {
        if (alertTitleView != null && titleView != null && alertButton != null) {
            if (isCurrentUserOrderOwner()) {
                if (!isPenaltyBlocked()) {
                    if (!isSelectionPending) {
                        if (!isTimerRunning) {
                            if (!OrderFacade.getInstance().hasActivePenalty()) {
                                alertTitleView.setText(R.string.dialog_alert_title);
                                titleView.setText(R.string.penalty_snackbar_msg);
                                alertButton.setText(R.string.app_error_dialog_btn);
                                alertButton.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
                                alertButton.setOnClickListener(SelectCrewActivity.this::onViewClicked);
                                if (!isTimerRunning) {
                                    isTimerRunning = true;
                                    PinViewAnimations.setVisibleAnimated(alertContainer, true, null);
                                    PinViewAnimations.setVisibleAnimated(alertTitleView, true, null);
                                    PinViewAnimations.setVisibleAnimated(titleView, true, null);
                                    PinViewAnimations.setVisibleAnimated(alertButton, true, null);
                                    OrderFacade.getInstance().startRefreshing();

                                    // new Handler() binds to the calling thread's Looper, so this
                                    // must run on a thread that has one, normally the main thread.
                                    // The runnable is kept in a field so the delayed hide can be
                                    // referred to later. It fires after 10000 ms, which is 10 s.
                                    animationHandler = new Handler();
                                    hideRunnable = () -> SelectCrewActivity.this.hideTimerViews();
                                    animationHandler.postDelayed(hideRunnable, 10000L);
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    public static ri.d_2 getCurrentTariffCallback(OrderForStateResponse orderState) {
        return getCurrentTariff(orderState);
    }

}
