package com.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.Analytics;
import app.settings.CrewTypeRepository;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import requirements.RequirementsManager;
import settings.AppSettings;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import jaldato.TransportDurationView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import app.melmeza.JaldaToOrderManager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

public class BottomPanelView extends BaseCustomView
        implements CrewsListView.CrewsListener,
        MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuSelectOrderView.MenuSelectOrderListener,
        MenuSelectActionView.MenuSelectActionListener,
        JaldaToMenuView.Listener,
        JaldaToRequestView.Listener,
        AttrsListView.Listener,
        WorkTypesView.Listener,
        CrewGroupPagerView.CrewGroupPagerListener,
        DetailPagerView.DetailPagerListener,
        MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener,
        PreOrderInfoView.PreOrderInfoListener,
        MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener,
        TransportDurationView.Listener,
        WebMenuView.WebMenuListener,
        TransportTimeView.Listener,
        CrewTypeListView.CrewTypeListListener,
        MenuBonusView.BonusListener,
        OrderSummaryView.OrderSummaryListener,
        MainMenuCallbacks,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener,
        PreliminaryOrderView.PreliminaryOrderListener,
        RequestAmountView.AmountListener,
        CombinedOrderInfoView.CombinedOrderListener,
        StopListFragment.StopSelectListener,
        StopDetailView.StopDetailListener,
        AuctionAmountView.AuctionListener,
        CommentView.CommentListener,
        RequirementsView.RequirementsListener {

    private WebMenuView webMenuView;
    private float currentDragY;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private DetailPagerView detailPager;
    private PreOrderInfoView preOrderInfoView;
    private MenuBonusView bonusView;
    private boolean openedFromMainScreenButton;
    private TabLayout tabLayout;
    private boolean needToOpenPreOrderView;
    private boolean lockPager;
    private boolean ignoreIndeterminateCost;
    private MenuComboAddressesView comboAddressesView;
    private PreliminaryOrderView preliminaryOrderView;
    private RequestAmountView requestAmountView;
    private RouteTransportView routeTransportView;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private AppSettings appSettings;
    private FavoriteScreenState displayingType;
    private FavoriteScreenState savedDisplayingType;
    private FavoriteScreenState previousDisplayingType;
    private ViewGroup mainContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout dragContainer;
    private boolean needToMeasureView;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private CrewsListView crewsListView;
    private MenuTabsAndButtonView tabsAndButtonView;
    private CrewTypeListView crewTypeListView;
    private CrewTypeSelectView crewTypeSelectView;
    private JaldaToMenuView jaldaToMenuView;
    private CommentView commentView;
    private boolean transitionStarted;
    private JaldaToRequestView jaldaToRequestView;
    private AttrsListView attrsListView;
    private TransportTimeView transportTimeView;
    private RequirementsView requirementsView;
    private float startDragY;
    // Receives every height computed in updateContainerHeight.
    private final rj.a_2 containerHeightSubject = rj.a_2.s0();
    // -1 marks these sizes as not yet measured; updateContainerHeight checks for it before using
    // them.
    private int savedOffset = -1;
    private int bottomContentHeight = -1;
    private int extraHeight = -1;
    private boolean firstLayout = true;
    private boolean initialTransition = true;
    private boolean showingAnimationRunning = false;
    private boolean hidingAnimationRunning = false;
    private boolean needToLoadRouteTransport = true;

    @Override
    public void refreshScreen() {
        JaldaToOrderManager mgr = JaldaToOrderManager.getInstance();
        CrewTypeRepository main = CrewTypeRepository.getInstance();
        resetScreenState();
        resetPanelState();
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setUseAnimation(true);
            tabsAndButtonView.setLockRequestPreliminaryCost(true);
            tabsAndButtonView.refreshViews();
        }
        CrewType type = main.getSelectedCrewType();
        if (crewsListView != null) {
            crewsListView.setNeedAnimation(true);
            // The crews list is reset and rebuilt only for these type kinds. Other types keep the
            // current list.
            if (type != null && (type.isDeliveryType() || type.isPartnerType() || type.isNormalOrBusType() || type.isSuperGroup() || type.isHidden() || type.isJaldaTo())) {
                crewsListView.resetList();
                crewsListView.refreshViews();
            }
        }
        if (listener != null) {
            listener.onScreenRefreshed();
        }
        if (detailPager != null) {
            detailPager.resetPages();
        }
        // Special transport opens its menu view when it has a transport menu and the request view
        // otherwise. This happens only when the view is not attached.
        if (mgr.isJaldaToSelected() && !isViewAttached()) {
            if (mgr.hasTransportMenu()) {
                jaldaToMenuView.open();
            } else {
                jaldaToRequestView.open();
            }
            // The selected crew is kept while an address is being picked, so returning to the
            // address does not lose it.
            if (displayingType != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS && displayingType != FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
                if (tabsAndButtonView != null) {
                    tabsAndButtonView.setUseAnimation(true);
                }
                clearSelectedCrew();
            }
        }
        // A partner type clears the selected crew except while a departure or arrival address is
        // being picked. In BUS_SELECTED it clears only when the type also counts as normal or bus.
        if (type != null && (type.isPartnerType()) && (displayingType != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS &&
                ((displayingType != FavoriteScreenState.BUS_SELECTED || type.isNormalOrBusType()) && displayingType != FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS))) {
            clearSelectedCrew();
        }

        if (webMenuView != null && type != null && (type.isPartnerType())) {
            webMenuView.setCrewType(type);
        }
        // Entering the bus step is allowed only from NOTHING_SELECTED, SELECTING_CREW or
        // PRE_SCREEN. It never happens while special transport is selected.
        if (type != null && type.isBusType() && (displayingType == FavoriteScreenState.NOTHING_SELECTED ||
                displayingType == FavoriteScreenState.SELECTING_CREW || displayingType == FavoriteScreenState.PRE_SCREEN) && !mgr.isJaldaToSelected()) {
            openStep(OrderStep.BUS_SELECTED);
            // The listener is told only when the previous state was not already BUS_SELECTED, so
            // repeated refreshes do not notify it again.
            if (listener != null && previousDisplayingType != FavoriteScreenState.BUS_SELECTED) {
                listener.onBusSelected();
            }
        } else {
            // A non-bus type leaves the bus step back to NOTHING_SELECTED, unless special
            // transport is selected.
            if (type != null && !type.isBusType() && displayingType == FavoriteScreenState.BUS_SELECTED && !mgr.isJaldaToSelected()) {
                openStep(OrderStep.NOTHING_SELECTED);
            }
        }
        if (crewTypeListView != null) {
            crewTypeListView.setSelectable(false);
            crewTypeListView.clearSelection();
        }
        if (crewTypeSelectView != null) {
            // The crew types update runs 350 ms later, so it sees the state left at the end of
            // this refresh.
            crewTypeSelectView.postDelayed(() -> updateCrewTypesState(), 350L);
        }
        if (webMenuView != null) {
            if (type != null && (type.isPartnerType())) {
                webMenuView.setCrewType(type);
                if (crewsListView != null) {
                    crewsListView.updateSelection();
                }
                // For a partner type the refresh ends here. The animation flag and the bottom view
                // visibility below are not updated.
                return;
            }
        }
        if (crewsListView != null) {
            crewsListView.updateSelection();
        }
        setNeedToUseAnimation(true);
        // INVISIBLE keeps the bottom view's space in the layout, unlike GONE. This line requires
        // bottomContainer to have at least one child.
        bottomContainer.getChildAt(0).setVisibility(!isBottomViewVisible() ? View.INVISIBLE : View.VISIBLE);
    }

    public void updateCrewTypes(CrewType crewType) {
        // Types are always marked for reloading. The list is refreshed and the type reselected
        // only in the bus step, while special transport is selected in every state.
        crewTypeSelectView.setNeedToUpdateTypes(true);
        if (displayingType == FavoriteScreenState.BUS_SELECTED) {
            crewTypeSelectView.refreshViews();
            crewTypeSelectView.selectCrewType(crewType);
        }

        if (crewTypeSelectView != null) {
            crewTypeSelectView.selectJaldaTo();
        }
    }

    @Override
    public void onDataChanged() {
        applyPendingState();
        refreshViews();
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    @Override
    public void refreshWebMenu() {
        if (webMenuView != null) {
            webMenuView.reload();
        }
    }

    @Override
    public void collapsePanel() {
        dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).withEndAction(() -> onPanelCollapsed());
    }

    // Publishes the height the bottom panel should take for the current displaying type.
    public void updateContainerHeight() {
        int c = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        boolean mgr = JaldaToOrderManager.getInstance().isJaldaToSelected();
        boolean order = OrderFacade.getInstance().isStepByStepMode();
        if (displayingType == FavoriteScreenState.PRE_SCREEN) {
            // In the pre-screen state nothing is published until savedOffset has been measured.
            if (savedOffset != -1) {
                int marginToBeAdded = 0;
                if (order) {
                    // In step-by-step mode the corner margin is reduced by the pre-screen
                    // correction. For example, a radius of 16 and a correction of 8 add 8 to
                    // savedOffset.
                    marginToBeAdded = c - (int) getResources().getDimension(R.dimen.pre_screen_height_correction);
                } else {
                    marginToBeAdded = c;
                }
                containerHeightSubject.b(savedOffset + marginToBeAdded);
            }
        } else {
            if (displayingType == FavoriteScreenState.BUS_SELECTED && !mgr) {
                int crewTypesMaxHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
                int indentation = (int) getResources().getDimension(R.dimen.extra_medium_margin);
                // The bus step uses a fixed approximate crew types height, not a measured one, so
                // it does not depend on savedOffset. It applies only when special transport is not
                // selected.
                containerHeightSubject.b(crewTypesMaxHeight + c + indentation);
            } else {
                if (CrewTypeRepository.getInstance().isExtraHeightMode()) {
                    int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                    // In extra height mode only extraHeight plus the corner radius and the bottom
                    // margin count; savedOffset and bottomContentHeight are ignored.
                    containerHeightSubject.b(extraHeight + c + bottomMargin);
                } else {
                    // Nothing is published until savedOffset and bottomContentHeight have been
                    // measured (-1 means not yet). When the settings declare an extra view,
                    // extraHeight must also be measured. Otherwise the last published height stays
                    // in effect.
                    if (savedOffset != -1 && bottomContentHeight != -1 && (displayingType == FavoriteScreenState.NOTHING_SELECTED || displayingType == FavoriteScreenState.PRE_SCREEN) && (!appSettings.hasExtraView() || extraHeight != -1)) {
                        int systemButtonsCorrection = ((mgr || order) ? tabsAndButtonView.getButtonsViewHeight() : 0);
                        // Worked example: savedOffset 400, bottomContentHeight 120, buttons 56
                        // (special transport or step-by-step), extraHeight 80, corner radius 16
                        // gives 400 + 120 - 56 + 80 + 16 = 560. Without special transport or
                        // step-by-step mode the button height is not subtracted.
                        int height = savedOffset + bottomContentHeight - systemButtonsCorrection + extraHeight + c;
                        containerHeightSubject.b(height);
                    }
                }
            }
        }
    }

    @Override
    public void notifyListenerDataLoaded() {
        if (listener != null) {
            listener.onDataLoaded();
        }
    }

    @Override
    public void resetToNothingSelected() {
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    @Override
    public void completeCommentEntry() {
        if (listener != null) {
            listener.onCommentEntryCompleted();
        }
    }

    @Override
    public void startAddingEntrance() {
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(FavoriteScreenState.ADDING_ENTRANCE);
        refreshViews();
        if (listener != null) {
            listener.onAddingEntranceStarted();
        }
    }

    @Override
    public void refreshViews() {
        // Before initialization this does nothing.
        if (isInitialized()) {
            if (tabsAndButtonView != null) {
                tabsAndButtonView.updateButtons(true);
            }
            updateCrewTypesVisibility();
            applyDisplayingState();
            updateIndicatorVisibility();
            updateBottomViewVisibility();
            stopViews();
            if (needToMeasureView) {
                // The flag is cleared before measuring, so one request causes exactly one
                // measurement.
                needToMeasureView = false;
                measureMainContainer();
            }
            // The height update runs after any measurement, so it uses fresh sizes.
            updateMainContainerHeight();
            if (crewTypeSelectView != null) {
                crewTypeSelectView.refreshTypes();
            }
            if (comboAddressesView != null) {
                comboAddressesView.refreshViews();
            }
        }
    }

    @Override
    public void onCommentPressed() {
        showArrivalAddress();
    }

    @Override
    public void reloadScreenWithAnimation() {
        applyPendingState();
        setNeedToUseAnimation(true);
        refreshViews();
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    @Override
    public void onNextRequested() {
        // Only in step-by-step mode. Steps are tried in order: requirements, then payment options,
        // then pre-order time. The first available one opens; with none, the order options are
        // completed.
        if (OrderFacade.getInstance().isStepByStepMode()) {
            if (RequirementsManager.getInstance().hasRequirements()) {
                openStep(OrderStep.SELECTING_REQUIREMENTS);
                tabsAndButtonView.openNextPage();
            } else if (PaymentManager.getInstance().hasPaymentOptions()) {
                openStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
                tabsAndButtonView.openNextPage();
            } else if (OrderFacade.getInstance().isPreOrderAvailable()) {
                openStep(OrderStep.SELECTING_PRE_ORDER_TIME);
                tabsAndButtonView.openNextPage();
            } else {
                completeOrderOptions();
            }
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crew) {
        // A null crew, or no listener, is ignored. The listener decides whether the crew is
        // applied at once or only selected.
        if (crew != null && listener != null) {
            if (listener.shouldApplyCrewDirectly()) {
                applyCrewSelection(crew);
            } else {
                selectCrew(crew);
            }
        }
    }


    @Override
    public void onRouteChanged(Route item) {
        routeTransportView.setCurrentRoute(item);
    }

    @Override
    public void notifyPreOrderReady() {
        if (listener != null) {
            listener.onPreOrderReady(tabsAndButtonView);
        }
    }

    @Override
    public void onPanelDragStart() {
        transitionStarted = true;
        cancelViewAnimations();
        // Starting a drag from the bottom, main or no position switches the combo addresses back
        // to departure.
        if (dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION
                || dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION || dragAnimator.getPosition() == BaseDragAnimator.Position.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void setBonusCount(int bonusCount) {
        if (listener != null) {
            listener.onBonusCountChanged(bonusCount);
        }
    }

    @Override
    public void onAddressEdit() {
        applyPendingState();
        setNeedToUseAnimation(true);
        refreshViews();
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    @Override
    public void onSelectionChanged() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
        if (preOrderInfoView != null) {
            preOrderInfoView.refreshViews();
        }
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public void showArrivalInComboAddresses() {
        if (OrderFacade.getInstance().isArrivalAddressEnabled()) {
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
                comboAddressesView.refreshViews();
            }
        }
    }

    @Override
    public void onStateChanged(boolean enabled) {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setFooterButtonState(enabled);
        }
    }

    @Override
    public void onCloseRequested() {
        applyPendingState();
        refreshViews();
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    @Override
    public void setCityInfo(CityInfo city) {
    }

    @Override
    public void onTransportItemSelected(TransportItem transportItem) {

        transportTimeView.setTransportItem(transportItem);

    }

    @Override
    public void onAmountChanged(double chosenAmount) {
        if (tabsAndButtonView != null && tabsAndButtonView.isAttachedToWindow()) {
            // Only an amount above zero enables the footer button; zero or a negative amount
            // disables it. Nothing changes while the tabs view is detached.
            tabsAndButtonView.setFooterButtonState(chosenAmount > 0.0);
        }
    }

    @Override
    public boolean isOrderEnabled() {
        // Only the invoice amount state can block the order; every other state allows it.
        if (displayingType == FavoriteScreenState.INVOICE_AMOUNT) {
            return requestAmountView.isAmountValid();
        }
        return true;
    }

    @Override
    public void resetDisplayingType() {
        // Toggles the preliminary order view between expanded and collapsed; displayingType is not
        // changed here.
        if (preliminaryOrderView != null) {
            if (preliminaryOrderView.isExpanded()) {
                preliminaryOrderView.collapse();
            } else {
                preliminaryOrderView.expand();
            }
        }
    }

    @Override
    public void finishViewTransition() {
        // Only a transition started by a drag is finished here. initialTransition is cleared in
        // every case.
        if (transitionStarted) {
            View newView = getViewToShow();
            if (displayingType == FavoriteScreenState.NOTHING_SELECTED || displayingType == FavoriteScreenState.PRE_SCREEN) {
                // Only this branch clears transitionStarted; the other branches leave it set.
                transitionStarted = false;
                ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
                ViewLayoutUtils.setWrapContentHeight(additionalContainer);
                BaseDragAnimator.Position tempPosition = dragAnimator.getPosition();
                BaseDragAnimator.Position targetPosition = BaseDragAnimator.Position.TOP_POSITION;
                // When the panel is already at the top position, the current content is only faded
                // in instead of being shown again.
                if (tempPosition != targetPosition) {
                    showMainView(newView);
                } else {
                    View view = dragContainer.getChildAt(0);
                    if (view != null) {
                        view.animate().alpha(1F).setDuration(150).start();
                    }
                }
                setMainContainerTargetHeight(newView instanceof MenuTrackListView);
                resetContainer(R.id.crew_types_view_container);
                tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                // The combo addresses view returns the tabs to NOTHING_SELECTED. Any other view
                // puts them into editing mode with dragging disabled.
                if (newView instanceof MenuComboAddressesView) {
                    resetContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
                    tabsAndButtonView.setEditingMode(true);
                    setMainContainerDraggingState(false);
                }
                tabsAndButtonView.refreshViews();
                crewTypeSelectView.setAlpha(1F);
                tabsAndButtonView.setAlpha(1F);
                mainContainer.animate().alpha(1F).setDuration(150).start();
                if (listener != null) {
                    listener.onAddressesShown();
                }
                updateDragState();
                // The position is set to TOP after updateDragState, so that call still sees the
                // earlier position.
                dragAnimator.setPositionState(targetPosition);
                // The displaying type is saved only after the transition has finished.
                appSettings.saveDisplayingType(displayingType);
                setNeedToUseAnimation(true);
                showingAnimationRunning = false;
                hidingAnimationRunning = false;
            } else if (displayingType == FavoriteScreenState.SELECTING_CREW_TYPE || displayingType == FavoriteScreenState.SELECTING_ROUTE) {
                setDefaultBackground();
                // The default background is replaced by the transparent one after 500 ms.
                new Handler().postDelayed(() -> setTransparentBackground(), 500);
                crewGroupDetailPager.animate().alpha(1F).setDuration(150).start();
                tabsAndButtonView.animate().alpha(1F).setDuration(150).start();
                dragContainer.animate().alpha(1F).setDuration(150).start();
                View content = dragContainer.getChildAt(0);
                if (content != null && content.getAlpha() < 1F) {
                    content.animate().alpha(1F).setDuration(150).start();
                }
            } else {
                if (displayingType == FavoriteScreenState.INVOICE_AMOUNT) {
                    // Finishing a transition in the invoice amount state moves back to payment
                    // options before the view is shown.
                    setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
                    showMainView(newView);
                    mainContainer.animate().alpha(1F).setDuration(150).start();
                    View content = dragContainer.getChildAt(0);
                    if (content != null && content.getAlpha() < 1F) {
                        content.animate().alpha(1F).setDuration(150).start();
                    }
                    if (OrderFacade.getInstance().hasAdditionalOptions()) {
                        // The additional group gets wrap-content height before it becomes visible
                        // and fades in.
                        ViewLayoutUtils.setWrapContentHeight(tabsAndButtonView.getAdditionalGroup());
                        tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        tabsAndButtonView.getAdditionalGroup().animate().alpha(1F).setDuration(150).start();
                    }
                    if (tabsAndButtonView.getAlpha() < 1F) {
                        tabsAndButtonView.animate().alpha(1F).setDuration(150).start();
                    }
                } else {
                    mainContainer.animate().alpha(1F).setDuration(150).start();
                    View content = dragContainer.getChildAt(0);
                    if (content != null && content.getAlpha() < 1F) {
                        content.animate().alpha(1F).setDuration(150).start();
                    }
                    if (tabsAndButtonView.getAlpha() < 1F) {
                        tabsAndButtonView.animate().alpha(1F).setDuration(150).start();
                    }
                    View crewTypesPanel = crewTypesContainer.getChildAt(0);
                    // The crew types panel is faded in only while selecting a crew, and only when
                    // it is visible and still partly transparent.
                    if (displayingType == FavoriteScreenState.SELECTING_CREW
                            && crewTypesPanel != null && crewTypesPanel.getVisibility() == View.VISIBLE && crewTypesPanel.getAlpha() < 1F) {
                        crewTypesPanel.animate().alpha(1F).setDuration(150).start();
                    }
                }
            }
        }
        initialTransition = false;
    }

    @Override
    public void onPaymentOptionsSelected() {
        if (OrderFacade.getInstance().isStepByStepMode()) {
            if (detailPager != null) {
                // Selecting payment options again while already on that page returns to
                // NOTHING_SELECTED. This happens only in step-by-step mode and when the detail
                // pager exists.
                if (displayingType != FavoriteScreenState.SELECTING_PAYMENT_OPTIONS) {
                    detailPager.setSelectedPage(detailPager.getPagerAdapter().paymentOptionsPosition);
                    setTabsAndButtonDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
                    setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
                } else {
                    setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                    setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                    refreshViews();
                }
            }
        }
    }

    public void setBonusCurrent(double bonusCurrent) {
        if (bonusView != null) {
            bonusView.setBonusCurrent(bonusCurrent);
        }
    }


    public void setCrewGroupDetailInfoPagerWorkMode(final CrewGroupDetailInfoPagerView.WorkMode workMode) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setWorkMode(workMode);
            crewGroupDetailPager.refreshPages();
        }
    }

    public void setDisplayingType(FavoriteScreenState type) {
        if (type != null) {
            // A null type is ignored and leaves previousDisplayingType unchanged.
            this.previousDisplayingType = this.displayingType;
            this.displayingType = type;
            // The focused route point changes only for the two address states; other states keep
            // the current focus.
            if (type == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setFocusedPoint(RoutePointFocus.ARRIVAL);
            } else if (type == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setFocusedPoint(RoutePointFocus.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (mainContainer != null) {
                // The click listener is chosen for the new state on every change.
                mainContainer.setOnClickListener(getClickListenerForState(this.displayingType));
            }
            if (listener != null) {
                listener.onDisplayingTypeChanged(type);
            }
        }
    }

    public void setEnableGpsBlock(boolean enableGpsBlock) {
        if (comboAddressesView != null) {
            comboAddressesView.setEnableGpsBlock(enableGpsBlock);
        }
    }

    public void setIndeterminateCostState(final boolean state) {
        if (crewTypeSelectView != null) {
            // The crew types show an indeterminate cost only when it is not being ignored. The
            // cost progress in the tabs follows the state either way.
            crewTypeSelectView.setIndeterminateCostState(!ignoreIndeterminateCost && state);
        }
        if (tabsAndButtonView != null) {
            if (state) {
                tabsAndButtonView.showCostProgress();
            } else {
                tabsAndButtonView.hideCostProgress();
            }
        }
    }

    public void setIndicatorVisibility(final int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }


    public void setListener(OrderMenuCallbacks listener) {
        this.listener = listener;
    }

    public void setLockPager(boolean lock) {
        lockPager = lock;
    }

    @Override
    public void setMainContainerDraggingState(boolean state) {
        dragContainer.setInterceptable(state);
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean flag) {
        needToLoadRouteTransport = flag;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void setNeedToOpenPreOrderView(boolean need) {
        needToOpenPreOrderView = need;
    }

    public void setNeedToUpdateList(boolean need) {
        if (crewTypeSelectView != null) {
            crewTypeSelectView.setNeedToUpdateTypes(need);
        }
    }

    public void setOpenedFromMainScreenButton(boolean openedFromButton) {
        openedFromMainScreenButton = openedFromButton;
    }

    @Override
    public void setPagerState(boolean state) {
        detailPager.setScrollable(state);
    }

    public void setScreenHeight(final int height) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    @Override
    public void setStopEditedFlag(boolean flag) {
        if (listener != null) {
            listener.setStopEditedFlag(flag);
        }
    }

    @Override
    public void onFamilyOpened() {
        if (listener != null) {
            listener.onFamilyOpen();
            // The event is logged only when a listener exists.
            Analytics.getInstance().logEvent("on_family_open", new Bundle());
        }
    }
}
