package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.crew.RequirementsAdapter2;
import app.analytics.Analytics;
import app.settings.CrewTypeRepository;
import menulayout.AppSettings;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import order.OrderManager2;
import orderdata.OrderData;
import requirements.RequirementsManager;
import route.RouteManager;
import app.melmeza.JaldaToOrderManager;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import jaldato.JaldaToOrderView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import touch2.TouchState;
import touch2.TouchStateFactory;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.List;

public class BottomPanelView extends OverScrollBaseView implements
        CrewOrderView.CrewOrderListener, MenuTabsAndButtonView.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener,
        MenuSelectOrderView.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener, JaldaToOrderView.Listener,
        JaldaToRequestView.Listener, JaldaToMenuView.Listener, WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener, OrderPagerView.PagerListener, MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener, CommentHolderView.CommentHolderListener,
        MenuRequirementAdditionalView.AdditionalViewListener, MenuCommentView.MenuCommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener, WebMenuView.WebMenuListener,
        TransportTimeView.TimeListener, MapControllerView.MapControllerListener, MenuBonusView.BonusListener,
        PromoFragment.PromoListener, MainMenuHandler, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener,
        OrderDetailsView.OrderDetailsListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener,
        StopListFragment.StopSelectListener, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener,
        CommentView.CommentListener, RequirementsView.RequirementsListener {
    private WebMenuView bottomMenuView;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;

    private OrderPagerView crewTypesListener;

    private boolean isLocked;

    private CommentHolderView commentHolder;

    private MenuRequirementAdditionalView addressListPanel;

    private MenuCommentView commentView;

    private PhoneToDialView phoneToDialView;

    private boolean isBlocked;

    private MenuTrackListView trackListView;

    private boolean isBonusSelecting;

    private PromoFragment bonusHolder;

    private MenuBonusView bonusView;

    private MenuPreScreenView preScreenView;

    private boolean isAddressSelecting;

    private TabLayout tabLayout;

    private boolean additionalGroupShown;

    private MenuComboAddressesView comboAddressesView;

    private OrderDetailsView orderDetailsView;

    private View separatorView;

    private RequestAmountView paymentView;

    private AuctionAmountView auctionPanel;

    private BusView busView;

    private StopDetailView crewSelectionView;

    private CombinedOrderInfoView orderButtonView;

    private MainMenuDragAnimator dragAnimator;

    private OrderMenuCallbacks listener;

    private AppSettings appSettings;

    private FavoriteScreenState displayingType;

    private OrderData orderDataHolder;

    private FavoriteScreenState previousDisplayingType;

    private ScreenTransitions orderInputHandler;

    private FavoriteScreenState previousDisplayingType2;

    private LayoutHelper layoutHelper;

    private ViewGroup mainContainer;

    private ScreenTransitions2 crewHelper;

    private ViewGroup mainContainer2;

    private MainScreenTransitions mainTransitionListener;

    private ViewGroup bottomContainer;

    private ContentSwitcher screenHelper;

    private InterceptableFrameLayout dragContainer;

    private ViewGroup crewTypesContainer;

    private ViewGroup additionalContainer;

    private CrewOrderView crewOrderView;

    private MenuTabsAndButtonView orderPanel;

    private MapControllerView mapController;

    private boolean busesFiltered;

    private CrewTypeSelectView crewTypesPanel;

    private JaldaToOrderView cancelMenu;

    private CommentView bottomTabsListener;

    private JaldaToRequestView busSelectionPresenter;

    private JaldaToMenuView orderListView;

    private WorkTypesView addressPanel;

    private AttrsListView commentListener;

    private JaldaToView addressController;

    private TransportTimeView addressesPresenter;

    private RequirementsView preOrderView;

    private final ui.a_2 disposables = new ui.a_2();

    private final rj.a_2 stateSubject = rj.a_2.s0();

    /**
     * Starts at -1, which no measured height takes.
     */
    private int bottomContentHeight = -1;

    private int extraHeight = -1;

    /**
     * Cleared by finishAddressesEdit to make that method run once.
     */
    private boolean animationEnabled = true;

    /**
     * With a created order, reset always goes to NOTHING_SELECTED; otherwise it returns to the
     * previous displaying type.
     */
    private void onResetClick(View v) {
        // The result of isDraggable() is discarded here.
        if (auctionPanel != null && auctionPanel.isAcceptable()) {
            auctionPanel.isDraggable();
        }

        if (OrderManager2.getInstance().isOrderCreated()) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        } else {
            setDisplayingType(previousDisplayingType2);
        }
        refreshViews2();
    }

    private void onComboAddressesClick(View v) {
        if (comboAddressesView != null) {
            comboAddressesView.refreshAddresses();
        }
    }

    private void onBusClick(View v) {
        if (busView != null && busView.isAttachedToWindow()) {
            busView.clearSelection();
            setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            refreshViews2();
        }
    }

    /**
     * The comment is read from the view that matches the current flow: the special transport view
     * when a bundle is ready, otherwise the regular comment view. The step that follows depends
     * only on whether special transport is active.
     */
    private void onCommentClosed() {
        JaldaToOrderManager cancelService = JaldaToOrderManager.getInstance();
        boolean isSubOrderCreating = cancelService.isBundleReadyToCreate();
        if (isSubOrderCreating) {
            cancelService.setDraftComment(bottomTabsListener.getOrderComment());
        } else {
            OrderManager2.getInstance().setOrderComment(commentView.getOrderComment());
        }
        if (cancelService.isActive()) {
            onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
        }
    }

    /**
     * A bundle that is ready to create shows the order view; otherwise the request form is shown.
     */
    private View getBundleRequestView() {
        if (JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
            return cancelMenu;
        }
        return busSelectionPresenter;
    }

    private OverScrollBaseView getCrewGroupDetailView() {
        return crewGroupDetailPager;
    }

    private int getMainContainerHeight() {
        if (OrderManager2.getInstance().hasFullAddresses()) {
            return ScreenUtils.dpToPx(120);
        }
        return ScreenUtils.dpToPx(60);
    }

    private int getMenuExpandedHeight() {
        int statusHeight = ScreenUtils.getStatusBarHeight(getContext());
        int headerHeight = (int) getContext().getResources().getDimension(R.dimen.header_view_height_small);
        // The extra margin is subtracted only on Android 15 (API 35); every other version uses 0.
        // Example: 2400 px screen, 80 px status bar, 150 px header and 40 px margin give 2130 px
        // on API 35 and 2170 px elsewhere.
        int extraSpace = Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM ? (int) getContext().getResources().getDimension(R.dimen.medium_extra_large_margin) : 0;
        return ScreenUtils.getScreenHeight() - statusHeight - headerHeight - extraSpace;
    }

    /**
     * Decides which pager page opens. Before an order exists it is always the main page. After
     * creation it is the main page when coming from INVOICE_AMOUNT, and the payment page only when
     * requirements are off and neither cash nor card payment is set.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager2.getInstance().isOrderCreated()) {
            if (previousDisplayingType2 == FavoriteScreenState.INVOICE_AMOUNT) {
                int adapterPosition = crewTypesListener.getPagerAdapter().mainPage;
                return adapterPosition;
            } else if (!RequirementsManager.getInstance().isRequirementsEnabled() && !OrderManager2.getInstance().isCashPayment() &&
                    !OrderManager2.getInstance().isCardPayment()) {
                return crewTypesListener.getPagerAdapter().paymentPage;
            } else {
                return crewTypesListener.getPagerAdapter().mainPage;
            }
        } else {
            int adapterPosition = crewTypesListener.getPagerAdapter().mainPage;
            return adapterPosition;
        }
    }

    private Bundle getRequirementsEventBundle() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List requirements = RequirementsManager.getInstance().getRequirements(currentCrewType, true, true);
        Bundle eventBundle = new Bundle();
        // The value is the string "true" or "false", not a boolean. A null or empty list gives
        // "false".
        eventBundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");
        return eventBundle;
    }

    /**
     * The base height is 120 dp with full addresses and 60 dp without. The crew types panel is
     * added only in the compact layout, and the order panel is always added.
     */
    private int getTargetMainScreenHeight() {
        int targetHeight = getMainContainerHeight();
        if (appSettings.isCompactLayout()) {
            targetHeight += ViewLayoutUtils.measureHeight(crewTypesPanel);
        }
        targetHeight += ViewLayoutUtils.measureHeight(orderPanel);
        return targetHeight;
    }

    /**
     * This is not a pure getter: for INVOICE_AMOUNT it also moves the pager to the main page
     * before returning it.
     */
    private View getViewToShow() {
        if (displayingType == FavoriteScreenState.INVOICE_AMOUNT) {
            crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().mainPage);
            return crewTypesListener;
        } else if (hasOrderStops()) {
            return trackListView;
        } else {
            return comboAddressesView;
        }
    }

    /**
     * The route is cleared before the detail view is reset, and route transport loading is
     * switched off before the views refresh.
     */
    private void onStopDetailClick(View view) {
        if (crewSelectionView != null && crewSelectionView.isAttachedToWindow()) {
            RouteManager.getInstance().setRoute(null);
            crewSelectionView.reset();
            setDisplayingType(previousDisplayingType2);
            setNeedToLoadRouteTransport(false);
            refreshViews2();
        }
    }

    /**
     * The branches are checked in order and the first match wins. A bus crew type always wins;
     * otherwise the result falls back to NOTHING_SELECTED. isBonusSelecting is cleared on every
     * path, not only in the PRE_SCREEN branch.
     */
    private void updateDisplayingTypeForCrew() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (currentCrewType != null && currentCrewType.isBusType()) {
            setDisplayingType(FavoriteScreenState.BUS_SELECTED);
        } else if (previousDisplayingType2 == FavoriteScreenState.SELECTING_CREW_TYPE && OrderManager2.getInstance().isOrderCreated() &&
                bottomMenuView.isAttachedToWindow() && currentCrewType != null && currentCrewType.isPartnerType()) {
            setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
        } else if (isBonusSelecting && previousDisplayingType2 == FavoriteScreenState.PRE_SCREEN && OrderManager2.getInstance().isPreScreenAllowed()) {
            setDisplayingType(FavoriteScreenState.PRE_SCREEN);
            isBonusSelecting = false;
        } else if (previousDisplayingType2 == FavoriteScreenState.SELECTING_CREW_TYPE && currentCrewType != null && currentCrewType.isDeliveryType() &&
                RequirementsManager.getInstance().isRequirementsEnabled()) {
            // The order of these steps matters. The requirements page is selected before the step
            // is reported, then the pager is moved to the payment page and the comment holder is
            // reset to its first tab. The pager therefore ends on the payment page.
            if (OrderManager2.getInstance().isOrderCreated()) {
                crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().requirementsPage);
                setDisplayingType(FavoriteScreenState.SELECTING_REQUIREMENTS);
                onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
                crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().paymentPage);
                commentHolder.setSelectedTab(0);
                commentHolder.refresh();
            } else if (OrderManager2.getInstance().isCrewFlow()) {
                setDisplayingType(FavoriteScreenState.SELECTING_REQUIREMENTS);
                onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
            }
        } else if (displayingType == FavoriteScreenState.SELECTING_CREW_TYPE && crewGroupDetailPager != null && crewGroupDetailPager.isPrizeInfoVisible()) {
            setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
        } else {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }
        isBonusSelecting = false;
    }

    private PropertyAnimator.EndListener createEndListener(PropertyAnimator.EndListener defaultListener) {
        // With no listener given, the end action is showRequirementsIfNeeded; otherwise the given
        // listener is wrapped in onShowMainScreen.
        return defaultListener != null ? () -> onShowMainScreen(defaultListener) : this::showRequirementsIfNeeded;
    }

    private void onCombinedBackClick(View v) {
        if (orderButtonView != null && orderButtonView.isAttachedToWindow()) {
            orderButtonView.handleBackPress();
        }
    }

    /**
     * Orders with stops get a departure state and all others an arrival state. Both receive the
     * same views, last event and bus flag.
     */
    private TouchState createTouchState(MotionEvent lastEvent) {
        TouchState touchState;
        if (hasOrderStops()) {
            touchState = TouchStateFactory.createDepartureState(displayingType);
            touchState.preScreenView = preScreenView;
            touchState.crewTypesView = crewTypesPanel;
            touchState.menuView = orderPanel;
            touchState.lastEvent = lastEvent;
            touchState.busesSelected = CrewTypeRepository.getInstance().isBusesSelected();
            return touchState;
        } else {
            touchState = TouchStateFactory.createArrivalState(displayingType);
            touchState.preScreenView = preScreenView;
            touchState.crewTypesView = crewTypesPanel;
            touchState.menuView = orderPanel;
            touchState.lastEvent = lastEvent;
            touchState.busesSelected = CrewTypeRepository.getInstance().isBusesSelected();
            return touchState;
        }
    }

    private void onRequirementsClosed(View v) {
        if (preOrderView != null) {
            preOrderView.handleBackPressed();
            preOrderView.clearChanges();
        }
    }

    /**
     * animationEnabled gates the call. The first call sets it to false, so later calls here do
     * nothing: no second debounced subscription and no second analytics event.
     */
    private void finishAddressesEdit() {
        if (animationEnabled) {
            animationEnabled = false;
            subscribeDebouncedAction();
            Analytics.getInstance().logEventWithParams("on_addresses_edit_close", new Bundle());
        }
    }

    /**
     * Offset of the sheet below the main container. Example: 900 px measured height, 150 px header
     * and 24 px corner give 726 px; with includeAdditional, 200 px additional content and a 16 px
     * screen radius in the crew flow, it becomes 510 px.
     */
    private int computeSheetOffset(boolean includeAdditional) {
        OrderManager2 orderManager = OrderManager2.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int offset = mainContainer.getMeasuredHeight();

        int additionalHeight = additionalContainer.getMeasuredHeight();
        // In the crew flow with a visible payment button, the button height is taken out of the
        // additional height. This matters only when includeAdditional is true, because that is the
        // only place additionalHeight is used.
        if (orderManager.isCrewFlow()) {
            if (orderManager.isPaymentButtonVisible()) {
                int buttonHeight = orderPanel.getButtonsViewHeight();
                additionalHeight -= buttonHeight;
            }
        }
        offset = offset - headerHeight - cornerRadius;
        if (includeAdditional) {
            offset -= additionalHeight;
            if (orderManager.isCrewFlow()) {
                int screenRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                offset -= screenRadius;
            }
        }
        return offset;
    }

    /**
     * The same readiness check as getBundleRequestView picks the target, so submit acts on
     * whichever form is shown.
     */
    private void onSubmitClick(View v) {
        JaldaToOrderManager mgr = JaldaToOrderManager.getInstance();
        if (!mgr.isBundleReadyToCreate()) {
            if (busSelectionPresenter != null) { busSelectionPresenter.validateForm(); }
        } else {
            if (cancelMenu != null) { cancelMenu.validateAndSubmit(); }
        }
    }

    private void hideBottomContainer() {
        if (bottomContainer.getVisibility() == VISIBLE) {
            bottomContainer.setVisibility(GONE);
        }
    }

    private void onBackClick(View v) {
        if (orderListView != null) {
            orderListView.handleBack();
        }
    }

    private void logPaymentOptionsOpen() {
        Analytics.getInstance().logEventWithParams("on_payment_options_open", new Bundle());
    }

    private void hideSeparator() {
        if (bottomContainer.getVisibility() == VISIBLE) {
            separatorView.setVisibility(GONE);
        }
    }

    private void onJaldaToClick(View v) {
        if (addressController != null) {
            addressController.trySelectJaldaTo();
        }
    }

    /**
     * At most one event is logged. Requirements take priority over pre-order, and neither event is
     * logged when both checks fail.
     */
    private void logMenuOpen() {
        if (hasCrewTypeOrServices()) {
            Analytics.getInstance().logEventWithParams("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderManager2.getInstance().hasPreOrder()) {
            Analytics.getInstance().logEventWithParams("on_pre_order_open", new Bundle());
        }
    }

    /**
     * The creation order matters. tabLayout must be found before the pagers get it as their
     * indicator. orderPanel, crewTypesPanel and commentHolder must exist before createDragAnimator
     * and initLayoutHelpers, which take them as arguments.
     */
    private void createViews() {
        final Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.setListener(this);
        // Runs after preScreenView is created, because the destination is applied to that view.
        updatePreScreenDestination();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        separatorView = findViewById(R.id.draggable_container_anchor);

        mainContainer = findViewById(R.id.all_menu_container);

        dragContainer = findViewById(R.id.main_view_container);
        dragContainer.setInterceptable(true);
        additionalContainer = findViewById(R.id.bottom_view_container);
        mainContainer2 = findViewById(R.id.top_view_container);
        // The top container starts hidden.
        mainContainer2.setVisibility(View.GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setAutoCompleteEnabled(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        orderDetailsView = new OrderDetailsView(context);
        orderDetailsView.setListener(this);

        crewOrderView = new CrewOrderView(context);
        crewOrderView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypesPanel = new CrewTypeSelectView(context);
        crewTypesPanel.setListener(this);
        crewTypesPanel.refreshLayout();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.refresh();

        bottomMenuView = new WebMenuView(context);
        bottomMenuView.setListener(this);

        // Creates crewTypesListener and commentHolder ahead of the views that depend on them.
        createOrderPager();
        createCommentHolder();

        orderPanel = new MenuTabsAndButtonView(context);
        orderPanel.setListener(this);
        mapController = new MapControllerView(context);
        mapController.setListener(this);

        busSelectionPresenter = new JaldaToRequestView(context);
        busSelectionPresenter.setListener(this);

        cancelMenu = new JaldaToOrderView(context);
        cancelMenu.setListener(this);

        bottomTabsListener = new CommentView(context);
        bottomTabsListener.setListener(this);

        orderListView = new JaldaToMenuView(context);
        orderListView.setListener(this);

        addressPanel = new WorkTypesView(context);
        addressPanel.setListener(this);

        commentListener = new AttrsListView(context);
        commentListener.setDisplayMode(RequirementsAdapter2.DisplayMode.PARAMS);
        commentListener.setListener(this);

        addressController = new JaldaToView(context);
        addressController.setListener(this);
        addressController.setIndicator(tabLayout);
        addressController.refresh();

        addressesPresenter = new TransportTimeView(context);
        addressesPresenter.setListener(this);

        addressListPanel = new MenuRequirementAdditionalView(context);
        addressListPanel.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        bonusHolder = new PromoFragment(context);
        bonusHolder.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        paymentView = new RequestAmountView(context);
        paymentView.setListener(this);
        paymentView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);
        auctionPanel = new AuctionAmountView(context);
        auctionPanel.setListener(this);
        auctionPanel.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);

        busView = new BusView(context);
        busView.setListener(this);
        busView.setIndicator(tabLayout);
        busView.refresh();

        crewSelectionView = new StopDetailView(context);
        crewSelectionView.setListener(this);

        orderButtonView = new CombinedOrderInfoView(context);
        orderButtonView.setListener(this);

        preOrderView = new RequirementsView(context);
        preOrderView.setListener(this);

        createDragAnimator();
        setupBottomPanels();
        setupMenuHelpers();

        setupLayoutListeners();
        setupSheetTouch();
        setupContainerTouch();
        initLayoutHelpers();
        initTransitions();
    }

    private void onBottomTabsBackClick(View v) {
        if (bottomTabsListener != null) {
            bottomTabsListener.onBackPressed();
        }
    }

    private void logPreOrderOpen() {
        if (OrderManager2.getInstance().hasPreOrder()) {
            Analytics.getInstance().logEventWithParams("on_pre_order_open", new Bundle());
        }
    }

    /**
     * The settings init waits for the first global layout, when the view tree has been measured.
     */
    private void initLayoutHelpers() {
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // one-shot: runs only after the first layout pass
                getTopContainer(BottomPanelView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                getSettings2(BottomPanelView.this).initWith(getTopContainer(BottomPanelView.this));
            }
        });

        // AppSettings takes views built in createViews, so this method must run after they exist.
        appSettings = new AppSettings(mainContainer, orderPanel, commentHolder, crewTypesPanel, getContext());

        orderDataHolder = new OrderData();
        orderInputHandler = new ScreenTransitions();
        layoutHelper = new LayoutHelper();
    }

    private void onAddressPanelClick(View v) {
        if (addressPanel != null) {
            addressPanel.requestSelection();
        }
    }

    /**
     * Pushes the total visible bottom height to stateSubject. The crew types container counts only
     * when appSettings reports extra space. Example: 24 + 300 + 0 + 180 = 504 px.
     */
    private void emitBottomOffset() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int menuHeight = ViewLayoutUtils.measureHeight(dragContainer);
        int crewHeight = 0;
        if (appSettings.hasExtraSpace()) {
            crewHeight = ViewLayoutUtils.measureHeight(crewTypesContainer);
        }
        int additionalHeight = ViewLayoutUtils.measureHeight(additionalContainer);
        int totalHeight = cornerRadius + menuHeight + crewHeight + additionalHeight;
        stateSubject.b(totalHeight);
    }

    private void initTransitions() {
        crewHelper = new ScreenTransitions2();
        mainTransitionListener = new MainScreenTransitions();
        screenHelper = new ContentSwitcher();
    }

    private void onAttrsClick(View v) {
        if (commentListener != null) {
            commentListener.onBackPressed();
        }
    }

    private void createCommentHolder() {
        commentHolder = new CommentHolderView(getContext());
        commentHolder.setListener(this);
    }

    private void onTimeClick(View v) {
        if (addressesPresenter != null) {
            addressesPresenter.requestTimeSelection();
        }
    }

    /**
     * The measured height is applied only when orderPanel has no tag; a tagged panel is left as it
     * is.
     */
    private void ensureBottomHeight() {
        Object tag = orderPanel.getTag();
        if (tag == null) applyHeight(ViewLayoutUtils.measureHeight(orderPanel), orderPanel);
    }

    private void createDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this, orderPanel, crewTypesPanel, getContext());
    }

    /**
     * Local state is reset before the listener is told. With no listener set, only the reset
     * happens.
     */
    private void onMainCrewsClick() {
        resetToNothingSelected3();

        if (listener != null) {
            listener.onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            listener.onOrderReset();
        }
    }

    /**
     * Any focus other than DEPARTURE or ARRIVAL leaves the displaying type unchanged.
     */
    private void updateAddressSelection() {
        RoutePointFocus focusType = SavedAddressesProvider.getInstance().getFocus();
        if (focusType == RoutePointFocus.DEPARTURE) {
            setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS);
        } else if (focusType == RoutePointFocus.ARRIVAL) {
            setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    /**
     * The adapter is set up before listeners and refresh, because the page indices used elsewhere
     * come from getPagerAdapter().
     */
    private void createOrderPager() {
        crewTypesListener = new OrderPagerView(getContext());
        setupPagerAdapter();

        crewTypesListener.setListener(this);
        crewTypesListener.setPaymentOptionsListener(this);
        crewTypesListener.setRequirementsListListener(this);
        crewTypesListener.setRequirementsPreOrderListener(this);
        crewTypesListener.setRequirementsListener(this);
        crewTypesListener.setPreOrderListener(this);
        // Pages change only through setSelectedPage, not by swiping.
        crewTypesListener.setScrollable(false);
        crewTypesListener.refresh();
    }
}
