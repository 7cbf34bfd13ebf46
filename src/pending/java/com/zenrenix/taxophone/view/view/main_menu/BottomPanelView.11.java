package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.Analytics;
import appconfig.AppSettings;
import events.EventChannel;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import orderdata.OrderDataHolder;
import routes.RouteManager;
import app.settings.CrewTypeRepository;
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
import ui.SubscriptionHolder;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.BaseInterceptor;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

/**
 * Acts as listener for every child screen itself; ScreenTransitions2 and MainScreenTransitions
 * build the end-of-animation actions that swap those screens into the main container.
 */
public class BottomPanelView extends BaseCustomView implements CrewOrderView.CrewOrderListener, MenuTabsAndButtonView.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, LifecycleMenuPage.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener, TransportDurationView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener, WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener, CrewGroupDetailView.Listener, MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener, CommentHolderView.Listener, MenuRequirementAdditionalView.AdditionalViewListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener, WebMenuView.WebMenuListener, TransportTimeView.TimeListener, OrderTypeView.OrderTypeListener, MenuBonusView.BonusListener, PromoFragment.PromoListener, MainMenuListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener, CrewSelectionPanel.CrewSelectionListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener, RequirementsView.RequirementsListener {

    private WebMenuView tripInfoView;
    private float touchDownY;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewGroupDetailView crewGroupDetailView;
    private boolean isWaitingForResult;
    private CommentHolderView commentHolder;
    private MenuRequirementAdditionalView preOrderView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private PromoFragment promoView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView addressesView;
    private View overlayView;
    private RequestAmountView invoiceAmountView;
    private AuctionAmountView auctionView;
    private BusSelectionView busSelectionView;
    private StopDetailView stopDetailView;
    private CombinedOrderInfoView combinedOrderInfoView;
    private BaseInterceptor orderListInterceptor;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks orderMenuCallbacks;
    private AppSettings appSettings;
    private FavoriteScreenState currentStep;
    private OrderDataHolder orderDataHolder;
    private FavoriteScreenState previousStep;
    private ScreenTransitions screenTransitions;
    private FavoriteScreenState savedStep;
    private LayoutHelper layoutHelper;
    private ViewGroup container;
    private ScreenTransitions2 crewHelper;
    private MainScreenTransitions mainTransitionListener;
    private ContentSwitcher screenHelper;
    private InterceptableFrameLayout bottomContainer;
    private boolean isLocked;
    private CommentView orderCommentView;
    private JaldaToRequestView jaldaToRequestView;
    private JaldaToMenuView jaldaToMenuView;
    private WorkTypesView workTypesView;
    private AttrsListView attrsListView;
    private JaldaToView jaldaToView;
    private TransportTimeView transportTimeView;
    private RequirementsView requirementsView;
    private float touchDownX;
    /**
     * Created with the view and never reassigned.
     */
    private final SubscriptionHolder subscriptions = new SubscriptionHolder();
    private final EventChannel events = EventChannel.create();
    /**
     * All three start at -1, below any valid index.
     */
    private int pendingPage = -1;
    private int pendingTab = -1;
    private int pendingPosition = -1;
    private boolean needsInitialLayout = true;

    /**
     * Builds the actions run at the end of a panel animation that put the next screen
     * into the main container.
     */
    private class ScreenTransitions2 {

        private PropertyAnimator.EndListener auctionAction() {
            return () -> showAuction();
        }

        /**
         * Runs showStopsBuses; the invoice amount screen is opened by invoiceAmountAction.
         */
        private PropertyAnimator.EndListener invoiceAction() {
            return () -> showStopsBuses();
        }

        private PropertyAnimator.EndListener returnToMainAction() {
            return () -> returnToMain();
        }

        private PropertyAnimator.EndListener mainScreenAction() {
            return () -> showMainScreen();
        }

        private PropertyAnimator.EndListener invoiceAmountAction() {
            return () -> showInvoiceAmount();
        }

        private PropertyAnimator.EndListener routeTransportAction() {
            return () -> showRouteTransport();
        }

        private PropertyAnimator.EndListener stopsListAction() {
            return () -> showStopsList();
        }

        private PropertyAnimator.EndListener stopsListViewAction() {
            return () -> showStopsListView();
        }

        /**
         * Page index and state are captured when the listener is built, not when the animation
         * ends.
         */
        private PropertyAnimator.EndListener pageAction(FavoriteScreenState favoriteScreenState, int pageIndex) {
            return () -> showSelectedPage(pageIndex, favoriteScreenState);
        }

        private PropertyAnimator.EndListener combinedInfoAction() {
            return () -> showCombinedInfo();
        }

        private PropertyAnimator.EndListener viewAction(View view) {
            return () -> showView(view);
        }

        private PropertyAnimator.EndListener crewInfoAction() {
            return () -> showCrewInfo();
        }

        private PropertyAnimator.EndListener crewOrdersAction() {
            return () -> showCrewOrders();
        }

        private PropertyAnimator.EndListener crewAddressesAction() {
            return () -> showCrewAddresses();
        }

        private PropertyAnimator.EndListener trackListAction() {
            return () -> showTrackList();
        }

        private PropertyAnimator.EndListener detailInfoAction() {
            return () -> showDetailInfo();
        }


        /**
         * Places the detail view before selecting its page; requirements or payment options are
         * opened on top only after the drag target is set.
         */
        private void showSelectedPage(int pageIndex, FavoriteScreenState favoriteScreenState) {
            setContainerView(R.id.main_view_container, BottomPanelView.getCrewGroupDetailView(BottomPanelView.this));
            BottomPanelView.getCrewGroupDetailView(BottomPanelView.this).setSelectedPage(pageIndex);
            // With a comment shown, the crew types are collapsed and the pager is reset.
            if (BottomPanelView.isCommentShown(BottomPanelView.this)) {
                BottomPanelView.setCrewTypesExpanded(BottomPanelView.this, false);
                BottomPanelView.getCrewGroupDetailView(BottomPanelView.this).resetPager();
            }
            // Empties the crew types slot and lets it shrink to its content.
            clearContainerView(R.id.crew_types_view_container);
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));

            // Position is set before the target view, as in the other actions here that move the
            // panel.
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            if (favoriteScreenState == FavoriteScreenState.SELECTING_REQUIREMENTS) {
                BottomPanelView.showRequirements(BottomPanelView.this);
            } else if (favoriteScreenState == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS) {
                BottomPanelView.showPaymentOptions(BottomPanelView.this);
            }
        }


        private void showCrewInfo() {
            setContainerView(R.id.main_view_container, BottomPanelView.getPreOrderView(BottomPanelView.this));
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }

        private void showView(View view) {
            setContainerView(R.id.main_view_container, view);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }

        private void showCombinedInfo() {
            // Unlike the auction, invoice and stops screens, this one sets waiting-for-result and
            // the layout flag to true and activates the dialog host.
            setContainerView(R.id.main_view_container, BottomPanelView.getDialogHost(BottomPanelView.this));
            BottomPanelView.setCurrentStep(BottomPanelView.this, FavoriteScreenState.COMBINED_INFO);
            BottomPanelView.setWaitingForResult(BottomPanelView.this, true);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, true);
            BottomPanelView.getDialogHost(BottomPanelView.this).setActive(true);
            BottomPanelView.getDialogHost(BottomPanelView.this).notifyScrollState();
        }

        private void showTrackList() {
            setContainerView(R.id.main_view_container, BottomPanelView.getTrackListView(BottomPanelView.this));
            BottomPanelView.getTrackListView(BottomPanelView.this).onUpdate();
            // Hides the indicator and stops the main container from dragging while the track list
            // is open.
            setIndicatorVisibility(View.GONE);
            // Logged on every opening of the track list.
            Analytics.getInstance().logPushReceived();
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            setMainContainerDraggingState(false);
            BottomPanelView.setPreOrderActive(BottomPanelView.this, false);
        }

        private void showCrewAddresses() {
            setContainerView(R.id.main_view_container, BottomPanelView.getAddressesView(BottomPanelView.this));
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }

        private void showMainScreen() {
            setContainerView(R.id.main_view_container, BottomPanelView.getCrewSelectionPanel(BottomPanelView.this));
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            setMainContainerDraggingState(false);
            // Selection is reset only when the panel is locked.
            if (BottomPanelView.isLocked(BottomPanelView.this)) {
                BottomPanelView.getCrewSelectionPanel(BottomPanelView.this).resetSelection();
            }
            BottomPanelView.getBottomView(BottomPanelView.this).onUpdate();
            BottomPanelView.setMainScreenActive(BottomPanelView.this, false);
        }

        private void showCrewOrders() {
            // Work mode is chosen before the view goes into the container: special orders in
            // special order mode, simple orders otherwise.
            BottomPanelView.getOrderTypeView(BottomPanelView.this).setWorkMode(BottomPanelView.isSpecialOrderMode(BottomPanelView.this) ? OrderTypeView.OrderType.SPECIAL_ORDERS : OrderTypeView.OrderType.SIMPLE_ORDERS);
            setContainerView(R.id.main_view_container, BottomPanelView.getOrderTypeView(BottomPanelView.this));
            Analytics.getInstance().logEventWithParams("on_main_select_crew_screen_open", new Bundle());
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }

        private void showDetailInfo() {
            // Any pending transition is dropped before the current screen is shown.
            clearPendingTransition(BottomPanelView.this);
            BaseCustomView screen = BottomPanelView.getCurrentScreenView(BottomPanelView.this);
            setContainerView(R.id.main_view_container, screen);
            // Only the crew group pager is reset; other screens are shown as they are.
            if (screen instanceof CrewGroupDetailInfoPagerView) {
                BottomPanelView.resetCrewGroupPager(BottomPanelView.this);
            }
            // A panel sitting at the bottom stays there; any other position snaps back to the main
            // position.
            if (BottomPanelView.getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }

        /**
         * Forces a new measure and redraw of the bottom view after its height was reset to wrap
         * content.
         */
        private void redrawMainContainer() {
            BottomPanelView.getBottomView(BottomPanelView.this).requestLayout();
            BottomPanelView.getBottomView(BottomPanelView.this).invalidate();
        }

        private void returnToMain() {
            // Crew types are closed and any pending transition dropped before the drag state
            // changes.
            closeCrewTypes();
            clearPendingTransition(BottomPanelView.this);
            if (BottomPanelView.getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            // Without callbacks, attachment, cashless mode and showNext are skipped, but the rest
            // of the return still runs.
            if (BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).onAttachment();
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).setCashless(true);
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).showNext();
            }

            BottomPanelView.setWaitingForResult(BottomPanelView.this, false);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, false);

            // With buses selected, the side container and bottom view keep their current heights.
            if (!CrewTypeRepository.getInstance().isBusesSelected()) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getBottomView(BottomPanelView.this));
            }
            BottomPanelView.getDragAnimator(BottomPanelView.this).setCurrentState(BaseDragAnimator.State.MAIN_SCREEN);
            // Posted rather than called, so requestLayout and invalidate run on a later pass of
            // the main thread, after the heights, drag state and refreshLayout in this method have
            // all been applied.
            BottomPanelView.getBottomView(BottomPanelView.this).post(this::redrawMainContainer);

            // Crew types container and menu shrink to content only when there is no route.
            if (!RouteManager.getInstance().hasRoute()) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }
            refreshLayout();
            // Marks a crew type as selected before the tariff is reported below.
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            // Main screen crews take precedence over pre-screen crews; if neither is available, no
            // tariff is reported.
            if (isMainScreenCrewsAvailable()) {
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            } else if (isPreScreenCrewsAvailable()) {
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).onTariffSelected(MarkersDisplayingType.PRE_SCREEN_CREWS);
            }
        }

        private void showAuction() {
            setContainerView(R.id.main_view_container, BottomPanelView.getAuctionView(BottomPanelView.this));
            BottomPanelView.setCurrentStep(BottomPanelView.this, FavoriteScreenState.AUCTION);
            // Clears waiting-for-result and the layout flag, the reverse of the combined info
            // screen.
            BottomPanelView.setWaitingForResult(BottomPanelView.this, false);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, false);
        }

        private void showStopsBuses() {
            // Everything here, the height resets included, depends on callbacks being set; without
            // them this action does nothing.
            if (BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).setCashless(false);
                CrewTypeRepository.getInstance().setCrewTypeSelected(true);
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).onTariffSelected(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }
        }

        private void showInvoiceAmount() {
            setContainerView(R.id.main_view_container, BottomPanelView.getInvoiceAmountView(BottomPanelView.this));
            BottomPanelView.setCurrentStep(BottomPanelView.this, FavoriteScreenState.INVOICE_AMOUNT);
            BottomPanelView.setWaitingForResult(BottomPanelView.this, false);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, false);
        }

        private void showRouteTransport() {
            setContainerView(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this));
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            setMainContainerDraggingState(false);
            // Clears the route transport loading flag once the trip info view is in place.
            setNeedToLoadRouteTransport(false);
        }

        private void showStopsList() {
            // The route is handed to the view before it is attached.
            BottomPanelView.getDriverInfoView(BottomPanelView.this).setRoute(BottomPanelView.getDataProvider(BottomPanelView.this).getCurrentRoute());
            setContainerView(R.id.main_view_container, BottomPanelView.getDriverInfoView(BottomPanelView.this));
            BottomPanelView.setCurrentStep(BottomPanelView.this, FavoriteScreenState.SHOW_STOPS_LIST);
            BottomPanelView.setWaitingForResult(BottomPanelView.this, false);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, false);
            // Unlike most other actions, the drag target view is left unchanged here.
            if (BottomPanelView.getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
        }

        private void showStopsListView() {
            // Same order as showDetailInfo: pending transition cleared, pager reset, bottom
            // position kept.
            clearPendingTransition(BottomPanelView.this);
            setContainerView(R.id.main_view_container, BottomPanelView.getDataProvider(BottomPanelView.this));
            BottomPanelView.resetCrewGroupPager(BottomPanelView.this);
            if (BottomPanelView.getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
        }
    }


    /**
     * Builds the end-of-animation actions for returning to the main screen and for opening
     * a page of the crew group details from it.
     */
    private class MainScreenTransitions {
        private PropertyAnimator.EndListener mainScreenAction() {
            return () -> showMainScreenCrews();
        }

        private PropertyAnimator.EndListener pageAction(FavoriteScreenState favoriteScreenState, int pageIndex) {
            return () -> showPage(pageIndex, favoriteScreenState);
        }

        private void showMainScreenCrews() {
            // Crew types are closed and any pending transition dropped before the drag position is
            // set.
            closeCrewTypes();
            clearPendingTransition(BottomPanelView.this);
            if (BottomPanelView.getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));
            setContainerView(R.id.main_view_container, BottomPanelView.getCrewOrderView(BottomPanelView.this));
            // The crew type menu is placed only with the crew filter enabled; otherwise that slot
            // keeps its current content.
            if (BottomPanelView.getAppSettings(BottomPanelView.this).isCrewFilterEnabled()) {
                setContainerView(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }
            BottomPanelView.setWaitingForResult(BottomPanelView.this, false);
            BottomPanelView.setLayoutFlag(BottomPanelView.this, false);

            // Without callbacks, cashless mode and showNext are skipped, and the rest still runs.
            if (BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).setCashless(true);
                BottomPanelView.getOrderMenuCallbacks(BottomPanelView.this).showNext();
            }

            if (!CrewTypeRepository.getInstance().isBusesSelected()) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getBottomView(BottomPanelView.this));
            }

            refreshLayout();

            // Drag state switches to the main screen last, after heights and layout are refreshed;
            // returnToMain sets it before refreshLayout.
            BottomPanelView.getDragAnimator(BottomPanelView.this).setCurrentState(BaseDragAnimator.State.MAIN_SCREEN);
        }

        /**
         * Unlike showSelectedPage, the crew types slot is not cleared, the bottom view also
         * shrinks to content and the comment holder is refreshed.
         */
        private void showPage(int pageIndex, FavoriteScreenState favoriteScreenState) {
            setContainerView(R.id.main_view_container, BottomPanelView.getCrewGroupDetailView(BottomPanelView.this));
            BottomPanelView.getCrewGroupDetailView(BottomPanelView.this).setSelectedPage(pageIndex);
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getBottomView(BottomPanelView.this));
            BottomPanelView.getCommentHolder(BottomPanelView.this).onUpdate();
            BottomPanelView.getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            BottomPanelView.getDragAnimator(BottomPanelView.this).setTargetView(BottomPanelView.getDragTargetView(BottomPanelView.this));

            if (favoriteScreenState == FavoriteScreenState.SELECTING_REQUIREMENTS) {
                BottomPanelView.showRequirements(BottomPanelView.this);
            } else if (favoriteScreenState == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS) {
                BottomPanelView.showPaymentOptions(BottomPanelView.this);
            }
        }
    }
}
