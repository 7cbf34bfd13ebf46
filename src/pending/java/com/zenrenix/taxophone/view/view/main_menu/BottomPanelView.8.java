package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import java.util.Queue;
import app.order.OrderFacade;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import jaldato.JaldaToEditView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import app.melmeza.JaldaToOrderManager;

/**
 * Bottom panel of the main menu. It implements the listener interface of every sub-view it hosts,
 * so all their callbacks arrive at this one object.
 */
public class BottomPanelView extends OverScrollBaseView implements CrewOrderView.CrewOrderListener,
                                                                    MenuTabsAndButtonView.MainMenuListener,
                                                                    CrewTypeSelectView.CrewTypeSelectListener,
                                                                    MenuSelectOrderView.MenuSelectOrderListener,
                                                                    MenuSelectActionView.MenuSelectActionListener,
                                                                    JaldaToEditView.Listener,
                                                                    JaldaToRequestView.Listener,
                                                                    JaldaToMenuView.Listener,
                                                                    WorkTypesView.WorkTypesListener,
                                                                    CrewGroupPagerView.CrewGroupPagerListener,
                                                                    CrewTypesPresenter.CrewTypesListener,
                                                                    MenuSelectRequirementsListView.RequirementsListViewListener,
                                                                    MenuSelectPreOrderView.PreOrderViewListener, CommentHolder.Listener,
                                                                    MenuRequirementAdditionalView.AdditionalViewListener,
                                                                    MenuCommentView.CommentListener, MenuTrackListView.TrackListener,
                                                                    PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener,
                                                                    WebMenuView.WebMenuListener, TransportTimeView.TimeListener,
                                                                    BonusCardView.Listener, MenuBonusView.BonusListener, PromoFragment.PromoListener,
                                                                    MainMenuListener, MenuPreScreenView.PreScreenListener,
                                                                    MenuComboAddressesView.ComboAddressesListener,
                                                                    MenuRouteView.RouteListener, RequestAmountView.AmountListener,
                                                                    AuctionAmountView.AuctionListener, StopListFragment.StopSelectListener,
                                                                    StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener,
                                                                    CommentView.CommentListener, RequirementsView.RequirementsListener {

    private WebMenuView tripInfoView;

    private float dragOffset;

    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;

    private CrewTypesPresenter crewTypesPresenter;

    private CommentHolder commentHolder;

    private MenuRequirementAdditionalView requirementAdditionalView;

    private boolean bottomSeparatorShown;

    private boolean costIndeterminate;

    private OrderMenuCallbacks listener;

    private ViewGroup openedDialog;

    private CommentView commentView;

    private RequirementsView requirementsView;

    private final rj.a_2 stateSubject = rj.a_2.s0();

    // Moves the bottom panel between its screens, animated when the panel is ready for it.
    private class ScreenTransitions {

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
    }
}
