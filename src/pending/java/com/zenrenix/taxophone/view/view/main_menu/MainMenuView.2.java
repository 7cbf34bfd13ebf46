package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.analytics.Analytics;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import requirements.RequirementsManager;
import routes.RouteManager;
import settings.AppSettings;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import jaldato.CrewOrderView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import app.melmeza.JaldaToOrderManager;

/**
 * Класс, отвечающий за отображение и управление главного меню
 */

public class MainMenuView extends OverScrollBaseView
        implements MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        LifecycleMenuPage.LifecycleListener,
        MenuRequirementsTabsView.MenuRequirementsListener,
        JaldaToDurationView.Listener,
        JaldaToRequestView.Listener,
        JaldaToMenuView.Listener,
        CrewOrderView.CrewOrderListener,
        WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener,
        MenuPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener,
        MenuTabsView.Listener,
        MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListener,
        PhoneToDialView.PhoneToDialListener,
        AttrsListView.SelectListener,
        WebMenuView.WebMenuListener,
        TransportTimeView.TimeListener,
        MapController.MapListener,
        MenuBonusView.BonusListener,
        PromoFragment.PromoListener,
        MainMenuI,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener,
        OrderDetailsView.OrderDetailsListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopSelectListener,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.CommentListener,
        RequirementsView.RequirementsListener {
    // Milliseconds. It is also the delay before stopCrewTypesView after a reset to bus selection.
    private static final int ANIMATION_DURATION = 250;
    private WebMenuView bottomMenuView;
    private float dragOffset;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuPagerView crewTypesListener;
    private MenuTabsView commentHolder;
    private MenuRequirementAdditionalView addressListPanel;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private PromoFragment bonusHolder;
    private MenuBonusView bonusView;
    private boolean bottomBarDragging;
    private MenuPreScreenView preScreenView;
    private boolean stateRestored;
    private boolean requirementsTabLocked;
    private MenuComboAddressesView comboAddressesView;
    private OrderDetailsView orderDetailsView;
    private RequestAmountView paymentView;
    private AuctionAmountView auctionPanel;
    private BusSelectionView busView;
    private StopDetailView crewSelectionView;
    private CombinedOrderInfoView orderButtonView;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private AppSettings appSettings;
    private FavoriteScreenState displayingType;
    private FavoriteScreenState previousDisplayingType;
    private FavoriteScreenState lastDisplayingType;
    private ViewGroup mainContainer;
    private ViewGroup contentContainer;
    private InterceptableFrameLayout dragContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private MenuTabsAndButtonView tabsAndButtonView;
    private CrewTypeSelectView orderPanel;
    private MapController mapController;
    private LifecycleMenuPage crewTypesPanel;
    private JaldaToRequestView busSelectionPresenter;
    private CommentView bottomTabsListener;
    private boolean preScreenPending;
    private JaldaToMenuView orderListView;
    private CrewOrderView crewOrderView;
    private WorkTypesView addressPanel;
    private AttrsListView commentListener;
    private JaldaToView addressController;
    private TransportTimeView addressesPresenter;
    private RequirementsView preOrderView;
    private float dragOffset2;
    private final ui.a_2 disposables = new ui.a_2();
    private boolean crewTypeEnabled = true;
    private boolean animationsAllowed = true;
    private boolean additionalGroupShown = false;
    private boolean bottomSeparatorShown = false;

    @Override
    public void onPageSelected(int position) {
        clearInputFocus(this);
        // Positions come from the pager adapter. A position that matches none of them changes no
        // state, but orderPanel.refreshState still runs.
        if (position == crewTypesListener.getPagerAdapter().paymentOptionsPosition) {
            FavoriteScreenState type = FavoriteScreenState.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(type);
            setDisplayingType(type);
            onPaymentOptionsTabShown();
            if (commentHolder != null) {
                // Tab indices: 0 is requirements, 1 is payment options, 2 is pre-order.
                commentHolder.setSelectedTab(1);
            }
            // On the payment options page, dragging follows PaymentManager in both directions.
            if (PaymentManager.getInstance().isMainContainerDraggable()) {
                setMainContainerDraggingState(true);
            } else {
                setMainContainerDraggingState(false);
            }
        } else if (position == crewTypesListener.getPagerAdapter().requirementsPosition) {
            // While requirementsTabLocked is set, selecting the requirements page changes nothing.
            if (!requirementsTabLocked) {
                FavoriteScreenState type = FavoriteScreenState.SELECTING_REQUIREMENTS;
                setTabsAndButtonDisplayingType(type);
                setDisplayingType(type);
                onRequirementsTabShown();
                if (commentHolder != null) {
                    commentHolder.setSelectedTab(0);
                }
                // Dragging is only switched on here. When RequirementsManager locks it, the
                // previous dragging state stays.
                if (!RequirementsManager.getInstance().isDraggingLocked()) {
                    setMainContainerDraggingState(true);
                }
            }
        } else if (position == crewTypesListener.getPagerAdapter().preOrderPosition
                && OrderFacade.getInstance().isPreOrderAvailable()) {
            // The pre-order page is handled only when OrderFacade reports pre-order as available.
            // Pre-order time never allows dragging.
            FavoriteScreenState type = FavoriteScreenState.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(type);
            setDisplayingType(type);
            if (commentHolder != null) {
                commentHolder.setSelectedTab(2);
            }
            setMainContainerDraggingState(false);
            onPreOrderTabShown();
        }
        orderPanel.refreshState();
    }

    public boolean isSelectingSuggestions() {
        // Besides the two suggestion lists, the crew type, route, stop list, requirements and
        // payment option steps also count.
        return displayingType == FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == FavoriteScreenState.SELECTING_CREW_TYPE ||
                displayingType == FavoriteScreenState.SELECTING_ROUTE ||
                displayingType == FavoriteScreenState.SHOW_STOPS_LIST ||
                displayingType == FavoriteScreenState.SELECTING_REQUIREMENTS ||
                displayingType == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS;
    }

    public void refreshCrewTypes() {
        if (crewTypesPanel == null) return;
        crewTypesPanel.setNeedToUpdateTypes(true);
        crewTypesPanel.refreshLayout();
        crewTypesPanel.scrollToRoute();
    }

    @Override
    public void onCreateOrderRequested() {
        if(orderButtonView != null){
            // The order button is disabled and any pending order is cleared before the new order
            // is created. This method does not enable the button again.
            orderButtonView.setOrderButtonStateEnabled(false);
        }
        OrderFacade.getInstance().clearPendingOrder();
        createOrderNow();
    }

    @Override
    public boolean isIdleState() {
        // PRE_SCREEN counts as idle, as does NOTHING_SELECTED.
        return displayingType == FavoriteScreenState.NOTHING_SELECTED || displayingType == FavoriteScreenState.PRE_SCREEN;
    }

    public boolean isSelectingAddress() {
        // Also true when the drag animator is at the bottom position, whatever the displaying
        // type.
        return displayingType == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS
                || displayingType == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPositionState() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    public void setBottomBarDragging(boolean isDragging) {
        // Without an order panel, the dragging flag is not recorded either.
        if (orderPanel != null) {
            bottomBarDragging = isDragging;
            orderPanel.setFooterBusy(isDragging);
        }
    }

    @Override
    public void onSelectionCleared() {

    }

    /**
     * Запоминает высоты контейнеров после их первой разметки.
     */
    public void setupLayoutListeners() {
        // Each listener removes itself on its first layout pass, so each height is recorded once.
        // updateContainerHeight runs after each of the three, using whichever offsets have been
        // recorded so far.
        crewTypesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewTypesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // measure(0, 0) passes UNSPECIFIED specs, so this is the container's natural
                // height, not its laid-out height.
                crewTypesContainer.measure(0, 0);
                lastBottomOffset = crewTypesContainer.getMeasuredHeight();
                // A result of 0 falls back to measuring the crew types panel directly, but only
                // while appSettings is enabled.
                if (lastBottomOffset == 0 && appSettings.isEnabled()) {
                    lastBottomOffset = ViewLayoutUtils.measureHeight(crewTypesPanel);
                }
                updateContainerHeight();
            }
        });
        dragContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dragContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                dragContainer.measure(0, 0);
                savedTopOffset = dragContainer.getMeasuredHeight();
                updateContainerHeight();
            }
        });
        bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                bottomContainer.measure(0, 0);
                savedBottomOffset = bottomContainer.getMeasuredHeight();
                // A bottom container that measures 0 takes the order panel's measured height
                // instead.
                if (savedBottomOffset == 0) {
                    savedBottomOffset = ViewLayoutUtils.measureHeight(orderPanel);
                }
                updateContainerHeight();
            }
        });
    }

    public boolean isSelectingSuggestedStop() {
        return displayingType == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }

    public void resetCrewTypes() {
        if (crewTypesPanel != null) {
            crewTypesPanel.showPlaceholder();
        }
    }

    public void releaseViews() {
        // Each view is released only if it was created.
        if (orderPanel != null) {
            orderPanel.disposeSubscriptions();
        }
        if (crewTypesListener != null) {
            crewTypesListener.releaseSubscriptions();
        }
        if (crewTypesPanel != null) {
            crewTypesPanel.clearSubscriptions();
        }
        disposables.e();
    }

    public boolean isSelectingAddressStep() {
        return displayingType == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                || displayingType == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * Возвращает true, если нажатие «назад» обработано меню.
     */
    public boolean handleBackPress() {
        // Handlers are tried in this order, and the first one that returns true consumes the
        // press. Several checks act when called (validateForm, validateAndSubmit,
        // requestSelection), so reordering changes which views see the press at all.
        if (displayingType == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
            // Back from a typed address returns to its suggestion list, and the listener is asked
            // to close the details.
            setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
            updateMainContainerVisibility();
            if (listener != null) {
                listener.onCloseDetails();
            }
            return true;
        } else if (displayingType == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
            updateMainContainerVisibility();
            if (listener != null) {
                listener.onCloseDetails();
            }
            return true;
        } else if (crewGroupDetailPager != null && crewGroupDetailPager.isDetailVisible()) {
            // The press is consumed whenever the detail is visible. The pager switches back to
            // group details only when prize info is shown.
            if (crewGroupDetailPager.isPrizeInfoVisible()) {
                showCrewGroupDetails();
            }
            return true;
        } else if (orderListView != null && orderListView.validateForm()) {
            return true;
        } else if (busSelectionPresenter != null && busSelectionPresenter.validateAndSubmit()) {
            return true;
        } else if (crewOrderView != null && crewOrderView.handleBack()) {
            return true;
        } else if (addressController != null && addressController.trySelectJaldaTo()) {
            return true;
        } else if (bottomTabsListener != null && bottomTabsListener.onBackPressed()) {
            return true;
        } else if (addressesPresenter != null && addressesPresenter.requestTimeSelection()) {
            return true;
        } else if (addressPanel != null && addressPanel.requestSelection()) {
            return true;
        } else if (crewTypesListener != null && crewTypesListener.consumeBack()) {
            return true;
        } else if (addressListPanel != null && addressListPanel.submitSelection()) {
            return true;
        } else if (trackListView != null && trackListView.onBackPressed()) {
            Analytics.getInstance().logNotificationOpen();
            return true;
        } else if (bottomMenuView != null && bottomMenuView.handleBackPressed()) {
            return true;
        } else if (commentView != null && commentView.onBackPressed()
                && JaldaToOrderManager.getInstance().isActive() && OrderFacade.getInstance().isCancelable()) {
            return true;
        } else if (commentListener != null && commentListener.onBackPressed()) {
            return true;
        } else if (mapController != null && mapController.refresh()) {
            return true;
        } else if (bonusHolder != null && bonusHolder.onBackPressed()) {
            return true;
        } else if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.handleBackPressed()) {
            // The transition after closing the combined addresses is animated.
            setNeedToUseAnimation(true);
            return true;
        } else if (orderDetailsView != null && orderDetailsView.handleBackPressed()) {
            return true;
        } else if (busView != null && busView.isAttachedToWindow() && busView.handleBackPressed()) {
            setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            refreshViews();
            return true;
        } else if (crewSelectionView != null && crewSelectionView.isAttachedToWindow() && crewSelectionView.isSwipeEnabled()) {
            // Leaving the stop detail clears the selected stop and returns to the state in
            // lastDisplayingType.
            RouteManager.getInstance().setSelectedStop(null);
            setDisplayingType(lastDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshViews();
            return true;
        } else if (paymentView != null && paymentView.isAttachedToWindow() && paymentView.isValid()) {
            setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
            refreshViews();
            return true;
        } else if (auctionPanel != null && auctionPanel.isAttachedToWindow() && auctionPanel.isDraggable()) {
            // With pre-order available the auction closes to the idle state; otherwise it returns
            // to lastDisplayingType.
            if (OrderFacade.getInstance().isPreOrderAvailable()) {
                setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            } else {
                setDisplayingType(lastDisplayingType);
            }
            refreshViews();
            return true;
        } else if (orderButtonView != null && orderButtonView.isAttachedToWindow() && orderButtonView.handleBackPress()) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            refreshViews();
            return true;
        } else if (preOrderView != null) {
            // clearChanges runs whenever this branch is reached, even when handleBackPress then
            // returns false.
            preOrderView.clearChanges();
            if (preOrderView.handleBackPress()) {
                return true;
            }
        }

        // False leaves the press to the caller.
        return false;
    }

    public void closeCrewTypes() {
        if (crewTypesPanel != null) {
            crewTypesPanel.hidePlaceholder();
        }
    }

    @Override
    public void setCrewTypesEnabled(boolean isEnabled) {
        // Requires crewTypesPanel to be set.
        crewTypesPanel.setSelectable(isEnabled);
    }

    @Override
    public void createOrder() {
        if (listener != null) listener.onUpdateDone();
    }

    public void onRouteStopped() {
        if (crewTypesPanel != null) {
            crewTypesPanel.refreshCostState();
        }
        setNeedToLoadRouteTransport(false);
    }

    @Override
    public void onPickupAddressChanged(String text) {
        if (listener != null) {
            listener.showMessage(text);
        }
    }

    @Override
    public void onAddressSelected(String address) {
        if (listener != null) {
            listener.showTitle(address);
        }
    }

    @Override
    public void disableScrolling() {
        // Requires crewTypesListener to be set.
        crewTypesListener.setScrollable(false);
    }

    @Override
    public void showPreScreen() {
        // The layout work runs once per pending request, and preScreenPending is cleared first.
        // animationsAllowed is turned off even when nothing was pending.
        if (preScreenPending) {
            preScreenPending = false;
            dragAnimator.setPositionState(BaseDragAnimator.Position.PRE_POSITION);
            ViewLayoutUtils.setWrapContentHeight(dragContainer);
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
            // Fades in over 150 ms only if the pre-screen is not already fully opaque.
            if (preScreenView.getAlpha() != 1) {
                preScreenView.animate().alpha(1f).setDuration(150).start();
            }
            // The order and crew type panels leave their containers while the pre-screen is shown.
            if (isViewInContainer(R.id.bottom_view_container, orderPanel)) {
                removeViewFromContainer(R.id.bottom_view_container);
            }
            if (isViewInContainer(R.id.crew_types_view_container, crewTypesPanel)) {
                removeViewFromContainer(R.id.crew_types_view_container);
            }
            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }
        animationsAllowed = false;
    }

    @Override
    public void openAuctionPrice() {
        // Does nothing when OrderFacade has no current order.
        if (OrderFacade.getInstance().getCurrentOrder() != null) {
            setTabsAndButtonDisplayingType(FavoriteScreenState.AUCTION);
            setDisplayingType(FavoriteScreenState.AUCTION);
            refreshViews();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType type) {
        // Selections are ignored while crewTypeEnabled is false.
        if (!crewTypeEnabled) return;
        if (RouteManager.getInstance().isRouteLoaded()) {
            // With a route loaded, the crew type id is used as a route id and the route opens
            // instead of crew group details. busView must be set.
            int crewTypeId = type.getCrewTypeId();
            Route route = RouteManager.getInstance().getRouteById(crewTypeId);
            busView.setCurrentRoute(route);
            setDisplayingType(FavoriteScreenState.SELECTING_ROUTE);
            setNeedToUseAnimation(true);
            refreshViews();
        } else {
            // crewGroupDetailPager must be set here.
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            refreshViews();
            Analytics.getInstance().logError();
        }
    }

    public void refreshAuctionAmount() {
        if (auctionPanel != null) {
            auctionPanel.refresh();
        }
    }

    @Override
    public void onAddPhone() {
        setDisplayingType(FavoriteScreenState.ADDING_PHONE);
        refreshViews();
    }

    @Override
    public void onStopSelected(int stopId) {
        Stop stop = RouteManager.getInstance().getStopById(stopId);
        // An unknown stop id is ignored. The stops list step opens before the stop is selected.
        if (stop != null) {
            onMenuAction(OrderStep.SHOW_STOPS_LIST);
            RouteManager.getInstance().setSelectedStop(stop);
        }
    }

    @Override
    public boolean isAddingEntrance() {
        return displayingType == FavoriteScreenState.ADDING_ENTRANCE;
    }

    public void switchToPreScreen() {
        if (listener != null) {
            listener.setTopControlsVisible(false);
            listener.setSideControlsVisible(false);
        }
        // Top and side controls are hidden first. The pre-screen content is shown only after the
        // PRE_SCREEN animation ends.
        dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN).withEndAction(() -> showPreScreenContent());
    }

    @Override
    public void onNothingSelected() {
        setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        refreshViews();
    }

    @Override
    public void onEditAllAddresses() {
        setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        refreshViews();
    }

    public void resetMenuPager() {
        if (crewTypesListener != null) {
            crewTypesListener.reset();
        }
    }

    public void resetToBusSelection() {

        if (contentContainer.getVisibility() != View.VISIBLE)
            contentContainer.setVisibility(View.VISIBLE);

        // The crew types panel is added again only when crew types are available and it is not
        // already in its container.
        if (appSettings.isCrewTypeAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesPanel)) {
            addViewToContainer(R.id.crew_types_view_container, crewTypesPanel);
        }

        dragContainer.removeAllViews();
        ViewLayoutUtils.setWrapContentHeight(dragContainer);
        // The bottom container and the order panel collapse to the normal_margin gap.
        int defaultGap = (int) getContext().getResources().getDimension(R.dimen.normal_margin);

        ViewLayoutUtils.setViewHeight(bottomContainer, defaultGap);
        ViewLayoutUtils.setViewHeight(orderPanel, defaultGap);

        // INVISIBLE keeps the order panel's space. The additional group is GONE, gets its alpha
        // back, and is fixed to its measured height.
        orderPanel.setVisibility(View.INVISIBLE);
        orderPanel.getAdditionalGroup().setVisibility(View.GONE);
        orderPanel.getAdditionalGroup().setAlpha(1f);

        orderPanel.setBottomSeparatorVisible(false);
        int orderPanelHeight = ViewLayoutUtils.measureHeight(orderPanel.getAdditionalGroup());
        ViewLayoutUtils.setViewHeight(orderPanel.getAdditionalGroup(), orderPanelHeight);

        if (appSettings.isCrewTypeAvailable()) {
            crewTypesPanel.animate().alpha(1f).setDuration(150).start();
            // Takes the larger of the measured and original heights. For example, a measured 0 and
            // an original 180 give 180.
            int crewHeight = Math.max(ViewLayoutUtils.measureHeight(crewTypesPanel), crewTypesPanel.getViewOriginalHeight());
            ViewLayoutUtils.setViewHeight(crewTypesPanel, crewHeight);
        }

        // appSettings gets BUS_SELECTED before the menu's own state changes.
        appSettings.setDisplayingType(FavoriteScreenState.BUS_SELECTED);
        mainContainer.setAlpha(0f);

        // stopCrewTypesView runs ANIMATION_DURATION (250 ms) later. crewTypesPanel must be set
        // here even when crew types are unavailable, because it is used unconditionally.
        crewTypesPanel.postDelayed(() -> stopCrewTypesView(), ANIMATION_DURATION);

        dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);

        orderPanel.refreshState();

        setDisplayingType(FavoriteScreenState.BUS_SELECTED);
        setTabsAndButtonDisplayingType(FavoriteScreenState.BUS_SELECTED);

        tabsAndButtonView.setAlpha(1f);
        orderPanel.setAlpha(1f);
        crewTypesPanel.setAlpha(1f);
        orderPanel.getBottomSeparator().setAlpha(1f);

        setMainContainerDraggingState(true);

        if (listener != null) {
            listener.onOrderReset();
        }

        // With a route loaded, wrap_content replaces the fixed heights set above.
        if (RouteManager.getInstance().isRouteLoaded()) {
            ViewLayoutUtils.setWrapContentHeight(bottomContainer);
            ViewLayoutUtils.setWrapContentHeight(crewTypesPanel);
        }

        // Flags are reset after all view updates.
        additionalGroupShown = false;
        bottomSeparatorShown = false;
        animationsAllowed = false;
    }

    public void refreshAll() {
        if (crewTypesPanel != null) {
            crewTypesPanel.setNeedToUpdateTypes(true);
            crewTypesPanel.refreshLayout();
        }

        if (orderPanel != null) {
            orderPanel.refreshOpenControls();
        }
    }

    @Override
    public void onCodeInput() {
        setDisplayingType(FavoriteScreenState.CODE_INPUT);
        refreshViews();
    }

    @Override
    public void onAuctionRequested() {
        // The auction value is applied only when acceptable. The menu returns to the idle state
        // either way.
        if (auctionPanel != null && auctionPanel.isAcceptable()) {
            onAmountChanged(auctionPanel.getValue());
        }
        setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        refreshViews();
    }

    public void resetAllViews() {
        if (comboAddressesView != null) {
            comboAddressesView.clearDrawableCache();
        }
        if (orderPanel != null) {
            orderPanel.clearIconCache();
        }
        MenuTabsBaseView tabsView = commentHolder;
        if (tabsView != null) {
            tabsView.clearIconCache();
        }
        if (crewTypesListener != null) {
            crewTypesListener.initAdapter();
        }
        CrewGroupPagerView pagerView = crewGroupDetailPager;
        if (pagerView != null) {
            pagerView.refreshAdapter();
        }
        if (commentListener != null) {
            commentListener.clearCaches();
        }
        if (addressPanel != null) {
            addressPanel.clearAdapter();
        }
        if (crewTypesPanel != null) {
            crewTypesPanel.clearCrewTypeSelection();
        }
        if (trackListView != null) {
            trackListView.clearState();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.clearCaches();
        }
    }

    public void updateMapController() {
        if (mapController != null) {
            mapController.update();
        }
    }

    @Override
    public void hideKeyboard() {
        if (listener != null) listener.hideKeyboard();
    }
}
