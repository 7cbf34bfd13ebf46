package com.zenrenix.taxophone.view.activities;

import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.animation.AnimationQueueRunner;
import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.RoadEventDialog;
import app.errors.ErrorLogger;
import app.favorite.model.AnimatingContainerState;
import app.favorite.model.CrewState;
import app.order.OrderFacade;
import app.ordermode.OrderMode;
import app.payments.PaymentManager;

import cancelreason.CancelReasonActions;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.GestureHandler;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.BottomFragmentView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPagerCallbacks;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.util.List;
import java.util.Queue;

import touch2.AnimationOrder;

public class SelectCrewActivity extends OrdersCounterActivity implements
        BottomFragmentView.BottomFragmentListener,
        OrderContentView.OrderContentListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, SecondaryPanelView.PanelListener, SecondaryPanelView.PanelCallbacks, CardAuthDialog.CardAuthListener, RoadEventDialog.RoadEventListener, CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, CrewPagerCallbacks.Listener, CancelReasonActions, AuctionView.AuctionListener, AuctionAmountView.AuctionListener, DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {

    private final ui.a_2 disposables2 = new ui.a_2();

    @Nullable
    private ImageView combinedOrderIcon;
    @Nullable
    private TextView combinedOrderMessage;
    @Nullable
    private TextView combinedOrderAmount;
    @Nullable
    private View combinedOrderBackground;

    @Nullable
    private FooterButtonView footerButton;
    private OrderMode orderMode;

    @Nullable
    private OrderStatusView crewListView;
    @Nullable
    private InterceptableFrameLayout interceptLayout;
    @Nullable
    private ViewGroup mainContainer;
    @Nullable
    private ViewGroup contentContainer;
    @Nullable
    private OrderContentView orderContentView;
    @Nullable
    private BottomFragmentView bottomFragment;
    @Nullable
    private View anchorView;
    @Nullable
    private FrameLayout assignedCrewFrame;
    @Nullable
    private ImageView assignedCrewIcon;
    @Nullable
    private GestureHandler gestureDetector;
    @Nullable
    private ContainerDragAnimator animationHelper2;
    @Nullable
    private AnimationQueueRunner animationQueueRunner;
    @Nullable
    private ComplexAnimatorController complexAnimator;
    private int cachedTopInset;
    private boolean doneButtonClicked;
    @Nullable
    private AbstractMapView mapView;
    @Nullable
    private MapViewTouchableLayer mapLayer;
    @Nullable
    private CrewState currentCrewState;
    @Nullable
    private CrewState previousCrewState;
    private boolean firstStart = true;
    @Nullable
    private AuctionView auctionView;

    private boolean auctionPending = false;
    @Nullable
    private SecondaryPanelView secondaryPanel;
    private boolean bottomSheetLocked;
    private boolean backDisabled;
    @Nullable
    private AccelerationView accelerationView;
    @Nullable
    private View overlayView;
    @Nullable
    private ChatView chatView;
    private PinView pinView;
    private TextView counterTextView;
    private View alertContainer;
    private TextView alertTitleView;
    private TextView titleView;
    private TextView alertButton;
    private Handler animationHandler;
    private Runnable hideRunnable;
    private boolean isAlertShown;
    private boolean isTimerRunning;
    private boolean screenInitialized;

    /**
     * The time is reset before the new working copy is stored, and the pin is refreshed only after
     * that.
     */
    private void applyUpdatedOrder(UpdatedOrder order) {
        pinView.resetTimeAndRefresh();
        pinView.setUpdatedOrderWorkCopy(order);
        pinView.refreshFromOrder();
    }

    /**
     * Every error is logged. An unauthorized error also goes to login first.
     */
    private void handleOrderError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }

        ErrorLogger.getInstance().logError(error);
    }

    private void refreshPreliminaryInfo(OrderPreliminaryInfo info) {
        if (orderContentView != null) {
            orderContentView.refreshCrewGroupView();
        }
    }

    /**
     * Does nothing while the content is maximized. The fade pre-queue is used only when no edit or
     * detail state is active, otherwise an empty queue takes its place.
     */
    private void animateChatExpand(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        Queue preInAnim;
        if (!orderContentView.isAnyEditActive() && !orderContentView.isDetailState()) {
            // The overlay is made visible at alpha 0 before the alpha queue is built for it.
            showOverlayView();
            preInAnim = complexAnimator.createAlphaQueue(state, true, null);
        } else {
            preInAnim = complexAnimator.emptyQueue();
        }

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.CHAT_EXPAND, this::showChatView2, this::hideOrderViews);
        animationQueueRunner.run(inAnim, preInAnim, listener);
    }

    /**
     * Only one step of history is kept. The previous value is dropped, and hasStateChanged
     * compares just these two.
     */
    private void pushState(CrewState newState) {
        previousCrewState = currentCrewState;
        currentCrewState = newState;
    }

    /**
     * auctionPending is cleared even when the map or its layer is missing.
     */
    private void disableMapInteraction() {
        if (mapView != null && mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(false);
            mapLayer.setLongPressable(false);
        }

        auctionPending = false;
    }

    public static hm.a_2 mapToTimedObservable(SelectCrewActivity activity, ri.f_2 flowable) {
        return activity.createTimedObservable(flowable);
    }

    public static void onOrderListLoaded(SelectCrewActivity activity, List list) {
        activity.refreshOrderList(list);
    }

    public static void onOrderListError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderListError(error);
    }

    static void setCachedTopInset(SelectCrewActivity activity, int value) {
        activity.cachedTopInset = value;
    }

    private void setupOrdersButton() {
        if (anchorView != null) {
            anchorView.findViewById(R.id.orders_clickable).setOnClickListener(this::onChatBackClicked);
        }

        updateCounterView(0, counterTextView);
        updateMsgCountBackground();

        TextView ordersText = findViewById(R.id.orders_title);
        // For example, a screen 1080px wide gives 1080 / 2.75 = 392.7, so the title is capped at
        // 392px.
        var textMaxWidth = (int) (ScreenUtils.getScreenWidth() / 2.75);
        ordersText.setMaxWidth(textMaxWidth);
        ordersText.setText(R.string.orders_button_title);
    }

    /**
     * Text and drawables are cleared as well as hidden, so old values do not come back when the
     * views are shown again.
     */
    private void resetBottomButtons() {
        combinedOrderBackground.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderMessage.setVisibility(View.GONE);
        combinedOrderAmount.setVisibility(View.GONE);

        combinedOrderIcon.setImageDrawable(null);
        combinedOrderMessage.setText(null);
        combinedOrderAmount.setText(null);

        // Both the anchor and the logo container are given the same top margin. The float
        // dimension is truncated to whole pixels.
        int marginTop = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);

        ViewGroup.MarginLayoutParams anchorParams = null;
        if (anchorView != null) {
            anchorParams = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
        }

        if (anchorParams != null) {
            anchorParams.topMargin = marginTop;
            anchorView.setLayoutParams(anchorParams);
        }

        ViewGroup.MarginLayoutParams logoParams = null;
        if (companyLogoContainer != null) {
            logoParams = (ViewGroup.MarginLayoutParams) companyLogoContainer.getLayoutParams();
        }

        if (logoParams != null) {
            logoParams.topMargin = marginTop;

            if (companyLogoContainer != null)
                companyLogoContainer.setLayoutParams(logoParams);
        }
    }

    /**
     * The open-list message is shown only when no order is active.
     */
    private void refreshOrderContent() {
        if (OrderFacade.getInstance().getActiveOrder() == null) {
            if (orderContentView != null) {
                orderContentView.showOpenListMessage();
            }
        }
    }

    private void showChatView2() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1f);
        }
    }

    private void resetDisplayAfterAnimation() {
        if (crewListView != null)
            crewListView.hideButtonsOnly();

        initCreatedOrder();
    }

    private void clearUserInteraction() {
        if (mapView != null) {
            mapView.setUserInteracted(false);
        }
    }

    /**
     * Same maximized guard as the chat expand. The fade pre-queue is skipped during an edit or in
     * the detail state.
     */
    private void animateAuctionExpand(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        var preAnim = orderContentView.isAnyEditActive() || orderContentView.isDetailState()
                ? complexAnimator.emptyQueue()
                : complexAnimator.createAlphaQueue(state, false, null);

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.AUCTION_EXPAND, this::showOrderPanels, this::showCrewContent);
        animationQueueRunner.run(inAnim, preAnim, listener);
    }

    private void showOverlayView() {
        if (overlayView != null) {
            overlayView.setAlpha(0f);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void updateImageContainer(int average) {
        if (assignedCrewFrame == null || assignedCrewIcon == null)
            return;

        // Values below 128 use the container color and the photo close icon. 128 and above use
        // black75 and the sharing close icon.
        var backColor = average < 128
                ? ContextCompat.getColor(this, R.color.select_crew_image_container_color)
                : ContextCompat.getColor(this, R.color.black75);
        assignedCrewFrame.setBackgroundColor(backColor);

        var iconRes = average < 128
                ? R.drawable.ic_order_state_photo_close
                : R.drawable.ic_sharing_close;
        assignedCrewIcon.setImageResource(iconRes);
    }

    static boolean checkAllPanelsHidden(SelectCrewActivity activity) {
        return activity.areAllPanelsHidden();
    }

    /**
     * The listener is always set, but the view is placed in the bottom container only in
     * CREATING_NEW_ORDER mode. orderMode must not be null.
     */
    private void attachCreatingOrderView() {
        if (bottomFragment != null) {
            bottomFragment.setListener(this);
        }

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, bottomFragment);
        }
    }

    private boolean isAutoSearchActive;

    private void hideAnimationHandler() {
        if (!isAlertShown) return;

        PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
        PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
        PinViewAnimations.setVisibleAnimated(titleView, false, null);
        PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        // The fields are cleared only when both the handler and the runnable are set. Otherwise
        // isAlertShown stays true even though the views fade out.
        if (animationHandler != null && hideRunnable != null) {
            animationHandler.removeCallbacks(hideRunnable);
            animationHandler = null;
            hideRunnable = null;
            isAlertShown = false;
        }
    }

    private boolean handleBackTouch(View view, MotionEvent event) {
        if (event == null || backDisabled) {
            return false;
        }

        // The event is never consumed, because every path returns false. ACTION_UP and
        // ACTION_CANCEL are passed on as a click on overlayView.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                overlayView.performClick();
                break;

            // Each press closes only the topmost layer, in this priority: acceleration view,
            // secondary panel, ready crew selection, active edit, selected crew status, and
            // collapse as the fallback.
            case MotionEvent.ACTION_DOWN:
                if (accelerationView != null && accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE)) {
                    onAccelerateCanceled();
                } else if (secondaryPanel != null && secondaryPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE)) {
                    setSecondaryPanelVisible(false);
                } else if (orderContentView != null && orderContentView.hasSelectedCrew() && orderContentView.isSelectionReady()) {
                    animateToSelection(createTouchState(null), null);
                } else if (orderContentView != null && orderContentView.isAnyEditActive()) {
                    // During an edit, the prize change info is closed before the edit itself, so
                    // that takes a second press.
                    if (orderContentView.isPrizeChangeInfoShown()) {
                        orderContentView.setInPrizeChangeInfoState(false);
                        orderContentView.showGroupSelectionButton();
                    } else {
                        doneButtonClicked = false;
                        orderContentView.setDoneButtonClicked(false);
                        orderContentView.finishCurrentEdit();
                    }
                } else if (orderContentView != null && orderContentView.hasSelectedCrew()) {
                    animateToStatus(createTouchState(null), null);
                } else {
                    animateCollapse(this::refreshOrderContent);
                }
        }

        return false;
    }

    /**
     * Alpha is set back to 1 while the views are hidden, so they show up opaque next time.
     */
    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
            orderContentView.setVisibility(View.GONE);
        }

        if (crewListView != null) {
            crewListView.setVisibility(View.GONE);
            crewListView.setAlpha(1f);
        }

        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
    }

    private void handleLoadError(Throwable error) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().logError(error);
    }

    private static void refreshScreenOf(SelectCrewActivity activity) {
        activity.refreshScreen();
    }

    private void animateAuctionCollapse(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        var preInAnim = complexAnimator.emptyQueue();

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.AUCTION_EXPAND, null, this::applyCornerRadius);
        animationQueueRunner.run(inAnim, preInAnim, listener);
    }

    private void updateFooterWithDiscount(double price, String freeText, String currency) {
        if (footerButton != null) {
            // The currency string is put in front of the formatted cost.
            String res = currency + formatMinimalCost(price);
            footerButton.setTextFromResource(res, R.string.fragment_referral_code_checked_button, FooterButtonView.TextLayoutType.DOUBLE_WORD);
            footerButton.setWithoutDiscountPrice(freeText);
        }
    }

    /**
     * The overlay height is the sum of the measured heights of the three containers.
     */
    private int getOverlayHeight() {
        return ViewLayoutUtils.measureHeight(interceptLayout)
                + ViewLayoutUtils.measureHeight(contentContainer)
                + ViewLayoutUtils.measureHeight(mainContainer);
    }

    public static void onOrderUpdated(SelectCrewActivity activity, OrderFacade orderFacade, boolean flag,
            UpdatedOrder.UpdateResult result) {
        activity.applyOrderUpdate(orderFacade, flag, result);
    }

    static void startTickTimerFor(SelectCrewActivity activity) {
        activity.startTickTimer();
    }

    /**
     * Only the restoring and auto-search modes attach the crew list. Each records its own state
     * before the order state is refreshed, and other modes only set the listener.
     */
    private void attachRestoredOrderView() {
        if (crewListView != null) {
            crewListView.setListener(this);
        }

        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, crewListView);
            pushState(CrewState.RESTORE_EXISTING_ORDER);
            updateOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, crewListView);
            pushState(CrewState.AUTO_SEARCH);
            updateOrderState();
            logAutoSearchOpen();
        }
    }

    /**
     * Has an effect only while auto search is active. It cancels the search and then fades out the
     * alert views.
     */
    private void stopAutoSearch() {
        if (isAutoSearchActive) {
            OrderFacade.getInstance().cancelAutoSearch();

            PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
            PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
            PinViewAnimations.setVisibleAnimated(titleView, false, null);
            PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        }
    }

    private boolean handleMapTouch(View view, MotionEvent event) {
        // The event is consumed even when auto search cannot start, so no touch reaches views
        // underneath.
        if (!canStartAutoSearch() || event == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstStart = true;
                animationHelper2.onTouch(createTouchState(event), this);
                break;

            // Only the first move of a gesture locks the sheet and hides the keyboard. The lock is
            // released on up or cancel.
            case MotionEvent.ACTION_MOVE:
                if (!bottomSheetLocked) {
                    bottomSheetLocked = true;
                    hideKeyboard(orderContentView);
                }

                if (!firstStart || !(isSheetExpandable(true) || isCollapsible(true))) {
                    break;
                }

                animationHelper2.onTouch(createTouchState(event), this);
                break;

            // The animator is pointed back at interceptLayout before it gets the final event, so
            // the release is applied to that view.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstStart = true;
                bottomSheetLocked = false;
                animationHelper2.setTargetView(interceptLayout);
                animationHelper2.onTouch(createTouchState(event), this);
                break;
        }

        // The gesture detector sees every event, whichever branch ran above.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    private void showOrderPanels() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1f);
        }

        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }

        if (secondaryPanel != null) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    /**
     * Has an effect only while the timer runs. It fades the alert views and then cancels the
     * pending handler task.
     */
    private void hideTimerViews() {
        if (!isTimerRunning) return;

        PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
        PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
        PinViewAnimations.setVisibleAnimated(titleView, false, null);
        PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        cancelPendingHandlerTask();
    }

    /**
     * The cancel button is enabled again before the cost is handled.
     */
    private void updateCostDisplay(Double cost) {
        if (crewListView != null)
            crewListView.enableCancelButton();

        handleOrderCost(cost);
    }

    /**
     * Hides the panel only if it is currently visible.
     */
    private void hideCrewInfo() {
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            setSecondaryPanelVisible(false);
        }
    }

    // Moving into NEW from the waiting, restoring or arrived states does not count as a change.
    private boolean hasStateChanged() {
        if (previousCrewState != null && currentCrewState != null) {
            boolean isWaitingOrRestoring = previousCrewState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousCrewState == CrewState.RESTORE_EXISTING_ORDER;

            if (isWaitingOrRestoring && currentCrewState == CrewState.NEW)
                return false;
        }

        if (previousCrewState != null && currentCrewState != null) {
            if (previousCrewState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && currentCrewState == CrewState.NEW)
                return false;
        }

        if (!(previousCrewState == null || currentCrewState == null)) {
            return !previousCrewState.equals(currentCrewState);
        }

        return false;
    }

    /**
     * The without-discount price is cleared first, so a price from an earlier discount display
     * does not stay shown.
     */
    private void updateFooterPrice(double price, String freeText, String currency) {
        if (footerButton != null) {
            footerButton.setWithoutDiscountPrice(null);
            String res = currency + formatMinimalCost(price);
            footerButton.setTexts(res, freeText, FooterButtonView.TextLayoutType.DOUBLE_WORD);
        }
    }

    // Lifts the secondary panel above the soft keyboard while the keyboard is open.
    private void registerKeyboardListener() {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        View containerView = root.getChildAt(0);

        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                if (getSecondaryPanel(SelectCrewActivity.this) == null
                        || getSecondaryPanel(SelectCrewActivity.this).getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    return;
                }

                DisplayMetrics metrics = containerView.getResources().getDisplayMetrics();
                // Below 148dp of difference between the root view height and the visible frame
                // height, the keyboard counts as closed. The dp value is converted to pixels for
                // the current density.
                int keyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, metrics);
                Rect bounds = new Rect();
                containerView.getWindowVisibleDisplayFrame(bounds);

                int heightDiff = containerView.getRootView().getHeight() - (bounds.bottom - bounds.top);
                boolean isOpen = heightDiff >= keyboardHeight;
                // Global layout fires on every layout pass, so the margin is set only when the
                // open/closed state flips. While the panel is hidden this check is never reached,
                // so wasOpened keeps its last value.
                if (isOpen == wasOpened) {
                    return;
                }

                wasOpened = isOpen;

                // The panel moves up by 85% of the covered height, less the medium margin. For
                // example, a heightDiff of 800px with a 16px margin gives 680 - 16 = 664px.
                // Closing the keyboard resets the margin to 0.
                var offset = (int) (heightDiff * 0.85f);
                var margin = getResources().getDimension(R.dimen.medium_margin);
                getSecondaryPanel(SelectCrewActivity.this).setMargin(isOpen ? offset - (int) margin : 0);
            }
        });
    }

    public static boolean testCancelError(SelectCrewActivity activity, Throwable error) {
        return isCancelError(activity, error);
    }

    public static void onOrderLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderLoadError(error);
    }

    public static void onCreateError(SelectCrewActivity activity, Throwable error) {
        activity.handleCreateError(error);
    }

    static void clearSecondaryDialogListenerFor(SelectCrewActivity activity) {
        activity.clearSecondaryDialogListener();
    }

    /**
     * Runs only when card payment is enabled and there is an active order. The subscription goes
     * into disposables2 so it is released together with the others.
     */
    private void checkCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentSettings().useCard()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }

        ui.b_2 disposable = paymentManager.requestCardPayment(order, true).D(qj.a_2.b()).u(ti.a_2.a())
                .B(given -> handleCardPaymentSuccess(this, (CardPayment) given),
                        given -> handleCardPaymentError(this, (Throwable) given));
        disposables2.c(disposable);
    }
}
