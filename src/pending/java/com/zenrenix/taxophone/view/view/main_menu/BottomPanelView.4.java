package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToPagesView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.ViewStateController;

import dh.MenuPresenter;

import eh.AppSettings;

import app.settings.CrewTypeRepository;

import app.order.OrderFacade;

import app.analytics.Analytics;

import app.payments.PaymentManager;

import app.melmeza.JaldaToOrderManager;

import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.favorite.model.SearchType;

import zd.LocationProvider;

/**
 * Bottom panel of the main menu. It acts as the listener for its many child views. It keeps the
 * current screen state in displayingType and forwards most events to the OrderMenuCallbacks
 * listener when one is set.
 */
public class BottomPanelView extends BaseCustomView implements MenuSearchView.Listener, MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener, LifecycleMenuPage.Listener, MenuSelectActionView.MenuSelectActionListener,
        JaldaToPagesView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener,
        WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener, MenuTabsPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener,
        MenuOrderOptionsView.Listener, MenuRequirementAdditionalView.AdditionalViewListener, MenuCommentView.Listener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener,
        WebMenuView.WebMenuListener, TransportTimeView.TimeListener, MenuInfoView.Listener, MenuBonusView.Listener,
        PromoFragment.Listener, MainMenuListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener, MenuExtrasView.Listener, RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener, RequirementsView.RequirementsListener {
    private WebMenuView webMenuView;
    private float dragOffset;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuTabsPagerView crewTypesListener;
    private MenuOrderOptionsView orderOptionsView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private boolean isBonusSelecting;
    private boolean busesFiltered;
    private boolean isMenuInitialized;
    private MenuComboAddressesView comboAddressesView;
    private View overlayView;
    private RequestAmountView requestAmountView;
    private AuctionAmountView auctionAmountView;
    private StopDetailView stopDetailView;
    private CombinedOrderInfoView orderButtonView;
    private ViewStateController viewStateController;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private AppSettings appSettings;
    private FavoriteScreenState displayingType;
    private MenuPresenter menuPresenter;
    private FavoriteScreenState previousDisplayingType;
    private FavoriteScreenState lastDisplayingType;
    private ViewGroup mainContainer2;
    private InterceptableFrameLayout dragContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private MenuSearchView searchView;
    private MenuTabsAndButtonView tabsAndButtonView;
    private boolean isBlocked;
    private CrewTypeSelectView crewTypeSelectView;
    private JaldaToPagesView cancelMenu;
    private JaldaToRequestView busSelectionPresenter;
    private JaldaToView jaldaToView;
    private TransportTimeView timeView;
    private RequirementsView requirementsView;
    private boolean crewTypeEnabled = true;
    private boolean animationRunning = false;
    private boolean busSelectionPending = false;

    /**
     * Returns true only when no page is incomplete. Otherwise it opens the cancel dialog at the
     * first incomplete page and returns false. Paged mode asks cancelMenu; other modes ask
     * busSelectionPresenter.
     */
    @Override
    public boolean isJaldaToActive() {
        int i = -1;
        if (JaldaToOrderManager.getInstance().isPagedMode()) {
            i = cancelMenu.findIncompletePage();
        } else {
            i = busSelectionPresenter.findIncompletePage();
        }
        // -1 means there is no page left to return to
        if (i != -1) {
            showCancelDialog(i);
        }
        return i == -1;
    }

    @Override
    public void resetCrewDetailPager() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.refresh();
        }
    }

    @Override
    public void enableScrolling() {
        crewTypesListener.setScrollable(true);
    }

    public void clearPaymentsTab() {
        if (requestAmountView != null) {
            requestAmountView.clear();
        }
    }

    public void refreshCrewTypes2() {
        if (crewTypeSelectView != null) crewTypeSelectView.reloadCrewTypes();
    }

    public void setTabPage(int pageNumber) {
        if (cancelMenu != null) cancelMenu.setCurrentPage(pageNumber);
    }

    @Override
    public void onDisplayTypeSwapped() {
        if (listener != null) listener.onDisplayTypeSwapped();
    }

    @Override
    public void onSearchQueryChanged(SearchType arg0, String arg1) {
        if (listener != null) listener.onSearchQueryChanged(arg0, arg1);
    }

    @Override
    public void showStopAddressSelection() {
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews2();
        if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        if (listener != null) listener.onStopAddressSelectionShown();
        // The tabs take an OrderStep, not the panel's FavoriteScreenState.
        tabsAndButtonView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        tabsAndButtonView.refresh();
    }

    public void resetSearchPanel() {
        if (searchView != null) searchView.reset();
    }

    @Override
    public void requestInvoice() {
        if (listener != null && requestAmountView != null) {
            listener.onInvoiceRequested(requestAmountView.getValue());
        }
    }

    public void clearCommentView() {
        commentView.clear();
    }

    public void resetPhoneToDial() {
        if (phoneToDialView != null) phoneToDialView.reset();
    }

    public void resetOrderPanel2() {
        tabsAndButtonView.resetOrderPanel();
    }

    @Override
    public void setAnimationEnabled(boolean val) {
        crewTypeEnabled = val;
    }

    @Override
    public void onReturnToTrack() {
        isBlocked = true;
        // isBlocked makes updateMainContainerVisibility take the expanded branch.
        comboAddressesView.setReturnToTrack(true);
    }

    public void resetCrewTypeList() {
        if (crewTypeSelectView != null) crewTypeSelectView.resetList();
    }

    /**
     * isBlocked is set by onReturnToTrack and onAddFromTrack. In that case the main container is
     * shown with its first child and the tabs faded to alpha 0, then expanded. Otherwise the
     * container is hidden and the panel returns to the main screen.
     */
    public void updateMainContainerVisibility() {
        if (isBlocked) {
            mainContainer2.setVisibility(VISIBLE);
            View mainView = dragContainer.getChildAt(0);
            if (mainView != null) mainView.setAlpha(0f);
            tabsAndButtonView.setAlpha(0f);
            prepareContainer(R.id.main_view_container);
            dragAnimator.setTargetState(BaseDragAnimator.State.EXPANDED).animateCurrentState(this::onMainContainerExpanded);
        } else {
            mainContainer2.setVisibility(GONE);
            if (OrderFacade.getInstance().isEditingAddresses()) {
                setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
                setNeedToUseAnimation(true);
            } else {
                setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                setNeedToUseAnimation(false);
            }
            // Heights go back to wrap content before refreshViews2 so the refreshed views are
            // measured from their content.
            ViewLayoutUtils.setWrapContentHeight(dragContainer);
            ViewLayoutUtils.setWrapContentHeight(additionalContainer);
            if (appSettings.isCrewTypesPanelEnabled()) {
                ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
                ViewLayoutUtils.setWrapContentHeight(crewTypeSelectView);
            }
            refreshViews2();
            // The additional group is resized only after the refresh, and only when options exist
            // and the group is visible.
            if (OrderFacade.getInstance().hasAdditionalOptions() && OrderFacade.getInstance().isAdditionalGroupVisible()) {
                ViewLayoutUtils.setWrapContentHeight(tabsAndButtonView.getAdditionalGroup());
            }
            dragAnimator.setTargetState(BaseDragAnimator.State.MAIN_SCREEN).animateCurrentState(this::onMainScreenShown);
        }
    }

    public void resetTabsState() {
        if (crewTypesListener != null) crewTypesListener.resetTabs();
    }

    @Override
    public void showArrivalAddressSelection() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews2();
        if (listener != null) listener.onArrivalAddressSelectionShown();
    }

    @Override
    public void clearSelectedCrew() {
        resetCrewSelection();
        setNeedToUseAnimation(true);
        refreshViews2();
        // The order's selected crew is cleared only when an order exists.
        if (OrderFacade.getInstance().getOrder() != null) OrderFacade.getInstance().getOrder().setSelectedCrew(null);
        if (listener != null) listener.onSelectedCrewCleared();
    }

    @Override
    public void onAmountChanged(double amount) {
        // Nothing changes when there is no auction view. An amount of exactly 0 turns the custom
        // price off and stores 0; any other value, including a negative one, turns it on.
        if (auctionAmountView == null) return;
        if (amount != 0.0d) {
            PaymentManager.getInstance().setCustomPriceEnabled(true);
            PaymentManager.getInstance().setCustomPrice(amount);
        } else {
            PaymentManager.getInstance().setCustomPriceEnabled(false);
            PaymentManager.getInstance().setCustomPrice(0.0d);
        }
    }

    @Override
    public void onPartnerSelected(CrewType crewType) {
        // Only crew types whose group properties are PARTNER are handled; any other type is
        // ignored.
        if (crewType != null && crewType.getCrewGroupProperties() != null && crewType.getCrewGroupProperties().equals(CrewType.CrewGroupProperties.PARTNER)) {
            setDisplayingType(FavoriteScreenState.PARTNER);
            setNeedToUseAnimation(true);
            webMenuView.setCrewType(crewType);
            refreshViews2();
            Analytics.getInstance().logPartnerSelected(crewType.getCrewTypeId());
            isBonusSelecting = true;
        }
    }

    public void resetToNothingSelected2() {
        showOrderStep(OrderStep.NOTHING_SELECTED);
    }

    /**
     * A null index is ignored. Any index other than departure or arrival is treated as a stop, and
     * its value is stored as the editing stop index before the stop screen opens.
     */
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (addressIndex != null) {
            if (addressIndex == AddressIndex.DEPARTURE) {
                showDepartureAddressSelection();
            } else if (addressIndex == AddressIndex.ARRIVAL) {
                selectArrivalAddress();
            } else {
                OrderFacade.getInstance().setEditingStopIndex(addressIndex.getValue());
                showStopAddressSelection();
            }
        }
    }

    public void resetCrewViewState() {
        crewTypesListener.restoreTabs();
    }

    @Override
    public void cancelJaldaTo() {
        if (tabsAndButtonView != null) tabsAndButtonView.setOrderButtonEnabled(false);
        if (listener != null) listener.onJaldaToCancelled();
    }

    @Override
    public void startAddingEntrance() {
        // Repeat calls while already adding an entrance do nothing.
        if (displayingType != FavoriteScreenState.ADDING_ENTRANCE) {
            setDisplayingType(FavoriteScreenState.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshViews2();
        }
    }

    public void closeTabsSelection() {
        crewTypesListener.closeTabs();
    }

    public void refreshAllPanels() {
        // The pager keeps its pages while a crew type, route or stop list is being chosen, or
        // while a special transport order is in progress.
        if (crewGroupDetailPager != null && !((displayingType == FavoriteScreenState.SELECTING_CREW_TYPE) || (displayingType == FavoriteScreenState.SELECTING_ROUTE) || (displayingType == FavoriteScreenState.SHOW_STOPS_LIST) || JaldaToOrderManager.getInstance().isOrderInProgress())) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.refresh();
        }
        if (tabsAndButtonView != null) tabsAndButtonView.updateTabs();
        if (crewTypeSelectView != null) crewTypeSelectView.refresh();
        if (tabsAndButtonView != null) tabsAndButtonView.updateFooter();
        if (crewTypeSelectView != null) crewTypeSelectView.updateSelection();
    }

    public void onCrewTypeChanged(CrewType crewType) {
        crewTypeSelectView.setNeedToUpdateTypes(true);
        // In the bus state the panel falls back to NOTHING_SELECTED. The list is refreshed before
        // the crew type is selected.
        if (displayingType == FavoriteScreenState.BUS_SELECTED) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            crewTypeSelectView.refresh();
            crewTypeSelectView.selectCrewType(crewType);
            refreshViews2();
        } else {
            if (crewTypeSelectView != null && crewType != null) {
                crewTypeSelectView.selectCrewType(crewType);
            }
        }
    }

    @Override
    public void onAddressUpdated() {
        if (listener != null) listener.onAddressUpdated();
    }

    /**
     * The target step depends on busesFiltered.
     */
    @Override
    public void closeBonusSelection() {
        if (busesFiltered) {
            showOrderStep(OrderStep.NOTHING_SELECTED);
        } else {
            showOrderStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onPartnerFrameSelected(CrewType crewType) {
        // Only FRAME_PARTNER crew types are handled here.
        if (crewType != null && crewType.getCrewGroupProperties() != null && crewType.getCrewGroupProperties().equals(CrewType.CrewGroupProperties.FRAME_PARTNER)) {
            setDisplayingType(FavoriteScreenState.FRAME_PARTNER);
            setNeedToUseAnimation(true);
            webMenuView.setCrewType(crewType);
            refreshViews2();
            isBonusSelecting = true;
        }
    }

    @Override
    public void startEditingAllAddress() {
        setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        refreshViews2();
    }

    @Override
    public void animateTransition(View view, View dragView, View dragHeader, View[] allItems, int dragContainerPadding, int offset, PropertyAnimator.EndListener listener) {
        // When there is no listener or the last state was BUS_SELECTED, nothing is animated and
        // the end listener is never called.
        if (this.listener == null || lastDisplayingType == FavoriteScreenState.BUS_SELECTED) {
            return;
        }
        // Both crew views are set back to wrap-content height before they are handed to the
        // listener for the transition.
        ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
        ViewLayoutUtils.setWrapContentHeight(crewTypeSelectView);
        this.listener.animateTransition(view, dragView, dragHeader, allItems, crewTypeSelectView, crewTypesContainer, dragContainerPadding, offset, listener);
    }

    /**
     * Without a known last location the whole reset is skipped.
     */
    public void resetMainScreen() {
        if (LocationProvider.getInstance().getLastLocation() == null) return;
        OrderFacade oFacade = OrderFacade.getInstance();
        CrewTypeRepository ctRep = CrewTypeRepository.getInstance();
        resetOrderViews();
        if (crewTypesListener != null) {
            crewTypesListener.resetState();
            crewTypesListener.refresh();
        }
        if (crewTypeSelectView != null) {
            crewTypeSelectView.refresh();
            crewTypeSelectView.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.refresh();
        }
        if (tabsAndButtonView != null) {
            ViewLayoutUtils.setWrapContentHeight(tabsAndButtonView);
            tabsAndButtonView.setTag(null);
        }
        if (additionalContainer != null) {
            ViewLayoutUtils.setWrapContentHeight(additionalContainer);
        }
        // With additional options but the setting turned off, neither the group nor the separator
        // changes.
        if (oFacade.hasAdditionalOptions()) {
            if (appSettings.isAdditionalGroupEnabled()) {
                tabsAndButtonView.getAdditionalGroup().setVisibility(VISIBLE);
                tabsAndButtonView.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            tabsAndButtonView.getBottomSeparator().setVisibility(VISIBLE);
        }
        if (comboAddressesView != null) comboAddressesView.setEditMode(false);
        if (dragContainer != null) dragContainer.setTag(null);
        if (auctionAmountView != null) auctionAmountView.reset();
        if (orderButtonView != null) orderButtonView.reset();
        // With no visible crew types for the current tariff mode and no bus types, the panel is
        // emptied.
        if (!ctRep.hasVisibleCrewTypes(oFacade.isTariffSelectionEnabled()) && !ctRep.hasBusCrewTypes()) {
            ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
            crewTypesContainer.removeAllViews();
        } else if (crewTypesContainer.getChildCount() == 0) {
            // The crew types panel was removed earlier, so it is built again
            ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
            // The container is looked up again and a fresh CrewTypeSelectView replaces the stored
            // one, wired back to this panel.
            crewTypesContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);
            crewTypeSelectView = new CrewTypeSelectView(getContext());
            crewTypeSelectView.setListener(this);
            crewTypeSelectView.refresh();
            addToContainer(R.id.crew_types_view_container, crewTypeSelectView);
        }
        if (OrderFacade.getInstance().isPreScreenEnabled()) {
            setDisplayingType(FavoriteScreenState.PRE_SCREEN);
            ViewLayoutUtils.setWrapContentHeight(dragContainer);
        } else {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }
        restoreMenuTabs();
        restoreMenuPanels();
        // Animation is turned off before the refresh, so the reset state appears without a
        // transition.
        setNeedToUseAnimation(false);
        refreshLayout();
        refreshLayoutDefault();
        refreshViews2();
    }

    @Override
    public boolean isCrewGroupSelectorOpen() {
        return crewGroupDetailPager != null && crewGroupDetailPager.isSelectorOpen();
    }

    /**
     * The state is checked now, not when the posted update runs. The update is queued on the
     * search view's thread and runs after the current message.
     */
    public void scheduleCrewSelectionUpdate(boolean needToAddEmptyTypes) {
        if (searchView != null && (displayingType == null || displayingType == FavoriteScreenState.NOTHING_SELECTED || displayingType == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS || displayingType == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS)) {
            searchView.post(() -> updateCrewSelection(needToAddEmptyTypes));
        }
    }

    public void showCrewSelection() {
        setDisplayingType(FavoriteScreenState.SELECTING_CREW);
        refreshViews2();
    }

    @Override
    public void onEditingFinished() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onAnimationProgress(boolean isOpening) {
    }

    public void clearStopsAndRequirements() {
        OrderFacade.getInstance().setSelectedRequirements(null);
        OrderFacade.getInstance().setSelectedAttributes(null);
        showOrderStep(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onArrivalBack() {
        showDepartureAddressSelection();
    }

    /**
     * Outside the auction state a request is always allowed. In that state it also needs the
     * auction view and an available auction.
     */
    @Override
    public boolean canRequestAuction() {
        if (displayingType != FavoriteScreenState.AUCTION) {
            return true;
        }
        return auctionAmountView != null && auctionAmountView.isAuctionAvailable();
    }

    public void hideCommentView() {
        commentView.refresh();
    }

    /**
     * top is stored in animationRunning and bottom in busSelectionPending. Dragging is on while
     * either edge is reached.
     */
    @Override
    public void onScrollChanged(boolean top, boolean bottom) {
        animationRunning = top;
        busSelectionPending = bottom;
        setMainContainerDraggingState(bottom || top);
    }

    /**
     * The footer receives the inverse flag: valid input passes false.
     */
    @Override
    public void onValidityChanged(boolean isValid) {
        tabsAndButtonView.setFooterButtonState(!isValid);
    }

    @Override
    public void showDepartureAddressSelection() {
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshViews2();
        if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        if (listener != null) listener.onDepartureAddressSelectionShown();
    }

    /**
     * The current state is recorded before collapsing. Any running animation is stopped first so
     * the new target replaces it.
     */
    public void collapseDragAnimator() {
        previousDisplayingType = displayingType;
        dragAnimator.stopAnimation();
        dragAnimator.setTargetState(BaseDragAnimator.State.COLLAPSE).animateCurrentState(this::onDragAnimatorCollapsed);
    }

    @Override
    public void onRequirementsUpdated() {
        if (orderOptionsView != null) orderOptionsView.refresh();
        if (tabsAndButtonView != null) tabsAndButtonView.refresh();
    }

    @Override
    public void refreshDbPanel() {
        if (orderOptionsView != null) orderOptionsView.refresh();
    }

    @Override
    public void onPreOrderTimeSelected() {
        // Does nothing unless tariff selection is on and the pager exists. A second call while
        // already in the pre-order state returns to NOTHING_SELECTED. Otherwise the pager jumps to
        // the pre-order page and dragging is turned off, without a refreshViews2 call.
        if (OrderFacade.getInstance().isTariffSelectionEnabled() && crewTypesListener != null) {
            if (displayingType == FavoriteScreenState.SELECTING_PRE_ORDER_TIME) {
                setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                refreshViews2();
            } else {
                crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().preOrderPage);
                setTabsAndButtonDisplayingType(FavoriteScreenState.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(FavoriteScreenState.SELECTING_PRE_ORDER_TIME);
                setMainContainerDraggingState(false);
            }
        }
    }

    /**
     * The running animation is stopped before the new target is set.
     */
    public void expandDragAnimator() {
        dragAnimator.stopAnimation();
        dragAnimator.setTargetState(BaseDragAnimator.State.EXPANDED).animateCurrentState(this::onDragAnimatorExpanded);
    }

    /**
     * Without tariff selection, back is delegated to the activity only when the context is an
     * AppCompatActivity. In any other context nothing happens.
     */
    @Override
    public void onBackToTariff() {
        if (OrderFacade.getInstance().isTariffSelectionEnabled()) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            refreshViews2();
        } else {
            Context ctx = getContext();
            if (ctx instanceof androidx.appcompat.app.AppCompatActivity) {
                ((androidx.appcompat.app.AppCompatActivity) ctx).onBackPressed();
            }
        }
    }

    @Override
    public void onDestinationClicked() {
        dragAnimator.setTargetState(BaseDragAnimator.State.EXPANDED).animateCurrentState(this::onDestinationPanelExpanded);
    }

    @Override
    public void clearJaldaToSelection() {
        timeView.saveTimes();
    }

    public void refreshLayout() {
        resetIndices();
        refreshLayoutDefault();
    }

    @Override
    public void confirmCodeInput() {
        showOrderStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * A null destination is appended and the editing index is set to the new last slot. For
     * example, 2 destinations become 3, and the editing index becomes 2. isBlocked is set so the
     * next updateMainContainerVisibility takes the expanded branch.
     */
    @Override
    public void onAddFromTrack() {
        isBlocked = true;
        OrderFacade.getInstance().getOrder().addDestinationAddress(null);
        int addressesCount = OrderFacade.getInstance().getOrder().getDestinationAddressesCount();
        OrderFacade.getInstance().setEditingStopIndex(addressesCount - 1);
        selectArrivalAddress();
        Analytics.getInstance().logStopAddedFromTrack();
        // The same action is logged twice: once through the dedicated call and once as a named
        // event with an empty bundle.
        Bundle contentBundle = new Bundle();
        Analytics.getInstance().logEvent("on_stop_add_from_track", contentBundle);
    }

    public void setOrderButtonEnabled(boolean enabled) {
        if (tabsAndButtonView != null) tabsAndButtonView.setOrderButtonEnabled(enabled);
        // The order button view is updated only while it is attached to a window.
        if (orderButtonView != null && orderButtonView.isAttachedToWindow()) {
            orderButtonView.setOrderButtonStateEnabled(enabled);
        }
    }

    public void resetPaymentsState() {
        if (crewTypesListener != null) crewTypesListener.resetState();
    }
}
