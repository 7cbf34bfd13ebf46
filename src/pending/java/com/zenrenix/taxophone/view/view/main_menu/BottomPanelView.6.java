package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.Analytics;
import callbacks.Callback;
import app.client.ClientInfoRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import config.ConfigStore;
import disposables.DisposableBag;
import disposables.DisposableHandle;
import logging.ErrorLogger;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import app.order.OrderFacade;
import schedulers.MainThreadScheduler;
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
import java.util.Queue;

/**
 * The panel serves as the listener for all of its child views and routes their events to
 * screen-state changes and to the host callbacks.
 */
public class BottomPanelView extends BaseCustomView implements MenuOptionsView.OptionsListener, MenuTabsAndButtonView.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, MenuSelectOrderView.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener, TransportDurationView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener, WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener, CrewSectionView.Listener, MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener, OrderDetailsView.Listener, MenuRequirementAdditionalView.AdditionalViewListener, MenuCommentView.MenuCommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener, WebMenuView.WebMenuListener, TransportTimeView.TimeListener, MapController.Listener, MenuBonusView.BonusListener, PromoFragment.PromoListener, MainMenuListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener, AddressSelectView.AddressSelectListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener, RequirementsView.RequirementsListener {
    private WebMenuView webMenuView;
    private float lastDragOffset;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private boolean isLocked;
    private boolean externalUpdatePending;
    private boolean isDragging;
    private MenuCommentView commentView;
    private boolean isTariffChanging;
    private boolean isAddressSelecting;
    private boolean isBonusSelecting;
    private MenuBonusView bonusView;
    private boolean isSelectingStop;
    private boolean isUpdateSuppressed;
    private MenuComboAddressesView addressesView;
    private View separatorView;
    private AuctionAmountView auctionAmountView;
    private BusView busView;
    private MainMenuDragAnimator dragAnimator;
    private OrderMenuCallbacks listener;
    private FavoriteScreenState displayingType;
    private FavoriteScreenState previousDisplayingType;
    private ViewGroup contentContainer;
    private TransitionCallbacks transitionCallbacks;
    private InterceptableFrameLayout dragContainer;
    private ViewGroup mainContainer;
    private ViewGroup sidePanel;
    private MenuOptionsView menuOptionsView;
    private MenuTabsAndButtonView orderTypeButtonView;
    private MapController mapController;
    private CrewTypeSelectView crewTypeMenu;
    private CommentView transportCommentView;
    private boolean detailsVisible;
    private JaldaToRequestView jaldaToRequestView;
    private JaldaToMenuView jaldaToMenuView;
    private WorkTypesView workTypesView;
    private boolean costIndeterminate;
    private AttrsListView attrsListView;
    private JaldaToView jaldaToView;
    private TransportTimeView transportTimeView;
    private boolean crewTypesVisible;
    private RequirementsView requirementsView;
    private float dragOffset;
    private final Callback callback = Callback.getInstance();
    private int extraHeight = -1;
    private boolean busSelectionPending = false;
    private boolean isAnimationEnabled = true;
    private boolean isFirstShow = true;

    /**
     * This returns false while the button view has not been created yet.
     */
    public boolean isMainScreenReady() {
        return orderTypeButtonView != null && orderTypeButtonView.isAuctionAvailable();
    }

    @Override
    public void onRefreshRequested() {
        orderTypeButtonView.updateFooterText();
    }

    @Override
    public void onBonusSelectRequested() {
        setDisplayingType(FavoriteScreenState.BONUS_SELECT);
        refreshViews();
    }

    @Override
    public void onDismissed() {

    }

    public void updateBonusView() {
        if (bonusView != null) {
            bonusView.updateBonuses();
        }
    }

    @Override
    public void onInvoiceAmountRequested() {
        // The invoice screen opens only when a host exists and reports the invoice as available.
        // In every other case the request is ignored.
        if (listener != null && listener.isInvoiceAvailable()) {
            setDisplayingType(FavoriteScreenState.INVOICE_AMOUNT);
            refreshViews();
        }
    }

    @Override
    public void onArrivalFromSuggestedRequested() {
        // Animation is switched on before the state changes, so the move to arrival selection is
        // animated. The display type of the addresses view is set after the refresh, and the host
        // hears of the change last.
        setNeedToUseAnimation(true);
        setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews();
        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onArrivalChanged();
        }
    }

    @Override
    public void onMainButtonClicked() {
        if (listener != null) {
            // While the drag animation runs, the host is set to non-cancelable and its loading
            // indicator is hidden.
            listener.setCancelable(false);
            listener.setLoadingVisible(false);
        }
        // The button view goes back to wrap-content height before the animation starts, so the
        // animator measures its natural size rather than a height left over from an earlier
        // transition.
        ViewLayoutUtils.setWrapContentHeight(orderTypeButtonView);
        // The reset to the nothing-selected state waits until the drag animation to MAIN_SCREEN
        // has finished. Resetting earlier would change the panel while it is still moving.
        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN).whenFinished(this::resetToNothingSelected);
        Analytics.getInstance().logEventWithParams("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onRefresh() {
        // While the prize-change info is shown, the pager stays on it with paging disabled and the
        // indicator hidden. None of this happens when the pager is absent.
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.setInPrizeChangeInfoState(true);
            crewGroupDetailInfoPagerView.disablePaging();
            setIndicatorVisibility(GONE);
        }

        if (orderTypeButtonView != null) {
            orderTypeButtonView.refreshViews();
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

    @Override
    public void onAddCommentRequested() {
        setDisplayingType(FavoriteScreenState.ADDING_COMMENT);
        refreshViews();
    }

    @Override
    public void onCrewTypesUpdateRequested() {
        if (listener != null) {
            listener.onRefreshCrewTypes();
        }
        if (crewTypeMenu != null) {
            crewTypeMenu.reload();
        }
    }

    public void refreshJaldaToMenu() {
        jaldaToMenuView.update();
    }

    @Override
    public void onStateUpdated() {
        // The host is not told to update during an auction or while updates are suppressed. The
        // delayed refresh is posted in every case, though. Each call queues its own refresh 750 ms
        // later, so three calls in quick succession run scheduleRefresh three times.
        if (listener != null && isNotAuction() && !isUpdateSuppressed) {
            listener.onUpdate();
        }
        postDelayed(this::scheduleRefresh, 750L);
    }

    @Override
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
    public interface OrderMenuCallbacks {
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

        void onFlowStarted();

        void onTimeout();

        void onHide();

        void onAddressSelected(RoutePointFocus point, String address);

        void onShow();

        void setCashless(boolean isCashless);

        void onFlowPaused();

        void onTariffSelected(MarkersDisplayingType token);

        void onReload();

        void onFlowResumed();

        void onFinish();

        boolean isInvoiceAvailable();

        void detachPresenter(MenuTabsAndButtonView view);

        void setPrice(double amount);

        void onRefresh();

        void onRefreshCrewTypes();

        void onCrewTypeChanged(CrewTypesSwitch.CrewType crewType);

        void setLoadingVisible(boolean isVisible);

        void setCancelable(boolean isCancelable);

        void showError(String message);

        void onContinue();

        void onCancelClick();

        void onPayClick();

        void onOrderReset();

        void onFlowStopped();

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
                           PropertyAnimator.EndListener listener);

        void onExit();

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

        void onCrewTypesCancelled();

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
    }

    /**
     * Every subscription goes into the shared DisposableBag, so disposing the bag ends them all.
     * Results are observed on the main thread because the handlers touch views. Each handler skips
     * views that are null.
     */
    private static class DataLoader {
        final DisposableBag subscriptions;

        public DataLoader(DisposableBag subscriptions) {
            this.subscriptions = subscriptions;
        }

        private void loadOrder(CrewSectionView section) {
            // Only true values pass the filter. A false emission leaves the section unchanged.
            DisposableHandle disposable = ApplicationProvider.getInstance()
                    .getFirstRunSubject()
                    .filter(DataLoader::isChecked)
                    .observeOn(MainThreadScheduler.getScheduler())
                    .subscribe(value -> hideOnOrderSuccess(section, value), DataLoader::logFailure);
            subscriptions.add(disposable);
        }

        private void loadTariff(CrewSectionView section) {
            DisposableHandle disposable = ApplicationProvider.getInstance()
                    .getReadySubject()
                    .filter(DataLoader::isConfirmed)
                    .observeOn(MainThreadScheduler.getScheduler())
                    .subscribe(value -> hideOnTariffSuccess(section, value), DataLoader::logCacheFailure);
            subscriptions.add(disposable);
        }

        private void loadCustomization(CrewSectionView section) {
            // Customization data reaches the section only when its cached data is valid.
            DisposableHandle disposable = ConfigStore.getInstance()
                    .getCustomizationData()
                    .filter(CacheableData::isCachedDataValid)
                    .observeOn(MainThreadScheduler.getScheduler())
                    .subscribe(value -> hideOnCustomizationLoaded(section, value), DataLoader::logCustomizationFailure);
            subscriptions.add(disposable);
        }

        private void refreshAll(CrewSectionView section, MenuTabsAndButtonView controls, CrewTypeSelectView selector, OrderDetailsView details) {
            // When the client-info load signal arrives, all four views are refreshed together. Any
            // of them may be null.
            DisposableHandle disposable = ClientInfoRepository.getInstance()
                    .getLoadSubject()
                    .toObservable()
                    .observeOn(MainThreadScheduler.getScheduler())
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
    }
}
