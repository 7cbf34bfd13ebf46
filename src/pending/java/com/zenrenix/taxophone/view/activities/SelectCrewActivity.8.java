package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthApi;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostChecker;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
import com.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewController;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.SwipeDetector;
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.analytics.Analytics;
import animation.AnimationQueueRunner;
import cancelreason.CancelReasonActions;
import crew.CrewAvailabilityProvider;
import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.OrderCostChangedDialog;
import dialogs.RoadEventDialog;
import logging.ErrorLogger;
import mode.OrderMode;
import app.favorite.model.AnimatingContainerState;
import app.favorite.model.AnimationSession;
import model.ScreenState;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.polls.PollsRepository;
import roadevents.RoadEventsRepository;
import screens.ScreenKeys;
import store.AnalyticsStore;
import touch2.AnimationOrder;

/**
 * Screen that follows an order while a crew is searched for, assigned or cancelled. It implements
 * the listeners of its own views and dialogs, so most callbacks land here.
 */
public class SelectCrewActivity extends OrdersCounterActivity
        implements TransporterInfoView.TransporterInfoListener, OrderContentView.OrderContentListener,
        MapViewController.MapViewListener, MapViewTouchableLayer.MapTouchListener, CrewListView.OrderStatusListener,
        AccelerationView.AccelerationListener, CancelPanelView.CancelListener, CancelPanelView.CancelActions,
        CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, SwipeDetector.SwipeListener,
        CancelReasonActions, AuctionView.AuctionViewListener, MainMenuView.MenuListener,
        DragAnimator.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener,
        PinView.PinViewListener {

    private boolean expandPending;
    private boolean awaitingCrews;
    private boolean needsContentRefresh;
    private ProgressBar loadingProgress;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout interceptLayout;
    private ScreenState screenState;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private AccelerationView accelerationView;
    private CancelPanelView cancelPanel;
    private AuctionView auctionView;
    private MainMenuView mainMenuView;
    private boolean containerExpanded;
    private MapViewTouchableLayer mapLayer;
    private boolean settlePending;
    private View overlayView;
    private ComplexAnimatorController complexAnimator;
    private PinView pinView;
    private AnimationQueueRunner animationQueueRunner;
    private FrameLayout assignedCrewFrame;
    private TouchImageView fullImageView;
    private ImageView assignedCrewIcon;
    private ProgressBar assignedCrewProgress;
    private OrderMode orderMode;
    private boolean accelerationHintShown;
    private boolean actionLocked;
    private Snackbar snackbar2;
    private boolean isCallBackRequested;
    private boolean hasSuggestedCrew;
    private boolean animating = false;

    private void updateCrewOverlay() {
        overlayViews(contentContainer, crewListView);
    }

    /**
     * Completes the expand started in animateExpandOrder. Map interaction is switched off there,
     * and this is where it comes back on; if this does not run after an expand, the map stays
     * unresponsive. The map is re-enabled even when orderContentView is null.
     */
    private void expandOrderContent2() {
        containerExpanded = true;

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);

            orderContentView.showCrewPagerAnimated();
            orderContentView.resetAllViews(true);

            orderContentView.refreshOrderAndRequirements();
        }

        // Cleared here, so the animating flag stays set until the expand has finished.
        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    private void logOrderEditOpen() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_order_edit_open", new Bundle());
    }

    /**
     * Only the order owner gets hold notices, and only while an order with a known state exists.
     * Each branch fires at most once: the failed snackbar is guarded by actionLocked, the confirm
     * dialog by isCallBackRequested, and the success snackbar by the facade's shown flag. The
     * failed and success notices are held back while the acceleration hint is showing; the confirm
     * dialog is not.
     */
    private void checkAutoPaymentHold() {
        if (!isCurrentUserOrderOwner()) return;

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder  currentOrder = orderFacade.getCreatedOrder();
        if (currentOrder == null || currentOrder.getState() == null) return;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (!accelerationHintShown && paymentOptions.autoPaymentHoldStateIsFailed()) {
            if (actionLocked) return;
            if (currentOrder.isStateCancelled() || currentOrder.isOrderEnds()) return;

            // Set before showing so a repeat call during the same failed state returns at the
            // guard above.
            actionLocked = true;
            showPaymentChangedSnackbar();
        } else if (paymentOptions.autoPaymentHoldStateIsWaitingConfirm()) {
            if (isCallBackRequested) return;
            if (currentOrder.isStateCancelled() || currentOrder.isOrderEnds()) return;

            // Set before the dialog opens so further status checks do not stack more dialogs.
            isCallBackRequested = true;
            showHoldConfirmDialog();
        } else if (!accelerationHintShown && paymentOptions.autoPaymentHoldStateIsSuccess()
                   && !(currentOrder.isStateCancelled() || orderFacade.isHoldSuccessShown())) {
            // Marked before showing, so a failure inside the snackbar code still counts as shown
            // and is not retried on every check.
            orderFacade.markHoldSuccessShown();
            showHoldSuccessSnackbar();
        }
    }

    private void closeCurrentOrder() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            orderFacade.closeOrder(createdOrder.getOrderId());
        }
    }

    private void handleOrderCost(double cost) {
        // A positive cost opens the cancel panel. Zero or a negative cost opens the result panel
        // when that feature is enabled, or the plain cancel dialog otherwise.
        if (cost > 0.0) {

            showCancelOrderPanel(getCancellationState());

        } else if (AnalyticsStore.getInstance().isCancelResultEnabled())  {

            showCancelResultPanel(getCancellationState());

        } else {

            showCancelOrderDialog(getCancellationState());
        }
    }

    private void warnIfReferralActive() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    private void animateExpandCrew(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        showOverlayView();

        // Each animate method builds a preparation queue and a main queue, then passes them to run
        // main first, preparation second. Keep this argument order the same in all of them.
        Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, null);

        Queue animation2 = complexAnimator.
                buildAnimationQueue(animationOrder, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                        this::showOrderInfo, this::hideCrewAnimation);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    private void animateCancelExpand(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (null != interceptLayout) {
            interceptLayout.setAlpha(1f);
        }

        whitenBottomPanels();
        if (null != cancelPanel) {
            cancelPanel.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        // Recorded before the queues start. It is true only when order content is visible and
        // reports that it can expand.
        expandPending = orderContentView != null && orderContentView.getVisibility() == View.VISIBLE
                && orderContentView.canExpand();

        showOverlayView();

        Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, this::showTransparentBackground);

        Queue animation2 = complexAnimator.
                buildAnimationQueue(animationOrder, ComplexAnimatorController.Animation.CANCEL_EXPAND, this::showChatView3, this::hideOrderContent);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    /**
     * Returns without invoking the callback when either view is missing or content is already
     * expanded, so callers must not rely on the callback to clear their own state.
     */
    private void animateExpandOrder(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
       if (orderContentView == null || mapLayer == null) {
           return;
       }
       if (orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {
           return;
       }

       // Disabled for the length of the animation; expandOrderContent2 re-enables it.
       mapLayer.setMapUserInteractionEnabled(false);

       showOverlayView();


       Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, null);
       Queue animation2 = complexAnimator.buildAnimationQueue(animationOrder, ComplexAnimatorController.Animation.EXPAND);
       animationQueueRunner.run(animation2, animation1, callback);
    }

    private void showOrderInfo() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1f);
        }
    }

    /**
     * Like the order expand, both early returns skip the callback.
     */
    private void animateExpandBottomBlock(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (contentContainer == null) return;  // exit when the container is missing
        if (contentContainer.getVisibility() == View.VISIBLE) return;   // skip when the container is already shown

        // This expand has no preparation step, but run still needs a queue in that slot.
        Queue animation1 = complexAnimator.buildEmptyQueue();

        Queue animation2 = complexAnimator.
                buildAnimationQueue(animationOrder, ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, this::clearCrewContainer, this::updateCrewOverlay);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    private void clearCrewContainer() {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Alpha is reset to 1 along with hiding, so the next time these views are shown they start
     * opaque rather than at the faded value left by the animation.
     */
    private void hideCrewAnimation() {
        if (null != orderContentView) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }
        if (null != contentContainer) {
            contentContainer.setVisibility(View.GONE);
        }
        if (null != crewListView) {
            crewListView.setAlpha(1f);
        }
    }

    private final ui.a_2 disposables = new ui.a_2();

    /**
     * Opens a dialog for the road event attached to the animation session.
     */
    private void showRoadEvent(AnimationSession session) {
        if (session == null) return;
        // -1 means the session carries no road event.
        if (session.getRoadEventId() == -1L) return;

        final List<RoadEvent> roadEvents = RoadEventsRepository.getInstance().getRoadEvents();
        if (roadEvents.isEmpty()) return;

        // There is no break, so every event with a matching id opens its own dialog.
        for (RoadEvent current : roadEvents) {
            if (current != null && current.getId() == session.getRoadEventId()) {
                RoadEventDialog d = new RoadEventDialog();
                d.setRoadEvent(current);
                d.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logScreenNavigation() {
        Analytics analytics = Analytics.getInstance();
        analytics.setCurrentScreen(this, ScreenKeys.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * The static helpers below take the activity as their first argument and only forward to the
     * matching instance method.
     */
    private static boolean hasOrderError(SelectCrewActivity activity, Throwable th) {
        return activity.handleError(th);
    }

    public static void deliverOrderCreatingResponse(SelectCrewActivity activity, OrderForCreatingResponse orderCreatingResponse) {
        activity.handleOrderCreatingResponse2(orderCreatingResponse);
    }

    public static void deliverAgreement(SelectCrewActivity activity, Bitmap bitmap) {
        activity.onAgreementDownloaded(bitmap);
    }

    public static void deliverOrderComment(SelectCrewActivity activity, String str) {
        activity.showOrderComment(str);
    }

    public static void deliverOrderError(SelectCrewActivity activity, Throwable th) {
        activity.handleOrderError(th);
    }

    public static void deliverAuctionFinished(SelectCrewActivity activity, boolean z) {
        activity.onAuctionFinished(z);
    }

    public static void deliverCrewAvailability(SelectCrewActivity activity, Boolean bool) {
        activity.handleCrewAvailability(bool);
    }

    public static boolean checkCrewAvailable(SelectCrewActivity activity, OrderPreliminaryInfo orderPreliminaryInfo) {
        return activity.isCrewAvailable(orderPreliminaryInfo);
    }

    private static ri.v_2 findPaymentTransaction(String orderId, GpayTransaction transaction) {
        return PaymentManager.getInstance().createDeviceInfoSingle(orderId);
    }

    private void logPenaltyDialogShow() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_penalty_dialog_show", new Bundle());
    }

    private void setupOverlayTouch() {
        View n = overlayView;
        if (n != null) {
            n.setOnTouchListener(this::handleBackTouch);
        }
    }

    private void initImageViews() {
        fullImageView =   findViewById(R.id.select_crew_image);
        assignedCrewFrame = findViewById(R.id.select_crew_image_container);
        assignedCrewIcon = findViewById(R.id.select_crew_image_close);
        assignedCrewProgress = findViewById(R.id.select_crew_image_progress);

        if (assignedCrewIcon != null) {
            assignedCrewIcon.setOnClickListener(this::onCloseClick);
        }

        if (orderContentView != null) {
            orderContentView.setImagesClickHandler(this);
        }
    }

    private void setupBottomSheetTouch() {
        if (mainContainer != null) {
           mainContainer.setOnTouchListener(this::handleMapTouch);
        }
    }

    private void setupTouchListeners() {
        if (null != mainMenuView) {
            mainMenuView.setOnTouchListener(this::handleMenuTouch);
        }

        if (null != mainMenuView) {
            mainMenuView.getEditView().setOnTouchListener(this::handleChatTouch);
        }

        if (null != mainMenuView) {
            mainMenuView.getDraggableView().setOnTouchListener(this::handleOrderTouch);
        }
    }

    private void logCrewOnMap() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_crew_select_on_map",new Bundle());
    }

    /**
     * Both buttons cancel any pending operation first, so a stale request cannot complete after
     * the user has decided.
     */
    private void showOrderCostChangedDialog() {
        final OrderCostChangedDialog d = new OrderCostChangedDialog(
                getPreliminaryCost(),
                new OrderCostChangedDialog.OrderCostChangedListener() {
                    @Override
                    public void onCancelled() {
                        if (pendingOperation != null) {
                            pendingOperation.cancel();
                            pendingOperation = null;
                        }
                        leaveOrderFlow();
                    }

                    @Override
                    public void onConfirmed() {
                        if (pendingOperation != null) {
                            pendingOperation.cancel();
                            pendingOperation = null;
                        }
                        // The cost the user just accepted is recorded and the confirmation flag
                        // set before the order is submitted again.
                        previousCost = getPreliminaryCost();
                        OrderFacade.getInstance().setCostChangeConfirmed(true);
                        submitOrderForCreating();
                    }
                }
        );
        // Back press and outside touches cannot close this dialog; the user has to pick one of the
        // two buttons.
        d.setCancelable(false);
        d.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        registerDialog(d, this::leaveOrderFlow);
    }

    /**
     * Picks the placeholder for the current mode. A restored order is checked in this order: an
     * assigned crew wins over a prior order, and a prior order wins over a new one. Any other
     * state, or any other mode, leaves the placeholder as it was.
     */
    private void updatePlaceholders() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        final CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        if (orderContentView == null) return;

        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (createdOrder == null) return;

            if (createdOrder.getAssignedCrew() != null) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.ORDER_STATE);
            } else if (createdOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else if (createdOrder.getState() != null && createdOrder.getState().equals("new")) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            if (uncreatedOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreatedOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    private hm.a_2 createTimedObservable(ri.f_2 observable) {
        return observable
                .E(th -> shouldRetryError(this, (Throwable) th))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.hidePin(false);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * An unauthorized error is handled and still logged. awaitingCrews is cleared for every error
     * type, so the screen stops waiting for crews either way.
     */
    private void handleOrderError5(Throwable throwable) {
        if (throwable instanceof AuthApi.UnauthorizedException) {
            handleUnauthorized();
        }

        ErrorLogger.getInstance().log(throwable);
        awaitingCrews = false;
    }

    private void restoreCrewListAfterMessage() {
        if (crewListView != null) {
            crewListView.setCancelEnabled(true);
        }
    }

    /**
     * Needs all four views. If content is not collapsed and the auction is closed, content
     * collapses unless interaction is locked. If the auction is open and content is not maximized,
     * the crew list is prepared and content is maximized. settlePending is cleared in every case,
     * even when nothing ran.
     */
    private void settleAnimatingState() {
        if (orderContentView != null && auctionView != null && overlayView != null && crewListView != null) {
            if (orderContentView.getAnimatingState() != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED
                    && !auctionView.isExpanded()) {
                if (!isInteractionLocked()) {
                    collapseOrderContent(this::onCollapseFinished);
                }
            } else if (auctionView != null && orderContentView != null && auctionView.isExpanded()
                    && orderContentView.getAnimatingState() != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                crewListView.prepareForMaximize();
                animateMaximize(createTouchState(null), this::onMaximizeFinished);
            }
        }
        settlePending = false;
    }

    private void onOrderUpdated(OrderFacade orderFacade, CreatedOrder order) {
        if (crewListView != null) {
            crewListView.setWaitForUpdateComplete(false);
        }

        // The suggested crew is shown only on the update where the facade first reports one.
        if (!hasSuggestedCrew && orderFacade.hasSuggestedCrew()) {
            hasSuggestedCrew = orderFacade.hasSuggestedCrew();
            clearCrewContainer2();
            showSuggestedCrew();
        } else if (hasSuggestedCrew && order.getSuggestedCrew() == null) {
            orderFacade.clearSuggestedCrew();
        } else {
            hasSuggestedCrew = orderFacade.hasSuggestedCrew();
        }

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            onOrderStateChanged(createdOrder);
        }

        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            accelerationView.refresh();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            // One-shot request: the flag is cleared before the refresh, so one request gives
            // exactly one refresh.
            if (needsContentRefresh) {
                needsContentRefresh = false;
                orderContentView.refreshContent();
            }

            orderContentView.update();

            if (orderContentView.isLoading()) {
                orderContentView.setLoading(false);
            }
        }

        if (auctionView != null && auctionView.isExpanded()) {
            auctionView.update();
        }

        // The counter shows both kinds of orders added together, e.g. 2 regular and 1 sp order
        // show as 3.
        final int ordersUnsorted = order.getOrdersCount() + order.getSpOrdersCount();
        updateOrdersCounter(ordersUnsorted);

        if (PollsRepository.getInstance().isPollsLoading()) {
            showPolls();
        }

        // The loading indicator is hidden only after all views above have been updated.
        setLoadingVisible(false);

    }

    private void showHoldSuccessSnackbar() {
        // Any earlier snackbar is dismissed first, so only one is on screen at a time.
        dismissSnackbar();

        if (isCurrentUserOrderOwner()) {
            snackbar2 = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
            snackbar2.setAction(R.string.app_error_dialog_btn, this::onDismissError);

            View snackbarView = snackbar2.getView();
            TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            // Raised to 7 lines so a long hold message is not cut off at the default line limit.
            textView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));

            // Custom themes use the toolbar title colour for the text; all other themes use white.
            final boolean isDiffuse = ThemeUtils.isCustomTheme();
            final int colorId = isDiffuse ? R.color.toolbar_title_text_color
                                          : R.color.white;
            textView.setTextColor(ContextCompat.getColor(this, colorId));

            snackbar2.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            // The cast assumes the snackbar's parent is a FrameLayout. Snackbar.make prefers a
            // CoordinatorLayout when one is in the hierarchy, and its layout params would make
            // this cast throw.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(layoutParams);
            snackbar2.show();
        }
    }

    private void onCancelOrderMessage(String message) {
        // An empty or null message falls back to the generic cannot-cancel error.
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (crewListView != null) {
            // The cancel control is re-enabled 500 ms later, on the view's thread, after the
            // message is shown.
            crewListView.postDelayed(this::restoreCrewListAfterMessage, 500L);
        }
    }

    private void onCancelOrderError(Throwable throwable) {
        // For an unauthorized error no error is shown or logged, and the cancel control is not
        // re-enabled here.
        if (throwable instanceof AuthApi.UnauthorizedException) {
            handleUnauthorized();
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            ErrorLogger.getInstance().log(throwable);
            if (crewListView != null) {
                crewListView.postDelayed(this::restoreCrewListAfterError, 500L);
            }
        }
    }

    private void restoreCrewListAfterError() {
        if (crewListView != null) {
            crewListView.setCancelEnabled(true);
        }
    }

    private void logSelectCrewOpen() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_select_crew_screen_open",new Bundle());
    }

    private void subscribeToCrew() {
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        ui.b_2 disposable = CrewAvailabilityProvider.getInstance().observeCrewAvailability()
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .f0(
                        value -> onCrewSubscriptionValue(this, (Boolean) value),
                        error -> errorLogger.log((Throwable) error));
        // Kept in disposables together with the screen's other subscriptions; subscription errors
        // are only logged.
        disposables.c(disposable);
    }

    private ri.v_2 onDeviceInfoReady(DeviceInfo info) {
        return createPaymentRequest();
    }

    private void checkPreliminaryCost2(OrderPreliminaryInfo result)
        throws PreliminaryCostChecker.CostDifferenceException  {
        final double costDifference = getCostDifference();
        // Only a rise in cost throws; no change or a drop lets the order proceed.
        final boolean costChanged =  (costDifference > 0.0);
        if (costChanged) {
            throw new PreliminaryCostChecker.CostDifferenceException();
        }
    }

    private boolean isCrewAvailable(OrderPreliminaryInfo result) {
        return isCostCheckRequired();
    }

    private hm.a_2 loadCrewForOrder(CreatedOrder order) {
        return   loadOrderPreliminary()
                   .l0(preliminaryInfo -> loadCrewPublisher(this, (ri.f_2) preliminaryInfo))
                   .t0(qj.a_2.b());
    }
}
