/*
 * Builds queues of animation steps for an order panel's transitions between label, expanded, chat,
 * auction and bottom-block layouts. Each AnimationStep groups PropertyAnimators on alpha, height
 * or bottom margin for views taken from an AnimationOrder, plus an end listener picked by step
 * index from the caller's listeners. createQueue maps an Animation value to one builder. Most
 * builders fade labels out, resize the containers together, and sometimes fade a label back in.
 * All start and target sizes are read from the views and the inherited maxHeight and topOffset
 * when the queue is built, not when it plays. Collapsing the bottom block stores the content
 * height in the content container's tag, and expanding it reads that tag back.
 */
package com.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import touch2.AnimationOrder;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;

import animation.AnimationStep;
import animation.BaseAnimatorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import logging.ErrorLogger;

public class ComplexAnimatorController extends BaseAnimatorController {
    /**
     * Keep tells shrinking tools to retain the enum and its constants.
     */
    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK,
        AUCTION_EXPAND
    }

    private final Context context;

    public ComplexAnimatorController(Context context) {
        super(context);
        this.context = context;
    }

    public Queue createQueue(final AnimationOrder stateParams
            , Animation animationState
            , PropertyAnimator.EndListener... listeners
    ) {
        // Listeners are wrapped read-only and handed to the builders. Each step takes its listener
        // through getListener with its step index (0, 1, 2), so the caller orders the listeners to
        // match the steps.
        final List<PropertyAnimator.EndListener> finishListeners = Collections.unmodifiableList(Arrays.asList(listeners));
        Queue<AnimationStep> orderFragmentAnimationQueue;
        switch (animationState) {
            case EXPAND: {
                orderFragmentAnimationQueue = buildExpandQueue(stateParams, finishListeners);
                break;
            }
            case COLLAPSE: {
                orderFragmentAnimationQueue = buildCollapseQueue(stateParams, finishListeners);
                break;
            }
            case SELECT: {
                orderFragmentAnimationQueue = buildSelectQueue(stateParams, finishListeners);
                break;
            }
            case STATUS: {
                orderFragmentAnimationQueue = buildStatusQueue(stateParams, finishListeners);
                break;
            }
            case ACCELERATE_EXPAND: {
                orderFragmentAnimationQueue = buildAccelerateExpandQueue(stateParams, finishListeners);
                break;
            }
            case ACCELERATE_SEMI_EXPAND: {
                orderFragmentAnimationQueue = buildAccelerateSemiExpandQueue(stateParams, finishListeners);
                break;
            }
            case CANCEL_EXPAND: { //canceled expand flow
                orderFragmentAnimationQueue = buildCancelExpandQueue(stateParams, finishListeners);
                break;
            }
            case ACCELERATE_COLLAPSE: {
                orderFragmentAnimationQueue = buildAccelerateCollapseQueue(stateParams, finishListeners);
                break;
            }
            case CHAT_EXPAND: {
                orderFragmentAnimationQueue = buildChatExpandQueue(stateParams, finishListeners);
                break;
            }
            case EXPAND_BOTTOM_BLOCK: {
                orderFragmentAnimationQueue = buildExpandBottomBlockQueue(stateParams, finishListeners);
                break;
            }
            case COLLAPSE_BOTTOM_BLOCK: {
                orderFragmentAnimationQueue = buildCollapseBottomBlockQueue(stateParams, finishListeners);
                break;
            }
            case AUCTION_EXPAND: {
                orderFragmentAnimationQueue = buildAuctionExpandQueue(stateParams, finishListeners);
                break;
            }
            // Every current Animation value has its own case; this branch would only give an empty
            // queue for a value added without one.
            default: {
                orderFragmentAnimationQueue = new LinkedList<>();
                break;
            }
        }

        return orderFragmentAnimationQueue;
    }

    public Queue createAlphaQueue(final AnimationOrder stateParams,
                                        boolean show,
                                        PropertyAnimator.EndListener listener
    ) {
        // Builds one 400 ms step that always runs the full 0→1 or 1→0 range, not from the current
        // alpha.
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        List<PropertyAnimator> animations = new ArrayList<>();
        PropertyAnimator imageAnimator = null;
        if (show) {
            // An animator is created only when the overlay is not already at the target. Showing
            // needs alpha below 1, hiding needs alpha above 0.
            if (stateParams.overlayView.getAlpha() < 1f) {
                imageAnimator = ViewLayoutUtils.createAnimation(stateParams.overlayView
                        , ViewLayoutUtils.AnimatedProperty.ALPHA
                        , 0, 1
                        , 400);
            }
        } else {
            if (stateParams.overlayView.getAlpha() > 0f) {
                imageAnimator = ViewLayoutUtils.createAnimation(stateParams.overlayView
                        , ViewLayoutUtils.AnimatedProperty.ALPHA
                        , 1, 0
                        , 400);
            }
        }

        animations.add(imageAnimator);

        final AnimationStep alphaAnimation = new AnimationStep(animations, listener);
        orderFragmentAnimationQueue.offer(alphaAnimation);

        return orderFragmentAnimationQueue;
    }

    public Queue buildExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();
        // The fade step exists only when there is an alpha view. The height step still takes
        // listener index 1, so without the fade, listener 0 is never attached.
        if (stateParams.alphaAnimatedView != null) {
            List<PropertyAnimator> animations = new ArrayList<>();
            PropertyAnimator imageAnimator = ViewLayoutUtils.createAnimation(stateParams.alphaAnimatedView
                    , ViewLayoutUtils.AnimatedProperty.ALPHA
                    , 1, 0
                    , 150);
            animations.add(imageAnimator);
            final AnimationStep alphaAnimation = new AnimationStep(animations, getListener(finishListeners, 0));
            orderFragmentAnimationQueue.offer(alphaAnimation);
        }
        List<PropertyAnimator> animations = new ArrayList<>();
        // Main container target is maxHeight − topOffset − the content container's measured
        // height. For example, 1600 − 100 − 300 gives 1200.
        final PropertyAnimator animatorFirstView = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight(), maxHeight - topOffset - stateParams.contentContainer.getMeasuredHeight()
                , 150);
        animations.add(animatorFirstView);

        final AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }


    public Queue buildSelectQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        List<PropertyAnimator> animations = new ArrayList<>();
        // Step 0 fades the text info view out. Step 1 then shrinks it to 0 height while the main
        // container resizes, so the text is hidden before the space closes.
        final PropertyAnimator animatorTextInfoAlpha = ViewLayoutUtils.createAnimation(stateParams.orderContentView.getTextInfoView()
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(animatorTextInfoAlpha);

        final AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        animations = new ArrayList<>();
        final PropertyAnimator animatorTextInfoView = ViewLayoutUtils.createAnimation(stateParams.orderContentView.getTextInfoView()
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.orderContentView.getTextInfoView().getHeight(), 0
                , 150);
        animations.add(animatorTextInfoView);


        final PropertyAnimator animatorFirstView = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight()
                , stateParams.hasSelectedCrew ? stateParams.orderContentView.getItemHeightForSelection() : stateParams.orderContentView.getInfoTextHeight()
                , 150);
        animations.add(animatorFirstView);

        final AnimationStep secondAnimationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(secondAnimationState);

        return orderFragmentAnimationQueue;
    }

    public Queue buildStatusQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        List<PropertyAnimator> animations = new ArrayList<>();
        // Unlike the expand and collapse builders, this one does not null-check alphaAnimatedView
        // before fading it.
        final PropertyAnimator animatorTextInfoAlpha = ViewLayoutUtils.createAnimation(stateParams.alphaAnimatedView
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(animatorTextInfoAlpha);

        final AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        animations = new ArrayList<>();
        // Starts from the laid-out height rather than the measured one and ends at the item height
        // from computeItemHeight.
        final PropertyAnimator animatorFirstView = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getHeight()
                , computeItemHeight(stateParams)
                , 150);
        animations.add(animatorFirstView);

        final AnimationStep itemHeightChangedState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(itemHeightChangedState);

        return orderFragmentAnimationQueue;
    }

    private int computeItemHeight(final AnimationOrder stateParams) {
        // For prior orders, the item height loses the driver-photo size and two small margins. For
        // example, 500 − 48 − 8 − 8 gives 436 if the dimensions resolve to those values.
        if (stateParams.isPriorOrder){
            Resources resources = context.getResources();

            return stateParams.orderContentView.getItemHeightForAnimation() - (int)resources.getDimension(R.dimen.driver_photo_size)
                    - (int)resources.getDimension(R.dimen.small_margin)
                    - (int)resources.getDimension(R.dimen.small_margin);
        }

        return stateParams.orderContentView.getItemHeightForAnimation();
    }

    public Queue buildCollapseQueue(final AnimationOrder stateParams, List<PropertyAnimator.EndListener> finishListeners){
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        if (stateParams.alphaAnimatedView != null){
            List<PropertyAnimator> animations = new ArrayList<>();

            final PropertyAnimator animatorTextAlpha = ViewLayoutUtils.createAnimation(stateParams.alphaAnimatedView
                    , ViewLayoutUtils.AnimatedProperty.ALPHA
                    , 1, 0
                    , 150);
            animations.add(animatorTextAlpha);

            final AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
            orderFragmentAnimationQueue.offer(animationState);
        }

        final List<PropertyAnimator> animations = new ArrayList<>();
        // The collapsed target is the info-text height plus one normal margin.
        final PropertyAnimator animatorFirstView = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight()
                , stateParams.orderContentView.getInfoTextHeight() + (int) resources.getDimension(R.dimen.normal_margin)
                , 150);

        animations.add(animatorFirstView);

        final AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }


    private Queue buildAccelerateCollapseQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0-----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        // Step 0 fades out the first child of both containers. Step 1 sets the main container to
        // contentHeight and the content container to containerHeight. Step 2 fades only the
        // content container's child back in, so the main container's first child stays at alpha 0.
        final PropertyAnimator firstViewAlpha = ViewLayoutUtils.createAnimation(stateParams.mainContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(firstViewAlpha);

        final PropertyAnimator secondViewAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(secondViewAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1-----------------------------------
        animations = new ArrayList<>();
        final PropertyAnimator firstViewHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getHeight(), stateParams.contentHeight
                , 150);
        animations.add(firstViewHeight);

        final PropertyAnimator secondViewHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.contentContainer.getHeight(), stateParams.containerHeight
                , 150);
        animations.add(secondViewHeight);

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);

        //state #2------------------------------------
        animations = new ArrayList<>();

        final PropertyAnimator secondViewAlphaReverse = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 0, 1
                , 150);
        animations.add(secondViewAlphaReverse);

        animationState = new AnimationStep(animations, getListener(finishListeners, 2));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }

    private Queue buildAccelerateSemiExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0-----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        // The same fade-then-resize pattern as the accelerate collapse, but at 100 ms and with no
        // fade-back step.
        final PropertyAnimator firstViewAlpha = ViewLayoutUtils.createAnimation(stateParams.mainContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 100);
        animations.add(firstViewAlpha);

        final PropertyAnimator secondViewAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 100);
        animations.add(secondViewAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);


        animations = new ArrayList<>();
        // Main container goes to a third of the display height (2400 becomes 800) while the
        // content container shrinks to 0.
        final PropertyAnimator firstViewHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getHeight(), ScreenUtils.getDisplayHeight()/3
                , 100);
        animations.add(firstViewHeight);

        final PropertyAnimator secondViewHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.contentContainer.getHeight(), 0
                , 100);
        animations.add(secondViewHeight);

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }

    private Queue buildAccelerateExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0: hide combined view state -----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        final PropertyAnimator firstViewTextAlpha = ViewLayoutUtils.createAnimation(stateParams.mainContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(firstViewTextAlpha);

        final PropertyAnimator secondViewTextAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(secondViewTextAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1: expand first view, collapse second view -----------------------------------
        animations = new ArrayList<>();

        // Main container grows to maxHeight − topOffset while the content container collapses to
        // 0, so the main container takes the whole usable height.
        final PropertyAnimator firstViewHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight(), maxHeight - topOffset
                , 150);
        animations.add(firstViewHeight);

        final PropertyAnimator secondViewHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.contentContainer.getHeight(), 0
                , 150);
        animations.add(secondViewHeight);

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);

        return orderFragmentAnimationQueue;
    }

    private Queue buildCancelExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {
        // Cancelling an expand plays exactly the accelerate-expand steps.
        return buildAccelerateExpandQueue(stateParams, finishListeners);
    }

    //=================================CHAT EXPAND QUEUE=================================
    private Queue buildChatExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0: hide short label state -----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        final PropertyAnimator firstViewTextAlpha = ViewLayoutUtils.createAnimation(stateParams.mainContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(firstViewTextAlpha);

        final PropertyAnimator secondViewTextAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(secondViewTextAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1: hide top view, expand second view -----------------------------------
        animations = new ArrayList<>();
        // The reverse of accelerate expand: the main container shrinks to 0 while the content
        // container grows to the full maxHeight.
        final PropertyAnimator firstViewHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight()
                , 0
                , 150);
        animations.add(firstViewHeight);

        final PropertyAnimator secondViewHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.contentContainer.getHeight()
                , maxHeight
                , 150);
        animations.add(secondViewHeight);

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }

    //===================================EXPAND BUTTON AUCTION===========================================
    private Queue buildAuctionExpandQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();
        PropertyAnimator firstLabelAnimator;

        //state #0: hide first view label -----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        // Every animation in this queue runs 100 ms when collapseAuction is set and 150 ms
        // otherwise.
        firstLabelAnimator =  ViewLayoutUtils.createAnimation(stateParams.mainContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , stateParams.collapseAuction ? 100 : 150);
        animations.add(firstLabelAnimator);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1: resize the blocks -----------------------------------
        animations = new ArrayList<>();

        int secondLabelDelta = 0;
        // With details hidden and the content container shorter than containerHeight, the content
        // container grows by the shortfall. That same delta is taken off the main container's
        // target, so the two still sum to maxHeight.
        if ((stateParams.contentContainer.getHeight() < stateParams.containerHeight) && !stateParams.showAuctionDetails) {
            secondLabelDelta = stateParams.containerHeight - stateParams.contentContainer.getHeight();
            final PropertyAnimator secondBalanceHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                    , ViewLayoutUtils.AnimatedProperty.HEIGHT
                    , stateParams.contentContainer.getHeight(), stateParams.containerHeight
                    , stateParams.collapseAuction ? 100 : 150);
            animations.add(secondBalanceHeight);
        }

        final PropertyAnimator firstLabelHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getMeasuredHeight()
                , maxHeight - ( stateParams.showAuctionDetails ? 0 : stateParams.contentContainer.getHeight()) - secondLabelDelta
                , stateParams.collapseAuction ? 100 : 150);
        animations.add(firstLabelHeight);

        if (stateParams.showAuctionDetails) {
            // When details are shown, the order status view shrinks to 0 so the main container can
            // take its space.
            final PropertyAnimator thirdBalanceHeight = ViewLayoutUtils.createAnimation(stateParams.orderStatusView
                    , ViewLayoutUtils.AnimatedProperty.HEIGHT
                    , stateParams.orderStatusView.getHeight(), 0
                    , stateParams.collapseAuction ? 100 : 150);
            animations.add(thirdBalanceHeight);
        }

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);
        return orderFragmentAnimationQueue;
    }

    //===================================EXPAND BOTTOM BLOCK===========================================
    private Queue buildExpandBottomBlockQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0-----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();
        final PropertyAnimator secondViewAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(secondViewAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1: show expand second view -----------------------------------
        animations = new ArrayList<>();
        // Reads the height remembered by the collapse-bottom-block queue. If there is no tag this
        // yields 0, and both resizes become no-ops.
        final int itemHeight = getTagHeight(stateParams.contentContainer);
        // The main container gives up exactly the height the content container gains (0 up to
        // itemHeight), so their total is unchanged.
        final PropertyAnimator firstViewHeight = ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getHeight()
                , stateParams.mainContainer.getHeight() - itemHeight
                , 150);
        animations.add(firstViewHeight);

        final PropertyAnimator secondViewHeight = ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , 0
                , itemHeight
                , 150);
        animations.add(secondViewHeight);

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);

        //state #2: show alpha text in second view -----------------------------------
        animations = new ArrayList<>();

        // The fade-back runs only after the resize, so the label appears once its block has room.
        final PropertyAnimator secondViewAlphaReverse = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 0, 1
                , 150);
        animations.add(secondViewAlphaReverse);

        animationState = new AnimationStep(animations, getListener(finishListeners, 2));
        orderFragmentAnimationQueue.offer(animationState);

        return orderFragmentAnimationQueue;
    }

    //===================================COLLAPSE BOTTOM BLOCK===========================================
    private Queue buildCollapseBottomBlockQueue(final AnimationOrder stateParams
            , List<PropertyAnimator.EndListener> finishListeners) {

        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();

        //state #0-----------------------------------
        List<PropertyAnimator> animations = new ArrayList<>();

        final PropertyAnimator secondViewAlpha = ViewLayoutUtils.createAnimation(stateParams.contentContainer.getChildAt(0)
                , ViewLayoutUtils.AnimatedProperty.ALPHA
                , 1, 0
                , 150);
        animations.add(secondViewAlpha);

        AnimationStep animationState = new AnimationStep(animations, getListener(finishListeners, 0));
        orderFragmentAnimationQueue.offer(animationState);

        //state #1: hide second view, remembering its height in the tag -----------------------------------
        animations = new ArrayList<>();
        // The tag is written while building, not when the step plays, so it records the content
        // height at build time. An Integer tag is later parsed through its string form by
        // getTagHeight.
        stateParams.contentContainer.setTag(stateParams.contentContainer.getHeight());

        // The main container grows by the content container's height as that container shrinks to
        // 0, keeping their combined height the same.
        animations.add(ViewLayoutUtils.createAnimation(stateParams.mainContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.mainContainer.getHeight(), stateParams.mainContainer.getHeight() + stateParams.contentContainer.getHeight()
                , 150));

        animations.add(ViewLayoutUtils.createAnimation(stateParams.contentContainer
                , ViewLayoutUtils.AnimatedProperty.HEIGHT
                , stateParams.contentContainer.getHeight(), 0
                , 150));

        animationState = new AnimationStep(animations, getListener(finishListeners, 1));
        orderFragmentAnimationQueue.offer(animationState);

        return orderFragmentAnimationQueue;
    }

    /**
     * The step before an expand: the overlay fades in (show) or out over 400 ms, as in
     * createAlphaQueue; the listener ends the step.
     */
    public Queue buildPreparationQueue(final AnimationOrder stateParams,
                                       boolean show,
                                       PropertyAnimator.EndListener listener
    ) {
        return createAlphaQueue(stateParams, show, listener);
    }

    /**
     * The crew list slides down out of the panel (show, when the acceleration panel comes in) or
     * back up to its place, as one 150 ms step on its bottom margin. No crew list gives an empty
     * queue.
     */
    public Queue buildTranslationQueue(final AnimationOrder stateParams,
                                       boolean show,
                                       PropertyAnimator.EndListener listener
    ) {
        final Queue<AnimationStep> orderFragmentAnimationQueue = new LinkedList<>();
        if (stateParams.orderStatusView == null) {
            return orderFragmentAnimationQueue;
        }
        // The negative of the view's height. For example, 180 gives a bottom margin moving from 0
        // to −180 when showing, and from −180 to 0 otherwise.
        int offset = -stateParams.orderStatusView.getHeight();
        List<PropertyAnimator> animations = new ArrayList<>();
        animations.add(ViewLayoutUtils.createAnimation(stateParams.orderStatusView
                , ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM
                , show ? 0 : offset, show ? offset : 0
                , 150));
        orderFragmentAnimationQueue.offer(new AnimationStep(animations, listener));
        return orderFragmentAnimationQueue;
    }

    public int getTagHeight(@NonNull View v) {
        // Parses the tag's string form as an int. A missing tag gives 0; a non-numeric tag is
        // logged and also gives 0.
        Object tagObject = v.getTag();
        int height = 0;

        if (tagObject != null) {
            try {
                height = Integer.parseInt(tagObject.toString());
            } catch (NumberFormatException ex) {
                ErrorLogger.getInstance().logException(ex);
            }
        }

        return height;
    }
}
