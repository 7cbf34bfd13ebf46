package com.zenrenix.taxophone.view.view.main_menu;
import android.view.View;
import android.view.ViewGroup;

import app.order.OrderFacade;
import app.favorite.model.FavoriteScreenState;
import app.settings.CrewTypeRepository;
import app.jaldato.AttrsListView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;
import jaldato.JaldaToDurationView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToView;
import app.jaldato.TransportTimeView;
import app.jaldato.WebMenuView;
import app.jaldato.WorkTypesView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import java.util.Queue;

/**
 * The panel implements the listener interface of each child view it hosts and receives their
 * callbacks itself.
 */
public class BottomPanelView extends BaseCustomView
    implements MenuSelectSearchView.MenuSelectSearchListener,
    MenuTabsAndButtonView.TabsListener,
    CrewTypeSelectView.CrewTypeSelectListener, MenuSelectOrderView.MenuSelectOrderListener,
    MenuSelectActionView.MenuSelectActionListener,
    JaldaToDurationView.Listener, JaldaToRequestView.Listener,
    JaldaToMenuView.Listener,
    WorkTypesView.WorkTypesListener, CrewGroupPagerView.CrewGroupPagerListener,
    OrderConfirmView.Listener,
    MenuSelectRequirementsListView.RequirementsListViewListener,
    MenuSelectPreOrderView.PreOrderViewListener,
    CrewTypesView.CrewTypesListener, MenuRequirementAdditionalView.AdditionalViewListener,
    MenuCommentView.MenuCommentListener,
    MenuTrackListView.TrackListener,
    PhoneToDialView.PhoneToDialListener, AttrsListView.SelectListener,
    WebMenuView.WebMenuListener,
    TransportTimeView.TimeListener, OrderCompactView.Listener, MenuBonusView.BonusListener,
    PromoFragment.PromoListener,
    MainMenuListener, MenuPreScreenView.PreScreenListener,
    MenuComboAddressesView.ComboAddressesListener,
    ActionSheetView.ActionSheetListener, RequestAmountView.AmountListener,
    AuctionAmountView.AuctionListener,
    StopListFragment.StopSelectListener, StopDetailView.StopDetailListener,
    CombinedOrderInfoView.CombinedOrderListener, CommentView.CommentListener,
    RequirementsView.RequirementsListener {

    private WebMenuView bottomMenuView;

    private float dragOffset;

    private boolean animationEnabled;

    private MenuRequirementAdditionalView addressListPanel;

    private MenuCommentView commentView;

    private PhoneToDialView phoneToDialView;

    private AuctionAmountView auctionPanel;

    private OrderMenuCallbacks listener;

    private ScreenTransitions orderInputHandler;

    private LayoutHelper layoutHelper;

    private ViewGroup contentContainer;

    private TransitionFactory crewHelper;

    private MenuStateHandler menuStateHandler;

    private JaldaToRequestView jaldaToRequestView;

    private JaldaToMenuView jaldaToMenuView;

    private WorkTypesView addressPanel;

    private JaldaToView addressController;

    private RequirementsView requirementsView;
    private final ui.a_2 disposables = new ui.a_2();
    private final rj.a_2 events = rj.a_2.s0();

    // Switches the bottom panel between menu screens, animated when animation is enabled.
    private class ScreenTransitions {

        private void showPartnerCrew() {
            BottomPanelView.resetPanels(BottomPanelView.this);
            BottomPanelView.prepareTransitionViews(BottomPanelView.this);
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
                            TransitionFactory.createPartnerTransition(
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
                                TransitionFactory.createSelectedTransition(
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
                                TransitionFactory.createSelectedTransition(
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
                                TransitionFactory.createViewTransition(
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
                                TransitionFactory.createViewTransition(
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
            if (!isViewShown(R.id.main_view_container, BottomPanelView.getOrderCompactView(BottomPanelView.this))) {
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
                        TransitionFactory.createCrewTransition(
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
                    TransitionFactory.createStopsTransition(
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
                            TransitionFactory.createRouteTransition(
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
    }

}
