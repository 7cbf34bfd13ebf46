package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import jaldato.JaldaToTimeView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import app.settings.CrewTypeRepository;
import app.order.OrderFacade;
import app.melmeza.JaldaToOrderManager;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.analytics.Analytics;
import logging.ErrorLogger;
import requirements.RequirementsManager;
import settings.AppSettings;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.base.SheetLayout;

/**
 * Bottom sheet of the main screen. It hosts the order panel, the crew type panel and the step
 * views in separate containers, and listens to all of them. displayingType selects which step is
 * shown, and applyDisplayingState turns it into a screen transition.
 */
public class BottomPanelView extends OverScrollBaseView implements
        MainScreenView.MainScreenListener,
        MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuSelectOrderView.MenuSelectOrderListener,
        MenuSelectActionView.MenuSelectActionListener,
        JaldaToTimeView.Listener,
        JaldaToRequestView.Listener,
        JaldaToMenuView.Listener,
        WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener,
        CrewTypesPager.PagerListener,
        MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener,
        CommentHolderView.CommentHolderListener,
        MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.MenuCommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener,
        AttrsListView.SelectListener,
        WebMenuView.WebMenuListener,
        TransportTimeView.Listener,
        MapControllerView.MapControllerListener,
        MenuBonusView.BonusListener,
        PromoFragment.PromoListener,
        MainMenuListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener,
        TripInfoView.TripInfoListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopSelectListener,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.CommentListener,
        RequirementsView.RequirementsListener {
    private WebMenuView webMenuView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewTypesPager crewTypesListener;
    private CommentHolderView commentHolder;
    private MenuRequirementAdditionalView addressListPanel;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private boolean isSelectingStop;
    private MenuTrackListView trackListView;
    private PromoFragment bonusHolder;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private TripInfoView orderDetailsView;
    private RequestAmountView paymentView;
    private TripDetailsView busView;
    private StopDetailView crewSelectionView;
    private CombinedOrderInfoView orderButtonView;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private AppSettings appSettings;
    private FavoriteScreenState displayingType;
    private FavoriteScreenState previousDisplayingType;
    private ScreenTransitions orderInputHandler;
    private JaldaToTransitions specialTransitions;
    private ViewGroup mainContainer;
    private ScreenTransitions2 crewHelper;
    private ViewGroup mainContainer2;
    private MainScreenTransitions mainTransitionListener;
    private ViewGroup bottomContainer;
    private ContentSwitcher screenHelper;
    private InterceptableFrameLayout dragContainer;
    private boolean isBlocked;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private MainScreenView crewOrderView;
    private MenuTabsAndButtonView orderPanel;
    private MapControllerView mapController;
    private boolean isAddressSelecting;
    private CrewTypeSelectView crewTypesPanel;
    private JaldaToTimeView cancelMenu;
    private SheetLayout.State sheetState;
    private CommentView bottomTabsListener;
    private boolean draggingInProgress;
    private boolean isDragging;
    private WorkTypesView addressPanel;
    private boolean draggingEnabled;
    private boolean isDraggingEnabled;
    private RequirementsView preOrderView;
    private float dragOffset2;

    private final ui.a_2 disposables = new ui.a_2();
    private final rj.a_2 stateSubject = rj.a_2.s0();

    private int savedOffset = -1;
    private int bottomContentHeight = -1;
    private int extraHeight = -1;

    private boolean crewTypeEnabled = true;
    private boolean animationEnabled2 = true;
    private boolean animationsAllowed = true;
    private boolean animationRunning = false;
    private boolean busSelectionPending = false;
    private boolean isAnimationEnabled2 = true;

    // Refreshes every child view that exists. Some are refreshed only under a condition: the track
    // list when shown, the bonus and comment views when attached to a window, the pre-screen only
    // in the pre-screen state, and the special transport views only when that service is
    // available. The combo address view is also collapsed.
    private void stopViews() {
        if (crewOrderView != null) {
            crewOrderView.refresh();
        }

        if (orderPanel != null) {
            orderPanel.refresh();
        }

        if (crewTypesPanel != null) {
            crewTypesPanel.refresh();
        }

        if (crewTypesListener != null) {
            crewTypesListener.refresh();
        }

        if (commentHolder != null) {
            commentHolder.refresh();
        }

        if (trackListView != null && trackListView.isShown()) {
            trackListView.refresh();
        }

        if (comboAddressesView != null) {
            comboAddressesView.refresh();
            comboAddressesView.setExpanded(false);
        }

        if (preScreenView != null) {
            if (displayingType == FavoriteScreenState.PRE_SCREEN){
                preScreenView.refresh();
            }
        }

        if (orderDetailsView != null) {
            orderDetailsView.updateInfo();
        }

        if (bonusView != null && bonusView.isAttachedToWindow()) {
            bonusView.refresh();
        }

        if (commentView != null && commentView.isAttachedToWindow()) {
            commentView.refresh();
        }

        if (JaldaToOrderManager.getInstance().isAvailable()){
            if (cancelMenu != null){
                cancelMenu.refresh();
            }

            if (bottomTabsListener != null){
                bottomTabsListener.refresh();
            }

            if (preOrderView != null){
                preOrderView.refresh();
            }
        }
    }

    // The requirements step opens only when requirements are loaded, the selected crew type has
    // some, and no special transport order is active. Otherwise the step stays as it is.
    private void showRequirementsIfNeeded() {
        if (RequirementsManager.getInstance().isLoaded()
                && CrewTypeRepository.getInstance().hasRequirements()
                && !JaldaToOrderManager.getInstance().isActive()) {
            selectOrderStep(OrderStep.SELECTING_REQUIREMENTS);
        }
    }

    private void showArrivalSelection() {
        clearContainer(R.id.main_view_container);

        // The combo view is reset and switched to ARRIVAL only when it is not already in the
        // container, so an arrival list already on screen keeps its state.
        if (!isShownInContainer(R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.reset();

            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

            showInContainer(R.id.main_view_container, comboAddressesView);
        }

        mainContainer2.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1F);

        // The panel shows arrival selection while the tabs and button keep their NOTHING_SELECTED
        // look.
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);

        // Arrival selection opens with the sheet at the top.
        dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);

        // Both the generic event and the dedicated analytics call are sent for the same click.
        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());

        Analytics.getInstance().onPreScreenWhereClick();

        comboAddressesView.setFocusable(true);

        if (listener != null) {
            listener.onMenuChanged();
        }

        // With no selected address index (-1), the first address, index 0, becomes selected.
        if (OrderFacade.getInstance().getSelectedAddressIndex() == -1) {
            OrderFacade.getInstance().setSelectedAddressIndex(0);
        }

        setNeedToUseAnimation(true);
    }

    // A first click shows the prize info; a click while it is visible opens the crew group
    // details.
    private void onCrewGroupDetailClick(View view) {
        if (crewGroupDetailPager != null) {
            if (crewGroupDetailPager.isPrizeInfoVisible()) {
                showCrewGroupDetails();
            } else {
                crewGroupDetailPager.showPrizeInfo();
            }
        }
    }

    // Destination input is offered only when the order allows one, no special transport order is
    // active and the selected crew type is not a delivery type. No selected crew type counts as
    // not delivery.
    private void updatePreScreenDestination() {
        CrewType type = CrewTypeRepository.getInstance().getSelectedCrewType();

        boolean isDeliveryType = type != null && type.isDeliveryType();

        if (OrderFacade.getInstance().isDestinationAllowed()
                && !JaldaToOrderManager.getInstance().isActive() && !isDeliveryType) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    private void updateCrewTypesVisibility() {
        if (displayingType == FavoriteScreenState.PRE_SCREEN) {
            // Only while the panel's tag is null: in the pre-screen it is added and at once
            // cleared again, so it passes through the container without staying visible.
            if (crewTypesPanel.getTag() == null) {
                showInContainer(R.id.crew_types_view_container, crewTypesPanel);
                clearContainer(R.id.crew_types_view_container);
            }
        } else if (!isShownInContainer(R.id.crew_types_view_container, crewTypesPanel)
                && appSettings.isCrewTypesEnabled() && !isTransitionRunning()
                && displayingType == FavoriteScreenState.NOTHING_SELECTED) {
            showInContainer(R.id.crew_types_view_container, crewTypesPanel);

            if (JaldaToOrderManager.getInstance().isActive()) {
                // During a special transport order the panel is always fully opaque; alpha is set
                // only when it differs.
                if (crewTypesPanel.getAlpha() != 1.0f) {
                    crewTypesPanel.setAlpha(1.0f);
                }
            }
        } else if (appSettings.isCrewTypesEnabled() && appSettings.getSelectedGroup() == null
                || JaldaToOrderManager.getInstance().isActive()) {
            if (!isShownInContainer(R.id.crew_types_view_container, crewTypesPanel)) {
                if (JaldaToOrderManager.getInstance().isActive()
                        && displayingType == FavoriteScreenState.NOTHING_SELECTED) {
                    showInContainer(R.id.crew_types_view_container, crewTypesPanel);
                    if (crewTypesPanel.getAlpha() != 1.0f) {
                        crewTypesPanel.setAlpha(1.0f);
                    }
                }
            }
        } else {
            // In any other case the container goes back to wrap_content and is emptied, so it
            // takes no space.
            ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);

            clearContainer(R.id.crew_types_view_container);
        }
    }

    // The order panel follows the same rules as the crew type panel: passed through and cleared in
    // the pre-screen, otherwise added only in NOTHING_SELECTED with no transition running.
    private void updateBottomViewVisibility() {
        if (displayingType == FavoriteScreenState.PRE_SCREEN) {
            if (orderPanel.getTag() == null) {
                showInContainer(R.id.bottom_view_container, orderPanel);
                clearContainer(R.id.bottom_view_container);
            }
        } else {
            if (!isShownInContainer(R.id.bottom_view_container, orderPanel)) {
                if (!isTransitionRunning() && displayingType == FavoriteScreenState.NOTHING_SELECTED) {
                    showInContainer(R.id.bottom_view_container, orderPanel);
                }
            }
        }
    }

    // Runs the screen transition for the current state. A null state does nothing. The menu height
    // is reported and partial selection on the crew type panel is turned off before every
    // transition. States with no case here leave the screen as it is.
    private void applyDisplayingState() {
        if (displayingType == null) {
            return;
        }

        ErrorLogger.getInstance().log(BottomPanelView.class, displayingType.name());

        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }

        if (crewTypesPanel != null) {
            crewTypesPanel.setPartialSelectable(false);
        }

        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                ScreenTransitions.showSuggestedAddresses(orderInputHandler);

                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                ScreenTransitions.showAddressInput(orderInputHandler);
                break;
            case NOTHING_SELECTED:
                ScreenTransitions.showNothingSelected(orderInputHandler);

                break;
            case SELECTING_REQUIREMENTS:

                // The requirements page index comes from the pager adapter, so it follows the
                // adapter's page order.
                ScreenTransitions.showPagerPage(orderInputHandler,
                        FavoriteScreenState.SELECTING_REQUIREMENTS,
                        crewTypesListener.getPagerAdapter().requirementsPosition);
                break;
            case SELECTING_CREW_TYPE:
                ScreenTransitions.showCrewTypes(orderInputHandler);
                break;
            case SELECTING_PAYMENT_OPTIONS:

                ScreenTransitions.showPagerPage(orderInputHandler, FavoriteScreenState.SELECTING_PAYMENT_OPTIONS,
                        getPaymentPagerIndex());

                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                JaldaToTransitions.showAddingComment(specialTransitions);
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                JaldaToTransitions.showOptions(specialTransitions);

                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                JaldaToTransitions.showAvailableTransport(specialTransitions);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                JaldaToTransitions.showAddingTransport(specialTransitions);
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                JaldaToTransitions.showWorkType(specialTransitions);

                break;

            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                JaldaToTransitions.showAttrs(specialTransitions);

                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                JaldaToTransitions.showWorkTime(specialTransitions);

                break;

            case SELECTING_PRE_ORDER_TIME:

                ScreenTransitions.showPagerPage(orderInputHandler, FavoriteScreenState.SELECTING_PRE_ORDER_TIME,
                        crewTypesListener.getPagerAdapter().preOrderTimePosition);
                break;

            case ADDING_COMMENT:
                ScreenTransitions.showInputView(orderInputHandler, FavoriteScreenState.ADDING_COMMENT, commentView);

                break;

            case ADDING_PHONE:

                ScreenTransitions.showInputView(orderInputHandler, FavoriteScreenState.ADDING_PHONE, phoneToDialView);
                break;

            case EDITING_ALL_ADDRESS:
                ScreenTransitions.showAllAddressesEditing(orderInputHandler);
                break;

            case PARTNER:
                ScreenTransitions.showPartner(orderInputHandler);
                break;
            case SELECTING_CREW:
                ScreenTransitions.showCrewSelection(orderInputHandler);
                break;

            case CODE_INPUT:
                ScreenTransitions.showBonusView(orderInputHandler, FavoriteScreenState.CODE_INPUT, bonusHolder);
                break;

            case BONUS_SELECT:
                ScreenTransitions.showBonusView(orderInputHandler, FavoriteScreenState.BONUS_SELECT, bonusView);
                break;


            // The entrance step exists in both flows; an active special transport order takes the
            // special transport transition.
            case ADDING_ENTRANCE:
                if (JaldaToOrderManager.getInstance().isActive()){
                    JaldaToTransitions.showEntrance(specialTransitions);
                } else {
                    ScreenTransitions.showEntrance(orderInputHandler);
                }
                break;

            case BUS_SELECTED:
                ScreenTransitions.showBusSelected(orderInputHandler);

                break;

            case INVOICE_AMOUNT:
                ScreenTransitions.showInvoiceAmount(orderInputHandler);

                break;

            case AUCTION:
                ScreenTransitions.showAuction(orderInputHandler);

                break;

            case SELECTING_ROUTE:
                ScreenTransitions.showRouteSelection(orderInputHandler);

                break;

            case SHOW_STOPS_LIST:

                ScreenTransitions.showStopsList(orderInputHandler);

                break;

            case COMBINED_INFO:
                ScreenTransitions.showCombinedInfo(orderInputHandler);

                break;

            case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                JaldaToTransitions.showSimpleAttrs(specialTransitions);
                break;

            case OFFER:
                ScreenTransitions.showOffer(orderInputHandler);
                break;

            case PRE_SCREEN:
                ScreenTransitions.showPreScreen(orderInputHandler);

                break;

            case BECOME_DRIVER:
                ScreenTransitions.showBecomeDriver(orderInputHandler);
                break;

            case FRAME_PARTNER:
                ScreenTransitions.showFramePartner(orderInputHandler);
                break;
        }
    }

    // The previous crew is cleared before the new one is stored. Requires listener to be set.
    private void selectCrew(CrewInfo info) {
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().setCrewSelected(true);
        OrderFacade.getInstance().getOrder().setSelectedCrew(info);
        selectOrderStep(OrderStep.NOTHING_SELECTED);
        listener.onCrewChosen();
    }

    // The indicator is shown for crew type selection while prize info is hidden, and for route
    // selection; every other state hides it. A null state leaves it unchanged.
    private void updateIndicatorVisibility() {
        if (displayingType != null) {
            CrewTypeRepository.getInstance();
            switch (displayingType) {
                case SELECTING_CREW_TYPE:
                    if (crewGroupDetailPager.isPrizeInfoVisible()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                    break;
                case SELECTING_ROUTE:
                    setIndicatorVisibility(View.VISIBLE);
                    break;
                default:
                    setIndicatorVisibility(View.GONE);
                    break;
            }
        }
    }

    // Crew, driver and car ids all come from info, which must not be null; listener must be set as
    // well.
    private void selectJaldaToCrew(CrewInfo info) {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        manager.clearSelectedCrew();
        manager.setCrewSelected(true);
        manager.setCrewId(info.getCrewId());
        manager.setCrewInfo(info);
        manager.setDriverId(info.getDriverId());
        manager.setCarId(info.getCarId());
        selectOrderStep(OrderStep.NOTHING_SELECTED);
        listener.onCrewChosen();
    }

    private void onTripInfoClick(View view) {
        if (webMenuView != null) {
            webMenuView.onBackClick();
        }
    }

    private void onTrackListClick(View view) {
        if (trackListView != null) {
            trackListView.onBackClick();

            Analytics.getInstance().onTrackListClosed();
        }
    }

    private void onTrackListDismiss(View view) {
        if (trackListView != null) {
            trackListView.onBackClick();
        }
    }

    // After the payment view handles back, the panel returns to payment options and refreshes.
    private void onPaymentClick(View view) {
        if (paymentView != null) {
            paymentView.onBackClick();
            setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
            refreshViews2();
        }
    }

    private void onJaldaToClick(View view) {
        if (mapController != null) {
            mapController.onBackClick();
        }
    }

    // Back goes to both the promo holder and the order panel, each only if present.
    private void onHelpClick(View view) {
        if (bonusHolder != null) {
            bonusHolder.onBackClick();
        }

        if (orderPanel != null) {
            orderPanel.onPromoBackClick();
        }
    }

    private void onAddressSuggestionsClick(View view) {
        if (addressListPanel != null) {
            addressListPanel.onBackClick();
        }
    }

    private void onStopsClick(View view) {
        if (orderDetailsView != null) {
            orderDetailsView.onBackClick();
        }
    }

    private void onBonusClick(View view) {
        if (bonusView != null) {
            bonusView.onBackClick();
        }

        if (orderPanel != null) {
            orderPanel.onBonusBackClick();
        }
    }

    private void onMainPagerClick(View view) {
        if (crewTypesListener != null) {
            crewTypesListener.onBackClick();
        }
    }

    // Returns the panel to NOTHING_SELECTED: order panel and main order view shown, crew types
    // shown only when enabled, map enabled with its controls visible.
    private void resetToNothingSelected3() {
        FavoriteScreenState state = FavoriteScreenState.NOTHING_SELECTED;
        // The state is set first; refreshLayout and refreshViews2 below run with it already in
        // place.
        setDisplayingType(state);

        if (!isShownInContainer(R.id.bottom_view_container, orderPanel)) {
            showInContainer(R.id.bottom_view_container, orderPanel);
        }

        if (appSettings.isCrewTypesEnabled()) {
            if (!isShownInContainer(R.id.crew_types_view_container, crewTypesPanel)) {
                ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
                showInContainer(R.id.crew_types_view_container, crewTypesPanel);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }

        // The main container is emptied before the order view goes back in, so no other step's
        // content stays alongside it.
        clearContainer(R.id.main_view_container);

        if (!isShownInContainer(R.id.main_view_container, crewOrderView)) {
            showInContainer(R.id.main_view_container, crewOrderView);
        }

        preScreenView.setAlpha(1F);

        // A saved order that is still active keeps the order button disabled.
        if (OrderFacade.getInstance().hasSavedOrder() && OrderFacade.getInstance().isSavedOrderActive()) {
            orderPanel.setOrderButtonEnabled(false);
        }

        refreshLayout();
        refreshViews2();

        if (listener != null) {
            listener.onMenuChanged();
            listener.setMapEnabled(true);
            listener.setMapControlsVisible(true);

            listener.onMenuReset();
        }

        // Kept in step with setDisplayingType above; both hold NOTHING_SELECTED after a reset.
        appSettings.setDisplayingType(state);

        // Heights go back to wrap_content last, after the new content is in place, so the
        // containers fit it.
        ViewLayoutUtils.setWrapContentHeight(dragContainer);
        ViewLayoutUtils.setWrapContentHeight(additionalContainer);
    }

    // Adds the order panel and measures it after the next layout pass, when its height is real.
    // The listener removes itself first so it fires only once. In the pre-screen the panel is
    // taken out again after measuring, so its height is known without it staying on screen.
    private void showBottomViewWhenReady() {
        if (!isShownInContainer(R.id.bottom_view_container, orderPanel)) {
            if (orderPanel.getTag() == null) {
                updateBottomViewVisibility();

                ViewTreeObserver viewTreeObserver = orderPanel.getViewTreeObserver();

                // ViewTreeObserver throws if listeners are added to a dead observer, so nothing is
                // measured in that case.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The observer is fetched again instead of reusing the captured one,
                            // which may no longer be alive after layout.
                            orderPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int viewHeight = ViewLayoutUtils.measureHeight(orderPanel);

                            applyMeasuredHeight(BottomPanelView.this, viewHeight, orderPanel);

                            if (displayingType == FavoriteScreenState.PRE_SCREEN) {
                                clearContainer(R.id.bottom_view_container);
                            }
                        }
                    });
                }
            }
        }
    }

    // Same as showBottomViewWhenReady for the crew type panel, and only when crew types are
    // enabled and the panel is not already in its container.
    private void showCrewTypesWhenReady() {
        if ((appSettings.isCrewTypesEnabled()
                && !isShownInContainer(R.id.crew_types_view_container, crewTypesPanel))) {
            if (crewTypesPanel.getTag() == null) {
                updateCrewTypesVisibility();

                ViewTreeObserver viewTreeObserver = crewTypesPanel.getViewTreeObserver();

                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            crewTypesPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int viewHeight = ViewLayoutUtils.measureHeight(crewTypesPanel);

                            applyMeasuredHeight(BottomPanelView.this, viewHeight, crewTypesPanel);

                            if (displayingType == FavoriteScreenState.PRE_SCREEN) {
                                clearContainer(R.id.crew_types_view_container);
                            }
                        }
                    });
                }
            }
        }
    }

    // Empties the bottom and crew type containers and resets their heights before the pre-screen
    // goes in, so only the pre-screen is left. The map stays usable but its controls are hidden.
    private void showPreScreenView() {
        clearContainer(R.id.bottom_view_container);
        ViewLayoutUtils.setWrapContentHeight(additionalContainer);

        clearContainer(R.id.crew_types_view_container);
        ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);

        showInContainer(R.id.main_view_container, preScreenView);

        preScreenView.refresh();

        ViewLayoutUtils.setWrapContentHeight(dragContainer);
        updateContainerHeight();

        if (listener != null) {
            listener.setMapEnabled(true);
            listener.setMapControlsVisible(false);
        }

        // The state is set after the views are in place; refreshViews2 then runs with PRE_SCREEN.
        setDisplayingType(FavoriteScreenState.PRE_SCREEN);
        refreshViews2();
    }

    // Null events are ignored; bottomContainer must be set.
    private void dispatchToTouchContainer(MotionEvent event) {
        if (event != null) {
            bottomContainer.dispatchTouchEvent(event);
        }
    }

    // Only the first child of the drag container gets the event. Any exception while dispatching
    // is logged and not passed on, so a failing child does not break touch handling.
    private void dispatchToInterceptLayout(MotionEvent event) {
        try {
            if (event != null && dragContainer != null) {
                if (dragContainer.getChildCount() > 0) {
                    View view = dragContainer.getChildAt(0);

                    if (view != null) {
                        view.dispatchTouchEvent(event);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    // Re-shows the container fully transparent so it can be faded in
    private void resetMainViewAlpha() {
        mainContainer2.setVisibility(View.GONE);
        mainContainer2.setAlpha(0F);
        mainContainer2.setVisibility(View.VISIBLE);
    }

    private void stopCrewTypesView() {
        crewTypesPanel.refresh();
    }
}
