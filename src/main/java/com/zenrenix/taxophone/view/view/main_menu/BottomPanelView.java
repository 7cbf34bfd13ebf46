package com.zenrenix.taxophone.view.view.main_menu;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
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
import animation.AnimationQueueRunner;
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
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import app.crew.RequirementsAdapter;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import routes.RouteManager;
import app.jaldato.JaldaToView;
import touch2.TouchState;
import touch2.TouchStateFactory;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import java.util.List;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;
import jaldato.SimpleRequestView;
import app.auth.AuthManager;
import alerts.AlertDialogs;
import menutypes.AddressDisplayType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import app.payments.PaymentManager;
import location.LocationProvider;
import android.os.Handler;
import jaldato.TransportDurationView;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import app.client.ClientInfoRepository;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import config.ConfigStore;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import java.util.Queue;
import orders.AcceptingOrderListManager;
import orderdata.OrderDataHolder;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.core.content.ContextCompat;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.TouchInterceptor;
import java.util.concurrent.TimeUnit;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.view.view.main_menu.CrewOrderView;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Bottom sheet of the main screen. It hosts the order panel, the crew type panel and the step
 * views in separate containers, and listens to all of them. displayingType selects which step is
 * shown, and applyDisplayingState turns it into a screen transition.
 */
public class BottomPanelView extends OverScrollBaseView implements
        CrewOrderView.CrewOrderListener,
        MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        LifecycleMenuPage.MenuSelectOrderListener,
        MenuSelectActionView.MenuRequirementsListener,
        TransportDurationView.Listener,
        JaldaToRequestView.Listener,
        JaldaToMenuView.Listener,
        WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener,
        CrewTypesPager.PagerListener,
        MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener,
        CommentHolderView.Listener,
        MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.Listener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener,
        AttrsListView.SelectListener,
        WebMenuView.WebMenuListener,
        TransportTimeView.TimeListener,
        MapController.Listener,
        MenuBonusView.BonusListener,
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
    private PromoFragment promoFragment;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private OrderDetailsView orderDetailsView;
    private RequestAmountView requestAmountView;
    private BusSelectionView busView;
    private StopDetailView stopDetailView;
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
    private ViewGroup topViewContainer;
    private MainScreenTransitions mainTransitionListener;
    private ViewGroup bottomContainer;
    private ContentSwitcher screenHelper;
    private InterceptableFrameLayout dragContainer;
    private boolean isBlocked;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private CrewOrderView crewOrderView;
    private MenuTabsAndButtonView orderPanel;
    private MapController mapController;
    private boolean isAddressSelecting;
    private CrewTypeSelectView crewTypesPanel;
    private TransportDurationView transportDurationView;
    private CommentView jaldaToCommentView;
    private boolean draggingInProgress;
    private boolean isDragging;
    private WorkTypesView workTypesView;
    private boolean draggingEnabled;
    private boolean isDraggingEnabled;
    private RequirementsView requirementsView;
    private float dragOffset2;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final BehaviorSubject stateSubject = BehaviorSubject.create();

    private int savedOffset = -1;
    private int bottomContentHeight = -1;
    private int extraHeight = -1;

    private boolean crewTypeEnabled = true;
    private boolean animationEnabled2 = true;
    private boolean animationsAllowed = true;
    private boolean animationRunning = false;
    private boolean busSelectionPending = false;
    private boolean isAnimationEnabled2 = true;

    private boolean isLocked;

    private boolean isBonusSelecting;

    private TabLayout tabLayout;

    private boolean additionalGroupShown;

    private View separatorView;

    private AuctionAmountView auctionAmountView;

    private OrderDataHolder orderDataHolder;

    private FavoriteScreenState previousDisplayingType2;


    private boolean busesFiltered;

    private JaldaToRequestView jaldaToRequestView;

    private JaldaToMenuView jaldaToMenuView;

    private AttrsListView attrsListView;

    private JaldaToView jaldaToView;

    private TransportTimeView transportTimeView;

    /**
     * Cleared by finishAddressesEdit to make that method run once.
     */
    private boolean addressesEditOpen = true;
    private float lastTouchX;
    private WorkModePagerView workModePagerView;
    private CrewTypesPager selectOrderContainer;
    private boolean costIndeterminate;
    private TouchInterceptor baseInterceptor;
    private FavoriteScreenState savedDisplayingType;
    private ViewGroup secondaryContainer;
    private ViewGroup orderViewLayout;
    private SimpleRequestView transportDetailView;
    private TouchInterceptor.Direction dragDirection;
    private float lastTouchY;
    private boolean isAnimationEnabled = true;
    private float dragOffset;
    private LifecycleMenuPage orderOptionsView;
    private boolean isMenuInitialized;
    private View overlayView;
    private FavoriteScreenState lastDisplayingType;
    private MenuComboAddressesView searchView;
    private float currentDragY;
    private CrewTypesPager detailPager;
    private MenuSelectPreOrderView preOrderInfoView;
    private boolean openedFromMainScreenButton;
    private boolean needToOpenPreOrderView;
    private boolean lockPager;
    private boolean ignoreIndeterminateCost;
    private PreliminaryOrderView preliminaryOrderView;
    private boolean needToMeasureView;
    private CrewTypeSelectView crewsListView;
    private CrewTypeSelectView crewTypeListView;
    private boolean transitionStarted;
    private float startDragY;
    // Receives every height computed in updateContainerHeight.
    private final BehaviorSubject containerHeightSubject = BehaviorSubject.create();
    private boolean firstLayout = true;
    private boolean initialTransition = true;
    private boolean showingAnimationRunning = false;
    private boolean hidingAnimationRunning = false;
    private boolean needToLoadRouteTransport = true;
    private float lastDragOffset;
    private boolean externalUpdatePending;
    private boolean isTariffChanging;
    private boolean isUpdateSuppressed;
    private ViewGroup contentContainer;
    private TransitionCallbacks transitionCallbacks = new PanelTransitionCallbacks();
    private final AnimationQueueRunner transitionRunner = new AnimationQueueRunner();
    private ViewGroup sidePanel;
    private boolean detailsVisible;
    private boolean crewTypesVisible;
    private boolean isFirstShow = true;

    private float dragStartOffset;


    private boolean layoutPending;

    private boolean updatePending;

    private boolean resetPending;

    private boolean showPending;

    private boolean hidePending;

    private boolean scrollPending;

    private CrewTypesSwitch crewTypesSwitcher;

    private ViewGroup rootContainer;

    private boolean dragging;
    private final BehaviorSubject events = BehaviorSubject.create();


    private boolean bottomSeparatorShown;

    private ViewGroup openedDialog;

    private CrewInfoView crewInfoView;
    private FavoriteScreenState favoriteScreenState;
    private FavoriteScreenState previousBottomState;
    private FavoriteScreenState futureFavoriteScreenState;
    private ViewGroup transportMenuHolder;
    private boolean isNavigationTransitionRunning;
    private ViewGroup crewTypeViewContainer;
    private ViewGroup crewInfoViewContainer;
    private boolean isBottomLayoutReady;
    private boolean panelExpanded;
    private boolean keyboardShown;
    private boolean stateRestored;
    private boolean pendingTransition;
    private float defaultButtonsContainerWidth;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final BehaviorSubject showInfoDialogCallback = BehaviorSubject.create();
    private int minHeightPixels = -1;
    private int scrollHiddenPixels = -1;
    private int bottomViewHeightPixels = -1;
    private boolean needToUseAnimation = true;
    private boolean dragEnabled = true;
    private boolean showIndicatorEnabled = true;
    private boolean isAnimationRunning = false;
    private boolean onSwipeBackgroundDimmed = false;
    private float touchDownY;
    private CrewGroupDetailView crewGroupDetailView;
    private boolean isWaitingForResult;
    private FavoriteScreenState currentStep;
    private FavoriteScreenState previousStep;
    private FavoriteScreenState savedStep;
    private ViewGroup container;
    private float touchDownX;
    /**
     * Created with the view and never reassigned.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * All three start at -1, below any valid index.
     */
    private int pendingPage = -1;
    private int pendingTab = -1;
    private int pendingPosition = -1;
    private boolean needsInitialLayout = true;
    private float touchStartY;
    private boolean touchPassedToContent;
    private CrewTypeSelectView crewTypesMenuView;
    private boolean isWhiteBackgroundSet;
    private boolean isTransparentBackgroundSet;
    private boolean isPrizeInfoOpen;
    private boolean indicatorRequested;
    private MainScreenTransition mainScreenTransition;
    private PreScreenTransition preScreenTransition;
    private ListTransition listTransition;
    private ViewGroup topContainer;
    private MenuTransition menuTransition;
    private OrderTransition orderTransition;
    private ViewGroup headerContainer;
    private boolean isAddressTargetChanging;
    private boolean pagerDragStarted;
    private boolean dragNotified;
    private boolean contentTouchActive;
    private float touchStartX;
    private boolean dragAllowed = true;
    private boolean isExpanded = false;
    private boolean isCollapsed = false;
    private boolean isDefaultBackgroundSet = true;
    private boolean menuAnimationEnabled = true;
    // Milliseconds. It is also the delay before stopCrewTypesView after a reset to bus selection.
    private static final int ANIMATION_DURATION = 250;
    private MenuTabsAndButtonView menuTabsView;
    private boolean bottomBarDragging;
    private boolean requirementsTabLocked;
    private boolean preScreenPending;

	private float panelOffset;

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
            if (transportDurationView != null){
                transportDurationView.refresh();
            }

            if (jaldaToCommentView != null){
                jaldaToCommentView.refresh();
            }

            if (requirementsView != null){
                requirementsView.refresh();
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

        topViewContainer.setVisibility(View.VISIBLE);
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
                ScreenTransitions.showBonusView(orderInputHandler, FavoriteScreenState.CODE_INPUT, promoFragment);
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
            webMenuView.handleBackPressed();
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
        if (requestAmountView != null) {
            requestAmountView.onBackClick();
            setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
            refreshViews();
        }
    }

    private void onJaldaToBackClick(View view) {
        if (mapController != null) {
            mapController.onBackClick();
        }
    }

    // Back goes to both the promo holder and the order panel, each only if present.
    private void onHelpClick(View view) {
        if (promoFragment != null) {
            promoFragment.onBackClick();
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
    private void restoreNothingSelectedLayout() {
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
        refreshViews();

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
        refreshViews();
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
        topViewContainer.setVisibility(View.GONE);
        topViewContainer.setAlpha(0F);
        topViewContainer.setVisibility(View.VISIBLE);
    }

    private void stopCrewTypesView() {
        crewTypesPanel.refresh();
    }

    /**
     * With a created order, reset always goes to NOTHING_SELECTED; otherwise it returns to the
     * previous displaying type.
     */
    private void onResetClick(View v) {
        // The result of isDraggable() is discarded here.
        if (auctionAmountView != null && auctionAmountView.isAcceptable()) {
            auctionAmountView.isDraggable();
        }

        if (OrderFacade.getInstance().isOrderCreated()) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        } else {
            setDisplayingType(previousDisplayingType2);
        }
        refreshViews();
    }

    private void onComboAddressesClick(View v) {
        if (comboAddressesView != null) {
            comboAddressesView.refreshAddresses();
        }
    }

    /** The saved addresses and the history are read again: the favourites screen may have changed them. */
    public void refreshSavedAddresses() {
        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(true);
        }
    }

    private void onBusClick(View v) {
        if (busView != null && busView.isAttachedToWindow()) {
            busView.clearSelection();
            setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            refreshViews();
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
            cancelService.setDraftComment(jaldaToCommentView.getOrderComment());
        } else {
            OrderFacade.getInstance().setOrderComment(commentView.getOrderComment());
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
            return transportDurationView;
        }
        return jaldaToRequestView;
    }

    private CrewGroupDetailInfoPagerView getCrewGroupDetailView() {
        return crewGroupDetailPager;
    }

    private int getMainContainerHeight() {
        if (OrderFacade.getInstance().hasFullAddresses()) {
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
        if (OrderFacade.getInstance().isOrderCreated()) {
            if (previousDisplayingType2 == FavoriteScreenState.INVOICE_AMOUNT) {
                return crewTypesListener.getPagerAdapter().mainPage;
            } else if (!RequirementsManager.getInstance().isRequirementsEnabled() && !OrderFacade.getInstance().isCashPayment() &&
                    !OrderFacade.getInstance().isCardPayment()) {
                return crewTypesListener.getPagerAdapter().paymentPage;
            } else {
                return crewTypesListener.getPagerAdapter().mainPage;
            }
        } else {
            return crewTypesListener.getPagerAdapter().mainPage;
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
    public int getChildViewsHeight() {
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
        if (stopDetailView != null && stopDetailView.isAttachedToWindow()) {
            RouteManager.getInstance().setRoute(null);
            stopDetailView.reset();
            setDisplayingType(previousDisplayingType2);
            setNeedToLoadRouteTransport(false);
            refreshViews();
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
        } else if (previousDisplayingType2 == FavoriteScreenState.SELECTING_CREW_TYPE && OrderFacade.getInstance().isOrderCreated() &&
                webMenuView.isAttachedToWindow() && currentCrewType != null && currentCrewType.isPartnerType()) {
            setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
        } else if (isBonusSelecting && previousDisplayingType2 == FavoriteScreenState.PRE_SCREEN && OrderFacade.getInstance().isPreScreenAllowed()) {
            setDisplayingType(FavoriteScreenState.PRE_SCREEN);
            isBonusSelecting = false;
        } else if (previousDisplayingType2 == FavoriteScreenState.SELECTING_CREW_TYPE && currentCrewType != null && currentCrewType.isDeliveryType() &&
                RequirementsManager.getInstance().isRequirementsEnabled()) {
            // The order of these steps matters. The requirements page is selected before the step
            // is reported, then the pager is moved to the payment page and the comment holder is
            // reset to its first tab. The pager therefore ends on the payment page.
            if (OrderFacade.getInstance().isOrderCreated()) {
                crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().requirementsPage);
                setDisplayingType(FavoriteScreenState.SELECTING_REQUIREMENTS);
                onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
                crewTypesListener.setSelectedPage(crewTypesListener.getPagerAdapter().paymentPage);
                commentHolder.setSelectedTab(0);
                commentHolder.refresh();
            } else if (OrderFacade.getInstance().isCrewFlow()) {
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
            touchState.auxiliaryView = preScreenView;
            touchState.contentMain = crewTypesPanel;
            touchState.backLayout = orderPanel;
            touchState.lastEvent = lastEvent;
            touchState.withoutButtons = CrewTypeRepository.getInstance().isBusesSelected();
            return touchState;
        } else {
            touchState = TouchStateFactory.createArrivalState(displayingType);
            touchState.auxiliaryView = preScreenView;
            touchState.contentMain = crewTypesPanel;
            touchState.backLayout = orderPanel;
            touchState.lastEvent = lastEvent;
            touchState.withoutButtons = CrewTypeRepository.getInstance().isBusesSelected();
            return touchState;
        }
    }

    private void onRequirementsClosed(View v) {
        if (requirementsView != null) {
            requirementsView.handleBackPressed();
            requirementsView.clearChanges();
        }
    }

    /**
     * addressesEditOpen gates the call. The first call sets it to false, so later calls here do
     * nothing: no second debounced subscription and no second analytics event.
     */
    private void finishAddressesEdit() {
        if (addressesEditOpen) {
            addressesEditOpen = false;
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
        OrderFacade orderManager = OrderFacade.getInstance();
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
            if (jaldaToRequestView != null) { jaldaToRequestView.validateForm(); }
        } else {
            if (transportDurationView != null) { transportDurationView.validateAndSubmit(); }
        }
    }

    private void hideBottomContainer() {
        if (bottomContainer.getVisibility() == VISIBLE) {
            bottomContainer.setVisibility(GONE);
        }
    }

    private void onBackClick(View v) {
        if (jaldaToMenuView != null) {
            jaldaToMenuView.handleBack();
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
        if (jaldaToView != null) {
            jaldaToView.trySelectJaldaTo();
        }
    }

    /**
     * At most one event is logged. Requirements take priority over pre-order, and neither event is
     * logged when both checks fail.
     */
    private void logMenuOpen() {
        if (hasCrewTypeOrServices()) {
            Analytics.getInstance().logEventWithParams("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderFacade.getInstance().hasPreOrder()) {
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
        topViewContainer = findViewById(R.id.top_view_container);
        secondaryContainer = topViewContainer;
        orderViewLayout = additionalContainer;
        // The top container starts hidden.
        topViewContainer.setVisibility(View.GONE);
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

        webMenuView = new WebMenuView(context);
        webMenuView.setListener(this);

        // The pager's page selection sets the order panel's step, so the panel comes first.
        orderPanel = new MenuTabsAndButtonView(context);
        orderPanel.setListener(this);

        // Creates crewTypesListener and commentHolder ahead of the views that depend on them.
        createOrderPager();
        createCommentHolder();

        mapController = new MapController(context);
        mapController.setListener(this);

        jaldaToRequestView = new JaldaToRequestView(context);
        jaldaToRequestView.setListener(this);

        transportDurationView = new TransportDurationView(context);
        transportDurationView.setListener(this);

        jaldaToCommentView = new CommentView(context);
        jaldaToCommentView.setListener(this);

        jaldaToMenuView = new JaldaToMenuView(context);
        jaldaToMenuView.setListener(this);

        workTypesView = new WorkTypesView(context);
        workTypesView.setListener(this);

        attrsListView = new AttrsListView(context);
        attrsListView.setDisplayMode(RequirementsAdapter.DisplayMode.PARAMS);
        attrsListView.setListener(this);

        jaldaToView = new JaldaToView(context);
        jaldaToView.setListener(this);
        jaldaToView.setIndicator(tabLayout);
        jaldaToView.refresh();

        transportTimeView = new TransportTimeView(context);
        transportTimeView.setListener(this);

        addressListPanel = new MenuRequirementAdditionalView(context);
        addressListPanel.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.Mode.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        promoFragment = new PromoFragment(context);
        promoFragment.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        requestAmountView = new RequestAmountView(context);
        requestAmountView.setListener(this);
        requestAmountView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);
        auctionAmountView = new AuctionAmountView(context);
        auctionAmountView.setListener(this);
        auctionAmountView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);

        busView = new BusSelectionView(context);
        busView.setListener(this);
        busView.setIndicator(tabLayout);
        busView.refresh();

        stopDetailView = new StopDetailView(context);
        stopDetailView.setListener(this);

        orderButtonView = new CombinedOrderInfoView(context);
        orderButtonView.setListener(this);

        requirementsView = new RequirementsView(context);
        requirementsView.setListener(this);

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
        if (jaldaToCommentView != null) {
            jaldaToCommentView.onBackPressed();
        }
    }

    private void logPreOrderOpen() {
        if (OrderFacade.getInstance().hasPreOrder()) {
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
        transitionFactory = appSettings;

        orderDataHolder = new OrderDataHolder();
        orderInputHandler = new ScreenTransitions();
    }

    private void onAddressPanelClick(View v) {
        if (workTypesView != null) {
            workTypesView.requestSelection();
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
        stateSubject.onNext(totalHeight);
    }

    private void initTransitions() {
        crewHelper = new ScreenTransitions2();
        mainTransitionListener = new MainScreenTransitions();
        screenHelper = new ContentSwitcher();
    }

    private void onAttrsClick(View v) {
        if (attrsListView != null) {
            attrsListView.onBackPressed();
        }
    }

    private void createCommentHolder() {
        commentHolder = new CommentHolderView(getContext());
        commentHolder.setListener(this);
    }

    private void onTimeClick(View v) {
        if (transportTimeView != null) {
            transportTimeView.requestTimeSelection();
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
        restoreNothingSelectedLayout();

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
    // ---- Accessors of the inner transition helpers (continued) ----

    // The crews of the order, shown for simple or special transport orders.
    static CrewOrderView getOrderTypeView(BottomPanelView panel) {
        return panel.crewOrderView;
    }

    static CrewGroupDetailInfoPagerView getCrewGroupDetailView(BottomPanelView panel) {
        return panel.crewGroupDetailPager;
    }

    static BaseCustomView getCurrentScreenView(BottomPanelView panel) {
        return panel.crewGroupDetailPager;
    }

    // The row of super groups heads the crew types.
    static View getCrewTypesTitle(BottomPanelView panel) {
        return panel.crewTypesPanel.getSuperHolderView();
    }

    static void resetCrewGroupPager(BottomPanelView panel) {
        panel.resetCrewDetailPager();
    }

    static void showRequirements(BottomPanelView panel) {
        panel.crewTypesListener.setSelectedPage(panel.crewTypesListener.getPagerAdapter().requirementsPage);
    }

    static void showPaymentOptions(BottomPanelView panel) {
        panel.crewTypesListener.setSelectedPage(panel.crewTypesListener.getPagerAdapter().paymentPage);
    }

    // The trip info view comes back whole before a work mode is put on it; its Back (onCloseRequested) leaves for the
    // main screen, whose transitions bring the main container back after these pages.
    static void prepareWorkMode(BottomPanelView panel) {
        ViewLayoutUtils.restore(panel.webMenuView);
        panel.futureFavoriteScreenState = FavoriteScreenState.NOTHING_SELECTED;
    }

    // ---- Touch ----

    private TouchState toTouchState(MotionEvent event) {
        return createTouchState(event);
    }

    private void dispatchToDrag(MotionEvent event) {
        dragAnimator.handleTouchState(toTouchState(event), this);
    }

    // The sheet's content gets the event in its own coordinates.
    private void dispatchToContent(MotionEvent event) {
        View content = dragContainer.getChildAt(0);
        if (content != null) {
            MotionEvent contentEvent = MotionEvent.obtain(event);
            contentEvent.offsetLocation(-content.getLeft(), -content.getTop());
            content.dispatchTouchEvent(contentEvent);
            contentEvent.recycle();
        }
    }

    private boolean isInsideDragContainer(float rawY, float rawX) {
        int[] location = new int[2];
        dragContainer.getLocationOnScreen(location);
        return rawX >= location[0] && rawX <= location[0] + dragContainer.getWidth()
                && rawY >= location[1] && rawY <= location[1] + dragContainer.getHeight();
    }

    // A DOWN has been seen for this gesture (UP and CANCEL set the start back to -1).
    private boolean isDragStarted() {
        return touchStartY != -1.0F;
    }

    /** Mirrors canExpandUp: the sheet may still shrink towards its collapsed height. */
    private boolean canCollapseDown(boolean force) {
        ViewGroup.LayoutParams layoutParams = dragContainer.getLayoutParams();
        return (force || !isCollapsed) && dragDirection == TouchInterceptor.Direction.DOWN
                && layoutParams.height > dragAnimator.getCollapsedHeight();
    }

    // The track list may take the whole panel; other content stops under the header.
    private int getMaxSheetHeight(boolean isTrackList) {
        int header = isTrackList ? 0 : ViewLayoutUtils.measureHeight(headerContainer);
        return getHeight() - header;
    }

    // ---- Taps on the collapsed sheet: the screen of the state opens again ----

    private void openScreenFromTap() {
        expandDragAnimator();
    }

    private void onSuggestedAddressScreenClick(View view) {
        openScreenFromTap();
    }

    private void onDepartureAddressScreenClick(View view) {
        openScreenFromTap();
    }

    private void onOrderOptionsScreenClick(View view) {
        openScreenFromTap();
    }

    private void onCrewTypeScreenClick(View view) {
        openScreenFromTap();
    }

    private void onJaldaToCommentScreenClick(View view) {
        openScreenFromTap();
    }

    private void onJaldaToOptionsScreenClick(View view) {
        openScreenFromTap();
    }

    private void onAvailableJaldaToScreenClick(View view) {
        openScreenFromTap();
    }

    private void onAddingJaldaToScreenClick(View view) {
        openScreenFromTap();
    }

    private void onWorkTypeScreenClick(View view) {
        openScreenFromTap();
    }

    private void onAttrsScreenClick(View view) {
        openScreenFromTap();
    }

    private void onWorkTimeScreenClick(View view) {
        openScreenFromTap();
    }

    private void onInputScreenClick(View view) {
        openScreenFromTap();
    }

    private void onAllAddressesScreenClick(View view) {
        openScreenFromTap();
    }

    private void onOfferScreenClick(View view) {
        openScreenFromTap();
    }

    private void onCrewScreenClick(View view) {
        openScreenFromTap();
    }

    private void onCodeInputScreenClick(View view) {
        openScreenFromTap();
    }

    private void onBonusScreenClick(View view) {
        openScreenFromTap();
    }

    private void onEntranceScreenClick(View view) {
        openScreenFromTap();
    }

    private void onInvoiceAmountScreenClick(View view) {
        openScreenFromTap();
    }

    private void onAuctionScreenClick(View view) {
        openScreenFromTap();
    }

    private void onRouteScreenClick(View view) {
        openScreenFromTap();
    }

    private void onStopsListScreenClick(View view) {
        openScreenFromTap();
    }

    private void onCombinedInfoScreenClick(View view) {
        openScreenFromTap();
    }

    private void onSimpleAttrsScreenClick(View view) {
        openScreenFromTap();
    }

    // ---- Other steps ----

    // The step a closed web page leaves for (set as the page takes its work mode) is applied now.
    private void applyPendingState() {
        if (futureFavoriteScreenState != null) {
            FavoriteScreenState state = futureFavoriteScreenState;
            futureFavoriteScreenState = null;
            setDisplayingType(state);
        }
    }

    private boolean isTransitionRunning() {
        return isAnimationRunning;
    }

    private void prepareAddressSelection() {
        if (comboAddressesView != null) comboAddressesView.setExpanded(false);
    }

    private void selectArrivalAddress() {
        showArrivalAddressSelection();
    }

    // The measured sizes are dropped, so the container height is computed afresh.
    private void refreshLayoutDefault() {
        resetIndices();
        updateContainerHeight();
    }

    private void showMainView(View view) {
        showInMainContainer(view);
    }

    @Override
    public void onDurationChanged(int duration) {
        JaldaToOrderManager.getInstance().setDraftOrderDuration(duration);
    }

    // ---- Drag results, sizes and steps (continued) ----

    private int lastBottomOffset = -1;
    private int savedBottomOffset = -1;
    private int savedTopOffset = -1;

    private void onDragAnimatorCollapsed() {
        onMovedDown();
    }

    private void onDragAnimatorExpanded() {
        onMovedUp();
    }

    // The destination was tapped: once the panel is up, the arrival field takes the input.
    private void onDestinationPanelExpanded() {
        onMovedUp();
        if (comboAddressesView != null) comboAddressesView.setExpanded(true);
    }

    // The collapsed panel leaves its page for the main screen's position and state; the map search keeps its step, and
    // so does the partner page, which collapses the panel as it opens (showPartnerCrew).
    // The main screen is left with animation on, as its other ways back leave it (MainActivity.showEntranceHint),
    // so the next page opens in place of the boxes again.
    private void onPanelCollapsed() {
        onMovedDown();
        if (displayingType != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                && displayingType != FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS
                && displayingType != FavoriteScreenState.PARTNER) {
            dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            updateMainContainerVisibility();
            setNeedToUseAnimation(true);
        }
    }

    private void resetScreenState() {
        transitionRunner.reset();
        isAnimationRunning = false;
    }

    private void resetPanelState() {
        resetLayout(this);
    }

    private void updateCrewTypesState() {
        if (crewTypesPanel != null) crewTypesPanel.refreshLists();
    }

    private boolean isBottomViewVisible() {
        return appSettings == null || appSettings.isBottomViewRequired();
    }

    private void measureMainContainer() {
        dragContainer.measure(0, 0);
        savedOffset = dragContainer.getMeasuredHeight();
    }

    private void updateMainContainerHeight() {
        updateContainerHeight();
    }

    // Nothing is left to choose step by step: the menu goes back to its main screen.
    private void completeOrderOptions() {
        onNothingSelected();
    }

    private void applyCrewSelection(CrewInfo crew) {
        selectCrew(crew);
    }

    private void cancelViewAnimations() {
        ViewLayoutUtils.cancelAnimation(dragContainer);
        ViewLayoutUtils.cancelAnimation(orderPanel);
        ViewLayoutUtils.cancelAnimation(crewTypesPanel);
    }

    private void updateDragState() {
        setMainContainerDraggingState(dragEnabled);
    }

    private void scheduleRefresh() {
        refreshViews();
    }

    static void resetSelectionState(BottomPanelView panel) {
        panel.resetSelectionState();
    }

    private void resetPanelLayout() {
        resetPanelLayout(this);
    }

    private CombinedOrderInfoView getDialogHost() {
        return orderButtonView;
    }

    private void onOrderStepChanged(OrderStep step) {
        onRequestSelected(step);
    }

    private void onMenuAction(OrderStep step) {
        onRequestSelected(step);
    }

    private void updateMenuState() {
        updateContainerHeight();
    }

    private void onPaymentOptionsTabShown() {
        Analytics.getInstance().onPaymentOptionsOpened();
    }

    private void onRequirementsTabShown() {
        Analytics.getInstance().logEventWithParams("on_requirements_open", new Bundle());
    }

    private void onPreOrderTabShown() {
        logPreOrderOpen();
    }

    private void createOrderNow() {
        createOrder();
    }

    // The pre-screen's content comes in once the panel has reached the pre-screen position.
    private void showPreScreenContent() {
        preScreenPending = true;
        showPreScreen();
    }

    // ---- Setup and layout helpers ----

    private int getMenuHeight() {
        return getChildViewsHeight();
    }

    // Once the addresses have been edited, the menu goes back to its main state after a pause.
    private void subscribeDebouncedAction() {
        disposables.add(Completable.timer(ANIMATION_DURATION, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                    refreshViews();
                }, ErrorLogger.getInstance()::logError));
    }

    // The order panel in the bottom container, the crew types in theirs when there are any.
    private void setupBottomPanels() {
        showInContainer(R.id.bottom_view_container, orderPanel);
        if (CrewTypeRepository.getInstance().hasCrewTypes()) {
            showInContainer(R.id.crew_types_view_container, crewTypesPanel);
        }
    }

    private void setupMenuHelpers() {
        specialTransitions = new MenuTransitions();
    }

    private void applyHeight(int height, View view) {
        applyMeasuredHeight(this, height, view);
    }

    private boolean isContainerVisible(int containerId, View view) {
        return isViewInContainer(containerId, view) && view.getVisibility() == VISIBLE;
    }

    private void hideContainer(int containerId) {
        View container = findViewById(containerId);
        if (container != null) container.setVisibility(GONE);
    }

    private void handleSwipeDirection(TouchInterceptor.Direction direction) {
        dragDirection = direction;
    }

    // In back mode the order panel's height counts with the main container's.
    private int computeContainerHeight(boolean isBackMode) {
        int height = getMainContainerHeight();
        return isBackMode ? height + ViewLayoutUtils.measureHeight(orderPanel) : height;
    }

    // The collapse is over before the caller's listener runs.
    private AnimationCallbacks.EndListener wrapEndListener(AnimationCallbacks.EndListener endListener) {
        return () -> {
            isAnimationRunning = false;
            if (endListener != null) endListener.onFinished();
        };
    }

    private void refreshDisplayState() {
        applyDisplayingState();
    }

    private void finishEditing() {
        finishAddressesEdit();
    }

    private void restoreMainScreenState() {
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        refreshViews();
    }

    private void prepareContainer(int containerId) {
        View container = findViewById(containerId);
        if (container != null) container.setVisibility(VISIBLE);
    }

    // The views made transparent before the expand animation come back.
    private void onMainContainerExpanded() {
        View mainView = dragContainer.getChildAt(0);
        if (mainView != null) mainView.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
        orderPanel.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    private void onMainScreenShown() {
        setIndicatorVisibility(VISIBLE);
        if (listener != null) listener.onMenuUpdated();
    }

    private void resetCrewSelection() {
        OrderFacade.getInstance().clearSelectedCrew();
    }

    private void resetOrderViews() {
        if (orderPanel != null) orderPanel.resetOrderPanel();
        if (phoneToDialView != null) phoneToDialView.reset();
    }

    private void addToContainer(int containerId, View view) {
        addViewToContainer(containerId, view);
    }

    private void restoreMenuTabs() {
        if (crewTypesListener != null) crewTypesListener.restoreTabs();
    }

    private void restoreMenuPanels() {
        showInContainer(R.id.bottom_view_container, orderPanel);
        orderPanel.setVisibility(VISIBLE);
        orderPanel.setAlpha(1f);
    }

    private void updateCrewSelection(boolean needToAddEmptyTypes) {
        if (crewTypesPanel != null) {
            crewTypesPanel.setNeedToUpdateTypes(needToAddEmptyTypes);
            crewTypesPanel.refreshLists();
        }
    }

    // The pager's pages (and so its page indices) are built before anything asks for them.
    private void setupPagerAdapter() {
        crewTypesListener.initAdapter();
    }

    private void createOrderPager() {
        crewTypesListener = new CrewTypesPager(getContext());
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

    private void showAddressEditor() {
        setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        // This reads savedDisplayingType, not displayingType, so calling setDisplayingType on the
        // line above does not change the result. Animation is used only when the editor opens from
        // SELECTING_ARRIVAL_ADDRESS.
        setNeedToUseAnimation(savedDisplayingType == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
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
        baseInterceptor = new TouchInterceptor(getContext()) {
            @Override
            public void onDirectionChanged(TouchInterceptor.Direction direction) {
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
    private void setSelectedAddressType(FavoriteScreenState displayingType) {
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
    private void setTabsAndButtonDisplayingType(FavoriteScreenState displayingType) {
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
        FavoriteScreenState nothingSelected = FavoriteScreenState.NOTHING_SELECTED;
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
            setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        } else {
            if (savedDisplayingType == FavoriteScreenState.PRE_SCREEN) {
                setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
            } else
                setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        }
    }

    private boolean isDraggingDownAllowed(boolean isBackMode) {
        int minTarget = dragAnimator.getCollapsedHeight();
        ViewGroup.LayoutParams lp = dragContainer.getLayoutParams();
        // A downward drag needs all three conditions: the last detected direction is DOWN, the
        // container is taller than the collapsed height, and no bus selection is pending. In back
        // mode the pending bus selection does not block it.
        return (isBackMode || !busSelectionPending) &&
                dragDirection == TouchInterceptor.Direction.DOWN && lp.height > minTarget;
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
        TouchInterceptor.Direction dragDirection = this.dragDirection;
        return dragDirection != null && dragDirection != TouchInterceptor.Direction.NOT_DETECTED;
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
        if (displayingType == FavoriteScreenState.PRE_SCREEN) {
            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void tagView(int tag, View view) {
        if (view != null) view.setTag(tag);
    }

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
        return (OrderFacade.getInstance().isOrderAvailable() && displayingType == FavoriteScreenState.NOTHING_SELECTED);
    }

    public void activateAvailableTransport() {
        if (JaldaToOrderManager.getInstance().isActive()) {
            // The guard skips the refresh when this step is already shown.
            if (displayingType != FavoriteScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(FavoriteScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshViews();
            }
        }
    }

    @Override
    public void onBack() {
        if (listener != null) listener.onBack();
        onNothingSelected();
    }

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


    public void onShowStops() {
        if (listener != null) listener.showStops();
    }

    public boolean isPreScreenOrder() {
        return OrderFacade.getInstance().isOrderAvailable() && displayingType == FavoriteScreenState.PRE_SCREEN;
    }

    public void onCrewTypesReset() {
        if (crewGroupDetailPager != null) crewGroupDetailPager.setInPrizeChangeInfoState(false);
        if (orderPanel != null) orderPanel.refreshState();
        if (displayingType == FavoriteScreenState.SELECTING_CREW_TYPE) {
            setIndicatorVisibility(View.VISIBLE);
        }
        if (crewGroupDetailPager != null) crewGroupDetailPager.enablePaging();
    }

    public void onCrewTypeSelected() {
        CrewType selectedCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (selectedCrewType != null) {
            // A bus crew type moves both the tabs and this view to BUS_SELECTED and turns off
            // route transport loading. Any other type resets both to NOTHING_SELECTED. A null crew
            // type leaves the displaying type unchanged.
            if (selectedCrewType.isBusType()) {
                setNeedToLoadRouteTransport(false);
                if (orderPanel != null) orderPanel.setDisplayingType(OrderStep.BUS_SELECTED);
                setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            } else {
                if (orderPanel != null) orderPanel.setDisplayingType(OrderStep.NOTHING_SELECTED);
                setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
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
                            .show(AlertDialogs.AlertDialogBuilder.generateTag());
                }
            }
        }
    }

    @Override
    public void onDone() {
        finishEditing();
    }

    public void setCostLoading(boolean costIndeterminate) {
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

    /**
     * Returns true only when the form is complete. Otherwise it shows the first missing field's
     * message in the cancel dialog and returns false. Paged mode asks transportDurationView; other
     * modes ask jaldaToRequestView.
     */
    @Override
    public boolean isJaldaToActive() {
        int errorMessageId = -1;
        if (JaldaToOrderManager.getInstance().isPagedMode()) {
            errorMessageId = transportDurationView.findIncompletePage();
        } else {
            errorMessageId = jaldaToRequestView.findIncompletePage();
        }
        // -1 means there is no message to show
        if (errorMessageId != -1) {
            showCancelDialog(errorMessageId);
        }
        return errorMessageId == -1;
    }

    public void resetCrewDetailPager() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.refresh();
        }
    }

    public void enableScrolling() {
        crewTypesListener.setScrollable(true);
    }

    public void clearPaymentsTab() {
        if (requestAmountView != null) {
            requestAmountView.clear();
        }
    }

    public void refreshCrewTypes2() {
        if (crewTypesPanel != null) crewTypesPanel.reloadCrewTypes();
    }

    public void setTabPage(int pageNumber) {
        if (transportDurationView != null) transportDurationView.setCurrentPage(pageNumber);
    }

    @Override
    public void onDisplayTypeSwapped() {
        if (listener != null) listener.onDisplayTypeSwapped();
    }

    @Override
    public void onSearchQueryChanged(RoutePointFocus arg0, String arg1) {
        if (listener != null) listener.onSearchQueryChanged(arg0, arg1);
    }

    public void showStopAddressSelection() {
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews();
        if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        if (listener != null) listener.onStopAddressSelectionShown();
        // The tabs take an OrderStep, not the panel's FavoriteScreenState.
        orderPanel.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        orderPanel.refresh();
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
        orderPanel.resetOrderPanel();
    }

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
        if (crewTypesPanel != null) crewTypesPanel.resetList();
    }

    /**
     * isBlocked is set by onReturnToTrack and onAddFromTrack. In that case the main container is
     * shown with its first child and the tabs faded to alpha 0, then expanded. Otherwise the
     * container is hidden and the panel returns to the main screen.
     */
    public void updateMainContainerVisibility() {
        if (isBlocked) {
            topViewContainer.setVisibility(VISIBLE);
            View mainView = dragContainer.getChildAt(0);
            if (mainView != null) mainView.setAlpha(0f);
            orderPanel.setAlpha(0f);
            prepareContainer(R.id.main_view_container);
            dragAnimator.setTargetState(BaseDragAnimator.State.EXPANDED).animateCurrentState(this::onMainContainerExpanded);
        } else {
            topViewContainer.setVisibility(GONE);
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
                ViewLayoutUtils.setWrapContentHeight(crewTypesPanel);
            }
            refreshViews();
            // The additional group is resized only after the refresh, and only when options exist
            // and the group is visible.
            if (OrderFacade.getInstance().hasAdditionalOptions() && OrderFacade.getInstance().isAdditionalGroupVisible()) {
                ViewLayoutUtils.setWrapContentHeight(orderPanel.getAdditionalGroup());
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
        refreshViews();
        if (listener != null) listener.onArrivalAddressSelectionShown();
    }

    public void clearSelectedCrew() {
        resetCrewSelection();
        setNeedToUseAnimation(true);
        refreshViews();
        // The order's selected crew is cleared only when an order exists.
        if (OrderFacade.getInstance().getOrder() != null) OrderFacade.getInstance().getOrder().setSelectedCrew(null);
        if (listener != null) listener.onSelectedCrewCleared();
    }

    @Override
    public void onAmountChanged(double amount) {
        if (orderPanel != null && orderPanel.isAttachedToWindow()) {
            // Only an amount above zero enables the footer button; zero or a negative amount
            // disables it. Nothing changes while the tabs view is detached.
            orderPanel.setFooterButtonState(amount > 0.0);
        }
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
            refreshViews();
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
        if (orderPanel != null) orderPanel.setOrderButtonEnabled(false);
        if (listener != null) listener.onJaldaToCancelled();
    }

    public void startAddingEntrance() {
        
        // Repeat calls while already adding an entrance do nothing.
        if (displayingType != FavoriteScreenState.ADDING_ENTRANCE) {
            setNeedToUseAnimation(true);
            setDisplayingType(FavoriteScreenState.ADDING_ENTRANCE);
            setTabsAndButtonDisplayingType(FavoriteScreenState.ADDING_ENTRANCE);
            refreshViews();
            if (listener != null) {
                listener.onAddingEntranceStarted();
            }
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
        if (orderPanel != null) orderPanel.updateTabs();
        if (crewTypesPanel != null) crewTypesPanel.refresh();
        if (orderPanel != null) orderPanel.updateFooter();
        if (crewTypesPanel != null) crewTypesPanel.updateSelection();
    }

    public void onCrewTypeChanged(CrewType crewType) {
        crewTypesPanel.setNeedToUpdateTypes(true);
        // In the bus state the panel falls back to NOTHING_SELECTED. The list is refreshed before
        // the crew type is selected.
        if (displayingType == FavoriteScreenState.BUS_SELECTED) {
            setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            crewTypesPanel.refresh();
            crewTypesPanel.selectCrewType(crewType);
            refreshViews();
        } else {
            if (crewTypesPanel != null && crewType != null) {
                crewTypesPanel.selectCrewType(crewType);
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
            refreshViews();
            isBonusSelecting = true;
        }
    }

    public void startEditingAllAddress() {
        setDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
        refreshViews();
    }

    public void animateTransition(View view, View dragView, View dragHeader, View[] allItems, int dragContainerPadding, int offset, PropertyAnimator.EndListener listener) {
        // When there is no listener or the last state was BUS_SELECTED, nothing is animated and
        // the end listener is never called.
        if (this.listener == null || lastDisplayingType == FavoriteScreenState.BUS_SELECTED) {
            return;
        }
        // Both crew views are set back to wrap-content height before they are handed to the
        // listener for the transition.
        ViewLayoutUtils.setWrapContentHeight(crewTypesContainer);
        ViewLayoutUtils.setWrapContentHeight(crewTypesPanel);
        this.listener.animateTransition(view, dragView, dragHeader, allItems, crewTypesPanel, crewTypesContainer, dragContainerPadding, offset, listener);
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
        if (crewTypesPanel != null) {
            crewTypesPanel.refresh();
            crewTypesPanel.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.refresh();
        }
        if (orderPanel != null) {
            ViewLayoutUtils.setWrapContentHeight(orderPanel);
            orderPanel.setTag(null);
        }
        if (additionalContainer != null) {
            ViewLayoutUtils.setWrapContentHeight(additionalContainer);
        }
        // With additional options but the setting turned off, neither the group nor the separator
        // changes.
        if (oFacade.hasAdditionalOptions()) {
            if (appSettings.isAdditionalGroupEnabled()) {
                orderPanel.getAdditionalGroup().setVisibility(VISIBLE);
                orderPanel.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            orderPanel.getBottomSeparator().setVisibility(VISIBLE);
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
            crewTypesPanel = new CrewTypeSelectView(getContext());
            crewTypesPanel.setListener(this);
            crewTypesPanel.refresh();
            addToContainer(R.id.crew_types_view_container, crewTypesPanel);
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
        refreshViews();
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
        refreshViews();
    }

    @Override
    public void onEditingFinished() {
        FavoriteActivity.start(getContext());
    }

    public void onAnimationProgress(boolean isOpening) {
    }

    public void clearStopsAndRequirements() {
        OrderFacade.getInstance().setSelectedRequirements(null);
        OrderFacade.getInstance().setSelectedAttributes(null);
        showOrderStep(OrderStep.SELECTING_REQUIREMENTS);
    }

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
        orderPanel.setFooterButtonState(!isValid);
    }

    @Override
    public void showDepartureAddressSelection() {
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshViews();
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
        if (orderPanel != null) orderPanel.refresh();
    }

    public void refreshDbPanel() {
        if (orderOptionsView != null) orderOptionsView.refresh();
    }

    public void onPreOrderTimeSelected() {
        // Does nothing unless tariff selection is on and the pager exists. A second call while
        // already in the pre-order state returns to NOTHING_SELECTED. Otherwise the pager jumps to
        // the pre-order page and dragging is turned off, without a refreshViews2 call.
        if (OrderFacade.getInstance().isTariffSelectionEnabled() && crewTypesListener != null) {
            if (displayingType == FavoriteScreenState.SELECTING_PRE_ORDER_TIME) {
                setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                refreshViews();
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
            refreshViews();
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

    public void clearJaldaToSelection() {
        transportTimeView.saveTimes();
    }

    public void refreshLayout() {
        resetIndices();
        refreshLayoutDefault();
    }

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
        if (orderPanel != null) orderPanel.setOrderButtonEnabled(enabled);
        // The order button view is updated only while it is attached to a window.
        if (orderButtonView != null && orderButtonView.isAttachedToWindow()) {
            orderButtonView.setOrderButtonStateEnabled(enabled);
        }
    }

    public void resetPaymentsState() {
        if (crewTypesListener != null) crewTypesListener.resetState();
    }

    public void refreshScreen() {
        JaldaToOrderManager mgr = JaldaToOrderManager.getInstance();
        CrewTypeRepository main = CrewTypeRepository.getInstance();
        resetScreenState();
        resetPanelState();
        if (orderPanel != null) {
            orderPanel.setUseAnimation(true);
            orderPanel.setLockRequestPreliminaryCost(true);
            orderPanel.refreshViews();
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
                if (orderPanel != null) {
                    orderPanel.setUseAnimation(true);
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
        if (crewTypesPanel != null) {
            // The crew types update runs 350 ms later, so it sees the state left at the end of
            // this refresh.
            crewTypesPanel.postDelayed(() -> updateCrewTypesState(), 350L);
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
        crewTypesPanel.setNeedToUpdateTypes(true);
        if (displayingType == FavoriteScreenState.BUS_SELECTED) {
            crewTypesPanel.refreshViews();
            crewTypesPanel.selectCrewType(crewType);
        }

        if (crewTypesPanel != null) {
            crewTypesPanel.selectJaldaTo();
        }
    }

    public void onDataChanged() {
        applyPendingState();
        refreshViews();
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    public void refreshWebMenu() {
        if (webMenuView != null) {
            webMenuView.reload();
        }
    }

    public void collapsePanel() {
        dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).withEndAction(() -> onPanelCollapsed());
    }

    // Publishes the height the bottom panel should take for the current displaying type.
    public void updateContainerHeight() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        boolean jaldaToSelected = JaldaToOrderManager.getInstance().isJaldaToSelected();
        boolean stepByStepMode = OrderFacade.getInstance().isStepByStepMode();
        if (displayingType == FavoriteScreenState.PRE_SCREEN) {
            // In the pre-screen state nothing is published until savedOffset has been measured.
            if (savedOffset != -1) {
                int marginToBeAdded = 0;
                if (stepByStepMode) {
                    // In step-by-step mode the corner margin is reduced by the pre-screen
                    // correction. For example, a radius of 16 and a correction of 8 add 8 to
                    // savedOffset.
                    marginToBeAdded = cornerRadius - (int) getResources().getDimension(R.dimen.pre_screen_height_correction);
                } else {
                    marginToBeAdded = cornerRadius;
                }
                containerHeightSubject.onNext(savedOffset + marginToBeAdded);
            }
        } else {
            if (displayingType == FavoriteScreenState.BUS_SELECTED && !jaldaToSelected) {
                int crewTypesMaxHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
                int indentation = (int) getResources().getDimension(R.dimen.extra_medium_margin);
                // The bus step uses a fixed approximate crew types height, not a measured one, so
                // it does not depend on savedOffset. It applies only when special transport is not
                // selected.
                containerHeightSubject.onNext(crewTypesMaxHeight + cornerRadius + indentation);
            } else {
                if (CrewTypeRepository.getInstance().isExtraHeightMode()) {
                    int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                    // In extra height mode only extraHeight plus the corner radius and the bottom
                    // margin count; savedOffset and bottomContentHeight are ignored.
                    containerHeightSubject.onNext(extraHeight + cornerRadius + bottomMargin);
                } else {
                    // Nothing is published until savedOffset and bottomContentHeight have been
                    // measured (-1 means not yet). When the settings declare an extra view,
                    // extraHeight must also be measured. Otherwise the last published height stays
                    // in effect.
                    if (savedOffset != -1 && bottomContentHeight != -1 && (displayingType == FavoriteScreenState.NOTHING_SELECTED || displayingType == FavoriteScreenState.PRE_SCREEN) && (!appSettings.hasExtraView() || extraHeight != -1)) {
                        int systemButtonsCorrection = ((jaldaToSelected || stepByStepMode) ? orderPanel.getButtonsViewHeight() : 0);
                        // Worked example: savedOffset 400, bottomContentHeight 120, buttons 56
                        // (special transport or step-by-step), extraHeight 80, corner radius 16
                        // gives 400 + 120 - 56 + 80 + 16 = 560. Without special transport or
                        // step-by-step mode the button height is not subtracted.
                        int height = savedOffset + bottomContentHeight - systemButtonsCorrection + extraHeight + cornerRadius;
                        containerHeightSubject.onNext(height);
                    }
                }
            }
        }
    }

    public void notifyListenerDataLoaded() {
        if (listener != null) {
            listener.onDataLoaded();
        }
    }

    public void resetToNothingSelected() {
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        refreshViews();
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
    public void refreshViews() {
        // Before initialization this does nothing.
        if (isInitialized()) {
            if (orderPanel != null) {
                orderPanel.updateButtons(true);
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
            if (crewTypesPanel != null) {
                crewTypesPanel.refreshTypes();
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
                orderPanel.openNextPage();
            } else if (PaymentManager.getInstance().hasPaymentOptions()) {
                openStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
                orderPanel.openNextPage();
            } else if (OrderFacade.getInstance().isPreOrderAvailable()) {
                openStep(OrderStep.SELECTING_PRE_ORDER_TIME);
                orderPanel.openNextPage();
            } else {
                completeOrderOptions();
            }
        }
    }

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
        stopDetailView.setRoute(item);
    }

    @Override
    public void notifyPreOrderReady() {
        if (listener != null) {
            listener.onPreOrderReady(orderPanel);
        }
    }

    @Override
    public void onDragStarted() {
        transitionStarted = true;
        cancelViewAnimations();
        // Starting a drag from the bottom, main or no position switches the combo addresses back
        // to departure.
        if (dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION
                || dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION || dragAnimator.getPosition() == BaseDragAnimator.Position.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    public void setBonusCount(int bonusCount) {
        if (listener != null) {
            listener.onBonusCountChanged(bonusCount);
        }
    }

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
        if (orderPanel != null) {
            orderPanel.refreshViews();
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
        if (orderPanel != null) {
            orderPanel.setFooterButtonState(enabled);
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
                orderPanel.getAdditionalGroup().setVisibility(View.GONE);
                // The combo addresses view returns the tabs to NOTHING_SELECTED. Any other view
                // puts them into editing mode with dragging disabled.
                if (newView instanceof MenuComboAddressesView) {
                    resetContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(FavoriteScreenState.EDITING_ALL_ADDRESS);
                    orderPanel.setEditingMode(true);
                    setMainContainerDraggingState(false);
                }
                orderPanel.refreshViews();
                crewTypesPanel.setAlpha(1F);
                orderPanel.setAlpha(1F);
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
                orderPanel.animate().alpha(1F).setDuration(150).start();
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
                        ViewLayoutUtils.setWrapContentHeight(orderPanel.getAdditionalGroup());
                        orderPanel.getAdditionalGroup().setVisibility(View.VISIBLE);
                        orderPanel.getAdditionalGroup().animate().alpha(1F).setDuration(150).start();
                    }
                    if (orderPanel.getAlpha() < 1F) {
                        orderPanel.animate().alpha(1F).setDuration(150).start();
                    }
                } else {
                    mainContainer.animate().alpha(1F).setDuration(150).start();
                    View content = dragContainer.getChildAt(0);
                    if (content != null && content.getAlpha() < 1F) {
                        content.animate().alpha(1F).setDuration(150).start();
                    }
                    if (orderPanel.getAlpha() < 1F) {
                        orderPanel.animate().alpha(1F).setDuration(150).start();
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
                mainContainer.setOnClickListener(getScreenClickListener(this.displayingType));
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
        if (crewTypesPanel != null) {
            // The crew types show an indeterminate cost only when it is not being ignored. The
            // cost progress in the tabs follows the state either way.
            crewTypesPanel.setIndeterminateCostState(!ignoreIndeterminateCost && state);
        }
        if (orderPanel != null) {
            if (state) {
                orderPanel.showCostProgress();
            } else {
                orderPanel.hideCostProgress();
            }
        }
    }

    public void setIndicatorVisibility(final int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }


    /** The host's callbacks, for the panel's inner helpers; null until setListener. */
    public static OrderMenuCallbacks getOrderMenuCallbacks(BottomPanelView panel) {
        return panel.listener;
    }

    // Field reads for the inner transition helpers.
    static MenuTabsAndButtonView getBottomView(BottomPanelView panel) {
        return panel.orderPanel;
    }
    static FavoriteScreenState getPreviousState(BottomPanelView panel) {
        return panel.previousDisplayingType;
    }
    static MainMenuDragAnimator getDragAnimator(BottomPanelView panel) {
        return panel.dragAnimator;
    }
    static CrewTypeSelectView getCrewTypeMenu(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    static WebMenuView getTripInfoView(BottomPanelView panel) {
        return panel.webMenuView;
    }
    static InterceptableFrameLayout getMainViewContainer(BottomPanelView panel) {
        return panel.dragContainer;
    }
    static TransitionCallbacks getTransitionCallbacks(BottomPanelView panel) {
        return panel.transitionCallbacks;
    }
    static OrderMenuCallbacks getOrderCallbacks(BottomPanelView panel) {
        return panel.listener;
    }
    static ViewGroup getCrewTypesContainer(BottomPanelView panel) {
        return panel.crewTypesContainer;
    }
    static AppSettings getAppSettings(BottomPanelView panel) {
        return panel.appSettings;
    }
    static CrewOrderView getCrewOrderView(BottomPanelView panel) {
        return panel.crewOrderView;
    }
    static MenuTrackListView getTrackListView(BottomPanelView panel) {
        return panel.trackListView;
    }
    static PromoFragment getPromoFragment(BottomPanelView panel) {
        return panel.promoFragment;
    }
    static MenuBonusView getBonusView(BottomPanelView panel) {
        return panel.bonusView;
    }
    static CommentHolderView getCommentHolder(BottomPanelView panel) {
        return panel.commentHolder;
    }
    static OrderDetailsView getOrderDetailsView(BottomPanelView panel) {
        return panel.orderDetailsView;
    }
    static AuctionAmountView getAuctionAmountView(BottomPanelView panel) {
        return panel.auctionAmountView;
    }
    // The stops of the route are listed by the stop detail view.
    static StopDetailView getStopsListView(BottomPanelView panel) {
        return panel.stopDetailView;
    }
    static TabLayout getTabLayout(BottomPanelView panel) {
        return panel.tabLayout;
    }
    static InterceptableFrameLayout getDragContainer(BottomPanelView panel) {
        return panel.dragContainer;
    }
    static CrewGroupDetailInfoPagerView getCrewGroupDetailPager(BottomPanelView panel) {
        return panel.crewGroupDetailPager;
    }
    static MenuPreScreenView getPreScreenView(BottomPanelView panel) {
        return panel.preScreenView;
    }
    static ViewGroup getMainContainer(BottomPanelView panel) {
        return panel.mainContainer;
    }
    static boolean isLocked(BottomPanelView panel) {
        return panel.isLocked;
    }
    static CrewTypeSelectView getCrewTypesView(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    static InterceptableFrameLayout getDragTargetView(BottomPanelView panel) {
        return panel.dragContainer;
    }
    static ContentSwitcher getContentSwitcher(BottomPanelView panel) {
        return panel.screenHelper;
    }
    static InterceptableFrameLayout getInterceptFrame(BottomPanelView panel) {
        return panel.dragContainer;
    }
    static ViewGroup getTypesContainer(BottomPanelView panel) {
        return panel.crewTypesContainer;
    }
    static void setCurrentStep(BottomPanelView panel, FavoriteScreenState step) {
        panel.currentStep = step;
    }
    static MenuComboAddressesView getAddressesView(BottomPanelView panel) {
        return panel.comboAddressesView;
    }
    static CrewTypesPager getPagerView(BottomPanelView panel) {
        return panel.crewTypesListener;
    }
    static AppSettings getSettings(BottomPanelView panel) {
        return panel.appSettings;
    }
    static AppSettings getSettings2(BottomPanelView panel) {
        return panel.appSettings;
    }
    static AppSettings getScreenAnimator(BottomPanelView panel) {
        return panel.appSettings;
    }
    static AppSettings getStateHelper(BottomPanelView panel) {
        return panel.appSettings;
    }
    static TransitionCallbacks getTransitionFactory(BottomPanelView panel) {
        return panel.transitionCallbacks;
    }
    static AnimationQueueRunner getTransitionRunner(BottomPanelView panel) {
        return panel.transitionRunner;
    }
    static AnimationQueueRunner getTransitionPlayer(BottomPanelView panel) {
        return panel.transitionRunner;
    }
    static ViewGroup getSideContainer(BottomPanelView panel) {
        return panel.additionalContainer;
    }
    static ViewGroup getTopContainer(BottomPanelView panel) {
        return panel.topViewContainer;
    }
    static CrewTypeSelectView getCrewSection(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    static CrewTypesSwitch getCrewTypesSwitch(BottomPanelView panel) {
        return panel.crewTypesSwitcher;
    }
    static ListTransitionCallbacks getListTransitionCallbacks(BottomPanelView panel) {
        return panel.transitionCallbacks;
    }
    // Calls of the panel's own steps from the inner transition helpers.
    static void runShowMainContainer(BottomPanelView panel) {
        panel.showMainContainer();
    }
    private void runShowMainContainer() {
        showMainContainer();
    }
    static void runAnimateButtons(BottomPanelView panel) {
        panel.animateOrderButtons();
    }
    private void runAnimateButtons() {
        animateOrderButtons();
    }
    static void runShowSeparator(BottomPanelView panel) {
        panel.showSeparator();
    }
    static void hideSeparators(BottomPanelView panel) {
        panel.hideSeparator();
    }
    static void setWaitingForResult(BottomPanelView panel, boolean waiting) {
        panel.isWaitingForResult = waiting;
    }
    // The queue builder of the menu transitions (the panel's AppSettings).
    private AppSettings transitionFactory;

    private boolean isPanelAnimationOn() {
        return needToUseAnimation && animationsAllowed;
    }

    private void showContent(int containerId, View view) {
        showInContainer(containerId, view);
    }

    // From here the ends of the panel's transitions are reported to the panel.
    static void setTransitionListener(BottomPanelView panel) {
        panel.transitionCallbacks = panel.new PanelTransitionCallbacks();
    }

    static void attachListener(BottomPanelView panel) {
        setTransitionListener(panel);
    }

    static CombinedOrderInfoView getDialogHost(BottomPanelView panel) {
        return panel.orderButtonView;
    }
    static CrewTypeSelectView getDetailView(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    static CrewTypeSelectView getCrewSelectionPanel(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    // The route screen: the crew type panel keeps the route its types were costed for.
    static CrewTypeSelectView getDataProvider(BottomPanelView panel) {
        return panel.crewTypesPanel;
    }
    static StopDetailView getStopDetailView(BottomPanelView panel) {
        return panel.stopDetailView;
    }
    static MenuRequirementAdditionalView getPreOrderView(BottomPanelView panel) {
        return panel.addressListPanel;
    }
    static MenuComboAddressesView getMainScreenView(BottomPanelView panel) {
        return panel.comboAddressesView;
    }
    // The entrance step's content (the order details), as the menu transitions' twin of this step checks.
    static OrderDetailsView getMainScreenContent(BottomPanelView panel) {
        return panel.orderDetailsView;
    }
    static ViewGroup getHeaderView(BottomPanelView panel) {
        return panel.headerContainer;
    }
    static ViewGroup getContentContainer(BottomPanelView panel) {
        return panel.contentContainer;
    }
    static InterceptableFrameLayout getInterceptableLayout(BottomPanelView panel) {
        return panel.dragContainer;
    }
    static AuctionAmountView getAuctionView(BottomPanelView panel) {
        return panel.auctionAmountView;
    }
    static RequestAmountView getInvoiceAmountView(BottomPanelView panel) {
        return panel.requestAmountView;
    }
    static BusSelectionView getBusSelectionView(BottomPanelView panel) {
        return panel.busView;
    }
    static FavoriteScreenState getCurrentState(BottomPanelView panel) {
        return panel.displayingType;
    }
    static MainMenuDragAnimator getPreferencesStore(BottomPanelView panel) {
        return panel.dragAnimator;
    }
    static boolean isCommentShown(BottomPanelView panel) {
        return panel.commentHolder != null && panel.commentHolder.getVisibility() == View.VISIBLE;
    }
    static boolean isFrozen(BottomPanelView panel) {
        return panel.isBlocked;
    }
    static boolean isSpecialOrderMode(BottomPanelView panel) {
        return JaldaToOrderManager.getInstance().isActive();
    }
    static void setLayoutFlag(BottomPanelView panel, boolean pending) {
        panel.layoutPending = pending;
    }
    static void setStateFlag(BottomPanelView panel, boolean restored) {
        panel.stateRestored = restored;
    }
    static void setPreOrderActive(BottomPanelView panel, boolean needToOpen) {
        panel.needToOpenPreOrderView = needToOpen;
    }
    static void setMainScreenActive(BottomPanelView panel, boolean fromMainScreen) {
        panel.openedFromMainScreenButton = fromMainScreen;
    }
    static void setCrewTypesExpanded(BottomPanelView panel, boolean visible) {
        panel.crewTypesVisible = visible;
    }
    static void setAnimationsEnabled(BottomPanelView panel, boolean enabled) {
        panel.animationsAllowed = enabled;
    }
    static void collapseBottomPanel(BottomPanelView panel) {
        panel.collapsePanel();
    }
    // The main container goes back to its own height and full alpha before another screen enters.
    static void resetLayout(BottomPanelView panel) {
        ViewLayoutUtils.setWrapContentHeight(panel.dragContainer);
        panel.dragContainer.setAlpha(1f);
    }
    static void resetPanels(BottomPanelView panel) {
        resetLayout(panel);
        panel.hideSeparator();
    }
    static void resetMainState(BottomPanelView panel) {
        resetLayout(panel);
        panel.layoutPending = false;
    }
    static void resetPanelLayout(BottomPanelView panel) {
        ViewLayoutUtils.setWrapContentHeight(panel.mainContainer);
    }
    // The drag animator goes back to the main container as the view it moves.
    static void resetTransitionTarget(BottomPanelView panel) {
        panel.dragAnimator.setTargetView(panel.dragContainer);
    }
    // The queues of createQueue(true, ...) fade the order panel in from here.
    static void prepareFooterViews(BottomPanelView panel) {
        panel.orderPanel.setAlpha(0f);
        panel.orderPanel.setVisibility(View.VISIBLE);
    }
    static void prepareBottomContainer(BottomPanelView panel) {
        panel.dragContainer.setAlpha(0f);
        panel.dragContainer.setVisibility(View.VISIBLE);
    }
    static void prepareMainState(BottomPanelView panel) {
        panel.transitionRunner.reset();
        panel.pendingTransition = true;
    }
    static void prepareTransition(BottomPanelView panel) {
        panel.transitionRunner.reset();
        panel.pendingTransition = true;
    }
    static void clearPendingTransition(BottomPanelView panel) {
        panel.transitionRunner.reset();
        panel.pendingTransition = false;
    }
    // The crew type panel is taken out of the crew types container while another screen shows.
    static void prepareTransitionViews(BottomPanelView panel) {
        panel.clearContainer(R.id.crew_types_view_container);
        ViewLayoutUtils.setWrapContentHeight(panel.crewTypesContainer);
    }
    static void releaseFocus(BottomPanelView panel) {
        panel.hideKeyboard();
        panel.clearInputFocus(panel.comboAddressesView);
    }
    static void updateBottomState(BottomPanelView panel) {
        panel.previousBottomState = panel.displayingType;
    }
    static void applyMeasuredHeight(BottomPanelView panel, int height, View view) {
        view.setTag(height);
        ViewLayoutUtils.setViewHeight(view, height);
    }
    static void applyHeightAnimation(BottomPanelView panel, int height, View view) {
        ViewLayoutUtils.createAnimation(view, ViewLayoutUtils.AnimatedProperty.HEIGHT, view.getHeight(), height, ANIMATION_DURATION).start2();
    }

    public void setListener(OrderMenuCallbacks listener) {
        this.listener = listener;
    }

    // ---- MenuTabsAndButtonView.MainMenuListener: what the order panel's buttons ask for ----

    @Override
    public void createJaldaToOrder() {
        createOrder();
    }

    @Override
    public void showCrewGroupDetails() {
        setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
        refreshViews();
    }

    @Override
    public void showCrewGroupList() {
        setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
        refreshViews();
    }

    @Override
    public void prepareJaldaToRequest() {
        onJaldaToOptionsRequested();
    }

    @Override
    public void setCrewTypesSelectionEnabled(boolean enabled) {
        setCrewTypesEnabled(enabled);
    }

    @Override
    // The order is ready: the host goes on to its crew selection, where the order is made.
    public void openOrderCreation() {
        if (listener != null) listener.openCrewSelection();
    }

    @Override
    public void onAuctionConfirmed() {
        onAuctionRequested();
    }

    @Override
    public boolean isJaldaToInputValid() {
        return isJaldaToActive();
    }

    // The amount typed for the invoice goes to the host, and the menu returns to its idle state.
    @Override
    public void onInvoiceConfirmed() {
        if (listener != null && requestAmountView != null) {
            listener.onInvoiceRequested(requestAmountView.getValue());
        }
        onNothingSelected();
    }

    // The bundle is ready: the host creates it (onShowStops) and opens its state.
    @Override
    public void applyJaldaToBundle() {
        CrewTypeRepository.getInstance().selectBundleCrewType();
        refreshViews();
        onShowStops();
    }

    @Override
    public void onBonusConfirmed() {
        closeBonusSelection();
    }

    @Override
    public void onAddJaldaToConfirmed() {
        onNothingSelected();
    }

    @Override
    public void onCodeConfirmed() {
        confirmCodeInput();
    }

    @Override
    public void onJaldaToSelectionConfirmed() {
        onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
    }

    @Override
    public void openCrewSelection() {
        showCrewSelection();
    }

    @Override
    public void openPartnerCrewSelection() {
        setDisplayingType(FavoriteScreenState.PARTNER);
        refreshViews();
    }

    @Override
    public void onCrewTypeChosen() {
        onCrewTypeSelected();
    }

    @Override
    public void onCommentConfirmed() {
        if (listener != null) listener.onCommentEntryCompleted();
        onNothingSelected();
    }

    // Fast mode has no steps between the addresses and the order: the panel drops to its main screen.
    @Override
    public void animateFastMode() {
        setNeedToUseAnimation(true);
        onNothingSelected();
    }

    @Override
    public void onAddressEditConfirmed() {
        onAddressEdit();
    }

    @Override
    public void requestPreliminaryCost() {
        if (listener != null) listener.resetOrder();
    }

    // ---- The other lists' listeners ----

    @Override
    public void setCalcPriceRequired(boolean isCalcPriceRequired) {
        OrderFacade.getInstance().setNeedToCalculateCost(isCalcPriceRequired);
    }

    @Override
    public void onCrewTypeUpdated() {
        onCrewTypeSelected();
    }

    // A second tap on a crew type goes straight on to the order.
    @Override
    public void onCrewTypeDoubleClick(CrewType crewType) {
        CrewTypeRepository.getInstance().selectCrewType(crewType);
        createOrder();
    }

    @Override
    public void setRefreshEnabled(boolean isRefresh) {
        isUpdateSuppressed = !isRefresh;
    }

    @Override
    public void onSuperGroupChanged() {
        refreshViews();
    }

    @Override
    public void onSelect(boolean needBalanceUpdate, boolean needAuth) {
        if (needAuth && listener != null) {
            listener.onCloseRequested();
            return;
        }
        if (needBalanceUpdate && listener != null) listener.onUpdate();
        onNothingSelected();
        if (listener != null) listener.onPaymentChanged();
    }

    @Override
    public void openFundsFilling() {
        if (listener != null) listener.openMarketPage();
    }

    @Override
    public void openAddCard(String payType) {
        if (listener != null) listener.showError(payType);
    }

    @Override
    public void openFamily() {
        onFamilyOpened();
    }

    @Override
    public void onBonusRequested() {
        onBonusSelectRequested();
    }

    @Override
    public void onPromoRequested() {
        onCodeInput();
    }

    // The step lists were scrolled to an end: the panel may be dragged again from there.
    @Override
    public void onBottomReached() {
        setMainContainerDraggingState(true);
    }

    @Override
    public void onTopReached() {
        setMainContainerDraggingState(true);
    }

    @Override
    // An address is entered: once the pick is handled, the search is done, the boxes show the route again (the
    // destination's one edited) and the panel goes back to its main state. The shown request form, complete, is left as
    // the incomplete one is: the panel collapses to the main screen.
    public void onSubmit() {
        if (jaldaToRequestView != null && jaldaToRequestView.isShown()) {
            collapsePanel();
            return;
        }
        post(() -> {
            comboAddressesView.reset();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            onNothingSelected();
            if (orderPanel != null) orderPanel.refreshState();
        });
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
        setMainContainerDraggingState(!canScrollUp);
    }

    // ---- MainMenuListener: where the drag animator let the panel settle ----

    @Override
    public void onMovedUp() {
        isExpanded = true;
        isCollapsed = false;
        if (listener != null) listener.onMenuExpanded();
    }

    @Override
    public void onMovedDown() {
        isExpanded = false;
        isCollapsed = true;
        if (listener != null) listener.onMenuChanged();
    }

    @Override
    public void onPrePositionReached() {
        isExpanded = false;
        isCollapsed = false;
        dragAnimator.setPositionState(BaseDragAnimator.Position.PRE_POSITION);
    }

    // The requirements picked on the requirements page changed: the host and the order panel follow.
    @Override
    public void onRequirementsChanged() {
        if (listener != null) listener.onRequirementsChanged();
        if (orderPanel != null) orderPanel.refreshState();
    }

    @Override
    public void onDragFinished() {
        setMainContainerDraggingState(true);
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) listener.onPreOrderTimeSelected();
        // The first change opens the pre-order step; a later one keeps it (a second onPreOrderTimeSelected closes it).
        if (displayingType != FavoriteScreenState.SELECTING_PRE_ORDER_TIME) onPreOrderTimeSelected();
        // The tab shows the time picked.
        if (orderPanel != null) orderPanel.refreshState();
        refreshViews();
    }

    @Override
    public void onPreOrderClosed() {
        onNothingSelected();
        if (orderPanel != null) orderPanel.refreshState();
    }

    @Override
    public void onAdditionalViewDone() {
        onNothingSelected();
    }

    @Override
    public void onBonusOpened() {
        onBonusSelectRequested();
    }

    @Override
    public void onBalanceOpened() {
        if (listener != null) listener.openMarketPage();
    }

    @Override
    public void onBonusClosed() {
        closeBonusSelection();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (listener != null) listener.setLoadingVisible(isLoading);
    }

    @Override
    public void onWidthMeasured(int width) {
        defaultButtonsContainerWidth = width;
    }

    @Override
    public void onDepartureTapped() {
        showDepartureAddressSelection();
    }

    @Override
    public void showSavedAddresses() {
        if (listener != null) listener.onFavoriteSelected();
    }

    @Override
    // The address is searched on the map: the sheet goes down and the map's pin chooses it.
    public void refreshAddresses() {
        showMapSearchPanel();
    }

    @Override
    public void onInvoiceAmountChanged(double value) {
        onAmountChanged(value);
    }

    @Override
    public void onCancelRequested() {
        if (listener != null) listener.onCancelClick();
    }

    @Override
    public void onBackHandled() {
        onNothingSelected();
    }

    public FavoriteScreenState getDisplayingType() {
        return displayingType;
    }

    private MainMenuDragAnimator getDragAnimator() {
        return dragAnimator;
    }

    public void refreshViews2() {
        refreshViews();
    }

    public void updateCostView() {
        updateCost();
    }

    public FavoriteScreenState getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    public boolean isPreScreenDisplayed() {
        return displayingType == FavoriteScreenState.PRE_SCREEN;
    }

    public MenuTabsAndButtonView getTabsAndButtonView() {
        return orderPanel;
    }

    public MenuTabsAndButtonView getMenuTabsAndButtonView() {
        return orderPanel;
    }

    /** Every height updateContainerHeight computes for the panel. */
    public BehaviorSubject getHeightMeasureSubject() {
        return containerHeightSubject;
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }

    // Container helpers under the names the transitions use (see VtmGroupManager).
    private boolean hasChildView(int containerId, View view) {
        return isViewInContainer(containerId, view);
    }

    private boolean isViewAttached(int containerId, View view) {
        return isViewInContainer(containerId, view);
    }

    private void attachChildView(int containerId, View view) {
        attachView(containerId, view);
    }

    private void setContainerView(int containerId, View view) {
        showInContainer(containerId, view);
    }

    private void addChildView(int containerId, View view) {
        addViewToContainer(containerId, view);
    }

    private void removeChildById(int containerId) {
        clearContainer(containerId);
    }

    private void detachChildView(int containerId) {
        clearContainer(containerId);
    }

    private void clearContainerView(int containerId) {
        clearContainer(containerId);
    }

    private void showView(int containerId, View view) {
        showInContainer(containerId, view);
    }

    private boolean isViewShown(int containerId, View view) {
        return isShownInContainer(containerId, view);
    }

    private void resetContainer(int containerId) {
        clearContainer(containerId);
    }

    private void removeViewFromContainer(int containerId) {
        clearContainer(containerId);
    }

    private boolean isNeedToUseAnimation() {
        return needToUseAnimation;
    }

    private void showOrderStep(OrderStep step) {
        onRequestSelected(step);
    }

    private void openStep(OrderStep step) {
        onRequestSelected(step);
    }

    // Redraws the cost shown for the crew types after a cost answer or error.
    public void updateCost() {
        if (crewTypesPanel != null) {
            crewTypesPanel.refreshCostState();
        }
    }

    public int getCrewTypeViewHeight() {
        return ViewLayoutUtils.measureHeight(crewTypesPanel);
    }

    private void selectOrderStep(OrderStep step) {
        onRequestSelected(step);
    }

    // Opens the panel state of the step the menus ask for; the special transport steps
    // stand under longer state names (see setTabsAndButtonDisplayingType).
    @Override
    public void onRequestSelected(OrderStep step) {
        switch (step) {
            case SELECTING_SPECIAL_TRANSPORT:
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                break;
            case PARTNER: // the footer's partner pages take the chosen crew type, as the pre-screen's do
                onPartnerSelected(CrewTypeRepository.getInstance().getCurrentCrewType());
                return;
            case FRAME_PARTNER:
                onPartnerFrameSelected(CrewTypeRepository.getInstance().getCurrentCrewType());
                return;
            default:
                setDisplayingType(FavoriteScreenState.valueOf(step.name()));
        }
        refreshViews();
    }

    public void setLockPager(boolean lock) {
        lockPager = lock;
    }

    @Override
    public void setMainContainerDraggingState(boolean state) {
        dragContainer.setInterceptable(state);
    }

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
        if (crewTypesPanel != null) {
            crewTypesPanel.setNeedToUpdateTypes(need);
        }
    }

    public void setOpenedFromMainScreenButton(boolean openedFromButton) {
        openedFromMainScreenButton = openedFromButton;
    }

    @Override
    public void setPagerState(boolean state) {
        crewTypesListener.setScrollable(state);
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

    public void onFamilyOpened() {
        if (listener != null) {
            listener.onFamilyOpen();
            // The event is logged only when a listener exists.
            Analytics.getInstance().logEvent("on_family_open", new Bundle());
        }
    }

    /**
     * This returns false while the button view has not been created yet.
     */
    public boolean isMainScreenReady() {
        return orderPanel != null && orderPanel.isAuctionAvailable();
    }

    public void onRefreshRequested() {
        orderPanel.updateFooterText();
    }

    public void onBonusSelectRequested() {
        setDisplayingType(FavoriteScreenState.BONUS_SELECT);
        refreshViews();
    }

    public void onDismissed() {

    }

    public void updateBonusView() {
        if (bonusView != null) {
            bonusView.updateBonuses();
        }
    }

    public void onInvoiceAmountRequested() {
        // The invoice screen opens only when a host exists and reports the invoice as available.
        // In every other case the request is ignored.
        if (listener != null && listener.isInvoiceAvailable()) {
            setDisplayingType(FavoriteScreenState.INVOICE_AMOUNT);
            refreshViews();
        }
    }

    public void onArrivalFromSuggestedRequested() {
        // Animation is switched on before the state changes, so the move to arrival selection is
        // animated. The display type of the addresses view is set after the refresh, and the host
        // hears of the change last.
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onArrivalChanged();
        }
    }

    @Override
    public void onMainButtonClicked() {
        if (listener != null) {
            // While the drag animation runs, the host is set to non-cancelable and its loading
            // indicator is hidden; its map goes on with the main screen's crews.
            listener.setCancelable2(false);
            listener.setLoadingVisible(false);
            listener.onContinue();
        }
        // The button view goes back to wrap-content height before the animation starts, so the
        // animator measures its natural size rather than a height left over from an earlier
        // transition.
        ViewLayoutUtils.setWrapContentHeight(orderPanel);
        // The reset to the nothing-selected state waits until the drag animation to MAIN_SCREEN
        // has finished. Resetting earlier would change the panel while it is still moving. The
        // animation leaves the main container at the collapsed height (its own animator may end
        // after the listener runs): then it fits its content again, as on a main screen opened
        // without the pre-screen, or the pages shown in it later (the requirements) are cut off.
        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN).whenFinished(() -> {
            resetToNothingSelected();
            dragContainer.post(() -> ViewLayoutUtils.setWrapContentHeight(dragContainer));
        });
        Analytics.getInstance().logEventWithParams("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onRefresh() {
        // While the prize-change info is shown, the pager stays on it with paging disabled and the
        // indicator hidden. None of this happens when the pager is absent.
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setInPrizeChangeInfoState(true);
            crewGroupDetailPager.disablePaging();
            setIndicatorVisibility(GONE);
        }

        if (orderPanel != null) {
            orderPanel.refreshViews();
        }

        Analytics.getInstance().logFeedbackSent();
        Analytics.getInstance().logEventWithParams("on_tariff_change_info_enter", new Bundle());
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    /**
     * This only raises the flag; no update runs here.
     */
    public void requestExternalUpdate() {
        externalUpdatePending = true;
    }

    public void onAddCommentRequested() {
        setDisplayingType(FavoriteScreenState.ADDING_COMMENT);
        refreshViews();
    }

    public void onCrewTypesUpdateRequested() {
        if (listener != null) {
            listener.onRefreshCrewTypes();
        }
        if (crewTypesPanel != null) {
            crewTypesPanel.reload();
        }
    }

    public void refreshJaldaToMenu() {
        jaldaToMenuView.update();
    }

    public void onStateUpdated() {
        // The host is not told to update during an auction or while updates are suppressed. The
        // delayed refresh is posted in every case, though. Each call queues its own refresh 750 ms
        // later, so three calls in quick succession run scheduleRefresh three times.
        if (listener != null && isNotAuction() && !isUpdateSuppressed) {
            listener.onUpdate();
        }
        postDelayed(this::scheduleRefresh, 750L);
    }

    public void onJaldaToOptionsRequested() {
        setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        refreshViews();
    }

    public boolean isBusSelected() {
        return displayingType == FavoriteScreenState.BUS_SELECTED;
    }

    /**
     * These are the callbacks to the panel's host. The listener field may be null, and this class
     * checks it before each call.
     */
    // ---- Members the main screen (MainActivity) calls ----

    /** The first hidden crew type of the list: the one ordered when the panel offers none. */
    public CrewType getSingleHiddenCrewType() {
        return CrewTypeRepository.getInstance().findCrewType(null);
    }

    /** Paying was cancelled: the payment tab closes and its state starts over. */
    public void onPaymentCancel() {
        resetPaymentsState();
        closeTabsSelection();
    }

    public void setStep(OrderStep step) {
        selectOrderStep(step);
    }

    public void showStep(OrderStep step) {
        showOrderStep(step);
    }

    /** The map buttons over the panel are kept with its overlays. */
    public void attachBackToPreScreenButton(View button) {
        attachOverlay(button);
    }

    public void attachCurrentLocationButton(View button) {
        attachOverlay(button);
    }

    /** While a crew is being chosen on its own screen the crew types here take no taps. */
    public void setCrewSelectionActive(boolean active) {
        setCrewTypesSelectionEnabled(!active);
    }

    public void collapseCrewSelection() {
        closeCrewTypes();
        collapsePanel();
    }

    /** The panel neither drags nor pages, and the order button is off. */
    public void lockControls() {
        disableScrolling();
        setLockPager(true);
        setOrderButtonEnabled(false);
    }

    /** The most bonuses the client may spend on this order. */
    public double getComputedBonusMaxValue() {
        return bonus.BonusUtils.getAvailableBonusSum();
    }

    public void refreshBonusView() {
        updateBonusView();
    }

    public void closePaymentOptions() {
        closeTabsSelection();
    }

    public void refreshPreOrder() {
        refreshViews();
    }

    /** The crew types came (or failed): their loading placeholder goes. */
    public void stopCrewsLoading() {
        closeCrewTypes();
    }

    public void updateCrewGroups() {
        refreshCrewTypes2();
    }

    public void updateCrewTypes() {
        crewTypesPanel.setNeedToUpdateTypes(true);
    }

    public void onAuthorized() {
        refreshAll();
    }

    public void applyVtmSettings() {
        refreshAllPanels();
    }

    public void updateTime() {
        refreshViews();
    }

    public void showPreScreenCrews() {
        showPreScreen();
    }

    public void refreshInfo() {
        refreshViews();
    }

    public void reset() {
        resetAllViews();
    }

    public void expandPanel() {
        expandDragAnimator();
    }

    public void setInteractionEnabled(boolean enabled) {
        if (enabled) {
            enableScrolling();
        } else {
            disableScrolling();
        }
    }

    public boolean isExpanded() {
        return isTopPosition();
    }

    /** The menu stands at its main or top position (each calls onMenuExpanded), not at the pre-screen's or the map's. */
    public boolean isMenuExpanded() {
        return isTopPosition() || dragAnimator.getPositionState() == BaseDragAnimator.Position.MAIN_POSITION;
    }

    public void refreshFromOrder() {
        refreshViews();
    }

    public void onRouteRefresh() {
        refreshViews();
    }

    /** A tab of the order's options (payment, time, requirements, bonuses) is open. */
    public boolean isTabsSelectionOpen() {
        return displayingType == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS
                || displayingType == FavoriteScreenState.SELECTING_PRE_ORDER_TIME
                || displayingType == FavoriteScreenState.SELECTING_REQUIREMENTS
                || displayingType == FavoriteScreenState.BONUS_SELECT;
    }

    public boolean isPanelReady() {
        return isMainScreenReady();
    }

    public void showArrivalAddress() {
        showArrivalAddressSelection();
    }

    /** The crew type or crew is being chosen on the panel. */
    public boolean isSelectionVisible() {
        return displayingType == FavoriteScreenState.SELECTING_CREW_TYPE
                || displayingType == FavoriteScreenState.SELECTING_CREW;
    }

    public boolean isAddressEditing() {
        return displayingType == FavoriteScreenState.EDITING_ALL_ADDRESS;
    }

    /** The amount typed for the invoice; 0 before the amount view exists. */
    public double getInvoiceRequestValue() {
        return requestAmountView != null ? requestAmountView.getValue() : 0;
    }

    /** The chosen requirements and attributes of the crew go. */
    public void clearCrewOptions() {
        OrderFacade.getInstance().setSelectedRequirements(null);
        OrderFacade.getInstance().setSelectedAttributes(null);
        refreshViews();
    }

    public void setOrderInProgress(boolean inProgress) {
        setOrderButtonEnabled(!inProgress);
    }

    public void markNeedsRefresh() {
        setNeedToUpdateList(true);
    }

    public void startAddingEntrance2() {
        startAddingEntrance();
    }

    public void refreshPreScreen() {
        refreshViews2();
    }

    /** With GPS off the panel shows its block asking to turn it on. */
    public void setGpsEnabled(boolean enabled) {
        setEnableGpsBlock(!enabled);
    }

    public void resetScroll() {
        if (dragContainer != null) {
            dragContainer.scrollTo(0, 0);
        }
    }

    public void applyCrewType(CrewType crewType) {
        updateCrewTypes(crewType);
    }

    /** The panel takes taps and drags again (or not), the order button with it. */
    public void setMenuEnabled(boolean enabled) {
        setOrderButtonEnabled(enabled);
        setInteractionEnabled(enabled);
    }

    public interface OrderMenuCallbacks {
        void refreshUi();

        void openCurrentOrders();

        void openCrewSelection();

        void clearPrice();

        void onAddressCleared();

        void attachPresenter(MenuTabsAndButtonView view);

        void resetOrder();

        void onCommentCleared();

        void onPaymentChanged();

        void onPreOrderTimeSelected();

        void onRequirementsChanged();

        void onToast(String message);

        void showMessage(String message);

        void onStart2();

        void onTimeout();

        void onHide();

        void onAddressSelected(RoutePointFocus point, String address);

        void onShow();

        void setCashless(boolean isCashless);

        void onPause2();

        void onTariffSelected(MarkersDisplayingType token);

        void onReload();

        void onResume2();

        void onFinish();

        boolean isInvoiceAvailable();

        void detachPresenter(MenuTabsAndButtonView view);

        void setPrice(double amount);

        void onRefresh();

        void onRefreshCrewTypes();

        void onCrewTypeChanged(CrewTypesSwitch.Mode crewType);

        void setLoadingVisible(boolean isVisible);

        void setCancelable2(boolean isCancelable);

        void showError(String message);

        void onContinue();

        void onCancelClick();

        void onPayClick();

        void onOrderReset();

        void onStop2();

        void onMenuDetached();

        void onArrivalChanged();

        void setBonusCount(int count);

        void onDismissCrew();

        void animateExpand(View viewToExpand,
                           View viewToCollapse,
                           View lastExpandablePart,
                           View[] viewsToHide,
                           View viewWithExpander,
                           View viewMainSection,
                           int defaultViewHeight,
                           int expandedViewHeight,
                           AnimationCallbacks.AnimationCallback listener);

        void onCloseRequested();

        void onResetTariff();

        void onOrderSent();

        void animateCollapse(View viewToCollapse,
                             View viewWithExpander,
                             View viewMainSection,
                             View[] viewsToShow,
                             View viewWithCollapser,
                             View firstExpandablePart,
                             int defaultViewHeight,
                             PropertyAnimator.EndListener listener);

        void onCrewSelectionReset();

        void setStopEditedFlag(boolean isEdited);

        void hideNext();

        void showNext();

        void onShowStops();

        void onBack();

        boolean isBonusAvailable();

        void onUpdateDone();

        void onFavoriteSelected();

        void onUpdate();

        void setDisplayingState(FavoriteScreenState state);

        void setIndicator(int visibility);

        // The main menu's host callbacks that MainActivity still implements.
        void onStartDeparture();

        void onDepartureConfirmed();

        void onSelectingArrival();

        void resetToDefaults();

        void onRouteTransportEnabled();

        void onDeferredAction();

        void onTick();

        void openMarketPage();

        void dialOfficePhone();

        // Called by the panel that took over the main menu's job.
        void animateTransition(View view, View dragView, View dragHeader, View[] allItems, View crewTypesPanel,
                               View crewTypesContainer, int dragContainerPadding, int offset,
                               PropertyAnimator.EndListener listener);

        void hideKeyboard();

        void onAddingEntranceStarted();

        void onAddressUpdated();

        void onAddressesShown();

        void onArrivalAddressSelectionShown();

        void onAttachment();

        void onBonusCountChanged(int count);

        void onBusSelected();

        void onCloseDetails();

        void onCommentEntryCompleted();

        void onCrewChosen();

        void onDataLoaded();

        void onDepartureAddressSelectionShown();

        void onDetach();

        void onDisplayTypeSwapped();

        void onDisplayingTypeChanged(FavoriteScreenState type);

        void onDragStarted();

        void onFamilyOpen();

        void onInvoiceRequested(double amount);

        void onJaldaToCancelled();

        void onMenuChanged();

        void onMenuExpanded();

        void onMenuHeightChanged(int height);

        void onMenuReset();

        void onMenuUpdated();

        void onNothingSelected();

        void onPreOrderReady(MenuTabsAndButtonView orderPanel);

        void onScreenRefreshed();

        void onSearchQueryChanged(RoutePointFocus type, String query);

        void onSelectedCrewCleared();

        void onSelectionChanged();

        void onStopAddressSelectionShown();

        void setMapControlsVisible(boolean visible);

        void setMapEnabled(boolean enabled);

        void setSideControlsVisible(boolean visible);

        void setTopControlsVisible(boolean visible);

        boolean shouldApplyCrewDirectly();

        void showMarkers(MarkersDisplayingType type);

        void showStops();

        void showTitle(String title);
    }

    /**
     * Every subscription goes into the shared DisposableBag, so disposing the bag ends them all.
     * Results are observed on the main thread because the handlers touch views. Each handler skips
     * views that are null.
     */
    private static class DataLoader {
        final CompositeDisposable subscriptions;

        public DataLoader(CompositeDisposable subscriptions) {
            this.subscriptions = subscriptions;
        }

        private void loadOrder(CrewSectionView section) {
            // Only true values pass the filter. A false emission leaves the section unchanged.
            Disposable disposable = ApplicationProvider.getInstance()
                    .getFirstRunSubject()
                    .filter(DataLoader::isChecked)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> hideOnOrderSuccess(section, value), DataLoader::logFailure);
            subscriptions.add(disposable);
        }

        private void loadTariff(CrewSectionView section) {
            Disposable disposable = ApplicationProvider.getInstance()
                    .getReadySubject()
                    .filter(DataLoader::isConfirmed)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> hideOnTariffSuccess(section, value), DataLoader::logCacheFailure);
            subscriptions.add(disposable);
        }

        private void loadCustomization(CrewSectionView section) {
            // Customization data reaches the section only when its cached data is valid.
            Disposable disposable = ConfigStore.getInstance()
                    .getCustomizationData()
                    .filter(CacheableData::isCachedDataValid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> hideOnCustomizationLoaded(section, value), DataLoader::logCustomizationFailure);
            subscriptions.add(disposable);
        }

        private void refreshAll(CrewSectionView section, MenuTabsAndButtonView controls, CrewTypeSelectView selector, OrderDetailsView details) {
            // When the client-info load signal arrives, all four views are refreshed together. Any
            // of them may be null.
            Disposable disposable = ClientInfoRepository.getInstance()
                    .getLoadSubject()
                    .ignoreElements()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> refreshPresenters(section, controls, selector, details), DataLoader::logError);
            subscriptions.add(disposable);
        }

        private static boolean isChecked(Boolean value) {
            return value;
        }

        /**
         * The emitted value is ignored. The section is refreshed only when it is present.
         */
        private static void hideOnOrderSuccess(CrewSectionView section, Boolean value) {
            if (section != null) {
                section.refresh();
            }
        }

        private static void logFailure(Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
        }

        private static boolean isConfirmed(Boolean value) {
            return value;
        }

        private static void hideOnTariffSuccess(CrewSectionView section, Boolean value) {
            if (section != null) {
                section.refresh();
            }
        }

        private static void logCacheFailure(Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
        }

        private static void hideOnCustomizationLoaded(CrewSectionView section, Customization customization) {
            if (section != null) {
                section.refresh();
            }
        }

        private static void logCustomizationFailure(Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
        }

        private static void logError(Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
        }

        private static void refreshPresenters(CrewSectionView section, MenuTabsAndButtonView controls, CrewTypeSelectView selector, OrderDetailsView details) {
            if (section != null) {
                section.refresh();
            }
            if (controls != null) {
                controls.refreshViews();
            }
            if (selector != null) {
                selector.refreshViews();
            }
            if (details != null) {
                details.refreshViews();
            }
        }
    }

    /**
     * This class is an inner class so that it can reach the panel through BottomPanelView.this.
     * Every accessor it uses takes that instance.
     */
    private class ScreenTransitions {
        private void onBottomShown() {
            if (OrderFacade.getInstance().isMultiOrderAllowed()) {
                getBottomView(BottomPanelView.this).fadeInBottomSeparator();
            }
            runAnimateButtons(BottomPanelView.this);
        }

        private void showBottomAndCrew() {
            // Both containers are emptied before their heights reset to wrap-content and their
            // views are made opaque and visible. This means a view that ended a fade at alpha zero
            // does not come back invisible.
            detachChildView(R.id.bottom_view_container);
            detachChildView(R.id.crew_types_view_container);
            ViewLayoutUtils.setWrapContentHeight(getOrderDetailsView(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(getSideContainer(BottomPanelView.this));
            getBottomView(BottomPanelView.this).setAlpha(1f);
            getCrewSection(BottomPanelView.this).setAlpha(1f);
            getBottomView(BottomPanelView.this).setVisibility(VISIBLE);
            getCrewSection(BottomPanelView.this).setVisibility(VISIBLE);
        }

        private void hideBottomViews() {
            getBottomView(BottomPanelView.this).setVisibility(INVISIBLE);
            getCrewSection(BottomPanelView.this).setVisibility(INVISIBLE);
        }

        private void hideBottomViews(BottomPanelView panel) {
            hideBottomViews();
        }

        private void prepareBottomViews() {
            // Alpha is set to zero before attaching, so a newly attached view starts transparent
            // and can fade in. Each view is attached only if it is missing, and the crew-type menu
            // only when crew types are allowed.
            getCrewTypeMenu(BottomPanelView.this).setAlpha(0f);
            if (getStateHelper(BottomPanelView.this).isCrewTypesAllowed() && !hasChildView(R.id.crew_types_view_container, getCrewTypeMenu(BottomPanelView.this))) {
                attachChildView(R.id.crew_types_view_container, getCrewTypeMenu(BottomPanelView.this));
            }
            getBottomView(BottomPanelView.this).setAlpha(0f);
            if (!hasChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this))) {
                attachChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
            }
        }

        private void showMainContainer() {
            resetMainState(BottomPanelView.this);
            runShowMainContainer(BottomPanelView.this);
            resetTransitionTarget(BottomPanelView.this);
            // The whole transition is skipped while the track list is already attached to the main
            // container, so calling this again has no effect.
            if (!hasChildView(R.id.main_view_container, getTrackListView(BottomPanelView.this))) {
                if (isAnimationAllowed()) {
                    ViewLayoutUtils.setWrapContentHeight(getSideContainer(BottomPanelView.this));
                    Queue transitions = getStateHelper(BottomPanelView.this).buildTransition(FavoriteScreenState.EDITING_ALL_ADDRESS, this::onBottomShown, this::onAdditionalShown, this::ensureBottomAttached);
                    Queue bottomTransitions;
                    // If the main container is hidden, the bottom container is prepared and runs
                    // in reverse so that it enters. Otherwise the default bottom transition is
                    // paired with the main one.
                    if (getMainViewContainer(BottomPanelView.this).getVisibility() != VISIBLE) {
                        prepareBottomContainer(BottomPanelView.this);
                        bottomTransitions = getStateHelper(BottomPanelView.this).buildReverseTransition(true, null);
                    } else {
                        bottomTransitions = getStateHelper(BottomPanelView.this).buildDefaultTransition();
                    }
                    getTransitionRunner(BottomPanelView.this).play(transitions, bottomTransitions, TransitionCallbacks.createShowListener(getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    // This is the path without animation. The side container is made visible
                    // first, because the buttons are hidden over it.
                    if (getSideContainer(BottomPanelView.this).getVisibility() != VISIBLE) {
                        getSideContainer(BottomPanelView.this).setVisibility(VISIBLE);
                    }
                    // The crew overlay is whichever view is the drag container's first child. It
                    // can be null, and only a non-null overlay is faded to zero.
                    View crewOverlay = getDragContainer(BottomPanelView.this).getChildAt(0);
                    if (crewOverlay != null) {
                        crewOverlay.setAlpha(0f);
                    }
                    getBottomView(BottomPanelView.this).setAlpha(0f);
                    // When the hide animation ends, restoreMainState reattaches the track list and
                    // bottom view and turns animations off.
                    getDragAnimator(BottomPanelView.this).animateHideButtons(getBottomView(BottomPanelView.this), crewOverlay, this::restoreMainState);
                    // The track-list event is logged only on this path without animation.
                    Analytics.getInstance().logTrackListOpened();
                }
            }
        }

        private void onAdditionalShown() {
            getBottomView(BottomPanelView.this).setVisibility(VISIBLE);
            getBottomView(BottomPanelView.this).setBottomSeparatorVisible(true);
            getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(GONE);
            detachChildView(R.id.crew_types_view_container);
            detachChildView(R.id.main_view_container);
        }

        private void hideBottomAfterNav() {
            if (OrderFacade.getInstance().isMultiOrderAllowed()) {
                getBottomView(BottomPanelView.this).fadeInBottomSeparator();
            }
            // A bottom view attached here starts transparent and GONE, so the button animation
            // brings it in. A view that is already attached keeps its current visibility.
            if (!hasChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this))) {
                attachChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
                getBottomView(BottomPanelView.this).setAlpha(0f);
                getBottomView(BottomPanelView.this).setVisibility(GONE);
            }
            runAnimateButtons(BottomPanelView.this);
        }

        private void ensureBottomAttached() {
            if (!hasChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this))) {
                attachChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
            }
        }

        private void showStopsPanel() {
            detachChildView(R.id.crew_types_view_container);
            ViewLayoutUtils.setWrapContentHeight(getContentContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(getSideContainer(BottomPanelView.this));
            getBottomView(BottomPanelView.this).setVisibility(VISIBLE);
            getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(GONE);
            getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(VISIBLE);
            onScrollChanged(false, false);
            if (CrewTypeRepository.getInstance().isBusesSelected() && getCrewGroupDetailPager(BottomPanelView.this) != null) {
                getCrewGroupDetailPager(BottomPanelView.this).reset();
                getCrewGroupDetailPager(BottomPanelView.this).refreshViews();
            }
            // The stops list is reopened only when the previous state was SHOW_STOPS_LIST.
            if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.SHOW_STOPS_LIST) {
                showStopsList(BottomPanelView.this);
            }
            // getDimension returns pixels as a float, and the cast truncates it. For example,
            // 12.75 px becomes a radius of 12.
            int defaultRadius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            ViewLayoutUtils.setCornerRadius(getMainContainer(BottomPanelView.this), defaultRadius);
        }

        private void restoreMainState() {
            setMainContainerDraggingState(false);
            attachChildView(R.id.main_view_container, getTrackListView(BottomPanelView.this));
            attachChildView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
            setAnimationsEnabled(BottomPanelView.this, false);
        }

        private void showIndicatorIfUnlocked() {
            // The indicator is shown only while the address list is hidden.
            if (!getStateHelper(BottomPanelView.this).isAddressListVisible()) {
                setIndicatorVisibility(VISIBLE);
            }
        }

        private void onCollapsed() {
            // This runs once the collapse animation has finished. The addresses view is attached
            // without focus, and the bottom position is recorded before the host is told that the
            // menu is detached and the crew dismissed.
            attachChildView(R.id.main_view_container, getAddressesView(BottomPanelView.this));
            getAddressesView(BottomPanelView.this).setFocusable(false);
            getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateBottomState(BottomPanelView.this);
            if (getOrderMenuCallbacks(BottomPanelView.this) != null) {
                getOrderMenuCallbacks(BottomPanelView.this).onMenuDetached();
                getOrderMenuCallbacks(BottomPanelView.this).onDismissCrew();
            }
        }

        private void collapseMainContainer() {
            // Collapsing does nothing when the panel is already at the bottom position. The
            // animation starts only if the addresses view is not yet in the main container, so a
            // repeated call never attaches it twice.
            if (getDragAnimator(BottomPanelView.this).getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                resetMainState(BottomPanelView.this);
                runShowMainContainer(BottomPanelView.this);
                resetTransitionTarget(BottomPanelView.this);
                if (!hasChildView(R.id.main_view_container, getAddressesView(BottomPanelView.this))) {
                    getDragAnimator(BottomPanelView.this).setCurrentState(BaseDragAnimator.State.COLLAPSE).whenFinished(this::onCollapsed);
                }
            }
        }

        private void removeCrewAndBottom() {
            detachChildView(R.id.crew_types_view_container);
            detachChildView(R.id.bottom_view_container);
        }

        /**
         * All three conditions must hold: multi-order is allowed, the order is editable, and the
         * previous state is payment, requirements or pre-order time selection.
         */
        private boolean isOrderEditAllowed() {
            return OrderFacade.getInstance().isMultiOrderAllowed() && OrderFacade.getInstance().isOrderEditable() && (getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS ||
                    getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_REQUIREMENTS || getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_PRE_ORDER_TIME);
        }

        private void expandMainContainer() {
            resetMainState(BottomPanelView.this);
            runShowMainContainer(BottomPanelView.this);
            // The main position is recorded before any transition runs. Collapsing records the
            // bottom position only once its animation has finished, in onCollapsed.
            getDragAnimator(BottomPanelView.this).setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            if (!hasChildView(R.id.main_view_container, getAddressesView(BottomPanelView.this))) {
                if (isAnimationAllowed()) {
                    Queue transitions = getStateHelper(BottomPanelView.this).buildTransition(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED, this::removeCrewAndBottom, this::showCrewContainer);
                    Queue bottomTransitions;
                    // Coming from NOTHING_SELECTED, the bottom container has to be prepared and
                    // brought in by the reverse transition. Any other previous state keeps the
                    // default bottom transition.
                    if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.NOTHING_SELECTED) {
                        prepareBottomContainer(BottomPanelView.this);
                        bottomTransitions = getStateHelper(BottomPanelView.this).buildReverseTransition(true, null);
                    } else {
                        bottomTransitions = getStateHelper(BottomPanelView.this).buildDefaultTransition();
                    }
                    getTransitionRunner(BottomPanelView.this).play(transitions, bottomTransitions, TransitionCallbacks.createHideListener(getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    // Without animation, the addresses view is attached straight away and no
                    // transition runs.
                    attachChildView(R.id.main_view_container, getAddressesView(BottomPanelView.this));
                }
            }
        }

        /**
         * Full opacity is restored along with visibility, so a container left at alpha zero by a
         * fade becomes visible.
         */
        private void showCrewContainer() {
            getMainViewContainer(BottomPanelView.this).setVisibility(VISIBLE);
            getMainViewContainer(BottomPanelView.this).setAlpha(1f);
        }

        private void applyMainState() {
            resetSelectionState(BottomPanelView.this);
            OrderFacade orderFacade = OrderFacade.getInstance();
            CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();

            // The main screen view is already attached, so no transition runs. Only the indicator
            // and the detail selection are refreshed before returning early.
            if (isViewInContainer(R.id.main_view_container, getMainScreenView(BottomPanelView.this))) {
                // The indicator appears only once crew types are loaded. onScrollChanged(false,
                // false) then re-syncs the panel's scroll-dependent state.
                if (crewTypeRepository.isLoaded()) {
                    setIndicatorVisibility(View.VISIBLE);
                    onScrollChanged(false, false);
                }
                if (getDetailView(BottomPanelView.this) != null) {
                    getDetailView(BottomPanelView.this).resetSelection();
                    getDetailView(BottomPanelView.this).refreshLayout();
                }
                return;
            }

            // The hide queue moves to SELECTING_CREW_TYPE, calling showBottomContainer at the
            // start and applyCrewTypesState at the end. The show queue reveals the main container
            // and then shows the indicator unless the panel is expanded.
            if (shouldAnimate()) {
                prepareMainState(BottomPanelView.this);

                Queue hideQueue = getSettings(BottomPanelView.this).createStateQueue(
                        FavoriteScreenState.SELECTING_CREW_TYPE,
                        this::showBottomContainer,
                        this::applyCrewTypesState
                );
                Queue showQueue = getSettings(BottomPanelView.this).createMainContainerQueue(
                        true,
                        this::showIndicatorWhenNotExpanded
                );
                getContentSwitcher(BottomPanelView.this).switchContent(
                        hideQueue,
                        showQueue,
                        TransitionCallbacks.forMainScreen(getTransitionCallbacks(BottomPanelView.this))
                );
            } else {
                setContainerView(R.id.main_view_container, getMainScreenView(BottomPanelView.this));
                // Without animation, the indicator is hidden only in list mode while crew types
                // are not loaded. Classic mode always shows it.
                if (!orderFacade.isListMode() || crewTypeRepository.isLoaded()) {
                    setIndicatorVisibility(View.VISIBLE);
                } else {
                    setIndicatorVisibility(View.GONE);
                }
            }
        }

        /**
         * In classic mode the layout is prepared before the bottom view is attached.
         */
        private void showBottomContainer() {
            if (OrderFacade.getInstance().isClassicMode()) {
                getBottomView(BottomPanelView.this).prepareClassicLayout();
            }

            // The bottom view is attached only once. A newly attached bottom view starts fully
            // transparent and GONE, so it stays hidden until something later makes it visible and
            // opaque.
            if (!isViewInContainer(R.id.bottom_view_container, getBottomView(BottomPanelView.this))) {
                setContainerView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
                getBottomView(BottomPanelView.this).setAlpha(0.0F);
                getBottomView(BottomPanelView.this).setVisibility(View.GONE);
            }

            runAnimateButtons(BottomPanelView.this);
        }

        /**
         * Leaves any selected crew type behind: the selection is cleared to null and the bottom
         * buttons are reset and disabled before the layout is rebuilt.
         */
        private void applyBusSelectionState() {
            prepareTransition(BottomPanelView.this);
            attachListener(BottomPanelView.this);
            setMainContainerDraggingState(true);
            getCrewTypeMenu(BottomPanelView.this).setNeedToFilterBuses(false);
            getBottomView(BottomPanelView.this).resetButtons();
            getBottomView(BottomPanelView.this).setButtonsEnabled(false);
            CrewTypeRepository.getInstance().setSelectedCrewType(null);
            setStateFlag(BottomPanelView.this, false);

            // The crew order view is already shown, so there is no transition. Only the bottom
            // view layout is adjusted for the current mode, and special transport is checked
            // before classic and list.
            if (isViewInContainer(R.id.main_view_container, getCrewOrderView(BottomPanelView.this))) {
                getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
                if (JaldaToOrderManager.getInstance().isJaldaToSelected()) {
                    getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0F);
                    getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);

                    getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);

                    // In special transport mode the separator's height is set to the default
                    // corner radius dimension.
                    final int defaultHeight = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewLayoutUtils.setViewHeight(getBottomView(BottomPanelView.this).getBottomSeparator(), defaultHeight);

                    getBottomView(BottomPanelView.this).refreshLayout();

                    if (getSettings(BottomPanelView.this).hasCrewTypes()) {
                        ViewLayoutUtils.setWrapContentHeight(getTypesContainer(BottomPanelView.this));
                        ViewLayoutUtils.setWrapContentHeight(getCrewTypeMenu(BottomPanelView.this));
                    }

                } else if (OrderFacade.getInstance().isClassicMode()) {

                    // In classic mode the additional group and the separator are shown
                    // alternately. The group is switched on only when it is enabled and not
                    // already visible.
                    if (getSettings(BottomPanelView.this).isAdditionalGroupEnabled()
                            && getBottomView(BottomPanelView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.GONE);

                        getBottomView(BottomPanelView.this).refreshLayout();
                        if (getBottomView(BottomPanelView.this).getAdditionalGroup().getAlpha() != 1.0F)
                            getBottomView(BottomPanelView.this).getAdditionalGroup().setAlpha(1.0F);
                    }

                    if (getSettings(BottomPanelView.this).hasCrewTypes()) {
                        ViewLayoutUtils.setWrapContentHeight(getTypesContainer(BottomPanelView.this));
                        ViewLayoutUtils.setWrapContentHeight(getCrewTypeMenu(BottomPanelView.this));
                    }
                } else if (OrderFacade.getInstance().isListMode() && getSettings(BottomPanelView.this).hasCrewTypes()) {
                    ViewLayoutUtils.setWrapContentHeight(getTypesContainer(BottomPanelView.this));
                    ViewLayoutUtils.setWrapContentHeight(getCrewTypeMenu(BottomPanelView.this));
                }
            } else {
                // The crew order view is not attached yet, so a transition to NOTHING_SELECTED is
                // built. Special transport takes precedence over classic and list mode.
                if (shouldAnimate()) {
                    if (JaldaToOrderManager.getInstance().isJaldaToSelected()) {
                        getCrewTypeMenu(BottomPanelView.this).setVisibility(View.GONE);
                        if (getSettings(BottomPanelView.this).hasCrewTypes()) {
                            setContainerView(R.id.crew_types_view_container, getCrewTypeMenu(BottomPanelView.this));
                        }

                        Queue hideQueue = getSettings(BottomPanelView.this).createStateQueue(
                                FavoriteScreenState.NOTHING_SELECTED,
                                this::onSpecialOrderTransitionStart,
                                this::onSpecialOrderTransitionEnd
                        );
                        Queue showQueue = getSettings(BottomPanelView.this).createMainContainerQueue(
                                false,
                                this::onSpecialOrderContainerSwitched
                        );

                        getContentSwitcher(BottomPanelView.this).switchContent(
                                hideQueue,
                                showQueue,
                                TransitionCallbacks.forCrewOrder(getTransitionCallbacks(BottomPanelView.this))
                        );
                    } else if (OrderFacade.getInstance().isClassicMode()) {
                        // Coming from BUS_SELECTED, the bottom view gets a fixed height from a
                        // dimension. Every other previous state uses wrap content.
                        if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.BUS_SELECTED) {
                            ViewLayoutUtils.setViewHeight(getBottomView(BottomPanelView.this), (int) getContext().getResources().getDimension(R.dimen.add_arrival_address_padding_start));
                        } else {
                            ViewLayoutUtils.setWrapContentHeight(getBottomView(BottomPanelView.this));
                        }
                        if (getPreviousState(BottomPanelView.this) != FavoriteScreenState.ADDING_ENTRANCE
                                && getSettings(BottomPanelView.this).isAdditionalGroupEnabled())
                            getBottomView(BottomPanelView.this).setSeparatorShown(false);
                        // From these previous states the bottom view is re-attached hidden (GONE)
                        // before the transition starts.
                        if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED || getPreviousState(BottomPanelView.this) == FavoriteScreenState.BECOME_DRIVER
                                || getPreviousState(BottomPanelView.this) == FavoriteScreenState.OFFER || getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO) {
                            getBottomView(BottomPanelView.this).setVisibility(View.GONE);
                            setContainerView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
                        } else if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_CREW_TYPE) {
                            getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);
                        }

                        // Except when coming from BUS_SELECTED, the crew type menu is set to GONE
                        // and attached to its container if it is missing.
                        if (getPreviousState(BottomPanelView.this) != FavoriteScreenState.BUS_SELECTED) {
                            if (getSettings(BottomPanelView.this).hasCrewTypes()) {
                                getCrewTypeMenu(BottomPanelView.this).setVisibility(View.GONE);
                                if (getSettings(BottomPanelView.this).hasCrewTypes() && !isViewInContainer(R.id.crew_types_view_container, getCrewTypeMenu(BottomPanelView.this)))
                                    setContainerView(R.id.crew_types_view_container, getCrewTypeMenu(BottomPanelView.this));
                            }
                        }

                        // EDITING_ALL_ADDRESS is set again as the current state just before the
                        // queue towards NOTHING_SELECTED is created.
                        if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.EDITING_ALL_ADDRESS) {
                            getSettings(BottomPanelView.this).setState(FavoriteScreenState.EDITING_ALL_ADDRESS);
                        }

                        Queue hideQueue = getSettings(BottomPanelView.this).createStateQueue(
                                FavoriteScreenState.NOTHING_SELECTED,
                                this::onOrderTransitionStart,
                                this::onOrderTransitionEnd
                        );
                        Queue showQueue = getSettings(BottomPanelView.this).createMainContainerQueue(
                                false,
                                this::onOrderContainerSwitched
                        );

                        getContentSwitcher(BottomPanelView.this).switchContent(
                                hideQueue,
                                showQueue,
                                TransitionCallbacks.forCrewOrder(getTransitionCallbacks(BottomPanelView.this))
                        );
                    } else if (OrderFacade.getInstance().isListMode()) {
                        // List mode re-attaches the hidden bottom view for a wider set of previous
                        // states than classic mode. It adds FRAME_PARTNER, and PARTNER only while
                        // the partner is inactive.
                        if (getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                getPreviousState(BottomPanelView.this) == FavoriteScreenState.FRAME_PARTNER || getPreviousState(BottomPanelView.this) == FavoriteScreenState.BECOME_DRIVER
                                || getPreviousState(BottomPanelView.this) == FavoriteScreenState.OFFER || getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO
                                || (getPreviousState(BottomPanelView.this) == FavoriteScreenState.PARTNER && !getSettings(BottomPanelView.this).isPartnerActive())) {
                            getBottomView(BottomPanelView.this).setVisibility(View.GONE);
                            setContainerView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
                        }

                        // A separator that is not visible is made visible at a collapsed height
                        // rather than at its full one.
                        if (getBottomView(BottomPanelView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                            ViewLayoutUtils.collapseHeight(getBottomView(BottomPanelView.this).getBottomSeparator());
                            getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        }

                        // In list mode the show queue ends by hiding the main view container. The
                        // hide queue also takes an update callback between start and end.
                        Queue showQueue = getSettings(BottomPanelView.this).createMainContainerQueue(
                                false,
                                this::hideAdditionalView
                        );
                        Queue hideQueue = getSettings(BottomPanelView.this).createStateQueue(
                                FavoriteScreenState.NOTHING_SELECTED,
                                this::onListOrderTransitionStart,
                                this::onListOrderTransitionUpdate,
                                this::onListOrderTransitionEnd
                        );

                        getContentSwitcher(BottomPanelView.this).switchContent(
                                hideQueue,
                                showQueue,
                                ListTransitionCallbacks.forCrewOrder(getListTransitionCallbacks(BottomPanelView.this))
                        );
                    }
                } else {
                    // Without animation, views are attached directly, heights are animated to
                    // their measured values, and NOTHING_SELECTED is set here because no queue
                    // sets it.
                    getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
                    if (OrderFacade.getInstance().isListMode()) {
                        getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0F);
                    }

                    setContainerView(R.id.main_view_container, getCrewOrderView(BottomPanelView.this));
                    setContainerView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));

                    if (OrderFacade.getInstance().isClassicMode() && getSettings(BottomPanelView.this).isAdditionalGroupEnabled())
                        getBottomView(BottomPanelView.this).setSeparatorShown(false);

                    applyHeightAnimation(BottomPanelView.this, ViewLayoutUtils.measureHeight(getBottomView(BottomPanelView.this)), getBottomView(BottomPanelView.this));
                    applyHeightAnimation(BottomPanelView.this, ViewLayoutUtils.measureHeight(getCrewTypeMenu(BottomPanelView.this)), getCrewTypeMenu(BottomPanelView.this));
                    getSettings(BottomPanelView.this).setState(FavoriteScreenState.NOTHING_SELECTED);
                }
                // The return-to-track flag is cleared whenever the crew order view was not already
                // shown.
                getAddressesView(BottomPanelView.this).setReturnToTrack(false);
            }

            // Whatever path ran above, the bottom view ends up attached to its container.
            if (!isViewInContainer(R.id.bottom_view_container, getBottomView(BottomPanelView.this))) {
                setContainerView(R.id.bottom_view_container, getBottomView(BottomPanelView.this));
            }

            // With special transport selected, the crew types switch is forced to SPECIAL, the
            // separator is made visible and opaque, and the waiting and layout flags are cleared.
            // Otherwise the switch goes back to AUTO.
            if (JaldaToOrderManager.getInstance().isJaldaToSelected()) {
                if (getCrewTypesSwitch(BottomPanelView.this) != null) {
                    getCrewTypesSwitch(BottomPanelView.this).switchTo(CrewTypesSwitch.Mode.SPECIAL);
                }

                if (getBottomView(BottomPanelView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                    getBottomView(BottomPanelView.this).setSeparatorShown(true);
                }
                if (getBottomView(BottomPanelView.this).getBottomSeparator().getAlpha() != 1.0F) {
                    getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0F);
                }

                setWaitingForResult(BottomPanelView.this, false);
                setLayoutFlag(BottomPanelView.this, false);
            } else {
                if (getCrewTypesSwitch(BottomPanelView.this) != null)
                    getCrewTypesSwitch(BottomPanelView.this).switchTo(CrewTypesSwitch.Mode.AUTO);

                // In classic mode with the additional group enabled, the group replaces the
                // separator if it is not already visible.
                if (getSettings(BottomPanelView.this).isAdditionalGroupEnabled()) {
                    if (OrderFacade.getInstance().isClassicMode()) {
                        if (getBottomView(BottomPanelView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                            getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                            getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.GONE);
                        }
                    }
                }
            }

            // In list mode the separator ends visible regardless of the branches above.
            if (OrderFacade.getInstance().isListMode()) {
                getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called as the end step of the main-state hide queue. The crew types container is
         * emptied, and the bottom view is shown with its separator in place of the additional
         * group.
         */
        private void applyCrewTypesState() {
            clearContainer(R.id.crew_types_view_container);

            ViewLayoutUtils.setWrapContentHeight(getTypesContainer(BottomPanelView.this));

            ViewLayoutUtils.setWrapContentHeight(getSideContainer(BottomPanelView.this));
            getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);

            getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);
            getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);

            onScrollChanged(false, false);

            // The detail selection is reset only while crew type details are shown, and only when
            // a detail view exists.
            if (CrewTypeRepository.getInstance().isDetailsShown()) {
                if (getDetailView(BottomPanelView.this) != null) {
                    getDetailView(BottomPanelView.this).resetSelection();
                    getDetailView(BottomPanelView.this).refreshLayout();
                }
            }

            // This depends on special transport being enabled, not selected. The separator becomes
            // opaque even when no special transport is chosen.
            if (JaldaToOrderManager.getInstance().isJaldaToEnabled()) {
                getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0F);
            }
        }

        /**
         * If the pager is already in the main container, only the page changes. Otherwise the
         * pager is brought in by a transition, or attached directly without animation.
         */
        private void applySelectedPageState(FavoriteScreenState previousState, int currentPage) {
            prepareTransition(BottomPanelView.this);
            // The main container is shown for every previous state except SELECTING_CREW_TYPE.
            if (getPreviousState(BottomPanelView.this) != FavoriteScreenState.SELECTING_CREW_TYPE) {
                runShowMainContainer(BottomPanelView.this);
            }
            if (!isViewInContainer(R.id.main_view_container, getPagerView(BottomPanelView.this))) {
                if (shouldAnimate()) {
                    Queue showMainContainerSettings;
                    // A hidden main container is revealed as part of the switch, and the state
                    // becomes NOTHING_SELECTED. When it is already visible, an empty queue leaves
                    // only the state queue to run.
                    if (getMainViewContainer(BottomPanelView.this).getVisibility() != View.VISIBLE) {
                        prepareMainState(BottomPanelView.this);

                        showMainContainerSettings = getSettings(BottomPanelView.this).createMainContainerQueue(
                                true,
                                null
                        );

                        getSettings(BottomPanelView.this).setState(FavoriteScreenState.NOTHING_SELECTED);
                    } else {
                        showMainContainerSettings = getSettings(BottomPanelView.this).createEmptyQueue();
                    }

                    if (OrderFacade.getInstance().isClassicMode()) {
                        Queue stateSettings = getSettings(BottomPanelView.this).createStateQueue(
                                previousState,
                                this::onPageTransitionStart,
                                this::onPageTransitionEnd
                        );
                        // The switcher is marked as animating before the switch starts, in both
                        // classic and list mode.
                        getContentSwitcher(BottomPanelView.this).setAnimating(true);
                        getContentSwitcher(BottomPanelView.this).switchContent(
                                stateSettings,
                                showMainContainerSettings,
                                TransitionCallbacks.forPage(getTransitionCallbacks(BottomPanelView.this), previousState, currentPage)
                        );
                    } else if (OrderFacade.getInstance().isListMode()) {
                        Queue stateSettings = getSettings(BottomPanelView.this).createStateQueue(
                                previousState,
                                this::onListPageTransitionStart,
                                this::onListPageTransitionEnd
                        );
                        getContentSwitcher(BottomPanelView.this).setAnimating(true);
                        getContentSwitcher(BottomPanelView.this).switchContent(
                                stateSettings,
                                showMainContainerSettings,
                                ListTransitionCallbacks.forPage(getListTransitionCallbacks(BottomPanelView.this), previousState, currentPage)
                        );
                    }
                } else {
                    setContainerView(R.id.main_view_container, getPagerView(BottomPanelView.this));
                }

                // Once the pager is brought in, dragging of the main container stays off unless
                // page dragging is enabled.
                if (!RequirementsManager.getInstance().isPageDraggingEnabled()) {
                    setMainContainerDraggingState(false);
                }
            } else {
                // The pager view may be null here, so the page is set only when it exists.
                if (getPagerView(BottomPanelView.this) != null) {
                    getPagerView(BottomPanelView.this).setSelectedPage(currentPage);
                }
            }
        }

        /**
         * Used as the end step of the main container show queue. The indicator is not shown while
         * the panel is expanded.
         */
        private void showIndicatorWhenNotExpanded() {
            if (!getSettings(BottomPanelView.this).isExpanded()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * With animation, the transition starts only when the pre-screen view is not yet in the
         * main container. The block after the if/else then runs on both paths, right after the
         * transition is started rather than from its callbacks. Both paths therefore end with the
         * tab layout hidden, the drag animator in PRE_SCREEN at PRE_POSITION, and the crew type
         * and bottom containers emptied.
         */
        private void applyPreScreenState() {
            if (shouldAnimate()) {
                if (!isViewInContainer(R.id.main_view_container, getPreScreenView(BottomPanelView.this))) {
                    prepareTransition(BottomPanelView.this);

                    attachListener(BottomPanelView.this);
                    setMainContainerDraggingState(true);
                    getCrewTypeMenu(BottomPanelView.this).setNeedToFilterBuses(false);

                    Queue hideQueue = getSettings(BottomPanelView.this).createStateQueue(
                            FavoriteScreenState.PRE_SCREEN,
                            this::onPreScreenTransitionStart,
                            this::onPreScreenTransitionEnd
                    );
                    Queue showQueue = getSettings(BottomPanelView.this).createMainContainerQueue(
                            false,
                            this::onPreScreenContainerSwitched
                    );

                    getContentSwitcher(BottomPanelView.this).switchContent(
                            hideQueue,
                            showQueue,
                            this::onPreScreenShown
                    );
                }
            } else {
                getTabLayout(BottomPanelView.this).setVisibility(View.GONE);

                attachListener(BottomPanelView.this);
                getDragAnimator(BottomPanelView.this).setState(BaseDragAnimator.State.PRE_SCREEN);
                setContainerView(R.id.main_view_container, getPreScreenView(BottomPanelView.this));
                clearContainer(R.id.crew_types_view_container);
                clearContainer(R.id.bottom_view_container);
                getDragAnimator(BottomPanelView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);
                resetPanelLayout(BottomPanelView.this);
                hideBottomViews(BottomPanelView.this);
            }

            // Runs on both paths, so the pre-screen layout is in place even when no transition was
            // started.
            getTabLayout(BottomPanelView.this).setVisibility(View.GONE);
            attachListener(BottomPanelView.this);
            getDragAnimator(BottomPanelView.this).setState(BaseDragAnimator.State.PRE_SCREEN);
            setContainerView(R.id.main_view_container, getPreScreenView(BottomPanelView.this));

            getDragAnimator(BottomPanelView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);
            resetPanelLayout(BottomPanelView.this);
            hideBottomViews(BottomPanelView.this);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);

            if (getCrewTypesSwitch(BottomPanelView.this) != null) {
                getCrewTypesSwitch(BottomPanelView.this).switchTo(CrewTypesSwitch.Mode.AUTO);
            }

            // The bottom view may be null here, so its content is reset only when it exists.
            if (getBottomView(BottomPanelView.this) != null) {
                getBottomView(BottomPanelView.this).resetContent();
            }
            // Clears the state flag after the pre-screen layout is applied, as
            // applyBusSelectionState does.
            setStateFlag(BottomPanelView.this, false);
        }

        /**
         * Hides the whole main view container. It is used as the end step of the list-mode show
         * queue in applyBusSelectionState.
         */
        private void hideAdditionalView() {
            getMainViewContainer(BottomPanelView.this).setVisibility(View.GONE);
        }

        /**
         * Shows the adding-entrance screen. The layout reset, main container and focus release
         * happen on every call. The transition only runs when the main screen content is not in
         * the main container and the panel can animate. Otherwise nothing else happens, and there
         * is no direct attach fallback as the other screens have.
         */
        private void showAddingEntrance() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            releaseFocus(BottomPanelView.this);

            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getMainScreenContent(BottomPanelView.this))
                    && isReadyToAnimate()) {
                // When the order can be edited, the transition starts from the queue already on
                // screen and the footer is left alone. Otherwise the footer is prepared and the
                // transition starts from the default queue.
                if (isOrderEditAllowed()) {
                    ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

                    // The entrance hint needs both the facade flag and a visible additional block.
                    // Either one being off skips it.
                    if (OrderFacade.getInstance().isEntranceHintEnabled()
                            && BottomPanelView.getSettings2(BottomPanelView.this).isAdditionalVisible()) {
                        BottomPanelView.getBottomView(BottomPanelView.this).showEntranceHint();
                    }

                    Queue afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).getCurrentQueue();

                    // When editing an order, buttons are animated at the start and the
                    // order-specific finish runs at the end.
                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.ADDING_ENTRANCE, () -> {
                        BottomPanelView.runAnimateButtons(BottomPanelView.this);
                    }, () -> {
                        finishAddingEntranceFromOrder();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forAddingEntrance(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    // Every transition here that starts from createQueue(true, null) prepares the
                    // footer views first.
                    BottomPanelView.prepareFooterViews(BottomPanelView.this);
                    ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

                    if (OrderFacade.getInstance().isEntranceHintEnabled()
                            && BottomPanelView.getSettings2(BottomPanelView.this).isAdditionalVisible()) {
                        BottomPanelView.getBottomView(BottomPanelView.this).showEntranceHint();
                    }

                    Queue afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);

                    // This path uses its own start and finish steps rather than the order-editing
                    // ones.
                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.ADDING_ENTRANCE, () -> {
                        startAddingEntrance();
                    }, () -> {
                        finishAddingEntrance();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forAddingEntrance(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                }
            }
        }

        /**
         * Undoes selection layout. Crew type heights are reset only when crew types are shown. The
         * intercept frame is always emptied.
         */
        private void clearSelectionState() {
            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }

            BottomPanelView.getInterceptFrame(BottomPanelView.this).removeAllViews();
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

            FavoriteScreenState previousState = BottomPanelView.getPreviousState(BottomPanelView.this);

            // Screens that replaced the main container bring it back. Requirement, payment and
            // pre-order pickers only restore the bottom separator. Any other previous state gets
            // neither.
            if (previousState == FavoriteScreenState.SELECTING_CREW_TYPE ||
                    previousState == FavoriteScreenState.PARTNER ||
                    previousState == FavoriteScreenState.BECOME_DRIVER ||
                    previousState == FavoriteScreenState.OFFER ||
                    previousState == FavoriteScreenState.FRAME_PARTNER) {
                BottomPanelView.runShowMainContainer(BottomPanelView.this);
            } else if (previousState == FavoriteScreenState.SELECTING_REQUIREMENTS ||
                               previousState == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS ||
                               previousState == FavoriteScreenState.SELECTING_PRE_ORDER_TIME) {
                BottomPanelView.getBottomView(BottomPanelView.this).setBottomSeparatorVisible(true);
            }
        }

        /**
         * The check on the auction view keeps a second call from starting another transition while
         * the auction view is still in the main container.
         */
        private void showAuction() {
            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getAuctionAmountView(BottomPanelView.this))) {
                BottomPanelView.resetLayout(BottomPanelView.this);
                BottomPanelView.runShowMainContainer(BottomPanelView.this);
                BottomPanelView.prepareFooterViews(BottomPanelView.this);

                // The bottom view is null-checked here before it is marked busy for the
                // transition.
                if (BottomPanelView.getBottomView(BottomPanelView.this) != null) {
                    BottomPanelView.getBottomView(BottomPanelView.this).markAnimationBusy();
                }

                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

                // The auction always starts from the default queue, whatever screen came before
                // it.
                Queue defaultQueueFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);

                Queue queue = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.AUCTION, () -> {
                    BottomPanelView.runAnimateButtons(BottomPanelView.this);
                }, () -> {
                    finishAuction();
                });
                BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                               .play(queue, defaultQueueFrom, TransitionCallbacks.forAuction(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
            } else {
                // The auction view is still attached, so try again a bit later
                BottomPanelView.getAuctionAmountView(BottomPanelView.this).postDelayed(() -> showAuctionAfterDelay(), 300L);
            }
        }

        /**
         * Brings back the main screen without animation. The crew type menu is made visible before
         * it is attached.
         */
        private void showMainScreen() {
            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setVisibility(View.VISIBLE);
            }

            BottomPanelView.getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
            attachView(R.id.main_view_container, BottomPanelView.getCrewOrderView(BottomPanelView.this));

            // When crew types are hidden, their container is detached so a menu from an earlier
            // state does not stay on screen.
            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                attachView(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            } else {
                detachView(R.id.crew_types_view_container);
            }

            if (BottomPanelView.getSettings2(BottomPanelView.this).isBottomBlockVisible()) {
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup()
                          .setVisibility(View.VISIBLE);
            }

            // getDimension returns pixels as a float, and the int cast truncates it. For example,
            // 16.8 becomes 16. The separator height is taken from the corner radius dimension.
            int topSeparatorHeight = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewLayoutUtils.setViewHeight(BottomPanelView.getBottomView(BottomPanelView.this).getBottomSeparator(), topSeparatorHeight);

            // The order callbacks may be absent. When they are present, the loading indicator
            // follows the facade's current loading state.
            if (BottomPanelView.getOrderCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderCallbacks(BottomPanelView.this).setLoadingVisible(OrderFacade.getInstance()
                                                      .isLoading());
            }

            BottomPanelView.getPreferencesStore(BottomPanelView.this).setDragState(BaseDragAnimator.State.MAIN_SCREEN);
            // Set to full opacity so the separator shows whatever alpha it was left at.
            BottomPanelView.getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0f);
        }

        /**
         * Work mode and crew type are set before the attached check. A view that is already
         * attached is still switched to become-driver mode with no crew type.
         */
        private void showBecomeDriver() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.prepareWorkMode(BottomPanelView.this);
            BottomPanelView.getTripInfoView(BottomPanelView.this).setWorkMode(WebMenuView.CrewWorkMode.BECOME_DRIVER);
            BottomPanelView.getTripInfoView(BottomPanelView.this).setCrewType(null);

            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this))) {
                if (isReadyToAnimate()) {
                    Queue afterFrom;

                    // Only NOTHING_SELECTED and PRE_SCREEN start from the default queue with a
                    // prepared footer. Every other previous screen is animated away from its
                    // current queue.
                    if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.NOTHING_SELECTED &&
                                BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.PRE_SCREEN) {
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).getCurrentQueue();
                    } else {
                        BottomPanelView.prepareFooterViews(BottomPanelView.this);
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);
                    }

                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.BECOME_DRIVER, null, () -> {
                        finishBecomeDriver();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forPartnerOffer(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    attachView(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this));
                }
            }
        }

        /**
         * After an auction-related change, restores the separator and footer according to the
         * screen being left.
         */
        private void refreshAuctionState() {
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

            // showBusSelected hides the separators, so leaving BUS_SELECTED or NOTHING_SELECTED
            // has to show them again.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.BUS_SELECTED ||
                        BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.NOTHING_SELECTED) {
                BottomPanelView.runShowSeparator(BottomPanelView.this);
            }

            // Leaving the auction sets the footer's busy flag from the frozen state. The null
            // check guards a missing bottom view.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.AUCTION
                    && BottomPanelView.getBottomView(BottomPanelView.this) != null) {
                BottomPanelView.getBottomView(BottomPanelView.this).setFooterBusy(BottomPanelView.isFrozen(BottomPanelView.this));
            }
        }

        /**
         * The two paths run the same three layout calls in a different order. The animated path
         * resets first. The direct path shows the main container first.
         */
        private void showBusSelected() {
            if (isReadyToAnimate()) {
                BottomPanelView.resetLayout(BottomPanelView.this);
                BottomPanelView.hideSeparators(BottomPanelView.this);
                BottomPanelView.runShowMainContainer(BottomPanelView.this);

                // This is the only transition here that starts from createQueue(false, null) and
                // does not prepare the footer.
                Queue alwaysFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(false, null);
                Queue queue = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.BUS_SELECTED, () -> {
                    startBusSelection();
                }, () -> {
                    finishBusSelection();
                });

                BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                               .play(queue, alwaysFrom, TransitionCallbacks.forBusSelected(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
            } else {
                BottomPanelView.runShowMainContainer(BottomPanelView.this);
                BottomPanelView.resetLayout(BottomPanelView.this);
                BottomPanelView.hideSeparators(BottomPanelView.this);
                // The direct path empties the main container. The side container and bottom view
                // are then held at the normal margin height.
                detachView(R.id.main_view_container);

                int minHeight = (int) getContext().getResources()
                                                  .getDimension(R.dimen.normal_margin);
                ViewLayoutUtils.setViewHeight(BottomPanelView.getSideContainer(BottomPanelView.this), minHeight);
                ViewLayoutUtils.setViewHeight(BottomPanelView.getBottomView(BottomPanelView.this), minHeight);
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getInterceptFrame(BottomPanelView.this));
                attachView(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this));

                // The additional group is hidden only when the bottom view is attached here. A
                // bottom view that is already attached keeps its current additional group
                // visibility.
                if (!isViewAttached(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                    BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup()
                              .setVisibility(View.GONE);

                    attachView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
                }

                // Each callback is null-checked on its own. A payment click is raised, then crew
                // markers are shown for the main screen.
                if (BottomPanelView.getOrderCallbacks(BottomPanelView.this) != null) {
                    BottomPanelView.getOrderCallbacks(BottomPanelView.this).onPayClick();
                }

                if (BottomPanelView.getOrderCallbacks(BottomPanelView.this) != null) {
                    BottomPanelView.getOrderCallbacks(BottomPanelView.this).onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                }

                setCrewTypesEnabled(true);
                // In the direct path the BUS_SELECTED state is recorded here, after the views are
                // in place.
                BottomPanelView.getSettings2(BottomPanelView.this).setState(FavoriteScreenState.BUS_SELECTED);
                // INVISIBLE keeps the divider's space in the layout, so the menu height does not
                // shift. updateCrewTypes makes it VISIBLE again.
                BottomPanelView.getCrewTypeMenu(BottomPanelView.this).getTopDivider()
                            .setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Unlike clearViews, all heights are reset to wrap content whether or not crew types are
         * shown. The main container is always shown again.
         */
        private void hideAllViews() {
            BottomPanelView.getInterceptFrame(BottomPanelView.this).removeAllViews();
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypeMenu(BottomPanelView.this));

            BottomPanelView.runShowMainContainer(BottomPanelView.this);
        }

        /**
         * The separator is shown on every call, before the attached check.
         */
        private void showCombinedInfo() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            BottomPanelView.runShowSeparator(BottomPanelView.this);

            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getDialogHost(BottomPanelView.this))) {
                if (isReadyToAnimate()) {
                    Queue afterFrom;

                    // Only NOTHING_SELECTED starts from the default queue with a prepared footer.
                    if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.NOTHING_SELECTED) {
                        BottomPanelView.prepareFooterViews(BottomPanelView.this);
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);
                    } else {
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).getCurrentQueue();
                    }

                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.COMBINED_INFO, () -> {
                        startCombinedInfo();
                    }, () -> {
                        finishCombinedInfo();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forCombinedInfo(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    attachView(R.id.main_view_container, BottomPanelView.getDialogHost(BottomPanelView.this));
                }
            }
        }

        /**
         * The crew type menu is made visible on every call, but it is attached only when crew
         * types are shown. The bottom view is attached only if it is not already in its container.
         */
        private void restoreMainScreen() {
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setVisibility(View.VISIBLE);
            BottomPanelView.getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
            attachView(R.id.main_view_container, BottomPanelView.getCrewOrderView(BottomPanelView.this));

            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                attachView(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }

            if (!isViewAttached(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                attachView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
            }

            onScrollChanged(true, true);

            // When a special transport bundle can be created, the separator and button container
            // are forced fully visible and opaque. The separator height is the same truncated
            // corner radius used in showMainScreen.
            if (JaldaToOrderManager.getInstance()
                                            .isBundleReadyToCreate()) {
                int topSeparatorHeight = (int) getContext().getResources()
                                                           .getDimension(R.dimen.screen_default_corner_radius);
                ViewLayoutUtils.setViewHeight(BottomPanelView.getBottomView(BottomPanelView.this).getBottomSeparator(), topSeparatorHeight);
                BottomPanelView.getBottomView(BottomPanelView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                BottomPanelView.getBottomView(BottomPanelView.this).getBottomSeparator().setAlpha(1.0f);

                BottomPanelView.getBottomView(BottomPanelView.this).getButtonContainer()
                          .setVisibility(View.VISIBLE);
                BottomPanelView.getBottomView(BottomPanelView.this).getButtonContainer().setAlpha(1.0f);
            }
        }

        /**
         * Unlike become-driver and offer, this leaves the crew type as it is and only changes the
         * work mode.
         */
        private void showFramePartner() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.prepareWorkMode(BottomPanelView.this);
            BottomPanelView.getTripInfoView(BottomPanelView.this).setWorkMode(WebMenuView.CrewWorkMode.PARTNER_CREW_TYPE);

            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this))) {
                if (isReadyToAnimate()) {
                    Queue afterFrom;

                    // NOTHING_SELECTED and both address selection states start from the default
                    // queue. Every other screen is animated away from its current queue.
                    if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.NOTHING_SELECTED &&
                                BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS &&
                                BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).getCurrentQueue();
                    } else {
                        BottomPanelView.prepareFooterViews(BottomPanelView.this);
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);
                    }

                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.FRAME_PARTNER, null, () -> {
                        finishFramePartner();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forPartnerOffer(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    attachView(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this));
                }
            }
        }

        private void hideTopView() {
            // GONE removes the container from layout as well as hiding it.
            BottomPanelView.getMainViewContainer(BottomPanelView.this).setVisibility(View.GONE);
        }

        /**
         * There is no attached or ready check here, so every call builds a queue and calls play
         * again from the default queue. The footer is not prepared first.
         */
        private void showInvoiceAmount() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);

            Queue alwaysFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);

            Queue queue = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.INVOICE_AMOUNT, () -> {
                BottomPanelView.runAnimateButtons(BottomPanelView.this);
            }, () -> {
                finishInvoiceAmount();
            });

            BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                           .play(queue, alwaysFrom, TransitionCallbacks.forInvoiceAmount(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
        }

        /**
         * Like clearSelectionState, but the main container returns only after crew type,
         * become-driver and offer screens. The additional group is also shown again when it is
         * enabled.
         */
        private void clearViews() {
            BottomPanelView.getInterceptFrame(BottomPanelView.this).removeAllViews();

            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
            }

            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));

            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_CREW_TYPE ||
                    BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.BECOME_DRIVER ||
                    BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.OFFER) {
                BottomPanelView.runShowMainContainer(BottomPanelView.this);
            }

            if (BottomPanelView.getSettings2(BottomPanelView.this).isAdditionalVisible()) {
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup()
                          .setVisibility(View.VISIBLE);
            }
        }

        /**
         * Offer mode always clears the crew type, even when the view is already attached.
         */
        private void showOffer() {
            BottomPanelView.resetLayout(BottomPanelView.this);
            BottomPanelView.prepareWorkMode(BottomPanelView.this);
            BottomPanelView.getTripInfoView(BottomPanelView.this).setWorkMode(WebMenuView.CrewWorkMode.OFFER_SITE);
            BottomPanelView.getTripInfoView(BottomPanelView.this).setCrewType(null);

            if (!isViewAttached(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this))) {
                if (isReadyToAnimate()) {
                    Queue afterFrom;

                    // Only NOTHING_SELECTED starts from the default queue with a prepared footer.
                    if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.NOTHING_SELECTED) {
                        BottomPanelView.prepareFooterViews(BottomPanelView.this);
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).createQueue(true, null);
                    } else {
                        afterFrom = BottomPanelView.getSettings2(BottomPanelView.this).getCurrentQueue();
                    }

                    Queue after = BottomPanelView.getSettings2(BottomPanelView.this).buildQueue(FavoriteScreenState.OFFER, null, () -> {
                        finishOffer();
                    });

                    BottomPanelView.getTransitionPlayer(BottomPanelView.this)
                                   .play(after, afterFrom, TransitionCallbacks.forPartnerOffer(BottomPanelView.getTransitionCallbacks(BottomPanelView.this)));
                } else {
                    attachView(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this));
                }
            }
        }

        /**
         * Rebuilds the main screen around the crew type menu without a transition.
         */
        private void updateCrewTypes() {
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setVisibility(View.VISIBLE);
            BottomPanelView.getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);

            attachView(R.id.main_view_container, BottomPanelView.getCrewOrderView(BottomPanelView.this));

            if (BottomPanelView.getSettings2(BottomPanelView.this).isAdditionalVisible()) {
                // Alpha is raised only when it is below full. A fully opaque group is not touched.
                if (BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().getAlpha() < 1.0f) {
                    BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setAlpha(1.0f);
                }
            }

            if (BottomPanelView.getSettings2(BottomPanelView.this).isCrewTypesVisible()) {
                if (!isViewAttached(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this))) {
                    attachView(R.id.crew_types_view_container, BottomPanelView.getCrewTypeMenu(BottomPanelView.this));
                }
            } else {
                // When crew types are hidden, their container is emptied and collapsed rather than
                // just detached, so it takes no height.
                BottomPanelView.getCrewTypesContainer(BottomPanelView.this).removeAllViews();
                ViewLayoutUtils.collapseHeight(BottomPanelView.getCrewTypesContainer(BottomPanelView.this));
            }

            // Same separator and footer rules as refreshAuctionState.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.BUS_SELECTED
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.NOTHING_SELECTED) {
                BottomPanelView.runShowSeparator(BottomPanelView.this);
            }

            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.AUCTION
                    && BottomPanelView.getBottomView(BottomPanelView.this) != null) {
                BottomPanelView.getBottomView(BottomPanelView.this).setFooterBusy(BottomPanelView.isFrozen(BottomPanelView.this));
            }

            // Undoes the INVISIBLE divider set by the direct path of showBusSelected.
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).getTopDivider().setVisibility(View.VISIBLE);

            if (BottomPanelView.getOrderCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderCallbacks(BottomPanelView.this).setLoadingVisible(OrderFacade.getInstance()
                                                                              .isLoading());
            }

            // The update flag is raised before refreshLayout runs. Swapping the two calls would
            // refresh with the flag still in its old state.
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setNeedToUpdateTypes(true);
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).refreshLayout();
        }

        private void showPartnerCrew() {
            BottomPanelView.resetPanels(BottomPanelView.this);
            BottomPanelView.prepareTransitionViews(BottomPanelView.this);
            futureFavoriteScreenState = FavoriteScreenState.NOTHING_SELECTED; // as prepareWorkMode
            // The work mode is set before the shown-check, so it is applied even when the trip
            // info view is already on screen and nothing is animated.
            BottomPanelView.getTripInfoView(BottomPanelView.this)
                    .setWorkMode(WebMenuView.CrewWorkMode.PARTNER_CREW_TYPE);

            if (!isViewShown(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this))) {
                if (isNeedToUseAnimation()) {
                    Queue hideQueue;
                    FavoriteScreenState prev = BottomPanelView.getPreviousState(BottomPanelView.this);
                    // Coming from an empty or address-picking state, there is no screen to hand
                    // over from. The panel is collapsed and hidden as a whole, rather than
                    // animating the current screen out.
                    if (prev == FavoriteScreenState.NOTHING_SELECTED
                            || prev == FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                            || prev == FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                        hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);
                    } else {
                        hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent();
                    }
                    Queue queue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                            FavoriteScreenState.PARTNER,
                            this::onPartnerEntered,
                            this::onPartnerExited);
                    // The runner gets the entering queue and the leaving queue together, and the
                    // transition built by the factory drives both.
                    BottomPanelView.getTransitionRunner(BottomPanelView.this).run(queue, hideQueue,
                            ScreenTransitions2.createPartnerTransition(
                                    BottomPanelView.getTransitionFactory(BottomPanelView.this)));
                } else {
                    showView(R.id.main_view_container, BottomPanelView.getTripInfoView(BottomPanelView.this));
                }
            }
        }

        private void hideSecondaryView() {
            BottomPanelView.getMainViewContainer(BottomPanelView.this).setVisibility(View.GONE);
        }

        private void showSelectedView(FavoriteScreenState state, View additionalView) {
            BottomPanelView.resetPanels(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            BaseCustomView main = BottomPanelView.getCurrentState(BottomPanelView.this) == FavoriteScreenState.BONUS_SELECT
                    ? BottomPanelView.getBonusView(BottomPanelView.this)
                    : BottomPanelView.getPromoFragment(BottomPanelView.this);
            // The shown-check uses the bonus view in BONUS_SELECT and the promo fragment
            // otherwise. additionalView itself is only placed directly when animation is off.
            if (!isViewShown(R.id.main_view_container, main)) {
                if (isNeedToUseAnimation()) {
                    if (OrderFacade.getInstance().isCombinedFlow()) {
                        ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
                        // The bottom view is added with its additional group GONE, so the group
                        // takes no space until a later step shows it.
                        if (!isViewShown(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                            BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);
                            showView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
                        }
                        Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this)
                                .queueForState(state, this::onSelectedEntered, this::onSelectedExited);
                        // The panel is collapsed only when the main container is not on screen.
                        // When the container is already showing, the panel keeps its size for the
                        // transition.
                        if (BottomPanelView.getMainViewContainer(BottomPanelView.this).getVisibility() != View.VISIBLE) {
                            BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                        }
                        // The hide queue depends on whether the main container is visible at this
                        // point. When it is not, the current screen is queued; when it is, the
                        // panel is hidden instead.
                        Queue hideQueue = BottomPanelView.getMainViewContainer(BottomPanelView.this).getVisibility() != View.VISIBLE
                                ? BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent()
                                : BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);
                        BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                                ScreenTransitions2.createSelectedTransition(
                                        BottomPanelView.getTransitionFactory(BottomPanelView.this), additionalView));
                    } else if (OrderFacade.getInstance().isStandardFlow()
                            && BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()) {
                        // Unlike the combined branch, this collapses the panel before the bottom
                        // view is added. The button animation runs when the new state is entered.
                        if (BottomPanelView.getMainViewContainer(BottomPanelView.this).getVisibility() != View.VISIBLE) {
                            BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                        }
                        if (!isViewShown(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                            BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);
                            showView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
                        }
                        Queue hideQueue = BottomPanelView.getMainViewContainer(BottomPanelView.this).getVisibility() != View.VISIBLE
                                ? BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent()
                                : BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);
                        Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                                state, () -> BottomPanelView.runAnimateButtons(BottomPanelView.this), this::onViewExited);
                        BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                                ScreenTransitions2.createSelectedTransition(
                                        BottomPanelView.getTransitionFactory(BottomPanelView.this), additionalView));
                    }
                } else {
                    showView(R.id.main_view_container, additionalView);
                }
            }
        }

        private void resetBottomPanel() {
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setVisibility(View.GONE);

            if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()
                    && (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_COMMENT
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_PHONE
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.CODE_INPUT
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.BONUS_SELECT)) {
                // The height is collapsed before the group is made VISIBLE. So after comment,
                // phone, code or bonus input, the group enters the layout collapsed instead of at
                // full size.
                ViewLayoutUtils.collapseHeight(BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup());
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            BottomPanelView.runAnimateButtons(BottomPanelView.this);

            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO) {
                // After combined info, the bottom view stays in layout but draws nothing until its
                // alpha is raised again.
                BottomPanelView.getBottomView(BottomPanelView.this).setAlpha(0f);
            } else if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_REQUIREMENTS) {
                ViewLayoutUtils.collapseHeight(BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup());
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
            }
        }

        private void showViewForState(FavoriteScreenState state, View view) {
            BottomPanelView.resetPanels(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            // The pre-order view gets the new content before the shown-check. So the content
            // changes even when the view is already in the container and no transition runs.
            BottomPanelView.getPreOrderView(BottomPanelView.this).setAdditionalView(view);
            if (!isViewShown(R.id.main_view_container, BottomPanelView.getPreOrderView(BottomPanelView.this))) {
                if (isNeedToUseAnimation()) {
                    if (OrderFacade.getInstance().isCombinedFlow()) {
                        ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
                        Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this)
                                .queueForState(state, this::onStateViewEntered, this::onViewCleared);
                        Queue hideQueue;
                        if (BottomPanelView.getMainViewContainer(BottomPanelView.this).getVisibility() == View.VISIBLE) {
                            hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent();
                        } else {
                            BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                            hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);
                        }
                        BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                                ScreenTransitions2.createViewTransition(
                                        BottomPanelView.getTransitionFactory(BottomPanelView.this)));
                    } else if (OrderFacade.getInstance().isStandardFlow()
                            && BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()) {
                        // In the standard flow, the current screen is always queued to leave,
                        // whatever the main container's visibility.
                        Queue hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent();
                        Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                                state, () -> BottomPanelView.runAnimateButtons(BottomPanelView.this),
                                this::onStateViewCleared);
                        BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                                ScreenTransitions2.createViewTransition(
                                        BottomPanelView.getTransitionFactory(BottomPanelView.this)));
                    }
                } else {
                    showView(R.id.main_view_container, BottomPanelView.getPreOrderView(BottomPanelView.this));
                }
            }
        }

        private void showRequirementsPanel() {
            // Only comment and phone input bring the additional group back here. Other previous
            // states leave its visibility unchanged.
            if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()
                    && (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_COMMENT
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_PHONE)) {
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            // Combined info may have removed the bottom view from its container, so it is re-added
            // only when missing.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO) {
                if (!isViewShown(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                    showView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
                }
            }

            if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()
                    && BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_REQUIREMENTS) {
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setAlpha(1);
                // getDimension returns a float in pixels and the cast truncates it, so 96.75
                // becomes a height of 96. The group is also forced visible and fully opaque,
                // because an earlier screen may have left it faded or collapsed.
                ViewLayoutUtils.setViewHeight(BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup(),
                        (int) getContext().getResources().getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        /**
         * This path has no animation check: when the compact view is not shown, it always
         * collapses the panel and animates to SELECTING_CREW.
         */
        private void showCrewSelection() {
            BottomPanelView.resetPanels(BottomPanelView.this);
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setNeedToFilterBuses(true);
            // The order callbacks may be null. onOrderSent fires before the shown-check, so it is
            // called even when no transition follows.
            if (BottomPanelView.getOrderCallbacks(BottomPanelView.this) != null) {
                BottomPanelView.getOrderCallbacks(BottomPanelView.this).onOrderSent();
            }
            if (!isViewShown(R.id.main_view_container, BottomPanelView.getBusSelectionView(BottomPanelView.this))) {
                BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
                BottomPanelView.getBottomView(BottomPanelView.this).fadeInBottomSeparator();
                // The hide queue is always a full hide here, never the current screen, because the
                // panel is collapsed just above.
                Queue hideQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);
                Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                        FavoriteScreenState.SELECTING_CREW,
                        this::prepareBottomViews);
                BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                        ScreenTransitions2.createCrewTransition(
                                BottomPanelView.getTransitionFactory(BottomPanelView.this)));
            }
        }

        private void updateCrewTypesVisibility() {

            if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isCrewTypesAvailable()) {
                // After comment or phone input, the crew types view is collapsed and then made
                // visible. Other previous states keep it INVISIBLE, so it still takes layout space
                // without being drawn.
                if ((BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_COMMENT
                        || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_PHONE)) {
                    ViewLayoutUtils.collapseHeight(BottomPanelView.getCrewTypesView(BottomPanelView.this));
                    BottomPanelView.getCrewTypesView(BottomPanelView.this).setVisibility(View.VISIBLE);
                } else if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_CREW_TYPE) {
                    BottomPanelView.getCrewTypesView(BottomPanelView.this).setVisibility(View.INVISIBLE);
                    ViewLayoutUtils.collapseHeight(BottomPanelView.getCrewTypesTitle(BottomPanelView.this));
                } else if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.COMBINED_INFO) {
                    BottomPanelView.getCrewTypesView(BottomPanelView.this).setVisibility(View.INVISIBLE);
                    showView(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this));
                }
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
            }

            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            // After invoice amount, both the header and the crew types view are collapsed. The
            // crew types view is added only if it is not already in the container, so it is never
            // added twice.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.INVOICE_AMOUNT) {
                ViewLayoutUtils.collapseHeight(BottomPanelView.getHeaderView(BottomPanelView.this));
                ViewLayoutUtils.collapseHeight(BottomPanelView.getCrewTypesView(BottomPanelView.this));
                if (!isViewShown(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this))) {
                    showView(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this));
                }
            }
            BottomPanelView.runAnimateButtons(BottomPanelView.this);
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_COMMENT
                    || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_PHONE) {
                ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
            }
            // Leaving combined info also removes the dialog host from layout.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO) {
                BottomPanelView.getDialogHost(BottomPanelView.this).setVisibility(View.GONE);
            }
        }

        /**
         * There is no shown-check here, so every call rebuilds and runs the stops-list transition.
         */
        private void showStopsListRoute() {
            BottomPanelView.resetPanels(BottomPanelView.this);
            ViewLayoutUtils.collapseHeight(BottomPanelView.getCrewTypesTitle(BottomPanelView.this));
            BottomPanelView.runShowMainContainer(BottomPanelView.this);

            BottomPanelView.runShowSeparator(BottomPanelView.this);

            // Going back from SELECTING_ROUTE keeps the panel size and queues the current screen.
            // Any other previous state collapses the panel and hides it whole.
            Queue hideQueue = BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_ROUTE
                    ? BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent()
                    : BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, null);

            if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.SELECTING_ROUTE) {
                BottomPanelView.collapseBottomPanel(BottomPanelView.this);
            }
            Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                    FavoriteScreenState.SHOW_STOPS_LIST,
                    this::hideBottomViews,
                    this::showCrewSelectionTransition);
            BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                    ScreenTransitions2.createStopsTransition(
                            BottomPanelView.getTransitionFactory(BottomPanelView.this)));
        }

        private void showCrewTypesView() {
            BottomPanelView.getCrewTypesView(BottomPanelView.this).setVisibility(View.VISIBLE);
            BottomPanelView.getCrewTypesView(BottomPanelView.this).refresh();
        }

        private void showRouteSelection() {
            // Returning from the stops list reuses the views already prepared and skips the
            // collapse below, so the route screen replaces the list in place.
            if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.SHOW_STOPS_LIST) {
                BottomPanelView.prepareTransitionViews(BottomPanelView.this);
            }
            OrderFacade orderFacade = OrderFacade.getInstance();
            CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
            if (!isViewShown(R.id.main_view_container, BottomPanelView.getDataProvider(BottomPanelView.this))) {
                if (isNeedToUseAnimation()) {
                    if (BottomPanelView.getPreviousState(BottomPanelView.this) != FavoriteScreenState.SHOW_STOPS_LIST) {
                        BottomPanelView.collapseBottomPanel(BottomPanelView.this);
                    }
                    Queue setQueue = BottomPanelView.getScreenAnimator(BottomPanelView.this).queueForState(
                            FavoriteScreenState.SELECTING_ROUTE,
                            this::showRouteEntered,
                            this::showRouteExited);
                    Queue hideQueue = BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SHOW_STOPS_LIST
                            ? BottomPanelView.getScreenAnimator(BottomPanelView.this).queueCurrent()
                            : BottomPanelView.getScreenAnimator(BottomPanelView.this).queueHide(true, this::showIndicatorIfUnlocked);
                    BottomPanelView.getTransitionRunner(BottomPanelView.this).run(setQueue, hideQueue,
                            ScreenTransitions2.createRouteTransition(
                                    BottomPanelView.getTransitionFactory(BottomPanelView.this)));
                } else {
                    showView(R.id.main_view_container, BottomPanelView.getStopsListView(BottomPanelView.this));
                    // Without animation, the indicator is hidden only in the standard flow for
                    // crew groups other than normal or delivery. In every other case it is shown.
                    if (orderFacade.isStandardFlow() && !crewTypeRepository.isNormalOrDeliveryGroup()) {
                        BottomPanelView.this.setIndicatorVisibility(View.GONE);
                    } else {
                        BottomPanelView.this.setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                // When the route view is already shown, only the normal or delivery group changes
                // the indicator. Other groups leave it as it is.
                if (crewTypeRepository.isNormalOrDeliveryGroup()) {
                    setIndicatorVisibility(View.VISIBLE);
                    onScrollChanged(false, false);
                }
            }
        }

        private void updateCrewTypesState() {
            if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isCrewTypesAvailable()) {
                // post() runs showCrewTypesView later on the UI thread, after the rest of this
                // method has run. So the view ends up VISIBLE and refreshed even when a branch
                // below first sets it INVISIBLE.
                BottomPanelView.getCrewTypesView(BottomPanelView.this).post(this::showCrewTypesView);
                if ((BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_COMMENT
                        || BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.ADDING_PHONE)) {
                    ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesView(BottomPanelView.this));
                } else if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.SELECTING_CREW_TYPE) {
                    BottomPanelView.getBottomView(BottomPanelView.this).setBottomSeparatorVisible(false);
                    showView(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this));
                } else if (BottomPanelView.getPreviousState(BottomPanelView.this) == FavoriteScreenState.COMBINED_INFO) {
                    if (!isViewShown(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this))) {
                        showView(R.id.bottom_view_container, BottomPanelView.getBottomView(BottomPanelView.this));
                    }

                    BottomPanelView.getCrewTypesView(BottomPanelView.this).setVisibility(View.INVISIBLE);
                    if (!isViewShown(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this))) {
                        showView(R.id.crew_types_view_container, BottomPanelView.getCrewTypesView(BottomPanelView.this));
                    }
                }
            } else {
                // When crew types are not available, the container is emptied so no stale crew
                // types view stays behind.
                clearContainer(R.id.crew_types_view_container);
            }
        }

        private void showOrderPanel() {
            BottomPanelView.runShowMainContainer(BottomPanelView.this);
            // Alpha is reset as well as visibility, because a VISIBLE view with alpha 0 still
            // draws nothing.
            BottomPanelView.getPreScreenView(BottomPanelView.this).setAlpha(1f);
            BottomPanelView.getPreScreenView(BottomPanelView.this).setVisibility(View.VISIBLE);
        }

        /**
         * This restores the pre-screen layout in full: containers are cleared, heights go back to
         * wrap-content, and the trip info view is opaque again. The runner is reset last, after
         * the views are back in place.
         */
        private void resetToPreScreen() {
            BottomPanelView.getCrewTypeMenu(BottomPanelView.this).setVisibility(View.VISIBLE);
            BottomPanelView.getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
            showView(R.id.main_view_container, BottomPanelView.getPreScreenView(BottomPanelView.this));
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);

            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getHeaderView(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getSideContainer(BottomPanelView.this));
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getInterceptableLayout(BottomPanelView.this));

            BottomPanelView.getTripInfoView(BottomPanelView.this).setAlpha(1f);
            // The drag animator has to match the pre-screen layout, or later drags would start
            // from the state of the previous screen.
            BottomPanelView.getDragAnimator(BottomPanelView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

            BottomPanelView.getTransitionRunner(BottomPanelView.this).reset();
        }

        private void hideMainContainer() {
            BottomPanelView.getMainViewContainer(BottomPanelView.this).setVisibility(View.GONE);
        }

        private void refreshAdditionalGroup() {
            // This is the only place in this class that allows the bottom view to be null. Every
            // other method uses it directly.
            if (BottomPanelView.getBottomView(BottomPanelView.this) != null) {
                BottomPanelView.getBottomView(BottomPanelView.this).hideAuctionControl();
            }
        }

        /**
         * Static entry points that forward runner events to this instance's transition callbacks.
         */
        static void notifyTransitionStarted(ScreenTransitions transitions) {
            transitions.onTransitionStarted();
        }

        private void showMainAndCrewViews() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        static void notifyTransitionFinished(ScreenTransitions transitions) {
            transitions.onTransitionFinished();
        }

        private void finishBonusUpdate() {
            // The separator and additional group change only in the combined flow. The button
            // animation runs in every flow.
            if (OrderFacade.getInstance().isCombinedFlow()) {
                BottomPanelView.getBottomView(BottomPanelView.this).fadeInBottomSeparator();
                if (BottomPanelView.getScreenAnimator(BottomPanelView.this).isAdditionalAvailable()) {
                    BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            BottomPanelView.runAnimateButtons(BottomPanelView.this);
        }

        static void notifyTransitionCancelled(ScreenTransitions transitions) {
            transitions.onTransitionCancelled();
        }

        /**
         * The bottom view stays on screen with its separator, and the main and crew containers are
         * emptied.
         */
        private void showBottomPanelHidden() {
            BottomPanelView.getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
            BottomPanelView.getBottomView(BottomPanelView.this).setBottomSeparatorVisible(true);
            BottomPanelView.getBottomView(BottomPanelView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        static void notifyTransitionReverted(ScreenTransitions transitions) {
            transitions.onTransitionReverted();
        }

        private void showCrewSelectionAnimated() {
            BottomPanelView.getBottomView(BottomPanelView.this).setDepartureHighlight(true);
            clearContainer(R.id.crew_types_view_container);
            ViewLayoutUtils.setWrapContentHeight(BottomPanelView.getCrewTypesView(BottomPanelView.this));
            // Animation is switched back on here, so the next screen change runs animated again.
            setNeedToUseAnimation(true);
            BottomPanelView.getBottomView(BottomPanelView.this).setFooterBusy(false);
        }

        private void relayoutAuctionHints() {
            auctionAmountView.relayoutHints();
        }

        private void removeCrewAndBottomViews() {
            removeChildById(R.id.crew_types_view_container);
            removeChildById(R.id.bottom_view_container);
        }

        private void hideTopDivider() {
            crewTypesPanel.getTopDivider().setVisibility(INVISIBLE);
        }

        private void restoreMainLayout() {
            // Bus-stops mode is read once here so that the next-stops reset and the marker choice
            // below both use the same value.
            boolean checker = RouteManager.getInstance().isBusStopsMode();
            removeChildById(R.id.main_view_container);
            ViewLayoutUtils.cancelAnimation(dragContainer);
            // Coming back from crew-type selection shows the main container before the panel
            // layout is reset. It is shown again below in every case.
            if (previousBottomState == FavoriteScreenState.SELECTING_CREW_TYPE) {
                runShowMainContainer();
            }
            resetPanelLayout();
            // The isChildAttached checks keep a view from being added to a container that already
            // holds it.
            if (!isChildAttached(R.id.crew_types_view_container, crewTypesPanel))
                addChildView(R.id.crew_types_view_container, crewTypesPanel);
            if (!isChildAttached(R.id.bottom_view_container, orderPanel)) {
                // The additional group is hidden before the bottom view is reattached, so the view
                // reappears without it.
                orderPanel.getAdditionalGroup().setVisibility(GONE);
                addChildView(R.id.bottom_view_container, orderPanel);
            }
            crewInfoViewContainer.setVisibility(GONE);
            if (listener != null) listener.onPayClick();
            AcceptingOrderListManager.getInstance().resetSelectionState();
            // Upcoming bus stops are kept in bus-stops mode and cleared in every other mode.
            if (!checker) AcceptingOrderListManager.getInstance().resetNextStopsBus();
            if (listener != null) {
                listener.onPayClick();
                listener.setLoadingVisible(false);
                // Map markers follow the mode: stop and bus addresses in bus-stops mode, crews on
                // the main screen otherwise.
                if (checker) {
                    listener.onTariffSelected(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
                } else {
                    listener.onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                }
            }
            if (crewTypesPanel.getVisibility() != VISIBLE) {
                crewTypesPanel.setVisibility(VISIBLE);
            }
            // Pending animations are cancelled so that a late animation step cannot overwrite the
            // visibility set above.
            ViewLayoutUtils.cancelAnimation(crewTypeViewContainer);
            ViewLayoutUtils.cancelAnimation(crewTypesPanel);
            runShowMainContainer();
            if (isAnimationEnabled() && RouteManager.getInstance().isBusStopsMode()) {
                if (listener != null) {
                    listener.showNext();
                    listener.hideNext();
                }
            }
            // The layout is marked ready only after every panel has been reattached and made
            // visible.
            setLayoutReady(true);
        }

        private void hideBottomAndMain() {
            orderPanel.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
            removeChildById(R.id.main_view_container);
        }

        /**
         * The panels are detached and their running animations cancelled before being shown. An
         * interrupted fade could leave them partly transparent, so alpha is reset to 1.
         */
        private void showBottomAndCrewPanels() {
            removeChildById(R.id.bottom_view_container);
            removeChildById(R.id.crew_types_view_container);
            ViewLayoutUtils.cancelAnimation(commentHolder);
            ViewLayoutUtils.cancelAnimation(transportMenuHolder);
            orderPanel.setAlpha(1);
            crewInfoView.setAlpha(1);
            crewTypesPanel.setAlpha(1);
            crewOrderView.setAlpha(1);

            orderPanel.setVisibility(VISIBLE);
            crewInfoView.setVisibility(VISIBLE);
            crewTypesPanel.setVisibility(VISIBLE);
            crewOrderView.setVisibility(VISIBLE);
            getDialogHost().setVisibility(VISIBLE);
        }

        private void clearCrewAndBottomPanels() {
            removeChildById(R.id.crew_types_view_container);
            removeChildById(R.id.bottom_view_container);
        }

        /**
         * This acts only while the accepting-order list is in editing mode. Otherwise it leaves
         * the crew container alone.
         */
        private void clearCrewContainerIfIdle() {
            AcceptingOrderListManager manager = AcceptingOrderListManager.getInstance();
            if (manager.isEditing()) {
                removeChildById(R.id.crew_types_view_container);
                ViewLayoutUtils.cancelAnimation(commentHolder);
            }
        }

        private void resetCrewAndBottomPanels() {
            removeChildById(R.id.crew_types_view_container);
            removeChildById(R.id.bottom_view_container);
        }

        /**
         * The bottom view is removed only when the transition factory reports it is not needed for
         * the next screen.
         */
        private void clearBottomContainerIfNotReady() {
            if (!transitionFactory.isBottomViewRequired()) {
                removeChildById(R.id.bottom_view_container);
            }
        }

        private void showBottomSeparatorAndClearCrew() {
            orderPanel.getBottomSeparator().setVisibility(VISIBLE);
            removeChildById(R.id.crew_types_view_container);
            // The bottom view is attached only when the next screen needs it and it is not already
            // in the container.
            if (transitionFactory.isBottomViewRequired() &&
                    !isChildAttached(R.id.bottom_view_container, orderPanel)) {
                addChildView(R.id.bottom_view_container, orderPanel);
            }
            orderPanel.getAdditionalGroup().setVisibility(GONE);
        }

        private void resetBottomPanelState() {
            orderPanel.resetButtons();
            orderPanel.setButtonsVisible(true);
            runAnimateButtons();
        }

        private void hideAdditionalGroup() {
            orderPanel.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideCrewInfoAndSelectMainChild() {
            commentHolder.setVisibility(GONE);
            // The crew container is cleared only when coming from the empty state and the
            // container holds at least one child.
            if (previousBottomState == FavoriteScreenState.NOTHING_SELECTED && crewTypeViewContainer.getChildAt(0) != null) {
                removeChildById(crewTypeViewContainer.getId());
            }
        }

        private void resetBottomPanelStateAgain() {
            orderPanel.resetButtons();
            orderPanel.setButtonsVisible(true);
            runAnimateButtons();
        }

        private void hideAdditionalGroupAgain() {
            orderPanel.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideCommentHolder() {
            commentHolder.setVisibility(GONE);
        }

        // ---- Entry points of applyDisplayingState, one per displaying type ----

        static void showSuggestedAddresses(ScreenTransitions transitions) {
            transitions.expandMainContainer();
        }

        static void showAddressInput(ScreenTransitions transitions) {
            transitions.collapseMainContainer();
        }

        static void showNothingSelected(ScreenTransitions transitions) {
            transitions.applyMainState();
        }

        static void showPagerPage(ScreenTransitions transitions, FavoriteScreenState state, int page) {
            transitions.applySelectedPageState(state, page);
        }

        static void showCrewTypes(ScreenTransitions transitions) {
            transitions.showCrewSelectionAnimated();
        }

        static void showInputView(ScreenTransitions transitions, FavoriteScreenState state, View view) {
            transitions.showViewForState(state, view);
        }

        static void showAllAddressesEditing(ScreenTransitions transitions) {
            transitions.showMainContainer();
        }

        static void showPartner(ScreenTransitions transitions) {
            transitions.showPartnerCrew();
        }

        static void showCrewSelection(ScreenTransitions transitions) {
            transitions.showCrewSelection();
        }

        static void showBonusView(ScreenTransitions transitions, FavoriteScreenState state, View view) {
            transitions.showSelectedView(state, view);
        }

        static void showEntrance(ScreenTransitions transitions) {
            transitions.showAddingEntrance();
        }

        static void showBusSelected(ScreenTransitions transitions) {
            transitions.showBusSelected();
        }

        static void showInvoiceAmount(ScreenTransitions transitions) {
            transitions.showInvoiceAmount();
        }

        static void showAuction(ScreenTransitions transitions) {
            transitions.showAuction();
        }

        static void showRouteSelection(ScreenTransitions transitions) {
            transitions.showRouteSelection();
        }

        static void showStopsList(ScreenTransitions transitions) {
            transitions.showStopsPanel();
        }

        static void showStopsList(BottomPanelView panel) {
            panel.crewHelper.showStopsList();
        }

        static void showCombinedInfo(ScreenTransitions transitions) {
            transitions.showCombinedInfo();
        }

        static void showOffer(ScreenTransitions transitions) {
            transitions.showOffer();
        }

        static void showPreScreen(ScreenTransitions transitions) {
            transitions.applyPreScreenState();
        }

        static void showBecomeDriver(ScreenTransitions transitions) {
            transitions.showBecomeDriver();
        }

        static void showFramePartner(ScreenTransitions transitions) {
            transitions.showFramePartner();
        }

        // ---- Whether a transition may animate ----

        private boolean isReadyToAnimate() {
            return isPanelAnimationOn() && !isAnimationRunning;
        }

        private boolean shouldAnimate() {
            return isPanelAnimationOn();
        }

        private boolean isAnimationAllowed() {
            return isPanelAnimationOn();
        }

        private boolean isAnimationEnabled() {
            return isPanelAnimationOn();
        }

        private boolean isChildAttached(int containerId, View view) {
            return isViewInContainer(containerId, view);
        }

        private void detachView(int containerId) {
            clearContainer(containerId);
        }

        private void setLayoutReady(boolean ready) {
            isBottomLayoutReady = ready;
        }

        // ---- Runner events (see notifyTransitionStarted and the others) ----

        private void onTransitionStarted() {
            isAnimationRunning = true;
        }

        private void onTransitionFinished() {
            isAnimationRunning = false;
            getSettings(BottomPanelView.this).saveDisplayingType(displayingType);
        }

        private void onTransitionCancelled() {
            isAnimationRunning = false;
            getTransitionRunner(BottomPanelView.this).reset();
        }

        // The displaying type goes back to the one the transition started from.
        private void onTransitionReverted() {
            isAnimationRunning = false;
            displayingType = previousDisplayingType;
            getSettings(BottomPanelView.this).setState(displayingType);
        }

        // ---- Steps of the queues towards NOTHING_SELECTED, the pages and the pre-screen ----

        // First step: the bottom view and (when there are crew types) the crew type menu appear.
        private void showPanelViews() {
            getBottomView(BottomPanelView.this).setVisibility(View.VISIBLE);
            if (getSettings(BottomPanelView.this).hasCrewTypes()) {
                getCrewTypeMenu(BottomPanelView.this).setVisibility(View.VISIBLE);
            }
        }

        // Last step: the state reached is the current step, and animation is on again.
        private void finishPanelTransition(FavoriteScreenState state) {
            setCurrentStep(BottomPanelView.this, state);
            getSettings(BottomPanelView.this).saveDisplayingType(state);
            setNeedToUseAnimation(true);
        }

        private void onSpecialOrderTransitionStart() {
            showPanelViews();
        }

        private void onSpecialOrderTransitionEnd() {
            finishPanelTransition(FavoriteScreenState.NOTHING_SELECTED);
        }

        private void onSpecialOrderContainerSwitched() {
            clearContainer(R.id.main_view_container);
        }

        private void onOrderTransitionStart() {
            showPanelViews();
        }

        private void onOrderTransitionEnd() {
            finishPanelTransition(FavoriteScreenState.NOTHING_SELECTED);
        }

        private void onOrderContainerSwitched() {
            clearContainer(R.id.main_view_container);
        }

        private void onListOrderTransitionStart() {
            showPanelViews();
        }

        // Between start and end: the separator comes back to its full height.
        private void onListOrderTransitionUpdate() {
            ViewLayoutUtils.setWrapContentHeight(getBottomView(BottomPanelView.this).getBottomSeparator());
        }

        private void onListOrderTransitionEnd() {
            finishPanelTransition(FavoriteScreenState.NOTHING_SELECTED);
        }

        private void onPageTransitionStart() {
            showPanelViews();
        }

        private void onPageTransitionEnd() {
            finishPanelTransition(displayingType);
        }

        private void onListPageTransitionStart() {
            showPanelViews();
        }

        private void onListPageTransitionEnd() {
            finishPanelTransition(displayingType);
        }

        private void onPreScreenTransitionStart() {
            getTabLayout(BottomPanelView.this).setVisibility(View.GONE);
        }

        private void onPreScreenTransitionEnd() {
            finishPanelTransition(FavoriteScreenState.PRE_SCREEN);
        }

        // The pre-screen is already in the main container (applyPreScreenState puts it there as the
        // transition starts): it stays, and the faded-out panel comes back with it.
        private void onPreScreenContainerSwitched() {
            clearContainer(R.id.crew_types_view_container);
            getMainContainer(BottomPanelView.this).setAlpha(1f);
        }

        private void onPreScreenShown() {
            TransitionCallbacks.createShowListener(getTransitionCallbacks(BottomPanelView.this)).onFinished();
        }

        // ---- Steps of the queues that bring a screen into the main container ----

        private void onPartnerEntered() {
            runAnimateButtons(BottomPanelView.this);
        }

        private void onPartnerExited() {
            showView(R.id.main_view_container, getTripInfoView(BottomPanelView.this));
        }

        private void onSelectedEntered() {
            runAnimateButtons(BottomPanelView.this);
        }

        // The bonus view in BONUS_SELECT, the promo fragment otherwise (as in showSelectedView).
        private void onSelectedExited() {
            showView(R.id.main_view_container, getCurrentState(BottomPanelView.this) == FavoriteScreenState.BONUS_SELECT
                    ? getBonusView(BottomPanelView.this)
                    : getPromoFragment(BottomPanelView.this));
        }

        private void onViewExited() {
            onSelectedExited();
        }

        private void onStateViewEntered() {
            runAnimateButtons(BottomPanelView.this);
        }

        // showViewForState has put the view into the pre-order view; that one enters the container.
        private void onViewCleared() {
            showView(R.id.main_view_container, getPreOrderView(BottomPanelView.this));
        }

        private void onStateViewCleared() {
            onViewCleared();
        }

        private void showCrewSelectionTransition() {
            showView(R.id.main_view_container, getStopDetailView(BottomPanelView.this));
        }

        private void showRouteEntered() {
            runAnimateButtons(BottomPanelView.this);
        }

        private void showRouteExited() {
            showView(R.id.main_view_container, getDataProvider(BottomPanelView.this));
        }

        // Start and end steps of the queues that bring in the single screens.
        private void finishScreen(View view, FavoriteScreenState state) {
            showView(R.id.main_view_container, view);
            finishPanelTransition(state);
        }

        private void finishAddingEntrance() {
            finishScreen(getOrderDetailsView(BottomPanelView.this), FavoriteScreenState.ADDING_ENTRANCE);
        }

        private void finishAddingEntranceFromOrder() {
            finishAddingEntrance();
        }

        private void finishAuction() {
            finishScreen(getAuctionAmountView(BottomPanelView.this), FavoriteScreenState.AUCTION);
        }

        private void showAuctionAfterDelay() {
            getAuctionAmountView(BottomPanelView.this).setVisibility(View.VISIBLE);
        }

        private void finishBecomeDriver() {
            finishScreen(getTripInfoView(BottomPanelView.this), FavoriteScreenState.BECOME_DRIVER);
        }

        private void startBusSelection() {
            showPanelViews();
        }

        private void finishBusSelection() {
            finishScreen(getBusSelectionView(BottomPanelView.this), FavoriteScreenState.BUS_SELECTED);
        }

        private void startCombinedInfo() {
            showPanelViews();
        }

        private void finishCombinedInfo() {
            finishScreen(getDialogHost(BottomPanelView.this), FavoriteScreenState.COMBINED_INFO);
        }

        private void finishFramePartner() {
            finishScreen(getTripInfoView(BottomPanelView.this), FavoriteScreenState.FRAME_PARTNER);
        }

        private void finishInvoiceAmount() {
            finishScreen(getInvoiceAmountView(BottomPanelView.this), FavoriteScreenState.INVOICE_AMOUNT);
        }

        private void finishOffer() {
            finishScreen(getTripInfoView(BottomPanelView.this), FavoriteScreenState.OFFER);
        }
    }

    /**
     * Helpers that open and close the special-transport, comment, requirement and entrance screens
     * inside the main container.
     */
    private class MenuTransitions implements JaldaToTransitions {

        // A transition animates while the panel allows it; else its view is put in directly or not at all.
        private boolean canAnimate() {
            return isPanelAnimationOn();
        }

        private void clearAddingTransport() {
            removeChildById(R.id.main_view_container);
            showDefaultSubview();
        }

        private void finishAddingTransport() {
            orderPanel.setAdditionalMode(false);
            orderPanel.getAdditionalGroup().setVisibility(GONE);
        }

        private void prepareWorkTime() {
            orderPanel.resetButtons();
        }

        private void clearWorkTime() {
            removeChildById(R.id.main_view_container);
        }

        private void finishWorkTime() {
            orderPanel.setAdditionalMode(false);
            orderPanel.getAdditionalGroup().setVisibility(GONE);
        }

        private void prepareAvailableTransport() {
            ViewLayoutUtils.prepareAppearance(orderPanel.getAdditionalGroup());
            ViewLayoutUtils.cancelAnimation(transportMenuHolder);
            orderPanel.getAdditionalGroup().setVisibility(VISIBLE);
        }

        /**
         * This runs after the show queue ends. Alpha is forced to 1 so the additional group is
         * fully opaque, whatever state prepareAppearance left it in.
         */
        private void finishAvailableTransport() {
            removeChildById(R.id.main_view_container);
            orderPanel.setAdditionalMode(true);
            orderPanel.getAdditionalGroup().setAlpha(1.0F);
            orderPanel.setButtonsVisible(false);
        }

        private void finishAddingEntrance() {
            orderPanel.setVisibility(VISIBLE);
            orderPanel.setButtonsVisible(true);
            orderPanel.getAdditionalGroup().setVisibility(GONE);
            removeChildById(R.id.main_view_container);
            removeChildById(R.id.crew_types_view_container);
        }

        private void showAttrsList() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, attrsListView)) {
                addChildView(R.id.main_view_container, attrsListView);
                // The drag position is set to the top before the holder is attached, so the newly
                // shown screen starts at the top position.
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(dragContainer);
            }
        }

        public void showWorkTime() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, transportTimeView) && canAnimate()) {
                prepareTransition();
                runShowMainContainer();
                // The listener is set before the runner starts so that the end of the transition
                // is reported back to this panel.
                setTransitionListener(BottomPanelView.this);
                Queue currentQueue = transitionFactory.buildHideQueue();
                // The show queue gets three steps: prepare before the new screen appears, clear
                // the main container, and finish after the animation.
                Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::prepareWorkTime, this::clearWorkTime, this::finishWorkTime);
                // The runner takes the show queue first and the hide queue of the current screen
                // second.
                transitionRunner.start(nextQueue, currentQueue, screenHelper.workTimeTransition());
            }
        }

        private void showWorkTypes() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, workTypesView)) {
                removeChildById(R.id.main_view_container);
                addChildView(R.id.main_view_container, workTypesView);
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(dragContainer);
            }
        }

        public void showAvailableTransport() {
            prepareTransition();
            runShowMainContainer();
            setTransitionListener(BottomPanelView.this);
            if (!isChildAttached(R.id.main_view_container, jaldaToMenuView)) {
                // When animation is not possible, the view is attached directly with no
                // transition.
                if (canAnimate()) {
                    Queue currentQueue = transitionFactory.buildHideQueue();
                    Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::prepareAvailableTransport, this::finishAvailableTransport);
                    transitionRunner.start(nextQueue, currentQueue, screenHelper.availableTransportTransition());
                } else {
                    addChildView(R.id.main_view_container, jaldaToMenuView);
                }
            }
        }

        private void showAddingEntrance() {
            prepareTransition();
            runShowMainContainer();
            setTransitionListener(BottomPanelView.this);
            if (!isChildAttached(R.id.main_view_container, orderDetailsView) && canAnimate()) {
                // The entrance screen replaces the whole panel, so every panel is hidden, not only
                // the current screen.
                prepareFullTransition();
                Queue currentQueue = transitionFactory.buildHideAllQueue(true, null);
                // No prepare step is given here. The bottom panels are restored in
                // finishAddingEntrance after the queue completes.
                Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.ADDING_ENTRANCE, null, this::finishAddingEntrance);
                transitionRunner.start(nextQueue, currentQueue, screenHelper.addingEntranceTransition());
            }
        }

        private void showRequirements() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, requirementsView)) {
                if (requirementsView != null) {
                    requirementsView.setActive(true);
                }
                addChildView(R.id.main_view_container, requirementsView);
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(dragContainer);
            }
        }

        private void showComment() {
            prepareTransition();
            runShowMainContainer();
            // The special-transport comment view is used when special transport is enabled in the
            // settings. Otherwise the menu comment view is used.
            View view = selectCommentView();
            if (!isChildAttached(R.id.main_view_container, view)) {
                addChildView(R.id.main_view_container, view);
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(dragContainer);
            }
        }

        private void showTransportOptions() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, getTransportOptionsView())) {
                if (requirementsView != null) {
                    requirementsView.setActive(false);
                }
                // This guard stops a second transition from starting while one is running. The
                // flag is set before the queues are built.
                if (!isTransitionInProgress() && canAnimate()) {
                    setTransitionInProgress(true);
                    Queue currentQueue;
                    // Address and empty states hide the whole panel, others only the current screen
                    if (previousBottomState != FavoriteScreenState.NOTHING_SELECTED
                            && previousBottomState != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                            && previousBottomState != FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        currentQueue = transitionFactory.buildHideQueue();
                    } else {
                        prepareFullTransition();
                        currentQueue = transitionFactory.buildHideAllQueue(true, null);
                    }
                    Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                            null, this::finishTransportOptions);
                    transitionRunner.start(nextQueue, currentQueue, screenHelper.transportOptionsTransition());
                } else {
                    if (requirementsView != null) {
                        requirementsView.setActive(false);
                    }
                    addChildView(R.id.main_view_container, getTransportOptionsView());
                    // The direct attach skips animation. Animation is switched back on so the next
                    // screen change can animate.
                    setNeedToUseAnimation(true);
                }
            }
        }

        private void showAddingJaldaTo() {
            prepareTransition();
            runShowMainContainer();
            setTransitionListener(BottomPanelView.this);
            if (!isChildAttached(R.id.main_view_container, jaldaToView)) {
                if (canAnimate()) {
                    Queue currentQueue = transitionFactory.buildHideQueue();
                    Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.ADDING_SPECIAL_TRANSPORT,
                            this::prepareAddingTransport, this::clearAddingTransport, this::finishAddingTransport);
                    transitionRunner.start(nextQueue, currentQueue, screenHelper.addingTransportTransition());
                } else {
                    addChildView(R.id.main_view_container, jaldaToView);
                }
            }
        }

        /**
         * The choice depends only on the special-transport setting at the moment of the call.
         */
        private View selectCommentView() {
            if (AppSettings.getInstance().isJaldaToEnabled()) {
                return jaldaToCommentView;
            }
            return commentView;
        }

        /**
         * This runs when the transport-options show queue ends. It restores the bottom buttons and
         * empties the main and crew containers.
         */
        private void finishTransportOptions() {
            setTransitionInProgress(false);
            orderPanel.setVisibility(VISIBLE);
            orderPanel.setButtonsVisible(true);
            orderPanel.getAdditionalGroup().setVisibility(GONE);
            removeChildById(R.id.main_view_container);
            removeChildById(R.id.crew_types_view_container);
        }

        private void prepareAddingTransport() {
            orderPanel.resetButtons();
        }

        // The special transport form's pages (JaldaToTransitions) under the names used here.
        @Override
        public void showAddingComment() {
            showComment();
        }

        @Override
        public void showOptions() {
            showTransportOptions();
        }

        @Override
        public void showAddingTransport() {
            showAddingJaldaTo();
        }

        @Override
        public void showWorkType() {
            showWorkTypes();
        }

        @Override
        public void showAttrs() {
            showAttrsList();
        }

        @Override
        public void showEntrance() {
            showAddingEntrance();
        }

        @Override
        public void showSimpleAttrs() {
            showRequirements();
        }

        private boolean transitionInProgress;

        private boolean isTransitionInProgress() {
            return transitionInProgress;
        }

        private void setTransitionInProgress(boolean inProgress) {
            transitionInProgress = inProgress;
        }

        private void prepareTransition() {
            BottomPanelView.prepareTransition(BottomPanelView.this);
        }

        // The whole panel leaves: the bottom views are made ready to be hidden with it.
        private void prepareFullTransition() {
            prepareTransition();
            prepareFooterViews(BottomPanelView.this);
        }

        private boolean isChildAttached(int containerId, View view) {
            return isViewInContainer(containerId, view);
        }

        // The options screen of special transport: the request view.
        private View getTransportOptionsView() {
            return jaldaToRequestView;
        }

        // With the adding screen gone, the order panel shows its buttons again.
        private void showDefaultSubview() {
            orderPanel.setVisibility(VISIBLE);
            orderPanel.setButtonsVisible(true);
        }
    }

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

        // Crews are on the map for the main screen once an arrival is chosen, for the pre-screen
        // while it is shown.
        private boolean isMainScreenCrewsAvailable() {
            return displayingType != FavoriteScreenState.PRE_SCREEN && OrderFacade.getInstance().hasDestinations();
        }

        private boolean isPreScreenCrewsAvailable() {
            return displayingType == FavoriteScreenState.PRE_SCREEN;
        }

        // End listeners of the transitions the screen helpers run.
        static PropertyAnimator.EndListener createPartnerTransition(TransitionCallbacks callbacks) {
            return TransitionCallbacks.forPartnerOffer(callbacks);
        }

        static PropertyAnimator.EndListener createSelectedTransition(TransitionCallbacks callbacks, View view) {
            return () -> {
                if (view != null) view.setAlpha(1f);
                TransitionCallbacks.createShowListener(callbacks).onFinished();
            };
        }

        static PropertyAnimator.EndListener createViewTransition(TransitionCallbacks callbacks) {
            return TransitionCallbacks.createShowListener(callbacks);
        }

        static PropertyAnimator.EndListener createCrewTransition(TransitionCallbacks callbacks) {
            return TransitionCallbacks.forCrewOrder(callbacks);
        }

        static PropertyAnimator.EndListener createStopsTransition(TransitionCallbacks callbacks) {
            return TransitionCallbacks.createShowListener(callbacks);
        }

        static PropertyAnimator.EndListener createRouteTransition(TransitionCallbacks callbacks) {
            return TransitionCallbacks.createShowListener(callbacks);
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
            BottomPanelView.getStopDetailView(BottomPanelView.this).setRoute(BottomPanelView.getDataProvider(BottomPanelView.this).getCurrentRoute());
            setContainerView(R.id.main_view_container, BottomPanelView.getStopDetailView(BottomPanelView.this));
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

    public BottomPanelView(Context context) {
        super(context);
        createViews();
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
     * The three is*BackgroundSet flags record which background is currently set, and setting
     * one clears the other two. The guard avoids resetting the drawable on every touch move.
     * Because the default flag starts true, the first call does nothing.
     */
    private void setDefaultBackground() {
        if (!isDefaultBackgroundSet) {
            isDefaultBackgroundSet = true;
            isTransparentBackgroundSet = false;
            isWhiteBackgroundSet = false;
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
                new AlertDialogs.AlertDialogBuilder(dialogsActivity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(messageId).setPositiveButton(android.R.string.ok, null).setCancelable(true)
                        .show(AlertDialogs.AlertDialogBuilder.generateTag());
            }
        }

        postDelayed(this::resetCancelWarning, 2000L);
    }

    private void setupContainerTouch() {
        bottomContainer.setOnTouchListener((view, event) -> onMainContainerTouch(view, event));
    }

    private void setTransparentBackground() {
        if (!isTransparentBackgroundSet) {
            isTransparentBackgroundSet = true;
            isDefaultBackgroundSet = false;
            isWhiteBackgroundSet = false;
            dragContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void setupSheetTouch() {
        dragContainer.setOnTouchListener((view, event) -> onSheetTouch(view, event));
    }

    private void setWhiteBackground() {
        if (!isWhiteBackgroundSet) {
            isWhiteBackgroundSet = true;
            isDefaultBackgroundSet = false;
            isTransparentBackgroundSet = false;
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
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = timer.subscribe(this::enableCrewTypeSelection, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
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
            if (menuTabsView != null) {
                // Tab indices: 0 is requirements, 1 is payment options, 2 is pre-order.
                menuTabsView.setSelectedTab(1);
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
                if (menuTabsView != null) {
                    menuTabsView.setSelectedTab(0);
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
            if (menuTabsView != null) {
                menuTabsView.setSelectedTab(2);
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
        disposables.clear();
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
        } else if (jaldaToMenuView != null && jaldaToMenuView.handleBack()) {
            return true;
        } else if (jaldaToRequestView != null && jaldaToRequestView.validateForm()) {
            return true;
        } else if (crewOrderView != null && crewOrderView.handleBack()) {
            return true;
        } else if (jaldaToView != null && jaldaToView.trySelectJaldaTo()) {
            return true;
        } else if (jaldaToCommentView != null && jaldaToCommentView.onBackPressed()) {
            return true;
        } else if (transportTimeView != null && transportTimeView.requestTimeSelection()) {
            return true;
        } else if (workTypesView != null && workTypesView.requestSelection()) {
            return true;
        } else if (crewTypesListener != null && crewTypesListener.consumeBack()) {
            return true;
        } else if (addressListPanel != null && addressListPanel.submitSelection()) {
            return true;
        } else if (trackListView != null && trackListView.onBackPressed()) {
            Analytics.getInstance().logNotificationOpen();
            return true;
        } else if (webMenuView != null && webMenuView.handleBackPressed()) {
            return true;
        } else if (commentView != null && commentView.onBackPressed()
                && JaldaToOrderManager.getInstance().isActive() && OrderFacade.getInstance().isCancelable()) {
            return true;
        } else if (attrsListView != null && attrsListView.onBackPressed()) {
            return true;
        } else if (mapController != null && mapController.refresh()) {
            return true;
        } else if (promoFragment != null && promoFragment.onBackPressed()) {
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
        } else if (stopDetailView != null && stopDetailView.isAttachedToWindow() && stopDetailView.isSwipeEnabled()) {
            // Leaving the stop detail clears the selected stop and returns to the state in
            // lastDisplayingType.
            RouteManager.getInstance().setSelectedStop(null);
            setDisplayingType(lastDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshViews();
            return true;
        } else if (requestAmountView != null && requestAmountView.isAttachedToWindow() && requestAmountView.isValid()) {
            setDisplayingType(FavoriteScreenState.SELECTING_PAYMENT_OPTIONS);
            refreshViews();
            return true;
        } else if (auctionAmountView != null && auctionAmountView.isAttachedToWindow() && auctionAmountView.isDraggable()) {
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
        } else if (requirementsView != null) {
            // clearChanges runs whenever this branch is reached, even when handleBackPress then
            // returns false.
            requirementsView.clearChanges();
            if (requirementsView.handleBackPressed()) {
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

    public void setCrewTypesEnabled(boolean isEnabled) {
        // Requires crewTypesPanel to be set.
        crewTypesPanel.setSelectable(isEnabled);
    }

    // A route goes on to the order's checks as the tabs' Order does; a departure alone first shows its entrance step.
    @Override
    public void createOrder() {
        if (OrderFacade.getInstance().isRouteDefined()) openOrderCreation();
        else if (listener != null) listener.onUpdateDone();
    }

    public void onRouteStopped() {
        if (crewTypesPanel != null) {
            crewTypesPanel.refreshCostState();
        }
        setNeedToLoadRouteTransport(false);
    }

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

    public void disableScrolling() {
        // Requires crewTypesListener to be set.
        crewTypesListener.setScrollable(false);
    }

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
        // The client's price is for the order being made (the editor offers "Back to tariff" before any order).
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            setTabsAndButtonDisplayingType(FavoriteScreenState.AUCTION);
            setDisplayingType(FavoriteScreenState.AUCTION);
            refreshViews();
        }
    }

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
        if (auctionAmountView != null) {
            auctionAmountView.refresh();
        }
    }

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

    public void onNothingSelected() {
        setTabsAndButtonDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        refreshViews();
    }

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

        orderPanel.setAlpha(1f);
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
            orderPanel.refreshOnResume();
            // refreshOnResume leaves special transport's footer alone: it follows the departure the map fills in here.
            if (JaldaToOrderManager.getInstance().isActive()) orderPanel.updateFooterText();
        }
    }

    public void onCodeInput() {
        setDisplayingType(FavoriteScreenState.CODE_INPUT);
        refreshViews();
    }

    public void onAuctionRequested() {
        // The auction value is applied only when acceptable. The menu returns to the idle state
        // either way.
        if (auctionAmountView != null && auctionAmountView.isAcceptable()) {
            onAmountChanged(auctionAmountView.getValue());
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
        MenuIconCache tabsView = menuTabsView;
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
        if (attrsListView != null) {
            attrsListView.clearCaches();
        }
        if (workTypesView != null) {
            workTypesView.clearAdapter();
        }
        if (crewTypesPanel != null) {
            crewTypesPanel.clearCrewTypeSelection();
        }
        if (trackListView != null) {
            trackListView.clearState();
        }
        if (orderPanel != null) {
            orderPanel.clearCaches();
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

    /**
     * What the panel does when one of its transitions has played: the runner is idle again, and
     * the displaying type reached is kept as the settled one.
     */
    private class PanelTransitionCallbacks implements TransitionCallbacks {

        @Override
        public void onShown() {
            isAnimationRunning = false;
            previousBottomState = displayingType;
            if (appSettings != null) appSettings.saveDisplayingType(displayingType);
        }

        @Override
        public void onHidden() {
            isAnimationRunning = false;
        }

        @Override
        public void onMainScreenShown() {
            // As without animation, the main screen's view ends up in the main container.
            setContainerView(R.id.main_view_container, getMainScreenView(BottomPanelView.this));
            onShown();
            setIndicatorVisibility(View.VISIBLE);
            refreshViews();
        }

        @Override
        public void onCrewOrderShown() {
            onShown();
        }

        @Override
        public void onPageShown(FavoriteScreenState previousState, int currentPage) {
            // As without animation, the pager ends up in the main container, on the page asked for.
            setContainerView(R.id.main_view_container, getPagerView(BottomPanelView.this));
            getPagerView(BottomPanelView.this).refresh();
            getPagerView(BottomPanelView.this).setSelectedPage(currentPage);
            previousDisplayingType = previousState;
            pendingPage = -1;
            onShown();
        }

        @Override
        public void onAddingEntranceShown() {
            onShown();
        }

        @Override
        public void onAuctionShown() {
            onShown();
        }

        @Override
        public void onPartnerOfferShown() {
            onShown();
        }

        @Override
        public void onBusSelectedShown() {
            onShown();
        }

        @Override
        public void onCombinedInfoShown() {
            onShown();
        }

        @Override
        public void onInvoiceAmountShown() {
            onShown();
        }
    }

	/**
	 * Builds animation end listeners that swap the content of main_view_container once an
	 * animation finishes, so the content never changes mid-animation. Every mode ends with the
	 * drag panel snapped to the top position.
	 */
	private class ContentSwitcher {
		/**
		 * The returned listener is bound to this switcher and does nothing until the animator
		 * calls it.
		 */
		private PropertyAnimator.EndListener createWithIndicatorAnimation() {
			return this::showWithIndicator;
		}

		private PropertyAnimator.EndListener createWithoutIndicatorAnimation() {
			return this::showWithoutIndicator;
		}

		private PropertyAnimator.EndListener createOverlayAnimation() {
			return this::showOverlay;
		}

		private PropertyAnimator.EndListener createAltAnimation() {
			return this::showAlt;
		}

		/**
		 * Main screen mode: shows the special transport view and shows the service-type indicator
		 * only when more than one crew type exists.
		 */
		private void showWithIndicator() {
			showContent(R.id.main_view_container, getJaldaToView());
			prepareMainScreenMode();

			// A null list is treated like a one-element list, so the indicator stays hidden when
			// crew types are unavailable.
			List<?> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(false);

			// Если в списке служб только 1 элемент, то, значит, доступен всего 1 тип службы,
			// переключать на месте тут нечего
			setIndicatorVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);

			// Position must be set before applyTo, otherwise the target view is moved to the
			// previous position.
			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}

		/**
		 * Hides the indicator unconditionally, whatever the crew type count.
		 */
		private void showWithoutIndicator() {
			showContent(R.id.main_view_container, getSuggestedAddressesView());
			prepareJaldaToMode();
			setIndicatorVisibility(View.GONE);

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}

		private void showOverlay() {
			showContent(R.id.main_view_container, getPaymentView());

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());

			// Only the overlay mode makes the panel non-interactive; the other modes here leave
			// interactivity as it was.
			setPanelInteractive(false);
		}

		private boolean animating;

		private void setAnimating(boolean animating) {
			this.animating = animating;
			isAnimationRunning = animating;
		}

		/** Plays the two queues; the switcher counts as animating until both are through. */
		private void switchContent(Queue hideQueue, Queue showQueue, PropertyAnimator.EndListener end) {
			setAnimating(true);
			transitionRunner.play(hideQueue, showQueue, () -> {
				setAnimating(false);
				if (end != null) end.onFinished();
			});
		}

		private ViewGroup getTargetView() {
			return dragContainer;
		}

		private View getJaldaToView() {
			return jaldaToView;
		}

		private View getSuggestedAddressesView() {
			return addressListPanel;
		}

		private View getPaymentView() {
			return orderDetailsView;
		}

		private View getTrackingView() {
			return trackListView;
		}

		private void prepareMainScreenMode() {
			orderPanel.setAdditionalMode(false);
		}

		private void prepareJaldaToMode() {
			orderPanel.setAdditionalMode(true);
		}

		private void setPanelInteractive(boolean interactive) {
			dragEnabled = interactive;
		}

		// End listeners of the special transport screens: the screen enters the main container.
		private PropertyAnimator.EndListener workTimeTransition() {
			return () -> showScreen(transportTimeView);
		}

		private PropertyAnimator.EndListener availableTransportTransition() {
			return () -> showScreen(jaldaToMenuView);
		}

		private PropertyAnimator.EndListener transportOptionsTransition() {
			return () -> showScreen(jaldaToRequestView);
		}

		private PropertyAnimator.EndListener addingTransportTransition() {
			return () -> showScreen(jaldaToView);
		}

		private PropertyAnimator.EndListener addingEntranceTransition() {
			return () -> showScreen(orderDetailsView);
		}

		private void showScreen(View view) {
			showContent(R.id.main_view_container, view);
			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}

		private void showAlt() {
			showContent(R.id.main_view_container, getTrackingView());

			getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
			getDragAnimator().applyTo(getTargetView());
		}
	}
}
