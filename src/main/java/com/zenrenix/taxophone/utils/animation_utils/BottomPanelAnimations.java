/*
 * Runs the main menu's bottom-panel transitions as chains of PropertyAnimator steps. Each entry
 * method sets up views, starts a first animator and passes the remaining work to a private step
 * through that animator's end listener: hideAdditionalGroup to finishHide to hideAndReset,
 * showAdditionalGroup to fadeInAfterShow, showWithFade to finishShow to runEndAction, and
 * hidePanel to showArrival to showViews. Along the way, the optional order view and nearest-orders
 * view have their bottom margins animated, and OrderFacade flags decide the offsets; its
 * spacer-skip and pending-margin flags are cleared as they are used. Two static flags gate
 * re-entry into the entry methods. computeLayoutHeight is a separate calculation built from
 * resource dimensions and app state.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

/**
 * Has only static members; the abstract modifier stops direct instantiation.
 */
abstract class BottomPanelAnimations {

    /**
     * Collapses the additional button group under the menu tabs, or only re-settles the floating
     * views' bottom margins when the group is not in a state to fade. The fade runs here, and the
     * height collapse and margin moves happen in finishHide once the fade ends, so heightDuration
     * is used only there. orderView and nearestAvailableOrdersView may each be null.
     */
    static void hideAdditionalGroup(MenuTabsAndButtonView menuTabsAndButtonView,
                                    View orderView,
                                    View nearestAvailableOrdersView,
                                    boolean isCruising,
                                    int heightDuration,
                                    int duration,
                                    int desiredBottomMargin) {
        // A call made while the flag is false is dropped; nothing queues it for later.
        if (bottomPanelReady) {
            bottomPanelReady = false;

            // The parent's height is reset before the group collapses so the container can follow
            // the group's shrinking height.
            ViewLayoutUtils.setWrapContentHeight((View) menuTabsAndButtonView.getParent());

            View listButtonsView = menuTabsAndButtonView.getAdditionalGroup();
            // The height is captured before any animation because finishHide collapses from this
            // value and uses it in the margin check; for example, 120 here gives a 120 to 0
            // collapse and, with desiredBottomMargin 300, a comparison target of 180.
            int listButtonsViewHeight = listButtonsView.getMeasuredHeight();

            // The fade path needs the group to be VISIBLE and of any height other than exactly 25;
            // a hidden group or a group 25 tall goes to the margin-only branch.
            if (listButtonsView.getHeight() != 25 && listButtonsView.getVisibility() == View.VISIBLE) {
                // Snapping to full opacity makes the 1 to 0 fade start from a known value even if
                // alpha was left partway.
                if (listButtonsView.getAlpha() != 1f) {
                    listButtonsView.setAlpha(1f);
                }

                PropertyAnimator animator = ViewLayoutUtils.createAnimation(listButtonsView,
                        ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, duration);

                // The rest of the hide is deferred until the fade finishes, and the lambda keeps
                // the argument values passed in now, including isCruising.
                animator.setEndListener(() -> finishHide(listButtonsView, listButtonsViewHeight, heightDuration,
                        menuTabsAndButtonView, orderView, desiredBottomMargin, isCruising, duration, nearestAvailableOrdersView));

                animator.start2();

            } else if (OrderFacade.getInstance().isOrderAllowed()) {
                // The margin-only branch runs only when OrderFacade allows orders. The current
                // margin is compared with desiredBottomMargin minus the group height, and the view
                // is animated to desiredBottomMargin when they differ; with 300 and 120, a margin
                // of 180 is left alone while 250 animates to 300.
                if (orderView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();
                    if (clp.bottomMargin != desiredBottomMargin - listButtonsViewHeight) {
                        // Translation is cleared first so a leftover offset does not add to the
                        // margin-driven position.
                        orderView.setTranslationY(0);
                        ViewLayoutUtils.createAnimation(
                                orderView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration).start2();

                    }
                }
                // The same margin rule is applied independently to the nearest-orders view.
                if (nearestAvailableOrdersView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();
                    if (clp.bottomMargin != desiredBottomMargin - listButtonsViewHeight) {
                        nearestAvailableOrdersView.setTranslationY(0);
                        ViewLayoutUtils.createAnimation(
                                nearestAvailableOrdersView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration).start2();
                    }
                }
            }
            // The flag is restored right after the animators start, not when they end, so another
            // call can run during the fade.
            bottomPanelReady = true;
        }
    }

    /**
     * Makes arrivalAddressLayout visible and opaque, then fades it out from 1 to 0 over
     * moveMarginDuration. When the fade ends, finishShow collapses the layout, hides viewsToHide,
     * resizes the post-address and additional-arrival views to startHeight, grows the crew-type
     * views and, while cruising, moves the floating views' margins. onEnd is called later by
     * runEndAction, not here.
     */
    static void showWithFade(View arrivalAddressLayout,
                             View postAddressAddressViews,
                             View additionalArrivalAddressesView,
                             View[] viewsToHide,
                             View crewTypesTitleView,
                             View crewTypesView,
                             View orderView,
                             View nearestAvailableOrdersView,
                             View menuView,
                             int startHeight,
                             PropertyAnimator.EndListener onEnd,
                             int duration,
                             int moveMarginDuration,
                             boolean isCruising,
                             boolean isOrderAllowed,
                             int desiredBottomMargin) {

        // hidePanel shares this flag, so a call to either method during the other's setup is
        // ignored.
        if (fadeReady) {
            fadeReady = false;
            // Forcing the layout opaque and visible makes the fade-out show, even when the layout
            // was hidden or partly faded.
            if (arrivalAddressLayout.getAlpha() != 1f) {
                arrivalAddressLayout.setAlpha(1f);
            }

            if (arrivalAddressLayout.getVisibility() != View.VISIBLE) {
                arrivalAddressLayout.setVisibility(View.VISIBLE);
            }

            // The height is read before the fade, while the layout still has its full size;
            // finishShow collapses from this value to 0 and subtracts it in its margin check.
            int arrivalAddressLayoutHeight = arrivalAddressLayout.getHeight();

            // This animator is timed with moveMarginDuration, while the height steps in finishShow
            // use duration.
            PropertyAnimator arrivalAddressAnimator = new PropertyAnimator(
                    arrivalAddressLayout,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0,
                    moveMarginDuration);

            arrivalAddressAnimator.setEndListener(() -> finishShow(arrivalAddressLayout, viewsToHide, arrivalAddressLayoutHeight, duration,
                    postAddressAddressViews, startHeight, additionalArrivalAddressesView, onEnd, crewTypesView, crewTypesTitleView,
                    moveMarginDuration, isCruising, orderView, desiredBottomMargin, menuView, isOrderAllowed, nearestAvailableOrdersView));

            arrivalAddressAnimator.start2();

            fadeReady = true;
        }
    }

    /**
     * Reveals the additional button group when OrderFacade allows it. A hidden group is grown from
     * 0 to its height and then faded in; a visible but not fully opaque group is only faded in. In
     * both cases the floating views' bottom margins move toward desiredBottomMargin and
     * OrderFacade's pending margin-animation flag is cleared. A disallowed group, or one already
     * visible and opaque, gets no animation.
     */
    static void showAdditionalGroup(MenuTabsAndButtonView mainMenuView,
                                    View orderView,
                                    View nearestAvailableOrdersView,
                                    int heightDuration,
                                    int duration,
                                    int desiredBottomMargin) {
        if (bottomPanelReady) {
            bottomPanelReady = false;

            View listButtonsView = mainMenuView.getAdditionalGroup();
            boolean isAdditionalGroupAllowed = OrderFacade.getInstance().isAdditionalGroupAllowed();

            // Uses the height the menu view reports and measures the group only when that height
            // is 0; this value is the grow target and feeds the margin checks.
            int listButtonsMeasuredHeight = mainMenuView.getButtonsViewHeight() != 0 ?
                    mainMenuView.getButtonsViewHeight() :
                    ViewLayoutUtils.measureHeight(mainMenuView.getAdditionalGroup());

            // The growth branch covers both GONE and INVISIBLE groups.
            if (listButtonsView.getVisibility() != View.VISIBLE && isAdditionalGroupAllowed) {

                // The menu view and its parent are both reset to wrap content so they can grow
                // along with the group's animated height.
                ViewLayoutUtils.setWrapContentHeight(mainMenuView);
                ViewLayoutUtils.setWrapContentHeight((View) mainMenuView.getParent());

                // The group is made visible before its height animation, which starts from 0.
                listButtonsView.setVisibility(View.VISIBLE);

                PropertyAnimator animator = ViewLayoutUtils.createAnimation(listButtonsView,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT, 0, listButtonsMeasuredHeight, heightDuration);

                // Once the height reaches its target, fadeInAfterShow returns the group to wrap
                // content and fades it from 0 to 1, so the buttons appear only after their space
                // has opened.
                animator.setEndListener(() -> fadeInAfterShow(listButtonsView, duration));

                // The bottom separator shrinks from the corner-radius size to 0 while the group
                // grows; finishHide runs the reverse.
                PropertyAnimator bottomSeparatorHeightAnimator = ViewLayoutUtils.createAnimation(mainMenuView.getBottomSeparator(),
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.screen_default_corner_radius),
                        0,
                        heightDuration);

                animator.start2();
                bottomSeparatorHeightAnimator.start2();

                if (orderView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();
                    // For example, desired 300, group 120 and normal_margin 16 give 404: a view
                    // already at 404 is left alone, otherwise it animates to desiredBottomMargin.
                    int newMargin = desiredBottomMargin + listButtonsMeasuredHeight -
                            (int) TaxophoneApplication.instance().getResources().getDimension((R.dimen.normal_margin));

                    if (clp.bottomMargin != newMargin) {
                        orderView.setTranslationY(0);
                        // The pending flag is cleared only when a margin animation actually starts
                        // for this view.
                        if (OrderFacade.getInstance().isMarginAnimationPending()) {
                            OrderFacade.getInstance().setMarginAnimationPending(false);
                        }
                        ViewLayoutUtils.createAnimation(
                                orderView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration)
                                .start2();
                    }
                }

                // The nearest-orders view follows the same rule and the same 404-style target.
                if (nearestAvailableOrdersView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();
                    int newMargin = desiredBottomMargin + listButtonsMeasuredHeight -
                            (int) TaxophoneApplication.instance().getResources().getDimension((R.dimen.normal_margin));

                    if (clp.bottomMargin != newMargin) {
                        nearestAvailableOrdersView.setTranslationY(0);
                        if (OrderFacade.getInstance().isMarginAnimationPending()) {
                            OrderFacade.getInstance().setMarginAnimationPending(false);
                        }
                        ViewLayoutUtils.createAnimation(
                                nearestAvailableOrdersView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration)
                                .start2();
                    }
                }

            } else if (listButtonsView.getAlpha() != 1 && isAdditionalGroupAllowed && listButtonsView.getVisibility() == View.VISIBLE) {

                // In the fade-only branch the group already has its space, so only alpha goes from
                // 0 to 1. The margin check compares with desiredBottomMargin plus the group
                // height, without subtracting normal_margin.
                ViewLayoutUtils.createAnimation(listButtonsView,
                        ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, duration)
                        .start2();

                if (orderView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();
                    if (clp.bottomMargin != desiredBottomMargin + listButtonsMeasuredHeight) {
                        orderView.setTranslationY(0);
                        if (OrderFacade.getInstance().isMarginAnimationPending()) {
                            OrderFacade.getInstance().setMarginAnimationPending(false);
                        }
                        ViewLayoutUtils.createAnimation(
                                orderView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration)
                                .start2();
                    }
                }

                if (nearestAvailableOrdersView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();
                    if (clp.bottomMargin != desiredBottomMargin + listButtonsMeasuredHeight) {
                        nearestAvailableOrdersView.setTranslationY(0);
                        if (OrderFacade.getInstance().isMarginAnimationPending()) {
                            OrderFacade.getInstance().setMarginAnimationPending(false);
                        }
                        ViewLayoutUtils.createAnimation(
                                nearestAvailableOrdersView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                duration)
                                .start2();
                    }
                }
            }
            bottomPanelReady = true;
        }
    }

    /**
     * Hides userPointsView, then grows it from 0 to measuredHeight while firstView, secondView and
     * secondView's parent move to listButtonsMeasuredHeight. When both the auction and
     * cruising-meters views are given, they collapse to 0. When the parent's resize ends,
     * showArrival fades userPointsView in, shows viewsToShow and calls onEnd. While cruising, the
     * floating views' margins also move.
     */
    static void hidePanel(View userPointsView,
                          View firstView,
                          View secondView,
                          View[] viewsToShow,
                          View cruisingMetersView,
                          View auctionView,
                          int measuredHeight,
                          int listButtonsMeasuredHeight,
                          View orderView,
                          View nearestAvailableOrdersView,
                          PropertyAnimator.EndListener onEnd,
                          int duration,
                          int moveMarginDuration,
                          boolean isCruising,
                          int desiredBottomMargin) {
        if (fadeReady) {
            fadeReady = false;
            // INVISIBLE rather than GONE keeps the view in layout while its height animates;
            // showArrival reveals it again.
            userPointsView.setVisibility(View.INVISIBLE);

            PropertyAnimator userPointsViewAnimator = new PropertyAnimator(userPointsView,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    0,
                    measuredHeight,
                    duration);

            PropertyAnimator firstViewAnimator = new PropertyAnimator(
                    firstView,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    firstView.getHeight(),
                    listButtonsMeasuredHeight,
                    duration);

            PropertyAnimator secondViewAnimator = new PropertyAnimator(
                    secondView,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    secondView.getHeight(),
                    listButtonsMeasuredHeight,
                    duration);

            // This parent view drives the rest of the sequence through its end listener, and its
            // height animation starts from secondView's height rather than its own.
            View cruisingTitle = (View) secondView.getParent();

            PropertyAnimator auctionViewAnimator = null;

            PropertyAnimator secondViewAnimator1 = new PropertyAnimator(
                    cruisingTitle,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    secondView.getHeight(),
                    listButtonsMeasuredHeight,
                    duration);

            // Both collapse animators are made only when both views exist, and each starts from
            // the taller height so they shrink together; heights 80 and 120 both run 120 to 0 over
            // moveMarginDuration.
            if (cruisingMetersView != null && auctionView != null) {
                auctionViewAnimator = new PropertyAnimator(
                        auctionView,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        Math.max(cruisingMetersView.getHeight(),
                                auctionView.getHeight()),
                        0,
                        moveMarginDuration);
            }

            PropertyAnimator cruisingMetersViewAnimator = null;

            if (cruisingMetersView != null && auctionView != null) {
                cruisingMetersViewAnimator = new PropertyAnimator(
                        cruisingMetersView,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        Math.max(cruisingMetersView.getHeight(),
                                auctionView.getHeight()), 0,
                        moveMarginDuration);
            }

            secondViewAnimator1.setEndListener(() -> showArrival(cruisingTitle, userPointsView, moveMarginDuration, viewsToShow, onEnd));

            // Margins move only while cruising. Here the pending flag is cleared before the
            // comparison, so it is cleared even when no animation starts, unlike in
            // showAdditionalGroup.
            if (isCruising) {
                if (orderView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();
                    // The margin is compared against desiredBottomMargin plus the expanded height,
                    // for example 300 + 200 = 500; a differing margin animates to
                    // desiredBottomMargin.
                    int newMargin = desiredBottomMargin + measuredHeight;
                    if (OrderFacade.getInstance().isMarginAnimationPending()) {
                        OrderFacade.getInstance().setMarginAnimationPending(false);
                    }
                    if (clp.bottomMargin != newMargin) {
                        orderView.setTranslationY(0);
                        ViewLayoutUtils.createAnimation(
                                orderView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                moveMarginDuration).start2();
                    }
                }

                if (nearestAvailableOrdersView != null) {
                    ViewGroup.MarginLayoutParams clp =
                            (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();
                    int newMargin = desiredBottomMargin + measuredHeight;
                    if (OrderFacade.getInstance().isMarginAnimationPending()) {
                        OrderFacade.getInstance().setMarginAnimationPending(false);
                    }
                    if (clp.bottomMargin != newMargin) {
                        nearestAvailableOrdersView.setTranslationY(0);
                        ViewLayoutUtils.createAnimation(
                                nearestAvailableOrdersView,
                                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                                clp.bottomMargin,
                                desiredBottomMargin,
                                moveMarginDuration).start2();
                    }
                }
            }
            // Starting happens only after the end listener is attached, so the parent's callback
            // is in place before its animation can finish.
            userPointsViewAnimator.start2();
            firstViewAnimator.start2();
            secondViewAnimator.start2();
            secondViewAnimator1.start2();

            if (auctionViewAnimator != null) {
                auctionViewAnimator.start2();
            }
            if (cruisingMetersViewAnimator != null) {
                cruisingMetersViewAnimator.start2();
            }
            fadeReady = true;
        }
    }

    /**
     * If OrderFacade asks to skip the spacer, the flag is cleared and 0 is returned, so only the
     * first call after the flag is set gets 0. Otherwise the result is 60 scaled by display
     * density, for example 180 pixels at density 3.0, truncated to int.
     */
    private static int getSpacerHeight() {
        if (OrderFacade.getInstance().isSpacerSkipped()) {
            OrderFacade.getInstance().setSpacerSkipped(false);
            return 0;
        } else {
            return (int) (TaxophoneApplication.instance().getResources().getDisplayMetrics().density * 60);
        }
    }

    /**
     * Always includes auction_view_height plus normal_margin. The listButtonsHeight is added only
     * when cruising with orders disallowed and no special request showing; otherwise
     * screen_default_corner_radius is added. Each dimension is truncated to int before the sum.
     */
    private static int computeBottomInset(boolean isOrderAllowed, boolean isCruising, boolean specialRequestVisible, int listButtonsHeight) {
        Resources resources = TaxophoneApplication.instance().getResources();

        int panelInset = (int) resources.getDimension(R.dimen.auction_view_height)
                + (int) resources.getDimension(R.dimen.normal_margin);

        if (!specialRequestVisible && !isOrderAllowed && isCruising) {
            return panelInset + listButtonsHeight;
        } else {
            return panelInset + (int) resources.getDimension(R.dimen.screen_default_corner_radius);
        }
    }

    /**
     * Returns 120 dp when OrderFacade reports a large base offset and 60 dp otherwise, both
     * converted to pixels by ScreenUtils.
     */
    private static int getBaseOffset() {
        if (OrderFacade.getInstance().isLargeBaseOffset()) {
            return ScreenUtils.dpToPx(120);
        } else {
            return ScreenUtils.dpToPx(60);
        }
    }

    /**
     * Sums the base offset, the crew-types height (counted only when CrewTypeRepository says to
     * show crew types), the bottom inset, the main corner radius and desiredBottomMargin. For
     * example, with base 180, crew 0, inset 100 + 16 + 150 = 266 when cruising without orders or a
     * special request, corner 24 and margin 40, the result is 510.
     */
    static int computeLayoutHeight(int mainMenuTabsHeight, int crewTypesLayoutHeight, int desiredBottomMargin) {
        Resources resources = TaxophoneApplication.instance().getResources();

        boolean isCruising = OrderFacade.getInstance().isCruising();
        boolean isOrderAllowed = OrderFacade.getInstance().isOrderAllowed();
        // The crew-types decision depends on isOrderAllowed, so the OrderFacade reads come first.
        boolean crewTypesAllowed = CrewTypeRepository.getInstance().shouldShowCrewTypes(isOrderAllowed);

        boolean specialRequestVisible = JaldaToOrderManager.getInstance().isSpecialRequestVisible();

        int baseOffset = getBaseOffset();

        int crewHeight = crewTypesAllowed ? crewTypesLayoutHeight : 0;

        int bottomInset = computeBottomInset(
                isOrderAllowed,
                isCruising,
                specialRequestVisible,
                mainMenuTabsHeight
        );

        int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        return baseOffset + crewHeight + bottomInset + mainCornerRadius + desiredBottomMargin;
    }

    /**
     * Final step of the collapse: GONE takes the group out of layout, and its height leaves the
     * fixed 0 set by the animation so a later showAdditionalGroup can measure it again.
     */
    private static void hideAndReset(View mainMenuListButtonsViews) {
        mainMenuListButtonsViews.setVisibility(View.GONE);
        ViewLayoutUtils.setWrapContentHeight(mainMenuListButtonsViews);
    }

    /**
     * Second stage of hideAdditionalGroup, run when the fade-out ends. The transparent group is
     * made INVISIBLE and collapsed from its captured height to 0, then hideAndReset makes it GONE.
     * The separator grows back to the corner radius, and the floating views' margins are
     * re-targeted.
     */
    private static void finishHide(View listButtonsView,
                                   int listButtonsViewHeight,
                                   int heightDuration,
                                   MenuTabsAndButtonView menuTabsAndButtonView,
                                   View orderView,
                                   int desiredBottomMargin,
                                   boolean isCruising,
                                   int duration,
                                   View nearestAvailableOrdersView) {
        listButtonsView.setVisibility(View.INVISIBLE);

        PropertyAnimator heightAnimator = ViewLayoutUtils.createAnimation(listButtonsView,
                ViewLayoutUtils.AnimatedProperty.HEIGHT, listButtonsViewHeight, 0, heightDuration);

        heightAnimator.setEndListener(() -> hideAndReset(listButtonsView));

        PropertyAnimator bottomSeparatorHeightAnimator = ViewLayoutUtils.createAnimation(menuTabsAndButtonView.getBottomSeparator(),
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                0,
                (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.screen_default_corner_radius),
                heightDuration);

        if (orderView != null) {
            ViewGroup.MarginLayoutParams clp =
                    (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();

            // The comparison target is desiredBottomMargin minus the group height, minus a spacer
            // when cruising with the spacer enabled; for example, 300 − 120 − 180 = 0.
            int newMargin = desiredBottomMargin - listButtonsViewHeight;

            if (isCruising && OrderFacade.getInstance().isSpacerEnabled()) {
                newMargin -= getSpacerHeight();
            }

            if (clp.bottomMargin != newMargin) {
                orderView.setTranslationY(0);
                ViewLayoutUtils.createAnimation(
                        orderView,
                        ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                        clp.bottomMargin,
                        desiredBottomMargin,
                        duration).start2();
            }
        }

        if (nearestAvailableOrdersView != null) {
            ViewGroup.MarginLayoutParams clp =
                    (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();

            int newMargin = desiredBottomMargin - listButtonsViewHeight;

            // getSpacerHeight is called once per view, so when orderView is present it takes a
            // pending skip, and this view then gets the full spacer.
            if (isCruising && OrderFacade.getInstance().isSpacerEnabled()) {
                newMargin -= getSpacerHeight();
            }

            if (clp.bottomMargin != newMargin) {
                nearestAvailableOrdersView.setTranslationY(0);
                ViewLayoutUtils.createAnimation(
                        nearestAvailableOrdersView,
                        ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                        clp.bottomMargin,
                        desiredBottomMargin,
                        duration).start2();
            }
        }

        heightAnimator.start2();
        bottomSeparatorHeightAnimator.start2();
    }

    /**
     * Last step of the showWithFade chain: the two resized views leave their fixed animated
     * heights for wrap content, then onEnd runs if given.
     */
    private static void runEndAction(View cruisingTitle,
                                     View cruisingSubtitle,
                                     PropertyAnimator.EndListener onEnd) {
        ViewLayoutUtils.setWrapContentHeight(cruisingTitle);
        ViewLayoutUtils.setWrapContentHeight(cruisingSubtitle);
        if (onEnd != null) {
            onEnd.onFinished();
        }
    }

    /**
     * Second stage of showWithFade, run after the arrival layout has faded out. It hides that
     * layout and viewsToHide, collapses the layout's height, resizes the post-address and
     * additional-arrival views to startHeight, grows the crew-type views and, while cruising,
     * moves the floating views' margins. Only the additional-arrival resize leads on to onEnd.
     */
    private static void finishShow(View arrivalAddressViews,
                                   View[] viewsToHide,
                                   int arrivalAddressLayoutHeight,
                                   int duration,
                                   View postAddressAddressView,
                                   int startHeight,
                                   View additionalArrivalPointsView,
                                   PropertyAnimator.EndListener onEnd,
                                   View crewTypes,
                                   View crewTypesTitle,
                                   int moveMarginDuration,
                                   boolean isCruising,
                                   View orderView,
                                   int desiredBottomMargin,
                                   View menuView,
                                   boolean isOrderAllowed,
                                   View nearestAvailableOrdersView) {
        // INVISIBLE keeps the layout in place while its height collapses from the captured value
        // to 0.
        arrivalAddressViews.setVisibility(View.INVISIBLE);

        // A null array, an empty array and null entries are all skipped.
        if (viewsToHide != null && viewsToHide.length > 0) {
            for (View viewToHide : viewsToHide) {
                if (viewToHide != null) {
                    viewToHide.setVisibility(View.INVISIBLE);
                }
            }
        }

        PropertyAnimator cruisingViewsAnimator = new PropertyAnimator(
                arrivalAddressViews,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                arrivalAddressLayoutHeight,
                0,
                duration
        );

        PropertyAnimator postAddressAddressViewAnimator = new PropertyAnimator(
                postAddressAddressView,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                postAddressAddressView.getHeight(),
                startHeight,
                duration
        );

        // The subtitle container is the parent of additionalArrivalPointsView. It animates from
        // the child's height to startHeight in step with the child, and runEndAction resets both.
        View cruisingSubtitle = (View) additionalArrivalPointsView.getParent();

        PropertyAnimator cruisingSubtitleAnimator = new PropertyAnimator(
                cruisingSubtitle,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                additionalArrivalPointsView.getHeight(),
                startHeight,
                duration
        );

        PropertyAnimator additionalArrivalPointsViewHeightAnimator = new PropertyAnimator(
                additionalArrivalPointsView,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                additionalArrivalPointsView.getHeight(),
                startHeight,
                duration
        );

        // Only this animator's end leads to onEnd; the other resize animators are not waited on.
        additionalArrivalPointsViewHeightAnimator.setEndListener(() -> runEndAction(cruisingSubtitle, additionalArrivalPointsView, onEnd));

        PropertyAnimator buttonsInViewAnimator1 = null;

        // The crew types and their title grow from 0 to an approximate container height over
        // moveMarginDuration, and only when both views are supplied.
        if (crewTypes != null && crewTypesTitle != null) {
            buttonsInViewAnimator1 = new PropertyAnimator(
                    crewTypes,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    0,
                    (int) TaxophoneApplication.getApplication().getResources().getDimension(R.dimen.crew_types_container_approximate_height),
                    moveMarginDuration);
        }

        PropertyAnimator buttonsInViewAnimator2 = null;

        if (crewTypes != null && crewTypesTitle != null) {
            buttonsInViewAnimator2 = new PropertyAnimator(
                    crewTypesTitle,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    0,
                    (int) TaxophoneApplication.getApplication().getResources().getDimension(R.dimen.crew_types_container_approximate_height),
                    moveMarginDuration);
        }

        if (isCruising) {
            if (orderView != null) {
                ViewGroup.MarginLayoutParams clp =
                        (ViewGroup.MarginLayoutParams) orderView.getLayoutParams();
                // The comparison target is desiredBottomMargin minus the arrival layout's captured
                // height minus normal_margin, for example 300 − 150 − 16 = 134.
                int newMargin = desiredBottomMargin - arrivalAddressLayoutHeight -
                        (int) TaxophoneApplication.instance().getResources().getDimension((R.dimen.normal_margin));

                MenuTabsAndButtonView menuTabsView = null;
                if (menuView instanceof MenuTabsAndButtonView) {
                    menuTabsView = (MenuTabsAndButtonView) menuView;
                }
                // A spacer is also subtracted when orders and the additional group are allowed and
                // menuView is a MenuTabsAndButtonView whose group is taller than 25; any other
                // menuView type skips this.
                if (isOrderAllowed && OrderFacade.getInstance().isAdditionalGroupAllowed()
                        && menuTabsView != null && menuTabsView.getAdditionalGroup().getHeight() > 25) {
                    newMargin -= getSpacerHeight();
                }

                if (clp.bottomMargin != newMargin) {
                    orderView.setTranslationY(0);
                    ViewLayoutUtils.createAnimation(
                            orderView,
                            ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                            clp.bottomMargin,
                            desiredBottomMargin,
                            moveMarginDuration)
                            .start2();
                }
            }

            // The nearest-orders view repeats the same target rule and makes its own
            // getSpacerHeight call.
            if (nearestAvailableOrdersView != null) {
                ViewGroup.MarginLayoutParams clp =
                        (ViewGroup.MarginLayoutParams) nearestAvailableOrdersView.getLayoutParams();
                int newMargin = desiredBottomMargin - arrivalAddressLayoutHeight -
                        (int) TaxophoneApplication.instance().getResources().getDimension((R.dimen.normal_margin));

                MenuTabsAndButtonView menuTabsView = null;
                if (menuView instanceof MenuTabsAndButtonView) {
                    menuTabsView = (MenuTabsAndButtonView) menuView;
                }
                if (isOrderAllowed && OrderFacade.getInstance().isAdditionalGroupAllowed()
                        && menuTabsView != null && menuTabsView.getAdditionalGroup().getHeight() > 25) {
                    newMargin -= getSpacerHeight();
                }

                if (clp.bottomMargin != newMargin) {
                    nearestAvailableOrdersView.setTranslationY(0);
                    ViewLayoutUtils.createAnimation(
                            nearestAvailableOrdersView,
                            ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                            clp.bottomMargin,
                            desiredBottomMargin,
                            moveMarginDuration)
                            .start2();
                }
            }
        }

        cruisingViewsAnimator.start2();
        postAddressAddressViewAnimator.start2();
        cruisingSubtitleAnimator.start2();
        additionalArrivalPointsViewHeightAnimator.start2();

        if (buttonsInViewAnimator1 != null) {
            buttonsInViewAnimator1.start2();
        }
        if (buttonsInViewAnimator2 != null) {
            buttonsInViewAnimator2.start2();
        }
    }

    /**
     * Runs after the height grows: the fixed height gives way to wrap content, and alpha is forced
     * to 0 before animating to 1.
     */
    private static void fadeInAfterShow(View listButtonsView, int duration) {
        ViewLayoutUtils.setWrapContentHeight(listButtonsView);
        listButtonsView.setAlpha(0);

        ViewLayoutUtils.createAnimation(listButtonsView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, duration).start2();
    }

    /**
     * Last step of the hidePanel chain: makes each non-null view visible, accepts a null or empty
     * array, then calls onEnd if given.
     */
    private static void showViews(View[] viewsToShow, PropertyAnimator.EndListener onEnd) {
        if (viewsToShow != null && viewsToShow.length > 0) {
            for (View viewToShow : viewsToShow) {
                if (viewToShow != null) {
                    viewToShow.setVisibility(View.VISIBLE);
                }
            }
        }
        if (onEnd != null) {
            onEnd.onFinished();
        }
    }

    /**
     * Runs when hidePanel's parent resize ends. The title returns to wrap content, and
     * userPointsView becomes visible at alpha 0 and fades in over the given duration, after which
     * showViews finishes the chain.
     */
    private static void showArrival(View cruisingTitle,
                                    View userPointsView,
                                    int duration, View[] viewsToShow,
                                    PropertyAnimator.EndListener onEnd) {
        ViewLayoutUtils.setWrapContentHeight(cruisingTitle);
        userPointsView.setVisibility(View.VISIBLE);
        userPointsView.setAlpha(0f);

        // ArrivalAddressViews gets its prepareForShow call before the fade; other view types fade
        // in unchanged.
        if (userPointsView instanceof ArrivalAddressViews)
            ((ArrivalAddressViews) userPointsView).prepareForShow();

        PropertyAnimator alphaAnimator = new PropertyAnimator(userPointsView,
                ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1,
                duration);

        alphaAnimator.start2();
        alphaAnimator.setEndListener(() -> showViews(viewsToShow, onEnd));
    }

    // Guard flags: false while the corresponding animation setup is running.
    private static boolean bottomPanelReady = true;
    private static boolean fadeReady = true;
}
