package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import jaldato.TransportDetailView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;

import app.auth.AuthManager;
import app.analytics.Analytics;
import app.settings.CrewTypeRepository;
import dialogs.AlertDialogs;
import menutypes.AddressDisplayType;
import menutypes.MenuDisplayingType;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import requirements.RequirementsManager;
import route.RouteManager;
import settings.AppSettings;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SwipeDetector;

import java.util.List;

/**
 * Bottom sheet of the main menu that hosts the order steps. It implements the child views'
 * listener interfaces and routes their callbacks. displayingType selects the current step, and
 * dragAnimator moves dragContainer between the bottom, main and top positions.
 */
public class BottomPanelView extends BaseCustomView implements CrewOrderView.CrewOrderListener,
                                                               MenuTabsAndButtonView.MainMenuListener,
                                                               CrewTypeSelectView.CrewTypeSelectListener,
                                                               MenuSelectOrderView.MenuSelectOrderListener,
                                                               MenuSelectActionView.MenuSelectActionListener,
                                                               TransportDetailView.Listener,
                                                               JaldaToRequestView.Listener,
                                                               JaldaToMenuView.Listener,
                                                               WorkTypesView.WorkTypesListener,
                                                               CrewGroupPagerView.CrewGroupPagerListener,
                                                               WorkModePagerView.PagerListener,
                                                               MenuSelectRequirementsListView.RequirementsListViewListener,
                                                               MenuSelectPreOrderView.PreOrderViewListener,
                                                               MenuSelectOrderContainer.Listener,
                                                               MenuRequirementAdditionalView.AdditionalViewListener,
                                                               MenuCommentView.Listener,
                                                               MenuTrackListView.Listener,
                                                               PhoneToDialView.PhoneToDialListener,
                                                               AttrsListView.SelectListener,
                                                               WebMenuView.WebMenuListener,
                                                               TransportTimeView.TimeListener,
                                                               MapController.Listener,
                                                               MenuBonusView.Listener,
                                                               PromoFragment.PromoListener,
                                                               MainMenuListener,
                                                               MenuPreScreenView.PreScreenListener,
                                                               MenuComboAddressesView.ComboAddressesListener,
                                                               OrderDetailsView.OrderDetailsListener,
                                                               RequestAmountView.AmountListener,
                                                               AuctionAmountView.AuctionListener,
                                                               StopListFragment.StopSelectListener,
                                                               StopDetailView.StopDetailListener,
                                                               CombinedOrderInfoView.CombinedOrderListener,
                                                               CommentView.CommentListener, RequirementsView.RequirementsListener {

    private WebMenuView bottomMenuView;
    private float lastTouchX;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private WorkModePagerView workModePagerView;
    private boolean isLocked;
    private MenuSelectOrderContainer selectOrderContainer;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private PromoFragment promoFragment;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private boolean costIndeterminate;
    private MenuComboAddressesView comboAddressesView;
    private OrderDetailsView orderDetailsView;
    private BusSelectionView busView;
    private SwipeDetector baseInterceptor;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private AppSettings appSettings;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private MenuDisplayingType savedDisplayingType;
    private ViewGroup secondaryContainer;
    private ViewGroup orderViewLayout;
    private InterceptableFrameLayout dragContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private CrewOrderView crewOrderView;
    private MenuTabsAndButtonView orderPanel;
    private MapController mapController;
    private CrewTypeSelectView crewTypesPanel;
    private TransportDetailView transportDetailView;
    private SwipeDetector.Direction sheetState;
    private JaldaToRequestView jaldaToRequestView;
    private JaldaToView jaldaToView;
    private RequirementsView requirementsView;
    private float lastTouchY;
    // Starts at -1 and holds that value until applySavedOffset stores an offset.
    private int savedOffset = -1;
    private boolean animationRunning = false;
    private boolean busSelectionPending = false;
    private boolean isAnimationEnabled = true;

    private void showAddressEditor() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        // This reads savedDisplayingType, not displayingType, so calling setDisplayingType on the
        // line above does not change the result. Animation is used only when the editor opens from
        // SELECTING_ARRIVAL_ADDRESS.
        setNeedToUseAnimation(savedDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        // Both containers switch to wrap-content height before the panels are hidden, so the
        // editor is not held at a previous fixed height.
        ViewLayoutUtils.setWrapContentHeight(additionalContainer);
        ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);

        if (isContainerVisible(R.id.crew_types_view_container, crewTypesPanel))
            hideContainer(R.id.crew_types_view_container);
        if (isContainerVisible(R.id.bottom_view_container, orderPanel)) {
            hideContainer(R.id.bottom_view_container);
        }
        // The address editor always opens at TOP_POSITION. The crew type and bottom panels are
        // hidden only if they are currently visible.
        dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refreshViews();

        if (listener != null) {
            listener.onMenuExpanded();
            listener.onCommentCleared();
        }
    }

    private void markCrewTypesMeasured() {
        // A null tag marks the panel as not yet measured. The first measured height is stored as
        // the tag, and later calls keep that value instead of measuring again.
        if (crewTypesPanel.getTag() == null) {
            tagView(ViewLayoutUtils.measureHeight(crewTypesPanel), crewTypesPanel);
        }
    }

    private void initAnimationCallback() {
        baseInterceptor = new SwipeDetector(getContext()) {
            @Override
            public void onDirectionChanged(SwipeDetector.Direction direction) {
                handleSwipeDirection(direction);
            }
        };

    }

    private void setMainContainerTargetHeight(boolean isBackMode) {
        int targetHeight = computeContainerHeight(isBackMode);
        ViewGroup.LayoutParams lp = dragContainer.getLayoutParams();
        lp.height = targetHeight;
        // The new height is set through setLayoutParams, and requestLayout forces a new pass so
        // the container resizes at once.
        dragContainer.setLayoutParams(lp);
        dragContainer.requestLayout();
    }

    // Only arrival and departure types change the address view, and NOTHING_SELECTED counts as
    // departure. Null and all other types leave the address view unchanged.
    private void setSelectedAddressType(MenuDisplayingType displayingType) {
        if (displayingType != null) {
            switch (displayingType) {
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_ARRIVAL_ADDRESS:
                    crewOrderView.setDisplayingType(AddressDisplayType.SELECTING_ARRIVAL_ADDRESS);
                    break;

                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_ADDRESS:
                case NOTHING_SELECTED:
                    crewOrderView.setDisplayingType(AddressDisplayType.SELECTING_DEPARTURE_ADDRESS);
                    break;

                default:
                    break;
            }
        }
    }

    // Listed steps map one to one, except SELECTING_SPECIAL_TRANSPORT_OPTIONS, which maps to
    // OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST. Any unlisted type falls back to
    // NOTHING_SELECTED, and null leaves the tabs unchanged.
    private void setTabsAndButtonDisplayingType(MenuDisplayingType displayingType) {
        if (displayingType != null) {
            switch (displayingType) {
                case SELECTING_REQUIREMENTS:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
                    break;
                case SELECTING_CREW_TYPE:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_CREW_TYPE);
                    break;
                case SELECTING_PAYMENT_OPTIONS:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
                    break;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                    break;
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                    break;
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    break;
                case ADDING_SPECIAL_TRANSPORT:
                    orderPanel.setDisplayingType(OrderStep.ADDING_SPECIAL_TRANSPORT);
                    break;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_WORK_TYPE);
                    break;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_WORK_ATTRS);
                    break;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_WORK_TIME);
                    break;
                case SELECTING_PRE_ORDER_TIME:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_PRE_ORDER_TIME);
                    break;
                case ADDING_COMMENT:
                    orderPanel.setDisplayingType(OrderStep.ADDING_COMMENT);
                    break;
                case ADDING_PHONE:
                    orderPanel.setDisplayingType(OrderStep.ADDING_PHONE);
                    break;
                case EDITING_ALL_ADDRESS:
                    orderPanel.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
                    break;
                case PARTNER:
                    orderPanel.setDisplayingType(OrderStep.PARTNER);
                    break;
                case SELECTING_CREW:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_CREW);
                    break;
                case CODE_INPUT:
                    orderPanel.setDisplayingType(OrderStep.CODE_INPUT);
                    break;
                case BONUS_SELECT:
                    orderPanel.setDisplayingType(OrderStep.BONUS_SELECT);
                    break;
                case ADDING_ENTRANCE:
                    orderPanel.setDisplayingType(OrderStep.ADDING_ENTRANCE);
                    break;
                case BUS_SELECTED:
                    orderPanel.setDisplayingType(OrderStep.BUS_SELECTED);
                    break;
                case INVOICE_AMOUNT:
                    orderPanel.setDisplayingType(OrderStep.INVOICE_AMOUNT);
                    break;
                case AUCTION:
                    orderPanel.setDisplayingType(OrderStep.AUCTION);
                    break;
                case SELECTING_ROUTE:
                    orderPanel.setDisplayingType(OrderStep.SELECTING_ROUTE);
                    break;
                case SHOW_STOPS_LIST:
                    orderPanel.setDisplayingType(OrderStep.SHOW_STOPS_LIST);
                    break;
                case COMBINED_INFO:
                    orderPanel.setDisplayingType(OrderStep.COMBINED_INFO);
                    break;
                case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                    orderPanel.setDisplayingType(OrderStep.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
                    break;
                default:
                    orderPanel.setDisplayingType(OrderStep.NOTHING_SELECTED);
                    break;
            }
        }
    }

    private void showMainScreenState() {
        dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
        // Focus is restored only while the address view is attached to a window.
        if (comboAddressesView.isAttachedToWindow())
            comboAddressesView.setFocusable(true);

        if (listener != null) {
            listener.onMenuExpanded();
            listener.onCommentCleared();
        }
        // This clears the running flag once the main screen state has been applied.
        animationRunning = false;
    }

    // Falls back to the default requirements of the current crew type when none are selected
    private void ensureRequirementsSelected() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List currentRequirements = RequirementsManager.getInstance().getRequirements(crewType, false, false);
        List defaultRequirements = RequirementsManager.getInstance().getDefaultRequirements(crewType);
        // Defaults are applied only when nothing is selected and the crew type has a non-empty
        // default list. An existing non-empty selection is never overwritten, and a null or empty
        // default list leaves an empty selection as it is.
        if ((currentRequirements == null || currentRequirements.isEmpty()) &&
            (defaultRequirements != null && !defaultRequirements.isEmpty())) {
            RequirementsManager.getInstance().setRequirements(crewType, defaultRequirements);
        }
    }

    private void setupLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before reporting, so the menu height goes out once,
                // after the first layout pass. A global layout listener left registered would fire
                // on every later layout and report the height again each time.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (listener != null) listener.onMenuHeightChanged(getMenuHeight());
            }
        });
    }

    private void refreshCrewTypesView() {
        crewTypesPanel.refreshLayout();
    }

    // This view and the tabs are both reset, so the two never disagree about the selected step.
    private void resetSelectionState() {
        MenuDisplayingType nothingSelected = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(nothingSelected);
        setTabsAndButtonDisplayingType(nothingSelected);
    }

    private void applySavedOffset(int savedOffset) {
        this.savedOffset = savedOffset;
        updateContainerHeight();
    }

    private void restoreDisplayingType() {
        // The current type is captured before any setDisplayingType call overwrites it, and the
        // PRE_SCREEN check below reads this copy. Moving this line after the branch would make
        // that check compare against the new type.
        savedDisplayingType = displayingType;

        if (hasOrderStops()) {
            setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        } else {
            if (savedDisplayingType == MenuDisplayingType.PRE_SCREEN) {
                setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            } else
                setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        }
    }

    private boolean isDraggingDownAllowed(boolean isBackMode) {
        int minTarget = dragAnimator.getCollapsedHeight();
        ViewGroup.LayoutParams lp = dragContainer.getLayoutParams();
        // A downward drag needs all three conditions: the last detected direction is DOWN, the
        // container is taller than the collapsed height, and no bus selection is pending. In back
        // mode the pending bus selection does not block it.
        return (isBackMode || !busSelectionPending) &&
                sheetState == SwipeDetector.Direction.DOWN && lp.height > minTarget;
    }

    private void showMapSearchPanel() {
        comboAddressesView.setFocusable(false);

        // Map search collapses the sheet to BOTTOM_POSITION, hides the secondary container and
        // tells the listener to detach and dismiss the crew.
        dragAnimator.setPositionState(BaseDragAnimator.Position.BOTTOM_POSITION);
        hideBottomContainer();
        secondaryContainer.setVisibility(GONE);

        if (listener != null) {
            listener.onDetach();
            listener.onDismissCrew();
        }
        Analytics.getInstance().logBackground();
        Analytics.getInstance().logEventWithParams("on_map_search_tab_select", new Bundle());
    }

    // True when the point lies within 30 px of the last recorded touch on both axes
    private boolean isNearLastTouch(float x, float y) {
        // A value of -1 on either axis means no touch is recorded, and the result is then false.
        // Example: last touch (100, 200) and point (120, 229) give dx 20 and dy 29, so true. Point
        // (130, 200) gives dx 30, which fails the strict < 30, so false.
        if (lastTouchY != -1 && lastTouchX != -1) {
            float dy = Math.abs(lastTouchY - y);
            float dx = Math.abs(lastTouchX - x);
            return dy < 30 && dx < 30;
        }
        return false;
    }

    private void clearPendingOrderFlag() {
        costIndeterminate = false;
    }

    private void updateWorkModeFromOrder() {
        // Fast mode is checked first. If neither mode is active, the pager keeps its current work
        // mode.
        if (OrderFacade.getInstance().isFastWorkMode()) {
            workModePagerView.setWorkMode(WorkModePagerView.WorkMode.FAST);
        } else if (OrderFacade.getInstance().isFullWorkMode()) {
            workModePagerView.setWorkMode(WorkModePagerView.WorkMode.FULL);
        }
    }

    private void invalidateCrewTypes() {
        crewTypesPanel.invalidateRecycler();
    }

    private boolean isDragStateDetected() {
        // The field is copied into a local so the null check and the comparison read the same
        // value.
        SwipeDetector.Direction sheetState = this.sheetState;
        return sheetState != null && sheetState != SwipeDetector.Direction.NOT_DETECTED;
    }

    private void hideMapSearchPanel() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.setTargetView(dragContainer);
    }

    private void restorePendingDisplay() {
        setDisplayingType(previousDisplayingType);

        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.setTargetView(dragContainer);
        // The pending type is cleared once used, so a second call passes null rather than
        // restoring the same state again.
        previousDisplayingType = null;

        // PRE_SCREEN needs the animator state set as well as its position. The state is set after
        // setPositionState(MAIN_POSITION) so it applies to the re-targeted container.
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void tagView(int tag, View view) {
        if (view != null) view.setTag(tag);
    }

    @Override
    public void onStart() {
        // The crew type repository is reset on every start unless buses are selected, so a bus
        // selection survives the restart.
        if (!CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().resetRepository();
        }

        if (workModePagerView != null) {
            workModePagerView.clearPages();
            workModePagerView.refresh();
            // Pages are cleared and rebuilt before the adapter's default page is selected, so the
            // selection always refers to the fresh page set.
            workModePagerView.setSelectedPage(workModePagerView.getPagerAdapter().defaultPage);
        }

        // Crew types and the order container are refreshed only in full work mode.
        if (OrderFacade.getInstance().isFullWorkMode()) {
            updateCrewTypesContainer();
            if (selectOrderContainer != null) selectOrderContainer.refresh();
        }
        if (listener != null) listener.onAddressCleared();
    }

    public boolean isOrderActionAvailableNow() {
        // An order action is offered only when an order is available and no step is selected.
        return (OrderFacade.getInstance().isOrderAvailable() && displayingType == MenuDisplayingType.NOTHING_SELECTED);
    }

    public void activateAvailableTransport() {
        if (JaldaToOrderManager.getInstance().isActive()) {
            // The guard skips the refresh when this step is already shown.
            if (displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshViews();
            }
        }
    }

    @Override
    public void onBack() {
        if (listener != null) listener.onBack();
    }

    @Override
    public void onCollapseAnimation(View arrivalTimeContainer, View loadingProgress, View detailsTextView, View[] detailViewContainers, int duration, AnimationCallbacks.EndListener endListener) {
        // The crew type panel and its container are passed along with the caller's views, and the
        // end listener is wrapped before handing it on.
        if (listener != null) listener.animateCollapse(arrivalTimeContainer,
                                                       loadingProgress,
                                                       detailsTextView,
                                                       detailViewContainers,
                                                       crewTypesPanel,
                                                       crewTypesContainer,
                                                       duration,
                                                       wrapEndListener(endListener));

    }


    @Override
    public void onShowStops() {
        if (listener != null) listener.showStops();
    }

    public boolean isPreScreenOrder() {
        return OrderFacade.getInstance().isOrderAvailable() && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    @Override
    public void onCrewTypesReset() {
        if (crewGroupDetailPager != null) crewGroupDetailPager.setInPrizeChangeInfoState(false);
        if (orderPanel != null) orderPanel.refreshState();
        if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
            setIndicatorVisibility(View.VISIBLE);
        }
        if (crewGroupDetailPager != null) crewGroupDetailPager.enablePaging();
    }

    @Override
    public void onCrewTypeSelected() {
        CrewType selectedCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (selectedCrewType != null) {
            // A bus crew type moves both the tabs and this view to BUS_SELECTED and turns off
            // route transport loading. Any other type resets both to NOTHING_SELECTED. A null crew
            // type leaves the displaying type unchanged.
            if (selectedCrewType.isBusType()) {
                setNeedToLoadRouteTransport(false);
                if (orderPanel != null) orderPanel.setDisplayingType(OrderStep.BUS_SELECTED);
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
            } else {
                if (orderPanel != null) orderPanel.setDisplayingType(OrderStep.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.isAttachedToWindow())
            crewGroupDetailPager.refreshGroups();

        if (busView != null && busView.isAttachedToWindow()) {
            if (RouteManager.getInstance().isRouteLoaded()) {
                busView.refreshBuses();
            }
        }

        if (crewOrderView != null) {
            crewOrderView.refreshContent();
        }

        if (listener != null) listener.onRequirementsChanged();

        onSubmit();

        // Only in an active special transport order: when transport is available, the bundle time
        // on the detail view is refreshed. Otherwise the request view's pre-order time is updated.
        if (JaldaToOrderManager.getInstance().isActive()) {
            if (JaldaToOrderManager.getInstance().isJaldaToAvailable()) {
                transportDetailView.refreshBundleTime();
            } else jaldaToRequestView.updatePreOrderTime();
        }

        refreshDisplayState();
        setNeedToUseAnimation(true);
        // Outside the normal state, both the first child and the order layout become INVISIBLE,
        // not GONE, so they keep their layout space while hidden.
        orderViewLayout.getChildAt(0).setVisibility(isNotJaldaToState() ? VISIBLE : View.INVISIBLE);
        orderViewLayout.setVisibility(!isNotJaldaToState() ? View.INVISIBLE : VISIBLE);
    }

    @Override
    public void onSaveRequirements() {
        if (requirementsView != null) {
            requirementsView.saveChanges();
        }
    }

    public void attachOverlay(View overlay) {
        appSettings.attachOverlay(overlay);
    }

    // Pre-order stays visible only on the pre-screen with an order, or during an address selection
    // step.
    public boolean isPreOrderHidden() {
        return !isPreScreenOrder() && !isSelectingAddressStep();
    }

    @Override
    public void onPhoneConfirmed() {
        String phoneFromDialog = phoneToDialView.getPhoneNumber();

        // An empty number clears the stored phone and still moves on to requirements. A non-empty
        // number must pass validation against the registration params before it is stored.
        if (TextUtils.isEmpty(phoneFromDialog)) {
            OrderFacade.getInstance().setPhoneNumber(null);
            onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
        } else {
            boolean isValid = AuthManager.getInstance().isPhoneNumberValid(phoneFromDialog, AuthManager.getInstance().getRegistrationParams());
            if (isValid) {
                OrderFacade.getInstance().setPhoneNumber(phoneFromDialog);
                onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
            }
            else {
                // The error dialog needs an AppCompatActivity context. With any other context an
                // invalid number is ignored silently and the step does not advance. The dialog
                // cannot be dismissed without choosing a button.
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
                    new AlertDialogs.AlertDialogBuilder(appCompatActivity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessage(R.string.phone_to_dial_dialog_error)
                            .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::hideCommentView)
                            .setNegativeButton(R.string.app_cancel, this::clearStopsAndRequirements)
                            .setCancelable(false)
                            .show(AlertDialogs.AlertDialogBuilder.create());
                }
            }
        }
    }

    @Override
    public void onDone() {
        finishEditing();
    }

    @Override
    public void setCostIndeterminate(boolean costIndeterminate) {
        this.costIndeterminate = costIndeterminate;
    }

    @Override
    public void onAddressAction(AddressBeforeCreating address, boolean isTemplate) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // The destination is set only when both the pending order and the address exist. The
        // template-click analytics event is logged in every case, and a template choice also logs
        // a declined offer.
        if (uncreatedOrder != null && address != null) {
            uncreatedOrder.setDestinationAddress(address);
        }
        if (isTemplate) {
            Analytics.getInstance().logOfferDeclined();
        }
        Analytics.getInstance().logEventWithParams("on_pre_screen_template_click", new Bundle());
        // restoreMainScreenState runs only after the MAIN_SCREEN animation completes.
        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN).animateCurrentState(this::restoreMainScreenState);
        secondaryContainer.setVisibility(GONE);
    }

    public void detachOverlay(View overlay) {
        appSettings.detachOverlay(overlay);
    }

    public boolean isTopPosition() {
        return dragAnimator.getPositionState() == BaseDragAnimator.Position.TOP_POSITION;
    }
}
