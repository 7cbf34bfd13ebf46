package com.zenrenix.taxophone.view.activities;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.Analytics;
import cancelreason.CancelReasonActions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CostValidator;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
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
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewOrderView;
import com.zenrenix.taxophone.view.view.select_crew.CrewTabsView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import java.util.List;
import java.util.concurrent.TimeUnit;

import crews.CrewRepository;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import dialogs.ConfirmationDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.OrderCancelErrorDialog;

import alerts.AlertDialogs;

import animation.AnimationQueueBuilder;

import logging.ErrorLogger;

import model.CrewState;
import app.favorite.model.ListOrderState;
import app.favorite.model.MarkersDisplayingType;

import app.order.OrderFacade;

import ordering.OrderMode;

import app.payments.PaymentManager;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewTabsView.CrewTabsListener, OrderContentView.OrderContentListener, AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CrewOrderView.CrewOrderListener, CrewOrderView.CrewOrderCallback,
        CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener, ChatView.Listener,
        AuxiliaryView.AuxiliaryListener, CancelReasonActions, AuctionView.AuctionViewListener,
        AuctionAmountView.AuctionListener, DragTouchHandler.DragListener,
        AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {
    private CrewState previousCrewState;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout interceptLayout;
    private MarkersDisplayingType markersDisplayingType;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private View combinedOrderBackground;
    private OrderStatusView crewListView;
    private ImageView combinedOrderIcon;
    private AccelerationView accelerationView;
    private TextView combinedOrderMessage;
    private TextView combinedOrderAmount;
    private ChatView chatView;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;
    private AuxiliaryView auxiliaryView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    private String mOrderIdUpdate;
    private View overlayView;
    private View anchorView;
    private ContainerDragAnimator animationHelper2;
    private FooterButtonView footerButton;
    private ComplexAnimatorController complexAnimator;
    private AnimationQueueBuilder animationQueueRunner;
    private View secondaryView;
    private OrderMode orderMode;
    private boolean accelerationHintShown;
    private ui.b_2 auctionSubscription;
    private ui.b_2 timerDisposable;
    private boolean accelerationRequested;
    private final ui.a_2 disposables = new ui.a_2();
    /**
     * This starts true, so the first blink uses the accent style.
     */
    private boolean counterBordered = true;

    private void showAccelerationHint() {
        if (!accelerationHintShown) {
            // The hint is marked as shown in the facade before the dialog opens.
            accelerationRequested = true;
            OrderFacade.getInstance().setAccelerationHintShown(true);
            AccelerationDialog.AccelerationStatus acceleration = getAccelerationState();
            AccelerationDialog accelerationDialog = new AccelerationDialog(acceleration);
            accelerationDialog.setListener(this);
            accelerationDialog.showDialog(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    private void startRefreshTimer() {
        ri.b_2 timer = ri.b_2.F(1000L, TimeUnit.MILLISECONDS).E(qj.a_2.b()).v(ti.a_2.a());
        SelectCrewActivity activity = this;
        xi.a_2 onComplete = () -> activity.onTimerTick();
        ui.b_2 disposable = timer.C(onComplete, ErrorLogger.getInstance()::logError);
        disposables.c(disposable);
    }

    /**
     * These static bridges let stream callbacks reach instance handlers through an explicit
     * activity argument.
     */
    public static void dispatchRequestError(SelectCrewActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    public static void dispatchLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    private void sendAuctionRequest(AuctionRequestParam param) {
        ui.b_2 disposable = OrderFacade.getInstance().sendAuctionRequest(param).D(qj.a_2.b()).u(ti.a_2.a())
                .B(result -> onAuctionRequestResult(this, (Boolean) result),
                error -> onAuctionRequestError(this, (Throwable) error));
        disposables.c(disposable);
    }

    // Passes the event to the first visible child of the intercept layout.
    private void dispatchTouchToChildren(MotionEvent event) {
        ViewGroup group = interceptLayout;
        if (group != null) {
            int childCount = group.getChildCount();
            if (event != null && interceptLayout != null && childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View child = interceptLayout.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        // Only the lowest-index visible child receives the event. With no visible
                        // child, the event is dropped.
                        child.dispatchTouchEvent(event);
                        return;
                    }
                }
            }
        }
    }

    private void createAccelerationView() {
        (accelerationView = new AccelerationView(this)).setAccelerationCompletedListener(this);
    }

    private void hideWaitingView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void checkPreliminaryCost(OrderPreliminaryInfo preliminaryInfo) throws CostValidator.CostChangedException {
        // Any positive difference aborts with CostChangedException. A zero or negative difference
        // passes.
        if (getCostDifference() > 0.0) {
            throw new CostValidator.CostChangedException();
        }
    }

    private void handleAuctionError(OrderStatusView.ErrorHandler errorHandler, Throwable error) {
        // Unauthorized errors still fall through to logging and to the error handler.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        // The pending order id is cleared for every error type.
        mOrderIdUpdate = null;
        ErrorLogger.getInstance().logError(error);
        // A cancel error shows its own dialog, and the caller's handler is skipped. A null handler
        // silently ignores other errors.
        if (error instanceof CancelOrderException) {
            showCancelOrderDialog();
            return;
        }
        if (errorHandler != null) {
            errorHandler.onError(error);
        }
    }

    private void forwardCrewState(CrewState state) {
        onCrewStateChanged(state);
    }

    private boolean isOrderInProgress() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        List crews = CrewRepository.getInstance().getCrews();
        boolean canShowCrews = canShowAvailableCrews();
        // With no created order, the screen counts as busy unless available crews may be shown and
        // the list is non-empty. For example, canShowCrews true with two crews gives false; an
        // empty or null list gives true.
        if (order == null) {
            return !(canShowCrews && !CollectionUtils.isEmpty(crews));
        }
        String state = order.getState();
        // A refused driver always reports not in progress, whatever the content view shows.
        if (state != null && state.equals("driver_refused")) {
            return false;
        }
        OrderContentView view = orderContentView;
        // A missing content view counts as not in progress.
        return view != null && view.getListOrderState() != ListOrderState.SELECTING_AVAILABLE_CREW;
    }

    private void logAuctionDriverListOpen() {
        Analytics.getInstance().logEventWithParams("on_auction_driver_list_open", new Bundle());
    }

    private void showLaunchTypeError() {
        SelectCrewActivity activity = this;
        // The dialog cannot be cancelled, so the only way out is the button, which finishes the
        // activity.
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg,
                () -> finishFromDialog(activity)).setCancelable(false).show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void stopTimer() {
        ui.b_2 disposable = this.timerDisposable;
        // The field is cleared after use, so a second call does nothing.
        if (disposable != null) {
            disposable.f();
            this.timerDisposable = null;
        }
    }

    public static ri.v_2 toCrewOrderRequest(Boolean result) {
        return fetchCrewOrder(result);
    }

    public static void dispatchCrewOrderResult(SelectCrewActivity activity, Boolean result) {
        activity.onCrewOrderResult(result);
    }

    private void dispatchTouchToContainer2(MotionEvent motion) {
        if (motion != null) {
            ViewGroup group = mainContainer;
            // A null event or a missing container is ignored.
            if (group != null) {
                group.dispatchTouchEvent(motion);
            }
        }
    }

    private void updateOrderMode() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        // Restoring an order takes precedence over every other mode. If no branch matches,
        // orderMode keeps its previous value.
        if (orderFacade.isRestoringOrder()) {
            orderMode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (!orderFacade.getOrder().isDepartureTimeNow()) {
            if (orderFacade.isAutoSearchPending()) {
                // The pending flag is consumed here, so auto search is entered once per request
                // and not again on the next update.
                orderFacade.setAutoSearchPending(false);
                orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (canShowAvailableCrews() && !PaymentManager.getInstance().hasUnpaidOrders()
                && !OrderFacade.getInstance().hasPendingCardPayment() && crewRepository.hasAvailableCrews()) {
            orderMode = OrderMode.CREATING_NEW_ORDER;
        } else if (orderFacade.isAutoSearchPending()) {
            orderFacade.setAutoSearchPending(false);
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void showOrderViews() {
        View chat = chatView;
        if (chat != null) {
            chat.setVisibility(View.GONE);
        }
        View content = orderContentView;
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        View status = crewListView;
        if (status != null) {
            // Alpha is zeroed before the panel is made visible, so it shows no pixels until its
            // alpha is raised elsewhere.
            status.setAlpha(0.0F);
            crewListView.setVisibility(View.VISIBLE);
        }
        View container = contentContainer;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        View intercept = interceptLayout;
        if (intercept != null) {
            intercept.setVisibility(View.VISIBLE);
        }
    }

    private static ri.v_2 submitOrderAfterCost(OrderPreliminaryInfo preliminaryInfo) {
        return OrderFacade.getInstance().submitOrder().D(qj.a_2.b());
    }

    private void collapseAndUpdate() {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            statusView.collapsePanel();
        }
        updateBottomPanel();
    }

    private void onViewClicked(View view) {
        processViewClick();
    }

    private void onAuctionResult(boolean accepted) {
        ui.b_2 subscription = this.auctionSubscription;
        if (subscription != null) {
            subscription.f();
            this.auctionSubscription = null;
        }
        hideAuctionViews();
        AuctionView auction = auctionView;
        CrewInfo acceptedCrew;
        if (auction != null) {
            acceptedCrew = auction.getAcceptedCrew();
        } else {
            acceptedCrew = null;
        }
        // The accepted crew is written into the created order even when accepted is false. The
        // stage is set locally to "crew_assigned".
        if (acceptedCrew != null) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        if (accepted) {
            // The new state is pushed before updateOrderState so the update sees the arriving
            // state.
            pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateOrderState();
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            }
            refreshCrewInfo();
            // null is allowed here, and no further callback runs after the collapse.
            collapseToCrewInfo(null);
        } else {
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true).show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    private void logAuctionMyPriceEdit() {
        Analytics.getInstance().logEventWithParams("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCancelOrderDialog() {
        OrderCancelErrorDialog cancelDialog = new OrderCancelErrorDialog();
        // Dismissing leaves crew info visible. Confirming hides it.
        cancelDialog.setCancelable(true);
        SelectCrewActivity activity = this;
        cancelDialog.setOnConfirmListener(() -> activity.hideCrewInfo());
        cancelDialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    private void updatePriceFromSlider() {
        AuctionAmountView amountView = mainMenuView;
        double value;
        if (amountView != null) {
            // When the slider is absent, the value is 0.0, and no request is sent. Only positive
            // prices reach the server.
            value = amountView.getValue();
        } else {
            value = 0.0;
        }
        if (value > 0.0) {
            ui.b_2 subscription = this.auctionSubscription;
            // Any running auction subscription is cleared before the new price request starts.
            if (subscription != null) {
                subscription.f();
                this.auctionSubscription = null;
            }
            ui.b_2 disposable = OrderFacade.getInstance().updateAuctionPrice(value).D(qj.a_2.b()).u(ti.a_2.a())
                    .B(result -> onAuctionPriceUpdated(this, (UpdatedOrder.UpdateResult) result),
                    error -> onAuctionRequestError(this, (Throwable) error));
            disposables.c(disposable);
        }
    }

    public static void dispatchStatusText(SelectCrewActivity activity, String text) {
        activity.onStatusTextLoaded(text);
    }

    private void collapseToCrewInfo(PropertyAnimator.AnimationCallback callback) {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            // Running animations are stopped and the panel is reset before collapsing, so the
            // collapse starts from a known state.
            statusView.stopAnimations();
            crewListView.resetState();
        }
        hideOverlays();
        SelectCrewActivity activity = this;
        // The caller's callback is passed on to onCollapseFinished instead of running when the
        // animation starts.
        animateAccelerateCollapse(createTouchState(null), () -> activity.onCollapseFinished(callback));
    }

    private void initAnimators() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first because global layout fires on every layout
                // pass, and attach must run only once, on the first pass after the root is
                // measured.
                SelectCrewActivity.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.getComplexAnimator(SelectCrewActivity.this).attach(SelectCrewActivity.this.rootLayout);
            }
        });
        // The animators are created after the listener is registered. This works because the
        // layout listener is never called synchronously from addOnGlobalLayoutListener, so
        // complexAnimator is already assigned by the time onGlobalLayout runs.
        complexAnimator = new ComplexAnimatorController(this);
        animationQueueRunner = new AnimationQueueBuilder();
        animationHelper2 = new ContainerDragAnimator(this);
    }

    private void hideAccelerationView() {
        View view = accelerationView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private static boolean checkLaunchError(SelectCrewActivity activity, Throwable error) {
        return activity.handleCommonError(error);
    }

    private void onRefreshError(Throwable error) {
        showErrorState();
        ErrorLogger.getInstance().logError(error);
    }

    private void onCrewStateReceived(CrewState state) {
        applyCrewState(state);
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEventWithParams("on_auto_search_open", new Bundle());
    }

    private void showCombinedOrderInfo() {
        // These four views are used without null checks, so they must be bound before this is
        // called.
        combinedOrderBackground.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderMessage.setVisibility(View.VISIBLE);
        combinedOrderAmount.setVisibility(View.VISIBLE);
        Drawable combinedIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_combined,
                R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(combinedIcon);
        combinedOrderMessage.setText(getOrderTitle());
        combinedOrderAmount.setText(formatBalanceText());
        // The anchor and the logo container get the same top margin, so they stay aligned.
        int dimension = (int) getResources()
                .getDimension(R.dimen.select_crew_combined_order_margin_margin);
        View anchor = this.anchorView;
        ViewGroup.MarginLayoutParams logoParams = null;
        ViewGroup.MarginLayoutParams anchorParams;
        if (anchor != null) {
            anchorParams = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
        } else {
            anchorParams = null;
        }
        if (anchorParams != null) {
            anchorParams.topMargin = dimension;
            // setLayoutParams is reapplied because changing the margin on the params object alone
            // does not request a new layout.
            this.anchorView.setLayoutParams(anchorParams);
        }
        View logoContainer = this.companyLogoContainer;
        if (logoContainer != null) {
            logoParams = (ViewGroup.MarginLayoutParams) logoContainer.getLayoutParams();
        }
        if (logoParams != null) {
            logoParams.topMargin = dimension;
            this.companyLogoContainer.setLayoutParams(logoParams);
        }
    }

    private void updateMessageCounter(boolean showCounterUpdates) {
        // Without the status view, nothing is updated, including blinking.
        if (crewListView != null) {
            if (OrderFacade.getInstance().isChatEnabled()) {
                int messageCount = getUnreadMessageCount(showCounterUpdates);
                if (messageCount > 0) {
                    // Vibrate only when the counter first appears and the chat is not open
                    if (crewListView.getMsgCount().getText() == null || crewListView.getMsgCount().getText().toString().isEmpty()) {
                        ChatView chat = chatView;
                        // A missing chat view suppresses vibration.
                        if (chat != null && chat.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                            vibrate();
                        }
                    }
                    crewListView.getMsgCount().setText(String.valueOf(messageCount));
                    crewListView.getMsgCount().setVisibility(View.VISIBLE);
                    startCounterBlinking();
                    return;
                }
            }
            // The counter text is cleared so the empty-text check above can detect the next first
            // appearance.
            crewListView.getMsgCount().setText(null);
            // INVISIBLE keeps the counter's layout space, so the panel does not shift when
            // messages arrive.
            crewListView.getMsgCount().setVisibility(View.INVISIBLE);
            stopCounterBlinking();
        }
    }

    public static void dispatchMessageText(SelectCrewActivity activity, String text) {
        activity.onMessageTextLoaded(text);
    }

    public static void dispatchCreatedOrder(SelectCrewActivity activity, OrderFacade orderFacade, CreatedOrder order) {
        activity.onCreatedOrderLoaded(orderFacade, order);
    }

    private void showAutoSearch() {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.markEditPending();
            orderContentView.refreshIfReady();
        }
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            replaceViewById(R.id.select_crew_activity_bottom_container, statusView);
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            // A null order and an order id of 0 both mean there is no existing order yet.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                pushState(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                pushState(CrewState.AUTO_SEARCH);
            }
            updateOrderState();
        }
        // The auction state is checked only for a created order, and not when the screen was
        // already in plain auto search before.
        if (OrderFacade.getInstance().getCreatedOrder() != null && previousCrewState != CrewState.AUTO_SEARCH) {
            checkAuctionState();
        }
        if (mapView != null) {
            ChatView chat = chatView;
            if (chat != null && auxiliaryView != null && orderContentView != null) {
                AccelerationView.DisplayState displayState = chat.getDisplayState();
                AccelerationView.DisplayState hidden = AccelerationView.DisplayState.HIDDEN;
                // Ripple markers and a locked map are applied at once only when chat and auxiliary
                // panels are hidden and the content view is collapsed. Otherwise the type is
                // stored and the map is left interactive.
                if (displayState == hidden && auxiliaryView.getDisplayState() == hidden && !orderContentView.isExpanded()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    MapViewTouchableLayer layer = mapLayer;
                    if (layer != null) {
                        layer.setMapUserInteractionEnabled(false);
                    }
                    MapViewTouchableLayer touchLayer = mapLayer;
                    if (touchLayer != null) {
                        touchLayer.setLongPressable(false);
                    }
                    mapView.refreshIfReady();
                    return;
                }
            }
            // Applied later, once the overlapping panels are hidden
            markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
        }
    }

    private void initCrewInfoView() {
        (auctionView = new AuctionView(this)).setListener(this);
    }

    private void hideLoaderView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private hm.a_2 withErrorTimeout(ri.f_2 flowable) {
        return flowable.E(error -> handleAuctionTimeoutError(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private void expandAndUpdate() {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            statusView.expandPanel();
        }
        updateBottomPanel();
    }

    // Alternates the message counter between the accent and the white style.
    private Long toggleCounterColor(Long tick) {
        // Each call flips the style, so successive ticks alternate. Because counterBordered starts
        // true, the first tick uses the accent colour. crewListView must be non-null here.
        if (counterBordered) {
            int colorAccent = ContextCompat.getColor(this, R.color.accent);
            crewListView.getMsgCount().setTextColor(colorAccent);
            // Combined orders use the bordered background in the accent phase, and the white one
            // otherwise.
            if (crewListView.hasCombinedOrder()) {
                crewListView.getMsgCount()
                        .setBackgroundResource(R.drawable.requirements_count_background_bordered);
            } else {
                crewListView.getMsgCount()
                        .setBackgroundResource(R.drawable.requirements_count_background_white);
            }
        } else {
            int colorWhite = ContextCompat.getColor(this, R.color.white);
            crewListView.getMsgCount().setTextColor(colorWhite);
            crewListView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        counterBordered ^= true;
        // The tick is returned unchanged so this can sit in a mapping step of a stream.
        return tick;
    }

    private void removeMainMenu() {
        ViewGroup group = interceptLayout;
        // All four views must exist, or the menu is left in place.
        if (group != null && auctionView != null && crewListView != null && footerButton != null) {
            AuctionAmountView amountView = mainMenuView;
            if (amountView != null) {
                group.removeView(amountView);
                auctionView.getBlackBackground().setVisibility(View.GONE);
                // Touch interception is turned back on once the menu no longer covers the layout.
                interceptLayout.setInterceptable(true);
                footerButton.setVisibility(View.GONE);
                crewListView.showPanel();
                SelectCrewActivity activity = this;
                // The refresh is posted so that it runs after this removal has been handled, not
                // during it.
                mainMenuView.post(() -> activity.refreshMainMenu());
            }
        }
    }

    private void logAccelerateClick() {
        Analytics.getInstance().logEventWithParams("on_accelerate_btn_click", new Bundle());
    }

    private void requestConfirmation() {
        showConfirmationDialog(new ConfirmationDialog.Listener() {
            @Override
            public void onConfirm() {
                SelectCrewActivity.this.onDialogConfirmed();
            }

            @Override
            public void onCancel() {
                SelectCrewActivity.this.onDialogCancelled();
            }
        });
    }

    private void updateChatIcon(boolean animate) {
        // When chat is disabled, the icon is left untouched.
        if (OrderFacade.getInstance().isChatEnabled()) {
            OrderStatusView statusView = crewListView;
            boolean combined;
            if (statusView != null && statusView.hasCombinedOrder()) {
                combined = true;
            } else {
                combined = false;
            }
            Drawable iconWithoutCounter = combined
                    ? BitmapUtils.getDrawable(this, R.drawable.ic_combo_chat_ic_without_counter)
                    : BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = combined
                    ? BitmapUtils.getDrawable(this, R.drawable.ic_combo_chat_ic_without_counter)
                    : BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);
            // The counter icon is chosen only when there are unread messages. The combined flag is
            // passed along so the view can style it.
            if (getUnreadMessageCount(animate) > 0) {
                OrderStatusView view = crewListView;
                if (view != null) {
                    view.setChatIcon(iconWithCounter, combined);
                }
            } else {
                OrderStatusView view = crewListView;
                if (view != null) {
                    view.setChatIcon(iconWithoutCounter, combined);
                }
            }
        }
    }
}
