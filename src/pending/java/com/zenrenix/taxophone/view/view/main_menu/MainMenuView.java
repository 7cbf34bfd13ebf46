package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.TouchInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.settings.CrewTypeRepository;
import dialogs.AlertDialogs;
import logging.ErrorLogger;
import menucontrol.MenuController;
import menuhelper.MenuStateHelper;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import requirements.RequirementsManager;
import app.melmeza.JaldaToOrderManager;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import jaldato.TransportDurationView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import touch2.TouchState;

public class MainMenuView extends BaseCustomView implements CrewOrderView.CrewOrderListener, MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener, MenuSelectOrderView.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener,
        TransportDurationView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener, WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener, CrewTypesMenuView.Listener, MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener, CommentHolderView.Listener, MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener, WebMenuView.WebMenuListener,
        TransportTimeView.TimeListener, MapController.Listener, MenuBonusView.Listener, PromoFragment.Listener, MainMenuListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener, OrderDetailsView.Listener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener,
        StopListFragment.StopSelectListener, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener,
        RequirementsView.RequirementsListener {
    private WebMenuView webMenuView;
    private float touchStartY;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private boolean touchPassedToContent;
    private CrewTypesMenuView crewTypesMenuView;
    private boolean crewTypesVisible;
    private CommentHolderView commentHolder;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private boolean isAnimationEnabled2Default;
    private MenuCommentView commentView;
    private boolean isAnimationEnabledCommentDefault;
    private PhoneToDialView phoneToDialView;
    private boolean isBonusSelecting;
    private MenuTrackListView trackListView;
    private boolean isAddressSelecting;
    private PromoFragment promoFragment;
    private MenuBonusView bonusView;
    private boolean isPrizeInfoOpen;
    private MenuPreScreenView preScreenView;
    private boolean isTariffChanging;
    private TabLayout tabLayout;
    private boolean indicatorRequested;
    private boolean busesFiltered;
    private boolean costIndeterminate;
    private boolean isLocked;
    private MenuComboAddressesView comboAddressesView;
    private OrderDetailsView orderDetailsView;
    private View separatorView;
    private RequestAmountView requestAmountView;
    private AuctionAmountView auctionAmountView;
    private StopsListView stopsListView;
    private StopDetailView stopDetailView;
    private CombinedOrderInfoView combinedOrderInfoView;
    private TouchInterceptor baseInterceptor;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private MenuStateHelper menuStateHelper;
    private FavoriteScreenState displayingType;
    private MenuController menuController;
    private FavoriteScreenState previousDisplayingType;
    private MainScreenTransition mainScreenTransition;
    private FavoriteScreenState savedDisplayingType;
    private PreScreenTransition preScreenTransition;
    private ViewGroup rootContainer;
    private ListTransition listTransition;
    private ViewGroup topContainer;
    private MenuTransition menuTransition;
    private ViewGroup bottomContainer;
    private OrderTransition orderTransition;
    private InterceptableFrameLayout dragContainer;
    private boolean isBlocked;
    private ViewGroup headerContainer;
    private ViewGroup additionalContainer;
    private CrewOrderView crewOrderView;
    private MenuTabsAndButtonView orderPanel;
    private MapController mapController;
    private boolean busSelectionPending;
    private CrewTypeSelectView crewTypesPanel;
    private TransportDurationView transportDurationView;
    private TouchInterceptor.Direction dragDirection;
    private CommentView specialCommentView;
    private boolean isAddressTargetChanging;
    private JaldaToRequestView jaldaToRequestView;
    private boolean pagerDragStarted;
    private JaldaToMenuView jaldaToMenuView;
    private WorkTypesView workTypesView;
    private boolean dragNotified;
    private AttrsListView attrsListView;
    private JaldaToView jaldaToView;
    private TransportTimeView transportTimeView;
    private boolean contentTouchActive;
    private RequirementsView requirementsView;
    private float touchStartX;
    private final ui.a_2 disposables = new ui.a_2();
    private final rj.a_2 stateSubject = rj.a_2.s0();
    /**
     * -1 means not measured yet. resetIndices returns all three to this state.
     */
    private int savedOffset = -1;
    private int bottomContentHeight = -1;
    private int extraHeight = -1;
    private boolean isFirstShow = true;
    private boolean crewTypeEnabled = true;
    private boolean dragAllowed = true;
    private boolean isExpanded = false;
    private boolean isCollapsed = false;
    private boolean isAnimationEnabledDefault = true;
    private boolean menuAnimationEnabled = true;

    public MainMenuView(Context context) {
        super(context);
        init();
    }

    /**
     * A null view is ignored. The container is replaced only when it is empty or its first child
     * is a different view, so showing the current view again is a no-op.
     */
    private void showInMainContainer(View view) {
        if (view != null) {
            if (dragContainer.getChildCount() == 0) {
                showViewInContainer(R.id.main_view_container, view);
                return;
            }
            if (dragContainer.getChildAt(0) != view) {
                showViewInContainer(R.id.main_view_container, view);
            }
        }
    }

    private void resetCancelWarning() {
        indicatorRequested = false;
    }

    // Shows or hides the comment holder above the drag container and shifts the container's height accordingly
    private void updateCrewTypesContainer() {
        if (commentHolder.hasPrize() && !isViewInContainer(R.id.crew_types_view_container, commentHolder)) {
            showViewInContainer(R.id.crew_types_view_container, commentHolder);
            int viewOriginalHeight = crewTypesPanel.getViewOriginalHeight();
            // The panel's original height is used. The holder is measured only when that height is
            // 0.
            int holderHeight = viewOriginalHeight == 0 ? ViewLayoutUtils.getViewHeight(commentHolder)
                    : viewOriginalHeight;
            ViewGroup.LayoutParams layoutParams = dragContainer.getLayoutParams();
            layoutParams.height -= holderHeight;
            dragContainer.setLayoutParams(layoutParams);
            dragContainer.requestLayout();
        } else if (!commentHolder.hasPrize() && isViewInContainer(R.id.crew_types_view_container, commentHolder)) {
            int viewOriginalHeight = crewTypesPanel.getViewOriginalHeight();
            int holderHeight = viewOriginalHeight == 0 ? ViewLayoutUtils.getViewHeight(commentHolder)
                    : viewOriginalHeight;
            clearContainer(R.id.crew_types_view_container);
            ViewGroup.LayoutParams layoutParams = dragContainer.getLayoutParams();
            layoutParams.height += holderHeight;
            dragContainer.setLayoutParams(layoutParams);
            dragContainer.requestLayout();
        }
    }

    private void notifyOrderButtonsShown() {
        orderPanel.onButtonsShown();
    }

    private void showMainContainer() {
        if (bottomContainer.getVisibility() != VISIBLE) {
            bottomContainer.setVisibility(VISIBLE);
        }
    }

    private void enableCrewTypeSelection() {
        crewTypeEnabled = true;
    }

    /**
     * The separator is shown only when the bottom container itself is visible. Otherwise the call
     * does nothing.
     */
    private void showSeparator() {
        if (bottomContainer.getVisibility() == VISIBLE) {
            separatorView.setVisibility(VISIBLE);
        }
    }

    /**
     * The three isAnimationEnabled* flags record which background is currently set, and setting
     * one clears the other two. The guard avoids resetting the drawable on every touch move.
     * Because the default flag starts true, the first call does nothing.
     */
    private void setDefaultBackground() {
        if (!isAnimationEnabledDefault) {
            isAnimationEnabledDefault = true;
            isAnimationEnabledCommentDefault = false;
            isAnimationEnabled2Default = false;
            dragContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * indicatorRequested allows one dialog until it is cleared. Each call schedules that reset
     * 2000 ms later, even when no dialog was shown. A dialog appears only when the context is a
     * DialogsActivity.
     */
    private void showCancelDialog(int messageId) {
        Context context = getContext();

        if (context instanceof DialogsActivity) {
            DialogsActivity dialogsActivity = (DialogsActivity) context;

            if (!indicatorRequested) {
                indicatorRequested = true;
                new AlertDialogs.Builder(dialogsActivity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(messageId).setPositiveButton(android.R.string.ok, null).setCancelable(true)
                        .show(AlertDialogs.Builder.defaultTag());
            }
        }

        postDelayed(this::resetCancelWarning, 2000L);
    }

    private void setupContainerTouch() {
        bottomContainer.setOnTouchListener((view, event) -> onMainContainerTouch(view, event));
    }

    private void setTransparentBackground() {
        if (!isAnimationEnabledCommentDefault) {
            isAnimationEnabledCommentDefault = true;
            isAnimationEnabledDefault = false;
            isAnimationEnabled2Default = false;
            dragContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void setupSheetTouch() {
        dragContainer.setOnTouchListener((view, event) -> onSheetTouch(view, event));
    }

    private void setWhiteBackground() {
        if (!isAnimationEnabled2Default) {
            isAnimationEnabled2Default = true;
            isAnimationEnabledDefault = false;
            isAnimationEnabledCommentDefault = false;
            dragContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * True if payment or a tariff is required, or if the current crew type has at least one
     * requirement. A null list counts as none.
     */
    private boolean hasCrewTypeOrServices() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        boolean payRequired = OrderFacade.getInstance().isPaymentRequired();
        boolean tariffRequired = OrderFacade.getInstance().isTariffRequired();
        List<?> services = RequirementsManager.getInstance().getRequirements(currentCrewType);
        return payRequired || tariffRequired || (services != null && !services.isEmpty());
    }

    /**
     * A missing listener counts as not available.
     */
    private boolean isViewAttached() {
        return listener != null && listener.isBonusAvailable();
    }

    /**
     * True in every state outside this list. Both touch handlers use it to decide whether a drag
     * may start.
     */
    private boolean isNotJaldaToState() {
        FavoriteScreenState state = displayingType;
        return state != FavoriteScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT && state != FavoriteScreenState.PRE_SCREEN
                && state != FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && state != FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME && state != FavoriteScreenState.ADDING_SPECIAL_TRANSPORT
                && state != FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE && state != FavoriteScreenState.BUS_SELECTED
                && state != FavoriteScreenState.FRAME_PARTNER && state != FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_ATTRS
                && state != FavoriteScreenState.BECOME_DRIVER;
    }

    private boolean hasOrderStops() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        // No uncreated order means no stops.
        if (uncreatedOrder == null) {
            return false;
        }
        return uncreatedOrder.isStopsExists();
    }

    private void bindCrewTypesMenu() {
        // All four bindings share disposables, so they are held together with the timer
        // subscriptions.
        CrewTypesMenuBinder binder = new CrewTypesMenuBinder(disposables);
        CrewTypesMenuBinder.bindSelection(binder, crewTypesMenuView);
        CrewTypesMenuBinder.bindVisibility(binder, crewTypesMenuView);
        CrewTypesMenuBinder.bindHeight(binder, crewTypesMenuView);
        CrewTypesMenuBinder.bindPanels(binder, crewTypesMenuView, orderPanel, crewTypesPanel, commentHolder);
    }

    private boolean isSheetDragAllowed() {
        // Sheet drag has one more exclusion than the bottom container: the pre-order time screen.
        return isNotJaldaToState() && displayingType != FavoriteScreenState.SELECTING_PRE_ORDER_TIME;
    }

    /**
     * force skips the isExpanded check. Expansion also needs a detected UP direction and a height
     * below the maximum, which is computed differently when the track list is the view to show.
     */
    private boolean canExpandUp(boolean force) {
        int maxHeight = getMaxSheetHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams layoutParams = dragContainer.getLayoutParams();
        return (force || !isExpanded) && dragDirection == TouchInterceptor.Direction.UP && layoutParams.height < maxHeight;
    }

    /**
     * onButtonsShown is sent to the panel only after the show animation completes.
     */
    private void animateOrderButtons() {
        AnimationHelper.showButtons(orderPanel.getOrderActionButton(), orderPanel.getAuctionControlButton(),
                orderPanel.getGuideline(), () -> notifyOrderButtonsShown());
    }

    private boolean isNotAuction() {
        return displayingType != FavoriteScreenState.AUCTION;
    }

    /**
     * Both null and NOT_DETECTED count as undetected.
     */
    private boolean isDirectionDetected() {
        TouchInterceptor.Direction direction = dragDirection;
        return direction != null && (direction == TouchInterceptor.Direction.DOWN
                || direction == TouchInterceptor.Direction.UP);
    }

    // Re-enables crew type selection one second later
    private void scheduleCrewTypeEnable() {
        ri.b_2 timer = ri.b_2.F(1000L, TimeUnit.MILLISECONDS).E(qj.a_2.b()).v(ti.a_2.a());
        ui.b_2 disposable = timer.C(this::enableCrewTypeSelection, ErrorLogger.getInstance()::log);
        disposables.c(disposable);
    }

    /**
     * Always returns true, so the bottom container consumes every event, even in states where drag
     * is ignored.
     */
    private boolean onMainContainerTouch(View view, MotionEvent event) {
        if (isNotJaldaToState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragAllowed = true;
                    // A downward drag on the pre-screen is not passed to the animator.
                    if (dragDirection != TouchInterceptor.Direction.DOWN || displayingType != FavoriteScreenState.PRE_SCREEN) {
                        dragAnimator.handleTouchState(toTouchState(event), this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragAllowed = true;
                    dragNotified = false;
                    // The drag is finished before the final touch state is handed over. Both flags
                    // are reset so the next gesture starts fresh.
                    dragAnimator.finishDrag(dragContainer);
                    if (dragDirection != TouchInterceptor.Direction.DOWN || displayingType != FavoriteScreenState.PRE_SCREEN) {
                        dragAnimator.handleTouchState(toTouchState(event), this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    OrderMenuCallbacks callbacks = listener;
                    // dragNotified makes onDragStarted fire once per gesture, not on every move.
                    if (callbacks != null && !dragNotified) {
                        dragNotified = true;
                        callbacks.onDragStarted();
                    }
                    // force=true ignores the expanded and collapsed flags, so only the height
                    // limits and the direction decide.
                    if (dragAllowed && (dragDirection != TouchInterceptor.Direction.DOWN || displayingType != FavoriteScreenState.PRE_SCREEN)
                            && (canExpandUp(true) || canCollapseDown(true))) {
                        dragAnimator.handleTouchState(toTouchState(event), this);
                    }
                    break;
                default:
                    break;
            }
            baseInterceptor.intercept(event);
        }
        return true;
    }

    /**
     * Routes a gesture either to the sheet drag or to the sheet's content. Returning false lets
     * the view's own touch handling still see every event.
     */
    private boolean onSheetTouch(View view, MotionEvent event) {
        // In states where the sheet must not move, every event goes straight to the content.
        if (isSheetDragAllowed() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are kept so the later inside-sheet test uses the same
                    // frame. DOWN goes to both sides so either one can take over the gesture.
                    touchStartY = event.getRawY();
                    touchStartX = event.getRawX();
                    dispatchToDrag(event);
                    dispatchToContent(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchToDrag(event);
                    // The content gets the end of the gesture only if it had taken it, or if the
                    // finger lifted inside the sheet.
                    if (contentTouchActive || isInsideDragContainer(event.getRawY(), event.getRawX())) {
                        dispatchToContent(event);
                    }
                    // Clears the per-gesture state. -1 marks the start coordinates as unset until
                    // the next DOWN.
                    dragDirection = TouchInterceptor.Direction.NOT_DETECTED;
                    pagerDragStarted = false;
                    contentTouchActive = false;
                    touchStartY = -1.0F;
                    touchStartX = -1.0F;
                    touchPassedToContent = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDragStarted()) {
                        if (isDirectionDetected()) {
                            if (!canExpandUp(false) && !canCollapseDown(false)) {
                                TouchInterceptor.Direction direction = dragDirection;
                                // The sheet can't move further, so the content gets the gesture
                                if (direction == TouchInterceptor.Direction.UP && isExpanded
                                        || direction == TouchInterceptor.Direction.DOWN && isCollapsed) {
                                    touchPassedToContent = true;
                                    dispatchToContent(event);
                                    contentTouchActive = true;
                                }
                            } else {
                                // Switches to the default background once per gesture, the first
                                // time the pager is the dragged view.
                                if (!pagerDragStarted && dragAnimator.getDraggedView() instanceof CrewGroupDetailInfoPagerView) {
                                    pagerDragStarted = true;
                                    setDefaultBackground();
                                }
                                // Once the content has taken the gesture, later moves no longer
                                // drag the sheet.
                                if (!touchPassedToContent) {
                                    dispatchToDrag(event);
                                }
                            }
                        } else {
                            // Until an UP or DOWN direction is detected, moves go to the content.
                            dispatchToContent(event);
                            contentTouchActive = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            baseInterceptor.intercept(event);
        } else if (event != null) {
            dispatchToContent(event);
        }
        return false;
    }

    /**
     * Returns null for a null state and for states without a handler. Some address states call
     * prepareAddressSelection as a side effect, so this is not a pure lookup.
     */
    private View.OnClickListener getScreenClickListener(FavoriteScreenState state) {
        if (state != null) {
            switch (state) {
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    return view -> onSuggestedAddressScreenClick(view);
                case SELECTING_ARRIVAL_ADDRESS:
                    // This case prepares address selection but falls out of the switch, so it
                    // returns null.
                    prepareAddressSelection();
                    break;
                case SELECTING_DEPARTURE_ADDRESS:
                    prepareAddressSelection();
                    return view -> onDepartureAddressScreenClick(view);
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                    return view -> onOrderOptionsScreenClick(view);
                case SELECTING_CREW_TYPE:
                    return view -> onCrewTypeScreenClick(view);
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    return view -> onJaldaToCommentScreenClick(view);
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    return view -> onJaldaToOptionsScreenClick(view);
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    return view -> onAvailableJaldaToScreenClick(view);
                case ADDING_SPECIAL_TRANSPORT:
                    return view -> onAddingJaldaToScreenClick(view);
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    return view -> onWorkTypeScreenClick(view);
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    return view -> onAttrsScreenClick(view);
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    return view -> onWorkTimeScreenClick(view);
                case ADDING_COMMENT:
                case ADDING_PHONE:
                    return view -> onInputScreenClick(view);
                case EDITING_ALL_ADDRESS:
                    prepareAddressSelection();
                    return view -> onAllAddressesScreenClick(view);
                case PARTNER:
                case OFFER:
                    return view -> onOfferScreenClick(view);
                case SELECTING_CREW:
                    return view -> onCrewScreenClick(view);
                case CODE_INPUT:
                    return view -> onCodeInputScreenClick(view);
                case BONUS_SELECT:
                    return view -> onBonusScreenClick(view);
                case ADDING_ENTRANCE:
                    return view -> onEntranceScreenClick(view);
                case INVOICE_AMOUNT:
                    return view -> onInvoiceAmountScreenClick(view);
                case AUCTION:
                    return view -> onAuctionScreenClick(view);
                case SELECTING_ROUTE:
                    return view -> onRouteScreenClick(view);
                case SHOW_STOPS_LIST:
                    return view -> onStopsListScreenClick(view);
                case COMBINED_INFO:
                    return view -> onCombinedInfoScreenClick(view);
                case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                    return view -> onSimpleAttrsScreenClick(view);
                default:
                    break;
            }
        }
        return null;
    }

    private void setCrewViewVisible(boolean visible) {
        crewOrderView.setCrewsVisible(visible);
    }

    /**
     * -1 marks a size as not yet known. This matches the fields' initial values.
     */
    private void resetIndices() {
        savedOffset = -1;
        bottomContentHeight = -1;
        extraHeight = -1;
    }

    /**
     * The caller's animation listener is notified first, before the menu is rebuilt.
     */
    private void onShowMainScreen(PropertyAnimator.EndListener animationListener) {
        animationListener.onFinished();

        // The requirements step opens only when requirements are needed, a crew type is already
        // chosen, and no special transport order is active.
        if (RequirementsManager.getInstance().isRequirementsSelectionNeeded() && CrewTypeRepository.getInstance().isCrewTypeSelected()
                && !JaldaToOrderManager.getInstance().isActive()) {
            onOrderStepChanged(OrderStep.SELECTING_REQUIREMENTS);
        }

        // The check avoids re-adding crewOrderView when it is already shown.
        if (!isViewInContainer(R.id.main_view_container, crewOrderView)) {
            showViewInContainer(R.id.main_view_container, crewOrderView);
        }
        orderPanel.setAlpha(1F);
        orderPanel.setVisibility(VISIBLE);

        // The separator is only ever made visible here, never hidden. Its alpha is reset to 1 in
        // every case.
        if (OrderFacade.getInstance().isBottomSeparatorVisible()) {
            orderPanel.getBottomSeparator().setVisibility(VISIBLE);
        }

        orderPanel.getBottomSeparator().setAlpha(1F);
        ViewLayoutUtils.restore(headerContainer);
        ViewLayoutUtils.restore(crewTypesPanel);
        ViewLayoutUtils.restore(additionalContainer);

        if (listener != null) {
            listener.showMarkers(MarkersDisplayingType.MAIN_SCREEN_CREWS);
        }

        // The cached sizes are cleared before updateMenuState so it works from fresh measurements.
        resetIndices();

        updateMenuState();
    }
}
