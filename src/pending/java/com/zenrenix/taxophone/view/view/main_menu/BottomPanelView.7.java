package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import java.util.Queue;

import app.settings.CrewTypeRepository;

import events.EventStream;

import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import menuviews.OptionsListView;
import app.jaldato.RequirementsView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;

import app.order.OrderFacade;

import requirements.RequirementsManager;

import app.favorite.model.FavoriteScreenState;

import app.melmeza.JaldaToOrderManager;

public class BottomPanelView extends OverScrollBaseView implements CrewOrderView.Listener,
        MenuTabsAndButtonView.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener,
        MenuSelectOrderView.MenuSelectOrderListener, MenuSelectActionView.MenuSelectActionListener,
        OptionsListView.Listener, JaldaToRequestView.Listener, JaldaToMenuView.Listener,
        WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener, CrewTypePagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListViewListener, MenuSelectPreOrderView.PreOrderViewListener,
        MenuDetailsView.Listener, MenuRequirementAdditionalView.AdditionalViewListener, MenuCommentView.Listener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener,
        WebMenuView.WebMenuListener, TransportTimeView.TimeListener, MenuOptionsView.Listener,
        MenuBonusView.Listener, PromoFragment.Listener, MainMenuListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener, MenuSettingsView.Listener, RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener, StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener,
        RequirementsView.RequirementsListener {

    private WebMenuView webMenuView;

    private float dragStartOffset;

    private CrewTypePagerView crewTypePagerView;

    private boolean layoutPending;

    private boolean updatePending;

    private boolean resetPending;

    private boolean showPending;

    private boolean hidePending;

    private boolean scrollPending;

    private AuctionAmountView auctionAmountView;

    private CrewTypesSwitcher crewTypesSwitcher;

    private ViewGroup rootContainer;

    private CommentView commentView;

    private JaldaToRequestView jaldaToRequestView;

    private boolean dragging;

    private WorkTypesView workTypesView;

    private TransportTimeView transportTimeView;

    private RequirementsView preOrderView;

    private float dragOffset;

    private final EventStream events = EventStream.create();

    /**
     * Groups the panel's screen transitions. Each one either runs animated hide and show queues
     * through the content switcher or, when shouldAnimate() is false, swaps container views
     * directly and sets the end state itself.
     */
    private class ScreenTransitions {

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
    }

}
