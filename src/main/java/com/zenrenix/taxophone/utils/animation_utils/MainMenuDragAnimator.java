/*
 * Moves a multi-part menu between states and follows vertical drags on it. It does this by
 * animating the heights, bottom margin and alpha of the menu, top, main, crew-types and bottom
 * containers, and of an attached target view. A caller picks a state with setCurrentState or one
 * of its aliases, which remembers the state it replaces, then calls animateCurrentState; the path
 * taken depends on both states and on positionState. Every state animation registers its
 * PropertyAnimators in runningAnimators, and a non-empty list blocks new state runs and button
 * hiding. Touch events flow through onDragEvent: a down seeds velocity tracking and pendingOffset,
 * moves resize mainContainer and adjust alphas, and an up or cancel picks a finish action and
 * snaps the height.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import touch2.TouchState;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuListener;

import java.util.concurrent.CopyOnWriteArrayList;

import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import logging.ErrorLogger;

public class MainMenuDragAnimator extends BaseDragAnimator {

    /**
     * currentState is the state the next animateCurrentState runs toward. previousState is
     * whatever setCurrentState replaced, and it picks the branch and duration inside each animate
     * method. Neither is updated when an animation ends, so canStartAnimation keeps comparing
     * these two values until the next setCurrentState call.
     */
    private BaseDragAnimator.State currentState = State.NONE;
    private BaseDragAnimator.State previousState = State.NONE;

    /**
     * PRE_POSITION changes the drag rules: it disables the collapse-down threshold, uses the tag
     * height as the target, and switches determineFinishAction to its distance test.
     * BOTTOM_POSITION makes animateExpanded slide the whole menu in instead of growing
     * mainContainer.
     */
    private Position positionState = BaseDragAnimator.Position.NONE;
    private int secondaryOffset;
    /**
     * Doubles as the "animation in flight" flag: canStartAnimation, animatePreScreen and
     * animateHideButtons refuse to start while it holds anything. End listeners remove entries
     * while cancelAnimations may be iterating, and the copy-on-write list's snapshot iterator
     * tolerates that without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PropertyAnimator> runningAnimators = new CopyOnWriteArrayList<>();
    /**
     * One accelerate interpolator is shared by every PropertyAnimator built here.
     */
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * The tracker exists only between ACTION_DOWN and ACTION_UP/CANCEL. yVelocity is in pixels per
     * second (computeCurrentVelocity(1000)) and is positive for downward movement, because raw
     * screen Y grows downward. determineFinishAction compares it against ±4000.
     */
    private VelocityTracker velocityTracker;
    private float yVelocity;

    private final ViewGroup menuContainer;
    private final ViewGroup topContainer;
    private final ViewGroup mainContainer;
    private final ViewGroup crewTypesContainer;
    private final ViewGroup bottomContainer;
    private final View headerView;
    private final View extraView;
    //для скрытия вьюхи
    private final int hiddenMarginBottom;

    /**
     * End height for mainContainer in the non-bottom branch of animateExpanded. It stays 0 until
     * setTargetHeight is called, so it must be set before animating to EXPANDED from anywhere but
     * BOTTOM_POSITION.
     */
    private int targetHeight;

    public MainMenuDragAnimator(ViewGroup contentRoot, View headerView, View extraView, Context context) {
        super(context);
        // findViewById returns null when an id is absent from contentRoot. That is why
        // canStartAnimation and onDragEvent check every container before using it.
        menuContainer = contentRoot.findViewById(R.id.all_menu_container);
        topContainer = contentRoot.findViewById(R.id.top_view_container);
        mainContainer = contentRoot.findViewById(R.id.main_view_container);
        crewTypesContainer = contentRoot.findViewById(R.id.crew_types_view_container);
        bottomContainer = contentRoot.findViewById(R.id.bottom_view_container);
        // A bottom margin of minus the full screen height pushes the menu completely below the
        // screen. For example, a 2000 px tall screen gives -2000. The collapse and expand
        // animations move the margin between this value and 0.
        hiddenMarginBottom = -ScreenUtils.getScreenHeight();
        this.headerView = headerView;
        this.extraView = extraView;
    }

    /**
     * Null is stored as NONE, so the two state fields are never null afterwards. Calling this
     * twice before animating overwrites previousState with the intermediate value. It returns this
     * so a call such as setCurrentState(EXPANDED) can be chained straight into
     * animateCurrentState.
     */
    public MainMenuDragAnimator setCurrentState(BaseDragAnimator.State state) {
        previousState = currentState;

        if (state == null) {
            state = BaseDragAnimator.State.NONE;
        }
        currentState = state;

        return this;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setSecondaryOffset(int secondaryOffset) {
        this.secondaryOffset = secondaryOffset;
    }

    /**
     * Fades targetView from 1 to 0 and slides menuContainer's bottom margin from 0 to
     * hiddenMarginBottom, both over 250 ms. The listener runs once, after the last tracked
     * animator has ended. When there is no targetView, only the margin animator runs and decides
     * completion alone.
     */
    private void animateCollapse(final PropertyAnimator.EndListener endListener) {
        // isAnimating acts as a fired-once flag here: clearing it arms the end listener, and the
        // first listener that sees an empty list sets it so no later one calls onFinished again.
        isAnimating = false;
        PropertyAnimator menuAlphaAnimator = null;
        if (targetView != null) {
            menuAlphaAnimator = new PropertyAnimator(
                    targetView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    250);
        }

        if (menuAlphaAnimator != null) {
            final PropertyAnimator finalMenuAlphaAnimator = menuAlphaAnimator;
            menuAlphaAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuAlphaAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });

            menuAlphaAnimator.setInterpolator(interpolator);
        }

        if (targetView != null) {
            // The alpha is forced to 1 before the fade starts, so the view matches the animator's
            // starting value even if an earlier fade left it elsewhere.
            targetView.setAlpha(1f);
        }

        PropertyAnimator menuMarginAnimator = new PropertyAnimator(
                menuContainer,
                ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                0,
                hiddenMarginBottom,
                250
        );
        menuMarginAnimator.setInterpolator(interpolator);

        final PropertyAnimator finalMenuMarginAnimator = menuMarginAnimator;
        menuMarginAnimator.setEndListener(() -> {
            runningAnimators.remove(finalMenuMarginAnimator);
            if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                isAnimating = true;
                endListener.onFinished();
            }
        });

        if (menuAlphaAnimator != null) {
            runningAnimators.add(menuAlphaAnimator);
            menuAlphaAnimator.start2();
        }
        menuMarginAnimator.start2();

        runningAnimators.add(menuMarginAnimator);
    }

    /**
     * In BOTTOM_POSITION this mirrors animateCollapse: targetView fades 0 to 1 while the menu
     * margin returns from hiddenMarginBottom to 0 over 250 ms. Otherwise it fades the header out,
     * grows mainContainer from its measured height to targetHeight and fades topContainer in.
     * Those three take 300 ms when arriving from PRE_SCREEN and 200 ms otherwise.
     */
    private void animateExpanded(final PropertyAnimator.EndListener endListener) {
        isAnimating = false;
        if (positionState == BaseDragAnimator.Position.BOTTOM_POSITION) {
            PropertyAnimator menuAlphaAnimator = null;
            if (targetView != null) {
                menuAlphaAnimator = new PropertyAnimator(
                        targetView,
                        ViewLayoutUtils.AnimatedProperty.ALPHA,
                        0,
                        1,
                        250);
            }

            if (menuAlphaAnimator != null) {
                final PropertyAnimator finalMenuAlphaAnimator = menuAlphaAnimator;
                menuAlphaAnimator.setEndListener(() -> {
                    runningAnimators.remove(finalMenuAlphaAnimator);
                    if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                        isAnimating = true;
                        endListener.onFinished();
                    }
                });

                menuAlphaAnimator.setInterpolator(interpolator);
            }

            if (targetView != null) {
                targetView.setAlpha(0f);
            }

            PropertyAnimator menuMarginAnimator = new PropertyAnimator(
                    menuContainer,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                    hiddenMarginBottom,
                    0,
                    250
            );
            menuMarginAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalMenuMarginAnimator = menuMarginAnimator;
            menuMarginAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuMarginAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });

            if (menuAlphaAnimator != null) {
                runningAnimators.add(menuAlphaAnimator);
                menuAlphaAnimator.start2();
            }
            runningAnimators.add(menuMarginAnimator);
            menuMarginAnimator.start2();

        } else {

            // A null listener is passed, so the header fade is tracked in runningAnimators but
            // never triggers completion itself.
            fadeOutHeader(previousState == BaseDragAnimator.State.PRE_SCREEN ? 300 : 200, null);

            PropertyAnimator menuHeightAnimator = new PropertyAnimator(
                    mainContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    mainContainer.getMeasuredHeight(),
                    targetHeight,
                    previousState == BaseDragAnimator.State.PRE_SCREEN ? 300 : 200
            );
            menuHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalMenuHeightAnimator = menuHeightAnimator;
            menuHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuHeightAnimator);
                // This check leaves out runningAnimators.isEmpty(), so the listener runs as soon
                // as either the height or the top-alpha animator ends. isAnimating then stops the
                // other one from calling it again.
                if (endListener != null && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            menuHeightAnimator.start2();
            runningAnimators.add(menuHeightAnimator);

            PropertyAnimator topAlphaAnimator = new PropertyAnimator(
                    topContainer,
                    ViewLayoutUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    previousState == BaseDragAnimator.State.PRE_SCREEN ? 300 : 200
            );
            topAlphaAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalTopAlphaAnimator = topAlphaAnimator;
            topAlphaAnimator.setEndListener(() -> {
                runningAnimators.remove(finalTopAlphaAnimator);
                if (endListener != null && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            topAlphaAnimator.start2();
            runningAnimators.add(topAlphaAnimator);
        }
    }

    /**
     * Coming from COLLAPSE, the hidden menu slides back up by returning its bottom margin to 0
     * over 250 ms. From any other state, the header fades out and the main and bottom containers
     * snap over 100 ms to their collapsed sizes. The crew-types container also resizes to
     * extraView's measured height, but only when crew type selection is allowed for the current
     * payment setting.
     */
    private void animateMainScreen(final PropertyAnimator.EndListener endListener) {

        isAnimating = false;
        // Tracking is dropped without cancelling anything. From here on, the emptiness checks
        // count only the animators started below.
        runningAnimators.clear();

        if (previousState == BaseDragAnimator.State.COLLAPSE) {
            PropertyAnimator menuMarginAnimator = new PropertyAnimator(
                    menuContainer,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM,
                    hiddenMarginBottom,
                    0,
                    250
            );
            menuMarginAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalMenuMarginAnimator = menuMarginAnimator;
            menuMarginAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuMarginAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            runningAnimators.add(menuMarginAnimator);
            menuMarginAnimator.start2();

        } else {

            // Unlike animateExpanded, the header fade receives the listener here, so completion
            // also waits for it if it is still tracked.
            fadeOutHeader(200, endListener);

            PropertyAnimator mainHeightAnimator = new PropertyAnimator(
                    mainContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    mainContainer.getHeight(),
                    getCollapsedHeight(),
                    100
            );
            mainHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalMenuHeightAnimator = mainHeightAnimator;
            mainHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuHeightAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            // main, bottom and (when present) crew-types are all added to runningAnimators before
            // any of them is started. The list therefore holds every one of them when the first
            // starts.
            runningAnimators.add(mainHeightAnimator);

            PropertyAnimator bottomHeightAnimator = new PropertyAnimator(
                    bottomContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    bottomContainer.getHeight(),
                    getBottomHeight(),
                    100
            );
            bottomHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalBottomHeightAnimator = bottomHeightAnimator;
            bottomHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalBottomHeightAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            runningAnimators.add(bottomHeightAnimator);

            boolean paymentEnabled = OrderFacade.getInstance().isPaymentEnabled();
            if (CrewTypeRepository.getInstance().isCrewTypeSelectionAllowed(paymentEnabled)) {
                PropertyAnimator crewTypesHeightAnimator = new PropertyAnimator(
                        crewTypesContainer,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        crewTypesContainer.getHeight(),
                        ViewLayoutUtils.measureHeight(extraView),
                        100
                );
                crewTypesHeightAnimator.setInterpolator(interpolator);

                final PropertyAnimator finalCrewHeightAnimator = crewTypesHeightAnimator;
                crewTypesHeightAnimator.setEndListener(() -> {
                    runningAnimators.remove(finalCrewHeightAnimator);
                    if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                        isAnimating = true;
                        endListener.onFinished();
                    }
                });
                runningAnimators.add(crewTypesHeightAnimator);
                crewTypesHeightAnimator.start2();
            }

            mainHeightAnimator.start2();
            bottomHeightAnimator.start2();
        }
    }

    /**
     * Shrinks mainContainer to the height stored in its tag and collapses the bottom and
     * crew-types containers to 0, all over 100 ms. It acts only when coming from MAIN_SCREEN, NONE
     * or EXPANDED with nothing tracked; in every other case it returns without animating and the
     * listener is never called.
     */
    private void animatePreScreen(final PropertyAnimator.EndListener endListener) {

        isAnimating = false;

        if (mainContainer == null) {
            return;
        }

        if ((previousState == BaseDragAnimator.State.MAIN_SCREEN
                || previousState == BaseDragAnimator.State.NONE
                || previousState == BaseDragAnimator.State.EXPANDED)
                && runningAnimators.isEmpty()) {

            // readTagHeight gives 0 for a missing or non-numeric tag, in which case mainContainer
            // animates down to zero height.
            int heightSum = readTagHeight(mainContainer);

            PropertyAnimator menuHeightAnimator = new PropertyAnimator(
                    mainContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    mainContainer.getHeight(),
                    heightSum,
                    100
            );
            menuHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalMenuHeightAnimator = menuHeightAnimator;
            menuHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalMenuHeightAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            runningAnimators.add(menuHeightAnimator);

            PropertyAnimator bottomHeightAnimator = new PropertyAnimator(
                    bottomContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    bottomContainer.getHeight(),
                    0,
                    100
            );
            bottomHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalBottomHeightAnimator = bottomHeightAnimator;
            bottomHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalBottomHeightAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            runningAnimators.add(bottomHeightAnimator);

            PropertyAnimator crewHeightAnimator = new PropertyAnimator(
                    crewTypesContainer,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    crewTypesContainer.getHeight(),
                    0,
                    100
            );
            crewHeightAnimator.setInterpolator(interpolator);

            final PropertyAnimator finalCrewHeightAnimator = crewHeightAnimator;
            crewHeightAnimator.setEndListener(() -> {
                runningAnimators.remove(finalCrewHeightAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
            runningAnimators.add(crewHeightAnimator);

            bottomHeightAnimator.start2();
            crewHeightAnimator.start2();
            menuHeightAnimator.start2();
        }
    }

    /**
     * Runs only when the containers exist, the state differs from previousState, and no tracked
     * animator remains. For example, setting EXPANDED twice in a row leaves previous equal to
     * current, so nothing runs. NONE has no case, so it never animates. When nothing runs, the
     * finish listener is not called.
     */
    public void animateCurrentState(final PropertyAnimator.EndListener finishListener) {

        if (canStartAnimation()) {

            switch (currentState) {
                case PRE_SCREEN:
                    animatePreScreen(finishListener);
                    break;
                case MAIN_SCREEN:
                    animateMainScreen(finishListener);
                    break;
                case EXPANDED:
                    animateExpanded(finishListener);
                    break;
                case COLLAPSE:
                    animateCollapse(finishListener);
                    break;
            }
        }
    }

    /**
     * Entry point for one touch event of a vertical drag. It does nothing unless the event and
     * every container and TouchState view are present.
     */
    public void onDragEvent(TouchState touchState, MainMenuListener listener) {

        if (touchState == null || touchState.lastEvent == null) {
            return;
        }

        if (menuContainer == null || mainContainer == null
                || topContainer == null || crewTypesContainer == null || bottomContainer == null
                || touchState.contentMain == null || touchState.backLayout == null || touchState.auxiliaryView == null
                || touchState.mode == null) {
            return;
        }

        if (touchState.lastEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A fresh or cleared tracker starts each gesture, so moves from an earlier gesture
            // never affect this one's velocity.
            initVelocityTracker();
            velocityTracker.addMovement(touchState.lastEvent);

            // pendingOffset is the lower threshold used by shouldCollapseDown and
            // determineFinishAction. It is computed at the start of the gesture from the current
            // layout and recomputed on release.
            pendingOffset = calculateTargetHeight(
                    menuContainer,
                    mainContainer,
                    crewTypesContainer,
                    bottomContainer,
                    touchState.backLayout,
                    touchState.contentMain,
                    touchState.withoutButtons
            );

            // Setting lastRawY away from -1 is what lets handleDragEvent process the moves that
            // follow.
            lastRawY = (int) touchState.lastEvent.getRawY();

        } else if (touchState.lastEvent.getAction() == MotionEvent.ACTION_MOVE) {

            if (velocityTracker != null) {
                // Velocity is read for the pointer that produced this event, not simply the first
                // pointer.
                final int pointerId = touchState.lastEvent.getPointerId(touchState.lastEvent.getActionIndex());
                velocityTracker.addMovement(touchState.lastEvent);
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(pointerId);
            }

            // Only the first move of a gesture reports onDragStarted; isDragging blocks repeats
            // until resetDragState.
            notifyDragStarted(listener);

            updateDirection(touchState.lastEvent);

            handleDragEvent(
                    touchState.lastEvent,
                    mainContainer,
                    topContainer,
                    touchState.contentMain,
                    touchState.backLayout,
                    touchState,
                    listener
            );

        } else if (touchState.lastEvent.getAction() == MotionEvent.ACTION_UP
                || touchState.lastEvent.getAction() == MotionEvent.ACTION_CANCEL) {

            // The tracker is released here, but yVelocity keeps the value from the last move;
            // determineFinishAction still reads it below.
            recycleVelocityTracker();

            pendingOffset = calculateTargetHeight(
                    menuContainer,
                    mainContainer,
                    crewTypesContainer,
                    bottomContainer,
                    touchState.backLayout,
                    touchState.contentMain,
                    touchState.withoutButtons
            );

            // The order matters: determineFinishAction reads isDragging, moveDirection and
            // yVelocity, and finishDrag uses lastRawY. resetDragState clears all four, so it has
            // to come last.
            determineFinishAction(menuContainer, mainContainer);

            // A duration of 200 is halved inside finishDrag, so the snap runs for 100 ms.
            finishDrag(touchState.lastEvent,
                    menuContainer,
                    topContainer,
                    mainContainer,
                    crewTypesContainer,
                    bottomContainer,
                    listener,
                    200
            );

            resetDragState();
        }
    }

    /**
     * Hands vertical space from mainContainer to bottomContainer and fades withoutButtonsView, and
     * topBlockView if given, from 0 to 1, all over 100 ms. Nothing happens while any tracked
     * animator is still running. The listener runs once, after the last of these animators ends.
     */
    public void animateHideButtons(MenuTabsAndButtonView withoutButtonsView, View topBlockView, final PropertyAnimator.EndListener endListener) {

        if (mainContainer == null || bottomContainer == null || withoutButtonsView == null) {
            return;
        }

        if (!runningAnimators.isEmpty()) {
            return;
        }

        isAnimating = false;
        int mainCurrentHeight = mainContainer.getMeasuredHeight();
        // Before the first layout the measured height is 0, so the height is taken from the tag of
        // mainContainer's first child when that tag parses as an integer.
        if (mainCurrentHeight == 0 && mainContainer.getChildAt(0) != null) {
            View button = mainContainer.getChildAt(0);
            Object objectButton = button.getTag();
            if (objectButton != null) {
                try {
                    mainCurrentHeight = Integer.parseInt(objectButton.toString());
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        final int withoutButtonsViewHeight = withoutButtonsView.getWithoutButtonsViewHeight();
        // For example, a current height of 900 and a without-buttons height of 150 animate main
        // from 900 to 750 and bottom from 0 to 150.
        final int targetMainHeight = mainCurrentHeight - withoutButtonsViewHeight;
        final int targetBottomHeight = withoutButtonsViewHeight;

        PropertyAnimator mainContainerHeiAnimator = new PropertyAnimator(
                mainContainer,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                mainCurrentHeight,
                targetMainHeight,
                100
        );

        mainContainerHeiAnimator.setEndListener(() -> {
            runningAnimators.remove(mainContainerHeiAnimator);
            if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                isAnimating = true;
                endListener.onFinished();
            }
        });

        PropertyAnimator topBlockViewAnimator = null;
        if (topBlockView != null) {
            topBlockViewAnimator = new PropertyAnimator(topBlockView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 100);
        }

        if (topBlockViewAnimator != null) {
            final PropertyAnimator finalTopAnimator = topBlockViewAnimator;
            topBlockViewAnimator.setEndListener(() -> {
                runningAnimators.remove(finalTopAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
        }

        PropertyAnimator backContainerHeiAnimator = new PropertyAnimator(
                bottomContainer,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                0,
                targetBottomHeight,
                100
        );

        backContainerHeiAnimator.setEndListener(() -> {
            runningAnimators.remove(backContainerHeiAnimator);
            if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                isAnimating = true;
                endListener.onFinished();
            }
        });

        PropertyAnimator withoutButtonsViewAnimator = new PropertyAnimator(withoutButtonsView,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                0,
                1,
                100);

        withoutButtonsViewAnimator.setEndListener(() -> {
            runningAnimators.remove(withoutButtonsViewAnimator);
            if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                isAnimating = true;
                endListener.onFinished();
            }
        });

        runningAnimators.add(mainContainerHeiAnimator);
        mainContainerHeiAnimator.start2();

        runningAnimators.add(backContainerHeiAnimator);
        backContainerHeiAnimator.start2();

        runningAnimators.add(withoutButtonsViewAnimator);
        withoutButtonsViewAnimator.start2();

        if (topBlockViewAnimator != null) {
            runningAnimators.add(topBlockViewAnimator);
            topBlockViewAnimator.start2();
        }
    }

    /**
     * Parses the view's tag, through toString, as a pixel height. For example, a tag of "640"
     * gives 640. A null tag gives 0, and a non-numeric one is logged and also gives 0.
     */
    public int readTagHeight(View contentMain) {
        Object objectMain = contentMain.getTag();
        int heightSum = 0;
        if (objectMain != null) {
            try {
                heightSum = Integer.parseInt(objectMain.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return heightSum;
    }

    /**
     * The tag is read from tagView, not currentView, and only when currentView measures 0, as it
     * does before its first layout. A missing tagView, null tag or unparseable tag leaves the
     * result at 0.
     */
    public int getMeasuredHeightOrTag(View currentView, View tagView) {
        int height = currentView.getMeasuredHeight();
        if (height == 0) {
            if (tagView != null) {
                Object objectMain = tagView.getTag();
                if (objectMain != null) {
                    try {
                        height = Integer.parseInt(objectMain.toString());
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                }
            }
        }
        return height;
    }

    public int getCollapsedHeight() {
        // Collapsed height is 120 dp for the tall variant and 60 dp otherwise, converted to
        // pixels.
        return OrderFacade.getInstance().isTallCollapsedMenu() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }

    public Position getPositionState() {
        return positionState;
    }

    public void setPositionState(Position positionState) {
        this.positionState = positionState;
    }

    // Names the bottom panel calls these under.
    public Position getPosition() {
        return getPositionState();
    }

    public void setPosition(Position positionState) {
        setPositionState(positionState);
    }

    /**
     * Like the aliases below, this only records the state; the animation itself starts with
     * animateCurrentState, whenFinished or withEndAction.
     */
    public MainMenuDragAnimator setTargetState(BaseDragAnimator.State state) {
        return setCurrentState(state);
    }

    public MainMenuDragAnimator setState(BaseDragAnimator.State state) {
        return setCurrentState(state);
    }

    /**
     * The attached view is the one the collapse, expand and header fades change the alpha of.
     */
    public void attachView(ViewGroup targetView) {
        setTargetView(targetView);
    }

    // The names the bottom panel calls these by.
    public void applyTo(ViewGroup targetView) {
        attachView(targetView);
    }

    /**
     * Despite the name, nothing animates here: it only calls setCurrentState.
     */
    public MainMenuDragAnimator animateToState(BaseDragAnimator.State state) {
        return setCurrentState(state);
    }

    public MainMenuDragAnimator setDragState(BaseDragAnimator.State state) {
        return setCurrentState(state);
    }

    /** Animates to the state set; the listener runs once it is reached. */
    public void whenFinished(PropertyAnimator.EndListener finishListener) {
        animateCurrentState(finishListener);
    }

    /**
     * Same as whenFinished: starts the animation toward the recorded state.
     */
    public void withEndAction(PropertyAnimator.EndListener finishListener) {
        animateCurrentState(finishListener);
    }

    public void handleTouchState(TouchState touchState, MainMenuListener listener) {
        onDragEvent(touchState, listener);
    }

    /** The gesture is over: the target is kept and the drag state starts afresh for the next one. */
    public void finishDrag(ViewGroup target) {
        // Unlike the private finishDrag overload, this one starts no snap animation and calls no
        // listener.
        setTargetView(target);
        resetDragState();
    }

    public void stopAnimation() {
        cancelAnimations();
    }

    /**
     * Returns the view attached for fading. The drag itself resizes mainContainer, not this view.
     */
    public View getDraggedView() {
        return targetView;
    }

    /**
     * Setting the field to null makes ACTION_MOVE skip velocity updates and makes
     * initVelocityTracker obtain a new tracker on the next down.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Cancels every tracked animator and empties the list, which lets canStartAnimation and
     * animateHideButtons proceed again. Snap animations from finishDrag are never tracked, so they
     * are not cancelled here.
     */
    public void cancelAnimations() {
        if (!runningAnimators.isEmpty()) {
            for (PropertyAnimator animator : runningAnimators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
            runningAnimators.clear();
        }
    }

    /**
     * The null checks on the state fields are extra protection, since setCurrentState maps null to
     * NONE.
     */
    private boolean canStartAnimation() {
        if (menuContainer == null
                || topContainer == null
                || mainContainer == null
                || crewTypesContainer == null
                || bottomContainer == null
                || previousState == null
                || currentState == null) {
            return false;
        }

        return previousState != currentState && runningAnimators.isEmpty();
    }

    /**
     * lastRawY is updated only after the resize, because resizeViewByDrag measures its delta from
     * the previous event's Y.
     */
    private void handleMove(
            MotionEvent event,
            View mainView,
            View topView,
            View contentMain,
            View backLayout,
            TouchState touchState
    ) {
        resizeViewByDrag(event, mainView);
        updateDragVisuals(topView, mainView, contentMain, backLayout, touchState);
        lastRawY = (int) event.getRawY();
    }

    /**
     * The delta is positive when the finger moves up (raw Y decreases), so dragging up grows the
     * view. For example, lastRawY 900 and a new raw Y of 880 give delta 20, turning a 500 px
     * height into 520. The result is clamped at 0.
     */
    private void resizeViewByDrag(MotionEvent event, View view) {
        int currentHeight = view.getMeasuredHeight();
        int delta = lastRawY - (int) event.getRawY();
        int newHeight = currentHeight + delta;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = Math.max(newHeight, 0);
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    private void handleDragEvent(
            MotionEvent event,
            View mainView,
            View topView,
            View contentMain,
            View backLayout,
            TouchState touchState,
            MainMenuListener listener
    ) {
        // -1 means no down was seen, or the gesture already ended on a threshold. Further moves
        // are ignored until the next ACTION_DOWN.
        if (lastRawY == -1) {
            return;
        }

        // Crossing a threshold ends the gesture at once. The later ACTION_UP then finds isDragging
        // false, so determineFinishAction yields UNKNOWN and finishDrag does nothing.
        if (shouldExpandUp(event, mainView)) {
            notifyCollapseRequested(listener);
            recycleVelocityTracker();
            resetDragState();
            return;
        }

        if (shouldCollapseDown(event, mainView)) {
            notifyFinished(listener);
            recycleVelocityTracker();
            resetDragState();
            return;
        }

        handleMove(event, mainView, topView, contentMain, backLayout, touchState);
    }

    /**
     * True when moving up and either the main view's top, less this step's delta, or the raw
     * finger Y has reached headerOffset or above. For example, headerOffset 200, top 230 and delta
     * 40 give 190 ≤ 200, so the check is true.
     */
    private boolean shouldExpandUp(MotionEvent event, View mainView) {
        int delta = lastRawY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP
                && (headerOffset >= mainView.getTop() - delta
                || headerOffset >= (int) event.getRawY());
    }

    /**
     * The downward counterpart of shouldExpandUp, tested against pendingOffset. It is never true
     * in PRE_POSITION, so a drag there always ends through finishDrag.
     */
    private boolean shouldCollapseDown(MotionEvent event, View mainView) {
        int delta = lastRawY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN
                && positionState != Position.PRE_POSITION
                && (pendingOffset <= mainView.getTop() + delta
                || pendingOffset <= (int) event.getRawY());
    }

    // Keeps a computed alpha within 0..1.
    private static float adjustAlpha(float alpha) {
        return Math.min(Math.max(alpha, 0), 1);
    }

    /**
     * The ratio headerOffset / mainView top drives every alpha here. For example, headerOffset 200
     * and top 800 give 0.25: the top view gets alpha 0.25, while content and back layouts get 0.75
     * during a directed drag. As the top rises toward headerOffset, the ratio reaches 1.
     */
    private void updateDragVisuals(
            View topView,
            View mainView,
            View contentMain,
            View backLayout,
            TouchState touchState
    ) {
        float absVisibleHeadHeight = (float) headerOffset;
        float absCurrentSise = mainView.getTop();
        float visibleHeadHeightRatio = absVisibleHeadHeight / absCurrentSise;
        float visibleHeadHeightPercent = Math.min(Math.max(visibleHeadHeightRatio, 0), 1);

        float invertHeadHeightPercent = 1 - visibleHeadHeightPercent;
        float invertHeadHeightLimited;
        if (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN) {
            invertHeadHeightLimited = adjustAlpha(invertHeadHeightPercent);
        } else {
            // без направления берётся неограниченное отношение
            invertHeadHeightLimited = adjustAlpha(visibleHeadHeightRatio);
        }

        topView.setAlpha(visibleHeadHeightPercent);
        if (topView.getVisibility() != View.VISIBLE) {
            topView.setVisibility(View.VISIBLE);
        }

        if (contentMain.getVisibility() != View.VISIBLE) {
            contentMain.setVisibility(View.VISIBLE);
        }

        contentMain.setAlpha(invertHeadHeightLimited);

        // When the main container shows a CrewGroupDetailInfoPagerView, the additional group of
        // the back layout is left untouched.
        boolean isCrewGroupDetails = ((ViewGroup) mainView).getChildAt(0) instanceof CrewGroupDetailInfoPagerView;

        // An active touch state fades the whole back layout. Otherwise, only a
        // MenuTabsAndButtonView with suggestions shown fades its additional group.
        if (touchState.active) {
            if (backLayout.getVisibility() != View.VISIBLE) {
                backLayout.setVisibility(View.VISIBLE);
            }
            backLayout.setAlpha(invertHeadHeightLimited);

        } else if (backLayout instanceof MenuTabsAndButtonView
                && touchState.suggestionsShown
                && !isCrewGroupDetails) {
            View bottomMenuBackView = ((MenuTabsAndButtonView) backLayout).getAdditionalGroup();

            if (bottomMenuBackView.getVisibility() != View.VISIBLE) {
                bottomMenuBackView.setVisibility(View.VISIBLE);
            }

            bottomMenuBackView.setAlpha(invertHeadHeightLimited);
        }

        // Moving up, the main content gets 45% of the inverted ratio; for example, 0.75 × 0.45 ≈
        // 0.34. Moving down, it gets the visible ratio divided by 0.85; for example, 0.25 / 0.85 ≈
        // 0.29, reaching full alpha once the ratio is 0.85 or more. With no direction, its alpha
        // is left unchanged.
        View mainContentView = ((ViewGroup) mainView).getChildAt(0);

        if (mainContentView != null) {
            float factor;

            if (moveDirection == MoveDirection.MOVE_UP) {
                factor = 0.45f;
                mainContentView.setAlpha(Math.min(Math.max(invertHeadHeightPercent * factor, 0), 1));

            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                factor = 0.85f;
                mainContentView.setAlpha(Math.min(Math.max(visibleHeadHeightPercent / factor, 0), 1));
            }
        }
    }

    /**
     * Snaps mainContainer after release according to finishAction, using half the given duration.
     * Neither the height animator nor the top-view fade is tracked in runningAnimators. When the
     * height is already at or beyond its goal, no animator runs and no listener is called. An
     * UNKNOWN action also does nothing.
     */
    private void finishDrag(
            MotionEvent event,
            View menuView,
            View topView,
            View mainView,
            View crewTypesView,
            View bottomViews,
            MainMenuListener listener,
            int duration
    ) {
        Context context = TaxophoneApplication.instance();

        int duration2 = duration / 2;
        int menuHeight = menuView.getMeasuredHeight();
        int currentMainHeight = mainView.getMeasuredHeight();
        int currentCrewHeight = crewTypesView.getMeasuredHeight();
        int bottomHeight = bottomViews.getMeasuredHeight();

        PropertyAnimator propertyAnimator = null;
        ViewPropertyAnimator alphaAnimator = null;

        if (finishAction == FinishAction.MOVE_UP && !shouldExpandUp(event, mainView)) {
            int smallHeaderHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int cornerDefault = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            // The height that leaves room for the small header, the corner radius, crew types and
            // bottom views. For example, 1800 - 120 - 40 - 200 - 240 = 1200.
            int endHeight = menuHeight - smallHeaderHeight - cornerDefault - currentCrewHeight - bottomHeight;

            // The cast requires mainView to be a FrameLayout. A CrewGroupDetailInfoPagerView child
            // gives back the corner radius.
            View childAtZero = ((FrameLayout) mainView).getChildAt(0);
            endHeight += childAtZero instanceof CrewGroupDetailInfoPagerView ? cornerDefault : 0;

            if (currentMainHeight < endHeight) {
                propertyAnimator = new PropertyAnimator(
                        mainView,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        currentMainHeight,
                        endHeight,
                        duration2
                );

                propertyAnimator.setEndListener(() -> notifyCollapsed(listener));

                alphaAnimator = topView.animate()
                        .alpha(1)
                        .setDuration(duration2);
            }

        } else if (finishAction == FinishAction.MOVE_DOWN && !shouldCollapseDown(event, mainView)) {
            // Outside PRE_POSITION, this is the space left below pendingOffset after crew types
            // and bottom views. In PRE_POSITION, it is the height stored in main's tag.
            int divHeight = positionState != Position.PRE_POSITION ?
                    menuHeight - pendingOffset - currentCrewHeight - bottomHeight :
                    readTagHeight(mainView);

            if (currentMainHeight > divHeight) {
                propertyAnimator = new PropertyAnimator(
                        mainView,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        currentMainHeight,
                        divHeight,
                        duration2
                );

                propertyAnimator.setEndListener(() -> notifyFinishAction(listener));

                alphaAnimator = topView.animate()
                        .alpha(0)
                        .setDuration(duration2);
            }

        } else if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) {
                listener.onMovedUp();
            }

        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) {
                listener.onMovedDown();
            }

        }

        if (propertyAnimator != null) {
            propertyAnimator.start2();
        }

        if (alphaAnimator != null) {
            alphaAnimator.start();
        }
    }

    /**
     * lastRawY of -1 makes handleDragEvent ignore moves until the next down, and isDragging false
     * re-arms onDragStarted.
     */
    private void resetDragState() {
        lastRawY = -1;
        isDragging = false;
        moveDirection = MoveDirection.NONE;
        yVelocity = 0;
    }

    /**
     * Measured heights fall back to the tags of crewTypes and bottomButtons. withoutButtons leaves out the
     * bottom buttons. E.g. 1800 - 180 - 200 - 240 gives 1180 with buttons and 1420 without. In
     * PRE_POSITION with the buttons, main's tag height is returned.
     */
    private int calculateTargetHeight(
            View contentContainer,
            View mainContainer,
            View crewTypesView,
            View bottomButtonsView,
            View bottomButtons,
            View crewTypes,
            boolean withoutButtons
    ) {
        int targetHeight;

        // The tag fallbacks come from the bottomButtons and crewTypes arguments, which onDragEvent
        // fills with touchState.backLayout and touchState.contentMain.
        if (withoutButtons) {
            targetHeight = contentContainer.getMeasuredHeight()
                    - getCollapsedHeight()
                    - getMeasuredHeightOrTag(crewTypesView, crewTypes);
        } else {
            if (positionState != Position.PRE_POSITION) {
                targetHeight = contentContainer.getMeasuredHeight()
                        - getCollapsedHeight()
                        - getMeasuredHeightOrTag(crewTypesView, crewTypes)
                        - getMeasuredHeightOrTag(bottomButtonsView, bottomButtons);
            } else {
                targetHeight = readTagHeight(mainContainer);
            }
        }
        return targetHeight;
    }

    /**
     * 138 dp when the extra bottom button is both enabled and available, otherwise 90 dp,
     * converted to pixels.
     */
    private int getBottomHeight() {

        if (OrderFacade.getInstance().isExtraBottomButtonEnabled()
                && OrderFacade.getInstance().isExtraBottomButtonAvailable()) {
            return ScreenUtils.dpToPx(138);
        }

        return ScreenUtils.dpToPx(90);
    }

    /**
     * Skipped when there is no targetView or it is already fully transparent. The animator stays
     * tracked until it ends; a given endListener fires if it is the last tracked animator to end.
     */
    private void fadeOutHeader(int duration, final PropertyAnimator.EndListener endListener) {
        if (targetView != null && targetView.getAlpha() != 0) {
            PropertyAnimator alphaAnimator = new PropertyAnimator(
                    targetView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA,
                    1, 0,
                    duration
            );
            alphaAnimator.start2();
            runningAnimators.add(alphaAnimator);
            alphaAnimator.setEndListener(() -> {
                runningAnimators.remove(alphaAnimator);
                if (endListener != null && runningAnimators.isEmpty() && !isAnimating) {
                    isAnimating = true;
                    endListener.onFinished();
                }
            });
        }
    }

    /**
     * Reusing the tracker after clear() keeps one pooled instance across gestures that were not
     * recycled.
     */
    private void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * A snap down in PRE_POSITION reports onPrePositionReached; anywhere else it reports
     * onMovedDown.
     */
    private void notifyFinishAction(MainMenuListener listener) {
        if (listener != null) {
            if (positionState == Position.PRE_POSITION) {
                listener.onPrePositionReached();
            } else {
                listener.onMovedDown();
            }
        }
    }

    /**
     * Called when an upward snap animation ends; it reports onMovedUp.
     */
    private static void notifyCollapsed(MainMenuListener listener) {
        if (listener != null) {
            listener.onMovedUp();
        }
    }

    /**
     * Called when the downward threshold is crossed mid-drag; it reports onMovedDown.
     */
    private void notifyFinished(MainMenuListener listener) {
        if (listener != null) {
            listener.onMovedDown();
        }
    }

    private void notifyDragStarted(MainMenuListener listener) {
        if (!isDragging) {
            isDragging = true;
            if (listener != null) {
                listener.onDragStarted();
            }
        }
    }

    /**
     * Called when the upward threshold is crossed mid-drag; it reports onMovedUp, the same as
     * notifyCollapsed.
     */
    private void notifyCollapseRequested(MainMenuListener listener) {
        if (listener != null) {
            listener.onMovedUp();
        }
    }

    /**
     * A fling of at least 4000 px/s in the drag direction decides the action at once, because
     * positive velocity is downward. Otherwise, outside PRE_POSITION, main's top is compared with
     * the span pendingOffset - headerOffset. For example, 1200 - 200 = 1000: a downward drag
     * released with top 300, below 350, snaps back up, while an upward drag needs a top above 850
     * to fall back down.
     */
    protected void determineFinishAction(View menuContainer, View mainContainer) {
        // Without a move in this gesture, or after a threshold already ended it, the action stays
        // UNKNOWN and finishDrag does nothing.
        if (!isDragging) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }

        if (moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= 4000f) {
            finishAction = FinishAction.MOVE_DOWN;

        } else if (moveDirection == MoveDirection.MOVE_UP && yVelocity <= -4000f) {
            finishAction = FinishAction.MOVE_UP;

        } else if (positionState != Position.PRE_POSITION) {
            int currentMainViewPosition = mainContainer.getTop();
            int mainContentHeight = pendingOffset - headerOffset;

            if (moveDirection == MoveDirection.MOVE_DOWN) {
                finishAction = currentMainViewPosition < mainContentHeight * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;

            } else if (moveDirection == MoveDirection.MOVE_UP) {
                finishAction = currentMainViewPosition > mainContentHeight * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;

            } else {
                finishAction = FinishAction.UNKNOWN;
            }
        } else {
            // In PRE_POSITION, the visible height (menu height minus main's top) is compared with
            // the tag height. For example, tag 600, menu 1800 and top 1100 give 700, a difference
            // of 100. That is within 200 px, so the result is MOVE_DOWN, back to the pre position.
            int mainCurrentHeight = readTagHeight(mainContainer);
            int menuHeight = menuContainer.getHeight();
            int currentMainPosition = menuHeight - mainContainer.getTop();
            int currentToHidden = Math.abs(mainCurrentHeight - currentMainPosition);
            finishAction = currentToHidden > 200 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        }
    }
}
