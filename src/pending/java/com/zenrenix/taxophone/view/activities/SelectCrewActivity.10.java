package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cancelreason.CancelReasonActions;
import app.client.ClientInfoRepository;
import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.favorite.model.AnimatingContainerState;
import crewstate.CrewState;
import crewstate.ScreenMode;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPagerView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ri.f_2;
import ri.v_2;

import alerts.AlertDialogs;

import crews.CrewRepository;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;
import settings.DebugSettings;
import requirements.RequirementsManager;
import time.TimeProvider;

/**
 * Screen for choosing a crew and following an order once it exists. It is its own listener for the
 * pager, map, panels, chat, dialogs and drag handling.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPagerView.CrewPagerListener,
        OrderContentView.OrderContentListener, AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        SecondaryPanelView.CancelListener, SecondaryPanelView.StateListener, CardAuthDialog.CardAuthListener,
        CrewSelectionListeners.CrewSelectionListener, DrawerListeners.DrawerListener, ChatView.Listener,
        AuxiliaryView.AuxiliaryListener, CancelReasonActions, CrewListView.CrewListListener,
        AuctionAmountView.AuctionListener, DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener,
        CrewInfoView.SelectionListener, PinView.PinViewListener {
    /**
     * Static state shared by every instance. Both launch methods reset chatShowing and replace the
     * weak callback references before starting the activity.
     */
    private static boolean chatShowing;
    /**
     * Held weakly, so the caller must keep its own strong reference to the callback, or the
     * callback can be collected before the activity reads it.
     */
    private static WeakReference dialogListenerRef;
    private static WeakReference secondaryCallbackRef;
    private boolean doneButtonClicked;
    private boolean crewStateViewsUpdated;
    private boolean isSelectionPending;
    private boolean isFooterInitialized;
    private boolean crewAvailableStateShown;
    private CrewState currentCrewState;
    private View crewProgressView;
    private CrewState previousCrewState;
    private ProgressBar progressBar;
    private boolean awaitingCrews;
    private TextView crewStatusText;
    private InterceptableFrameLayout interceptLayout;
    private ScreenMode screenMode;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private Handler handler;
    private OrderStatusView crewListView;
    private Runnable pendingRunnable;
    private AccelerationView accelerationView;
    private Handler animationHandler;
    private SecondaryPanelView secondaryPanel;
    private Runnable hideRunnable;
    private ChatView chatView;
    private boolean isCrewAssignedNotified;
    private AuctionAmountView mainMenuView;
    private boolean containerExpanded;
    private AuxiliaryView auxiliaryView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private boolean bottomSheetLocked;
    private FooterButtonView footerButton;
    private PinView pinView;
    private ViewGroup rootContainer;
    private TextView titleView;
    private boolean isCallBackRequested;
    private FrameLayout assignedCrewFrame;
    private TouchImageView fullImageView;
    private boolean backDisabled;
    private ImageView assignedCrewIcon;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean needsCrewRefresh;
    private boolean auctionPending;
    private boolean isCrewListLoaded;
    private boolean canSwipeUp = false;
    private boolean animating = false;
    private boolean autoZoom = true;

    public static void handleAuthErrorCallback(SelectCrewActivity activity, Throwable throwable) {
        activity.handleAuthError(throwable);
    }

    /**
     * Needs both a non-empty crew list and the repository's loaded flag. A list left over from
     * before loading finished does not count.
     */
    private boolean hasAvailableCrews() {
        List<CrewInfo> crews = CrewRepository.getInstance().getCrews();
        boolean isCrewDataReady = CrewRepository.getInstance().isLoaded();

        return !CollectionUtils.isEmpty(crews) && isCrewDataReady;

    }

    private CrewInfo findAssignedCrew() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return null;
        }
        return activeOrder.getAssignedCrew();
    }

    private void postUpdateAfterLayout() {
        runAfterLayout(this::updateAfterLayout);
    }

    /**
     * The call buttons are re-enabled only when the matching phone is not available. Types other
     * than DRIVER and DISPATCHER do nothing. Both branches act on the same views.
     */
    private void onPhoneCallBackWait(PhoneCallBackWaitDialog.Type type) {
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!LocationProvider.getInstance().isDriverPhoneAvailable()) {
                if (crewListView != null) {
                    crewListView.enableDriverCallButton();
                }
                if (chatView != null) {
                    chatView.setActionState(true);
                }
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER
                && !LocationProvider.getInstance().isDispatcherPhoneAvailable()) {
            if (crewListView != null) {
                crewListView.enableDriverCallButton();
            }
            if (chatView != null) {
                chatView.setActionState(true);
            }
        }
    }

    private v_2 subscribeToCreatedOrder(PaymentManager paymentManager, OrderForCreatingResponse created) {
        return paymentManager.requestPaymentInfo()
                .y(source -> withTimeoutAndErrorHandlingCallback(this, (f_2) source))
                .D(qj.a_2.b());
    }

    /**
     * While the prize-change info state is showing, the first click only leaves that state. It
     * does not mark done and does not run the action, so a second click is needed.
     */
    private void onDoneButtonClick(Runnable runnable, View view) {
        if (orderContentView != null && orderContentView.isInPrizeChangeInfoState()) {
            orderContentView.setInPrizeChangeInfoState(false);
            orderContentView.showGroupSelectionButton();
            return;
        }
        doneButtonClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        runnable.run();
    }

    private static boolean checkErrorHandled(SelectCrewActivity activity, Throwable throwable) {
        return activity.isErrorHandled(throwable);
    }

    /**
     * Submits only when an uncreated order exists. stopAutoSearch runs in both cases.
     */
    private void enableAutoSearch() {
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(true);
            submitOrderWithGooglePay();
        }
        stopAutoSearch();
    }

    private void clearTouchListener() {
        if (mainMenuView != null) {
            mainMenuView.setOnTouchListener(null);
        }
    }

    /**
     * Zoom is reset before the new bitmap is set, so the previous image's zoom is not carried
     * over. The limit is 5x. The frame and icon are still animated visible if fullImageView is
     * null.
     */
    private void showZoomedImage(Bitmap bmp) {
        if (fullImageView != null) {
            fullImageView.resetZoom();
            fullImageView.setMaxZoom(5f);
            fullImageView.setImageBitmap(bmp);
        }

        PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
        PinViewAnimations.setVisibleAnimated(fullImageView, true, null);
    }

    public static void onBooleanResultCallback(SelectCrewActivity activity, Boolean result) {
        activity.onBooleanResult(result);
    }

    /**
     * Needs every panel to exist and be not VISIBLE, autoZoom on, back not disabled, and the
     * active order not in auction mode. With no active order, the auction check passes.
     */
    private boolean canStartAutoSearch() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return autoZoom && !backDisabled && chatView != null && secondaryPanel != null
                && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && accelerationView != null && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (order == null || !order.isInAuctionMode());
    }

    private PhoneCallBackWaitDialog.Listener createPhoneCallBackListener() {
        return this::onPhoneCallBackWait;
    }

    private void postRefreshAfterLayout() {
        runAfterLayout(this::refreshAfterLayout);
    }

    /**
     * Assumes secondaryPanel is non-null with a non-null cancel state. createCancelListener checks
     * this only when the callback is created. Every unlisted state falls through to
     * completeOrderFinish.
     */
    private void onCancelStateChanged() {
        switch (secondaryPanel.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                initCreatedOrder();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                finishOrderFlow();
                break;
            default:
                completeOrderFinish();
                break;
        }
    }

    private static void noopBooleanCallback(Boolean arg) {
    }

    private void showChatMode() {
        expandOrderView();
        pushState(ScreenMode.CHAT);
    }

    private hm.a_2 withTimeoutAndErrorHandling(f_2 source) {
        return source
                .E(throwable -> isErrorHandledCallback(this, (Throwable) throwable))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void refreshScreenState() {
        cancelPendingRequest();
        RequirementsManager.getInstance().clear();

        if (!awaitingCrews) {
            CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
            // The assignment is intended. awaitingCrews takes the active order's isCrewAssigned
            // value. Once it is true, this whole block is skipped on later calls.
            if (activeOrder != null && (awaitingCrews = activeOrder.isCrewAssigned())) {
                if (orderContentView != null) {
                    orderContentView.markCrewRefreshPending();
                }
            }
        }

        // The status animation starts only when no panel, detail view or edit is open, the
        // container is neither STATUS nor MAXIMIZED, and no search is running.
        if (orderContentView != null && secondaryPanel != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !orderContentView.isDetailState()
                && !orderContentView.isAnyEditActive()
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED
                && !isSearching()) {
            animateToStatus(createTouchState(null), this::checkCrewAvailability);
        }

        // currentCrewState must be non-null here. The comparison dereferences it, while
        // previousCrewState may be null.
        if (!currentCrewState.equals(previousCrewState)) {
            handleErrorLog();
        }

        if (crewListView != null) {
            crewListView.onStateChanged(hasStateChanged());
        }

        // The footer is built only once per instance. The flag is set before initFooter runs.
        if (!isFooterInitialized) {
            isFooterInitialized = true;
            initFooter();
        }

        refreshOrderInfo();

        // Runs once, and only after order creation has finished. The state is set before
        // onCrewAvailable so the callback sees CREW_AVAILABLE_AND_ASSIGNED.
        if (!crewAvailableStateShown && !OrderFacade.getInstance().isOrderCreating()) {
            crewAvailableStateShown = true;
            setCrewState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            onCrewAvailable();
        }

        // This is checked again because setCrewState above may have changed currentCrewState. The
        // views can need updating even if the first check did not fire.
        if (!currentCrewState.equals(previousCrewState)) {
            crewStateViewsUpdated = false;
            updateCrewStateViews();
        }

        if (OrderFacade.getInstance().hasCreatedOrder()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
            }
        }

        needsCrewRefresh = false;

        // The first-load callback fires once per instance.
        if (!isCrewAssignedNotified) {
            isCrewAssignedNotified = true;
            onFirstLoadComplete();
        }

        stopAutoSearch();
    }

    private void storeCurrentOrderId() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        // An id of zero or below is treated as not yet assigned and is not stored. A valid id is
        // stored as its decimal string, e.g. 1234 becomes "1234".
        if (activeOrder == null || activeOrder.getOrderId() <= 0) return;

        OrderFacade.getInstance().setCurrentOrderId(String.valueOf(activeOrder.getOrderId()));
    }

    /**
     * Only the positive button applies the state change. The negative button and a back-press both
     * just dismiss the dialog.
     */
    private void showCancelOrderDialog(CrewState state) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, () -> applySearchStateChange(state))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public static v_2 createCostObservableCallback(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return getCostObservable(timeProvider, info);
    }

    public static hm.a_2 loadCrewForOrderCallback(SelectCrewActivity activity, CreatedOrder order) {
        return activity.loadCrewForOrder(order);
    }

    /**
     * A null display state counts as not visible. If any of the five views is missing, the result
     * is false, so callers treat that as panels still open.
     */
    private boolean areAllPanelsHidden() {
        return orderContentView != null && chatView != null && auxiliaryView != null
                && accelerationView != null && secondaryPanel != null
                && !orderContentView.isAnyEditActive()
                && !orderContentView.isDetailState()
                && !orderContentView.isSuggestedEdit()
                && !orderContentView.isCommentEdit()
                && !orderContentView.isPhoneEdit()
                && !orderContentView.isRequirementsEdit()
                && !orderContentView.isNoEditActive()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (auxiliaryView.getDisplayState() == null || !auxiliaryView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (accelerationView.getDisplayState() == null || !accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (secondaryPanel.getDisplayState() == null || !secondaryPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE));
    }

    private AccelerationView.Callback createCancelListener() {
        // Returns null when there is no cancel state, so callers must accept a null callback.
        if (secondaryPanel != null && secondaryPanel.getCancelState() != null) {
            return this::onCancelStateChanged;
        }
        return null;
    }

    private void postLoadCrewData() {
        runAfterLayout(this::loadCrewData);
    }

    private static void noopVoid() {
    }

    /**
     * Each known error type gets its own handling. In every case the anchor view is re-enabled,
     * the pending flag cleared and the error logged, so a new selection can start.
     */
    private void handleCrewSelectionError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        } else if (throwable instanceof OrderErrors.OrderCostException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof OrderErrors.OrderSetupException) {
            setupAccelerationListener();
        }
        enableAnchorView();
        isSelectionPending = false;
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Swipe-up is disabled last, after the content view is back in place and the acceleration view
     * is hidden.
     */
    private void resetPanelsToHidden() {
        replaceViewInGroup(interceptLayout, orderContentView);
        applyAutoSearchState();
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();
        canSwipeUp = false;
    }

    /**
     * Debug settings are enabled on every load. The map is refreshed only if the chat is hidden
     * and the list was already marked loaded.
     */
    private void onCrewListLoaded(List<CrewInfo> list) {
        DebugSettings.getInstance().setEnabled(true);
        if (mapView != null && chatView != null) {
            boolean isChatHidden = chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN;
            if (isChatHidden && isCrewListLoaded) {
                mapView.markMapReady();
                mapView.refreshIfReady();
            }
        }
    }

    /**
     * The chat is closed only if it is visible. Order, requirement, route and pending state are
     * cleared before finishOrder and the crew selection reset.
     */
    private void resetCurrentOrder() {
        hideTimerViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearPreliminaryState();
        OrderFacade.getInstance().clearRouteState();
        OrderFacade.getInstance().clearPendingUpdates();
        if (crewListView != null) {
            crewListView.reset();
        }
        finishOrder();
        clearCrewSelection();
    }

    /**
     * Nothing is cleared unless both the handler and the runnable are set. After removal both are
     * nulled, so a second call does nothing.
     */
    private void cancelPendingHandlerTask() {
        if (animationHandler != null && hideRunnable != null) {
            animationHandler.removeCallbacks(hideRunnable);
            animationHandler = null;
            hideRunnable = null;
        }
    }

    private void showInfoViews() {
        crewProgressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        crewStatusText.setVisibility(View.VISIBLE);
    }

    public static void checkPreliminaryCostCallback(SelectCrewActivity activity, OrderPreliminaryInfo info) throws OrderErrors.OrderCostException {
        activity.checkPreliminaryCost(info);
    }

    private boolean isCrewNotAssigned() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() == null;
    }

    /**
     * Returns 0 when orderContentView is null. With no active order, the height depends on whether
     * a crew is selected. An active order in state "new" without auto-search uses the info text
     * height.
     */
    private int computeBottomSheetHeight() {
        int sheetHeight = 0;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        UncreatedOrder creatingOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (orderContentView != null) {
            if (activeOrder == null) {
                if (creatingOrder == null || creatingOrder.getSelectedCrew() == null) {
                    sheetHeight = orderContentView.getInfoTextHeight();
                } else {
                    sheetHeight = orderContentView.getItemHeightForSelection();
                }
            } else {
                String orderState = activeOrder.getState();
                boolean isAutoSearching = OrderFacade.getInstance().isAutoSearching();

                // The literal is compared case-sensitively, and a null state skips this branch.
                if (orderState != null && orderState.equals("new") && !isAutoSearching) {
                    sheetHeight = orderContentView.getInfoTextHeight();
                } else if (OrderFacade.getInstance().getSelectedCrew() != null) {
                    sheetHeight = orderContentView.getItemHeightForState();
                } else {
                    sheetHeight = orderContentView.getItemHeightForSelection();
                }
            }
        }

        return sheetHeight;
    }

    private void postShowExpandedState() {
        runAfterLayout(this::showExpandedState);
    }

    /**
     * Because of short-circuiting, selectAddress(false) is called only while the pin is hidden.
     * The pin is re-shown only if that call returns non-null.
     */
    private void clearPinView() {
        if (pinView != null && pinView.isHidden() && pinView.selectAddress(false) != null) {
            pinView.showPinAnimated(null);
        }
    }

    private void resetCrewListView() {
        if (crewListView != null) {
            crewListView.clearState();
            crewListView.hideClientComing(true);
            crewListView.updateForCrewSelection(true);
            PushMessageHandler.getInstance().removeMessage(0);
        }
        updateChatIcon(false);
    }

    private static void runCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private void handleErrorLog(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Unlike resetOrderFlow, this keeps frequent state and order options. The bottom panel reset
     * goes through runWithErrorHandling, with handleLoadError receiving failures.
     */
    private void cancelOrderFlow() {
        hideTimerViews();
        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().cancelOrderCreation();
        OrderFacade.getInstance().clearCachedAddresses();
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearCostState();
        clearOrderData();
        resetAutoSearchState();
        runWithErrorHandling(this::resetBottomPanel, this::handleLoadError);
    }

    /**
     * Removes the selected crew from the repository's list in place, matched by equals. The
     * assigned crew is cleared even when nothing was removed.
     */
    private void removeCrewFromList() {
        CrewInfo selectedCrew = OrderFacade.getInstance().getSelectedCrew();
        List<CrewInfo> crews = CrewRepository.getInstance().getCrews();

        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            crews.remove(selectedCrew);
        }

        OrderFacade.getInstance().setAssignedCrew(null);
    }

    /**
     * Leaves secondaryCallbackRef as it was. Only launchWithCallbacks replaces it.
     */
    public static void launch(Context context, BaseActivity.Callback callback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatShowing = false;
        dialogListenerRef = new WeakReference<>(callback);
        context.startActivity(intent);
    }

    public static hm.a_2 createTimedRequestCallback(SelectCrewActivity activity, f_2 source) {
        return activity.createTimedRequest(source);
    }

    public static void handleCardPaymentCallback(CardPayment payment) {
        handleCardPayment(payment);
    }

    public static TaxophoneTimeZone updateDepartureTimezoneCallback(OrderFacade orderFacade, TaxophoneTimeZone timezone) {
        return updateDepartureTimezone(orderFacade, timezone);
    }

    /**
     * False when there is no current client, so a missing profile never offers card refill.
     */
    private boolean canRefillByBankCard() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null
                && !client.isCashDenied()
                && client.isCanRefillBalanceByBankCard()
                && !client.isFamilyAccountForSimpleUser();
    }

    private String formatBalanceText() {
        return String.format(PaymentManager.getInstance().getCurrencyFormat(),
                Double.valueOf(getCrewCost(getBaseCost())));
    }

    /**
     * Only runs when both chatView and contentContainer exist. The chat is shown 300 ms after its
     * view is swapped in.
     */
    private void expandOrderView() {
        if (chatView != null && contentContainer != null) {

            clearDisplayAfterAnimationPlaceholder();
            replaceViewInGroup(contentContainer, chatView);

            // Delay showing chat view
            Runnable delayedTask = this::showChatView;
            chatView.postDelayed(delayedTask, 300L);

            contentContainer.setClickable(false);
            contentContainer.setFocusable(false);

            drawerLayout.setDrawerLockMode(1);
            this.headerTapEnabled = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
            }

            // The layout params are saved before being replaced with MATCH_PARENT in both
            // directions. Each call overwrites the saved value, and null params are left
            // unchanged.
            savedLayoutParams = contentContainer.getLayoutParams();
            if (savedLayoutParams != null) {
                contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (auxiliaryView != null) {
                auxiliaryView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }
    }

    /**
     * Marks done even when the listener is null.
     */
    private void runAndMarkDone(Runnable clickListener, View view) {
        if (clickListener != null) {
            clickListener.run();
        }
        doneButtonClicked = true;
    }

    private void handleAuthError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    private void hideAndRunCallback(BaseActivity.Callback callback) {
        replaceViewInGroup(interceptLayout, orderContentView);
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();

        // Delay execution of callback
        Handler handler = new Handler();
        Runnable runnable = () -> runCallback(callback);
        handler.postDelayed(runnable, 1000L);
    }

    /**
     * Map interaction is turned back on and the animating flag cleared only after the content view
     * has been restored.
     */
    private void restoreExpandedState() {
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
     * The widest reset in this class: it clears session, requirements, route, creation, addresses,
     * crew, frequent state, options, group and cost before onOrderFlowReset runs.
     */
    private void resetOrderFlow() {
        hideTimerViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }

        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearPreliminaryState();
        OrderFacade.getInstance().clearRouteState();
        OrderFacade.getInstance().clearPendingUpdates();
        OrderFacade.getInstance().cancelOrderCreation();
        OrderFacade.getInstance().clearCachedAddresses();
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().clearFrequentState();
        OrderFacade.getInstance().clearOrderOptions();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearCostState();

        runWithErrorHandling(this::onOrderFlowReset, this::onOrderFlowResetError);
        stopAutoSearch();
    }

    /**
     * Same rule as cancelPendingHandlerTask. Both fields must be set, and both are nulled after
     * removal.
     */
    private void cancelPendingTask() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

    /**
     * fromMainScreen travels as the "FROM_MAIN_SCREEN" extra. Both callbacks are held weakly and
     * need strong references elsewhere.
     */
    public static void launchWithCallbacks(Context context, BaseActivity.Callback callback,
                                           BaseActivity.Callback secondaryCallback, boolean fromMainScreen) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra("FROM_MAIN_SCREEN", fromMainScreen);

        chatShowing = false;
        SelectCrewActivity.dialogListenerRef = new WeakReference<>(callback);
        secondaryCallbackRef = new WeakReference<>(secondaryCallback);

        context.startActivity(intent);
    }

    public static void handleOrderRequestErrorCallback(SelectCrewActivity activity, Throwable throwable) {
        activity.handleOrderRequestError(throwable);
    }

}
