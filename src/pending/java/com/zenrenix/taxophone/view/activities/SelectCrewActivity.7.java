package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cancelreason.CancelReasonActions;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCache;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import com.zenrenix.taxophone.view.view.select_crew.BottomPanelFragment;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanel;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import app.order.OrderFacade;

import app.analytics.Analytics;

import alerts.AlertDialogs;

import callback.CallBackManager;

import crews.CrewRepository;

import app.dialogs2.AccelerationDialog;
import app.dialogs2.AttrErrorDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;

import errors.ProviderError;

import logging.ErrorLogger;

import app.favorite.model.AnimatingContainerState;
import model.CrewState;
import app.favorite.model.ListOrderState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;

import newsfeed.NewsSettings;

import pending.PendingOrderStore;

import app.melmeza.JaldaToOrderManager;

public class SelectCrewActivity extends OrdersCounterActivity implements BottomPanelFragment.Listener,
  OrderContentView.OrderContentListener, MapView2.MapViewListener, MapViewTouchableLayer.MapTouchListener,
    OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, SecondaryPanel.ViewCloseListener,
    SecondaryPanel.Listener, CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener,
    CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, AuxiliaryView.Listener, CancelReasonActions,
    AuctionView.Listener, AuctionAmountView.AuctionListener, DragTouchHandler.DragListener,
    AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener, PinView.PinViewListener {

  /**
   * These static weak references are shared by every instance of this activity and do not keep
   * their callbacks alive.
   */
  private static WeakReference secondaryCallbackRef;
  private static WeakReference dialogListenerRef;

  /**
   * All dialogs shown with this tag share the builder's default tag.
   */
  private static final String dialogTag = AlertDialogs.AlertDialogBuilder.defaultTag();

  private boolean awaitingCrews;
  private CrewState currentCrewState;
  private CrewState previousCrewState;
  private ProgressBar progressBar;
  private InterceptableFrameLayout interceptLayout;
  private MarkersDisplayingType markersDisplayingType;
  private ViewGroup contentContainer;
  private OrderContentView orderContentView;
  private BottomPanelFragment bottomFragment;
  private OrderStatusView crewListView;
  private Handler animationHandler;
  private SecondaryPanel secondaryPanel;
  private Runnable hideRunnable;
  private ChatView chatView;
  private AuctionView auctionView;
  private boolean containerExpanded;
  private AuxiliaryView auxiliaryView;
  private MapView2 mapView;
  private View overlayView;
  private MapViewTouchableLayer mapLayer;
  private String orderStateLabel;
  private View currentLocationClickable;
  private View cancelFrame;
  private View anchorView;
  private TextView counterTextView;
  private Vibrator vibrator;
  private PinView pinView;
  private View alertContainer;
  private boolean awaitingLayout;
  private TextView alertTitleView;
  private TextView alertMessageView;
  private TextView alertButton;
  private Snackbar infoSnackbar;
  private boolean isAlertShown;
  private boolean isCollapsing = false;
  private boolean isExpanding = false;

  private void onCancelOrderFailed(Throwable throwable) {
    // The message is shown only while resumed, but the error is logged either way.
    if (isActivityResumed()) {
      showMessageResource(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
    }
    ErrorLogger.getInstance().log(throwable);
  }

  private void onCreateOrderError(Throwable throwable) {
    // Loading is hidden first. Whatever the error type, the request is finished and crew waiting
    // is cleared afterwards.
    setLoadingVisible(false);
    if (throwable instanceof AuthErrors.UnauthorizedException) {
      onUnauthorized();
    } else if (throwable instanceof OrderErrors.CostChangedException) {
      showOrderCostChangedDialog();
    } else if (throwable instanceof OrderErrors.UnavailableException) {
      showOrderUnavailableDialog();
    } else {
      showCreateOrderError();
    }
    finishOrderRequest();
    ErrorLogger.getInstance().log(throwable);
    awaitingCrews = false;
  }

  private void handleFinishOrderError(Throwable throwable) {
    if (throwable instanceof AuthErrors.UnauthorizedException) {
      // An unauthorized error is handled first. The error is always logged, and the message is
      // shown only while resumed.
      onUnauthorized();
    }
    ErrorLogger.getInstance().log(throwable);
    if (isActivityResumed()) {
      showMessageResource(rootLayout, R.string.finish_order_error_msg, false);
    }
  }

  private void onCrewListUpdated(List list) {
    updateAvailableCrews();
  }

  private void logCrewOnTheWayEvent() {
    Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
  }

  private void showCreateOrderDataError() {
    // Both OK and dismissal exit the activity, so cancelling the dialog also leaves the screen.
    new AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.available_crews_status_create_order_error_title)
            .setMessage(R.string.available_crews_status_create_order_data_error_message)
            .setPositiveButton(R.string.app_ok, this::exitActivity)
            .setOnDismiss(this::exitActivity)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.defaultTag());
  }

  private void updateOrdersCounter(int count) {
    // While a current order exists, the count is at least 1, so the badge cannot hide it. For
    // example, a count of 0 with a current order and 2 special transport orders shows 3.
    if (count <= 0 && OrderFacade.getInstance().hasCurrentOrder()) {
      count = 1;
    }
    if (shouldShowOrdersCounter()) {
      // Special transport orders are added only when that feature is enabled. Otherwise the total
      // is just the regular count.
      int totalCount = (isJaldaToEnabled() ? JaldaToOrderManager.getInstance().getOrdersCount() : 0) + count;
      if (anchorView != null) {
        anchorView.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
      }
      updateCounterView(totalCount, counterTextView);
    } else {
      if (anchorView != null) {
        anchorView.setVisibility(View.GONE);
      }
    }
  }

  private void releaseDialogCallback() {
    // The callback runs at most once: after onDone the reference is cleared, so later calls do
    // nothing. If the callback was already collected, nothing runs and the reference stays set.
    Reference reference = dialogListenerRef;
    if (reference != null) {
      BaseActivity.Callback callback = (BaseActivity.Callback) reference.get();
      if (callback != null) {
        callback.onDone();
        dialogListenerRef.clear();
      }
    }
  }

  private void setupLocationButton() {
    if (currentLocationClickable != null) {
      currentLocationClickable.setOnClickListener(this::onCurrentLocationClick);
    }
    int color = ThemeUtils.isDarkTheme(this) ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
    Drawable drawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, color);
    ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
  }

  private void callDriver() {
    if (isActivityResumed()) {
      showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, getCallBackWaitListener());
    }
    // The call-back is scheduled even when the activity is not resumed and no wait dialog is
    // shown.
    scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
  }

  private void refreshViews() {
    refreshMapMarkers();
    refreshBottomPanel();
  }

  private void refreshOrderContent() {
    orderContentView.refresh();
  }

  private void handleError(Throwable throwable) {
    if (throwable instanceof AuthErrors.UnauthorizedException) {
      onUnauthorized();
    }
    ErrorLogger.getInstance().log(throwable);
  }

  private void logDriverCallEvent() {
    Analytics.getInstance().logEvent("on_driver_call", new Bundle());
  }

  private void showStateChangedAlert() {
    // The alert appears only on a real state change, compared by reference. It stays hidden when
    // the hold failed, while details or an edit are open, and for aborted or canceled orders.
    if (alertTitleView != null && alertMessageView != null && alertButton != null && orderContentView != null
            && !isHoldFailed() && currentCrewState != previousCrewState
            && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive()
            && !currentCrewState.equals(CrewState.ORDER_ABORTED) && !currentCrewState.equals(CrewState.ORDER_CANCELED)) {
      // The texts and click handler are refreshed on every qualifying call. The animations, abort
      // notification and hide timer below run only while no alert is showing.
      alertTitleView.setText(R.string.dialog_alert_title);
      alertMessageView.setText(getStateChangedMessage());
      alertButton.setText(R.string.app_error_dialog_btn);
      alertButton.setOnClickListener(this::onStateChangedAlertButtonClick);
      if (!isAlertShown) {
        isAlertShown = true;
        PinViewAnimations.setVisibleAnimated(alertContainer, true, null);
        PinViewAnimations.setVisibleAnimated(alertTitleView, true, null);
        PinViewAnimations.setVisibleAnimated(alertMessageView, true, null);
        PinViewAnimations.setVisibleAnimated(alertButton, true, null);
        OrderFacade.getInstance().markAbortNotified();
        // The handler and runnable are kept in fields, so the pending hide stays reachable after
        // this call.
        animationHandler = new Handler();
        hideRunnable = this::hideStateChangedAlert;
        // the alert hides itself after ten seconds
        animationHandler.postDelayed(hideRunnable, 10000L);
      }
    }
  }

  private void initScreen() {
    // Unread news is opened before order updates start and call-back state is restored.
    if (NewsSettings.getInstance().hasUnreadNews()) {
      NewsActivity.open(this, true, -1, -1, false);
    }
    // "vibrator" is the name of the system vibrator service.
    vibrator = (Vibrator) getSystemService("vibrator");
    OrderFacade.getInstance().startOrderUpdates();
    CallBackManager.getInstance().restoreState();
  }

  private void setupAuxiliaryView() {
    (auxiliaryView = new AuxiliaryView(this)).setListener(this);
  }

  private void onCancelCrewRequestFailed(Throwable throwable) {
    if (isActivityResumed()) {
      showMessageResource(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
    }
    ErrorLogger.getInstance().log(throwable);
  }

  private void hideCancelFrame() {
    cancelFrame.setVisibility(View.GONE);
  }

  private void expandOrderContent() {
    // The expanded flag is set even without an order content view. Expansion ends by re-enabling
    // map interaction.
    containerExpanded = true;
    if (orderContentView != null) {
      orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
      orderContentView.showExpandedContent();
      orderContentView.setScrollEnabled(true);
      orderContentView.scrollToTop();
    }
    isExpanding = false;
    if (mapLayer != null) {
      mapLayer.setMapUserInteractionEnabled(true);
    }
  }

  // tells whether a failed order state request should be retried
  private boolean shouldRetryOrderRequest(Throwable throwable) {
    // A ProviderError is reported as a connection problem and is never retried.
    if (throwable instanceof ProviderError) {
      onConnectionError();
      return false;
    }
    if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
      // A non-empty message is read as an integer code: 104 stops retrying and any other code
      // retries. A null or empty message falls through to isHandledError, and an unhandled error
      // is retried.
      return Integer.parseInt(throwable.getMessage()) != 104;
    }
    return !isHandledError(throwable);
  }

  private void onOrderCreated(OrderForCreatingResponse response) {
    // The request is finished and crew waiting cleared before branching, so every response ends
    // the wait. Only the success and crew-unavailable branches push a new state.
    finishOrderRequest();
    awaitingCrews = false;
    if (response.isOrderSuccessfullyCreated()) {
      OrderFacade.getInstance().setCrewUnavailable(false);
      pushState(CrewState.CREW_AVAILABLE);
      updateOrderState();
    } else if (response.isInsufficientFunds()) {
      hideCreatingOrderProgress();
      // Only the insufficient-funds case hides the progress and resets the crew selection before
      // the balance dialog. The negative-balance branch below does neither.
      resetCrewSelection();
      showBalanceDialog(false, isCardPaymentAvailable(), false, getBalanceDialogListener());
    } else if (response.isCrewUnavailable() || response.isCrewWithIdNotFound()) {
      showCrewUnavailableState();
      OrderFacade.getInstance().setCrewUnavailable(true);
      if (orderContentView != null) {
        orderContentView.setOrderState(ListOrderState.SELECTING_AVAILABLE_CREW);
      }
      pushState(CrewState.CREW_UNAVAILABLE);
      updateOrderState();
    } else if (response.isNegativeBalance()) {
      showBalanceDialog(true, isCardPaymentAvailable(), false, getBalanceDialogListener());
    } else if (response.isAttemptToCreateWithInsufficientData()) {
      showCreateOrderDataError();
    } else if (response.isRouteSuggest()) {
      showRouteSuggest(response);
    } else if (response.isIncorrectAttrValue()) {
      OrderFacade.getInstance().saveIncorrectAttrResponse(response);
      OrderCache orderCache = OrderFacade.getInstance().getOrderCache();
      // Retry is offered only when a cache exists and it allows retrying.
      showIncorrectAttrDialog(response.getIncorrectAttrMessage(), orderCache != null && orderCache.canRetry(), false,
              new AttrErrorDialog.Listener() {
                @Override
                public void onClose() {
                  // Closing discards the restored order, the saved state and any pending order,
                  // then returns to the main screen.
                  OrderFacade.getInstance().setRestoredOrder(null);
                  SelectCrewActivity.clearOrderState(SelectCrewActivity.this);
                  if (PendingOrderStore.getInstance().isPending()) {
                    PendingOrderStore.getInstance().setPending(false);
                    PendingOrderStore.getInstance().clear();
                  }
                  MainActivity.start(SelectCrewActivity.this);
                  SelectCrewActivity.this.finish();
                }

                @Override
                public void onRetry() {
                  // The retry turns the attribute check off before resending the same cached
                  // order.
                  OrderFacade.getInstance().setAttrCheckEnabled(false);
                  SelectCrewActivity.retryWithOrderCache(SelectCrewActivity.this, orderCache);
                }

                @Override
                public void onAction(int action) {
                  SelectCrewActivity.this.onActionSelected(action);
                }
              });
    } else {
      showCreateOrderError();
    }
  }

  private void logMovingToSourceEvent() {
    Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
  }

  private void showHoldConfirmWaitDialog() {
    // Not cancelable: the button is the only way to close this dialog.
    new AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
            .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
            .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button,
                    this::onHoldConfirmWaitAcknowledged)
            .setCancelable(false)
            .show(dialogTag);
  }

  private void updatePinPoint(RoutePointFocus focus, UpdatedOrder order) {
    if (order != null && focus != null && pinView != null) {
      int selectedArrivalIndex = order.getSelectedArrivalIndex();
      // With 3 destinations the last index is 2. Selecting index 2 gives point 1, and selecting 0
      // or 1 gives point 2. With no destinations the last index is -1, so any selection gives
      // point 1.
      int lastArrivalIndex = order.getDestinationAddressesCount() - 1;
      switch (focus) {
        case DEPARTURE:
          pinView.setPoint(0);
          break;
        case ARRIVAL:
          if (selectedArrivalIndex >= lastArrivalIndex) {
            pinView.setPoint(1);
          } else {
            pinView.setPoint(2);
          }
          break;
        default:
          break;
      }
    }
  }

  private void releaseSecondaryCallback() {
    // Same at-most-once rule as releaseDialogCallback, for the secondary callback.
    Reference reference = secondaryCallbackRef;
    if (reference != null) {
      BaseActivity.Callback callback = (BaseActivity.Callback) reference.get();
      if (callback != null) {
        callback.onDone();
        secondaryCallbackRef.clear();
      }
    }
  }

  private void setupSecondaryPanel() {
    (secondaryPanel = new SecondaryPanel(this)).setViewCloseListener(this);
    secondaryPanel.setListener(this);
  }

  /**
   * Only driver and dispatcher call-backs are cancelled. The crew list and chat are reset for any
   * type.
   */
  private void onPhoneCallBackStopped(PhoneCallBackWaitDialog.Type type) {
    if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
      CallBackManager.getInstance().cancelDriverCallBack();
    } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
      CallBackManager.getInstance().cancelDispatcherCallBack();
    }
    if (crewListView != null) {
      crewListView.onCallBackStopped();
    }
    if (chatView != null) {
      chatView.setActionState(true);
    }
  }

  private static void onCardPaymentLoaded(CardPayment payment) {
  }

  private void maximizeOrderContent() {
    // The state-change alert is hidden and the auction reset before the auction view is put into
    // the intercept layout.
    hideStateChangedAlert();
    if (orderContentView != null) {
      orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
    }
    resetAuction();
    replaceViewInGroup(interceptLayout, auctionView);
    applyContainerState();
    if (crewListView != null) {
      crewListView.setDetailsVisible(shouldShowCrewDetails());
    }
  }

  /**
   * Each error from the state request is passed to shouldRetryOrderRequest, which decides whether
   * the request is repeated.
   */
  private hm.a_2 requestOrderStateWithRetry(OrderFacade orderFacade, Long tick) {
    return orderFacade.requestOrderState(false, false)
            .k0(error -> shouldRetryOrderRequest((Throwable) error))
            .t0(qj.a_2.b());
  }

  private void restoreOrderFromCache(OrderCache orderCache) {
    if (orderCache != null && orderCache.getSavedOrder() == null) {
      if (bottomFragment != null) {
        bottomFragment.showDefaultState();
      }
    } else if (orderCache != null && orderCache.getSavedOrder() != null) {
      // The restored flag and restored order are both set before the order flow restarts. A
      // missing cache and a cache without a saved order both fall back to the default panel state.
      CrewRepository.getInstance().setRestored(true);
      OrderFacade.getInstance().setRestoredOrder(orderCache.getSavedOrder());
      if (orderContentView != null) {
        orderContentView.onOrderRestored();
      }
      restartOrderFlow();
    } else {
      if (bottomFragment != null) {
        bottomFragment.showDefaultState();
      }
    }
  }

  private void logOrderCancelEvent() {
    // The cancel event is logged only with a non-empty state label, and is flushed at once.
    if (orderStateLabel != null && !orderStateLabel.isEmpty()) {
      Bundle bundle = new Bundle();
      bundle.putString("order_state", orderStateLabel);
      Analytics.getInstance().logEvent("on_order_cancel", bundle);
      Analytics.getInstance().flush();
    }
  }

  private void showPaymentTypeChangedSnackbar() {
    // Any previous snackbar is dismissed first, so at most one is kept. A new one is made only
    // when the hold failed.
    dismissInfoSnackbar();
    if (isHoldFailed()) {
      infoSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg,
              Snackbar.LENGTH_INDEFINITE);
      infoSnackbar.setAction(R.string.app_error_dialog_btn, this::onPaymentSnackbarAction);
      View view = infoSnackbar.getView();
      TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
      textView.setMaxLines(7);
      view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
      textView.setTextColor(ContextCompat.getColor(this, R.color.white));
      infoSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
      // The snackbar is moved to the top of its frame. Its text may wrap to 7 lines.
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
      layoutParams.gravity = Gravity.TOP;
      view.setLayoutParams(layoutParams);
      infoSnackbar.show();
      onSnackbarShown();
    }
  }

  private void updateChatContainerHeight() {
    if (contentContainer != null && chatView != null) {
      int height = ScreenUtils.getScreenHeight();
      ViewGroup.LayoutParams layoutParams = contentContainer.getLayoutParams();
      // The container is stretched to the full screen height before the chat gets the created
      // order.
      layoutParams.height = height;
      contentContainer.setLayoutParams(layoutParams);
      contentContainer.requestLayout();
      chatView.setCreatedOrder(OrderFacade.getInstance().getCreatedOrder());
    }
  }

  private void setControlsEnabled(boolean enabled) {
    View locationButton = currentLocationClickable;
    if (locationButton != null) {
      locationButton.setEnabled(enabled);
      locationButton.setClickable(enabled);
      locationButton.setFocusable(enabled);
      View parent = (View) locationButton.getParent();

      if (parent != null) {
        parent.setAlpha(enabled ? 1f : 0.4F);
        // The parent gets the opposite enabled and clickable state. While the button is disabled,
        // its dimmed parent is clickable and consumes taps on that area.
        parent.setEnabled(!enabled);
        parent.setClickable(!enabled);
        parent.setFocusable(!enabled);
      }
    }

    View orderTypeButton = auxiliaryView != null
            ? auxiliaryView.getCurrentLocationButton() : null;
    // This button is toggled only while the auxiliary view is visible. In any other display state
    // it keeps its current enabled state.
    if (orderTypeButton != null
            && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
      orderTypeButton.setEnabled(enabled);
      orderTypeButton.setClickable(enabled);
      orderTypeButton.setFocusable(enabled);
      View parent = (View) orderTypeButton.getParent();

      if (parent != null) {
        parent.setAlpha(enabled ? 1f : 0.4F);
        parent.setEnabled(!enabled);
        parent.setClickable(!enabled);
        parent.setFocusable(!enabled);
      }
    }

    if (orderContentView != null) {
      orderContentView.setEnableGpsBlock(enabled);
    }
  }

  private void applyCrewState(CrewState state) {
    pushState(state);
    updateOrderState();
    if (crewListView != null) {
      crewListView.refreshState();
    }
  }

  private void restoreViewsAfterAnimation(PropertyAnimator.EndListener endListener) {
    if (crewListView != null) {
      crewListView.setAlpha(1f);
    }

    if (orderContentView != null) {
      orderContentView.setAlpha(1f);
    }

    // replacing view to container
    if (contentContainer != null && crewListView != null) {
      replaceViewInGroup(contentContainer, crewListView);
    }

    if (drawerLayout != null) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    if (crewListView != null) {
      crewListView.setVisibility(View.VISIBLE);
    }

    if (orderContentView != null) {
      orderContentView.setVisibility(View.VISIBLE);
    }
    // The order content goes back into the intercept layout only outside detail and edit states,
    // so an open detail or edit view is not replaced.
    if (orderContentView != null
            && !orderContentView.isDetailState()
            && !orderContentView.isAnyEditActive()) {
      replaceViewInGroup(interceptLayout, orderContentView);
      orderContentView.setAnimatingContainerState(
              AnimatingContainerState.STATUS);
      orderContentView.refresh();
    }

    if (mapView != null) {
      if (shouldUpdateMapPadding()) {
        int bottomPadding = getContentHeight();

        // A content height under 100, for example 0, is replaced by the default padding so the map
        // keeps some bottom inset.
        if (bottomPadding < 100) {
          bottomPadding = getDefaultBottomPadding();
        }
        mapView.setBottomPadding(bottomPadding);
      }

      mapView.setMarkersDisplayingType(markersDisplayingType);
      mapView.setAddressTypeToSelectByMoving(null);
      mapView.refresh();
    }
    // The collapsing flag and touch interception are restored only after every view is back in
    // place. The end listener runs last.
    isCollapsing = false;
    if (interceptLayout != null) {
      interceptLayout.setInterceptable(true);
    }
    if (endListener != null) endListener.onFinished();
  }

  private void handleCrewAvailability(Boolean available) {
    // A null result shows the create-order error and pushes no state. Crew waiting is cleared in
    // every branch.
    if (available == null) {
      showCreateOrderError();
    } else if (available) {
      pushState(CrewState.CREW_AVAILABLE);
      updateOrderState();
    } else {
      pushState(CrewState.CREW_UNAVAILABLE);
      updateOrderState();
    }
    awaitingCrews = false;
  }
}
