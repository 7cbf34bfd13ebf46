package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragHelper;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatMapView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPanelView;

import cancelreason.CancelReasonActions;
import app.client.ClientInfoRepository;
import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import logging.ErrorLogger;
import maps.MapSettings;
import app.favorite.model.AnimatingContainerState;
import app.favorite.model.MarkersDisplayingType;
import modes.OrderMode;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.theme.ThemeHelper;
import touch2.AnimationOrder;

/**
 * Screen for choosing a crew and following the order afterwards. It registers itself as the
 * listener of its child views, so most methods here are callbacks that coordinate those views, the
 * map and the bottom container.
 */
public class SelectCrewActivity
    extends OrdersCounterActivity
    implements SelectCrewPanelView.Listener,
                 OrderContentView.OrderContentListener,
                 AbstractMapView.
                     MapListener,
                 MapViewTouchableLayer.MapTouchListener,
                 OrderStatusView.
                     OrderStatusListener,
                 AccelerationView.
                     AccelerationListener,
                 SecondaryPanelView.
                     ActionListener,
                 SecondaryPanelView.
                     StateListener,
                 CardAuthDialog.CardAuthListener,
                 DrawerListeners.DrawerListener,
                 CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, ChatMapView.Listener, CancelReasonActions,
                 AuctionView.Listener, AuctionAmountView.AuctionListener,
                 DragHelper.Listener, AccelerationDialog.AccelerationListener,
                 CrewInfoView.SelectionListener, PinView.PinViewListener
{

    private ui.b_2 crewSubscription;
    private boolean doneButtonClicked;
    private float savedZoom;
    private ProgressBar progressBar;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup contentContainer;
    private CreatedOrder createdOrder;
    private OrderContentView orderContentView;
    private SelectCrewPanelView bottomFragment;
    private Handler handler;
    private OrderStatusView crewListView;
    private ImageView combinedOrderIcon;
    private AccelerationView accelerationView;
    private SecondaryPanelView secondaryPanel;
    private ChatView chatView;
    private AuctionView auctionView;
    private AuctionAmountView mainMenuView;
    private boolean containerExpanded;
    private ChatMapView auxiliaryView;
    private AbstractMapView mapView;
    private MapViewTouchableLayer mapLayer;
    /**
     * Filled from getOrderState() when reloadOrder() starts.
     */
    private String pendingOrderId;
    private View overlayView;
    private Vibrator vibrator;
    private ContainerDragAnimator animationHelper2;
    private FooterButtonView footerButton;
    private TabLayout tabLayout;
    private float dragOffset;
    private View alertContainer;
    private TextView titleView;
    /**
     * Set by onBottomSheetExpanded() and cleared by restoreLayoutState(). The restore logic runs
     * only while this is true.
     */
    private boolean isSelectionPending;
    private TouchImageView fullImageView;
    private boolean backDisabled;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean compactOrdersCounter;
    private boolean debugMode;
    private int contentHeight;
    private int bottomPanelHeight;
    private final ui.a_2 disposables = new ui.a_2();
    /**
     * Stays true until the first restoreLayoutState() call finishes.
     */
    private boolean firstStart = true;
    private boolean canSwipeUp = false;
    private boolean animating = false;
    private boolean animationIdle = true;

    @Override
    public void updatePreliminaryCost()
    {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // Both conditions must hold. Otherwise no request is made and the shown cost stays as it
        // was.
        if (orderFacade.canCalculatePreliminaryCost() && orderFacade.getPreliminaryOrder() != null)
        {
            ui.b_2 subscription =
                orderFacade.calculatePreliminaryCost(orderFacade.getPreliminaryOrder())
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                       ErrorLogger.getInstance()::log);
            disposables.c(subscription);
        }
    }

    @Override
    public void vibrate()
    {
        // Skipped when the system gives no vibrator or the device has no vibration hardware. The
        // pulse lasts 300 ms.
        if (vibrator != null && vibrator.hasVibrator())
        {
            vibrator.vibrate(300L);
        }
    }

    @Override
    public void updatePaymentInfo(@Nullable PaymentOptionsForEdit options, String formattedTotalCosst)
    {
        if (footerButton != null)
        {
            CrewType crewType = OrderFacade.getInstance().getSelectedCrewType();
            // The estimate is built only when payment options came in, the facade has them enabled
            // and the selected crew type allows an estimate. In every other case the plain
            // formatted text is shown.
            if (options != null && OrderFacade.getInstance().isPaymentOptionsEnabled() && shouldShowEstimate(crewType))
            {
                double totalSum = options.getTotalSum();
                double bonusSum = options.getBonusSum();
                boolean fixedCost = isFixedCost(crewType);
                // An approximate cost is marked with a tilde
                String prefix = (!fixedCost && totalSum > 0) ? "~" : "";

                // A bonus sum takes precedence over useBonus(). When both apply, only the bonus
                // branch runs.
                if (bonusSum > 0)
                {
                    // Clamped at zero so the discounted price is never negative. For example, a
                    // total of 500 and a bonus of 120 give 380, while a bonus of 600 gives 0.
                    double discountAmount = Math.max(totalSum - bonusSum, 0);
                    updateFooterWithDiscount(discountAmount, String.format("%1$s%2$s", prefix, PaymentManager.getInstance().getPromoText(totalSum)), prefix);
                }
                else if (options.useBonus())
                {
                    // Same clamp as above, using the discount for the current order instead of the
                    // bonus sum.
                    double discountAmount = Math.max(totalSum - options.getDiscountForCurrentOrder(), 0);
                    updateFooterWithDiscount(discountAmount,
                                             String.format("%1$s%2$s", prefix, PaymentManager.getInstance().getPromoText(totalSum)),
                                             prefix);
                }
                else
                {
                    updateFooterPrice(options.getTotalSum(), formattedTotalCosst, prefix);
                }
            }
            else
            {
                // Clears any crossed-out price left from an earlier discounted state, so only the
                // plain text remains.
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(formattedTotalCosst);
            }
        }
    }

    @Override
    public void onFlapStateChanged(boolean expanded)
    {
        if (crewListView != null)
        {
            if (expanded)
            {
                crewListView.showFlap();
                crewListView.flapView.setAlpha(0.0f);
            }
            else
            {
                crewListView.hideFlap();
                crewListView.flapView.setAlpha(0.0f);
            }
        }
    }

    @Override
    public void restoreLayoutState()
    {
        // The whole restore runs only after onBottomSheetExpanded() set isSelectionPending. The
        // flag is cleared at once, so a repeated call skips this block.
        if (orderContentView != null && isSelectionPending)
        {
            animationIdle = true;
            isSelectionPending = false;
            containerExpanded = true;
            orderContentView.clearEdit();
            // A selected crew leads to either the selection pager or the status view. Without one
            // the container collapses.
            if (orderContentView.hasSelectedCrew())
            {
                if (orderContentView.isCrewSelectionMode())
                {
                    orderContentView.setAnimatingContainerState(AnimatingContainerState.SELECTION);
                    orderContentView.showSwipePagerOnly();
                }
                else
                {
                    orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
                    orderContentView.hideAllExceptCrewInfo();
                }
            }
            else
            {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
                orderContentView.updateCrewUiAfterSelect();
                // Auto search restarts only in the no-crew branch.
                if (isAutoSearchEnabled())
                {
                    orderContentView.restartAutoSearch();
                }
            }
            orderContentView.resetItemHeightCache();
            orderContentView.refresh();
            // A non-positive result leaves the intercept layout at its current height.
            int resolvedCollapsedHeight = computeBottomSheetHeight();
            if (resolvedCollapsedHeight > 0)
            {
                ViewLayoutUtils.setViewHeight(interceptLayout, resolvedCollapsedHeight);
            }
            AnimationOrder touchState = createTouchState(null);
            View fixedButtons = touchState.controlsView;
            if (fixedButtons != null)
            {
                fixedButtons.animate().alpha(1.0f).setDuration(150).start();
            }
            // While the acceleration or secondary panel is visible, the content container gets
            // back the stored contentHeight and the order view is put back into the intercept
            // layout before both panels are hidden.
            if (accelerationView != null && secondaryPanel != null && contentContainer != null && (accelerationView.getDisplayState() ==
                                                                                                  AccelerationView.DisplayState.VISIBLE || secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE))
            {
                ViewLayoutUtils.setViewHeight(contentContainer, contentHeight);
                contentContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                replaceViewInGroup(interceptLayout, orderContentView);
                accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
                secondaryPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
            if (bottomFragment != null)
            {
                // Actions are enabled only when a crew is selected. The check further down can
                // still force them on for an uncreated order that already has a crew.
                bottomFragment.setActionsEnabled(hasSelectedCrew());
            }
            canSwipeUp = false;
            if (overlayView != null)
            {
                overlayView
                    .animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(()->hideBottomPanel())
                    .start();
            }
            if (footerButton != null)
            {
                footerButton.setVisibility(View.GONE);
            }
            if (crewListView != null)
            {
                crewListView.hideFlap();
            }
            if (tabLayout != null)
            {
                tabLayout.setVisibility(View.GONE);
            }
            // A hidden main container comes back at a height equal to the default corner radius
            // dimension, not at its full height.
            if (mainContainer != null && mainContainer.getVisibility() == View.GONE)
            {
                int radius =
                    (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewLayoutUtils.setViewHeight(mainContainer, radius);
                mainContainer.setAlpha(1.0f);
                mainContainer.setVisibility(View.VISIBLE);
            }

            if (contentContainer != null && contentContainer.getVisibility() == View.GONE)
            {
                showContainers();
            }
        }
        // Runs whether or not the restore block above ran.
        if (bottomFragment != null)
        {
            UncreatedOrder pendingOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (pendingOrder != null && pendingOrder.getSelectedCrew() != null)
            {
                bottomFragment.refresh();
                bottomFragment.setActionsEnabled(true);
            }
        }
        if (mapView != null)
        {
            mapView.refresh();
        }

        updateSheetPosition();

        // Cleared at the end of every call, including calls that skipped the restore block.
        firstStart = false;
    }

    @Override
    public void reloadOrder()
    {
        // The order state is stored before the reload request starts.
        pendingOrderId = getOrderState();
        ui.b_2 subscription =
            OrderFacade.getInstance().updateCurrentOrder()
                .E(qj.a_2.b())
                .e(ri.b_2.i(PaymentManager.getInstance()::reloadPaymentOptions))
                .v(ti.a_2.a())
                .E(qj.a_2.b())
                .C(()->resetCrewState2(),
                   error->onOrderReloadFailed(this, (Throwable) error));
        disposables.c(subscription);
    }

    @Override
    public void onRefresh()
    {
        // The chat order is cleared before the views are reset.
        OrderFacade.getInstance().setChatOrder(null);
        if (orderContentView != null)
        {
            if (!orderContentView.isNoEditActive())
            {
                if (overlayView != null)
                {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (contentContainer != null)
        {
            // The layout params are restored only if they were saved earlier. If they are null,
            // the container keeps its current params.
            if (savedLayoutParams != null)
            {
                contentContainer.setLayoutParams(savedLayoutParams);
                contentContainer.requestLayout();
            }
        }
        if (chatView != null)
        {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        AnimationOrder o = createTouchState(null);
        // Attach the bottom container to the bottom of the root view
        ConstraintSet set = new ConstraintSet();
        set.g(rootLayout);
        set.e(R.id.select_crew_activity_bottom_container, ConstraintSet.TOP);

        set.i(R.id.select_crew_activity_bottom_container,
              ConstraintSet.BOTTOM,
              R.id.select_crew_activity_root_view,
              ConstraintSet.BOTTOM,
              0);

        set.c(rootLayout);
        whitenTopPanels();
        // resetLayoutState() runs only after the collapse animation has finished.
        animateAccelerateCollapse(o, ()->resetLayoutState());

        OrderFacade orderFacade = OrderFacade.getInstance();
        // The chat icon and counter are updated only when the facade reports chat as available.
        // Otherwise they are left as they were.
        if (orderFacade.isChatAvailable())
        {
            SelectCrewActivity.this.updateChatIcon(true);
            SelectCrewActivity.this.updateMessageCounter(true);
        }
    }

    @Override
    public void openFundsFilling()
    {
        FundsFillingActivity.launchOrderEdit(this, this::onBalanceRefilled);
    }

    @Override
    public void onNavigate (MarkersDisplayingType markersDisplayingType)
    {
        animatePanels(false);
        if (mapView != null)
        {
            // While the auxiliary map view is shown, the map has no bottom padding and no
            // coordinate correction.
            mapView.setBottomPadding(0);
            mapView.setShouldUseCoordinatesCorrection(false);

            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setMapVisible(false);
            mapView.refresh();
            // The zoom is read after refresh() and before showAllMarkers(). This keeps the zoom
            // from before the map was fitted to all markers.
            savedZoom = mapView.getCurrentZoom();
            // Rotation is reset for every map type except DOUBLE_GIS_VECTOR.
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR)
            {
                mapView.resetRotation();
            }
            mapView.showAllMarkers();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        if (mapLayer != null)
        {
            mapLayer.setMapUserInteractionEnabled(true);
        }
        if (overlayView != null)
        {
            overlayView.setVisibility(View.GONE);
        }
        // The side drawer cannot open and the menu is disabled while the map is in this mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuEnabled = false;
        if (orderContentView != null)
        {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }
        if (auxiliaryView != null)
        {
            // Only CHAT and DRIVER_LOCATION set a title and work mode. For any other type the view
            // keeps its previous title and mode, but it is still swapped in and shown.
            if (markersDisplayingType == MarkersDisplayingType.CHAT)
            {
                this.auxiliaryView.setTopBarTitle(R.string.chat_msg_map_header);
                this.auxiliaryView.setWorkMode(ChatMapView.WorkMode.CHAT);
                this.auxiliaryView.refresh();
            }
            else if (markersDisplayingType == MarkersDisplayingType.DRIVER_LOCATION)
            {
                auxiliaryView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                auxiliaryView.setWorkMode(ChatMapView.WorkMode.DRIVER_LOCATION);
                auxiliaryView.refresh();
            }
            replaceViewInGroup(contentContainer, auxiliaryView);

            if (contentContainer != null)
            {
                contentContainer.setBackground(null);
            }

            auxiliaryView.setDisplayState(AccelerationView.DisplayState.VISIBLE);

            setControlsEnabled(true);
        }

        if (chatView != null)
        {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        hideSecondaryViews();
    }

    @Override
    public void onBottomSheetExpanded()
    {
        // Marks a pending selection. restoreLayoutState() acts only while this is set.
        isSelectionPending = true;
        hideTopPanels();
        hideTimerViews();
        hideAnimationHandler();
        // The target must be set before moveTo(), so the animator moves the intercept layout.
        animationHelper2.setTarget(interceptLayout);
        if (orderContentView != null)
        {
            orderContentView.prepareForExpand();
            orderContentView.showExpandedContent();
        }
        // A container taller than three quarters of the screen snaps to the top
        if (interceptLayout != null && interceptLayout.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75))
        {
            animationHelper2.moveTo(ContainerDragAnimator.Anchor2.TOP);
        }
        else
        {
            animationHelper2.moveTo(ContainerDragAnimator.Anchor2.BOTTOM);
        }
    }

    @Override
    public void onOrdersCounterChanged()
    {
        // Only delegates to the base class.
        super.onOrdersCounterChanged();
    }

    @Override
    public void onTopBarClick()
    {
        CrewInfo crewInfo = OrderFacade.getInstance().getAssignedCrewInfo();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Checked in order: an active order with an assigned crew, then a driver phone, then a
        // dispatcher phone. Only the first match acts.
        if (crewListView != null && crewListView.isOrderActive() && crewInfo != null)
        {
            // The call button and the chat action are disabled before the order state is
            // requested.
            crewListView.disableDriverCallButton();
            if (chatView != null)
            {
                chatView.setActionState(false);
            }
            subscribeOrderState();
        }
        else if (crewListView != null && crewListView.hasDriverPhone())
        {
            PhoneUtils.call(this, getDriverPhoneNumber());
        }
        else if (crewListView != null && crewListView.hasDispatcherPhone())
        {
            // With a requested callback and a known client, the client info is loaded instead of
            // placing a call.
            if (isCallBackRequested() && clientInfo != null)
            {
                crewListView.disableDriverCallButton();
                if (chatView != null)
                {
                    chatView.setActionState(false);
                }
                loadClientInfo(clientInfo);
            }
            else
            {
                PhoneUtils.call(this, crewListView.getDispatcherPhone());
            }
        }

        // Event logging runs whichever branch above acted, even if none did. State "new" logs the
        // call event, any other non-null state logs the driver call event, and a null state logs
        // nothing.
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null)
        {
            String state = createdOrder.getState();
            if (state != null)
            {
                if ("new".equals(state))
                {
                    logOnCallEvent();
                }
                else
                {
                    sendDriverCallEvent();
                }
            }
        }
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Request code 422 passes the data to handleIntent()
        // and 421 refreshes payments. Other codes are ignored.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 422)
            {
                handleIntent(data);
            }
            else if (requestCode == 421)
            {
                if (orderContentView != null)
                {
                    orderContentView.applyPaymentsRefresh();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        // While backDisabled is set, back does nothing at all.
        if (!backDisabled)
        {
            // The topmost visible layer closes first: full image, main menu, acceleration panel,
            // secondary panel, chat map, chat, then any active edit.
            if (fullImageView != null && fullImageView.getVisibility() == View.VISIBLE)
            {
                hideLoadingViews();
            }
            else if (mainMenuView != null && mainMenuView.isAttachedToWindow())
            {
                closeMainMenu();
            }
            else if (accelerationView != null &&
                     AccelerationView.DisplayState.VISIBLE ==
                     accelerationView.getDisplayState())
            {
                onAccelerateCanceled();
            }
            else if (secondaryPanel != null &&
                     AccelerationView.DisplayState.VISIBLE ==
                     secondaryPanel.getDisplayState())
            {
                closeSecondaryPanel(false);
            }
            else if (auxiliaryView != null &&
                     AccelerationView.DisplayState.VISIBLE ==
                     auxiliaryView.getDisplayState())
            {
                closeChatMap();
            }
            else if (chatView != null &&
                     AccelerationView.DisplayState.VISIBLE ==
                     chatView.getDisplayState())
            {
                onRefresh();
            }
            else if (orderContentView != null && orderContentView.isAnyEditActive())
            {
                doneButtonClicked = false;
                orderContentView.setDoneButtonClicked(false);
                orderContentView.finishCurrentEdit();
            }
            else if (orderContentView != null && orderContentView.isAnyEditActive())
            {
                if (orderContentView.isInPrizeChangeInfoState())
                {
                    orderContentView.setInPrizeChangeInfoState(false);
                    orderContentView.hidePrizeChangeInfo();
                }
                else
                {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.finishCurrentEdit();
                }
            }
            else if (orderContentView.isDetailState())
            {
                // With an assigned crew, back returns to the status view. Without one it collapses
                // the container.
                if (createdOrder != null && createdOrder.getAssignedCrew() != null)
                {
                    animateToStatus(createTouchState(null), null);
                }
                else
                {
                    animateCollapse(null);
                }
            }
            else if (createdOrder != null)
            {
                // With a created order, the order state reset is handed to onBackAction and the
                // base class handles back. Without one, the static state is cleared and the screen
                // finishes directly.
                onBackAction = ()->orderFacade.resetOrderState();
                super.onBackPressed();
            }
            else
            {
                OrderFacade.clearState();
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // SYSTEM follows both night and day. DARK reacts only to night, WHITE only to day. The
        // splash flag is true for night and false for day.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }
        else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        }
        else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE)
        {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }

        // Cached views and icons are cleared before recreate(), so the new instance builds them
        // again under the current configuration.
        if (accelerationView != null)
        {
            accelerationView.resetSpecialAttrs();
        }
        if (bottomFragment != null)
        {
            bottomFragment.resetAppearance();
        }
        CrewInfoView.
            clearCache();
        AuctionAmountView.clearIconCache();
        OrdersHistoryAddressView.
            clearCache();
        ThemeHelper.clearCache();
        super.onConfigurationChanged(newConfig);
        // Recreated on every configuration change that reaches this method, whatever the dark mode
        // setting.
        recreate();
    }

    @Override
    @Keep
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setMenuType(MenuActivity.
                        MenuActivityMode.SELECT_CREW_ACTIVITY);

        // The launch extras and the order mode must be read before the layout is inflated, because
        // a null mode switches to the error path below.
        readFromMainScreenExtra();

        updateOrderMode();

        initLayout(R.layout.activity_select_crew);

        // previousCost is taken before the views are bound.
        previousCost = getPreliminaryCost();
        bindViews();

        initAnimators();
        loadCrewInfo();
        // When orderMode is null, none of the view, map or subscription setup runs. Only the
        // panels are hidden and the launch error is shown.
        if (orderMode != null)
        {
            createAccelerationView();
            initChatView();
            initCrewInfoView();
            initMainMenu();
            initCurrentLocationView();
            initCrewInfoView2();
            setupOrdersButton();
            initMap();
            initOrderContent();
            attachCreatingOrderView();
            attachRestoredOrderView();
            warnIfReferralActive();
            hidePinView();
            setupLocationButton();
            initProgressListener();
            setupBottomSheetTouch();
            attachMapTouchListener();
            setupOverlayTouch();
            initServices();
            subscribeAvailability();
            subscribeToCrew();
            initAnimationHelper();
            updateOrdersCounter(OrderFacade.getInstance().getActiveOrdersCount(true));
            bindFundsFillingViews();
            registerKeyboardListener();
            initImageViews();
        }
        else
        {
            hideAllPanels();
            showLaunchTypeError();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Subscriptions are ended before the views below are released and nulled.
        disposables.e();
        cancelPendingTask();
        cancelPendingHandlerTask();
        if (orderContentView != null)
        {
            orderContentView.release();
            orderContentView = null;
        }
        if (crewListView != null)
        {
            crewListView.release();
            crewListView = null;
        }
        if (mapView != null)
        {
            mapView.release();
            // The listener is removed after release(), and the field is nulled last.
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null)
        {
            chatView.release();
            chatView = null;
        }
        if (auxiliaryView != null)
        {
            // The auxiliary view is only dropped; no release() call is made on it.
            auxiliaryView = null;
        }
        if (auctionView != null)
        {
            auctionView.release();
            auctionView = null;
        }
        createdOrder = null;
        Glide.get(this).c();
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        Glide.get(this).c();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // recreate() does not end this method. The referral warning and the chat visibility update
        // below still run on the current instance.
        if (OrderFacade.getInstance().shouldRecreateScreen())
        {
            recreate();
        }
        warnIfReferralActive();
        updateChatVisibility();
    }

}
