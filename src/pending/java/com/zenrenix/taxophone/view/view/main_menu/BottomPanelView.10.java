package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SheetStateHolder;
import java.util.Queue;

import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;

import orders.AcceptingOrderListManager;

import route.RouteManager;

import settings.AppSettings;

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

/**
 * Custom bottom panel that registers itself as the listener for its many child menu views and
 * switches which of them is attached to the panel containers as the screen state changes.
 */
public class BottomPanelView extends BaseCustomView
        implements CrewOrderView.CrewOrderListener,
        MenuTabsAndButtonView.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuSelectOrderView.MenuSelectOrderListener,
        MenuSelectActionView.MenuSelectActionListener,
        TransportDurationView.Listener,
        JaldaToRequestView.Listener,
        JaldaToMenuView.Listener,
        WorkTypesView.WorkTypesListener,
        CrewGroupPagerView.CrewGroupPagerListener,
        CrewInfoView.Listener,
        MenuSelectRequirementsListView.RequirementsListViewListener,
        MenuSelectPreOrderView.PreOrderViewListener,
        CommentHolder.Listener,
        MenuRequirementAdditionalView.AdditionalViewListener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener,
        AttrsListView.SelectListener,
        WebMenuView.WebMenuListener, TransportTimeView.TimeListener, MapController.Listener,
        MenuBonusView.Listener, PromoFragment.Listener, MainMenuListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener,
        OrderDetailsView.OrderDetailsListener,
        RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener, RequirementsView.RequirementsListener {

    private WebMenuView webMenuView;
    private CrewGroupDetailInfoPagerView crewDetailsInfo;
    private CrewInfoView crewInfoView;
    private CommentHolder commentHolder;
    private MenuRequirementAdditionalView menuRequirementAdditionalView;
    private MenuCommentView menuCommentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView menuTrackListView;
    private PromoFragment promoFragment;
    private MenuBonusView menuBonusView;
    private MenuPreScreenView menuPreScreenView;
    private TabLayout tabLayout;
    private OrderMenuCallbacks orderMenuCallbacks;
    private FavoriteScreenState favoriteScreenState;
    private FavoriteScreenState previousBottomState;
    private FavoriteScreenState futureFavoriteScreenState;
    private ViewGroup transportMenuHolder;
    private ContentSwitcher screenHelper;
    private InterceptableFrameLayout transportViewHolder;
    private boolean isNavigationTransitionRunning;
    private ViewGroup crewTypeViewContainer;
    private ViewGroup crewInfoViewContainer;
    private CrewOrderView crewOrderView;
    private MenuTabsAndButtonView bottomView;
    private MapController mapController;
    private boolean isBottomLayoutReady;
    private CrewTypeSelectView crewTypeSelectView;
    private SheetStateHolder.SheetState currentSheetState;
    private CommentView commentView;
    private boolean panelExpanded;
    private JaldaToRequestView addSpecialTrRequestView;
    private boolean keyboardShown;
    private JaldaToMenuView addingSpecialTrRequestView;
    private WorkTypesView workTypesView;
    private boolean stateRestored;
    private AttrsListView searchTransportTypes;
    private JaldaToView btSelectedStopTrTypes;
    private TransportTimeView btSelectedOrderStopTrTime;
    private boolean pendingTransition;
    private RequirementsView additionalRequirements;
    private float defaultButtonsContainerWidth;
    private final ui.a_2 compositeDisposable = new ui.a_2();
    private final rj.a_2 showInfoDialogCallback = rj.a_2.s0();
    private int minHeightPixels = -1;
    private int scrollHiddenPixels = -1;
    private int bottomViewHeightPixels = -1;
    private boolean needToUseAnimation = true;
    private boolean dragEnabled = true;
    private boolean showIndicatorEnabled = true;
    private boolean isAnimationRunning = false;
    private boolean onSwipeBackgroundDimmed = false;

    /**
     * Step helpers for screen changes. They read and change the outer view's fields directly, so
     * they assume the outer views are already created.
     */
    private class ScreenTransitions {

        private void relayoutAuctionHints() {
            auctionAmountView.relayoutHints();
        }

        private void removeCrewAndBottomViews() {
            removeChildById(R.id.crew_types_view_container);
            removeChildById(R.id.bottom_view_container);
        }

        private void hideTopDivider() {
            crewTypeSelectView.getTopDivider().setVisibility(INVISIBLE);
        }

        private void restoreMainLayout() {
            // Bus-stops mode is read once here so that the next-stops reset and the marker choice
            // below both use the same value.
            boolean checker = RouteManager.getInstance().isBusStopsMode();
            removeChildById(R.id.main_view_container);
            ViewLayoutUtils.cancelAnimation(transportViewHolder);
            // Coming back from crew-type selection shows the main container before the panel
            // layout is reset. It is shown again below in every case.
            if (previousBottomState == FavoriteScreenState.SELECTING_CREW_TYPE) {
                runShowMainContainer();
            }
            resetPanelLayout();
            // The isChildAttached checks keep a view from being added to a container that already
            // holds it.
            if (!isChildAttached(R.id.crew_types_view_container, crewTypeSelectView))
                addChildView(R.id.crew_types_view_container, crewTypeSelectView);
            if (!isChildAttached(R.id.bottom_view_container, bottomView)) {
                // The additional group is hidden before the bottom view is reattached, so the view
                // reappears without it.
                bottomView.getAdditionalGroup().setVisibility(GONE);
                addChildView(R.id.bottom_view_container, bottomView);
            }
            crewInfoViewContainer.setVisibility(GONE);
            if (orderMenuCallbacks != null) orderMenuCallbacks.onPayClick();
            AcceptingOrderListManager.getInstance().resetSelectionState();
            // Upcoming bus stops are kept in bus-stops mode and cleared in every other mode.
            if (!checker) AcceptingOrderListManager.getInstance().resetNextStopsBus();
            if (orderMenuCallbacks != null) {
                orderMenuCallbacks.onPayClick();
                orderMenuCallbacks.setLoadingVisible(false);
                // Map markers follow the mode: stop and bus addresses in bus-stops mode, crews on
                // the main screen otherwise.
                if (checker) {
                    orderMenuCallbacks.onTariffSelected(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
                } else {
                    orderMenuCallbacks.onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                }
            }
            if (crewTypeSelectView.getVisibility() != VISIBLE) {
                crewTypeSelectView.setVisibility(VISIBLE);
            }
            // Pending animations are cancelled so that a late animation step cannot overwrite the
            // visibility set above.
            ViewLayoutUtils.cancelAnimation(crewTypeViewContainer);
            ViewLayoutUtils.cancelAnimation(crewTypeSelectView);
            runShowMainContainer();
            if (isAnimationEnabled() && RouteManager.getInstance().isBusStopsMode()) {
                if (orderMenuCallbacks != null) {
                    orderMenuCallbacks.showNext();
                    orderMenuCallbacks.hideNext();
                }
            }
            // The layout is marked ready only after every panel has been reattached and made
            // visible.
            setLayoutReady(true);
        }

        private void hideBottomAndMain() {
            bottomView.setVisibility(INVISIBLE);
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
            bottomView.setAlpha(1);
            crewInfoView.setAlpha(1);
            crewTypeSelectView.setAlpha(1);
            crewOrderView.setAlpha(1);

            bottomView.setVisibility(VISIBLE);
            crewInfoView.setVisibility(VISIBLE);
            crewTypeSelectView.setVisibility(VISIBLE);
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
            bottomView.getBottomSeparator().setVisibility(VISIBLE);
            removeChildById(R.id.crew_types_view_container);
            // The bottom view is attached only when the next screen needs it and it is not already
            // in the container.
            if (transitionFactory.isBottomViewRequired() &&
                    !isChildAttached(R.id.bottom_view_container, bottomView)) {
                addChildView(R.id.bottom_view_container, bottomView);
            }
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void resetBottomPanelState() {
            bottomView.resetButtons();
            bottomView.setButtonsVisible(true);
            runAnimateButtons();
        }

        private void hideAdditionalGroup() {
            bottomView.getAdditionalGroup().setVisibility(GONE);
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
            bottomView.resetButtons();
            bottomView.setButtonsVisible(true);
            runAnimateButtons();
        }

        private void hideAdditionalGroupAgain() {
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideCommentHolder() {
            commentHolder.setVisibility(GONE);
        }
    }

    /**
     * Helpers that open and close the special-transport, comment, requirement and entrance screens
     * inside the main container.
     */
    private class MenuTransitions {

        private void clearAddingTransport() {
            removeChildById(R.id.main_view_container);
            showDefaultSubview();
        }

        private void finishAddingTransport() {
            bottomView.setAdditionalMode(false);
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void prepareWorkTime() {
            bottomView.resetButtons();
        }

        private void clearWorkTime() {
            removeChildById(R.id.main_view_container);
        }

        private void finishWorkTime() {
            bottomView.setAdditionalMode(false);
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void prepareAvailableTransport() {
            ViewLayoutUtils.prepareAppearance(bottomView.getAdditionalGroup());
            ViewLayoutUtils.cancelAnimation(transportMenuHolder);
            bottomView.getAdditionalGroup().setVisibility(VISIBLE);
        }

        /**
         * This runs after the show queue ends. Alpha is forced to 1 so the additional group is
         * fully opaque, whatever state prepareAppearance left it in.
         */
        private void finishAvailableTransport() {
            removeChildById(R.id.main_view_container);
            bottomView.setAdditionalMode(true);
            bottomView.getAdditionalGroup().setAlpha(1.0F);
            bottomView.setButtonsVisible(false);
        }

        private void finishAddingEntrance() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setButtonsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(GONE);
            removeChildById(R.id.main_view_container);
            removeChildById(R.id.crew_types_view_container);
        }

        private void showAttrsList() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, searchTransportTypes)) {
                addChildView(R.id.main_view_container, searchTransportTypes);
                // The drag position is set to the top before the holder is attached, so the newly
                // shown screen starts at the top position.
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(transportViewHolder);
            }
        }

        private void showWorkTime() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, btSelectedOrderStopTrTime) && canAnimate()) {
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
                addChildView(R.id.main_view_container, workTypesView);
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(transportViewHolder);
            }
        }

        private void showAvailableTransport() {
            prepareTransition();
            runShowMainContainer();
            setTransitionListener(BottomPanelView.this);
            if (!isChildAttached(R.id.main_view_container, addingSpecialTrRequestView)) {
                // When animation is not possible, the view is attached directly with no
                // transition.
                if (canAnimate()) {
                    Queue currentQueue = transitionFactory.buildHideQueue();
                    Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::prepareAvailableTransport, this::finishAvailableTransport);
                    transitionRunner.start(nextQueue, currentQueue, screenHelper.availableTransportTransition());
                } else {
                    addChildView(R.id.main_view_container, addingSpecialTrRequestView);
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
                transitionRunner.start(nextQueue, currentQueue, entranceHelper.addingEntranceTransition());
            }
        }

        private void showRequirements() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, additionalRequirements)) {
                if (additionalRequirements != null) {
                    additionalRequirements.setActive(true);
                }
                addChildView(R.id.main_view_container, additionalRequirements);
                getDragAnimator().setPosition(BaseDragAnimator.Position.TOP_POSITION);
                getDragAnimator().attachView(transportViewHolder);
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
                getDragAnimator().attachView(transportViewHolder);
            }
        }

        private void showTransportOptions() {
            prepareTransition();
            runShowMainContainer();
            if (!isChildAttached(R.id.main_view_container, getTransportOptionsView())) {
                if (additionalRequirements != null) {
                    additionalRequirements.setActive(false);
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
                    if (additionalRequirements != null) {
                        additionalRequirements.setActive(false);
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
            if (!isChildAttached(R.id.main_view_container, btSelectedStopTrTypes)) {
                if (canAnimate()) {
                    Queue currentQueue = transitionFactory.buildHideQueue();
                    Queue nextQueue = transitionFactory.buildShowQueue(FavoriteScreenState.ADDING_SPECIAL_TRANSPORT,
                            this::prepareAddingTransport, this::clearAddingTransport, this::finishAddingTransport);
                    transitionRunner.start(nextQueue, currentQueue, screenHelper.addingTransportTransition());
                } else {
                    addChildView(R.id.main_view_container, btSelectedStopTrTypes);
                }
            }
        }

        /**
         * The choice depends only on the special-transport setting at the moment of the call.
         */
        private View selectCommentView() {
            if (AppSettings.getInstance().isJaldaToEnabled()) {
                return commentView;
            }
            return menuCommentView;
        }

        /**
         * This runs when the transport-options show queue ends. It restores the bottom buttons and
         * empties the main and crew containers.
         */
        private void finishTransportOptions() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setButtonsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(GONE);
            removeChildById(R.id.main_view_container);
            removeChildById(R.id.crew_types_view_container);
        }

        private void prepareAddingTransport() {
            bottomView.resetButtons();
        }
    }
}
