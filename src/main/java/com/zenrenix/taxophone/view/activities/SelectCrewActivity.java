package com.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Keep;
import touch2.AnimationOrder;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCache;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewBottomPagerView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import app.favorite.model.AnimatingContainerState;
import model.CrewState;
import app.favorite.model.MarkersDisplayingType;
import app.order.OrderFacade;
import app.dialogs2.AccelerationDialog;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.payments.PaymentManager;
import crews.CrewRepository;
import requirements.RequirementsManager;
import logging.ErrorLogger;
import animation.AnimationQueueRunner;
import support.ActivitySupport;
import io.reactivex.rxjava3.core.SingleSource;
import alerts.AlertDialogs;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.base.BottomSheetView;
import java.util.ArrayList;
import maps.MapFactory;
import app.favorite.model.ListOrderState;
import app.settings.CrewTypeRepository;
import config.AppConfig;
import debug.DebugSettings;
import chatpush.ChatPushState;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import dialogs.RoadEventDialog;
import modes.OrderMode;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.view.select_crew.BottomFragmentView;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import androidx.core.content.res.ResourcesCompat;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.animation_utils.CornerUtils;
import com.zenrenix.taxophone.view.view.base.SwipeGestureDetector;
import java.util.concurrent.TimeUnit;
import app.analytics.Analytics;
import app.radius.TaxiCompanyRepository;
import location.LocationProvider;
import android.graphics.drawable.Drawable;
import com.zenrenix.taxophone.provider.order_provider.internal.CostValidator;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.view.select_crew.AuxiliaryView;
import dialogs.ConfirmationDialog;
import app.dialogs2.OrderCancelErrorDialog;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.ContainerAnimations;
import io.reactivex.rxjava3.core.Observable;
import alerts.DialogUtils;
import status.CrewStatusInfo;
import push.PushMessageHandler;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import java.lang.ref.Reference;
import callback.CallBackManager;
import app.dialogs2.AttrErrorDialog;
import errors.ProviderError;
import app.favorite.model.RoutePointFocus;
import newsfeed.NewsSettings;
import app.melmeza.JaldaToOrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostChecker;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
import app.dialogs2.OrderCostChangedDialog;
import markers.MapMarker;
import app.favorite.model.FavoriteScreenState;
import app.polls.PollsRepository;
import screens.ScreenKeys;
import store.AnalyticsStore;
import androidx.constraintlayout.widget.ConstraintSet;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import formatting.MoneyFormatter;
import time.TimeProvider;
import android.content.Context;
import app.client.ClientInfoRepository;
import crewstate.ScreenMode;
import io.reactivex.rxjava3.core.Flowable;
import com.zenrenix.taxophone.provider.order_provider.internal.IncorrectAttribute;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.GeoUtils;
import imagecache.ImageCache;
import app.prefs.AppPreferences;
import app.auth.AuthManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import map.CrewsOnMapSettings;
import android.view.Window;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import dialogs.InsufficientFundsDialog;
import app.dialogs2.OrderAbortedDialog;
import errors.ErrorReporter;
import gps.GpsSettings;
import notifications.NotificationProvider;
import app.favorite.model.OrderViewState;
import session.OrderSession;
import app.favorite.model.CrewSortOrder;
import android.Manifest;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import app.geo.FeatureFlags;
import android.content.res.Configuration;
import androidx.appcompat.app.AppCompatDelegate;
import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import app.theme.ThemeHelper;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import routes.RouteInfoListener;
import fragments.CrewListDialogFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * Экран выбора экипажа
 */
public class SelectCrewActivity extends OrdersCounterActivity
        implements BottomFragmentView.BottomFragmentListener, OrderContentView.OrderContentListener,
        AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        SecondaryPanelView.SecondaryPanelListener, SecondaryPanelView.StateListener,
        CardAuthDialog.CardAuthListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, ChatView.Listener, AuxiliaryView.AuxiliaryListener,
        CancelReasonActions, AuctionView.AuctionViewListener, AuctionAmountView.AuctionListener,
        DragTouchHandler.DragListener, AccelerationDialog.AccelerationListener, CrewInfoView.SelectionListener,
        PinView.PinViewListener {


    private static boolean isRunning;
    /**
     * Held weakly, so these static fields do not keep their referents from being collected.
     */
    private static WeakReference firstReference;
    private static WeakReference secondReference;
    private static final String dialogTag = AlertDialogs.AlertDialogBuilder.tag();
    private boolean isTimerRunning;
    private Disposable availabilitySubscription;
    private int contentHeight;
    private boolean actionLocked;
    private int cachedTopInset;
    private int crewCounter;
    private boolean needsCrewRefresh;
    private boolean expandPending;
    private boolean awaitingCrews;
    private boolean needsContentRefresh;
    private boolean isFooterInitialized;
    private Disposable assignedCrewSubscription;
    private boolean bottomSheetLocked;
    private float startTouchY;
    private boolean isAlertShown;
    private CrewState currentCrewState;
    private View crewProgressView;
    private CrewState previousCrewState;
    private ProgressBar progressBar;
    private ViewGroup rootContainer;
    private boolean isTouchDown;
    private TextView crewStatusText;
    private InterceptableFrameLayout interceptLayout;
    private MarkersDisplayingType markersDisplayingType;
    private DragTouchHandler animationHelper;
    private ViewGroup contentContainer;
    private boolean restorePending;
    private CreatedOrder createdOrder;
    private OrderContentView orderContentView;
    private boolean stateAnimationPending;
    private List orderAddresses;
    private CrewBottomPagerView crewPagerView;
    private Handler handler;
    private View overlayView;
    private OrderStatusView crewListView;
    private Runnable pendingRunnable;
    private android.os.CancellationSignal pendingOperation;
    private boolean menuEnabled = true;
    private View headerView;
    private ImageView combinedOrderIcon;
    private AccelerationView accelerationView;
    private Handler hideHandler;
    private TextView combinedOrderMessage;
    private SecondaryPanelView secondaryPanel;
    private Runnable hideRunnable;
    private TextView combinedOrderAmount;
    private ChatView chatView;
    private boolean isCallBackRequested;
    private AuctionView auctionView;
    private boolean crewAssigned;
    private boolean declineDialogShown;
    private AuctionAmountView mainMenuView;
    private boolean isCrewAssignedNotified;
    private boolean containerExpanded;
    private AuxiliaryView auxiliaryView;
    private boolean isPinVisible;
    private Disposable badgeSubscription;
    private AbstractMapView mapView;
    private boolean isAbortDialogShown;
    private View cancelFrame;
    private MapViewTouchableLayer mapLayer;
    private String pendingOrderId;
    private ProgressBar loadProgress;
    private View anchorView;
    private boolean needsInterceptGesture;
    private View centerPin;
    private ChatView.Listener baseOverlayListener;
    private View combinedOrderClickable;
    private ChatView baseOverlay;
    private TextView titleView;
    private boolean hasShownOnce;
    private Vibrator vibrator;
    private ContainerDragAnimator animationHelper2;
    private FooterButtonView footerButton;
    private ComplexAnimatorController complexAnimator;
    private PinView pinView;
    private AnimationQueueRunner animationQueueRunner;
    private View combinedOrderBackground;
    private float prevOffsetX;
    private TabLayout tabLayout;
    private float prevOffsetY;
    private ViewGroup mainContainer;
    private boolean isAutoSearchActive;
    private View alertContainer;
    private boolean crewChoiceRequired;
    private TextView alertTitleView;
    private TextView alertButton;
    private TextView counterTextView;
    private boolean isSelectionPending;
    private FrameLayout assignedCrewFrame;
    private TouchImageView fullImageView;
    private boolean isBackDisabled;
    private ImageView assignedCrewIcon;
    private ProgressBar assignedCrewProgress;
    private ActivitySupport activitySupport;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isOrderChanged;
    private boolean isFirstRestore = true;
    private Snackbar snackbar;
    private boolean auctionPending;
    private Snackbar infoSnackbar;
    private int bottomPanelHeight;
    private boolean auctionActive;
    private int crewListHeight;
    private boolean accelerationHintShown;
    private Disposable autoSearchSubscription;
    private boolean hasInitialized;
    private Disposable crewSubscription;
    private boolean isCrewListLoaded;
    private Disposable auctionSubscription;
    private boolean needsContentAnimation;
    private Disposable crewRefreshSubscription;
    private boolean accelerationRequested;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable dialogDisposables = new CompositeDisposable();
    private boolean isFirstStart = true;
    private boolean canSwipeUp = false;
    private boolean animating = false;
    private boolean isAutoZoom = true;
    /**
     * Stays UNKNOWN until crew availability is known.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean crewSelectionEnabled = true;
    private boolean counterBordered = true;
    private boolean animationIdle = true;

    /**
     * This flag is static, so it is shared by every instance of this screen and outlives any
     * single one. It is read together with the push-driven request in updateChatVisibility.
     */
    private static boolean chatOpenRequested;
    private int bottomHeight;
    private int blockedHeight;
    /** Height of the content view once laid out; see observeLayoutHeight. */
    private int layoutHeight;
    private int panelHeight;
    private ViewGroup bottomSheetContainer;
    private boolean shouldRecalculateCost;
    private BottomFragmentView bottomFragment;
    private AuctionView auctionBackgroundView;
    private BottomSheetView.State bottomSheetState;
    private androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    private View accelerationOverlay;
    private boolean restoringState;
    private boolean bottomSheetDown;
    private boolean shouldShowProcessingWindow;
    private boolean containerAnimating = false;
    private boolean alertMustBeShown = false;
    private boolean statusShown = true;

    private final CompositeDisposable disposables2 = new CompositeDisposable();
    private OrderMode orderMode;
    @Nullable
    private SwipeGestureDetector gestureDetector;
    private boolean doneButtonClicked;
    private boolean firstStart = true;
    private boolean backDisabled;
    private Handler animationHandler;
    private boolean screenInitialized;

    private Disposable tickTimer;
    private Disposable msgCountAnimation;
    private boolean reloadScheduled;
    /**
     * Reset to NOT_DETECTED when each gesture ends; vertical moves are routed by this value.
     */
    private SwipeGestureDetector.SwipeDirection sheetState;
    /**
     * Both start coordinates are -1 whenever no gesture is in progress.
     */
    private float startTouchX;
    private boolean swipeStarted;
    private boolean touchForwarded;
    private boolean cornersRounded;
    private Snackbar errorSnackbar;
    private Disposable pendingRequest;
    private Disposable crewAvailabilityCheck;
    private boolean canSwipeDown = false;
    private String mOrderIdUpdate;
    private View secondaryView;
    private Disposable timerDisposable;

    /**
     * This fixed tag is used to show the declined dialog and to dismiss it on "crew_assigned", so
     * both uses must stay the same string.
     */
    private static final String DECLINED_DIALOG_TAG = "bacf6806-2258-4680-8ebd-7b3e3eecf616";

    /**
     * Delay in milliseconds before hiding the loader once crews have updated during a search: 1000
     * ms is one second.
     */
    private static final long CREW_ORDER_PING_DELAY = 1000L;
    private CrewStatusInfo crewStatusInfo;
    private boolean resetViewsOnUpdate;
    private boolean driverConfirmed;

  /**
   * These static weak references are shared by every instance of this activity and do not keep
   * their callbacks alive.
   */
  private static WeakReference secondaryCallbackRef;
  private static WeakReference dialogListenerRef;
  private String orderStateLabel;
  private View currentLocationClickable;
  private boolean awaitingLayout;
  private TextView alertMessageView;
  private boolean isCollapsing = false;
  private boolean isExpanding = false;
    private ProgressBar loadingProgress;
    private FavoriteScreenState screenState;
    private boolean settlePending;
    private Snackbar snackbar2;
    private boolean hasSuggestedCrew;
    private boolean backPressed;
    private boolean isCrewAssigned;

    private boolean chatInitialized;
    /**
     * Static state shared by every instance. Both launch methods reset chatShowing and replace the
     * weak callback references before starting the activity.
     */
    private static boolean chatShowing;
    private boolean crewStateViewsUpdated;
    private boolean crewAvailableStateShown;
    private ScreenMode screenMode;
    private boolean autoZoom = true;
    private boolean orderCreating;
    private boolean crewSelectMode;
    private Disposable orderSubscription;
    private boolean isDriverVisible;
    private boolean mapReady;
    private int pendingCrewCount;
    private float dragOffset;
    private boolean isChatOpened;
    private boolean isTransitionRunning;

    // Static, so the flag is shared by every instance of this activity; restoreAfterEdit clears
    // it.
    private static boolean editingInProgress;
    private boolean finishingOrder;
    private Disposable orderCheckSubscription;
    private int statusPanelHeight;
    private boolean panelLocked;
    private int panelOffset;
    private boolean chatOpened;
    private boolean crewInfoPending;
    private boolean crewInfoDismissed;
    private View actionButton;
    private boolean keyboardShown;
    private View dimView;
    private boolean autoClosing;
    private boolean statusRequested;

    private static boolean showedCrewHint;
    private boolean crewPicked;

    private boolean firstLaunch = true;
    private float savedZoom;
    private boolean compactOrdersCounter;
    private boolean debugMode;
    private boolean expandAnimationStarted;
    private boolean crewListShown;
    private ImageView driverIcon;
    private RouteInfoListener routeInfoListener;
    private boolean orderCreationStarted;
    private boolean orderStateChecked;
    private boolean snackbarShown;
    private boolean crewsAutoSelected = false;
    private boolean animationPlaying = true;

    /**
     * Keep stops code shrinking from removing or renaming this enum.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    public static OrderForStateResponse invokePrepareStateResponse(OrderForStateResponse response) {
        return prepareStateResponse(response);
    }

    /**
     * Package-private static accessors give other classes in this package access to the private
     * fields.
     */
    static InterceptableFrameLayout getInterceptLayout(SelectCrewActivity activity) {
        return activity.interceptLayout;
    }

    private void storePaymentIds() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        // Refill and bonus ids both take the active order's id. Nothing is stored when there is no
        // active order.
        if (activeOrder != null) {
            PaymentManager.getInstance().saveRefillId(activeOrder.getOrderId());
            PaymentManager.getInstance().saveBonusId(activeOrder.getOrderId());
        }
    }

    private int computeBottomPadding() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNoEditActive()) {
                OrderFacade orderData = OrderFacade.getInstance();
                CreatedOrder createdOrder = orderData.getActiveOrder();
                if (createdOrder != null) {
                    // Only a refused order whose content is expanded uses the full measured
                    // height. Every other active-order case uses the combo info height.
                    if (createdOrder.getState() != null && createdOrder.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {
                        contentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight = orderContentView.getComboInfoHeight();
                    }
                } else {
                    // No active order while no-edit is active falls back to the overlay height.
                    contentHeight = getOverlayHeight();
                }
            } else {
                contentHeight = orderContentView.getComboInfoHeight();
            }

        }
        // The crew list height is always added on top of the content part, so a missing content
        // view yields just the list height.
        if (crewListView != null) {
            int crewListHeight = ViewLayoutUtils.measureHeight(crewListView);
            contentHeight = contentHeight + crewListHeight;
        }
        return contentHeight;
    }

    private boolean isEstimateFinal(CrewType selected) {
        if (selected == null) {
            // With no crew type selected, the order-wide default decides whether the estimate is
            // final.
            return OrderFacade.getInstance().isDefaultEstimateFinal();
        }
        return selected.isEstimateIsFinal();
    }

    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }
        updateLayoutConstraints();
    }

    private void onDriverLocationReceived(Location location) {
        OrderFacade orderData = OrderFacade.getInstance();
        orderData.setDriverLocation(location);
        if (auxiliaryView != null) {
            auxiliaryView.updateLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
            mapView.setUserInteracted(false);
            mapView.refreshIfReady();
        }
        setControlsEnabled(true);
    }

    private void showAccelerationView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1f);
        }
    }

    private void handleOrderUpdateResult(OrderFacade orderFacade, boolean closeSheet, UpdatedOrder.UpdateResult result) {
        // The updating flag is cleared before branching, so every result code ends the updating
        // state.
        orderFacade.setUpdatingOrder(false);
        int resultCode = result.code;
        if (resultCode == UpdatedOrder.SUCCESS) {
            PaymentManager.getInstance().clearBonusParams();

            needsContentRefresh = true;

            CrewRepository repository = CrewRepository.getInstance();
            repository.refresh();

            if (closeSheet) {
                // Pending order changes are dropped only when the sheet is to be closed. Otherwise
                // they survive a successful update.
                orderFacade.setOrderChanges(null);
            }

            restorePending = false;
            stateAnimationPending = true;

            if (accelerationView != null) {
                accelerationView.resetAccelerating();
                accelerationView.setListenOrderStateUpdate(true);
                accelerationView.enableFooterButton();
                accelerationView.resetPending();
            }
            if (orderContentView != null) {
                orderContentView.refreshOrderAndRequirements();
            }
            if (mapView != null && orderFacade.needsMapRefresh()) {
                orderFacade.resetMapRefresh();
                mapView.refreshIfReady();
            }
        } else if (resultCode == UpdatedOrder.ATTR_ERROR) {
            OrderCache cache = orderFacade.getOrderCache();
            // With no cached order the dialog is treated as a non-delivery one.
            boolean isDelivery = cache != null && cache.isDelivery();
            CrewSelectionCallback callback = new CrewSelectionCallback(this, orderFacade, cache);
            showErrorDialog(result.message, isDelivery, true, callback);
            // Returning here skips the common tail below. Order creation, the crew state refresh,
            // the tick timer and re-enabling back are left to the error dialog's callback path.
            return;
        } else {
            showUpdateOrderError();
        }
        // This tail runs for both success and generic failure, restarting creation and the timer
        // and re-enabling back.
        startOrderCreation();
        refreshCrewState();
        if (orderContentView != null) {
            orderContentView.setOrderUpdatedNow(false);
        }
        startTickTimer();
        isBackDisabled = false;
    }

    private void refreshPanels() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (orderFacade.hasActiveOrder()) {
            // Animates to the status panel only when no acceleration panel, chat, detail view,
            // edit or maximized state is showing. Either path ends in checkCrewAvailability.
            if (orderContentView != null && secondaryPanel != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                    && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !isAnyChatVisible() && !orderContentView.isDetailState()
                    && !orderContentView.isAnyEditActive() && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                    && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                SelectCrewActivity activity = this;
                animateToStatus(createTouchState(null), () -> activity.checkCrewAvailability());
            } else {
                checkCrewAvailability();
            }
        } else if (!orderCreating) {
            // With no order yet and none being made, the screen is reset.
            if (orderContentView != null && areAllPanelsHidden() && auctionView != null) {
                boolean notCollapsed = orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED;
                boolean auctionHidden = !auctionView.isOpened();
                // Collapse runs only when the content is not already collapsed, the auction is
                // closed and no expansion is wanted. The screen reset waits for the collapse to
                // finish.
                if (notCollapsed && auctionHidden && !containerExpanded && !shouldExpandContent()) {
                    SelectCrewActivity activity = this;
                    animateCollapse(() -> activity.resetOrderScreen());
                } else if (auctionView != null && auctionView.isOpened()
                        && orderContentView != null && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                    if (crewListView != null) {
                        crewListView.collapseStatus();
                    }
                    SelectCrewActivity activity = this;
                    animateAuctionExpand(createTouchState(null), () -> activity.maximizeOrderContent2());
                } else if (shouldExpandContent() && !containerExpanded) {
                    // Here the reset happens before the expand animation starts rather than after
                    // it.
                    resetOrderScreen();
                    SelectCrewActivity activity = this;
                    animateExpandOrder(createTouchState(null), () -> activity.expandOrderContent2());
                } else {
                    resetOrderScreen();
                }
            }
            // Auction mode and a wanted expansion force a reset no matter which branch ran above.
            if (isAuctionMode()) {
                resetOrderScreen();
            }
            if (shouldExpandContent()) {
                resetOrderScreen();
            }
        }
        // Auto search is stopped in every path.
        stopAutoSearch();
    }

    static int getContentHeight(SelectCrewActivity activity) {
        return activity.contentHeight;
    }

    private int getContentHeight() {
        return contentHeight;
    }

    private void dismissAlertDialog() {
        AlertDialogs.dismiss(getSupportFragmentManager(), dialogTag);
    }

    private int getOverlayOffset() {
        return getOverlayHeight();
    }

    private boolean isCrewStepSkipped() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        // The crew step counts as skipped once the state has left NEW or a crew is already
        // assigned.
        return currentCrewState != CrewState.NEW || (order != null && order.getAssignedCrew() != null);
    }

    private void collapseOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
        }
        updateLayoutConstraints();
    }

    /** Collapses the container, marks the content COLLAPSED, then runs the listener. */
    private void collapseOrderContent(AnimationOrder order, PropertyAnimator.EndListener listener) {
        animationHelper2.collapseInstant(order, () -> {
            collapseOrderContent();
            if (listener != null) listener.onFinished();
        });
    }

    private void collapseOrderContent(PropertyAnimator.EndListener listener) {
        collapseOrderContent(createTouchState(null), listener);
    }

    /** Expands the container, marks the content EXPANDED, then runs the listener. */
    private void expandOrderContent(AnimationOrder order, PropertyAnimator.EndListener listener) {
        animationHelper2.expandFully(order, () -> {
            expandOrderContent();
            if (listener != null) listener.onFinished();
        });
    }

    // ContainerDragAnimator.CancelReasonActions: the container is being dragged by hand; the map
    // waits until it settles.
    @Override
    public void onDragStarted() {
        containerAnimating = true;
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(false);
        }
    }

    @Override
    public void onExpanded() {
        containerAnimating = false;
        expandOrderContent();
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    @Override
    public void onCollapsed() {
        containerAnimating = false;
        collapseOrderContent();
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    // The content shows the order state that arrived while it was resizing.
    private void onOrderContentCollapsed() {
        if (orderContentView != null) {
            orderContentView.refresh();
        }
    }

    private void onOrderContentExpanded() {
        if (orderContentView != null) {
            orderContentView.refresh();
        }
    }

    /** Puts the view alone in the container, moving it from any other parent. */
    private void showInContainer(ViewGroup container, View view) {
        if (container == null || view == null) {
            return;
        }
        if (view.getParent() != container) {
            clearGroup(container);
            addViewToGroup(container, view);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * After the refused value is accepted: an editable value opens the order for editing,
     * otherwise the order is sent again.
     */
    private void onOrderUpdate(IncorrectAttribute attribute) {
        if (attribute != null && attribute.isEditable() && orderContentView != null) {
            orderContentView.setDetailEdit();
            orderContentView.resetAllViews(true);
        } else {
            startOrderCreation();
        }
    }

    private void onChatLocationReceived(Location location) {
        OrderFacade orderData = OrderFacade.getInstance();
        orderData.setDriverLocation(location);
        // Unlike the driver case, a chat location is stored both as the driver location and as the
        // chat location, and the map switches to chat markers.
        orderData.setChatLocation(location);

        if (auxiliaryView != null) {
            auxiliaryView.updateLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            mapView.setUserInteracted(false);
            mapView.refreshIfReady();
        }
        setControlsEnabled(true);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
        if (crewListView != null && orderContentView != null) {
            // Alpha is restored while the views are gone, so they are fully opaque when shown
            // again.
            crewListView.setAlpha(1f);
            orderContentView.setAlpha(1f);
        }
    }

    private void handleUpdateError(Throwable error) {
        // As with creation errors, an unauthorized error skips every local reset below, including
        // clearing the updating flag.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthError();
            return;
        }
        OrderFacade.getInstance().setUpdatingOrder(false);
        if (orderContentView != null) {
            orderContentView.showProgress(false);
        }
        if (accelerationView != null) {
            accelerationView.enableFooterButton();
            accelerationView.onCancelOrderError(error);
        }
        if (orderContentView != null) {
            orderContentView.setOrderUpdatedNow(true);
        }
        showUpdateOrderError();
        startOrderCreation();
        ErrorLogger.getInstance().log(error);
        startTickTimer();
        isBackDisabled = false;
    }

    private void resetOrderAndUi() {
        hideTimerViews();
        // A visible chat is refreshed before the order data it depends on is cleared.
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefresh();
        }
        // Order, requirements, addresses, options and cost are cleared before the finish call, so
        // the next screen starts from an empty order.
        OrderFacade.getInstance().clearOrder();

        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearAddresses();
        OrderFacade.getInstance().clearOptions();
        OrderFacade.getInstance().clearCost();

        if (crewListView != null) {
            crewListView.clearStatus();
        }
        finishOrderWithSuccess();
        dismissAllDialogs();
        stopAutoSearch();
    }

    private void restoreViewsOnResume() {
        // Content is refreshed only when no crews are awaited and the repository is not loading.
        if (orderContentView != null && !awaitingCrews && !CrewRepository.getInstance().isLoading()) {
            orderContentView.refresh();
        }
        // The map is marked ready only after the crew list has loaded.
        if (mapView != null && !awaitingCrews && isCrewListLoaded) {
            mapView.markMapReady();
            mapView.refreshIfReady();
        }
        // Layout listeners are set up only when no crew refresh is pending.
        if (!needsCrewRefresh) {
            setupLayoutListeners();
        }
    }

    public static SingleSource invokeGetPreliminaryCost(OrderFacade orderData, OrderPreliminaryInfo preliminaryInfo) {
        return getPreliminaryCostObservable(orderData, preliminaryInfo);
    }

    public static void invokeHandleError3(SelectCrewActivity activity, Throwable error) {
        activity.handleError3(error);
    }

    public static void invokeHandleLoadError2(SelectCrewActivity activity, Throwable error) {
        activity.handleLoadError2(error);
    }

    static AbstractMapView getMapView(SelectCrewActivity activity) {
        return activity.mapView;
    }

    private void dismissAllDialogs() {
        dismissAlertDialog();
        if (!dialogDisposables.isDisposed()) {
            dialogDisposables.dispose();
        }

        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
        }
    }

    private double getTotalSumOrZero() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Returns 0 when no payment options are loaded yet.
        return paymentManager.getPaymentOptions() != null
                ? paymentManager.getPaymentOptions().getTotalSum() : 0;
    }

    private boolean shouldStartAutoSearch() {
        OrderFacade orderData = OrderFacade.getInstance();
        CreatedOrder activeOrder = orderData.getActiveOrder();

        if (activeOrder != null && activeOrder.getAssignedCrew() != null) {
            return false;
        }

        if (activeOrder != null && activeOrder.isPrior()) {
            return false;
        }

        if (orderData.isAutoSearchDisabled()) {
            return false;
        }

        int timeoutMinutes = orderData.getAutoSearchTimeoutMinutes();
        // The conversion is done in int arithmetic, so 5 minutes gives 5 * 60 * 1000 = 300000 ms
        // before it is added to the long creation time.
        int timeoutMillis = timeoutMinutes * 60 * 1000;

        // A zero timeout means auto search never starts for this order.
        if (timeoutMillis == 0) {
            return false;
        }

        if (isAuctionMode()) {
            return false;
        }

        long requestedAt = orderData.getOrderCreatedTime();
        long currentTime = System.currentTimeMillis();

        // Auto search is due only while the crew state is still NEW and the screen is resumed, and
        // only once the timeout has fully elapsed since creation. For example, an order created at
        // 1000 ms with a 300000 ms timeout qualifies from 301000 ms on.
        return currentCrewState == CrewState.NEW
                && currentTime >= requestedAt + timeoutMillis
                && orderData.isAutoSearchAllowed()
                && !accelerationRequested
                && isResumed();
    }

    private void updateCrewsChoiceAnimation() {
        // UNKNOWN, the initial choice, neither expands nor collapses unless shouldExpandContent
        // asks for expansion.
        if (crewsChoice == CrewsChoice.AVAILABLE || shouldExpandContent()) {
            SelectCrewActivity activity = this;
            animationHelper2.expandFully(createTouchState(null), () -> activity.expandOrderContent());
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            SelectCrewActivity activity = this;
            animationHelper2.collapseInstant(createTouchState(null), () -> activity.collapseOrderContent());
        }
    }

    private void moveMapToLocation(Location location) {
        // Nothing happens without an updated order or a location. Controls are re-enabled only
        // when the camera actually moves.
        if (OrderFacade.getInstance().getUpdatedOrder() != null && location != null) {
            MapGeoPosition geoPosition = new MapGeoPosition();
            geoPosition.setLatitude(location.getLatitude());
            geoPosition.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveCameraTo(geoPosition, true);
            }
            setControlsEnabled(true);
        }
    }

    private void onOrderStateLoaded(OrderFacade orderFacade) {
        if (crewListView != null && orderContentView != null) {
            crewListView.clearStatusAnimated();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder activeOrder = orderFacade.getActiveOrder();
        boolean isHistoryEnabled = orderFacade.isHistoryEnabled();

        // The order id is compared as a string. An order already in history is restored, otherwise
        // the available crews are shown.
        if (isHistoryEnabled && activeOrder != null
                && orderFacade.isOrderInHistory(String.valueOf(activeOrder.getOrderId()))) {
            onOrderRestored();
            storeCurrentOrderId();
        } else {
            showAvailableCrews();
        }

        // Auto zoom is switched back on after every state load.
        isAutoZoom = true;

        if (crewPagerView != null) {
            UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
            // The pager is marked selected only when the uncreated order already carries a
            // selected crew.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPagerView.refresh();
                crewPagerView.setCrewSelected(true);
            }
        }
    }

    private void resetPaymentState(PaymentManager paymentManager) {
        paymentManager.dropChangeFlags();
        if (orderContentView != null) {
            orderContentView.dropPaymentChangeFlags();
            orderContentView.showProgress(false);
            orderContentView.setOrderUpdatedNow(false);
        }
        startOrderCreation();
    }

    private void animateOrderIn(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (accelerationView != null) {
            // The acceleration view is marked VISIBLE and the overlay shown before the queues are
            // built, so the panel state already reads visible while the animation runs.
            accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
        showOverlayView();

        Queue translationQueue = complexAnimator.buildTranslationQueue(order, true, null);
        SelectCrewActivity activity = this;
        Queue fadeQueue = complexAnimator.createQueue(
                order,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> activity.showAccelerationView(),
                () -> activity.hideOrderViews()
        );

        // Fade and translation queues are handed to the runner together, and the end listener is
        // passed along with them.
        animationQueueRunner.run(fadeQueue, translationQueue, listener);
    }

    public static void invokeHandleAuctionError(SelectCrewActivity activity, OrderStatusView.ErrorCallback errorHandler, Throwable error) {
        activity.handleAuctionError(errorHandler, error);
    }

    static SecondaryPanelView getSecondaryPanel(SelectCrewActivity activity) {
        return activity.secondaryPanel;
    }

    private void animateHidePanel(AnimationOrder order, PropertyAnimator.EndListener listener) {
        Queue translationQueue;
        // While an expand is pending, no translation runs. Only the collapse fades play, and the
        // crew placeholder is not hidden here.
        if (expandPending) {
            translationQueue = complexAnimator.emptyQueue();
        } else {
            SelectCrewActivity activity = this;
            translationQueue = complexAnimator.buildTranslationQueue(
                    order,
                    false,
                    () -> activity.hideCrewPlaceholder()
            );
        }

        SelectCrewActivity activity = this;
        Queue collapseQueue = complexAnimator.createQueue(
                order,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> activity.showOrderViews(),
                () -> activity.hideChat()
        );

        animationQueueRunner.run(collapseQueue, translationQueue, listener);
    }

    private boolean isOrderFlowAvailable() {
        // Operator precedence groups this as (flow enabled AND order can be created) OR bundles
        // history can be shown, so bundles history alone is enough to return true.
        return OrderFacade.getInstance().isOrderFlowEnabled()
                && OrderFacade.getInstance().canCreateOrder(false)
                || canShowBundlesHistory();
    }

    private void expandOrderFullScreen() {
        setupCrewsChoiceFinish();
        replaceViewInGroup(interceptLayout, auctionView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }
        updateLayoutConstraints();
        // After the first full-screen expansion, later starts are no longer treated as first.
        isFirstStart = false;
        logAuctionDriverListOpen();
    }

    private void markCrewsListLoaded() {
        // The flag is set before the map refresh, so restoreViewsOnResume can later mark the map
        // ready too.
        isCrewListLoaded = true;
        if (mapView != null) {
            mapView.markMapReady();
            mapView.refreshIfReady();
        }
    }

    private void scheduleOrderStateRefresh() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // A new Handler is created on each call, and pendingRunnable is overwritten. Only the
        // latest scheduled load is reachable through these fields. The delay is 2000 ms, that is 2
        // seconds.
        handler = new Handler();
        SelectCrewActivity activity = this;
        pendingRunnable = () -> activity.onOrderStateLoaded(orderFacade);
        handler.postDelayed(pendingRunnable, 2000);
    }

    private void handleOrderCreateError(Throwable error) {
        // Auth failures are routed to onAuthError alone. The progress and updated-now resets below
        // are skipped for them.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthError();
            return;
        }

        if (orderContentView != null) {
            orderContentView.showProgress(false);
            orderContentView.setOrderUpdatedNow(false);
        }

        String message = error.getMessage();
        // A numeric error message of 122 shows the insufficient-funds dialog instead of a
        // snackbar. An empty or missing message skips the parse and falls through to the generic
        // payment error text.
        if (message != null && !message.isEmpty() && NumberUtils.toInt(message) == OrderForCreatingResponse.CODE_INSUFFICIENT_FUNDS) {
            showInsufficientFundsDialog(false, canRefillByBankCard(), true, createFundsDialogListener());
            ErrorLogger.getInstance().log(error);
            // Both error paths restart order creation, so the creation flow is available again
            // after the error is shown.
            startOrderCreation();
            return;
        }

        String paymentError = PaymentManager.getInstance().getErrorMessage(error);
        showSnackbar(rootLayout, paymentError, false);
        ErrorLogger.getInstance().log(error);
        startOrderCreation();
    }

    private PropertyAnimator.EndListener createScheduleCallback() {
        SelectCrewActivity activity = this;
        // Used as an animation end listener, so the delayed state load starts only after the
        // animation finishes.
        return () -> activity.scheduleOrderStateRefresh();
    }

    public static void invokeOnEmptyLong(Long tickData) {
        onEmptyLong(tickData);
    }

    static OrderContentView getOrderContentView(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    /**
     * Runs only while the bottom sheet container exists and is not GONE. When it is skipped, the
     * listener is never called, so callers must not depend on it to continue a flow.
     */
    private void animateCollapseBottomBlock(AnimationOrder order, PropertyAnimator.EndListener listener) {
        View view = bottomSheetContainer;
        if (view != null && view.getVisibility() != View.GONE) {
            Queue alphaQueue = complexAnimator.createEmptyQueue();
            Queue queue = complexAnimator.createQueue(order, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.run(queue, alphaQueue, listener);
        }
    }

    /**
     * When crew search is not allowed, no request is made and an empty info object is emitted
     * instead.
     */
    private Single requestPreliminaryInfo() {
        if (isCrewSearchAllowed()) {
            return OrderFacade.getInstance().loadPreliminaryInfo(null);
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    /**
     * With no active order the user is treated as the owner.
     */
    private boolean isCurrentUserOrderOwner() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order == null || order.isOrderOwner();
    }

    private void collapseContainer() {
        // onContainerCollapsed runs only after the collapse animation ends.
        animationHelper2.collapseInstant(createTouchState(null), () -> onContainerCollapsed());
    }

    private static SingleSource requestOrderInfo(String orderId) {
        return OrderFacade.getInstance().loadOrderInfo(orderId);
    }

    private void hideOverlayOnSelection() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * No request is made when cards are off or the query is null or empty; an empty list is
     * emitted instead.
     */
    private Single requestCards(String query) {
        if (PaymentManager.getInstance().isCardsEnabled() && query != null && !query.isEmpty()) {
            return PaymentManager.getInstance().loadCards(query, true);
        }
        return Single.just(new ArrayList<>());
    }

    /**
     * Crew reloads and order updates stop before resources are released.
     */
    private void stopUpdates() {
        stopCrewsReload();
        stopOrderUpdates();
        releaseResources();
    }

    /**
     * Skipped when the container is already in SELECTION, and then the listener never fires. Map
     * gestures stay off until onSelectionAnimationFinished turns them back on.
     */
    private void animateToSelection(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && mapLayer != null && view.getAnimatingState() != AnimatingContainerState.SELECTION) {
            mapLayer.setMapUserInteractionEnabled(false);
            Queue alphaQueue = complexAnimator.createAlphaQueue(order, false, () -> hideOverlayOnSelection());
            Queue queue = complexAnimator.createQueue(order, ComplexAnimatorController.Animation.SELECT);
            animationQueueRunner.run(queue, alphaQueue, () -> onSelectionAnimationFinished(listener));
        }
    }

    public static void notifyPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
    }

    public static SingleSource requestOrderInfoFor(String orderId) {
        return requestOrderInfo(orderId);
    }

    /**
     * These static accessors let other classes in the package read and write this screen's layout
     * and sheet fields.
     */
    static int getPanelHeight(SelectCrewActivity activity) {
        return activity.panelHeight;
    }

    private void animateAccelerateCollapse(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        Queue alphaQueue;
        // The fade-out is skipped while the user edits a field or views details, so those views
        // are not faded away under them. The main queue still runs either way.
        if (view != null && !view.isAnyEditActive() && !orderContentView.isDetailState()) {
            alphaQueue = complexAnimator.createAlphaQueue(order, false, () -> onAccelerateCollapseAlphaFinished());
        } else {
            alphaQueue = complexAnimator.createEmptyQueue();
        }
        Queue queue = complexAnimator.createQueue(order, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showTextInfo2(),
                () -> hideAccelerationView());
        animationQueueRunner.run(queue, alphaQueue, listener);
    }

    /**
     * A positive cost is used as given. Zero or a negative value falls back to the preliminary
     * cost of the most-priority crew type. The result is 0.0 when either of those is unavailable.
     */
    private double resolveCost(double cost) {
        if (cost > 0.0) {
            return cost;
        }
        OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
        CrewType type = CrewTypeRepository.getInstance().getMostPrioritePass();
        if (info != null && type != null) {
            return info.getCostForCrewGroup(type).getCost();
        }
        return 0.0;
    }

    /**
     * All of these must hold: the intercept layer has layout params, the sheet is UP, and the
     * current height is below the maximum. With a max of 800 and a height of 800 the result is
     * false. Passing force ignores an animation already in progress.
     */
    private boolean canExpandContainer(boolean force) {
        int maxHeight = calculateSheetHeight();
        View view = interceptLayout;
        ViewGroup.LayoutParams layoutParams;
        if (view != null) {
            layoutParams = view.getLayoutParams();
        } else {
            layoutParams = null;
        }
        return layoutParams != null && (force || !containerAnimating) && bottomSheetState == BottomSheetView.State.UP
                && layoutParams.height < maxHeight;
    }

    private void restoreContainerState() {
        // A restored existing order always lands in STATUS, even if crew selection is still
        // active.
        if (OrderFacade.getInstance().isCrewSelectionActive() && orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAnimatingContainerState(AnimatingContainerState.SELECTION);
            }
        } else {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAnimatingContainerState(AnimatingContainerState.STATUS);
            }
        }
        updateFooterButton();
    }

    /**
     * The argument is ignored; it only lets this serve as a chain step.
     */
    private static SingleSource requestOrderRefresh(Boolean value) {
        return OrderFacade.getInstance().refreshActiveOrder();
    }

    /**
     * The order matters here. The edit is cleared and the state is set first, then the crew or the
     * list is shown. The busy flag is released and map input restored after that, and the listener
     * runs last so it sees the finished state.
     */
    private void onSelectionAnimationFinished(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.clearEdit();
            orderContentView.setAnimatingContainerState(AnimatingContainerState.SELECTION);
        }
        if (OrderFacade.getInstance().isCrewSelected()) {
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.showSelectedCrew();
            }
            if (bottomFragment != null) {
                UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
                // The fragment is refreshed only when the uncreated order actually holds a
                // selected crew.
                if (order != null && order.getSelectedCrew() != null) {
                    bottomFragment.refresh();
                    bottomFragment.setCrewSelected(true);
                }
            }
        } else {
            BottomFragmentView fragment = bottomFragment;
            if (fragment != null) {
                fragment.setCrewSelected(false);
            }
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.showCrewsList();
                orderContentView.resetScroll();
            }
        }
        containerAnimating = false;
        MapViewTouchableLayer layer = mapLayer;
        if (layer != null) {
            layer.setMapUserInteractionEnabled(true);
        }
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * A missing intent or URI is ignored. A load failure is only logged, and the subscription is
     * kept in disposables with the others.
     */
    private void handleOrderIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        Single single = OrderFacade.getInstance().loadOrderByUri(data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onLoaded = value -> onOrderUriLoaded(this, (String) value);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = single.subscribe(onLoaded, error -> errorLogger.logError((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Skipped when the container is already in STATUS, and the listener is then not called. The
     * overlay fade is queued only while the overlay is still showing; otherwise an empty alpha
     * queue keeps both queues running together.
     */
    private void animateToStatus(AnimationOrder order, PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && overlayView != null && view.getAnimatingState() != AnimatingContainerState.STATUS) {
            Queue alphaQueue;
            if (overlayView.getVisibility() != View.GONE) {
                alphaQueue = complexAnimator.createAlphaQueue(order, false, () -> hideOverlayOnStatus());
            } else {
                alphaQueue = complexAnimator.createEmptyQueue();
            }
            Queue queue = complexAnimator.createQueue(order, ComplexAnimatorController.Animation.STATUS, () -> showTextInfo());
            animationQueueRunner.run(queue, alphaQueue, () -> onStatusAnimationFinished(listener));
        }
    }

    public static void notifyOrderReloadError(SelectCrewActivity activity, Throwable error) {
        activity.onRefreshError(error);
    }

    static void setBlockedHeight(SelectCrewActivity activity, int height) {
        activity.blockedHeight = height;
    }

    /**
     * Needs the content view, the footer button and the map layer. The footer is hidden and map
     * gestures are blocked before the queue starts. Both happen synchronously, so a tap cannot
     * land mid-animation.
     */
    private void animateCollapse(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null && footerButton != null && mapLayer != null
                && view.getAnimatingState() != AnimatingContainerState.COLLAPSED) {
            footerButton.setVisibility(View.GONE);
            mapLayer.setMapUserInteractionEnabled(false);
            Queue alphaQueue = complexAnimator.createAlphaQueue(createTouchState(null), false, () -> onCollapseAlphaFinished());
            Queue queue = complexAnimator.createQueue(createTouchState(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.run(queue, alphaQueue, () -> onCollapseFinished(listener));
        }
    }

    private PropertyAnimator.EndListener createCollapseCallback(Runnable runnable) {
        return () -> runAfterCollapse(runnable);
    }

    private boolean isSheetMoving() {
        BottomSheetView.State state = bottomSheetState;
        return state != null && (state == BottomSheetView.State.DOWN
                || state == BottomSheetView.State.UP);
    }

    private void restoreContainer() {
        // The container state and footer are reapplied after the restore animation ends.
        animationHelper2.showSlidingIn(createTouchState(null), () -> restoreContainerState());
    }

    /**
     * The agreement loading indicator is cleared whether or not the bitmap arrived.
     */
    private void onAgreementLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            com.zenrenix.taxophone.ui.agreement.AgreementActivity.start(this);
        } else {
            showError(com.zenrenix.taxophone.R.string.download_agreement_error);
        }
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setAgreementLoading(false);
        }
    }

    private void hideOverlayOnStatus() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void hideMap() {
        AbstractMapView view = mapView;
        if (view != null) {
            view.setMapVisible(false);
        }
    }

    private void dispatchTouchToSheet(MotionEvent event) {
        ViewGroup layout = rootLayout;
        if (layout != null) {
            layout.dispatchTouchEvent(event);
        }
    }

    static void setBottomSheetState(SelectCrewActivity activity, BottomSheetView.State state) {
        activity.bottomSheetState = state;
    }

    /**
     * With an active order, the dispatcher call is hidden once the assigned crew has a driver
     * name. Without an order, the call-hidden-without-order setting also applies.
     */
    private boolean isCallAvailable() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            boolean dispatcherCallDisabled = AppConfig.getInstance().isDispatcherCallDisabled();
            boolean callBackDisabled = AppConfig.getInstance().isCallBackDisabled();
            boolean hasDriverName = assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName());
            return !dispatcherCallDisabled && !callBackDisabled && !hasDriverName;
        }
        boolean dispatcherCallDisabled = AppConfig.getInstance().isDispatcherCallDisabled();
        boolean callBackDisabled = AppConfig.getInstance().isCallBackDisabled();
        boolean callHiddenWithoutOrder = AppConfig.getInstance().isCallHiddenWithoutOrder();
        return !dispatcherCallDisabled && !callBackDisabled && !callHiddenWithoutOrder;
    }

    private PropertyAnimator.EndListener createExpandCallback(Runnable runnable) {
        return () -> runAfterExpand(runnable);
    }

    /**
     * Same delegation as the other touch handlers. animationHelper must already be set. Returning
     * false leaves the event unconsumed, so the touched view still handles it.
     */
    private boolean handleChatTouch(View view, MotionEvent event) {
        DragTouchHandler handler = animationHelper;
        AuctionAmountView amountView = mainMenuView;
        AuctionView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderFacade.getInstance().getAssignedCrewInfo());
            chatView.refresh();
        }
    }

    /**
     * An unauthorized error goes to the authorization flow without clearing the loading indicator;
     * every error is logged.
     */
    private void onAgreementLoadError(Throwable error) {
        if (error instanceof com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException) {
            onAuthorizationError();
        } else {
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setAgreementLoading(false);
            }
            showError(com.zenrenix.taxophone.R.string.download_agreement_error);
        }
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Running animations are cancelled first so that a pending fade cannot undo the visibility and
     * alpha set here.
     */
    private void showTextInfo() {
        OrderContentView view = orderContentView;
        if (view != null) {
            try {
                AnimationUtils.cancelAnimations(view.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException e) {}
        }
    }

    /**
     * Order state, requirements, payment and chat data are cleared before the finish screen
     * starts. This screen then finishes, and resources are released last.
     */
    private void completeOrder() {
        clearDialogListener();
        OrderFacade.getInstance().clearActiveOrder();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearUncreatedOrder();
        OrderFacade.getInstance().clearPreliminaryInfo();
        OrderFacade.getInstance().clearChatMessages();
        unsubscribeFromOrder();
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setOrderState(null);
        }
        PaymentManager.getInstance().clearOrderPayment();
        FinishOrderActivity.start(this);
        cancelOrderNotifications();
        finish();
        releaseResources();
    }

    /**
     * The recalculate flag is cleared before the request is built, so only the next call
     * recalculates. Later calls reuse the stored preliminary info, or an empty one when none is
     * stored.
     */
    private Flowable observePreliminaryInfo() {
        if (shouldRecalculateCost) {
            shouldRecalculateCost = false;
            OrderFacade orderFacade = OrderFacade.getInstance();
            return orderFacade.calculatePreliminaryInfo(orderFacade.getOrderRequest()).toFlowable();
        }
        if (OrderFacade.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderFacade.getInstance().getPreliminaryInfo());
        }
        return Flowable.just(new OrderPreliminaryInfo());
    }

    static void setBottomSheetDown(SelectCrewActivity activity, boolean bottomSheetDown) {
        activity.bottomSheetDown = bottomSheetDown;
    }

    /**
     * Nothing is attached if the factory returns null or the touch layer is missing. A bottom
     * block shorter than 100 px uses the default padding: 60 gives the default, while 240 gives
     * 240.
     */
    private void initMap() {
        AbstractMapView createdMapView = new MapFactory().create(this, this);
        mapView = createdMapView;
        if (createdMapView != null && mapLayer != null) {
            attachMapView(com.zenrenix.taxophone.R.id.select_crew_activity_map_container, createdMapView);
            mapLayer.setListener(this);
            mapLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = DebugSettings.getInstance().isMapLongPressEnabled();
            mapLayer.setLongPressable(longPressable);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (shouldUpdateMapPadding()) {
                int blockHeight = getBottomBlockHeight();
                int padding = blockHeight < 100 ? getDefaultBottomPadding() : blockHeight;
                mapView.setBottomPadding(padding);
            }
        }
    }

    /**
     * Returns 0 when the order has no chat. The local view count is preferred, and the stored
     * count is used only when that count is 0 and onlyLocal is false.
     */
    private int getUnreadMessageCount(boolean onlyLocal) {
        boolean hasChat = OrderFacade.getInstance().hasChat();
        int count = 0;
        if (hasChat) {
            ChatView view = chatView;
            if (view != null) {
                count = view.getUnreadCount();
            }
            if (count == 0 && !onlyLocal) {
                count = OrderFacade.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    /**
     * Returns false so the order view still receives the touch after the drag handler sees it.
     */
    private boolean handleOrderTouch(View view, MotionEvent event) {
        DragTouchHandler handler = animationHelper;
        AuctionAmountView amountView = mainMenuView;
        AuctionView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }

    private void showOrderMessage(String message) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.showMessage(message);
        }
    }

    private void onPaymentsLoaded(List payments) {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.refreshPayments();
        }
    }

    /**
     * statusShown and the panel refresh are updated even when the content view is gone.
     */
    private void onStatusAnimationFinished(PropertyAnimator.EndListener listener) {
        OrderContentView view = orderContentView;
        if (view != null) {
            try {
                view.clearEdit();
                orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
                orderContentView.showStatus();
                containerAnimating = false;
                if (listener != null) {
                    listener.onFinished();
                }
                if (mapView != null && shouldUpdateMapPadding()) {
                    mapView.setBottomPadding(getStatusPanelHeight());
                }
            } catch (NullPointerException e) {}
        }
        statusShown = true;
        refreshPanels();
    }

    /**
     * An open request, from the static flag or from a push, wins and returns early; the pending
     * push chat is cleared before the chat is shown. Hiding checks only the static flag.
     */
    private void updateChatVisibility() {
        if ((chatShowing || ChatPushState.getInstance().isChatOpenRequested()) && OrderFacade.getInstance().hasChat()) {
            ChatView view = chatView;
            if (view != null && view.getDisplayState() != AccelerationView.DisplayState.VISIBLE && canShowChat()) {
                ChatPushState.getInstance().setPendingChat(null);
                showChatPanel();
                return;
            }
        }
        if (!chatShowing) {
            ChatView view = chatView;
            if (view != null && view.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideChat();
            }
        }
    }

    /**
     * The call buttons are locked only while a callback is between 1 and 59 seconds away. For
     * example, 30 locks them and schedules the driver callback, while null, 0 or 60 unlock them.
     */
    private void updateCallBackState() {
        Long remainingSeconds = getCallBackRemainingSeconds();
        if (remainingSeconds != null && remainingSeconds > 0L && remainingSeconds < 60L) {
            OrderStatusView statusView = crewListView;
            if (statusView != null) {
                statusView.disableCallButtons();
            }
            ChatView view = chatView;
            if (view != null) {
                view.setActionState(false);
            }
            scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
        } else {
            OrderStatusView statusView = crewListView;
            if (statusView != null) {
                statusView.enableCallButtons();
            }
            ChatView view = chatView;
            if (view != null) {
                view.setActionState(true);
            }
        }
    }

    public static void notifyOrderStateError(SelectCrewActivity activity, Throwable error) {
        activity.handleUpdateError2(error);
    }

    public static boolean checkOrderStateError(SelectCrewActivity activity, Throwable error) {
        return isOrderStateErrorHandled(activity, error);
    }

    public static void notifyCrewsLoadError(SelectCrewActivity activity, Throwable error) {
        activity.onCrewsLoadError(error);
    }

    public static boolean checkCrewsLoadError(SelectCrewActivity activity, Throwable error) {
        return isCrewsLoadErrorHandled(activity, error);
    }

    static void setBottomHeight(SelectCrewActivity activity, int height) {
        activity.bottomHeight = height;
    }

    /**
     * orderMode must be non-null here whenever the content view exists, because equals is
     * called on it. The overlay is shown fully opaque only for a new order whose container is
     * EXPANDED.
     */
    private void initOrderDetails() {
        OrderContentView view = orderContentView;
        if (view != null) {
            view.setListener(this);
            orderContentView.inflateViews();
        }
        updatePlaceholders();
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            InterceptableFrameLayout layout = interceptLayout;
            if (layout != null) {
                addViewToGroup(layout, contentView);
            }
        }
        // The content view is added to the intercept layer before a state is chosen, so refresh
        // runs on an attached view.
        if (orderContentView != null && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            updateOrderPanels();
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        } else if (orderContentView != null && orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            updateBottomPanel();
            orderContentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        } else if (orderContentView != null && orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            updateBottomPanel();
            orderContentView.setOrderState(ListOrderState.SELECTING_AVAILABLE_CREW);
            if (overlayView != null && orderContentView.getAnimatingState().equals(AnimatingContainerState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0F);
            }
            logSelectCrewOpen();
            orderContentView.refresh();
        }
    }

    /**
     * The processing dialog is dismissed by its fragment tag only when it is not meant to stay
     * shown.
     */
    private void dismissProcessingDialog() {
        if (!shouldShowProcessingWindow) {
            AlertDialogs.dismiss(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    /**
     * Returns false so the menu view still receives the touch after the drag handler sees it.
     */
    private boolean handleMenuTouch(View view, MotionEvent event) {
        DragTouchHandler handler = animationHelper;
        AuctionAmountView amountView = mainMenuView;
        AuctionView backgroundView = auctionBackgroundView;
        handler.onTouchEvent(amountView, backgroundView != null ? backgroundView.getBlackBackground() : null, event);
        return false;
    }

    /**
     * The time is reset before the new working copy is stored, and the pin is refreshed only after
     * that.
     */
    private void applyUpdatedOrder(UpdatedOrder order) {
        pinView.resetTimeAndRefresh();
        pinView.setUpdatedOrderWorkCopy(order);
        pinView.refreshFromOrder();
    }

    /**
     * Every error is logged. An unauthorized error also goes to login first.
     */
    private void handleOrderError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }

        ErrorLogger.getInstance().logError(error);
    }

    private void refreshPreliminaryInfo(OrderPreliminaryInfo info) {
        if (orderContentView != null) {
            orderContentView.refreshCrewGroupView();
        }
    }

    /**
     * Does nothing while the content is maximized. The fade pre-queue is used only when no edit or
     * detail state is active, otherwise an empty queue takes its place.
     */
    private void animateChatExpand(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        Queue preInAnim;
        if (!orderContentView.isAnyEditActive() && !orderContentView.isDetailState()) {
            // The overlay is made visible at alpha 0 before the alpha queue is built for it.
            showOverlayView();
            preInAnim = complexAnimator.createAlphaQueue(state, true, null);
        } else {
            preInAnim = complexAnimator.emptyQueue();
        }

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.CHAT_EXPAND, this::showChatView2, this::hideOrderViews2);
        animationQueueRunner.run(inAnim, preInAnim, listener);
    }

    /**
     * Only one step of history is kept. The previous value is dropped, and hasStateChanged
     * compares just these two.
     */
    private void pushState(CrewState newState) {
        previousCrewState = currentCrewState;
        currentCrewState = newState;
    }

    private void pushState(ScreenMode mode) {
        screenMode = mode;
    }

    /**
     * auctionPending is cleared even when the map or its layer is missing.
     */
    private void disableMapInteraction() {
        if (mapView != null && mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(false);
            mapLayer.setLongPressable(false);
        }

        auctionPending = false;
    }

    public static Publisher mapToTimedObservable(SelectCrewActivity activity, Flowable flowable) {
        return activity.createTimedObservable(flowable);
    }

    public static void onOrderListLoaded(SelectCrewActivity activity, List list) {
        activity.refreshOrderList(list);
    }

    public static void onOrderListError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderListError(error);
    }

    static void setCachedTopInset(SelectCrewActivity activity, int value) {
        activity.cachedTopInset = value;
    }

    static void setCurrentIndex(SelectCrewActivity activity, int height) {
        activity.layoutHeight = height;
    }

    static int getSelectedCrewIndex(SelectCrewActivity activity) {
        return activity.layoutHeight;
    }

    static void setSheetState(SelectCrewActivity activity, SwipeGestureDetector.SwipeDirection direction) {
        activity.sheetState = direction;
    }

    private void setupOrdersButton() {
        if (anchorView != null) {
            anchorView.findViewById(R.id.orders_clickable).setOnClickListener(this::onChatBackClicked);
        }

        updateCounterView(0, counterTextView);
        updateMsgCountBackground();

        TextView ordersText = findViewById(R.id.orders_title);
        // For example, a screen 1080px wide gives 1080 / 2.75 = 392.7, so the title is capped at
        // 392px.
        var textMaxWidth = (int) (ScreenUtils.getScreenWidth() / 2.75);
        ordersText.setMaxWidth(textMaxWidth);
        ordersText.setText(R.string.orders_button_title);
    }

    /**
     * Text and drawables are cleared as well as hidden, so old values do not come back when the
     * views are shown again.
     */
    private void resetBottomButtons() {
        combinedOrderBackground.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderMessage.setVisibility(View.GONE);
        combinedOrderAmount.setVisibility(View.GONE);

        combinedOrderIcon.setImageDrawable(null);
        combinedOrderMessage.setText(null);
        combinedOrderAmount.setText(null);

        // Both the anchor and the logo container are given the same top margin. The float
        // dimension is truncated to whole pixels.
        int marginTop = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);

        ViewGroup.MarginLayoutParams anchorParams = null;
        if (anchorView != null) {
            anchorParams = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
        }

        if (anchorParams != null) {
            anchorParams.topMargin = marginTop;
            anchorView.setLayoutParams(anchorParams);
        }

        ViewGroup.MarginLayoutParams logoParams = null;
        if (companyLogoContainer != null) {
            logoParams = (ViewGroup.MarginLayoutParams) companyLogoContainer.getLayoutParams();
        }

        if (logoParams != null) {
            logoParams.topMargin = marginTop;

            if (companyLogoContainer != null)
                companyLogoContainer.setLayoutParams(logoParams);
        }
    }

    /**
     * The open-list message is shown only when no order is active.
     */
    private void refreshOrderContent() {
        if (OrderFacade.getInstance().getActiveOrder() == null) {
            if (orderContentView != null) {
                orderContentView.showOpenListMessage();
            }
        }
    }

    private void showChatView2() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1f);
        }
    }

    private void resetDisplayAfterAnimation() {
        if (crewListView != null)
            crewListView.hideButtonsOnly();

        initCreatedOrder();
    }

    private void clearUserInteraction() {
        if (mapView != null) {
            mapView.setUserInteracted(false);
        }
    }

    /**
     * Same maximized guard as the chat expand. The fade pre-queue is skipped during an edit or in
     * the detail state.
     */
    private void animateAuctionExpand(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        var preAnim = orderContentView.isAnyEditActive() || orderContentView.isDetailState()
                ? complexAnimator.emptyQueue()
                : complexAnimator.createAlphaQueue(state, false, null);

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.AUCTION_EXPAND, this::showOrderPanels, this::showCrewContent);
        animationQueueRunner.run(inAnim, preAnim, listener);
    }

    private void showOverlayView() {
        if (overlayView != null) {
            overlayView.setAlpha(0f);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void updateImageContainer(int average) {
        if (assignedCrewFrame == null || assignedCrewIcon == null)
            return;

        // Values below 128 use the container color and the photo close icon. 128 and above use
        // black75 and the sharing close icon.
        var backColor = average < 128
                ? ContextCompat.getColor(this, R.color.select_crew_image_container_color)
                : ContextCompat.getColor(this, R.color.black75);
        assignedCrewFrame.setBackgroundColor(backColor);

        var iconRes = average < 128
                ? R.drawable.ic_order_state_photo_close
                : R.drawable.ic_sharing_close;
        assignedCrewIcon.setImageResource(iconRes);
    }

    static boolean checkAllPanelsHidden(SelectCrewActivity activity) {
        return activity.areAllPanelsHidden();
    }

    /**
     * The listener is always set, but the view is placed in the bottom container only in
     * CREATING_NEW_ORDER mode. orderMode must not be null.
     */
    private void attachCreatingOrderView() {
        if (bottomFragment != null) {
            bottomFragment.setListener(this);
        }

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, bottomFragment);
        }
    }

    private void hideAnimationHandler() {
        if (!isAlertShown) return;

        PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
        PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
        PinViewAnimations.setVisibleAnimated(titleView, false, null);
        PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        // The fields are cleared only when both the handler and the runnable are set. Otherwise
        // isAlertShown stays true even though the views fade out.
        if (animationHandler != null && hideRunnable != null) {
            animationHandler.removeCallbacks(hideRunnable);
            animationHandler = null;
            hideRunnable = null;
            isAlertShown = false;
        }
    }

    private boolean handleBackTouch(View view, MotionEvent event) {
        if (event == null || backDisabled) {
            return false;
        }

        // The event is never consumed, because every path returns false. ACTION_UP and
        // ACTION_CANCEL are passed on as a click on overlayView.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                overlayView.performClick();
                break;

            // Each press closes only the topmost layer, in this priority: acceleration view,
            // secondary panel, ready crew selection, active edit, selected crew status, and
            // collapse as the fallback.
            case MotionEvent.ACTION_DOWN:
                if (accelerationView != null && accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE)) {
                    onAccelerateCanceled();
                } else if (secondaryPanel != null && secondaryPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE)) {
                    setSecondaryPanelVisible(false);
                } else if (orderContentView != null && orderContentView.hasSelectedCrew() && orderContentView.isSelectionReady()) {
                    animateToSelection(createTouchState(null), null);
                } else if (orderContentView != null && orderContentView.isAnyEditActive()) {
                    // During an edit, the prize change info is closed before the edit itself, so
                    // that takes a second press.
                    if (orderContentView.isPrizeChangeInfoShown()) {
                        orderContentView.setInPrizeChangeInfoState(false);
                        orderContentView.showGroupSelectionButton();
                    } else {
                        doneButtonClicked = false;
                        orderContentView.setDoneButtonClicked(false);
                        orderContentView.finishCurrentEdit();
                    }
                } else if (orderContentView != null && orderContentView.hasSelectedCrew()) {
                    animateToStatus(createTouchState(null), null);
                } else {
                    animateCollapse(this::refreshOrderContent);
                }
        }

        return false;
    }

    /**
     * Alpha is set back to 1 while the views are hidden, so they show up opaque next time.
     */
    private void hideOrderViews2() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
            orderContentView.setVisibility(View.GONE);
        }

        if (crewListView != null) {
            crewListView.setVisibility(View.GONE);
            crewListView.setAlpha(1f);
        }

        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
    }

    private void handleLoadError(Throwable error) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().logError(error);
    }

    private static void refreshScreenOf(SelectCrewActivity activity) {
        activity.refreshScreen();
    }

    private void animateAuctionCollapse(AnimationOrder state, PropertyAnimator.EndListener listener) {
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED)
            return;

        var preInAnim = complexAnimator.emptyQueue();

        var inAnim = complexAnimator.createQueue(state, ComplexAnimatorController.Animation.AUCTION_EXPAND, null, this::applyCornerRadius);
        animationQueueRunner.run(inAnim, preInAnim, listener);
    }

    private void updateFooterWithDiscount(double price, String freeText, String currency) {
        if (footerButton != null) {
            // The currency string is put in front of the formatted cost.
            String res = currency + formatMinimalCost(price);
            footerButton.setTextFromResource(res, R.string.fragment_referral_code_checked_button, FooterButtonView.TextLayoutType.DOUBLE_WORD);
            footerButton.setWithoutDiscountPrice(freeText);
        }
    }

    /**
     * The overlay height is the sum of the measured heights of the three containers.
     */
    private int getOverlayHeight() {
        return ViewLayoutUtils.measureHeight(interceptLayout)
                + ViewLayoutUtils.measureHeight(contentContainer)
                + ViewLayoutUtils.measureHeight(mainContainer);
    }

    public static void onOrderUpdated(SelectCrewActivity activity, OrderFacade orderFacade, boolean flag,
            UpdatedOrder.UpdateResult result) {
        activity.handleOrderUpdateResult(orderFacade, flag, result);
    }

    static void startTickTimerFor(SelectCrewActivity activity) {
        activity.startTickTimer();
    }

    /**
     * Only the restoring and auto-search modes attach the crew list. Each records its own state
     * before the order state is refreshed, and other modes only set the listener.
     */
    private void attachRestoredOrderView() {
        if (crewListView != null) {
            crewListView.setListener(this);
        }

        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, crewListView);
            pushState(CrewState.RESTORE_EXISTING_ORDER);
            updateOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            setViewById(R.id.select_crew_activity_bottom_container, crewListView);
            pushState(CrewState.AUTO_SEARCH);
            updateOrderState();
            logAutoSearchOpen();
        }
    }

    /**
     * Has an effect only while auto search is active. It cancels the search and then fades out the
     * alert views.
     */
    private void stopAutoSearch() {
        if (isAutoSearchActive) {
            OrderFacade.getInstance().cancelAutoSearch();

            PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
            PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
            PinViewAnimations.setVisibleAnimated(titleView, false, null);
            PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        }
    }

    private boolean handleMapTouch(View view, MotionEvent event) {
        // The event is consumed even when auto search cannot start, so no touch reaches views
        // underneath.
        if (!canStartAutoSearch() || event == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstStart = true;
                animationHelper2.onTouch(createTouchState(event), this);
                break;

            // Only the first move of a gesture locks the sheet and hides the keyboard. The lock is
            // released on up or cancel.
            case MotionEvent.ACTION_MOVE:
                if (!bottomSheetLocked) {
                    bottomSheetLocked = true;
                    hideKeyboard(orderContentView);
                }

                if (!firstStart || !(canExpandContainer(true) || isCollapsible(true))) {
                    break;
                }

                animationHelper2.onTouch(createTouchState(event), this);
                break;

            // The animator is pointed back at interceptLayout before it gets the final event, so
            // the release is applied to that view.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstStart = true;
                bottomSheetLocked = false;
                animationHelper2.setTargetView(interceptLayout);
                animationHelper2.onTouch(createTouchState(event), this);
                break;
        }

        // The gesture detector sees every event, whichever branch ran above.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    private void showOrderPanels() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1f);
        }

        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }

        if (secondaryPanel != null) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    /**
     * Has an effect only while the timer runs. It fades the alert views and then cancels the
     * pending handler task.
     */
    private void hideTimerViews() {
        if (!isTimerRunning) return;

        PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
        PinViewAnimations.setVisibleAnimated(alertTitleView, false, null);
        PinViewAnimations.setVisibleAnimated(titleView, false, null);
        PinViewAnimations.setVisibleAnimated(alertButton, false, null);
        cancelPendingHandlerTask();
    }

    /**
     * The cancel button is enabled again before the cost is handled.
     */
    private void updateCostDisplay(Double cost) {
        if (crewListView != null)
            crewListView.enableCancelButton();

        handleOrderCost(cost);
    }

    /**
     * Hides the panel only if it is currently visible.
     */
    private void hideCrewInfo() {
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            setSecondaryPanelVisible(false);
        }
    }

    // Moving into NEW from the waiting, restoring or arrived states does not count as a change.
    private boolean hasStateChanged() {
        if (previousCrewState != null && currentCrewState != null) {
            boolean isWaitingOrRestoring = previousCrewState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousCrewState == CrewState.RESTORE_EXISTING_ORDER;

            if (isWaitingOrRestoring && currentCrewState == CrewState.NEW)
                return false;
        }

        if (previousCrewState != null && currentCrewState != null) {
            if (previousCrewState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && currentCrewState == CrewState.NEW)
                return false;
        }

        if (!(previousCrewState == null || currentCrewState == null)) {
            return !previousCrewState.equals(currentCrewState);
        }

        return false;
    }

    /**
     * The without-discount price is cleared first, so a price from an earlier discount display
     * does not stay shown.
     */
    private void updateFooterPrice(double price, String freeText, String currency) {
        if (footerButton != null) {
            footerButton.setWithoutDiscountPrice(null);
            String res = currency + formatMinimalCost(price);
            footerButton.setTexts(res, freeText, FooterButtonView.TextLayoutType.DOUBLE_WORD);
        }
    }

    // Lifts the secondary panel above the soft keyboard while the keyboard is open.
    private void registerKeyboardListener() {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        View containerView = root.getChildAt(0);

        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                if (getSecondaryPanel(SelectCrewActivity.this) == null
                        || getSecondaryPanel(SelectCrewActivity.this).getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    return;
                }

                DisplayMetrics metrics = containerView.getResources().getDisplayMetrics();
                // Below 148dp of difference between the root view height and the visible frame
                // height, the keyboard counts as closed. The dp value is converted to pixels for
                // the current density.
                int keyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, metrics);
                Rect bounds = new Rect();
                containerView.getWindowVisibleDisplayFrame(bounds);

                int heightDiff = containerView.getRootView().getHeight() - (bounds.bottom - bounds.top);
                boolean isOpen = heightDiff >= keyboardHeight;
                // Global layout fires on every layout pass, so the margin is set only when the
                // open/closed state flips. While the panel is hidden this check is never reached,
                // so wasOpened keeps its last value.
                if (isOpen == wasOpened) {
                    return;
                }

                wasOpened = isOpen;

                // The panel moves up by 85% of the covered height, less the medium margin. For
                // example, a heightDiff of 800px with a 16px margin gives 680 - 16 = 664px.
                // Closing the keyboard resets the margin to 0.
                var offset = (int) (heightDiff * 0.85f);
                var margin = getResources().getDimension(R.dimen.medium_margin);
                getSecondaryPanel(SelectCrewActivity.this).setMargin(isOpen ? offset - (int) margin : 0);
            }
        });
    }

    public static boolean testCancelError(SelectCrewActivity activity, Throwable error) {
        return isCancelError(activity, error);
    }

    public static void onOrderLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderLoadError(error);
    }

    public static void onCreateError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderCreateError(error);
    }

    static void clearSecondaryDialogListenerFor(SelectCrewActivity activity) {
        activity.clearSecondaryDialogListener();
    }

    /**
     * Runs only when card payment is enabled and there is an active order. The subscription goes
     * into disposables2 so it is released together with the others.
     */
    private void checkCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentSettings().useCard()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }

        Disposable disposable = paymentManager.requestCardPayment(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(given -> confirmPayment(this, (CardPayment) given),
                        given -> handleCardPaymentError(this, (Throwable) given));
        disposables2.add(disposable);
    }

    // Routes touches between the bottom sheet and its content depending on the detected swipe.
    private boolean onContentTouch(View view, MotionEvent event) {
        // With gesture handling off, every event goes straight to the content and the sheet never
        // sees it. A null event is ignored.
        if (isGestureHandlingEnabled() && event != null) {
            switch (event.getAction()) {
                // Both the sheet and the content receive DOWN, so either one can take over the
                // gesture once its direction is known.
                case MotionEvent.ACTION_DOWN:
                    startTouchY = event.getRawY();
                    startTouchX = event.getRawX();
                    dispatchTouchToSheet(event);
                    dispatchTouchToContent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are not routed at all until a direction has been detected.
                    if (isSheetDetected()) {
                        if (isVerticalDirection()) {
                            // The content gets a vertical move only while the sheet is between its
                            // end positions and that direction is allowed. Once that happens,
                            // swipeStarted keeps the sheet from receiving moves for the rest of
                            // the gesture, even if it later reaches an end.
                            if (!isSheetFullyExpanded(false) && !isSheetFullyCollapsed(false)) {
                                SwipeGestureDetector.SwipeDirection direction = sheetState;
                                if (direction == SwipeGestureDetector.SwipeDirection.UP && canSwipeUp
                                        || direction == SwipeGestureDetector.SwipeDirection.DOWN && canSwipeDown) {
                                    swipeStarted = true;
                                    dispatchTouchToContent(event);
                                    touchForwarded = true;
                                }
                            } else if (!swipeStarted) {
                                dispatchTouchToSheet(event);
                            }
                        } else {
                            dispatchTouchToContent(event);
                            touchForwarded = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The sheet always receives the release so it can settle. The content receives
                    // it only if it already received moves or the finger lifts inside it, so a tap
                    // that ends outside the content does not reach it.
                    dispatchTouchToSheet(event);
                    if (touchForwarded || isInsideContent(event.getRawY(), event.getRawX())) {
                        dispatchTouchToContent(event);
                    }
                    // All per-gesture state is cleared here. CANCEL is handled exactly like UP, so
                    // an interrupted gesture does not leak into the next one.
                    sheetState = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
                    touchForwarded = false;
                    startTouchY = -1.0F;
                    startTouchX = -1.0F;
                    swipeStarted = false;
                    break;
                default:
                    break;
            }
            // The detector is fed after the routing above, for every event including DOWN and UP.
            gestureDetector.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToContent(event);
        }
        // Always false, whatever was dispatched.
        return false;
    }

    private void showCrewContent() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
            orderContentView.hideCrewViews();
            orderContentView.updateCrewUiAfterSelect();
        }
    }

    private boolean handleCancelError(Throwable throwable) {
        // An unauthorized error goes to the session handler. Only other errors re-enable the
        // cancel button and show the dialog. Every error is logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        } else {
            if (crewListView != null) {
                crewListView.enableCancelButton();
            }
            showUnableToCancelDialog();
        }
        ErrorLogger.getInstance().log(throwable);
        // True when the failure was shown to the client as a cancel failure.
        return !(throwable instanceof AuthErrors.UnauthorizedException);
    }

    private void onRetryClick(View view) {
        hideAnimationHandler();
    }

    private boolean isOrderAwaitingResponse() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null && (crewAvailabilityCheck == null || crewAvailabilityCheck.isDisposed());
    }

    private void handlePaymentConfirmation(CardPayment payment) {
        if (payment == null) {
            return;
        }
        String confirmationMode = payment.getConfirmation();
        // Only the "amount" and "web_form" modes act, and only while the payment is waiting for
        // confirmation. Any other mode does nothing.
        if (confirmationMode != null && !TextUtils.isEmpty(confirmationMode)) {
            if (payment.isWaitingConfirmation()) {
                if (confirmationMode.equals("amount")) {
                    CardAuthDialog cardAuthDialog = new CardAuthDialog();
                    cardAuthDialog.setListener(this);
                    // Not cancelable, so the card check must finish through the dialog's own
                    // listener.
                    cardAuthDialog.setCancelable(false);
                    cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
                } else if (confirmationMode.equals("web_form") && payment.getConfirmationPath() != null && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                    PaymentManager.getInstance().setComment(payment.getConfirmationPath());
                    PaymentAuthActivity.start(this);
                }
            }
        }
    }

    private Flowable getCurrentOrderInfo() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        long orderId = orderFacade.getActiveOrderId();
        // Order info is fetched only for a real id (not -1) on an order that is ready, loadable
        // and not disabled. Otherwise the raw id, possibly -1, is passed to Flowable.just.
        boolean needsGetOrderInfo = orderId != -1
                && orderFacade.isOrderReady()
                && canLoadOrderInfo()
                && !orderFacade.isOrderDisabled();
        if (needsGetOrderInfo) {
            return orderFacade.getOrderById(orderId).toFlowable();
        } else {
            return Flowable.just(orderId);
        }
    }

    private void stopCounterBlinking() {
        // Runs only while a badge animation is held. It restores the white text and default
        // background that updateMsgCountBackground replaces with the accent color.
        if (msgCountAnimation != null && crewListView != null) {
            msgCountAnimation.dispose();
            msgCountAnimation = null;
            int whiteColor = ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.white);
            crewListView.getMsgCount().setTextColor(whiteColor);
            crewListView.getMsgCount().setBackgroundResource(com.zenrenix.taxophone.R.drawable.requirements_count_background);
        }
    }

    static void callUpdateCrewInfo(SelectCrewActivity activity) {
        activity.updateCrewInfo();
    }

    private void loadClientInfo(ClientInfo clientInfo) {
        Disposable taxiCompanyRequest = TaxiCompanyRepository.getInstance()
                .loadAsync(clientInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::requestDispatcherCall,
                        throwable -> forwardClientInfoError(this, throwable)
                );
        disposables.add(taxiCompanyRequest);
    }

    private void hideLoadingViews() {
        PinViewAnimations.setVisibleAnimated(assignedCrewFrame, false, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewIcon, false, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

        // Only the photo view passes a callback, so the photo and its subscription are reset after
        // that view's hide animation.
        PinViewAnimations.setVisibleAnimated(fullImageView, false, this::resetPhotoAndSubscription);
    }

    private void onAuctionOfferAccepted(AuctionRequestParam param, Boolean accepted) {
        if (accepted) {
            if (auctionView != null) {
                auctionView.setAcceptedCrew(param.crewId);
            }
        }
        onAuctionOfferResult(accepted);
    }

    private void applyCornerRadius() {
        // The dimension is truncated to whole pixels before being applied.
        int radius = (int) getResources().getDimension(com.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
        CornerUtils.setCornerRadius(mainContainer, radius);
        // Records that the main container now has rounded corners.
        cornersRounded = true;
    }

    private static boolean canCancelOrder(OrderForStateResponse orderForStateResponse) {
        try {
            // Cancelable when the server sends both cancel flags. Otherwise the decision falls
            // back to the local state check.
            if (orderForStateResponse.isClientCanCancelOrder()
                    && orderForStateResponse.isHasPropertyClientCanCancelOrder()) {
                return true;
            }
            // This method never returns false. A non-cancelable state throws, and sneakyThrow
            // rethrows it unchecked, so callers must handle an exception rather than a boolean.
            if (!OrderFacade.getInstance().isStateCancelable(orderForStateResponse.getState())) {
                throw new Exception();
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void onDismissInfo(View view) {
        infoSnackbar.dismiss();
    }

    private boolean isCrewSearchAllowed() {
        return OrderFacade.getInstance().hasCancelableOrder()
                && !OrderFacade.getInstance().isCancelRequested();
    }

    private void handlePaymentFinishError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // The error message appears only while the activity is resumed, but the timestamp is saved
        // either way. It is saved under 0 when there is no active order.
        if (isActivityResumed()) {
            showMessageResource(
                    rootLayout,
                    com.zenrenix.taxophone.R.string.activity_finish_order_payment_error,
                    false
            );
        }
        CreatedOrder order = OrderFacade.getInstance()
                .getActiveOrder();
        PaymentManager.getInstance()
                .saveOrderTimestamp(order != null ? order.getOrderId() : 0L);
    }

    private void updateMsgCountBackground() {
        GradientDrawable countBackground = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
                com.zenrenix.taxophone.R.drawable.requirements_count_background, null);
        if (countBackground != null && counterTextView != null) {
            countBackground.setColor(ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.accent));
            counterTextView.setBackground(countBackground);
            counterTextView.postInvalidate();
        }
    }

    private void resetMapState() {
        if (mapView != null) {
            mapView.updateMapView();
            mapView.cancelRouteUpdates();
        }
    }

    public static SingleSource forwardGpayTransaction(
            String zonePath,
            GpayTransaction transaction
    ) {
        return sendGpayTransaction(zonePath, transaction);
    }

    public static Publisher forwardOrderInfoRequest(
            SelectCrewActivity activity,
            Flowable flowable
    ) {
        return activity.requestOrderInfo(flowable);
    }

    static int callGetSheetTopOffset(SelectCrewActivity activity) {
        return activity.getSheetTopOffset();
    }

    private void requestDriverCall() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        // With no active order the state is still requested, using -1 as the id.
        long orderId = activeOrder != null ? activeOrder.getOrderId() : -1L;
        Disposable checkOrderStateRequest = OrderFacade.getInstance()
                .loadOrderState(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::callDriver,
                        throwable -> notifyOrderStateError(this, throwable)
                );
        disposables.add(checkOrderStateRequest);
    }

    private void hideSecondaryViews() {
        View headerView = this.headerView;
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
    }

    private void hideCrewPlaceholder() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void refreshMainMenu() {
        mainMenuView.clearAmountFocus();
    }

    private static OrderForStateResponse prepareStateResponse(OrderForStateResponse response) {
        Analytics.getInstance()
                .logOrderNotFound();

        return response;
    }

    private void onDismissError(View view) {
        snackbar2.dismiss();
    }

    private boolean isDepartureTimezoneMissing() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();

        return order != null && order.getDepartureTimezone() == null;
    }

    private void updateOrderState() {
        // While crews are still awaited, nothing below runs, including the payment and support
        // dialogs.
        if (awaitingCrews) {
            return;
        }

        // These checks run before the state dispatch, even when currentCrewState is null.
        checkAutoPaymentHold();
        showOrderAbortedAlert();
        rememberOrderStartTime();

        updateSheetPosition();

        updateCombinedOrder();

        updateCallBackState();

        // The payment dialog takes precedence. The support dialog is shown only when no payment
        // dialog is due.
        if (shouldShowPaymentDialog()) {
            showPaymentDialog();
        } else if (shouldShowSupportDialog()) {
            showSupportDialog();
        }

        if (currentCrewState != null) {
            if (currentCrewState.equals(CrewState.ORDER_STATE_WAITING_HOLD)) {
                refreshCrewMenuState();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH)) {
                enableAutoSearch();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                resetOrderState();
            } else if (currentCrewState.equals(CrewState.NEW)) {
                // A NEW state keeps the departure address of an order that has already started.
                // Otherwise the address is cleared before onNewOrder.
                if (!OrderFacade.getInstance().isOrderStarted()) {
                    OrderFacade.getInstance().setDepartureAddress(null);
                }
                onNewOrder();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH_CANCELED)) {
                cancelOrderFlow();
            } else if (currentCrewState.equals(CrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                initCrewSearch();
            } else if (currentCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
                restoreOrderState();
            } else if (currentCrewState.equals(CrewState.CREW_AVAILABLE)) {
                showCrewAvailableState();
            } else if (currentCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // In each crew-assigned state, the refresh runs only after the attached crew panel
                // is hidden, or after the close request when no panel is attached.
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshScreenState);
                } else {
                    handleCloseRequest(this::refreshScreenState);
                }
            } else if (currentCrewState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshState);

                } else {
                    handleCloseRequest(this::refreshState);
                }
            } else if (currentCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::onRestoreOrder);

                } else {
                    handleCloseRequest(this::onRestoreOrder);
                }
            } else if (currentCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::updateScreenState);
                } else {
                    handleCloseRequest(this::updateScreenState);
                }
            } else if (currentCrewState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                if (isCrewInfoAttached()) {
                    hideBottomPanelThen(this::refreshScreen);
                } else {
                    handleCloseRequest(this::refreshScreen);
                }
            } else if (currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                showOrderCalculatedState();
            } else if (currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                completeOrder();
            } else if (currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                reloadOrderData();
                if (OrderFacade.getInstance().hasCancellationPenalty()) {
                    showPenaltySnackbar();
                }
            } else if (currentCrewState.equals(CrewState.ORDER_CANCELED)) {
                resetOrderFlow();
            } else if (currentCrewState.equals(CrewState.RESTORE_EXISTING_ORDER)) {
                resetCrewScreen();
            } else if (currentCrewState.equals(CrewState.IN_QUEUE)) {
                refreshOrderViews();
            }
        }
    }

    private void startCrewPolling() {
        // Crews are polled every 5 seconds. The handle is kept in this field and also added to
        // disposables.
        crewRefreshSubscription = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::pollCrews);
        disposables.add(crewRefreshSubscription);
    }

    private void cancelPendingRequest() {
        // The field is cleared only when the request was still active.
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
    }

    public static void handleCardPaymentError(
            SelectCrewActivity activity,
            Throwable throwable
    ) {
        activity.handlePaymentFinishError(throwable);
    }

    public static void forwardFinishOrderError(
            SelectCrewActivity activity,
            Throwable throwable
    ) {
        activity.handleFinishOrderError(throwable);
    }

    static void callOnOrderUpdate(SelectCrewActivity activity, IncorrectAttribute update) {
        activity.onOrderUpdate(update);
    }

    private void scheduleCallBack(PhoneCallBackWaitDialog.Type recipientType) {
        Long waitingTime = getCallBackDelay();
        // A callback is scheduled only for a delay of 1 to 60 seconds; for example, 30 requests
        // the callback after 30 seconds. A null, zero, negative or larger delay stops tracking for
        // that recipient and re-enables the call controls at once.
        if (waitingTime != null && waitingTime > 0 && waitingTime <= 60) {
            Disposable callSubscription = Completable.timer(waitingTime, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> requestCallBack(recipientType));
            disposables.add(callSubscription);
        } else {
            if (recipientType == PhoneCallBackWaitDialog.Type.DRIVER) {
                LocationProvider.getInstance().stopDriverTracking();
            } else if (recipientType == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                LocationProvider.getInstance().stopDispatcherTracking();
            }
            if (crewListView != null) {
                crewListView.enableDriverCallButton();
            }
            if (chatView != null) {
                chatView.setActionState(true);
            }

        }
    }

    private void hideOrderViews3() {
        // All five views must exist, otherwise nothing changes, so the screen is never left half
        // hidden.
        if (contentContainer != null
                && interceptLayout != null
                && rootContainer != null
                && mainContainer != null
                && overlayView != null
        ) {
            contentContainer.setVisibility(View.GONE);
            interceptLayout.setVisibility(View.GONE);
            rootContainer.setVisibility(View.GONE);
            mainContainer.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void showOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (crewListView != null) {
            // The list is made transparent before it becomes visible, so it does not appear at
            // full opacity.
            crewListView.setAlpha(0);
            crewListView.setVisibility(View.VISIBLE);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }
        // The order view is collapsed after the containers are shown.
        collapseOrderView();
    }

    private static SingleSource sendGpayTransaction(String zonePath, GpayTransaction transaction) {
        return PaymentManager.getInstance()
                .createDeviceInfoSingle(zonePath);
    }

    private static CompletableSource loadOrderAfterState(OrderForStateResponse state) {
        return OrderFacade.getInstance()
                .getOrderMaybe();
    }

    private void finishReload() {
        reloadOrder();
        // The flag is cleared only after reloadOrder returns.
        reloadScheduled = false;
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        handleOrderCreatingError(response.data,
                () -> openMainWithRoute(response),
                () -> onOrderCreated(response),
                () -> exitToMain()
        );
    }

    private void setLoadingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (cancelFrame != null) {
            cancelFrame.setVisibility(visibility);
        }
        if (loadProgress != null) {
            loadProgress.setVisibility(visibility);
        }
    }

    private void cancelCrewAvailabilityCheck() {
        if (crewAvailabilityCheck != null) {
            crewAvailabilityCheck.dispose();
            // After this, isOrderAwaitingResponse treats the screen as having no check in
            // progress.
            crewAvailabilityCheck = null;
        }
    }

    public static Publisher forwardPaymentStatusRequest(
            SelectCrewActivity activity,
            Flowable flowable
    ) {
        return activity.requestPaymentStatus(flowable);
    }

    static void callStartOrderCreation(SelectCrewActivity activity) {
        activity.startOrderCreation();
    }

    private void startTickTimer() {
        // Order creation is triggered after 1000 ms.
        tickTimer = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::startOrderCreation);
        disposables.add(tickTimer);
    }

    private void hideProgress() {
        crewProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        crewStatusText.setVisibility(View.GONE);
    }

    private void hideAccelerationView() {
        View view = accelerationView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private SingleSource getDeviceTransaction(DeviceInfo deviceInfo) {
        return requestGpayDeviceInfo();
    }

    private void onCrewSelectionDone(OrderStatusView.Callback callback, long orderId) {
        // Does nothing without a callback.
        if (callback != null) {
            cancelCrewAvailabilityCheck();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            // Delivery and bus crew types switch the repository to offline mode.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isBusType())) {
                CrewTypeRepository.getInstance().setOfflineMode(true);
            }
            if (orderContentView != null) {
                orderContentView.refreshComboCrewInfo();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.hideAllCrewViews();
            }
            if (crewListView != null) {
                crewListView.setVisibility(View.INVISIBLE);
            }
            callback.run();
            logOrderCancelEvent();
            // An order code is stored only for a positive id. Device info and the pending id are
            // always cleared afterwards.
            if (orderId > 0) {
                PaymentManager.getInstance().saveOrderCode(String.valueOf(orderId));
            }
            PaymentManager.getInstance().setDeviceInfo(null);
            pendingOrderId = null;
        }
    }

    private void onShowMapClick(View view) {
        stopAutoSearch();
    }

    private boolean shouldShowEstimate(CrewType crewType) {
        // With no crew type, the estimate is shown.
        if (crewType == null) {
            return true;
        } else {
            return crewType.needToShowEstimate();
        }
    }

    private void sendAccelerateEvent() {
        if (accelerationView != null) {
            Bundle accelerationParams = new Bundle();
            // Logs the last acceleration value under the key "value".
            accelerationParams.putDouble("value", accelerationView.getLastAccelerationValue());
            Analytics.getInstance().logEventWithParams("on_accelerate", accelerationParams);
        }
    }

    private void showAccelerationHint() {
        if (!accelerationHintShown) {
            // The hint is marked as shown in the facade before the dialog opens.
            accelerationRequested = true;
            OrderFacade.getInstance().setAccelerationHintShown(true);
            AccelerationDialog.AccelerationStatus acceleration = getAccelerationState();
            AccelerationDialog accelerationDialog = new AccelerationDialog(acceleration);
            accelerationDialog.setListener(this);
            accelerationDialog.showDialog(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    private void startRefreshTimer() {
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        SelectCrewActivity activity = this;
        Action onComplete = () -> activity.onTimerTick();
        Disposable disposable = timer.subscribe(onComplete, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * These static bridges let stream callbacks reach instance handlers through an explicit
     * activity argument.
     */
    public static void dispatchRequestError(SelectCrewActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    public static void dispatchLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    private void sendAuctionRequest(AuctionRequestParam param) {
        Disposable disposable = OrderFacade.getInstance().sendAuctionRequest(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onBooleanResultCallback(this, result),
                error -> onAuctionRequestError(this, error));
        disposables.add(disposable);
    }

    // Passes the event to the first visible child of the intercept layout.
    private void dispatchTouchToContent(MotionEvent event) {
        ViewGroup group = interceptLayout;
        if (group != null) {
            int childCount = group.getChildCount();
            if (event != null && interceptLayout != null && childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View child = interceptLayout.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        // Only the lowest-index visible child receives the event. With no visible
                        // child, the event is dropped.
                        child.dispatchTouchEvent(event);
                        return;
                    }
                }
            }
        }
    }

    private void createAccelerationView() {
        (accelerationView = new AccelerationView(this)).setAccelerationCompletedListener(this);
    }

    private void hideWaitingView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void checkPreliminaryCost(OrderPreliminaryInfo preliminaryInfo) throws CostValidator.CostChangedException {
        // Any positive difference aborts with CostChangedException. A zero or negative difference
        // passes.
        if (getCostDifference() > 0.0) {
            throw new CostValidator.CostChangedException();
        }
    }

    private void handleAuctionError(OrderStatusView.ErrorCallback errorHandler, Throwable error) {
        // Unauthorized errors still fall through to logging and to the error handler.
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        // The pending order id is cleared for every error type.
        mOrderIdUpdate = null;
        ErrorLogger.getInstance().logError(error);
        // A cancel error shows its own dialog, and the caller's handler is skipped. A null handler
        // silently ignores other errors.
        if (error instanceof CancelOrderException) {
            showCancelOrderDialog();
            return;
        }
        if (errorHandler != null) {
            errorHandler.onError(error);
        }
    }

    private void forwardCrewState(CrewState state) {
        onCrewStateReceived(state);
    }

    private boolean isOrderInProgress() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        List crews = CrewRepository.getInstance().getCrews();
        boolean canShowCrews = canShowAvailableCrews();
        // With no created order, the screen counts as busy unless available crews may be shown and
        // the list is non-empty. For example, canShowCrews true with two crews gives false; an
        // empty or null list gives true.
        if (order == null) {
            return !(canShowCrews && !CollectionUtils.isEmpty(crews));
        }
        String state = order.getState();
        // A refused driver always reports not in progress, whatever the content view shows.
        if (state != null && state.equals("driver_refused")) {
            return false;
        }
        OrderContentView view = orderContentView;
        // A missing content view counts as not in progress.
        return view != null && view.getListOrderState() != ListOrderState.SELECTING_AVAILABLE_CREW;
    }

    private void logAuctionDriverListOpen() {
        Analytics.getInstance().logEventWithParams("on_auction_driver_list_open", new Bundle());
    }

    private void showLaunchTypeError() {
        SelectCrewActivity activity = this;
        // The dialog cannot be cancelled, so the only way out is the button, which finishes the
        // activity.
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg,
                () -> finishFromDialog(activity)).setCancelable(false).show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void stopTimer() {
        Disposable disposable = this.timerDisposable;
        // The field is cleared after use, so a second call does nothing.
        if (disposable != null) {
            disposable.dispose();
            this.timerDisposable = null;
        }
    }

    public static SingleSource toCrewOrderRequest(Boolean result) {
        return fetchCrewOrder(result);
    }

    public static void dispatchCrewOrderResult(SelectCrewActivity activity, Boolean result) {
        activity.onCrewCheckResult(result);
    }

    private void dispatchTouchToContainer(MotionEvent motion) {
        if (motion != null) {
            ViewGroup group = mainContainer;
            // A null event or a missing container is ignored.
            if (group != null) {
                group.dispatchTouchEvent(motion);
            }
        }
    }

    private void updateOrderMode() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        // Restoring an order takes precedence over every other mode. If no branch matches,
        // orderMode keeps its previous value.
        if (orderFacade.isRestoringOrder()) {
            orderMode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (!orderFacade.getOrder().isDepartureTimeNow()) {
            if (orderFacade.isAutoSearchPending()) {
                // The pending flag is consumed here, so auto search is entered once per request
                // and not again on the next update.
                orderFacade.setAutoSearchPending(false);
                orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (canShowAvailableCrews() && !PaymentManager.getInstance().hasUnpaidOrders()
                && !OrderFacade.getInstance().hasPendingCardPayment() && crewRepository.hasAvailableCrews()) {
            orderMode = OrderMode.CREATING_NEW_ORDER;
        } else if (orderFacade.isAutoSearchPending()) {
            orderFacade.setAutoSearchPending(false);
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void showOrderViews2() {
        View chat = chatView;
        if (chat != null) {
            chat.setVisibility(View.GONE);
        }
        View content = orderContentView;
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        View status = crewListView;
        if (status != null) {
            // Alpha is zeroed before the panel is made visible, so it shows no pixels until its
            // alpha is raised elsewhere.
            status.setAlpha(0.0F);
            crewListView.setVisibility(View.VISIBLE);
        }
        View container = contentContainer;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        View intercept = interceptLayout;
        if (intercept != null) {
            intercept.setVisibility(View.VISIBLE);
        }
    }

    private static SingleSource submitOrderAfterCost(OrderPreliminaryInfo preliminaryInfo) {
        return OrderFacade.getInstance().submitOrder().subscribeOn(Schedulers.io());
    }

    private void collapseAndUpdate() {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            statusView.collapsePanel();
        }
        updateBottomPanel();
    }

    private void onViewClicked(View view) {
        processViewClick();
    }

    private void onAuctionResult(boolean accepted) {
        Disposable subscription = this.auctionSubscription;
        if (subscription != null) {
            subscription.dispose();
            this.auctionSubscription = null;
        }
        hideAuctionViews();
        AuctionView auction = auctionView;
        CrewInfo acceptedCrew;
        if (auction != null) {
            acceptedCrew = auction.getAcceptedCrew();
        } else {
            acceptedCrew = null;
        }
        // The accepted crew is written into the created order even when accepted is false. The
        // stage is set locally to "crew_assigned".
        if (acceptedCrew != null) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        if (accepted) {
            // The new state is pushed before updateOrderState so the update sees the arriving
            // state.
            pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateOrderState();
            OrderContentView view = orderContentView;
            if (view != null) {
                view.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            }
            refreshCrewInfo();
            // null is allowed here, and no further callback runs after the collapse.
            collapseToCrewInfo(null);
        } else {
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true).show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    private void logAuctionMyPriceEdit() {
        Analytics.getInstance().logEventWithParams("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCancelOrderDialog() {
        OrderCancelErrorDialog cancelDialog = new OrderCancelErrorDialog();
        // Dismissing leaves crew info visible. Confirming hides it.
        cancelDialog.setCancelable(true);
        SelectCrewActivity activity = this;
        cancelDialog.setOnConfirmListener(() -> activity.hideCrewInfo());
        cancelDialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    private void updatePriceFromSlider() {
        AuctionAmountView amountView = mainMenuView;
        double value;
        if (amountView != null) {
            // When the slider is absent, the value is 0.0, and no request is sent. Only positive
            // prices reach the server.
            value = amountView.getValue();
        } else {
            value = 0.0;
        }
        if (value > 0.0) {
            Disposable subscription = this.auctionSubscription;
            // Any running auction subscription is cleared before the new price request starts.
            if (subscription != null) {
                subscription.dispose();
                this.auctionSubscription = null;
            }
            Disposable disposable = OrderFacade.getInstance().updateAuctionPrice(value).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handleUpdateResult(this, result),
                    error -> onAuctionRequestError(this, error));
            disposables.add(disposable);
        }
    }

    public static void dispatchStatusText(SelectCrewActivity activity, String text) {
        activity.onStatusTextLoaded(text);
    }

    private void collapseToCrewInfo(PropertyAnimator.AnimationCallback callback) {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            // Running animations are stopped and the panel is reset before collapsing, so the
            // collapse starts from a known state.
            statusView.stopAnimations();
            crewListView.resetState();
        }
        hideLoaderView();
        SelectCrewActivity activity = this;
        // The caller's callback is passed on to onCollapseFinished instead of running when the
        // animation starts.
        animateAccelerateCollapse(createTouchState(null), () -> activity.onCollapseFinished(callback));
    }

    private void initAnimators() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first because global layout fires on every layout
                // pass, and attach must run only once, on the first pass after the root is
                // measured.
                SelectCrewActivity.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.getComplexAnimator(SelectCrewActivity.this).attach(SelectCrewActivity.this.rootLayout);
            }
        });
        // The animators are created after the listener is registered. This works because the
        // layout listener is never called synchronously from addOnGlobalLayoutListener, so
        // complexAnimator is already assigned by the time onGlobalLayout runs.
        complexAnimator = new ComplexAnimatorController(this);
        animationQueueRunner = new AnimationQueueRunner();
        animationHelper2 = new ContainerDragAnimator(this);
    }

    private static boolean checkLaunchError(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void onRefreshError(Throwable error) {
        showErrorState();
        ErrorLogger.getInstance().logError(error);
    }

    private void onCrewStateReceived(CrewState state) {
        applyCrewState(state);
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEventWithParams("on_auto_search_open", new Bundle());
    }

    private void showCombinedOrderInfo() {
        // These four views are used without null checks, so they must be bound before this is
        // called.
        combinedOrderBackground.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderMessage.setVisibility(View.VISIBLE);
        combinedOrderAmount.setVisibility(View.VISIBLE);
        Drawable combinedIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_combined,
                R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(combinedIcon);
        combinedOrderMessage.setText(getOrderTitle());
        combinedOrderAmount.setText(formatBalanceText());
        // The anchor and the logo container get the same top margin, so they stay aligned.
        int dimension = (int) getResources()
                .getDimension(R.dimen.select_crew_combined_order_margin_margin);
        View anchor = this.anchorView;
        ViewGroup.MarginLayoutParams logoParams = null;
        ViewGroup.MarginLayoutParams anchorParams;
        if (anchor != null) {
            anchorParams = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
        } else {
            anchorParams = null;
        }
        if (anchorParams != null) {
            anchorParams.topMargin = dimension;
            // setLayoutParams is reapplied because changing the margin on the params object alone
            // does not request a new layout.
            this.anchorView.setLayoutParams(anchorParams);
        }
        View logoContainer = this.companyLogoContainer;
        if (logoContainer != null) {
            logoParams = (ViewGroup.MarginLayoutParams) logoContainer.getLayoutParams();
        }
        if (logoParams != null) {
            logoParams.topMargin = dimension;
            this.companyLogoContainer.setLayoutParams(logoParams);
        }
    }

    private void updateMessageCounter(boolean showCounterUpdates) {
        // Without the status view, nothing is updated, including blinking.
        if (crewListView != null) {
            if (OrderFacade.getInstance().isChatEnabled()) {
                int messageCount = getUnreadMessageCount(showCounterUpdates);
                if (messageCount > 0) {
                    // Vibrate only when the counter first appears and the chat is not open
                    if (crewListView.getMsgCount().getText() == null || crewListView.getMsgCount().getText().toString().isEmpty()) {
                        ChatView chat = chatView;
                        // A missing chat view suppresses vibration.
                        if (chat != null && chat.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                            vibrate();
                        }
                    }
                    crewListView.getMsgCount().setText(String.valueOf(messageCount));
                    crewListView.getMsgCount().setVisibility(View.VISIBLE);
                    startCounterBlinking();
                    return;
                }
            }
            // The counter text is cleared so the empty-text check above can detect the next first
            // appearance.
            crewListView.getMsgCount().setText(null);
            // INVISIBLE keeps the counter's layout space, so the panel does not shift when
            // messages arrive.
            crewListView.getMsgCount().setVisibility(View.INVISIBLE);
            stopCounterBlinking();
        }
    }

    public static void dispatchMessageText(SelectCrewActivity activity, String text) {
        activity.onMessageTextLoaded(text);
    }

    public static void dispatchCreatedOrder(SelectCrewActivity activity, OrderFacade orderFacade, CreatedOrder order) {
        activity.onCreatedOrderLoaded(orderFacade, order);
    }

    private void showAutoSearch() {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.markEditPending();
            orderContentView.refreshIfReady();
        }
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            replaceViewById(R.id.select_crew_activity_bottom_container, statusView);
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            // A null order and an order id of 0 both mean there is no existing order yet.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                pushState(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                pushState(CrewState.AUTO_SEARCH);
            }
            updateOrderState();
        }
        // The auction state is checked only for a created order, and not when the screen was
        // already in plain auto search before.
        if (OrderFacade.getInstance().getCreatedOrder() != null && previousCrewState != CrewState.AUTO_SEARCH) {
            checkAuctionState();
        }
        if (mapView != null) {
            ChatView chat = chatView;
            if (chat != null && auxiliaryView != null && orderContentView != null) {
                AccelerationView.DisplayState displayState = chat.getDisplayState();
                AccelerationView.DisplayState hidden = AccelerationView.DisplayState.HIDDEN;
                // Ripple markers and a locked map are applied at once only when chat and auxiliary
                // panels are hidden and the content view is collapsed. Otherwise the type is
                // stored and the map is left interactive.
                if (displayState == hidden && auxiliaryView.getDisplayState() == hidden && !orderContentView.isExpanded()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    MapViewTouchableLayer layer = mapLayer;
                    if (layer != null) {
                        layer.setMapUserInteractionEnabled(false);
                    }
                    MapViewTouchableLayer touchLayer = mapLayer;
                    if (touchLayer != null) {
                        touchLayer.setLongPressable(false);
                    }
                    mapView.refreshIfReady();
                    return;
                }
            }
            // Applied later, once the overlapping panels are hidden
            markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
        }
    }

    private void initCrewInfoView() {
        (auctionView = new AuctionView(this)).setListener(this);
    }

    private void hideLoaderView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private Publisher withErrorTimeout(Flowable flowable) {
        return flowable.filter(error -> handleAuctionTimeoutError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void expandAndUpdate() {
        OrderStatusView statusView = crewListView;
        if (statusView != null) {
            statusView.expandPanel();
        }
        updateBottomPanel();
    }

    // Alternates the message counter between the accent and the white style.
    private Long toggleCounterColor(Long tick) {
        // Each call flips the style, so successive ticks alternate. Because counterBordered starts
        // true, the first tick uses the accent colour. crewListView must be non-null here.
        if (counterBordered) {
            int colorAccent = ContextCompat.getColor(this, R.color.accent);
            crewListView.getMsgCount().setTextColor(colorAccent);
            // Combined orders use the bordered background in the accent phase, and the white one
            // otherwise.
            if (crewListView.hasCombinedOrder()) {
                crewListView.getMsgCount()
                        .setBackgroundResource(R.drawable.requirements_count_background_bordered);
            } else {
                crewListView.getMsgCount()
                        .setBackgroundResource(R.drawable.requirements_count_background_white);
            }
        } else {
            int colorWhite = ContextCompat.getColor(this, R.color.white);
            crewListView.getMsgCount().setTextColor(colorWhite);
            crewListView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        counterBordered ^= true;
        // The tick is returned unchanged so this can sit in a mapping step of a stream.
        return tick;
    }

    private void removeMainMenu() {
        ViewGroup group = interceptLayout;
        // All four views must exist, or the menu is left in place.
        if (group != null && auctionView != null && crewListView != null && footerButton != null) {
            AuctionAmountView amountView = mainMenuView;
            if (amountView != null) {
                group.removeView(amountView);
                auctionView.getBlackBackground().setVisibility(View.GONE);
                // Touch interception is turned back on once the menu no longer covers the layout.
                interceptLayout.setInterceptable(true);
                footerButton.setVisibility(View.GONE);
                crewListView.showPanel();
                SelectCrewActivity activity = this;
                // The refresh is posted so that it runs after this removal has been handled, not
                // during it.
                mainMenuView.post(() -> activity.refreshMainMenu());
            }
        }
    }

    private void logAccelerateClick() {
        Analytics.getInstance().logEventWithParams("on_accelerate_btn_click", new Bundle());
    }

    private void requestConfirmation() {
        showConfirmationDialog(new ConfirmationDialog.Listener() {
            @Override
            public void onConfirm() {
                SelectCrewActivity.this.onDialogConfirmed();
            }

            @Override
            public void onCancel() {
                SelectCrewActivity.this.onDialogCancelled();
            }
        });
    }

    private void updateChatIcon(boolean animate) {
        // When chat is disabled, the icon is left untouched.
        if (OrderFacade.getInstance().isChatEnabled()) {
            OrderStatusView statusView = crewListView;
            boolean combined;
            if (statusView != null && statusView.hasCombinedOrder()) {
                combined = true;
            } else {
                combined = false;
            }
            Drawable iconWithoutCounter = combined
                    ? BitmapUtils.getDrawable(this, R.drawable.ic_combo_chat_ic_without_counter)
                    : BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = combined
                    ? BitmapUtils.getDrawable(this, R.drawable.ic_combo_chat_ic_without_counter)
                    : BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);
            // The counter icon is chosen only when there are unread messages. The combined flag is
            // passed along so the view can style it.
            if (getUnreadMessageCount(animate) > 0) {
                OrderStatusView view = crewListView;
                if (view != null) {
                    view.setChatIcon(iconWithCounter, combined);
                }
            } else {
                OrderStatusView view = crewListView;
                if (view != null) {
                    view.setChatIcon(iconWithoutCounter, combined);
                }
            }
        }
    }

    /**
     * Same preparation as resumeCrewSearch, except that it neither starts a search nor submits an
     * order. It also applies map padding only when padding is enabled.
     */
    private void checkCrewAvailability() {
        if (auctionActive) {
            auctionActive = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
        if (crewListView != null) {
            boolean autoSearchEnabled = OrderFacade.getInstance().isAutoSearchEnabled();
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            // With no active order, the id is taken as 0 and the new-order branch runs.
            long orderId = order != null ? order.getOrderId() : 0L;
            if (orderId != 0L) {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // The rejected-state update is skipped when the state is null or the crew is
                // already assigned, moving, at place or queued.
                if (order.getState() != null
                        && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {
                    crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                }
                // Auto-search is switched off on any pending uncreated order in both branches.
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                showDepartureAddressMarkers();
            } else {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                showDepartureAddressMarkers();
            }
            // In both branches the crew list replaces whatever the bottom container was showing.
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        if (mapView != null) {
            if (shouldUpdateMapPadding()) {
                mapView.setBottomPadding(computeBottomPadding());
            }
            mapView.refresh();
        }
    }

    private void initMainMenu() {
        mainMenuView = new AuctionAmountView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(AuctionAmountView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    /**
     * The view is put in the collapsed state before the callback runs, so the callback sees it
     * collapsed. animationIdle is restored before the bottom views are refreshed.
     */
    private void onCollapseAnimationEnd(ContainerAnimations.Callback callback) {
        collapseOrderView();
        if (callback != null) {
            callback.onAnimationFinished();
        }
        animationIdle = true;
        refreshViews();
        if (orderContentView != null) {
            orderContentView.refreshOrderAndRequirements();
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private SingleSource subscribeCrewRequest(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.getCardPaymentSingleForOrder()
                .retryWhen(single -> forwardPaymentStatusRequest(this, (Flowable) single))
                .subscribeOn(Schedulers.io());
    }

    private void onCancelError(Throwable throwable) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().logThrowable(throwable);
    }

    private static void onEmptyLong(Long l) {
    }

    /**
     * An unauthorised error is handed off on its own, without the error message or the timer
     * restart. A null throwable is allowed: the message is still shown but nothing is logged.
     */
    private void handleAuctionError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
            return;
        }
        onError(com.zenrenix.taxophone.R.string.auction_request_error);
        if (throwable != null) {
            ErrorLogger.getInstance().logThrowable(throwable);
        }
        startTickTimer();
    }

    private void logOnCallEvent() {
        Analytics.getInstance().logEventWithParams("on_call", new Bundle());
    }

    /**
     * The flag is set before the dialog is shown, so repeated calls while it is up do nothing. It
     * cannot be cancelled by outside touch, and both the button and cancel paths call
     * updateSheetState.
     */
    private void showDeclinedDialog() {
        if (declineDialogShown) {
            return;
        }
        declineDialogShown = true;
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.dialog_alert_title)
                .setMessage(com.zenrenix.taxophone.R.string.order_state_crew_declined)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, this::updateSheetState)
                .setCancelable(false)
                .setOnCancelListener(this::updateSheetState)
                .show(DECLINED_DIALOG_TAG);
    }

    /**
     * The choice is worked out only while it is UNKNOWN and then cached. Later calls reuse it, but
     * each call still updates the layout constraints when it is UNAVAILABLE.
     */
    private void resolveCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            CrewRepository crewRepository = CrewRepository.getInstance();
            crewsChoice = canShowAvailableCrews() && crewRepository.isAvailable() ?
                    CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            updateLayoutConstraints();
        }
    }

    /**
     * Static forwarder that lets code outside this instance reach the private handler.
     */
    public static void dispatchStateUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.handleStateUpdateError(error);
    }

    /**
     * awaitingCrews stays true until onCrewsUpdated, the creation's answer or a "new" order state clears it.
     */
    private void resumeCrewSearch() {
        awaitingCrews = true;

        if (auctionActive) {
            Analytics.getInstance().logNetworkError();
            logCrewOnMap();
            auctionActive = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
        if (crewListView != null) {
            boolean autoSearchEnabled = OrderFacade.getInstance().isAutoSearchEnabled();
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0L;
            if (orderId != 0L) {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null
                        && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {
                    crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                }
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                // An existing order, meaning one with a nonzero id, only restarts the crew search.
                // Without one, the order is submitted for creation instead.
                startCrewSearch();
                showDepartureAddressMarkers();
            } else {
                pushState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewListView.updateForRejectedState(hasStateChanged(), autoSearchEnabled);
                if (OrderFacade.getInstance().getUncreatedOrder() != null) {
                    OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                submitOrderForCreating();
                showDepartureAddressMarkers();
            }
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void initAnimationHelper() {
        animationHelper = new DragTouchHandler(this);
    }

    /**
     * Back leaves for the current orders list only while the chat view is not visible. The dialog
     * listener is cleared before finishing.
     */
    private void onChatBackClicked(View view) {
        if ((chatView != null) && (chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)) {
            clearDialogListener();
            CurrentOrdersActivity.start(this, getListType());
            finish();
        }
    }

    private void hideLoading() {
        setLoadingVisible(false);
    }

    private void onArrivingToDeparture() {
        pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateOrderState();
    }

    private static boolean isCancelError(SelectCrewActivity activity, Throwable throwable) {
        return activity.handleCancelError(throwable);
    }

    private void logCrewAssignedEvent() {
        Analytics.getInstance().logEventWithParams("on_status_crew_assigned", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, null)
                .setCancelable(true).show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    // Sets the map's bottom padding once the containers have been measured.
    private void setupLayoutListeners() {
        // The flag is set before the early returns, so it is raised even when no listeners are
        // attached.
        needsCrewRefresh = true;

        if (mapView == null) {
            return;
        }

        // All four views are needed. If any is missing, no padding listener is registered at all.
        if (interceptLayout == null || contentContainer == null
                || crewListView == null || orderContentView == null) {
            return;
        }

        ViewTreeObserver vto = interceptLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each listener removes itself first, so it runs once per registration rather
                    // than on every layout pass.
                    getInterceptLayout(SelectCrewActivity.this)
                            .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                        setCrewListHeight(SelectCrewActivity.this,
                                getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight());
                    } else {
                        // A zero height means the view has not been laid out yet. measure(0, 0)
                        // uses UNSPECIFIED specs, which gives the view's natural height instead.
                        getInterceptLayout(SelectCrewActivity.this).measure(0, 0);
                        setCrewListHeight(SelectCrewActivity.this,
                                getInterceptLayout(SelectCrewActivity.this).getMeasuredHeight());
                    }

                    // Padding is applied only once the crew height and counter are positive, the
                    // map exists and is ready. Otherwise the padding is left as it was.
                    if ((getCrewHeight(SelectCrewActivity.this) > 0) &&
                            (getCrewCounter(SelectCrewActivity.this) > 0) &&
                            (getMapView(SelectCrewActivity.this) != null) &&
                            (isNhReady(SelectCrewActivity.this))) {

                        getMapView(SelectCrewActivity.this).setBottomPadding(
                                getCrewRequestDelay(SelectCrewActivity.this));
                    }
                }
            });
        }

        ViewTreeObserver contentObserver = contentContainer.getViewTreeObserver();
        if (contentObserver.isAlive()) {
            contentObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getContainerView(SelectCrewActivity.this)
                            .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Unlike the listener above, a zero height here is not remeasured, so the
                    // padding is simply skipped on that pass.
                    if (getContainerView(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                        setMapPaddingBottom(SelectCrewActivity.this,
                                getContainerView(SelectCrewActivity.this).getMeasuredHeight());
                        if ((getCrewHeight(SelectCrewActivity.this) > 0) &&
                                (getCrewCounter(SelectCrewActivity.this) > 0) &&
                                (getMapView(SelectCrewActivity.this) != null) &&
                                (isNhReady(SelectCrewActivity.this))) {

                            getMapView(SelectCrewActivity.this).setBottomPadding(
                                    getCrewRequestDelay(SelectCrewActivity.this));
                        }
                    }
                }
            });
        }
    }

    /**
     * Nothing happens unless both the intercept layout and the container animator exist.
     */
    private void showOrderView(boolean visible) {
        if (interceptLayout == null || animationHelper2 == null) {
            return;
        }

        if (!visible && secondaryPanel != null) {
            secondaryPanel.hide();
        }

        // An expanded auction view takes the container ahead of the order content. Auto-zoom is
        // turned off before it is shown.
        if (auctionView != null && auctionView.isExpanded()) {
            disableAutoZoom();
            showInContainer(interceptLayout, auctionView);
            logAuctionDriverListOpen();
        } else if (orderContentView != null) {
            showInContainer(interceptLayout, orderContentView);
        }

        // Auto-search state is applied only while no crew is assigned.
        if (!hasAssignedCrew()) {
            applyAutoSearchState();
        }

        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        if (secondaryPanel != null) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();
        canSwipeUp = false;
        // Three exclusive outcomes follow. If visible, the cancel listener runs. If an expand is
        // pending, the expanded layout is applied. Otherwise the compact status layout is shown.
        if (visible) {
            AccelerationView.Callback cancelListener = createCancelListener();
            if (cancelListener != null) {
                cancelListener.onDone();
            }
        }
        else if (expandPending) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
                ViewLayoutUtils.setViewHeight(interceptLayout, computeBottomOffset());
                // Only an existing order owned by the current user gets the animated crew pager.
                // New or foreign orders fall back to the detail view.
                if (!OrderFacade.getInstance().isNewOrder() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewPagerAnimated();
                }
                else {
                    boolean bottomAnchor = (animationHelper2 != null && animationHelper2.getAnchor() == ContainerDragAnimator.Anchor2.BOTTOM);
                    // Detail editing is enabled only when the container is anchored at the bottom.
                    if (bottomAnchor) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.resetAllViews(bottomAnchor);
                    onOrderViewExpanded();
                }
                orderContentView.refreshOrderAndRequirements();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0f);
            }
            // The pending expand is consumed here, so it applies to one call only.
            expandPending = false;
        }
        else if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
            orderContentView.setVisibility(View.VISIBLE);
            orderContentView.setAlpha(1.0f);
            // The status layout sizes the content to wrap its content, while the expanded layout
            // sizes the container to the bottom offset.
            ViewLayoutUtils.setWrapContentHeight(orderContentView);
            orderContentView.refreshOrderAndRequirements();
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * The callback is scheduled even when the wait dialog is not allowed to appear.
     */
    private void requestDispatcherCall() {
        if (isCallBackDialogAllowed()) {
            showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createPhoneCallBackListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    private void onCrewsUpdated(Boolean available) {
        // The pending request is cancelled before the flags change, so a late reply does not
        // override this update.
        cancelPendingRequest();
        toggleLocationTracking();
        awaitingCrews = false;
        // An expanded container is reset to detail editing only while a search is running.
        if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED &&
                isSearching()) {
            orderContentView.setDetailEdit();
            orderContentView.resetAllViews(false);
        }
        if (isSearching()) {
            // new Handler() binds to the calling thread's looper, so hideLoading runs on that
            // thread one second later.
            new Handler().postDelayed(this::hideLoading, CREW_ORDER_PING_DELAY);
        }
    }

    private void resetCrewState() {
        stopOrderUpdates();
        clearCrewMarkers();
        showNewOrderState();
    }

    private Publisher createTimedRequest(Flowable request) {
        return request.filter(error -> handleTimedRequestError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onRequestComplete(boolean success) {
        if (!success) {
            // A failure goes through the generic auction error path with no throwable to log.
            handleAuctionError(null);
        }
        startTickTimer();
    }

    private void logCrewAtPlaceEvent() {
        Analytics.getInstance().logEventWithParams("on_status_crew_at_place", new Bundle());
    }

    private void showCreateOrderError() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(com.zenrenix.taxophone.R.string.available_crews_status_create_order_error_title)
                .setMessage(com.zenrenix.taxophone.R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(com.zenrenix.taxophone.R.string.app_ok, this::closeAfterOrderError)
                .setOnCancelListener(this::closeAfterOrderError)
                .setCancelable(true).show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Order of the switch: the one-shot view reset runs first, even when the order or its state is
     * null. In that null case nothing else changes.
     */
    private void onOrderStateChanged(CreatedOrder order) {
        if (resetViewsOnUpdate) {
            resetViewsOnUpdate = false;
            if (accelerationView != null) {
                accelerationView.restoreState();
            }
            if (crewListView != null) {
                crewListView.resetState();
            }
        }
        if (order != null && order.getState() != null) {
            String state = order.getState();
            switch (state) {
                case "moving_to_source_address":
                    pushState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                    updateOrderState();
                    break;
                case "aborted":
                    // Aborted, finished, calc_completed and pay_type_defined are pushed only on
                    // entry, so repeated updates with the same state do not rerun
                    // updateOrderState. The other states are pushed again on every update.
                    if (!currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                        pushState(CrewState.ORDER_ABORTED);
                        updateOrderState();
                    }
                    break;
                case "finished":
                    if (!currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                        pushState(CrewState.TRIP_COMPLETED);
                        updateOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                        pushState(CrewState.ORDER_CALCULATION_COMPLETED);
                        updateOrderState();
                    }
                    break;
                case "crew_assigned":
                    pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    updateOrderState();
                    // An assigned crew makes any still-open declined dialog irrelevant, so it is
                    // closed by the shared tag.
                    DialogUtils.dismissByTag(getSupportFragmentManager(), DECLINED_DIALOG_TAG);
                    break;
                case "crew_at_place":
                    pushState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    updateOrderState();
                    break;
                case "in_queue":
                    pushState(CrewState.IN_QUEUE);
                    updateOrderState();
                    break;
                case "new":
                    pushState(CrewState.NEW);
                    awaitingCrews = false;
                    updateOrderState();
                    break;
                case "client_inside":
                    pushState(CrewState.CREW_IS_ON_THE_WAY);
                    updateOrderState();
                    break;
                case "waiting_confirm":
                    // Only the order owner sees the crew as available. Other users stay in NEW.
                    if (isCurrentUserOrderOwner()) {
                        pushState(CrewState.CREW_AVAILABLE);
                    } else {
                        pushState(CrewState.NEW);
                    }
                    updateOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                        pushState(CrewState.PAY_TYPE_DEFINED);
                        updateOrderState();
                    }
                    break;
                case "waiting_hold":
                    pushState(CrewState.ORDER_STATE_WAITING_HOLD);
                    updateOrderState();
                    break;
                case "driver_refused":
                    driverConfirmed = false;
                    // A refusal clears the driver confirmation. Only the owner sees
                    // CREW_UNAVAILABLE.
                    if (isCurrentUserOrderOwner()) {
                        pushState(CrewState.CREW_UNAVAILABLE);
                    } else {
                        pushState(CrewState.NEW);
                    }
                    updateOrderState();
                    break;
                // Unrecognised states leave the crew state unchanged, but the current state is
                // still logged.
                default:
                    break;
            }
            ErrorLogger.getInstance().logDebug(getClass(), currentCrewState.name());
        }
    }

    public static SingleSource requestDeviceCrew(SelectCrewActivity activity, DeviceInfo info) {
        return activity.onDeviceInfoReady(info);
    }

    public static void confirmPayment(SelectCrewActivity activity, CardPayment payment) {
        activity.handlePaymentConfirmation(payment);
    }

    /**
     * Collapsing hands touch back to the map and hides the bottom fragment. Swiping up is disabled
     * until it is re-enabled elsewhere.
     */
    private void collapseOrderView() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
            orderContentView.updateCrewUiAfterSelect();
        }
        canSwipeUp = false;
        if (bottomFragment != null) {
            bottomFragment.setVisible(false);
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
        showContainers();
        if (crewListView != null) {
            crewListView.hideFlap();
        }
    }

    /**
     * The subscription is added to the composite, so it is released together with the other
     * disposables. Errors are only logged and do not reach the UI.
     */
    private void subscribeAvailability() {
        Observable states = PushMessageHandler.getInstance().getStateSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer onNext = value -> onAvailabilityChanged(this, (Boolean) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = states.subscribe(onNext, error -> logger.logThrowable((Throwable) error));
        disposables.add(subscription);
    }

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
            .setOnDismissListener(this::exitActivity)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag());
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
      showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createPhoneCallBackListener());
    }
    // The call-back is scheduled even when the activity is not resumed and no wait dialog is
    // shown.
    scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
  }

  private void refreshViews() {
    refreshMapMarkers();
    refreshBottomPanel();
  }

  private void refreshOrderContent2() {
    orderContentView.refresh();
  }

  private void handleError3(Throwable throwable) {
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
      NewsActivity.start(this, true, -1, -1, false);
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

  private void expandOrderContent4() {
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
      // retries. A null, empty or non-numeric message falls through to isHandledError, and an
      // unhandled error is retried.
      try {
        return Integer.parseInt(throwable.getMessage()) != 104;
      } catch (NumberFormatException e) {
        // not a code
      }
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
      hideWaitingView();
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
                  SelectCrewActivity.this.resetOrderState();
                  if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                  }
                  MainActivity.start(SelectCrewActivity.this);
                  SelectCrewActivity.this.finish();
                }

                @Override
                public void onAction() {
                  // The retry turns the attribute check off before resending the same cached
                  // order.
                  OrderFacade.getInstance().setAttrCheckEnabled(false);
                  SelectCrewActivity.retryWithOrderCache(SelectCrewActivity.this, orderCache);
                }

                @Override
                public void showError(int action) {
                  SelectCrewActivity.this.onError(action);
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
    (secondaryPanel = new SecondaryPanelView(this)).setViewCloseListener(this);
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
  private Publisher requestOrderStateWithRetry(OrderFacade orderFacade, Long tick) {
    return orderFacade.requestOrderState(false, false)
            .retry(error -> shouldRetryOrderRequest(error))
            .subscribeOn(Schedulers.io());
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

    private void updateCrewOverlay() {
        overlayViews(contentContainer, crewListView);
    }

    /**
     * Completes the expand started in animateExpandOrder. Map interaction is switched off there,
     * and this is where it comes back on; if this does not run after an expand, the map stays
     * unresponsive. The map is re-enabled even when orderContentView is null.
     */
    private void expandOrderContent2() {
        containerExpanded = true;

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);

            orderContentView.showCrewPagerAnimated();
            orderContentView.resetAllViews(true);

            orderContentView.refreshOrderAndRequirements();
        }

        // Cleared here, so the animating flag stays set until the expand has finished.
        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    private void logOrderEditOpen() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_order_edit_open", new Bundle());
    }

    /**
     * Only the order owner gets hold notices, and only while an order with a known state exists.
     * Each branch fires at most once: the failed snackbar is guarded by actionLocked, the confirm
     * dialog by isCallBackRequested, and the success snackbar by the facade's shown flag. The
     * failed and success notices are held back while the acceleration hint is showing; the confirm
     * dialog is not.
     */
    private void checkAutoPaymentHold() {
        if (!isCurrentUserOrderOwner()) return;

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder  currentOrder = orderFacade.getCreatedOrder();
        if (currentOrder == null || currentOrder.getState() == null) return;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (!accelerationHintShown && paymentOptions.autoPaymentHoldStateIsFailed()) {
            if (actionLocked) return;
            if (currentOrder.isStateCancelled() || currentOrder.isOrderEnds()) return;

            // Set before showing so a repeat call during the same failed state returns at the
            // guard above.
            actionLocked = true;
            showPaymentTypeChangedSnackbar();
        } else if (paymentOptions.autoPaymentHoldStateIsWaitingConfirm()) {
            if (isCallBackRequested) return;
            if (currentOrder.isStateCancelled() || currentOrder.isOrderEnds()) return;

            // Set before the dialog opens so further status checks do not stack more dialogs.
            isCallBackRequested = true;
            showHoldConfirmWaitDialog();
        } else if (!accelerationHintShown && paymentOptions.autoPaymentHoldStateIsSuccess()
                   && !(currentOrder.isStateCancelled() || orderFacade.isHoldSuccessShown())) {
            // Marked before showing, so a failure inside the snackbar code still counts as shown
            // and is not retried on every check.
            orderFacade.markHoldSuccessShown();
            showHoldSuccessSnackbar();
        }
    }

    private void closeCurrentOrder() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            orderFacade.closeOrder(createdOrder.getOrderId());
        }
    }

    private void handleOrderCost(double cost) {
        // A positive cost opens the cancel panel. Zero or a negative cost opens the result panel
        // when that feature is enabled, or the plain cancel dialog otherwise.
        if (cost > 0.0) {

            showCancelOrderPanel(getCancellationState());

        } else if (AnalyticsStore.getInstance().isCancelResultEnabled())  {

            showCancelResultPanel(getCancellationState());

        } else {

            showCancelOrderDialog(getCancellationState());
        }
    }

    private void warnIfReferralActive() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    private void animateExpandCrew(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        showOverlayView();

        // Each animate method builds a preparation queue and a main queue, then passes them to run
        // main first, preparation second. Keep this argument order the same in all of them.
        Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, null);

        Queue animation2 = complexAnimator.
                createQueue(animationOrder, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                        this::showOrderInfo, this::hideCrewAnimation);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    private void animateCancelExpand(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (null != interceptLayout) {
            interceptLayout.setAlpha(1f);
        }

        whitenBottomPanels();
        if (null != secondaryPanel) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        // Recorded before the queues start. It is true only when order content is visible and
        // reports that it can expand.
        expandPending = orderContentView != null && orderContentView.getVisibility() == View.VISIBLE
                && orderContentView.canExpand();

        showOverlayView();

        Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, this::showTransparentBackground);

        Queue animation2 = complexAnimator.
                createQueue(animationOrder, ComplexAnimatorController.Animation.CANCEL_EXPAND, this::showChatView3, this::hideOrderContent);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    /**
     * Returns without invoking the callback when either view is missing or content is already
     * expanded, so callers must not rely on the callback to clear their own state.
     */
    private void animateExpandOrder(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
       if (orderContentView == null || mapLayer == null) {
           return;
       }
       if (orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {
           return;
       }

       // Disabled for the length of the animation; expandOrderContent2 re-enables it.
       mapLayer.setMapUserInteractionEnabled(false);

       showOverlayView();


       Queue animation1 = complexAnimator.buildPreparationQueue(animationOrder, true, null);
       Queue animation2 = complexAnimator.createQueue(animationOrder, ComplexAnimatorController.Animation.EXPAND);
       animationQueueRunner.run(animation2, animation1, callback);
    }

    private void showOrderInfo() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1f);
        }
    }

    /**
     * Like the order expand, both early returns skip the callback.
     */
    private void animateExpandBottomBlock(AnimationOrder animationOrder, AnimationSequence.AnimationCallback callback) {
        if (contentContainer == null) return;  // exit when the container is missing
        if (contentContainer.getVisibility() == View.VISIBLE) return;   // skip when the container is already shown

        // This expand has no preparation step, but run still needs a queue in that slot.
        Queue animation1 = complexAnimator.buildEmptyQueue();

        Queue animation2 = complexAnimator.
                createQueue(animationOrder, ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, this::clearCrewContainer, this::updateCrewOverlay);

        animationQueueRunner.run(animation2, animation1, callback);
    }

    private void clearCrewContainer() {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Alpha is reset to 1 along with hiding, so the next time these views are shown they start
     * opaque rather than at the faded value left by the animation.
     */
    private void hideCrewAnimation() {
        if (null != orderContentView) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }
        if (null != contentContainer) {
            contentContainer.setVisibility(View.GONE);
        }
        if (null != crewListView) {
            crewListView.setAlpha(1f);
        }
    }

    /**
     * Opens a dialog for the road event attached to the animation session.
     */
    private void showRoadEvent(MapMarker session) {
        if (session == null) return;
        // -1 means the session carries no road event.
        if (session.getRoadEventId() == -1L) return;

        final List<RoadEvent> roadEvents = DebugSettings.getInstance().getRoadEvents();
        if (roadEvents.isEmpty()) return;

        // There is no break, so every event with a matching id opens its own dialog.
        for (RoadEvent current : roadEvents) {
            if (current != null && current.getId() == session.getRoadEventId()) {
                RoadEventDialog d = new RoadEventDialog();
                d.setRoadEvent(current);
                d.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logScreenNavigation() {
        Analytics analytics = Analytics.getInstance();
        analytics.setCurrentScreen(this, ScreenKeys.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * The static helpers below take the activity as their first argument and only forward to the
     * matching instance method.
     */
    private static boolean hasOrderError(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    public static void deliverOrderCreatingResponse(SelectCrewActivity activity, OrderForCreatingResponse orderCreatingResponse) {
        activity.onOrderCreated2(orderCreatingResponse);
    }

    public static void deliverAgreement(SelectCrewActivity activity, Bitmap bitmap) {
        activity.onAgreementLoaded(bitmap);
    }

    public static void deliverOrderComment(SelectCrewActivity activity, String comment) {
        activity.showOrderComment(comment);
    }

    public static void deliverOrderError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderError(error);
    }

    public static void deliverAuctionFinished(SelectCrewActivity activity, boolean accepted) {
        activity.onAuctionResult(accepted);
    }

    public static void deliverCrewAvailability(SelectCrewActivity activity, Boolean available) {
        activity.handleCrewAvailability(available);
    }

    public static boolean checkCrewAvailable(SelectCrewActivity activity, OrderPreliminaryInfo orderPreliminaryInfo) {
        return activity.isCrewAvailable(orderPreliminaryInfo);
    }

    private static SingleSource findPaymentTransaction(String orderId, GpayTransaction transaction) {
        return PaymentManager.getInstance().createDeviceInfoSingle(orderId);
    }

    private void logPenaltyDialogShow() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_penalty_dialog_show", new Bundle());
    }

    private void setupOverlayTouch() {
        View n = overlayView;
        if (n != null) {
            n.setOnTouchListener(this::handleBackTouch);
        }
    }

    private void initImageViews() {
        fullImageView =   findViewById(R.id.select_crew_image);
        assignedCrewFrame = findViewById(R.id.select_crew_image_container);
        assignedCrewIcon = findViewById(R.id.select_crew_image_close);
        assignedCrewProgress = findViewById(R.id.select_crew_image_progress);

        if (assignedCrewIcon != null) {
            assignedCrewIcon.setOnClickListener(this::onCloseClick);
        }

        if (orderContentView != null) {
            orderContentView.setImagesClickHandler(this);
        }
    }

    private void setupBottomSheetTouch() {
        if (mainContainer != null) {
           mainContainer.setOnTouchListener(this::handleMapTouch);
        }
    }

    private void setupTouchListeners() {
        if (null != mainMenuView) {
            mainMenuView.setOnTouchListener(this::handleMenuTouch);
        }

        if (null != mainMenuView) {
            mainMenuView.getEditView().setOnTouchListener(this::handleChatTouch);
        }

        if (null != mainMenuView) {
            mainMenuView.getDraggableView().setOnTouchListener(this::handleOrderTouch);
        }
    }

    private void logCrewOnMap() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_crew_select_on_map",new Bundle());
    }

    /**
     * Both buttons cancel any pending operation first, so a stale request cannot complete after
     * the user has decided.
     */
    private void showOrderCostChangedDialog() {
        final OrderCostChangedDialog d = new OrderCostChangedDialog(
                getPreliminaryCost(),
                new OrderCostChangedDialog.OrderCostChangedListener() {
                    @Override
                    public void onCancelled() {
                        if (pendingOperation != null) {
                            pendingOperation.cancel();
                            pendingOperation = null;
                        }
                        leaveOrderFlow();
                    }

                    @Override
                    public void onConfirmed() {
                        if (pendingOperation != null) {
                            pendingOperation.cancel();
                            pendingOperation = null;
                        }
                        // The cost the user just accepted is recorded and the confirmation flag
                        // set before the order is submitted again.
                        previousCost = getPreliminaryCost();
                        OrderFacade.getInstance().setCostChangeConfirmed(true);
                        submitOrderForCreating();
                    }
                }
        );
        // Back press and outside touches cannot close this dialog; the user has to pick one of the
        // two buttons.
        d.setCancelable(false);
        d.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        registerDialog(d, this::leaveOrderFlow);
    }

    /**
     * Picks the placeholder for the current mode. A restored order is checked in this order: an
     * assigned crew wins over a prior order, and a prior order wins over a new one. Any other
     * state, or any other mode, leaves the placeholder as it was.
     */
    private void updatePlaceholders() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        final CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        if (orderContentView == null) return;

        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (createdOrder == null) return;

            if (createdOrder.getAssignedCrew() != null) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.ORDER_STATE);
            } else if (createdOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else if (createdOrder.getState() != null && createdOrder.getState().equals("new")) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            if (uncreatedOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreatedOrder.isPrior()) {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    private Publisher createTimedObservable(Flowable observable) {
        return observable
                .filter(th -> shouldRetryError(this, (Throwable) th))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.hidePin(false);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * An unauthorized error is handled and still logged. awaitingCrews is cleared for every error
     * type, so the screen stops waiting for crews either way.
     */
    private void handleOrderError5(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
        }

        ErrorLogger.getInstance().log(throwable);
        awaitingCrews = false;
    }

    private void restoreCrewListAfterMessage() {
        if (crewListView != null) {
            crewListView.setCancelEnabled(true);
        }
    }

    /**
     * Needs all four views. If content is not collapsed and the auction is closed, content
     * collapses unless interaction is locked. If the auction is open and content is not maximized,
     * the crew list is prepared and content is maximized. settlePending is cleared in every case,
     * even when nothing ran.
     */
    private void settleAnimatingState() {
        if (orderContentView != null && auctionView != null && overlayView != null && crewListView != null) {
            if (orderContentView.getAnimatingState() != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED
                    && !auctionView.isExpanded()) {
                if (!isPanelLocked()) {
                    collapseOrderContent(this::onCollapseFinished);
                }
            } else if (auctionView != null && orderContentView != null && auctionView.isExpanded()
                    && orderContentView.getAnimatingState() != null
                    && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
                crewListView.prepareForMaximize();
                animateMaximize(createTouchState(null), this::onMaximizeFinished);
            }
        }
        settlePending = false;
    }

    private void onOrderUpdated(OrderFacade orderFacade, CreatedOrder order) {
        if (crewListView != null) {
            crewListView.setWaitForUpdateComplete(false);
        }

        // The suggested crew is shown only on the update where the facade first reports one.
        if (!hasSuggestedCrew && orderFacade.hasSuggestedCrew()) {
            hasSuggestedCrew = orderFacade.hasSuggestedCrew();
            clearCrewContainer2();
            showSuggestedCrew();
        } else if (hasSuggestedCrew && order.getSuggestedCrew() == null) {
            orderFacade.clearSuggestedCrew();
        } else {
            hasSuggestedCrew = orderFacade.hasSuggestedCrew();
        }

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            onOrderStateChanged(createdOrder);
        }

        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            accelerationView.refresh();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            // One-shot request: the flag is cleared before the refresh, so one request gives
            // exactly one refresh.
            if (needsContentRefresh) {
                needsContentRefresh = false;
                orderContentView.refreshContent();
            }

            orderContentView.update();

            if (orderContentView.isLoading()) {
                orderContentView.setLoading(false);
            }
        }

        if (auctionView != null && auctionView.isExpanded()) {
            auctionView.update();
        }

        // The counter shows both kinds of orders added together, e.g. 2 regular and 1 sp order
        // show as 3.
        final int ordersUnsorted = order.getOrdersCount() + order.getSpOrdersCount();
        updateOrdersCounter(ordersUnsorted);

        if (PollsRepository.getInstance().isPollsLoading()) {
            showPolls();
        }

        // The loading indicator is hidden only after all views above have been updated.
        setLoadingVisible(false);

    }

    private void showHoldSuccessSnackbar() {
        // Any earlier snackbar is dismissed first, so only one is on screen at a time.
        dismissSnackbar();

        if (isCurrentUserOrderOwner()) {
            snackbar2 = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
            snackbar2.setAction(R.string.app_error_dialog_btn, this::onDismissError);

            View snackbarView = snackbar2.getView();
            TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            // Raised to 7 lines so a long hold message is not cut off at the default line limit.
            textView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));

            // Custom themes use the toolbar title colour for the text; all other themes use white.
            final boolean isDiffuse = ThemeUtils.isCustomTheme();
            final int colorId = isDiffuse ? R.color.toolbar_title_text_color
                                          : R.color.white;
            textView.setTextColor(ContextCompat.getColor(this, colorId));

            snackbar2.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            // The cast assumes the snackbar's parent is a FrameLayout. Snackbar.make prefers a
            // CoordinatorLayout when one is in the hierarchy, and its layout params would make
            // this cast throw.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(layoutParams);
            snackbar2.show();
        }
    }

    private void onCancelOrderMessage(String message) {
        // An empty or null message falls back to the generic cannot-cancel error.
        if (!TextUtils.isEmpty(message)) {
            showOrderMessage(message);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (crewListView != null) {
            // The cancel control is re-enabled 500 ms later, on the view's thread, after the
            // message is shown.
            crewListView.postDelayed(this::restoreCrewListAfterMessage, 500L);
        }
    }

    private void onCancelOrderError(Throwable throwable) {
        // For an unauthorized error no error is shown or logged, and the cancel control is not
        // re-enabled here.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            ErrorLogger.getInstance().log(throwable);
            if (crewListView != null) {
                crewListView.postDelayed(this::restoreCrewListAfterError, 500L);
            }
        }
    }

    private void restoreCrewListAfterError() {
        if (crewListView != null) {
            crewListView.setCancelEnabled(true);
        }
    }

    private void logSelectCrewOpen() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams("on_select_crew_screen_open",new Bundle());
    }

    private void subscribeToCrew() {
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = CrewRepository.getInstance().observeAvailableCrews().map(crews -> !crews.isEmpty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> handleCrewAvailability(value),
                        error -> errorLogger.log(error));
        // Kept in disposables together with the screen's other subscriptions; subscription errors
        // are only logged.
        disposables.add(disposable);
    }

    private SingleSource onDeviceInfoReady(DeviceInfo info) {
        return createPaymentRequest();
    }

    private void checkPreliminaryCost2(OrderPreliminaryInfo result)
        throws PreliminaryCostChecker.CostDifferenceException  {
        final double costDifference = getCostDifference();
        // Only a rise in cost throws; no change or a drop lets the order proceed.
        final boolean costChanged =  (costDifference > 0.0);
        if (costChanged) {
            throw new PreliminaryCostChecker.CostDifferenceException();
        }
    }

    private boolean isCrewAvailable(OrderPreliminaryInfo result) {
        return isCostCheckRequired();
    }

    private Publisher loadCrewForOrder(CreatedOrder order) {
        return   loadOrderPreliminary()
                   .retryWhen(preliminaryInfo -> loadCrewPublisher(this, (Flowable) preliminaryInfo))
                   .subscribeOn(Schedulers.io());
    }

    /**
     * isAutoSearchActive works as a once-only guard: the queue snackbar is shown only while it is
     * false and the order is not in the queue, and this method then sets it. This method never
     * clears it.
     */
    private void showOrderInQueueDialog() {
        if (alertTitleView != null && titleView != null && alertButton != null) {
            if (!isSelectionPending) {
                if (!isAutoSearchActive && !OrderFacade.getInstance().isOrderInQueue()) {
                    alertTitleView.setText(R.string.dialog_alert_title);
                    titleView.setText(R.string.order_in_queue_snackbar_msg);
                    alertButton.setText(R.string.app_error_dialog_btn);
                    alertButton.setOnClickListener(SelectCrewActivity.this::onShowMapClick);
                    alertButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
                    if (!isAutoSearchActive) {
                        isAutoSearchActive = true;
                        PinViewAnimations.setVisibleAnimated(alertContainer, true, null);
                        PinViewAnimations.setVisibleAnimated(alertTitleView, true, null);
                        PinViewAnimations.setVisibleAnimated(titleView, true, null);
                        PinViewAnimations.setVisibleAnimated(alertButton, true, null);
                        OrderFacade.getInstance().startRefreshing();
                    }
                }
            }
        }
    }

    /**
     * Static forwarders to instance methods; activity must be non-null.
     */
    public static void onCrewListLoadedCallback(SelectCrewActivity activity, List crews) {
        activity.onCrewListLoaded(crews);
    }

    public static void onAgreementErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onAgreementLoadError(error);
    }

    private void attachMapTouchListener() {

        if (interceptLayout != null) {
            interceptLayout.setOnTouchListener(this::handleCrewTouch);
        }
    }

    /**
     * orderMode must be non-null, since equals is called on it. For a mode not listed here the
     * overlay is hidden but the activity stays open.
     */
    private void closeByFlowMode() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // When restoring, the active order is dropped and MainActivity is launched before
            // finishing, so the user returns to the main screen instead of whatever was below. If
            // buses are selected, offline mode is switched off and the crew types are re-applied
            // first.
            OrderFacade.getInstance().setActiveOrder(null);
            clearDialogListener();
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
    }

    /**
     * getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid scaling it
     * a second time. The int cast drops any fractional pixel.
     */
    private void bindFundsFillingViews() {
        crewProgressView = findViewById(R.id.solrevio_shadow);
        crewProgressView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
        progressBar = findViewById(R.id.solrevio_transfer_progress);
        crewStatusText = findViewById(R.id.solrevio_transfer_progress_msg);
        crewStatusText.setText(R.string.auction_wait_msg);

        int textSize = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        crewStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    /**
     * Alpha is forced to 1 so the overlay is fully opaque whatever alpha it had before.
     */
    private void showTransparentBackground() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        if (overlayView != null) {
            overlayView.setAlpha(1f);
        }
    }

    private static SingleSource getPreliminaryCostObservable(OrderFacade orderFacade, OrderPreliminaryInfo orderPreliminaryInfo) {
        return orderFacade.sendOrderForCreating().subscribeOn(Schedulers.io());
    }

    /**
     * The black background is made visible at alpha 0, so it is present in the layout without
     * being seen. Unlike the other views here, auctionView is not null-checked and must already
     * exist. Intercepting is turned off so touches reach the crew list.
     */
    private void showCrewList() {
        auctionView.getBlackBackground().setAlpha(0);
        auctionView.getBlackBackground().setVisibility(View.VISIBLE);
        addViewToGroup(interceptLayout, mainMenuView);
        if (crewListView != null) {
            crewListView.showFlap();
        }
        if (footerButton != null) {
            footerButton.setVisibility(View.VISIBLE);
        }
        if (interceptLayout != null) {
            interceptLayout.setInterceptable(false);
        }
    }

    private static SingleSource getCostObservable(TimeProvider timeProvider, OrderPreliminaryInfo orderPreliminaryInfo) {
        return timeProvider.getTimeSingle();
    }

    /**
     * The order of steps matters. Pending requests are cancelled before anything is refreshed. The
     * second currentCrewState comparison runs after pushState, so it sees whatever state pushState
     * left. currentCrewState must be non-null or the equals calls throw.
     */
    private void refreshState() {
        cancelPendingRequest();
        RequirementsManager.getInstance().refresh();

        // isCrewAssigned only ever goes from false to true here. Once set, the active order is not
        // consulted again.
        if (!isCrewAssigned) {
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            if (order != null) {
                isCrewAssigned = order.isCrewAssigned();
                if (isCrewAssigned && orderContentView != null) {
                    orderContentView.markCrewRefreshPending();
                }
            }
        }

        if (!currentCrewState.equals(previousCrewState)) {
            requestCrewsUpdate();
        }

        if (crewListView != null) {
            crewListView.updateButtonsForOrder();
        }
        refreshOrderInfo();
        // backPressed is a one-shot flag: the saved layout params are restored only on the first
        // refresh.
        if (!backPressed) {
            backPressed = true;
            restoreLayoutParams();
        }

        showOrderedCrewMarkers();
        // The MOVING_TO_SOURCE_ADDRESS state is pushed once, and only when the order does not flag
        // a required payment. If payment is required, a later refresh can still push it.
        if (!isCrewAssignedNotified && !OrderFacade.getInstance().isPaymentRequiredFlag()) {
            isCrewAssignedNotified = true;
            pushState(CrewState.MOVING_TO_SOURCE_ADDRESS);
            updateOrderState();
        }

        if (!currentCrewState.equals(previousCrewState)) {
            needsCrewRefresh = false;
            setupLayoutListeners();
        }

        if (OrderFacade.getInstance().isOrderInProgress()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
            }
        }
        auctionPending = false;

        if (!chatInitialized) {
            chatInitialized = true;
            logMovingToSourceEvent();
        }
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            setCrewPanelVisible(false);
        }

        if (orderContentView != null && secondaryPanel != null) {

            AnimatingContainerState animatingState = orderContentView.getAnimatingState();

            // The status animation runs only when nothing else occupies the sheet: no secondary
            // panel, chat or swipe pager visible, no detail or edit mode, and not already STATUS
            // or MAXIMIZED. A null chatView or auxiliaryView makes the condition false, so the
            // animation is skipped.
            if (animatingState != AnimatingContainerState.STATUS
                    && (secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && (auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE)
                    && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive() && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

                animateToStatus(createTouchState(null), () -> {

                    checkCrewAvailability();
                });

            }
        }
        stopAutoSearch();


    }

    private void sendShareTripEvent() {
        Analytics analytics = Analytics.getInstance();
        Bundle params = new Bundle();
        analytics.logEventWithParams("on_share_trip", params);
    }

    private void showUpdateOrderError() {
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.update_order_error_message).setNegativeButton(R.string.app_ok, null).setCancelable(false).show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * getHeight() is 0 before the first layout pass, so the height is read in a global-layout
     * callback. The listener removes itself on the first call, so the height is captured once.
     */
    private void observeLayoutHeight() {

        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = contentView.getHeight();
                setCurrentIndex(SelectCrewActivity.this, height);

                if (getOrderContentView(SelectCrewActivity.this) != null) {
                    getOrderContentView(SelectCrewActivity.this).setScreenHeight(getSelectedCrewIndex(SelectCrewActivity.this));
                }
            }
        });
    }

    /**
     * Prefers the crew type of the active order's group; a group id of 0 or less means none. If
     * that type has no requirements, or cannot be found, the result falls back to the currently
     * selected crew type. A non-empty requirements list counts as acceleration used.
     */
    private AccelerationDialog.AccelerationStatus getAccelerationState() {
        int crewGroupId;
        CrewType crewType = null;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && (crewGroupId = activeOrder.getCrewGroupId()) > 0) {
            crewType = CrewTypeRepository.getInstance().getCrewTypeById(crewGroupId);
        }

        if (crewType != null) {
            List requirementsFor = RequirementsManager.getInstance().getRequirementsFor(crewType);
            if (requirementsFor != null && !requirementsFor.isEmpty()) {
                return AccelerationDialog.AccelerationStatus.ACCELERATION_USED;
            }
        }
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List requirements = RequirementsManager.getInstance().getRequirementsFor(currentCrewType);
        return (requirements != null && !requirements.isEmpty()) ? AccelerationDialog.AccelerationStatus.ACCELERATION_USED : AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED;

    }

    private void initProgressListener() {

        gestureDetector = new SwipeGestureDetector(this) {
            @Override
            public void onGesture(SwipeGestureDetector.SwipeDirection gesture) {
                setSheetState(SelectCrewActivity.this, gesture);
            }
        };
    }

    private void showChatView3() {
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.VISIBLE);
            secondaryPanel.setAlpha(1f);
        }
    }

    private static boolean isErrorHandled(SelectCrewActivity activity, Throwable err) {
        return activity.checkErrorHandled(err);
    }

    /**
     * The crew list is told to wait for the update before it is switched out of the auction state.
     * The price from the slider is applied afterwards.
     */
    private void onFooterButtonClick(View v) {
        if (crewListView != null) {

            crewListView.setWaitForUpdateComplete(true);

            crewListView.updateForAuctionState(false);
        }
        updatePriceFromSlider();
        logAuctionMyPriceEdit();
    }

    private static void onTimeZoneUpdated(TaxophoneTimeZone zone) {

    }

    /**
     * Which cleanup runs depends on whether the payment options use a hold. With a hold, the
     * screen finishes after the orders check. Without one, the crew selection is reset and the
     * crew list is told the order was deleted. Both paths then notify listeners of the order
     * change and refresh requirements.
     */
    private void reloadOrderData() {
        hideTimerViews();

        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefresh();
        }

        // Local view state is cleared before the facade fields, and the current order id is stored
        // in between.
        clearOrderData();
        resetCrewViews();

        storeCurrentOrderId();

        OrderFacade.getInstance().clearDepartureAddress();
        OrderFacade.getInstance().clearDestinationAddress();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearPreliminaryInfo();
        OrderFacade.getInstance().clearDepartureWarning();
        OrderFacade.getInstance().clearPreliminaryCost();
        OrderFacade.getInstance().clearWarningText();
        OrderFacade.getInstance().clearSelectedCrewGroup();
        OrderFacade.getInstance().clearPaymentState();
        OrderFacade.getInstance().resetCrewSearch();

        notifyOrderIdChanged();

        if (PaymentManager.getInstance().getPaymentOptions().isHoldUsed()) {
            loadPaymentState();
            updateChatVisibility();

            cancelCrewAvailabilityCheck();
            finishAfterOrdersCheck();
        } else {
            loadPaymentState();
            resetCrewSelection();
            notifyOrderIdChanged();
            updateChatVisibility();
            Analytics.getInstance().logPermissionGranted();
            cancelCrewAvailabilityCheck();
            if (crewListView != null) {
                crewListView.onOrderDeleted();
            }
        }
        OrderFacade.getInstance().notifyOrderChanged();

        RequirementsManager.getInstance().refresh();
        stopAutoSearch();
    }

    /**
     * In ConstraintSet the constant 3 is TOP. Clearing the top constraints of both containers and
     * zeroing the top margin detaches them from anything above them. rootLayout must already be
     * bound when this runs.
     */
    private void updateLayoutConstraints() {

        if (mainContainer != null && interceptLayout != null && contentContainer != null) {
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(rootLayout);

            constraints.clear(R.id.select_crew_activity_main_container, 3);
            constraints.clear(R.id.draggable_container, 3);

            constraints.applyTo(rootLayout);

            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();
            margins.topMargin = 0;
            mainContainer.setLayoutParams(margins);

            mainContainer.requestLayout();
            interceptLayout.requestLayout();
            contentContainer.requestLayout();
            if (orderMode == OrderMode.RESTORING_EXISTING_ORDER && orderContentView != null) {
                orderContentView.updateOrderStateView();
            }
        }
    }

    /**
     * The message shows the minimal cost from AnalyticsStore. The dialog is not cancelable, so the
     * user must answer yes or no. Yes applies the given search state.
     */
    private void showCancelDialog(CrewState state) {
        double price = AnalyticsStore.getInstance().getMinimalCost();
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(MoneyFormatter.format(price)).setNegativeButton(R.string.app_no, this::onNegativeAnswer).setPositiveButton(R.string.app_yes, () -> applySearchState(state)).setCancelable(false).show(AlertDialogs.AlertDialogBuilder.generateTag());
        logPenaltyDialogShow();
    }

    public static void onOrderCreatedCallback(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleCreateOrderResult(response);
    }

    public static void onCreatedStateCallback(SelectCrewActivity activity, Boolean state) {
        activity.handleCreatedState(state);
    }

    /**
     * Returns false when there is no active order. Otherwise chat is allowed only in the states
     * listed by userCanUseChatStates.
     */
    private boolean isChatAvailable() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null && CreatedOrder.userCanUseChatStates().contains(order.getState());
    }

    /**
     * Sheet height is 40% of the screen, truncated. For example, a 2000 px screen gives 800 px and
     * a 1999 px screen gives 799 px.
     */
    private int calculateSheetHeight() {
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    /**
     * rootLayout and the containers are bound before resolveCrewsChoice runs. The main container
     * starts out intercepting touches; showCrewList switches this off. footerButton and pinView
     * are used without null checks, so these ids must exist in the layout.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        mainContainer = findViewById(R.id.draggable_container);
        rootContainer = findViewById(R.id.select_crew_activity_map_container);
        mapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptLayout = findViewById(R.id.select_crew_activity_main_container);
        interceptLayout.setInterceptable(true);

        contentContainer = findViewById(R.id.select_crew_activity_bottom_container);

        resolveCrewsChoice();
        pinView = findViewById(R.id.map_position_pin);
        pinView.setListener(this);
        centerPin = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        anchorView = findViewById(R.id.orders_button);
        counterTextView = findViewById(R.id.orders_count);

        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        bottomFragment = new BottomFragmentView(this);
        crewListView = new OrderStatusView(this);

        alertContainer = findViewById(R.id.penalty_background);

        alertTitleView = findViewById(R.id.penalty_header);
        titleView = findViewById(R.id.penalty_msg);

        alertButton = findViewById(R.id.penalty_action);

        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMessage = findViewById(R.id.combined_order_msg);
        combinedOrderAmount = findViewById(R.id.combined_order_amnt);

        currentLocationClickable = findViewById(R.id.current_location_button_clickable);
        cancelFrame = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);

    }

    /**
     * Alpha is reset to 1 while the view is hidden, so it shows fully opaque when made visible
     * again.
     */
    private void hideOrderContent() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }

        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }

        if (crewListView != null) {
            crewListView.setAlpha(1f);
        }
    }

    /**
     * Errors are passed to isRetryableCrewError as Throwable. The 3000 ms argument is 3 s.
     */
    private Publisher createTimeoutObservable(Flowable apiObservable) {
        return apiObservable.filter(error -> isRetryableCrewError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void setupFooter() {
        setupTouchListeners();
        // The int 1 is taken as alpha 1f, making the black background fully opaque.
        auctionView.getBlackBackground().setAlpha(1);
        if (footerButton != null) {
            footerButton.setOnClickListener(SelectCrewActivity.this::onFooterButtonClick);
        }
        initOrderControls();
    }

    /**
     * Dispatches by error type. Only an unauthorized error or a provider error gets its own
     * handling. Otherwise a message made only of digits is read as a numeric code, and code 104
     * reloads the payment state and resets the crew selection. A null or empty message skips
     * parsing. Every branch ends by logging the original throwable, so a non-numeric message is
     * logged twice: once as the parse failure and once as itself.
     */
    private void handleError2(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        } else if (throwable instanceof ProviderError) {
            showProviderError();
        } else if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            try {
                int code = Integer.parseInt(throwable.getMessage());
                if (code == 104) {
                    loadPaymentState();
                    resetCrewSelection();
                    notifyOrderIdChanged();
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Switches an uncreated order, if there is one, to auto search before the crew list is updated
     * for the auction state.
     */
    private void resetOrderState() {
        cancelPendingTask();

        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        }
        if (crewListView != null) {
            crewListView.updateForAuctionState(hasStateChanged());
        }
        showAutoSearch();
        stopAutoSearch();
    }

    /**
     * Updates are handed to an empty action and errors go to onAgreementErrorCallback. The
     * returned subscription is passed to disposables.
     */
    private void restartOrderUpdates() {
        Disposable disposable = OrderFacade.getInstance().getOrderStateUpdates().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(SelectCrewActivity::emptyAction, error -> SelectCrewActivity.onAgreementErrorCallback(this, error));
        disposables.add(disposable);
    }

    /**
     * Shows the penalty snackbar only when the current user owns the order, penalties are not
     * blocked, no selection is pending, no penalty is active and no timer is already running.
     * isTimerRunning is set here and never cleared in this method, so the snackbar appears at most
     * once until something else resets the flag.
     */
    private void showPenaltySnackbar() {
        if (alertTitleView != null && titleView != null && alertButton != null) {
            if (isCurrentUserOrderOwner()) {
                if (!isPenaltyBlocked()) {
                    if (!isSelectionPending) {
                        if (!isTimerRunning) {
                            if (!OrderFacade.getInstance().hasActivePenalty()) {
                                alertTitleView.setText(R.string.dialog_alert_title);
                                titleView.setText(R.string.penalty_snackbar_msg);
                                alertButton.setText(R.string.app_error_dialog_btn);
                                alertButton.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
                                alertButton.setOnClickListener(SelectCrewActivity.this::onViewClicked);
                                if (!isTimerRunning) {
                                    isTimerRunning = true;
                                    PinViewAnimations.setVisibleAnimated(alertContainer, true, null);
                                    PinViewAnimations.setVisibleAnimated(alertTitleView, true, null);
                                    PinViewAnimations.setVisibleAnimated(titleView, true, null);
                                    PinViewAnimations.setVisibleAnimated(alertButton, true, null);
                                    OrderFacade.getInstance().startRefreshing();

                                    // new Handler() binds to the calling thread's Looper, so this
                                    // must run on a thread that has one, normally the main thread.
                                    // The runnable is kept in a field so the delayed hide can be
                                    // referred to later. It fires after 10000 ms, which is 10 s.
                                    animationHandler = new Handler();
                                    hideRunnable = () -> SelectCrewActivity.this.hideTimerViews();
                                    animationHandler.postDelayed(hideRunnable, 10000L);
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    public static CompletableSource getCurrentTariffCallback(OrderForStateResponse orderState) {
        return getCurrentTariff(orderState);
    }

    public static void handleAuthErrorCallback(SelectCrewActivity activity, Throwable throwable) {
        activity.handleAuthError(throwable);
    }

    /**
     * Needs both a non-empty crew list and the repository's loaded flag. A list left over from
     * before loading finished does not count.
     */
    private boolean hasAvailableCrews() {
        List<CrewInfo> crews = CrewRepository.getInstance().getCrews();
        boolean isCrewDataReady = CrewRepository.getInstance().isLoaded();

        return !CollectionUtils.isEmpty(crews) && isCrewDataReady;

    }

    private CrewInfo findAssignedCrew() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return null;
        }
        return activeOrder.getAssignedCrew();
    }

    private void postUpdateAfterLayout() {
        runAfterLayout(this::updateAfterLayout);
    }

    /**
     * The call buttons are re-enabled only when the matching phone is not available. Types other
     * than DRIVER and DISPATCHER do nothing. Both branches act on the same views.
     */
    private void onPhoneCallBackWait(PhoneCallBackWaitDialog.Type type) {
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!LocationProvider.getInstance().isDriverPhoneAvailable()) {
                if (crewListView != null) {
                    crewListView.enableDriverCallButton();
                }
                if (chatView != null) {
                    chatView.setActionState(true);
                }
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER
                && !LocationProvider.getInstance().isDispatcherPhoneAvailable()) {
            if (crewListView != null) {
                crewListView.enableDriverCallButton();
            }
            if (chatView != null) {
                chatView.setActionState(true);
            }
        }
    }

    private SingleSource subscribeToCreatedOrder(PaymentManager paymentManager, OrderForCreatingResponse created) {
        return paymentManager.requestPaymentInfo()
                .retryWhen(source -> withTimeoutAndErrorHandling((Flowable) source))
                .subscribeOn(Schedulers.io());
    }

    /**
     * While the prize-change info state is showing, the first click only leaves that state. It
     * does not mark done and does not run the action, so a second click is needed.
     */
    private void onDoneButtonClick(Runnable runnable, View view) {
        if (orderContentView != null && orderContentView.isInPrizeChangeInfoState()) {
            orderContentView.setInPrizeChangeInfoState(false);
            orderContentView.showGroupSelectionButton();
            return;
        }
        doneButtonClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        runnable.run();
    }

    private static boolean checkErrorHandled(SelectCrewActivity activity, Throwable throwable) {
        return activity.isErrorHandled(throwable);
    }

    /**
     * Submits only when an uncreated order exists. stopAutoSearch runs in both cases.
     */
    private void enableAutoSearch() {
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setUseAutoSearch(true);
            submitOrderWithGooglePay();
        }
        stopAutoSearch();
    }

    private void clearTouchListener() {
        if (mainMenuView != null) {
            mainMenuView.setOnTouchListener(null);
        }
    }

    /**
     * Zoom is reset before the new bitmap is set, so the previous image's zoom is not carried
     * over. The limit is 5x. The frame and icon are still animated visible if fullImageView is
     * null.
     */
    private void showZoomedImage(Bitmap bmp) {
        if (fullImageView != null) {
            fullImageView.resetZoom();
            fullImageView.setMaxZoom(5f);
            fullImageView.setImageBitmap(bmp);
        }

        PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);
        PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
        PinViewAnimations.setVisibleAnimated(fullImageView, true, null);
    }

    public static void onBooleanResultCallback(SelectCrewActivity activity, Boolean result) {
        activity.onRequestComplete(result);
    }

    /**
     * Needs every panel to exist and be not VISIBLE, autoZoom on, back not disabled, and the
     * active order not in auction mode. With no active order, the auction check passes.
     */
    private boolean canStartAutoSearch() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return autoZoom && !backDisabled && chatView != null && secondaryPanel != null
                && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && accelerationView != null && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (order == null || !order.isInAuctionMode());
    }

    private PhoneCallBackWaitDialog.Listener createPhoneCallBackListener() {
        return this::onPhoneCallBackWait;
    }

    private void postRefreshAfterLayout() {
        runAfterLayout(this::refreshAfterLayout);
    }

    /**
     * Assumes secondaryPanel is non-null with a non-null cancel state. createCancelListener checks
     * this only when the callback is created. Every unlisted state falls through to
     * completeOrderFinish.
     */
    private void onCancelStateChanged() {
        switch (secondaryPanel.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                initCreatedOrder();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                finishOrderFlow();
                break;
            default:
                completeOrderFinish();
                break;
        }
    }

    private static void noopBooleanCallback(Boolean arg) {
    }

    private void showChatMode() {
        expandOrderView();
        pushState(ScreenMode.CHAT);
    }

    private Publisher withTimeoutAndErrorHandling(Flowable source) {
        return source
                .filter(throwable -> isErrorHandled(this, (Throwable) throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void refreshScreenState() {
        cancelPendingRequest();
        RequirementsManager.getInstance().clear();

        if (!isCrewAssigned) {
            CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
            // The assignment is intended. isCrewAssigned takes the active order's isCrewAssigned
            // value. Once it is true, this whole block is skipped on later calls.
            if (activeOrder != null && (isCrewAssigned = activeOrder.isCrewAssigned())) {
                if (orderContentView != null) {
                    orderContentView.markCrewRefreshPending();
                }
            }
        }

        // The status animation starts only when no panel, detail view or edit is open, the
        // container is neither STATUS nor MAXIMIZED, and no search is running.
        if (orderContentView != null && secondaryPanel != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && auxiliaryView != null && auxiliaryView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !orderContentView.isDetailState()
                && !orderContentView.isAnyEditActive()
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED
                && !isSearching()) {
            animateToStatus(createTouchState(null), this::checkCrewAvailability);
        }

        // currentCrewState must be non-null here. The comparison dereferences it, while
        // previousCrewState may be null.
        if (!currentCrewState.equals(previousCrewState)) {
            handleErrorLog();
        }

        if (crewListView != null) {
            crewListView.onStateChanged(hasStateChanged());
        }

        // The footer is built only once per instance. The flag is set before initFooter runs.
        if (!isFooterInitialized) {
            isFooterInitialized = true;
            setupFooter();
        }

        refreshOrderInfo();

        // Runs once, and only after order creation has finished. The state is set before
        // onCrewAvailable so the callback sees CREW_AVAILABLE_AND_ASSIGNED.
        if (!crewAvailableStateShown && !OrderFacade.getInstance().isOrderCreating()) {
            crewAvailableStateShown = true;
            setCrewState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            onCrewAvailable();
        }

        // This is checked again because setCrewState above may have changed currentCrewState. The
        // views can need updating even if the first check did not fire.
        if (!currentCrewState.equals(previousCrewState)) {
            crewStateViewsUpdated = false;
            updateCrewStateViews();
        }

        if (OrderFacade.getInstance().hasCreatedOrder()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
            }
        }

        needsCrewRefresh = false;

        // The first-load callback fires once per instance.
        if (!isCrewAssignedNotified) {
            isCrewAssignedNotified = true;
            onFirstLoadComplete();
        }

        stopAutoSearch();
    }

    private String storeCurrentOrderId() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        // An id of zero or below is treated as not yet assigned and is not stored. A valid id is
        // stored as its decimal string, e.g. 1234 becomes "1234". The stored id is returned.
        if (activeOrder == null || activeOrder.getOrderId() <= 0) return null;

        String orderId = String.valueOf(activeOrder.getOrderId());
        OrderFacade.getInstance().setCurrentOrderId(orderId);
        return orderId;
    }

    /**
     * Only the positive button applies the state change. The negative button and a back-press both
     * just dismiss the dialog.
     */
    private void showCancelOrderDialog(CrewState state) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, () -> applySearchStateChange(state))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public static SingleSource createCostObservableCallback(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return getCostObservable(timeProvider, info);
    }

    public static Publisher loadCrewForOrderCallback(SelectCrewActivity activity, CreatedOrder order) {
        return activity.loadCrewForOrder(order);
    }

    /**
     * A null display state counts as not visible. If any of the five views is missing, the result
     * is false, so callers treat that as panels still open.
     */
    private boolean areAllPanelsHidden() {
        return orderContentView != null && chatView != null && auxiliaryView != null
                && accelerationView != null && secondaryPanel != null
                && !orderContentView.isAnyEditActive()
                && !orderContentView.isDetailState()
                && !orderContentView.isSuggestedEdit()
                && !orderContentView.isCommentEdit()
                && !orderContentView.isPhoneEdit()
                && !orderContentView.isRequirementsEdit()
                && !orderContentView.isNoEditActive()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (auxiliaryView.getDisplayState() == null || !auxiliaryView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (accelerationView.getDisplayState() == null || !accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (secondaryPanel.getDisplayState() == null || !secondaryPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE));
    }

    private AccelerationView.Callback createCancelListener() {
        // Returns null when there is no cancel state, so callers must accept a null callback.
        if (secondaryPanel != null && secondaryPanel.getCancelState() != null) {
            return this::onCancelStateChanged;
        }
        return null;
    }

    private void postLoadCrewData() {
        runAfterLayout(this::loadCrewData);
    }

    private static void noopVoid() {
    }

    /**
     * Each known error type gets its own handling. In every case the anchor view is re-enabled,
     * the pending flag cleared and the error logged, so a new selection can start.
     */
    private void handleCrewSelectionError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        } else if (throwable instanceof OrderErrors.OrderCostException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof OrderErrors.OrderSetupException) {
            setupAccelerationListener();
        }
        enableAnchorView();
        isSelectionPending = false;
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Swipe-up is disabled last, after the content view is back in place and the acceleration view
     * is hidden.
     */
    private void resetPanelsToHidden() {
        replaceViewInGroup(interceptLayout, orderContentView);
        applyAutoSearchState();
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();
        canSwipeUp = false;
    }

    /**
     * Debug settings are enabled on every load. The map is refreshed only if the chat is hidden
     * and the list was already marked loaded.
     */
    private void onCrewListLoaded(List<CrewInfo> list) {
        DebugSettings.getInstance().setEnabled(true);
        if (mapView != null && chatView != null) {
            boolean isChatHidden = chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN;
            if (isChatHidden && isCrewListLoaded) {
                mapView.markMapReady();
                mapView.refreshIfReady();
            }
        }
    }

    /**
     * The chat is closed only if it is visible. Order, requirement, route and pending state are
     * cleared before finishOrder and the crew selection reset.
     */
    private void resetOrderScreen() {
        hideTimerViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearPreliminaryState();
        OrderFacade.getInstance().clearRouteState();
        OrderFacade.getInstance().clearPendingUpdates();
        if (crewListView != null) {
            crewListView.reset();
        }
        finishOrder();
        resetCrewSelection();
    }

    /**
     * Nothing is cleared unless both the handler and the runnable are set. After removal both are
     * nulled, so a second call does nothing.
     */
    private void cancelPendingHandlerTask() {
        if (animationHandler != null && hideRunnable != null) {
            animationHandler.removeCallbacks(hideRunnable);
            animationHandler = null;
            hideRunnable = null;
        }
    }

    private void showInfoViews() {
        crewProgressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        crewStatusText.setVisibility(View.VISIBLE);
    }

    public static void checkPreliminaryCostCallback(SelectCrewActivity activity, OrderPreliminaryInfo info) throws OrderErrors.OrderCostException {
        activity.checkPreliminaryCost(info);
    }

    private boolean isCrewNotAssigned() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() == null;
    }

    /**
     * Returns 0 when orderContentView is null. With no active order, the height depends on whether
     * a crew is selected. An active order in state "new" without auto-search uses the info text
     * height.
     */
    private int computeBottomSheetHeight() {
        int sheetHeight = 0;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        UncreatedOrder creatingOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (orderContentView != null) {
            if (activeOrder == null) {
                if (creatingOrder == null || creatingOrder.getSelectedCrew() == null) {
                    sheetHeight = orderContentView.getInfoTextHeight();
                } else {
                    sheetHeight = orderContentView.getItemHeightForSelection();
                }
            } else {
                String orderState = activeOrder.getState();
                boolean isAutoSearching = OrderFacade.getInstance().isAutoSearching();

                // The literal is compared case-sensitively, and a null state skips this branch.
                if (orderState != null && orderState.equals("new") && !isAutoSearching) {
                    sheetHeight = orderContentView.getInfoTextHeight();
                } else if (OrderFacade.getInstance().getSelectedCrew() != null) {
                    sheetHeight = orderContentView.getItemHeightForState();
                } else {
                    sheetHeight = orderContentView.getItemHeightForSelection();
                }
            }
        }

        return sheetHeight;
    }

    private void postShowExpandedState() {
        runAfterLayout(this::showExpandedState);
    }

    /**
     * Because of short-circuiting, selectAddress(false) is called only while the pin is hidden.
     * The pin is re-shown only if that call returns non-null.
     */
    private void clearPinView() {
        if (pinView != null && pinView.isHidden() && pinView.selectAddress(false) != null) {
            pinView.showPinAnimated(null);
        }
    }

    private void resetCrewListView() {
        if (crewListView != null) {
            crewListView.clearState();
            crewListView.hideClientComing(true);
            crewListView.updateForCrewSelection(true);
            PushMessageHandler.getInstance().removeMessage(0);
        }
        updateChatIcon(false);
    }

    private static void runCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private void handleErrorLog(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Unlike resetOrderFlow, this keeps frequent state and order options. The bottom panel reset
     * goes through runWithErrorHandling, with handleLoadError receiving failures.
     */
    private void cancelOrderFlow() {
        hideTimerViews();
        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().cancelOrderCreation();
        OrderFacade.getInstance().clearCachedAddresses();
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearCostState();
        clearOrderData();
        resetAutoSearchState();
        runWithErrorHandling(this::resetBottomPanel, this::handleLoadError);
    }

    /**
     * Removes the selected crew from the repository's list in place, matched by equals. The
     * assigned crew is cleared even when nothing was removed.
     */
    private void removeCrewFromList() {
        CrewInfo selectedCrew = OrderFacade.getInstance().getSelectedCrew();
        List<CrewInfo> crews = CrewRepository.getInstance().getCrews();

        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            crews.remove(selectedCrew);
        }

        OrderFacade.getInstance().setAssignedCrew(null);
    }

    /**
     * Leaves secondaryCallbackRef as it was. Only launchWithCallbacks replaces it.
     */
    public static void launch(Context context, BaseActivity.Callback callback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatShowing = false;
        dialogListenerRef = new WeakReference<>(callback);
        context.startActivity(intent);
    }

    public static Publisher createTimedRequestCallback(SelectCrewActivity activity, Flowable source) {
        return activity.createTimedRequest(source);
    }

    public static void handleCardPaymentCallback(CardPayment payment) {
        onCardPaymentLoaded(payment);
    }

    public static TaxophoneTimeZone updateDepartureTimezoneCallback(OrderFacade orderFacade, TaxophoneTimeZone timezone) {
        return setDepartureTimeZone(orderFacade, timezone);
    }

    /**
     * False when there is no current client, so a missing profile never offers card refill.
     */
    private boolean canRefillByBankCard() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null
                && !client.isCashDenied()
                && client.isCanRefillBalanceByBankCard()
                && !client.isFamilyAccountForSimpleUser();
    }

    private String formatBalanceText() {
        return String.format(PaymentManager.getInstance().getCurrencyFormat(),
                Double.valueOf(getCrewCost(getBaseCost())));
    }

    /**
     * Only runs when both chatView and contentContainer exist. The chat is shown 300 ms after its
     * view is swapped in.
     */
    private void expandOrderView() {
        if (chatView != null && contentContainer != null) {

            clearDisplayAfterAnimationPlaceholder();
            replaceViewInGroup(contentContainer, chatView);

            // Delay showing chat view
            Runnable delayedTask = this::showChatView;
            chatView.postDelayed(delayedTask, 300L);

            contentContainer.setClickable(false);
            contentContainer.setFocusable(false);

            drawerLayout.setDrawerLockMode(1);
            this.headerTapEnabled = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
            }

            // The layout params are saved before being replaced with MATCH_PARENT in both
            // directions. Each call overwrites the saved value, and null params are left
            // unchanged.
            savedLayoutParams = contentContainer.getLayoutParams();
            if (savedLayoutParams != null) {
                contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (auxiliaryView != null) {
                auxiliaryView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }
    }

    /**
     * Marks done even when the listener is null.
     */
    private void runAndMarkDone(Runnable clickListener, View view) {
        if (clickListener != null) {
            clickListener.run();
        }
        doneButtonClicked = true;
    }

    private void handleAuthError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            startLogout();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    private void hideAndRunCallback(BaseActivity.Callback callback) {
        replaceViewInGroup(interceptLayout, orderContentView);
        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        onAttached();

        // Delay execution of callback
        Handler handler = new Handler();
        Runnable runnable = () -> runCallback(callback);
        handler.postDelayed(runnable, 1000L);
    }

    /**
     * Map interaction is turned back on and the animating flag cleared only after the content view
     * has been restored.
     */
    private void restoreExpandedState() {
        containerExpanded = true;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
            orderContentView.showCrewPagerAnimated();
            orderContentView.resetAllViews(true);
            orderContentView.refreshOrderAndRequirements();
        }
        animating = false;
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    /**
     * The widest reset in this class: it clears session, requirements, route, creation, addresses,
     * crew, frequent state, options, group and cost before onOrderFlowReset runs.
     */
    private void resetOrderFlow() {
        hideTimerViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }

        OrderFacade.getInstance().clearOrderSession();
        RequirementsManager.getInstance().clear();
        OrderFacade.getInstance().clearPreliminaryState();
        OrderFacade.getInstance().clearRouteState();
        OrderFacade.getInstance().clearPendingUpdates();
        OrderFacade.getInstance().cancelOrderCreation();
        OrderFacade.getInstance().clearCachedAddresses();
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().clearFrequentState();
        OrderFacade.getInstance().clearOrderOptions();
        OrderFacade.getInstance().clearCrewGroup();
        OrderFacade.getInstance().clearCostState();

        runWithErrorHandling(this::onOrderFlowReset, this::onOrderFlowResetError);
        stopAutoSearch();
    }

    /**
     * Same rule as cancelPendingHandlerTask. Both fields must be set, and both are nulled after
     * removal.
     */
    private void cancelPendingTask() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

    /**
     * fromMainScreen travels as the "FROM_MAIN_SCREEN" extra. Both callbacks are held weakly and
     * need strong references elsewhere.
     */
    public static void launchWithCallbacks(Context context, BaseActivity.Callback callback,
                                           BaseActivity.Callback secondaryCallback, boolean fromMainScreen) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra("FROM_MAIN_SCREEN", fromMainScreen);

        chatShowing = false;
        SelectCrewActivity.dialogListenerRef = new WeakReference<>(callback);
        secondaryCallbackRef = new WeakReference<>(secondaryCallback);

        context.startActivity(intent);
    }

    public static void handleOrderRequestErrorCallback(SelectCrewActivity activity, Throwable throwable) {
        activity.handleOrderRequestError(throwable);
    }

    /**
     * Static entry point to the private cost check; a ValidationException reaches the caller
     * unchanged.
     */
    public static void runPreliminaryCostCheck(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderValidator.ValidationException {
        activity.checkPreliminaryCost(info);
    }

    private void requestAuction(AuctionRequestParam param) {
        Disposable subscription = OrderFacade.getInstance().sendAuctionRequest(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(updated -> onAuctionRequested(this, param, updated),
                        error -> onAuctionRequestFailure(this, error));
        disposables.add(subscription);
    }

    /**
     * The combined title needs both flags on the active order; with no active order the uncombined
     * title is used.
     */
    private String getOrderTitle() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && activeOrder.isCanBeCombined() &&
                activeOrder.isPartOfCombined()) {
            return getResources().getString(R.string.combined_order_title);
        } else {
            return getResources().getString(R.string.uncombined_order_title);
        }
    }

    private boolean isAccelerationViewShown() {
        return accelerationView != null && accelerationView.isActive();
    }

    /**
     * Containers are restored and the sheet height recomputed only when the content container was
     * GONE, so repeated calls do not resize it again. Each call replaces the footer click
     * listener.
     */
    private void showFooterButton(Runnable onFooterAction) {
        if (footerButton != null) footerButton.setVisibility(View.VISIBLE);

        if (contentContainer != null && contentContainer.getVisibility() == View.GONE) {
            showContainers();
            adjustSheetHeight();
        }

        PinViewAnimations.setVisibleAnimated(pinView, true, this::clearPinView);
        PinViewAnimations.setVisibleAnimated(centerPin, true, null);

        if (mapView != null) {
            mapView.subscribeAddressUpdates();
        }

        if (footerButton != null) {
            footerButton.setOnClickListener(view -> runAndMarkDone(onFooterAction, view));
        }
    }

    private void hideBottomPanel2() {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void setCrewListBlocked(boolean block) {
        showOrderView(block);
    }

    private void expandOrderContent3() {

        // Marked expanded before the views are reset, and map gestures are enabled again only
        // after the reset.
        containerExpanded = true;

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
            orderContentView.showCrewPagerAnimated();
            orderContentView.resetAllViews(true);
            orderContentView.refreshOrderAndRequirements();
        }

        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    /**
     * Local requirements and order data are cleared before the cancel request is sent, so they are
     * gone whether it succeeds or fails.
     */
    private void initCrewSearch() {
        hideTimerViews();
        RequirementsManager.getInstance().clear();

        clearOrderData();
        resetOrderFlow();
        SelectCrewActivity activity = this;
        cancelOrder(
                () -> activity.resetChatPanel(),
                throwable -> activity.onCancelError(throwable)
        );
    }

    private void checkAuctionState() {
        // Cleared before the load starts, so it stays false even if the load fails.
        auctionPending = false;
        Disposable subscription = OrderFacade.getInstance().loadAuctionState().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(pinShown -> onAuctionStateLoaded(this, pinShown),
                        throwable -> onAuctionStateError(this, throwable));
        disposables.add(subscription);
    }

    private void startRefreshTimer2() {
        // The null check keeps a single one-second ticker; the subscription is never cleared here,
        // so later calls do nothing once it exists.
        if (badgeSubscription == null && crewListView != null) {
            Flowable ticks = Flowable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .map(tick -> refreshOnTick(this, tick));
            Consumer onTick = tick -> onRefreshTick((Long) tick);
            ErrorLogger logger = ErrorLogger.getInstance();
            // Tick errors are only logged, not shown to the user.
            badgeSubscription = ticks.subscribe(onTick, throwable -> logger.log((Throwable) throwable));
            disposables.add(badgeSubscription);
        }
    }

    public static SingleSource findPaymentTransactionFor(String paymentId, GpayTransaction transaction) {
        return findPaymentTransaction(paymentId, transaction);
    }

    public static void onCancelFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleCancelError(throwable);
    }

    public static void onAuctionRequestFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleAuctionError(throwable);
    }

    /**
     * The field is nulled after disposal, so a second call does nothing and a new subscription can
     * be stored.
     */
    private void disposeCrewSubscription() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }
    }

    /**
     * Negative costs are shown as zero, e.g. -15.0 is formatted like 0.0. In exact-cost mode the
     * "%s" format passes the formatted cost through unchanged; otherwise the "from" format is
     * applied. Range format ignores both.
     */
    private String formatMinimalCost(double cost) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        OrderFacade orderFacade = OrderFacade.getInstance();

        String beforeString;

        if (orderFacade.isExactCostShown()) {
            beforeString = "%s";
        } else {
            beforeString = getString(R.string.available_crew_minimal_cost_format_from);
        }

        if (orderFacade.isCostRangeFormat()) {
            return PaymentManager.getInstance().formatCostRange(Math.max(cost, 0.0));
        } else {
            String before = beforeString;
            return String.format(before, paymentManager.formatCost(Math.max(cost, 0.0)));
        }
    }

    private boolean canShowAvailableCrews() {
        return CrewRepository.getInstance().isAvailableCrewsEnabled() &&
                !isAccelerating();
    }

    /**
     * A null action is allowed; the done flag is set even then, and only after the action has run.
     */
    private void onFooterClicked(Runnable action, View v) {
        if (action != null) {
            action.run();
        }
        doneButtonClicked = true;
    }

    /**
     * A null or empty photo, or the no-photo marker, shows an error and stops before any decoding.
     */
    private void loadCrewPhoto(String base64Photo) {
        if (base64Photo == null || base64Photo.isEmpty()) {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
            return;
        }

        if (base64Photo.equals("No photo")) {
            onError(R.string.crew_state_image_no_photo_msg);
            hideLoadingViews();
            return;
        }

        PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

        Bitmap bitmap = ImageCache.getInstance().decodeBase64Bitmap(base64Photo);
        // The rotation is worked out from the decoded bitmap before it is shown, so the container
        // matches the image orientation.
        int rotationAngle = BitmapUtils.getRotationAngle(bitmap, 1);
        updateImageContainer(rotationAngle);
        showZoomedImage(bitmap);
    }

    private void maximizeOrderContent2() {
        hideTimerViews();

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }

        resetOverlayBackgrounds();

        replaceViewInGroup(interceptLayout, auctionView);

        logAuctionDriverListOpen();

        if (crewListView != null) {
            crewListView.updateStateChanged(hasStateChanged());
        }
    }

    private void restoreExpandedContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        replaceViewInGroup(interceptLayout, accelerationView);

        hideVisiblePanels();
    }

    /**
     * Flags are checked in this order and the first match wins. The anchor view, orderCreating and
     * the crew wait are reset before any branch, so every outcome leaves the screen ready for a new attempt.
     */
    private void handleCreateOrderResult(OrderForCreatingResponse response) {
        enableAnchorView();
        orderCreating = false;
        awaitingCrews = false;
        if (response.isOrderSuccessfullyCreated()) {
            startOrderCreation();
        } else if (response.isInsufficientFunds()) {
            hideSecondaryViews();
            hideOrderViews2();
            // Insufficient funds hides the other panels first; the negative-balance branch shows
            // the same dialog with its first flag true and keeps the panels.
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsDialogListenerForNewOrder());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsDialogListenerForNewOrder());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showCreateOrderDataError();
        } else if (response.isRouteSuggest()) {
            handleOrderCreatingResponse(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored before the attribute is read back from the facade. A null
            // attribute is treated as not editable.
            OrderFacade.getInstance().setIncorrectAttrResponse(response);
            IncorrectAttribute attribute = OrderFacade.getInstance().getIncorrectAttribute();
            showIncorrectAttrDialog(response.getIncorrectAttrMessage(), attribute != null && attribute.isEditable(), false,
                    new AttrErrorDialog.Listener() {
                        @Override
                        public void onClose() {
                            // Cancelling drops the retry order, turns offline mode off when buses
                            // are selected, and returns to the main screen, closing this one.
                            OrderFacade.getInstance().setOrderForRetry(null);
                            SelectCrewActivity.resumeCrewRequest(SelectCrewActivity.this);
                            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                                CrewTypeRepository.getInstance().setOfflineMode(false);
                                CrewTypeRepository.getInstance().applyCrewTypes();
                            }
                            MainActivity.launch(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onAction() {
                            // The pending flag is cleared before the order is updated with the
                            // attribute.
                            OrderFacade.getInstance().setAttrErrorPending(false);
                            SelectCrewActivity.callOnOrderUpdate(SelectCrewActivity.this, attribute);
                        }

                        @Override
                        public void showError(int messageResId) {
                            SelectCrewActivity.this.onError(messageResId);
                        }
                    });
        } else {
            showCreateOrderError();
        }
    }

    private void refreshCrewState() {
        cancelPendingRequest();
        loadCrewInfo();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatShowing = true;
        context.startActivity(intent);
    }

    public static SingleSource subscribeCrewRequestFor(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.subscribeCrewRequest(manager, response);
    }

    public static SingleSource subscribeToCreatedOrderFor(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.subscribeToCreatedOrder(manager, response);
    }

    /**
     * The penalty snackbar is shown whether or not the close goes ahead. While the acceleration
     * view is visible the dialog decides about the callback; otherwise it runs at once. A null
     * callback is ignored.
     */
    private void handleCloseRequest(BaseActivity.Callback callback) {
        if (OrderFacade.getInstance().hasCancellationPenalty()) {
            showPenaltySnackbar();
        }

        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            showDialogForAction(callback);
        } else if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * An order without crew info counts as a cancelled auto search, checked before the order
     * state. "waiting_confirm" maps to the availability-check state; everything else, including no
     * active order, maps to ORDER_CANCELED.
     */
    private CrewState getCancellationState() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        CrewInfo crewInfo = OrderFacade.getInstance().getCrewInfo();

        if (order != null && crewInfo == null) {
            return CrewState.AUTO_SEARCH_CANCELED;
        }

        if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return CrewState.ORDER_CANCELED;
        }
    }

    private boolean isCrewInfoAttached() {
        return auctionView != null && auctionView.isAttachedToWindow();
    }

    private void setupFooterAction(Runnable action) {
        if (footerButton != null) {
            footerButton.setOnClickListener(view -> onFooterClicked(action, view));
        }

        // Marker type and gesture settings are applied only when all three are present; otherwise
        // they keep their previous values.
        if (markersDisplayingType != null && mapLayer != null && mapView != null) {
            // Map gestures are blocked while the search animation or the crews around the departure point are shown
            if (markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION
                    || markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
            } else {
                mapLayer.setMapUserInteractionEnabled(true);
                mapLayer.setLongPressable(true);
            }

            mapView.setMarkersDisplayingType(markersDisplayingType);
            // Address selection by moving the map is switched off for these marker modes.
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshIfReady();
        }
    }

    /**
     * Unauthorized errors are handled first, but the generic error is still shown and the error
     * logged in every case.
     */
    private void onCancelOrderError2(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
        }
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideLoadingViews();
        ErrorLogger.getInstance().log(throwable);
    }

    private void hideCrewList(boolean visible) {
        showOrderView(visible);
    }

    private void restoreContentState() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        replaceViewInGroup(interceptLayout, accelerationView);

        hideVisiblePanels();
    }

    private void updateScreenState() {
        RequirementsManager.getInstance().clear();

        // Worked out before the panels change, from the state pair as it is on entry.
        boolean shouldCheckCrewCount = previousCrewState != CrewState.CREW_AVAILABLE && hasStateChanged();

        // The status animation runs only outside STATUS and MAXIMIZED, with chat and the secondary
        // panel hidden and no detail view or edit active.
        if (orderContentView != null && secondaryPanel != null && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                if (!orderContentView.isDetailState() && !orderContentView.isAnyEditActive() && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    SelectCrewActivity activity = this;
                    animateToStatus(
                            createTouchState(null),
                            () -> activity.checkCrewAvailability()
                    );
                }
            }
        }

        if (crewListView != null) {
            crewListView.updateCrewAvailability(shouldCheckCrewCount);
        }
        refreshOrderInfo();

        refreshMapState();

        // currentCrewState must be non-null here. Layout listeners are rebuilt only when the state
        // has actually changed.
        if (!currentCrewState.equals(previousCrewState)) {
            needsCrewRefresh = false;
            setupLayoutListeners();
        }

        if (OrderFacade.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) chatView.setCreatedOrder(OrderFacade.getInstance().getActiveOrder());
        }

        auctionPending = false;

        // The at-place event is logged once per instance of this screen.
        if (!hasShownOnce) {
            hasShownOnce = true;
            logCrewAtPlaceEvent();
        }

        stopAutoSearch();
    }

    /**
     * Points are compared by index, and only when both lists are non-empty and the same size; a
     * null entry on either side counts as a match. If all match, the locally entered points are
     * kept; otherwise the backend addresses, minus empty ones, replace them. For example, two
     * entered points against three backend addresses take the backend list. With a null order only
     * the location is saved.
     */
    private void saveAddresses(CreatedOrder createdOrder, Location userLocation) {
        if (createdOrder != null) {
            boolean addressUnchanged = false;

            List<AddressAfterCreating> backendAddresses = createdOrder.getAddresses();

            List currentPoints = orderAddresses;
            if (currentPoints != null && !currentPoints.isEmpty()
                    && backendAddresses != null && !backendAddresses.isEmpty()
                    && currentPoints.size() == backendAddresses.size()) {

                boolean allAddressesSimilar = true;
                for (int i = 0; i < currentPoints.size(); i++) {
                    AddressBeforeCreating before = (AddressBeforeCreating) currentPoints.get(i);
                    AddressAfterCreating after = backendAddresses.get(i);

                    if (before != null && after != null) {
                        if (!GeoUtils.isSameLocation(before.getLatitude(), before.getLongitude(),
                                after.getLatitude(), after.getLongitude())) {
                            allAddressesSimilar = false;
                            break;
                        }
                    }
                }

                addressUnchanged = allAddressesSimilar;
            }

            // When the created order kept the entered points, the locally entered addresses are restored as they were
            if (addressUnchanged) {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(currentPoints);
                    OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderFacade.getInstance().setSpecialFlow(true);

                if (userLocation != null) {
                    AppPreferences.getInstance().saveLastLocation(userLocation);
                }
                // This early return skips the location save at the end, so the location is saved
                // just above.
                return;
            }

            if (backendAddresses != null && !backendAddresses.isEmpty()) {
                List<AddressBeforeCreating> updatedAddresses = new ArrayList<>();
                for (AddressAfterCreating addr : backendAddresses) {
                    if (!addr.isEmptyAddress()) {
                        updatedAddresses.add(new AddressBeforeCreating(addr));
                    }
                }

                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(updatedAddresses);
                    OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderFacade.getInstance().setSpecialFlow(true);
            }
        }

        if (userLocation != null) {
            AppPreferences.getInstance().saveLastLocation(userLocation);
        }
    }

    private void loadCrewInfo() {
        // Only one crew stream runs at a time; a second call returns while one exists.
        if (autoSearchSubscription != null) return;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        CrewRepository crewRepository = CrewRepository.getInstance();
        Flowable workflow = null;

        // When available crews can't be shown or the order is new and unassigned, the full crew
        // list is loaded only if it isn't loaded yet. If no stream is chosen, nothing is
        // subscribed and the field stays null.
        if (!canShowAvailableCrews() || isOrderNewUnassigned()) {
            if (!crewRepository.isCrewsLoaded()) {
                workflow = crewRepository.observeCrews(Boolean.FALSE);
            }
        } else if (activeOrder != null) {
            workflow = crewRepository.observeOrderCrews();
        } else {
            workflow = crewRepository.observeAvailableCrews();
        }

        if (workflow != null) {
            autoSearchSubscription = workflow
                    .retryWhen(orders -> switchToCrewList(this, (Flowable) orders))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            orders -> onCrewListLoaded(this, (List) orders),
                            throwable -> onCrewListError(this, (Throwable) throwable)
                    );
            disposables.add(autoSearchSubscription);
        }
    }

    public static void onOrderFailure(SelectCrewActivity activity, Throwable throwable) {
        activity.handleOrderError5(throwable);
    }

    public static SingleSource getDeviceTransactionFor(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceTransaction(info);
    }

    public static boolean canCancelOrderFor(OrderForStateResponse statusResponse) {
        return canCancelOrder(statusResponse);
    }

    private void readFromMainScreenExtra() {
        // A missing intent or extra gives false.
        crewChoiceRequired = getIntent() != null
                ? getIntent().getBooleanExtra("FROM_MAIN_SCREEN", false) : false;
    }

    /**
     * Returns an empty string when there is no active order or its customer is null or empty.
     */
    private String getFamilyMemberOrderMessage() {
        String safeFormat = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder != null && activeOrder.getCustomer() != null && !activeOrder.getCustomer().isEmpty()) {
            return String.format(safeFormat, activeOrder.getEmployeeName());
        }
        return "";
    }

    /**
     * Without a current state the server state must be "new"; with one, the state must be NEW and
     * any non-null server state is enough. An assigned crew always gives false.
     */
    private boolean isOrderNewUnassigned() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (currentCrewState == null) {
            return activeOrder != null && activeOrder.getAssignedCrew() == null &&
                    activeOrder.getState() != null && activeOrder.getState().equals("new");
        } else {
            return currentCrewState.equals(CrewState.NEW) &&
                    activeOrder != null && activeOrder.getAssignedCrew() == null &&
                    activeOrder.getState() != null;
        }
    }

    private void resetPhotoAndSubscription() {
        // The photo subscription is disposed before the view is reset, so a pending load is not
        // left running. Max zoom is set back to 5.
        if (assignedCrewSubscription != null) {
            assignedCrewSubscription.dispose();
            assignedCrewSubscription = null;
        }
        if (fullImageView != null) {
            fullImageView.resetZoom();
            fullImageView.setMaxZoom(5.0F);
            fullImageView.setImageBitmap(null);
        }
    }

    private void hideOrderDetails() {
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }

        if (orderContentView != null) {
            orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }

        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // Backgrounds are restored after 500 ms; the Handler uses the calling thread's looper, so
        // this must run on the main thread.
        new Handler().postDelayed(this::resetOverlayBackgrounds, 500L);
    }

    private void openMainWithRoute(OrderForCreatingResponse rsp) {
        OrderFacade.getInstance().setOrderForRetry(null);

        clearDialogListener();

        if (CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().setOfflineMode(false);
            CrewTypeRepository.getInstance().applyCrewTypes();
        }

        // rsp.data must be non-null here.
        MainActivity.launchWithRoute(this, rsp.data.getRouteInfo());
        finish();
    }

    private void showTextInfo2() {
        // Unlike most methods here, orderContentView is not null-checked and must be set.
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void onRestoreOrder() {
        // Outside restoring mode the arrival animation plays and the state change waits 2 seconds;
        // a restored order goes straight to the awaiting state. Both paths clear auctionPending
        // and stop auto search.
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (crewListView != null) {
                crewListView.startArrivingAnimation();
            }
            RequirementsManager.getInstance().clear();

            final SelectCrewActivity self = this;
            new Handler().postDelayed(() -> self.onArrivingToDeparture(), 2000L);
        } else {
            pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateOrderState();
        }
        auctionPending = false;
        stopAutoSearch();
    }

    private void showContainers() {
        ViewGroup container = contentContainer;

        if (container != null) {
            int tagHeight = animationHelper2.getTagHeight(container);

            // A tag height of 0 or less means there is nothing to restore, so the container is
            // left as it is.
            if (tagHeight > 0) {
                // Alpha is forced to 1 before the views become visible, so they never appear at a
                // leftover alpha.
                contentContainer.setAlpha(1.0F);

                View statusView = crewListView;
                if (statusView != null) {
                    statusView.setAlpha(1.0F);
                }

                ViewLayoutUtils.setViewHeight(contentContainer, tagHeight);

                contentContainer.setVisibility(View.VISIBLE);

                View visibleStatusView = crewListView;
                if (visibleStatusView != null) {
                    visibleStatusView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void startOrderCreation() {
        Disposable subscription = this.orderSubscription;

        // An active subscription is already following the order
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }

        AbstractMapView map = mapView;
        // The camera is reset only once the map reports ready.
        if (map != null && mapReady) {
            map.resetCamera();
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();

        // The chain goes: order id, order stream, order updates, preliminary info, a relevance
        // filter, then the time zone. The handle is kept in the field the guard above checks, and
        // also added to the shared container.
        Disposable disposable = this.orderSubscription = getCurrentOrderInfo()
                .flatMap(orderId -> loadOrderStreamFor(this, orderFacade, (Long) orderId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> onOrderUpdated(this, orderFacade, (CreatedOrder) order))
                .flatMap(order -> loadPreliminaryInfo(this, (CreatedOrder) order)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .filter(info -> isPreliminaryInfoRelevant(this, (OrderPreliminaryInfo) info))
                .flatMapSingle(info -> loadTimeZone(timeProvider, (OrderPreliminaryInfo) info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onTimeZoneUpdated((TaxophoneTimeZone) zone),
                        error -> onOrderUpdateError(this, (Throwable) error));

        disposables.add(disposable);
    }

    public static void onCostLoaded(SelectCrewActivity selectCrewActivity, Double cost) {
        selectCrewActivity.updateCostDisplay(cost);
    }

    public static void onStatusError(SelectCrewActivity selectCrewActivity, OrderStatusView.ErrorCallback handler, Throwable error) {
        selectCrewActivity.handleErrorCallback(handler, error);
    }

    public static boolean isLaunchError(SelectCrewActivity selectCrewActivity, Throwable error) {
        return checkLaunchError(selectCrewActivity, error);
    }

    private void updateSheetPosition() {
        // Combined-order info needs an idle animation, a combinable order and a cost above zero.
        // Otherwise the bottom buttons are reset.
        if (animationIdle && canCombineOrders() && getOrderCost() > 0.0) {
            showCombinedOrderInfo();
        } else {
            resetBottomButtons();
        }
    }

    private void loadPaymentState() {

        Completable completable = PaymentManager.getInstance()
                .refreshPaymentMethods().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        Action completeAction = () -> onPaymentStateLoaded();

        Disposable disposable = completable.subscribe(completeAction, ErrorLogger.getInstance()::log);

        disposables.add(disposable);

    }

    private boolean isCollapsible(boolean includeScrolling) {

        if ( orderContentView != null && interceptLayout != null) {

            int collapsedHeight;

            // With a pending crew the collapsed height is one item row; otherwise it is the info
            // text.
            if (OrderFacade.getInstance().getPendingCrew() != null) {
                collapsedHeight = orderContentView.getItemHeight();
            } else {
                collapsedHeight = orderContentView.getInfoTextHeight();
            }

            ViewGroup.LayoutParams layoutParams = interceptLayout.getLayoutParams();

            // Collapsible only when the sheet direction is DOWN and the drag layout is taller than
            // its collapsed height. A running animation blocks this unless includeScrolling is
            // set.
            return (includeScrolling || !animating) && (sheetState == SwipeGestureDetector.SwipeDirection.DOWN) && layoutParams.height > collapsedHeight;
        } else {
            return false;
        }
    }

    private void hideOrderView(Boolean shouldHide) {

        if (crewListView != null && shouldHide) {

            crewListView.hideClientComing(false);
            crewListView.notifyOrderRead();
        }
    }

    private void showCrewPhoto(String photoLink) {

        // A null or empty link reports an error and hides the loading views.
        if (photoLink == null || photoLink.isEmpty()) {

            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();

        } else {

            if ( photoLink.equals("No photo")){
                onError(R.string.crew_state_image_no_photo_msg);
                hideLoadingViews();
                return;
            }

            PinViewAnimations.setVisibleAnimated(assignedCrewProgress, false, null);

            Bitmap photoBitmap = ImageCache.getInstance().get(photoLink);

            updateImageContainer(BitmapUtils.getAverageColor(photoBitmap, 1));

            showZoomedImage(photoBitmap);
        }
    }

    private void onOrderCreated2(OrderForCreatingResponse response) {
        // The response is stored first. Then the creation state is read, and the creating flag is
        // cleared before the state is handed on.
        OrderFacade.getInstance().setCreatingResponse(response);

        OrderCreationState data = OrderFacade.getInstance().getCreationState();
        OrderFacade.getInstance().setCreating(false);

        handleCrewInfo(data);
    }

    private void expandOrderContent5() {

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
            orderContentView.applyExpandedState();
        }

        // Map interaction comes back only after the expanded state has been applied.
        animating = false;

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomFragment != null) {
            bottomFragment.setSelectionMode(false);
        }
    }

    private void refreshOrderState() {

        if (OrderFacade.getInstance().hasPenalty())
            showPenaltySnackbar();

        OrderFacade orderFacade = OrderFacade.getInstance();

        CrewRepository.getInstance().setCrewGroupId(orderFacade.getCrewGroupId());

        startOrderCreation();

        RequirementsManager.getInstance().refresh();

        // Each refresh starts with the driver hidden and the chat marked closed.
        isDriverVisible = false;

        if (crewListView != null) {

            boolean isCrewAssigned = OrderFacade.getInstance().isCrewAssigned();

            crewListView.updateForCreatedOrder(hasStateChanged(), isCrewAssigned);
        }

        isChatOpened = false;

        resetMapForDeparture();

        // Layout listeners are set up again only when the crew state actually changed.
        if (!currentCrewState.equals(previousCrewState)) {
            isTransitionRunning = false;
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            orderContentView.refreshOrderInfo();
        }

        stopAutoSearch();
    }

    private void adjustSheetHeight() {

        int tagHeight = animationHelper2.getTagHeight(contentContainer);

        // Nothing is resized until the container has a positive tag height.
        if (tagHeight <= 0) return;

        if (interceptLayout != null) {
            int parentHeight = interceptLayout.getMeasuredHeight();

            // A parent that has not been measured yet reports 0, so it is skipped. Example: a
            // parent of 1800 and a tag of 400 set the layout to 1400.
            if (parentHeight > 0) {
                int newHeight = parentHeight - tagHeight;
                ViewLayoutUtils.setViewHeight(interceptLayout, newHeight);
            }
        }
    }

    private void startCrewTracking() {

        // Crew tracking starts only for an authorized user with crews-on-map enabled.
        if (!AuthManager.getInstance().isAuthorized()) return;

        CrewsOnMapSettings crewsOnMapSettings = CrewsOnMapSettings.getInstance();

        if (!crewsOnMapSettings.isEnabled()) return;

        // The null check keeps a second tracking stream from being started while the field holds
        // one.
        if (availabilitySubscription == null) {

            Disposable disposable = availabilitySubscription = crewsOnMapSettings.getPositionUpdates().ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(crewsOnMapSettings.getCrewsTransformer())
                    .retryWhen(positions -> mapToTimedObservable(this, (Flowable) positions))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            crewList -> onCrewsLoaded(this, (List) crewList),
                            error -> onAvailableCrewsError(this, error)
                    );
            disposables.add(disposable);
        }
    }

    public static void onCrewsLoaded(SelectCrewActivity selectCrewActivity, List crewList) {
        selectCrewActivity.onCrewListUpdated(crewList);
    }

    public static void onPreliminaryInfoLoaded(SelectCrewActivity selectCrewActivity, OrderPreliminaryInfo info) {
        selectCrewActivity.refreshPreliminaryInfo(info);
    }

    private void updateCombinedOrder() {

        OrderFacade orderFacade = OrderFacade.getInstance();

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        // The combined flag is reset whenever an animation is running, there is no order, the
        // order can't be combined, or its state is null or "finished".
        boolean shouldResetLayout = !animationIdle || createdOrder == null || !createdOrder.isCanBeCombined() || createdOrder.getState() == null || createdOrder.getState().equals("finished");

        if (shouldResetLayout) {
            orderFacade.resetCombined();
        } else {
            // The callbacks fire only when the order's membership and the facade flag disagree.
            // Repeated calls with the same state change nothing.
            if (createdOrder.isPartOfCombined() && !orderFacade.isCombined()) {
                orderFacade.setCombined(true);
                onOrderCombined(createdOrder.getOrderId(), createdOrder.isCanBeCombined(), createdOrder.isPartOfCombined());
            } else if (!createdOrder.isPartOfCombined() && orderFacade.isCombined()) {
                orderFacade.setCombined(false);
                onOrderSeparated(createdOrder.getOrderId(), createdOrder.isCanBeCombined(), createdOrder.isPartOfCombined());
            }
        }
    }

    private AnimationOrder createTouchState(MotionEvent event) {
        OrderFacade orderFacade = OrderFacade.getInstance();

        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        AnimationOrder animationData = new AnimationOrder();

        // Any failure while filling the snapshot is logged and swallowed. The caller still gets
        // the object, with the fields set before the failure kept and the rest left at their
        // defaults.
        try {
            animationData.rootView = rootLayout;

            animationData.mainContainer = mainContainer;
            animationData.dragLayout = interceptLayout;
            animationData.contentContainer = contentContainer;
            animationData.overlayView = overlayView;
            animationData.motionEvent = event;
            // The same views under the names ContainerDragAnimator reads: the draggable container
            // it resizes, the bottom block below it, the content and the touch.
            animationData.container = mainContainer;
            animationData.bottomView = contentContainer;
            animationData.contentView = orderContentView;
            animationData.event = event;

            animationData.orderContentView = orderContentView;
            animationData.orderStatusView = crewListView;
            animationData.hasCreatedOrder = createdOrder != null;

            // While waiting for crew confirmation, the sheet animates as if no crew were selected,
            // whatever the facade reports.
            if (isWaitingCrewConfirmation()) {
                animationData.hasSelectedCrew = false;
            } else {
                animationData.hasSelectedCrew = orderFacade.isCrewSelected() || (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null);
            }

            // Only one view gets the alpha animation. The first visible one wins, in this order:
            // acceleration, secondary panel, auction, then the order content view's own choice.
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationData.alphaAnimatedView = accelerationView;
            } else if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationData.alphaAnimatedView = secondaryPanel;
            } else if (auctionView != null && auctionView.isDisplayed()) {
                animationData.alphaAnimatedView = auctionView;
            } else if (orderContentView != null) {
                animationData.alphaAnimatedView = orderContentView.getViewToAlphaAnimation();
            }

            // The state is forced to "new" while waiting for crew confirmation. Otherwise it is
            // null when the chat is open or there is no created order.
            if (isWaitingCrewConfirmation()) {
                animationData.orderState = "new";
            } else {
                animationData.orderState = (!isChatOpened && createdOrder != null) ? createdOrder.getState() : null;
            }

            animationData.bottomPanelHeight = bottomPanelHeight;
            animationData.contentHeight = contentHeight;
            animationData.containerHeight = ViewLayoutUtils.measureHeight(contentContainer);

            animationData.orderAccepted = orderFacade.isOrderAccepted();
            animationData.hasBottomCorner = orderContentView != null && orderContentView.hasBottomCorner();
            animationData.showCrewNotice = shouldShowCrewNotice();

            animationData.hasActiveTrip = orderFacade.hasActiveTrip();
            animationData.isPriorOrder = createdOrder != null && createdOrder.isPrior();
            animationData.screenHeight = ScreenUtils.getScreenHeight();

            if (pendingCrewCount == 0) {
                // Computed once and then cached: zero means not yet measured. Example: a 2400 px
                // screen with an 80 px status bar gives 2320, which is reused on every later
                // touch.
                pendingCrewCount = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this);
            }

            animationData.usableHeight = pendingCrewCount;

        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }

        return animationData;
    }

    private boolean isAnyChatVisible() {
        return (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) ||
                (auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.VISIBLE);
    }

    private void onGoClick(View view) {
        enableGeocodeFromCurrentPosition();
    }

    private void showCancelError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideLoadingViews();

        ErrorLogger.getInstance().log(throwable);
    }

    private void exitToMain() {

        // The pending order and dialog listener are dropped before leaving. When buses are
        // selected, offline mode is turned off and crew types are applied before the main screen
        // opens and this activity finishes.
        OrderFacade.getInstance().setPendingOrder(null);

        clearDialogListener();

        if (CrewTypeRepository.getInstance().isBusesSelected()) {
            CrewTypeRepository.getInstance().setOfflineMode(false);
            CrewTypeRepository.getInstance().applyCrewTypes();
        }

        MainActivity.launch(this);

        finish();
    }

    private void showOrderExpanded() {

        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        }

        if (interceptLayout != null && secondaryPanel != null) {
            replaceViewInGroup(interceptLayout, secondaryPanel);
        }

        onPanelAttached();
    }

    private void refreshScreen() {

        cancelPendingRequest();

        RequirementsManager.getInstance().refresh();

        // The sheet animates to the status view only when it is not already STATUS or MAXIMIZED.
        // The secondary panel and chat must also be hidden, with no cancel dialog or editing open.
        if (orderContentView != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {

            if (secondaryPanel != null && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                    if (!orderContentView.isCancelDialogShown() && !orderContentView.isEditingShown()) {
                        if (secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                            setSecondaryPanelVisible(false);
                        } else {
                            animateToStatus(createTouchState(null), () -> checkCrewAvailability());
                        }
                    }
                }
            }
        }

        if (crewListView != null) {
            crewListView.updateForActiveOrder(hasStateChanged());
        }

        if (!currentCrewState.equals(previousCrewState)) {
            isTransitionRunning = false;
        }

        if (orderContentView != null) {
            orderContentView.refreshOrderInfo();
        }

        refreshLayoutState();

        if (OrderFacade.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);

            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getCreatedOrder());
            }
        }

        // Any pending auction is cleared once the active order is shown.
        auctionPending = false;

        // The crew-on-the-way event is sent at most once per activity instance.
        if (!hasInitialized) {
            hasInitialized = true;
            logCrewOnTheWayEvent();
        }

        stopAutoSearch();
    }

    private void updateBottomPanel() {
        // While searching with no crews available, the search panel wins. An auction panel already
        // on screen stays. Otherwise the search panel is shown when auctions are off for both the
        // repository and the order, and the full order panel is shown when either has them on.
        if (isSearching() && !hasAvailableCrews()) {

            if (shouldShowAuctionPanel()) {
                setLoadingVisible(true);
            }

            showCrewSearchPanel();
        } else if (!CrewRepository.getInstance().isAuctionEnabled() && !OrderFacade.getInstance().isAuctionOrder()) {
            if (auctionView != null && auctionView.isDisplayed()) {
                showAuctionPanel();
            } else {
                showCrewSearchPanel();
            }
        } else {
            if (auctionView != null && auctionView.isDisplayed()) {
                showAuctionPanel();
            } else {
                showFullOrderPanel();
            }
        }
    }

    public static boolean isOrderError(SelectCrewActivity selectCrewActivity, Throwable error) {
        return hasOrderError(selectCrewActivity, error);
    }

    private Completable getPaymentCompletable() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Missing payment options count as having no Google Pay transaction.
        GpayTransaction gpayTransaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;

        // A transaction is requested only when Google Pay is selected and none is held yet.
        if (paymentManager.isGooglePaySelected() && gpayTransaction == null) {
            return paymentManager.requestGooglePayTransaction()
                    .ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    private String getDriverPhoneNumber() {
        CrewInfo assignedCrew = findAssignedCrew();

        // Null when no crew is assigned.
        if (assignedCrew == null) return null;

        return assignedCrew.getDriverPhone();
    }

    private boolean isTouchNearStart(float x, float y) {
        // -1 on either coordinate means no touch start is recorded, so nothing counts as near. The
        // start Y is compared with y and the drag offset with x.
        if ( startTouchY == -1 || dragOffset == -1 ) return false;

        float threshold = 30f;

        float distanceY = Math.abs(startTouchY - y);
        float distanceX = Math.abs(dragOffset - x);

        // Both axes must be strictly under 30 px. Example: a start of (100, 500) and a touch at
        // (120, 525) is near, but a touch at (100, 530) is not.
        return distanceY < threshold && distanceX < threshold;
    }

    private void onCloseClick(View view) {
        hideLoadingViews();
    }

    private void maximizeOrderContent3() {

        // All four views are needed; if any is missing, nothing changes.
        if (orderContentView == null || auctionView == null || overlayView == null || crewListView == null) return;

        overlayView.setVisibility(View.GONE);

        hideTimerViews();

        orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);

        resetOverlayBackgrounds();

        replaceViewInGroup(interceptLayout, auctionView);

        logAuctionDriverListOpen();

        if (crewListView != null) {
            crewListView.updateForAuction(hasStateChanged());
        }
    }

    private static void emptyAction() {

    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void restoreOrderState() {

        autoZoom = false;

        hideTimerViews();

        OrderFacade orderFacade = OrderFacade.getInstance();

        // A pending crew becomes the current crew only when no auction is pending.
        if (orderFacade.getPendingCrew() != null && !auctionPending) {
            orderFacade.setCurrentCrew(orderFacade.getPendingCrew());
            removeCrewFromList();
        }

        if (!auctionPending) {
            if (!orderFacade.isOrderAccepted() && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                if (crewListView != null) {
                    crewListView.showRestoredOrder();
                }
            } else {
                if (crewListView != null) {
                    crewListView.updateForSelection(hasStateChanged());
                }
            }
        }

        RequirementsManager.getInstance().refresh();

        cancelPendingRequest();

        loadCrewInfo();

        // Reacts only to the change into CREW_UNAVAILABLE. The first restore of an existing order
        // finishes at once, without the selection animation.
        if (previousCrewState != CrewState.CREW_UNAVAILABLE && currentCrewState == CrewState.CREW_UNAVAILABLE) {
            if (isFirstRestore && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                isFirstRestore = false;
                createSelectionEndListener().onFinished();
            } else {
                if (orderContentView != null && orderContentView.isCrewListAvailable() && !CrewRepository.getInstance().isAutoSelectEnabled()) {
                    orderContentView.hideCrewList();
                }

                animateToSelection(createTouchState(null), createSelectionEndListener());
            }
        }

        if (bottomFragment != null && orderContentView != null) {
            // Selection mode stays on only with a pending crew while the content is in the
            // SELECTION state.
            bottomFragment.setSelectionMode(OrderFacade.getInstance().getPendingCrew() != null && orderContentView.getAnimatingState() == AnimatingContainerState.SELECTION);
        }

        stopAutoSearch();
    }

    private void updateOrderPanels() {

        if (isSearching()) {

            showCrewSearchPanel();

        } else if (orderContentView.isCrewListAvailable() && !CrewRepository.getInstance().isAutoSelectEnabled()) {

            orderContentView.showCrewList();
        }

        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null && createdOrder.getState() != null) {
            // Once the order has left "new" and no confirmation is awaited, the assigned crew
            // panel is shown unless a search is running.
            if (!createdOrder.getState().equals("new") && !isWaitingCrewConfirmation()) {

                // During a search, an expanded content view is reset and collapsed rather than
                // replaced.
                if (isSearching()) {
                    if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED) {

                        orderContentView.resetContentState();

                        orderContentView.setExpanded(false);
                    }
                } else {
                    showAssignedCrewPanel();
                }

            } else if (OrderFacade.getInstance().isCrewAssigned()) {
                showAssignedCrewPanel();
            } else if (auctionView.isDisplayed()) {
                showAuctionPanel();
            } else if (orderContentView != null && orderContentView.getAnimatingState() == AnimatingContainerState.EXPANDED && isSearching()) {
                orderContentView.resetContentState();
                orderContentView.setExpanded(false);
            } else {
                showFullOrderPanel();
            }
        }
    }

    /**
     * Called from the order stream in startOrderCreation for each order id.
     */
    public static Publisher loadOrderStreamFor(SelectCrewActivity selectCrewActivity, OrderFacade orderFacade, Long orderId) {
        return selectCrewActivity.loadOrderStream(orderFacade, orderId);
    }

    static ViewGroup getContainerView(SelectCrewActivity selectCrewActivity) {
        return selectCrewActivity.contentContainer;
    }

    private void clearOrderData() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null) {
            // All three payment records for the order are cleared. Nothing happens when there is
            // no created order.
            PaymentManager.getInstance().clearPendingPayment(createdOrder.getOrderId());
            PaymentManager.getInstance().clearPaymentResult(createdOrder.getOrderId());
            PaymentManager.getInstance().clearOrderPayment(createdOrder.getOrderId());
        }
    }

    private int computeBottomOffset() {
        // Returns 0 when any of the three views is missing.
        if (crewListView == null || bottomFragment == null || orderContentView == null) {
            return 0;
        }

        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int rimDimension = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerDimension = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The status view's height is used only while it is attached to the window. Before that,
        // the bottom buttons' height stands in.
        int height = crewListView.isAttachedToWindow() ? crewListView.getHeight() : bottomFragment.getHeight();
        // Example: root 2000, rim 56, corner 16 and panel 300 give 1628. With a bottom corner, the
        // corner is added back, giving 1644.
        int slidingPixels = rootLayout.getMeasuredHeight() - rimDimension - cornerDimension - height;

        if (orderContentView.hasBottomCorner()) {
            return slidingPixels + cornerDimension;
        }

        return slidingPixels;
    }

    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    // The result is unboxed, so it must not be null. Updates restart only while crewSubscription
    // is still set. Nulling it means a second true result does not restart them again.
    private void onCrewCheckResult(Boolean result) {
        if (result) {
            if (crewSubscription != null) {
                crewSubscription.dispose();
                crewSubscription = null;
                restartOrderUpdates();
            }
        }
    }

    // Undoes the edit mode set up by enableGeocodeFromCurrentPosition or startAddressSelection,
    // including the markers type saved there.
    private void restoreAfterEdit() {
        if (crewListView != null) {
            crewListView.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }
        if (contentContainer != null && crewListView != null) {
            // The status view is reattached before it is made visible, so it never appears outside
            // its container.
            attachToContainer(contentContainer, crewListView);
        }
        if (drawerLayout != null) {
            // Mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can open again after
            // editing.
            drawerLayout.setDrawerLockMode(0);
        }
        if (crewListView != null) {
            crewListView.setVisibility(0);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(0);
        }
        statusShown = true;
        editingInProgress = false;
        // A running expand or collapse is left alone, so this state does not override the state
        // that the animation will set when it ends.
        if (orderContentView != null && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
        }
        if (mapView != null) {
            if (isMapReady()) {
                int height = getStatusPanelHeight();
                // Too small a panel height falls back to the default padding
                int padding = height < 100 ? getDefaultBottomPadding() : height;
                mapView.setBottomPadding(padding);
            }
            // This restores the type saved before editing. It is null if no edit saved one.
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshIfReady();
        }
        updateMenuButton();
    }

    private void handleRequestError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        ErrorReporter.getInstance().report(error);
    }

    // Any code other than SUCCESS is reported as an error carrying that code. Progress is hidden
    // on both paths.
    private void onOrderUpdated(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            // The menu view is refreshed before it is hidden, so it holds the new amount the next
            // time it opens.
            if (isAmountEditorShown()) {
                mainMenuView.refresh();
            }
            hideAmountEditor();
            hideProgress();
        } else {
            onUpdateOrderError(new Exception("error code " + result.code));
            hideProgress();
        }
    }

    private void updateStatusActions() {
        if (crewListView != null) {
            crewListView.setCallAvailable(isCallAvailable());
        }
    }

    // Calls the listener once, after the next layout pass of the root view
    private void runAfterLayout(BaseActivity.LayoutListener listener) {
        // If the observer is no longer alive, nothing is registered and the listener is never
        // called.
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed before the callback runs, so a layout pass triggered
                    // by the callback does not call it again.
                    SelectCrewActivity.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (listener != null) {
                        listener.onLayoutReady();
                    }
                }
            });
        }
    }

    public static void handleSettingResult(Boolean result) {
        logSettingResult(result);
    }

    public static void handleStatusError(SelectCrewActivity activity, Throwable error) {
        activity.onStatusRequestFailed(error);
    }

    public static void handleUpdateResult(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdated(result);
    }

    static int getPanelOffset(SelectCrewActivity activity) {
        return activity.panelOffset;
    }

    private void toggleTracking() {
        if (CrewRepository.getInstance().isTrackingActive()) {
            CrewRepository.getInstance().stopTracking();
        } else {
            CrewRepository.getInstance().startTracking();
        }
    }

    // Used for a new order. Both choices clear the selected crew and close this screen. Filling
    // funds opens the funds screen; declining drops a pending session and returns to the main
    // screen.
    private InsufficientFundsDialog.Listener createFundsDialogListenerForNewOrder() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderFacade.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.launchUncreatedOrderReturnToMain(activity, () -> SelectCrewActivity.onFundsFillingClosed(activity));
                SelectCrewActivity.this.finish();
            }

            @Override
            public void onDismiss() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderFacade.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
                MainActivity.start(SelectCrewActivity.this);
                SelectCrewActivity.this.finish();
            }
        };
    }

    private boolean isOrderRefused() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        // A missing order counts as refused. && binds tighter than ||, so the state check applies
        // only when an order exists.
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    private void onCollapseFinished() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
        }
        onContentCollapsed();
    }

    private static void notifySuccess(OrderStatusView.SuccessCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    // A null value means the check failed. A false value changes nothing.
    private void onTrackingStateChanged(Boolean enabled) {
        if (enabled == null) {
            onCheckFailed();
        } else if (enabled) {
            refreshPanels();
            // toggleTracking flips whatever state the repository is in now, so this call depends
            // on that state being current.
            toggleTracking();
            restartOrderUpdates();
            updateTrackingButton();
        }
    }

    // Returns the zone unchanged so the call can be chained. If there is no updated order, nothing
    // is stored.
    private static TaxophoneTimeZone setDepartureTimeZone(OrderFacade provider, TaxophoneTimeZone zone) {
        UpdatedOrder order = provider.getUpdatedOrder();
        if (order != null) {
            order.setDepartureTimezone(zone);
            provider.setUpdatedOrder(order);
        }
        return zone;
    }

    private void onOrderStateUpdated2() {
        // The change flags are cleared first, so a later change to the order is seen as new.
        OrderFacade.getInstance().resetStatusChanged();
        OrderFacade.getInstance().resetCrewChanged();
        OrderFacade.getInstance().resetRouteChanged();
        // Content is collapsed only from a state other than STATUS or MAXIMIZED, only while chat
        // is not visible, and only when no expand or collapse is running.
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingContainerState.STATUS
                && orderContentView.getAnimatingState() != AnimatingContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
                collapseOrderContent(createTouchState(null), () -> onOrderContentCollapsed());
            }
        }
        if (crewListView != null) {
            crewListView.updateCallAvailable(isCallAvailable());
        }
        if (OrderFacade.getInstance().hasCreatedOrder()) {
            setSearchRadarVisible(false);
            setSearchAnimationVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderFacade.getInstance().getCreatedOrder());
            }
        }
        showOrderedCrew();
        if (orderContentView != null) {
            // The crew has just left the queue while the content is collapsed
            if (currentCrewState != CrewState.IN_QUEUE && previousCrewState == CrewState.IN_QUEUE
                    && orderContentView.getAnimatingState() == AnimatingContainerState.COLLAPSED) {
                expandOrderContent(createTouchState(null), () -> onOrderContentExpanded());
            }
        }
        updateChatButton();
    }

    private void rememberOrderStartTime() {
        // -1 means that the start time has not been stored yet
        if (OrderFacade.getInstance().getOrderStartTime() == -1L) {
            OrderFacade.getInstance().setOrderStartTime(System.currentTimeMillis());
        }
    }

    public static void handleTimeZone(TaxophoneTimeZone zone) {
        onTimeZoneUpdated(zone);
    }

    static ComplexAnimatorController getComplexAnimator(SelectCrewActivity activity) {
        return activity.complexAnimator;
    }

    private void cancelOrderNotifications() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            NotificationProvider.getInstance().cancelOrderNotification(String.valueOf(order.getOrderId()));
            NotificationProvider.getInstance().setCurrentOrderId(null);
        }
    }

    // Used for an existing order. Unlike the new-order variant, neither choice finishes this
    // screen.
    private InsufficientFundsDialog.Listener createFundsDialogListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderFacade.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.launchCreatedOrder(activity, () -> SelectCrewActivity.onFundsFillingClosed(activity));
            }

            @Override
            public void onDismiss() {
                SelectCrewActivity.markFundsDialogHandled(SelectCrewActivity.this);
                OrderFacade.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
            }
        };
    }

    private boolean isSheetDetected() {
        return sheetState != null && sheetState != SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
    }

    private void animateCollapse() {
        animationHelper.collapseStatusPanel(createTouchState(null), () -> onCollapseFinished());
    }

    private void notifyError(OrderStatusView.ErrorCallback callback, Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void handleUpdateError2(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onAuthorizationFailed();
        }
        ErrorReporter.getInstance().report(error);
    }

    private static SingleSource saveOrderTimeZone(OrderFacade provider, TaxophoneTimeZone zone) {
        return provider.saveUpdatedOrder();
    }

    // Runs when the order status changes. It refreshes markers, timer, acceleration, status and
    // content, and it shows the crew info panel when a crew is assigned or on its way.
    private void onOrderStatusChanged() {
        updateCrewMarker();
        updateOrderTimer();
        updateAccelerationButton();
        if (accelerationView != null) {
            accelerationView.reset();
        }
        crewInfoPending = false;
        if (currentCrewState != null && (currentCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                || currentCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || currentCrewState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)
                || currentCrewState.equals(CrewState.CREW_IS_ON_THE_WAY)
                || currentCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            crewInfoDismissed = false;
            // The crew info panel opens only if the auction is collapsed, the content is not
            // animating, neither the acceleration nor the secondary panel is visible, and crew
            // tracking is not active in tracking mode.
            if (canShowCrewInfo()) {
                if (auctionView != null && accelerationView != null && orderContentView != null && secondaryPanel != null
                        && !auctionView.isExpanded() && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
                    AccelerationView.DisplayState displayState = accelerationView.getDisplayState();
                    AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
                    if (displayState != visible && secondaryPanel.getDisplayState() != visible
                            && (!isTrackingMode() || !CrewRepository.getInstance().isTrackingEnabled()) && !crewInfoDismissed) {
                        showCrewInfoPanel(createTouchState(null), () -> onCrewInfoShown());
                    }
                }
            }
            showCrewOnMap();
        }
        if (crewListView != null) {
            crewListView.refreshStatus();
            crewListView.setCallAvailable(isCallAvailable());
        }
        if (mapView != null && isMapReady()) {
            mapView.setBottomPadding(getStatusPanelHeight());
        }
        // Listening for a state update is one-shot. Once any update arrives, the pulse stops and
        // acceleration is allowed again.
        if (accelerationView != null && accelerationView.isListeningOrderStateUpdate()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.stopPulse();
            accelerationView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        // The rating request and the prepaid badge follow the current order data on every status
        // change.
        if (OrderFacade.getInstance().isRatingRequired()) {
            finishOrder2();
        }
        if (OrderFacade.getInstance().isPrepaidOrder()) {
            if (orderContentView != null) {
                orderContentView.showPrepaidBadge();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hidePrepaidBadge();
            }
        }
    }

    private String getOrderState() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getState();
        }
        // Returns an empty string when there is no created order.
        return "";
    }

    @Override
    public void onCrewSelected(CrewInfo info) {
        OrderFacade.getInstance().setSelectedCrew(info);
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void hideAmountEditor() {
        if (mainMenuView != null && auctionView != null) {
            hideKeyboard(mainMenuView.getEditView());
            ViewAnimations.hideWithDim(mainMenuView, auctionView.getBlackBackground(), () -> onEditViewHidden());
        }
    }

    @Override
    protected void onDisconnected() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isOnline()) {
            showNoInternetMessage();
        }
        cancelCrewAvailabilityCheck();
    }

    public void animateViewScale(View view, boolean show) {
        if (show) {
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            view.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L);
        }
    }

    // The order and the last location are read before the provider is cleared, so the finish
    // report still gets them.
    public void finishOrder() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        Location location = LocationProvider.getInstance().getLastLocation();
        OrderFacade.clearCreatedOrder();
        OrderFacade.clearUpdatedOrder();
        clearMapOverlays();
        ApplicationProvider.getInstance().clearOrderData();
        reportOrderFinished(order, location);
        // Screens for new and auto-search orders just close. A restored order also clears the
        // selected crew and any pending session, then returns to the main screen. Other modes keep
        // this screen open.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER) && !orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                OrderFacade.getInstance().setSelectedCrew(null);
                if (OrderSession.getInstance().isPending()) {
                    OrderSession.getInstance().setPending(false);
                    OrderSession.getInstance().clear();
                }
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        // Updates stop in every mode, even after finish has been called.
        stopUpdates();
        finishingOrder = false;
    }

    @Override
    public void enableGeocodeFromCurrentPosition() {
        if (mapView != null && orderContentView != null) {
            OrderFacade.getInstance().setEditMode(true);
            mapView.setCanGeocodeFromCurrentPosition(true);
            // The current markers type is saved so restoreAfterEdit can put it back.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();
        }
        hideOrderPanels();
        showEditControls();
    }

    @Override
    public boolean isPanelLocked() {
        return panelLocked;
    }

    @Override
    public void onOrderAborted() {
        // The flag keeps a repeated abort event from stacking dialogs. It is not cleared here, so
        // the dialog shows at most once per instance.
        if (!isAbortDialogShown) {
            isAbortDialogShown = true;
            stopOrderTracking();
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            // An empty reason is passed when no created order exists.
            String reason = order != null ? order.getAbortReason() : "";
            OrderAbortedDialog dialog = new OrderAbortedDialog();
            // The dialog cannot be dismissed with back, so onOrderAbortedConfirmed is the only way
            // out.
            dialog.setCancelable(false);
            dialog.setReason(reason);
            dialog.setOnCloseListener(() -> onOrderAbortedConfirmed());
            dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

    @Override
    public void onShareClicked() {
        if (crewListView != null) {
            // Sharing is disabled while the text is requested, so repeated taps do not start
            // parallel requests.
            crewListView.setShareEnabled(false);
        }
        Disposable subscription = OrderFacade.getInstance().requestShareText().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> handleShareText(this, value),
                        error -> handleShareError(this, error));
        // The subscription is kept in disposables so it can be disposed together with the others.
        disposables.add(subscription);
        showShareProgress();
    }

    @Override
    public void startAddressSelection(RoutePointFocus addressType, UpdatedOrder order, Runnable runnable) {
        if (mapView != null) {
            // The markers type is saved before switching to ORDER_EDIT, for restoreAfterEdit.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                // Clearing the track keeps the old route from being drawn while a point is being
                // chosen.
                createdOrder.setTrack(null);
            }
            mapView.refreshIfReady();
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
            mapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updateRoutePoint(addressType, order);
            pinView.refresh();
        }
        animationHelper.animateComboStatusPanelSlideIn(createTouchState(null), createCollapseCallback(runnable));
    }

    public void enableActionButton() {
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
    }

    @Override
    protected void onConnected() {
        // Updates restart 2000 ms after the connection returns, not at once.
        new Handler().postDelayed(() -> restartOrderUpdates(), 2000L);
        hideNoInternetMessage();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadState();
        }
    }

    public void onPanelIdle() {}

    public void disableActionButton() {
        if (actionButton != null) {
            actionButton.setEnabled(false);
        }
    }

    @Override
    public void setKeyboardPanMode() {
        Window window = getWindow();
        if (window != null) {
            // 32 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN. The window pans instead of
            // resizing when the keyboard opens.
            window.setSoftInputMode(32);
        }
    }

    @Override
    public void scheduleRefresh() {
        // The 100 ms delay gives the keyboard change time to apply before the refresh.
        new Handler().postDelayed(() -> refreshAfterKeyboard(), 100L);
    }

    @Override
    public void setKeyboardResizeMode() {
        Window window = getWindow();
        if (window != null) {
            // 16 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE. The window is resized to
            // fit above the keyboard.
            window.setSoftInputMode(16);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void updateStatus(CrewState status) {
        // The config flag chooses between the animated and the immediate status update.
        if (AppConfig.getInstance().isExtendedStatusEnabled()) {
            updateStatusAnimated(status);
        } else {
            updateStatusWithoutAnimation(status);
        }
    }

    public void showOrderedCrew() {
        refreshPanels();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && mapLayer != null && orderContentView != null) {
                AccelerationView.DisplayState displayState = chatView.getDisplayState();
                AccelerationView.DisplayState hidden = AccelerationView.DisplayState.HIDDEN;
                // The map becomes interactive and switches to crew markers only when chat and the
                // auxiliary view are hidden and no edit is running.
                if (displayState == hidden && auxiliaryView.getDisplayState() == hidden && !orderContentView.isEditing()) {
                    mapLayer.setMapUserInteractionEnabled(true);
                    boolean longPressEnabled = DebugSettings.getInstance().isLongPressEnabled();
                    mapLayer.setLongPressable(longPressEnabled);
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                    mapView.refreshIfReady();
                } else {
                    // Applied later, when the covering panels are closed
                    markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
                }
            } else {
                // If any of the panels is missing, the type is stored instead of applied.
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // The secondary panel is closed once the order no longer requires it.
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                && !OrderFacade.getInstance().isSecondaryPanelRequired()) {
            setSecondaryPanelVisible(false);
        }
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        // Content switches to the created-order state only after a crew is assigned.
        if (order != null && order.getAssignedCrew() != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
            }
        }
    }

    @Override
    public void updateFooterButton(boolean isVisible, Runnable clickAction, boolean allowContinue, boolean usePendingUpdate) {
        if (footerButton != null) {
            footerButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (clickAction != null) {
            if (footerButton != null) {
                footerButton.setOnClickListener(view -> onDoneButtonClick(clickAction, view));
            }
        } else {
            if (footerButton != null) {
                footerButton.setOnClickListener(null);
            }
        }
        if (!isVisible) {
            if (mapView != null) {
                mapView.refreshIfReady();
            }
            // When the footer hides after a done click with a pending update requested, the edited
            // order is sent at once; this takes priority over discarding edits.
            if (usePendingUpdate && doneButtonClicked) {
                updateExistingOrder();
            } else if (!allowContinue && !doneButtonClicked) {
                if (orderContentView != null) {
                    // Suggested edits keep their pending state; only the map and pin are reset
                    // below.
                    if (!orderContentView.isSuggestedEdit()) {
                        OrderFacade.getInstance().clearPendingOrderUuidState();
                        orderContentView.clearPendingEdits();
                        orderContentView.refreshOrderAndRequirements();
                        orderContentView.setOrderUpdatedNow(false);
                    }
                    if (mapView != null) {
                        // The map and the pin each get the result of their own
                        // createUpdatedOrderCopy call, so both show the order state left after the
                        // reset above.
                        mapView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        mapView.refreshIfReady();
                    }
                    if (pinView != null) {
                        pinView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        pinView.refreshIfReady();
                    }
                }
            } else {
                checkOrderUpdates();
            }
        }
        // This resets on every call, so a done click only affects the next time the footer is
        // hidden.
        doneButtonClicked = false;
    }

    @Override
    public void setTabLayoutVisible(boolean isVisible) {
        if (tabLayout != null) {
            tabLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void exitActivity() {
        clearDialogListener();
        ApplicationProvider.getInstance().softLogout();
        // Clears the dialog listener before softLogout. Restoring mode then returns to
        // MainActivity and turns offline mode off if buses were selected.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            // Picker updates are skipped while a finger is down on the map, so the location only
            // changes once the drag ends.
            if (auxiliaryView != null && !isTouchDown) {
                auxiliaryView.setLocation(location);
                auxiliaryView.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void onWarningRequested() {
        Disposable disposable = OrderFacade.getInstance().getWarningState()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWarningStateLoaded, throwable -> handleWarningStateError(this, throwable));
        disposables.add(disposable);
    }

    @Override
    public void resetMapState(Runnable callback) {
        if (mapView != null) {
            // Geocoding from the current and map positions is stopped before the container hides,
            // so no address lookup updates the fields during the hide.
            mapView.cancelAddressSubscription();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        OrderFacade.getInstance().setSpecialFlow(null);
        PinViewAnimations.setVisibleAnimated(pinView, false, null);
        PinViewAnimations.setVisibleAnimated(centerPin, false, null);
        // The callback runs only after the container hide animation.
        animationHelper2.hideSlidingOut(createTouchState(null), createExpandCallback(callback));
    }

    public void showCrewPanels() {
        // Runs only when the chat view is not attached yet, so calling it again while the chat is
        // shown does nothing.
        if (chatView != null && crewListView != null && interceptLayout != null && !chatView.isAttachedToWindow()) {
            // Heights are saved only while the location picker is detached, so they come from the
            // normal layout.
            if (auxiliaryView != null && !auxiliaryView.isAttachedToWindow()) {
                contentHeight = crewListView.getHeight();
                bottomPanelHeight = interceptLayout.getHeight();
            }
            // showedCrewHint is static and shared by all instances. Once it is set, the panels
            // open directly without the hint animation.
            if (showedCrewHint) {
                maximizeOrderContent();
                expandOrderView();
            } else {
                animateChatExpand(createTouchState(null),
                        () -> expandOrderView());
            }
        }
    }

    public void finishAfterOrdersCheck() {
        // Elements are cast to CreatedOrder below, so the list must hold only that type.
        List orders = OrderFacade.getInstance().getOrders();
        int numOrders = orders != null ? orders.size() : 0;

        // A single aborted order does not count as an active one
        if (orders != null && orders.size() == 1) {
            CreatedOrder createdOrder = (CreatedOrder) orders.get(0);
            if (createdOrder != null && createdOrder.getState() != null && createdOrder.getState().equals("aborted")) {
                // With orders holding just one "aborted" order, the count becomes 0 and restoring
                // mode returns to MainActivity. With two orders, where one is aborted, the count
                // stays 2.
                numOrders = 0;
            }
        }

        clearDialogListener();

        // The cashless flag is read before softLogout and written back after it, so the logout
        // does not change it.
        boolean cashlessAllowed = PaymentManager.getInstance().isCashlessAllowed();
        ApplicationProvider.getInstance().softLogout();
        storeCurrentOrderId();

        if (orderMode != null && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            if (numOrders == 0) {
                MainActivity.launch(this);
            }
        }

        PaymentManager.getInstance().setCashlessAllowed(cashlessAllowed);

        if (numOrders > 0) {
            CurrentOrdersActivity.launch(this, getListType());
        }
        finish();
    }

    @Override
    public void resetMapPointVisibility() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refreshIfReady();
        }
    }

    public void showChatPanel() {
        if (chatView != null && crewListView != null && interceptLayout != null && !chatView.isAttachedToWindow()) {
            if (auxiliaryView != null && !auxiliaryView.isAttachedToWindow()) {
                contentHeight = crewListView.getHeight();
                bottomPanelHeight = interceptLayout.getHeight();
            }
            // The same flow as showCrewPanels, with the chat mode opened at the end.
            if (showedCrewHint) {
                maximizeOrderContent();
                expandOrderView();
                onNavigate(MarkersDisplayingType.CHAT);
            } else {
                animateChatExpand(createTouchState(null),
                        () -> showChatMode());
            }
        }
    }

    public void completeOrderFinish() {
        // The active order and last location are read before the order data and session are reset;
        // saveAddresses then gets those values from before the reset.
        CreatedOrder createdOrder = OrderFacade.getInstance().getActiveOrder();
        Location currLocation = AppPreferences.getInstance().getLastLocation();
        clearDialogListener();
        storeCurrentOrderId();
        cancelPendingRequest();
        OrderFacade.resetOrderData();
        OrderFacade.resetOrderSession();

        ApplicationProvider.getInstance().softLogout();
        saveAddresses(createdOrder, currLocation);

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setPendingOrderId(null);
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                CrewTypeRepository.getInstance().setOfflineMode(false);
                CrewTypeRepository.getInstance().applyCrewTypes();
            }
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
        // This is cleared after finish() is called, so it runs in every branch.
        awaitingCrews = false;
    }

    @Override
    public boolean isReady() {
        // The map counts as ready only at zoom 16.0 or closer. For example, 15.9 returns false.
        return mapView != null && mapView.getCurrentMapZoom() >= 16.0f;
    }

    public void whitenTopPanels() {
        if (contentContainer != null) {
            contentContainer.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
    }

    public void refreshLayoutState() {
        cancelPendingRequest();
        if (!needsCrewRefresh) {
            setupLayoutListeners();
        }

        if (orderContentView != null && crewListView != null) {
            if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                CrewInfo selectedCrew = OrderFacade.getInstance().getActiveOrder() != null
                        ? OrderFacade.getInstance().getActiveOrder().getAssignedCrew() : null;
                // This local value hides the contentHeight field, and the field is not changed
                // here.
                float contentHeight =
                        getResources().getDimension(R.dimen.order_content_approximate_view);
                // With an assigned crew, the panel height is raised to the approximate content
                // height only when that is more than 1.75 times the current one. For example, 800
                // against 400 gives 800, since 800 > 700. 800 against 500 keeps 500, since 800 <
                // 875.
                if (selectedCrew != null && contentHeight > 1.75f * bottomPanelHeight) {
                    bottomPanelHeight = (int) contentHeight;
                }
                setCrewPanelExpanded(false);
            }
            orderContentView.refreshComboLayout();
            crewListView.updateForCrewArrived(true);
        }

        if (mapView != null && mapLayer != null) {
            if (isPanelOpened()) {
                mapView.setBottomPadding(computeBottomPadding());
            }
            // Markers are applied now only when the chat, the picker and detail editing are all
            // inactive. Otherwise the type is stored in markersDisplayingType to apply later.
            if (chatView != null && auxiliaryView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press on the map follows the debug setting, not a fixed value.
                boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
                mapLayer.setLongPressable(isLongPressableInDebug);
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refreshIfReady();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onLocationRequested() {
    }

    @Override
    public void checkOrderUpdates() {
        // Only the owner of the order may send updates; for others this does nothing.
        if (!isCurrentUserOrderOwner()) {
            return;
        }
        OrderFacade orderFacade = OrderFacade.getInstance();
        // && binds tighter than ||, so an acceleration request sends an update even when the order
        // is unchanged or canUpdateOrder is false.
        if (orderFacade.isOrderChanged(UpdatedOrder.ChangeType.ALL) && orderFacade.canUpdateOrder() || isAccelerationRequested()) {
            isSelectionPending = true;
            // Whether addresses changed is read before the request, so the result handler gets the
            // state from before the update.
            boolean isAddressesUpdate = orderFacade.isOrderChanged(UpdatedOrder.ChangeType.ADDRESSES);
            if (orderContentView != null) {
                orderContentView.setUpdating(true);
                orderContentView.setOrderUpdatedNow(true);
                orderFacade.setMultiOrder(false);
            }
            // The availability check and crew subscription are stopped before the update request,
            // so they do not run alongside it.
            cancelCrewAvailabilityCheck();
            if (isAccelerationRequested()) {
                sendAccelerateEvent();
            }
            disposeCrewSubscription();
            // The time zone is checked first, and the order update is requested with that time
            // zone.
            Disposable disposable = TimeProvider.getInstance().requestTimeZone()
                    .map(timeZone -> setDepartureTimeZone(orderFacade, timeZone))
                    .flatMap(timeZone -> requestOrderUpdate(orderFacade, timeZone))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updateResult -> handleUpdateResult(this, orderFacade, isAddressesUpdate, updateResult),
                            throwable -> handleUpdateError(this, throwable));
            disposables.add(disposable);
        }
    }

    public void whitenBottomPanels() {
        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.white));
        }
    }

    public void finishOrderWithSuccess() {
        cancelPendingRequest();
        // The order state and payment are cleared before the finish screen opens and this activity
        // closes.
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearDialogListener();
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.start(this);
        PushMessageHandler.getInstance().clear();
        finish();
    }

    @Override
    public void updateEditView() {
        if (mainMenuView != null) {
            hideKeyboard(mainMenuView.getEditView());
        }
    }

    @Override
    public void onSupportRequested() {
        showSupportDialog();
    }

    public void showDialogForAction(BaseActivity.Callback callback) {
        animateHidePanel(createTouchState(null), () -> hideAndRunCallback(callback));
    }

    @Override
    public void onStatusChanged() {
        auctionActive = true;
        // With no order content view, or content already in STATUS or MAXIMIZED, crew availability
        // is checked directly. Otherwise the panel animates to status first and the search resumes
        // after that.
        if (orderContentView == null || orderContentView.getAnimatingState() == AnimatingContainerState.STATUS
                || orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED) {
            checkCrewAvailability();
        } else {
            animateToStatus(createTouchState(null), this::onResumeCrewSearch);
        }
        // The state is pushed in both branches, right after the animation starts.
        pushState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateOrderState();
    }

    @Override
    public void onCrewSelectionChanged(boolean hasSelection) {
        AnimationOrder animationState = createTouchState(null);
        // The selection flag is passed to the container animation, and the bottom panels turn
        // white when it completes.
        animationState.hasSelection = hasSelection;
        if (animationHelper2 != null) {
            animationHelper2.updateContainer(animationState, this::whitenBottomPanels);
        }
    }

    public void resetMapForDeparture() {
        // This re-arms the one-time setup in showAvailableCrews.
        auctionPending = false;
        cancelPendingRequest();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && orderContentView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    // Here map interaction is turned off. showAvailableCrews turns it back on for
                    // the same markers.
                    mapLayer.setMapUserInteractionEnabled(false);
                    mapLayer.setLongPressable(false);
                }
                mapView.updateMapView();
                mapView.refreshIfReady();
                return;
            }
            // A chat, picker or detail edit is open, so the markers are stored to apply later.
            markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
    }

    @Override
    public void onStatusAction(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorHandler) {
        Disposable disposable = OrderFacade.getInstance().updateCurrentOrder()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> invokeDisplayCallback(callback),
                        throwable -> handleStatusActionError(this, errorHandler, throwable));
        disposables.add(disposable);
    }

    @Override
    public void onResetCrewSelection() {
        animateCollapseBottomBlock(createTouchState(null), this::resetCrewListView);
    }

    public void showAvailableCrews() {
        // This runs only in the CREW_UNAVAILABLE state. A null currentCrewState would throw here.
        if (!currentCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.hideSwipeAndCombo();
            // auctionPending makes the setup below run once until resetMapForDeparture clears it,
            // while refreshIfReady still runs on each call.
            if (!auctionPending) {
                auctionPending = true;
                crewPicked = false;
                orderContentView.markSuggestedPending();
                orderContentView.setCurrentTabsState(CrewSortOrder.NEAREST);
                CrewRepository.getInstance().setSelectionActive(false);
                orderContentView.setListItemSelected(false);
                setAutoZoom(true);
                if (bottomFragment != null) {
                    replaceViewById(R.id.select_crew_activity_bottom_container, bottomFragment);
                }

                List crews = CrewRepository.getInstance().getAvailableCrews();
                // With no crews, the panel animates to selection with no follow-up. With nearest
                // crews, they are shown after the animation. Otherwise the crew list expands.
                if (crews == null || crews.isEmpty()) {
                    animateToSelection(createTouchState(null), null);
                } else if (CrewRepository.getInstance().hasNearestCrews()) {
                    animateToSelection(createTouchState(null), this::showCrewsOnSelection);
                } else {
                    animateCrewListExpand(createTouchState(null), this::onCrewListExpanded);
                }
            }
            orderContentView.refreshIfReady();
        }

        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && orderContentView != null &&
                    chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isKeepingDetailEdit()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    mapLayer.setMapUserInteractionEnabled(true);
                }
                boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
                if (mapLayer != null) {
                    mapLayer.setLongPressable(isLongPressableInDebug);
                }
                mapView.refreshIfReady();
                return;
            }
            markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
    }

    /**
     * What the cancel panel's expand hid and resized (showCancelOrderPanel kept the heights) shows again; the content keeps
     * the animating state the expand left, so the next order state animates to the status as before.
     */
    @Override
    public void onPanelClosed() {
        AnimatingContainerState state = orderContentView.getAnimatingState();
        hideOverlayOnStatus();
        ViewLayoutUtils.setViewHeight(interceptLayout, bottomPanelHeight);
        ViewLayoutUtils.setViewHeight(contentContainer, contentHeight);
        contentContainer.setVisibility(View.VISIBLE);
        restoreViewsAfterAnimation(null);
        orderContentView.setAnimatingContainerState(state);
    }

    public void showCancelOrderPanel(CrewState state) {
        // Returns early if the panel is already visible or there are no created orders, so the
        // saved heights are not overwritten.
        if (secondaryPanel == null || contentContainer == null || interceptLayout == null ||
                secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                !OrderFacade.getInstance().hasCreatedOrders()) {
            return;
        }
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        secondaryPanel.setCancelState(state);
        contentHeight = contentContainer.getHeight();
        // In auction mode the saved bottom panel height is kept as it is.
        if (order == null || !order.isInAuctionMode()) {
            bottomPanelHeight = interceptLayout.getHeight();
        }
        animateCancelExpand(createTouchState(null), this::showOrderExpanded);
    }

    public void animatePanels(boolean expand) {
        View contentView = overlayView;
        // Only views that are visible are scaled, so hidden views keep their size.
        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
            animateViewScale(overlayView, expand);
        }
        if (anchorView != null && anchorView.getVisibility() == View.VISIBLE) {
            animateViewScale(anchorView, expand);
        }
    }

    @Override
    public void onOrderDataRequested() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        // Without an active order, no image request is made.
        if (order != null) {
            Disposable disposable = OrderFacade.getInstance().loadOrderImage(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .flatMap(imageData -> prepareOrderImage(imageData))
                    .flatMap(loaded -> fetchOrderBitmap(loaded))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> showPreviewDialog(this, bitmap),
                            throwable -> handleOrderImageError(this, throwable));
            disposables.add(disposable);
        }
    }

    @Override
    public boolean isContentLoaded() {
        return auctionView != null && auctionView.isLoaded();
    }

    @Override
    public void setCrewPanelExpanded(boolean expand) {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        // In auction mode, expanding and collapsing use separate animations with opposite flags;
        // in other modes the panel hides and the crew list is hidden with the same flag.
        if (order.isInAuctionMode() && expand) {
            AnimationOrder state = createTouchState(null);
            state.expandAuction = true;
            state.showAuctionDetails = true;
            animateAuctionCollapse(state, () -> setCrewListBlocked(expand));
        } else if (order.isInAuctionMode()) {
            AnimationOrder state = createTouchState(null);
            state.collapseAuction = true;
            animateAuctionExpand(state, () -> onAuctionCollapsed());
        } else {
            animateHidePanel(createTouchState(null), () -> hideCrewList(expand));
        }
    }

    // Long press on the map opens the road event creation dialog when enabled
    @Override
    public void onLongPress(MotionEvent event) {
        boolean isLongPressableInDebug = DebugSettings.getInstance().isLongPressEnabled();
        if (isLongPressableInDebug && mapView != null) {
            // The touch point in screen coordinates is turned into a map position for the dialog.
            MapGeoPosition geoPosition = mapView.createMapPosition(event.getX(), event.getY());
            RoadEventDialog creationDialog = new RoadEventDialog();
            creationDialog.setListener(this);
            creationDialog.setPosition(geoPosition);
            creationDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    /**
     * There are two sets of rules. With an active order, it must allow combining and no chat may
     * be visible. Then either the client uses combined orders or the order is already part of a
     * combined one; in the second case a null client still passes. Without an active order, a
     * draft must exist. The global switch, the client and the current crew type must all enable
     * combining, with no chat visible. A null client or crew type gives false.
     */
    @Override
    public boolean canCombineOrders() {
        CreatedOrder active = OrderFacade.getInstance().getActiveOrder();
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (active != null) {
            return active.isCanBeCombined() &&
                    (!isAnyChatVisible()) &&
                    ((info != null && info.isUseCombinedOrders()) || active.isPartOfCombined());
        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return false;
        }

        CrewType cachedCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        return (CrewTypeRepository.getInstance().isCombinedOrdersEnabled() &&
                info != null &&
                info.isUseCombinedOrders() &&
                cachedCrewType != null &&
                cachedCrewType.isUseCombinedOrders() &&
                (!isAnyChatVisible()));
    }

    /**
     * The field is set to null after cancelling, so a repeated call does nothing.
     */
    @Override
    public void cancelAuctionSubscription() {
        if (auctionSubscription != null) {
            auctionSubscription.dispose();
            auctionSubscription = null;
        }
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onCameraMoved() {

    }

    @Override
    public void setAutoZoom(boolean flag) {
        autoZoom = flag;
    }

    @Override
    public void resetOverlayBackgrounds() {
        if (interceptLayout != null) {
            interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    @Override
    public void onChatOpened() {
        // Does nothing unless the facade reports chat as available and chatView exists.
        if (OrderFacade.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderFacade.getInstance().getChatCrewInfo());
                showCrewPanels();
            }
        }
    }

    /**
     * Returns silently when crew requests are unavailable. An active order without an assigned
     * crew also does nothing. Only a missing active order shows the error.
     */
    @Override
    public void cancelAssignedCrewOrder() {
        if (!CrewRepository.getInstance().isCrewRequestAvailable()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crew = order.getAssignedCrew();
            if (crew != null) {
                PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);

                PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
                PinViewAnimations.setVisibleAnimated(assignedCrewProgress, true, null);

                // The field holds only the latest request. Each request is also added to
                // disposables.
                assignedCrewSubscription = CrewRepository.getInstance()
                        .requestForCrew(crew.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> loadCrewPhoto(result), error -> dispatchRequestError(this, error));

                disposables.add(assignedCrewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
        }
    }

    /**
     * orderMode must be set before this is called, since equals is invoked on it. auctionActive is
     * cleared in every mode.
     */
    @Override
    public void closeOrderScreen() {
        clearDialogListener();
        ApplicationProvider.getInstance().softLogout();

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();

        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // In restore mode, the selected crew and any overridden crew type are reset before
            // MainActivity is launched. This way the main screen starts from the restored crew
            // type.
            OrderFacade.getInstance().setSelectedCrew(null);

            // The override flag is cleared before the type is restored.
            if (CrewTypeRepository.getInstance().isCrewTypeOverridden()) {
                CrewTypeRepository.getInstance().setCrewTypeOverridden(false);
                CrewTypeRepository.getInstance().restoreCrewType();
            }

            MainActivity.launch(this);
            finish();

        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        auctionActive = false;
    }

    @Override
    public void onMessagesUpdated() {

    }

    public void setSoftInputAlwaysHidden() {
        Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Runs when a load completes and undoes what a touch or camera move disabled: the footer, the
     * geocode progress and the controls.
     */
    @Override
    public void onLoadFinished() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }

        if (mapView != null && pinView != null) {
            pinView.setGeocodeInProgress(false);

            UpdatedOrder updatedOrder = mapView.getUpdatedOrderWorkCopy();
            setControlsEnabled(true);

            if (updatedOrder != null) {
                // A hidden pin applies the order only after its show animation ends. A visible pin
                // is refreshed from the order right away.
                if (!pinView.isPinVisible()) {
                    pinView.showPinAnimated(() -> applyUpdatedOrder(updatedOrder));

                } else {
                    pinView.resetTimeAndRefresh();
                    pinView.setUpdatedOrderWorkCopy(updatedOrder);
                    pinView.refreshFromOrder();
                }

                // The multi-order flag is cleared before the suggested order is updated, so one
                // flag set causes one update.
                if (orderContentView != null && OrderFacade.getInstance().isMultiOrderFlag()) {
                    OrderFacade.getInstance().setMultiOrder(false);
                    orderContentView.updateSuggestedOrder(updatedOrder);
                }
            }

            // Both geocode sources are switched off after each load. A new ACTION_DOWN or
            // enableGeocodeFromCurrentPosition must switch them on again.
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        // This refresh depends only on mapView and the provider flag, not on pinView.
        if (mapView != null && FeatureFlags.getInstance().isZenreNixProvider()) {
            mapView.refreshIfReady();
        }
    }

    /**
     * The cost of the active order is loaded first. Without an active order, nothing happens.
     */
    @Override
    public void onCancelRequested() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            Disposable disposable = AnalyticsStore.getInstance().loadOrderCost(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cost -> onCostLoaded(this, cost), error -> onCancelFailure(this, error));

            disposables.add(disposable);
        }
    }

    /**
     * Follows the same pattern as cancelAssignedCrewOrder but requests by driver id. Both methods
     * write to assignedCrewSubscription.
     */
    @Override
    public void loadAssignedDriver() {
        if (!CrewRepository.getInstance().isDriverRequestAvailable()) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crew = order.getAssignedCrew();
            if (crew != null) {
                PinViewAnimations.setVisibleAnimated(assignedCrewFrame, true, null);

                PinViewAnimations.setVisibleAnimated(assignedCrewIcon, true, null);
                PinViewAnimations.setVisibleAnimated(assignedCrewProgress, true, null);

                assignedCrewSubscription = CrewRepository.getInstance()
                        .requestForDriver(crew.getDriverId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> showCrewPhoto(result), error -> invokeHandleError3(this, error));

                disposables.add(assignedCrewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideLoadingViews();
        }
    }

    /**
     * The crew list is marked as loaded before returning to search.
     */
    @Override
    public void onCancelOrderClicked() {
        if (OrderFacade.getInstance().canReturnToSearch()) {
            if (orderContentView != null) {
                orderContentView.markCrewListLoaded();
            }

            resumeCrewSearch();

        } else {
            showUnableToCancelDialog();
        }
    }

    /**
     * The client cancels for the chosen reason: the server cancels the order and the panel closes, the order's aborted
     * update then shows the result; with no order made yet the screen closes.
     */
    @Override
    public void onCancelReasonSelected(OrderCancelReason reason) {
        OrderFacade.getInstance().setCancelReason(reason);
        cancelOrder(OrderFacade.getInstance().getActiveOrderId() > 0 ? this::hideCrewInfo : this::completeOrderFinish, this::onCancelOrderError);
    }

    /**
     * ACCELERATION_USED requests acceleration and logs the click. ACCELERATION_NOT_USED starts the
     * cancel flow. Any other status is ignored.
     */
    @Override
    public void onNegative() {
        AccelerationDialog.AccelerationStatus status = getAccelerationState();
        if (status == AccelerationDialog.AccelerationStatus.ACCELERATION_USED) {
            onAccelerationRequested();
            logAccelerateClick();

        } else if (status == AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED) {
            onCancelRequested();
        }
    }

    /**
     * The Google Pay data is read once, before the chain. Every stage then uses that same value.
     * The anchor view is disabled before the chain is built.
     */
    public void submitOrderWithGooglePay() {
        disableAnchorView();

        PaymentManager paymentManager = PaymentManager.getInstance();
        String googlePayData = PaymentManager.getInstance().getGooglePayData(this);

        Disposable disposable = paymentManager.createTransaction()
                .flatMap(transaction -> forwardGpayTransaction(googlePayData, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> requestDeviceCrew(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> checkPreliminaryCostCallback(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> submitOrderAfterCost((OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> deliverOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> subscribeCrewRequestFor(this, paymentManager, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> confirmPayment(this, (CardPayment) result), error -> onCreateError(this, (Throwable) error));

        disposables.add(disposable);
    }

    /**
     * True only when the current user is not the owner and the state is "waiting_confirm" or
     * "driver_refused". A null state or no active order gives false.
     */
    @Override
    public boolean isWaitingCrewConfirmation() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            String state = order.getState();
            return (!isCurrentUserOrderOwner() &&
                    (state != null && (state.equals("waiting_confirm") || state.equals("driver_refused"))));
        }

        return false;
    }

    /**
     * Both fine and coarse location must be granted. Either one alone gives false.
     */
    @Override
    public boolean canSelectAddress() {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLocationGranted && coarseLocationGranted;
    }

    /**
     * In driver-location mode with no mapView, nothing is requested and the controls stay enabled.
     * In every other path, the controls are disabled until the location callback runs.
     */
    @Override
    public void updateLocationMode() {
        if (auxiliaryView != null && auxiliaryView.getWorkMode() == AuxiliaryView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                mapView.refreshIfReady();

                auxiliaryView.setLocationSelected(false);

                requestLocationWithCallback((location) -> moveMapToLocation(location), true);
                setControlsEnabled(false);
            }

        } else {
            if (auxiliaryView != null) {
                auxiliaryView.setLocationSelected(false);
            }

            requestLocationWithCallback((location) -> onChatLocationReceived(location), true);
            setControlsEnabled(false);
        }
    }

    /**
     * Both flags are set before the check starts, so they hold even if the check fails.
     */
    public void startCrewSearch() {
        awaitingCrews = true;
        auctionPending = false;

        Disposable disposable = OrderFacade.getInstance()
                .checkCrewsAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .delay(2000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(result -> deliverCrewAvailability(this, result), error -> notifyCrewsLoadError(this, error));

        disposables.add(disposable);
    }

    /**
     * Touches are intercepted while the pager scrolls or can still swipe up.
     */
    @Override
    public void onScrollChanged(boolean canSwipe, boolean isScrolling) {
        canSwipeUp = canSwipe;
        animating = isScrolling;

        if (interceptLayout != null) {
            interceptLayout.setInterceptable(isScrolling || canSwipe);
        }
    }

    /**
     * animationHelper2 must be initialized before this is called. Order details are hidden only
     * after the expand animation ends.
     */
    @Override
    public void resetMapState2() {
        whitenBottomPanels();
        animationHelper2.expandAnimated(createTouchState(null), this::hideOrderDetails);
    }

    @Override
    public void onValidityChanged(boolean fieldsValid) {
        if (footerButton != null) {
            footerButton.setEnabled(!fieldsValid);
        }
    }

    /**
     * awaitingCrews is set before submission starts, as in startCrewSearch.
     */
    public void submitOrderForCreating() {
        awaitingCrews = true;
        orderCreating = true;
        disableAnchorView();

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        String googlePayData = PaymentManager.getInstance().getGooglePayData(this);

        Disposable disposable = paymentManager.createTransaction()
                .flatMap(transaction -> findPaymentTransactionFor(googlePayData, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> getDeviceTransactionFor(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> runPreliminaryCostCheck(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> invokeGetPreliminaryCost(orderFacade, (OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onOrderCreatedCallback(this, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> subscribeToCreatedOrderFor(this, paymentManager, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleCardPaymentCallback((CardPayment) result), error -> onOrderFailure(this, (Throwable) error));

        disposables.add(disposable);
    }

    /**
     * Runs only for the order owner. The crew subscription and the availability check are stopped
     * first, so their results cannot arrive while the order is being updated.
     */
    public void updateExistingOrder() {
        if (!isCurrentUserOrderOwner()) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        disposeCrewSubscription();
        cancelCrewAvailabilityCheck();

        if (orderContentView != null) {
            orderContentView.setDetailEdit();
            orderContentView.setUpdating(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshOrderAndRequirements();
        }

        // The requisite id is read once. The same value is used to load crews and to find the
        // requisite for the payment settings.
        String requisiteId = paymentManager.getRequisiteId();

        Disposable disposable = loadCrewsByQuery(requisiteId)
                .ignoreElement()
                .andThen(paymentManager.applyPaymentSettings(false, false, paymentManager.findRequisite(requisiteId)))
                .andThen(getPaymentCompletable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> finishPaymentFlow(paymentManager), error -> onPaymentSettingsError(this, error));

        disposables.add(disposable);
    }

    @Override
    public void onMapReady() {

    }

    /**
     * Order, last location and draft are read before the two reset calls, so this method keeps
     * working with the values from before the reset. The addresses of the earlier draft are then
     * copied into whatever draft the facade returns afterwards. If the facade returns no draft by
     * then, the addresses are not carried over.
     */
    @Override
    public void leaveOrderFlow() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        Location currentLocation = AppPreferences.getInstance().getLastLocation();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        OrderFacade.getInstance().resetOrderState();
        OrderFacade.resetDraftState();
        ApplicationProvider.getInstance().softLogout();
        clearDialogListener();

        if (order != null) {
            saveAddresses(order, currentLocation);

        } else if (uncreatedOrder != null) {
            UncreatedOrder temp = OrderFacade.getInstance().getUncreatedOrder();
            if (temp != null) {
                temp.setAddresses(uncreatedOrder.getAddresses());
                OrderFacade.getInstance().setUncreatedOrder(temp);
            }
        }

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) || orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();

        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderFacade.getInstance().setSelectedCrew(null);

            if (CrewTypeRepository.getInstance().isCrewTypeOverridden()) {
                CrewTypeRepository.getInstance().setCrewTypeOverridden(false);
                CrewTypeRepository.getInstance().restoreCrewType();
            }

            MainActivity.launch(this);
            finish();
        }
    }

    @Override
    public void onError(final int message) {
        showMessageResource(rootLayout, message, false);
    }

    /**
     * Selects a crew tapped on the map. This needs all views present, no active order, a non-empty
     * crew list, and a session id greater than zero. A null or non-positive id selects nothing.
     */
    @Override
    public void onMarkerSelected(MapMarker session) {
        List list = CrewRepository.getInstance().getCrews();
        if (orderContentView != null && bottomFragment != null && mapView != null && isOrderNotActive() && list != null && !list.isEmpty() && session != null) {
            final Integer crewId = session.getId();

            if (crewId != null && session.getId() > 0) {
                int k = 0;
                int size = list.size();

                // The loop has no break. Every crew whose id matches reruns the whole selection,
                // so with duplicate ids the last match stays selected.
                for (; k < size; k++) {
                    CrewInfo currentCrew = (CrewInfo) list.get(k);
                    if (currentCrew != null && currentCrew.getId() == crewId) {
                        orderContentView.setListItemSelected(true);
                        OrderFacade.getInstance().setSelectedCrew(currentCrew);

                        bottomFragment.collapse();

                        orderContentView.showSelectedCrew();
                        orderContentView.refresh();

                        mapView.refreshIfReady();

                        auctionActive = true;

                        animateToSelection(createTouchState(null), null);

                        Analytics.getInstance().trackCrewSelectedOnMap();
                        logCrewOnMap();
                    }
                }
            }
        }

        // A marker with id -105 opens the road event dialog instead. This happens only when the
        // debug road event list is non-empty and the debug switch is on. It is checked even if the
        // crew selection above did not run.
        if (!DebugSettings.getInstance().getRoadEvents().isEmpty() && session != null && session.getId() != null && session.getId() == -105) {
            if (DebugSettings.getInstance().isRoadEventsEnabled()) {
                showRoadEvent(session);
            }
        }
    }

    /**
     * The timer is cancelled before tracking starts, so the old timer and the new tracking do not
     * run together.
     */
    @Override
    public void restartCrewTracking() {
        cancelTimerSubscription();
        startCrewTracking();
    }

    /**
     * Needs an active order; otherwise the call is ignored. Any previous auction subscription is
     * cancelled and cleared before the new request is sent.
     */
    @Override
    public void requestAuction(final int amount) {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            if (auctionSubscription != null) {
                auctionSubscription.dispose();
                auctionSubscription = null;
            }

            AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), amount);
            showInfoViews();
            sendAuctionRequest(param);
        }
    }

    @Override
    public void onBackToTariff() {

    }

    @Override
    public void onFooterClicked() {

    }

    @Override
    public void onHistoryRequested() {

    }

    @Override
    public void openAddCard(String returnUrl) {
        AddCardActivity.start(this, returnUrl);
    }

    @Override
    public void onCameraMoved2() {
        if (footerButton != null) {
            footerButton.setEnabled(false);
        }
    }

    @Override
    public void onMoveDown() {
        removeMainMenu();
    }

    /**
     * The pin is hidden and shows time progress until the location arrives. The controls stay
     * disabled until then.
     */
    public void enableGeocodeFromCurrentPosition2() {
        if (pinView != null) {
            pinView.showTimeProgress();
            pinView.hidePin(true);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback((location) -> moveMapToLocation(location), true);
        setControlsEnabled(false);
    }

    @Override
    public boolean handleError(Throwable throwable) {
        return handleCommonError(throwable);
    }

    /**
     * Only sets a flag on the map; this method fetches nothing itself.
     */
    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    /**
     * Every event is forwarded to rootContainer before it is inspected here. Only ACTION_DOWN and
     * ACTION_UP change state; moves and other actions are only forwarded.
     */
    @Override
    public void onDispatchEvent(MotionEvent event) {
        if (rootContainer != null) {
            rootContainer.dispatchTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
            if (auxiliaryView != null) {
                AccelerationView.DisplayState state = auxiliaryView.getDisplayState();

                if (state == AccelerationView.DisplayState.VISIBLE) {
                    auxiliaryView.setFinishButtonEnabled(false);
                }
            }

            // The pending crew refresh is stopped when a touch begins. ACTION_UP below starts
            // polling again.
            if (crewRefreshSubscription != null && !crewRefreshSubscription.isDisposed()) {
                crewRefreshSubscription.dispose();
            }

            // The footer is disabled only while it is visible. onLoadFinished enables it again.
            if (footerButton != null && footerButton.getVisibility() == View.VISIBLE) {
                FeatureFlags.getInstance().setSearchLoading(true);
                onCameraMoved2();
            }

            if (mapView != null) {
                mapView.setUserInteracted(true);
            }

            // In suggested-order edit mode, touching the map allows geocoding from the map
            // position and hides the pin. onLoadFinished clears this flag again, so each touch
            // enables geocoding for one load only.
            if (orderContentView != null && pinView != null && orderContentView.isSuggestedEdit()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);

                    if (pinView != null && !pinView.isHidden()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.hidePin(true);
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouchDown = false;
            startCrewPolling();
        }
    }

    @Override
    public void updatePreliminaryCost()
    {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // Both conditions must hold. Otherwise no request is made and the shown cost stays as it
        // was.
        if (orderFacade.canCalculatePreliminaryCost() && orderFacade.getPreliminaryOrder() != null)
        {
            Disposable subscription =
                orderFacade.calculatePreliminaryCost(orderFacade.getPreliminaryOrder())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onPreliminaryInfoLoaded(this, info),
                       ErrorLogger.getInstance()::log);
            disposables.add(subscription);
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
                    .withEndAction(()->hideBottomPanel2())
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
        Disposable subscription =
            OrderFacade.getInstance().updateCurrentOrder()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::reloadPaymentOptions))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(()->resetCrewState(),
                   error->notifyOrderReloadError(this, error));
        disposables.add(subscription);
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
        set.clone(rootLayout);
        set.clear(R.id.select_crew_activity_bottom_container, ConstraintSet.TOP);

        set.connect(R.id.select_crew_activity_bottom_container,
              ConstraintSet.BOTTOM,
              R.id.select_crew_activity_root_view,
              ConstraintSet.BOTTOM,
              0);

        set.applyTo(rootLayout);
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
            if (GpsSettings.getInstance().getMapProvider() != GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR)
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
                this.auxiliaryView.setWorkMode(AuxiliaryView.WorkMode.CHAT);
                this.auxiliaryView.refresh();
            }
            else if (markersDisplayingType == MarkersDisplayingType.DRIVER_LOCATION)
            {
                auxiliaryView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                auxiliaryView.setWorkMode(AuxiliaryView.WorkMode.DRIVER_LOCATION);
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
                    logDriverCallEvent();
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
                handleOrderIntent(data);
            }
            else if (requestCode == AddCardActivity.REQUEST_CODE)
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
                setSecondaryPanelVisible(false);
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
                // With a created order the screen closes and the order stays live (the base class's
                // back, two presses ending the app, is the main screen's). Without one, the static
                // state is cleared and the screen finishes directly.
                finish();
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
            initOrderDetails();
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
        disposables.clear();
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
        Glide.get(this).clearMemory();
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        Glide.get(this).clearMemory();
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

    @Override
    protected void onPause() {
        // Map, timer and input-mode teardown runs before super.onPause(), while the views are
        // still in their resumed state.
        resetMapState();
        hideMap();
        cancelTimerSubscription();
        // Raised while paused and cleared again in onResume, so it is true only between the two
        // callbacks.
        accelerationHintShown = true;
        setKeyboardPanMode();
        // The auction view is told about the pause only when auctions are enabled and the view
        // exists; onResume applies the same condition when unpausing.
        if (isAuctionViewEnabled() && auctionView != null) {
            auctionView.setActivityPaused(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOrderAwaitingResponse()) {
            startOrderCreation();
        }
        startCrewTracking();
        returnToInitialScreen();
        registerConnectivityReceiver();
        accelerationHintShown = false;
        scheduleRefresh();
        logScreenNavigation();
        if (shouldShowSupportDialog()) {
            showSupportDialog();
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment flags are reset only after the refresh has run; while orderContentView is
        // null they stay set, so a later resume still picks up the change.
        if (orderContentView != null && (paymentManager.isPaymentMethodsChanged() || paymentManager.isCardsChanged())) {
            orderContentView.applyPaymentsRefresh();
            paymentManager.setPaymentMethodsChanged(false);
            paymentManager.setCardsChanged(false);
            loadClients();
        }
        if (mapView != null) {
            // Bottom padding is overridden only when no panel covers the map; otherwise the
            // panels' layout keeps control of it.
            if (areAllPanelsHidden()) {
                mapView.setBottomPadding(getOverlayHeight());
            }
            mapView.refresh();
        }
        if (isAuctionViewEnabled() && auctionView != null) {
            auctionView.setActivityPaused(false);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        observeLayoutHeight();
        if (mapView != null) {
            mapView.onRouteChanged();
        }
    }

    @Override
    protected void onStop() {
        // Map cleanup runs before super.onStop().
        if (this.mapView != null) {
            this.mapView.refreshMap();
            this.mapView.onCameraStopped();
        }
        super.onStop();
    }

    @Override
    public void onStartTicking() {
        startTickTimer();
    }

    @Override
    public void onConfirm(String cvc) {
        // Each failed precondition returns silently with no message: a non-card payment method, an
        // empty CVC, no created order, or no transaction id for that order.
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentMethod().useCard()) {
            return;
        }
        if (cvc == null || TextUtils.isEmpty(cvc)) {
            return;
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }
        String transactionId = paymentManager.getTransactionId(createdOrder.getOrderId());
        if (transactionId == null || TextUtils.isEmpty(transactionId)) {
            return;
        }
        Disposable disposable = paymentManager.confirmCardPayment(transactionId, cvc)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handlePaymentConfirmation(payment),
                        throwable -> handleCardPaymentError(this, throwable));

        // Kept in disposables2, a container separate from disposables, so card confirmation can be
        // released independently of the other subscriptions.
        disposables2.add(disposable);
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
    }

    @Override
    public void onOrderStateUpdated() {
        // The crew list goes into the bottom container only when neither the secondary panel nor
        // the chat is visible and the static chatShowing flag is clear; if any of the three views
        // is null, the swap is skipped.
        if (crewListView != null && secondaryPanel != null
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !chatShowing) {
            replaceViewById(com.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // Switching to the updating state happens only after a crew has been assigned to the
        // created order.
        if ((createdOrder != null ? createdOrder.getAssignedCrew() : null) != null && orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onPanelsSwitched() {
        AuctionAmountView mainMenu = mainMenuView;
        // The background is null when there is no auction view, so the main menu then slides out
        // alone.
        View blackBackground = auctionView != null ? auctionView.getBlackBackground() : null;
        AnimationHelper.slideOutTop(mainMenu, blackBackground, this::hideAuctionAmountView, this::onAuctionAmountHidden);
    }

    @Override
    public void onContainerExpanded() {
        // containerExpanded works as a one-shot flag. It is cleared at once, so a repeated
        // callback skips this block and only resets the buttons.
        if (containerExpanded) {
            animationPlaying = false;
            containerExpanded = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(AnimatingContainerState.EXPANDED);
                ViewLayoutUtils.setViewHeight(interceptLayout, computeBottomOffset());
                // With no active order, and the current user owning the order, the crew pager is
                // shown. Otherwise the edit views open, and detail edit is used only when the drag
                // anchor is BOTTOM.
                if (!OrderFacade.getInstance().hasActiveOrder() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewPagerAnimated();
                } else {
                    final boolean isExpanded = animationHelper2.getAnchor() == ContainerDragAnimator.Anchor2.BOTTOM;
                    if (isExpanded) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.resetAllViews(isExpanded);
                    logOrderEditOpen();
                }
            }
            if (bottomFragment != null) {
                bottomFragment.setInteractive(false);
            }
            // Переключаем видимость представлений
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1f).setDuration(150).start();
            } else if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                secondaryPanel.animate().alpha(1f).setDuration(150).start();
            }
            if (overlayView != null) {
                overlayView.animate().alpha(1f).setDuration(150).start();
            }
        }
        resetBottomButtons();
        firstStart = false;
    }

    @Override
    public void onCollapseRequested() {
        // Nothing happens while orderContentView is null.
        if (orderContentView != null) {
            AnimatingContainerState containerState = orderContentView.getAnimatingState();
            if (containerState == AnimatingContainerState.EXPANDED || containerState == AnimatingContainerState.SELECTION) {
                // During a search the state is applied at once, without the collapse animation.
                // The loading indicator appears only if no order has been created yet.
                if (isSearching()) {
                    if (OrderFacade.getInstance().getCreatedOrder() == null) {
                        setLoadingVisible(true);
                    }
                    applyAutoSearchState();
                } else {
                    animateCollapse(this::applyAutoSearchState);
                }
            } else {
                applyAutoSearchState();
            }
        }
    }

    @Override
    public void onHideRequested() {
        animateCollapseBlock(createTouchState(null), this::resetPanelsToHidden);
    }

    @Override
    public void onShowDialogRequested() {
        // The fixed tag names this dialog in the fragment manager.
        CrewListDialogFragment.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void setActionButtonText(String buttonPriceText) {
        if (footerButton != null) {
            // Clears any without-discount price, so only the given text remains on the button.
            footerButton.setWithoutDiscountPrice(null);
            footerButton.setText(buttonPriceText);
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggingEnabled) {
        if (interceptLayout != null) {
            interceptLayout.setInterceptable(isDraggingEnabled);
        }
    }

    @Override
    public void onOrderAction(final OrderStatusView.Callback callback, final OrderStatusView.ErrorCallback errorHandler) {
        // oldID is -1 when no created order exists. Together with an error handler, this resets
        // every part of the order draft, stops auto-search and finishes the activity.
        pendingOrderId = storeCurrentOrderId();
        long oldID;
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            oldID = OrderFacade.getInstance().getCreatedOrder().getOrderId();
        } else {
            oldID = -1;
        }
        if (oldID < 0 && errorHandler != null) {
            hideTimerViews();
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideChat();
            }
            OrderFacade.getInstance().clearOrderStateCache();
            RequirementsManager.getInstance().clear();
            OrderFacade.getInstance().clearSelectedCrew();
            OrderFacade.getInstance().clearSelectedTariff();
            OrderFacade.getInstance().clearSelectedServices();
            OrderFacade.getInstance().resetAddresses();
            OrderFacade.getInstance().resetPaymentType();
            OrderFacade.getInstance().resetComment();
            OrderFacade.getInstance().resetPreliminaryTime();
            OrderFacade.getInstance().resetPrice();
            OrderFacade.getInstance().resetPassengers();
            OrderFacade.getInstance().resetDiscount();
            stopAutoSearch();
            pendingOrderId = null;
            finish();
        }
        final long orderId = oldID;
        // The state request for orderId ends in onCrewSelectionDone on success or
        // handleOrderStateError on error. Its subscription is held in disposables.
        Disposable disposable = OrderFacade.getInstance().getOrderState(String.valueOf(orderId), false)
                .filter(response -> isOrderStateValid(response))
                .map(response -> normalizeOrderState(response))
                .flatMapCompletable(response -> loadCrewForOrderState(response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::resetPaymentState))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> onCrewSelectionDone(callback, orderId),
                        error -> handleOrderStateError(this, errorHandler, error)

                );

        disposables.add(disposable);
    }

    @Override
    public boolean isSearching() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // Auction orders never count as searching. Neither does the time before an order exists
        // while a payment is still in progress.
        if (createdOrder != null && createdOrder.isAuction()) {
            return false;
        }
        if (createdOrder == null && PaymentManager.getInstance().isPaymentInProgress()) {
            return false;
        }
        final boolean isReadyForOrder = OrderFacade.getInstance().isReadyForOrder();
        String state = createdOrder != null ? createdOrder.getState() : null;
        // && binds tighter than ||. The result is true for a ready order with no state yet and no
        // crew choice required, or a ready order in state "new" or "driver_refused". Any other
        // state gives false.
        return isReadyForOrder && state == null && !crewChoiceRequired
                || isReadyForOrder && state != null && (state.equals("new") || state.equals("driver_refused"));
    }

    @Override
    public void onBottomExpandRequested() {
        animateExpandBottomBlock(createTouchState(null), null);
    }

    @Override
    public void onCrewListReset() {
        resetToDefaultState();
        if (chatView != null) {
            chatView.onLocationReceived(OrderFacade.getInstance().getCurrentLocation());
        }
    }

    @Override
    public void onAuctionAmountSelected(int amount) {
        // освобождаем прошлую подписку, если она еще жива
        CreatedOrder created = OrderFacade.getInstance().getCreatedOrder();
        // Nothing is requested until an order has been created, and the bid always carries the
        // current created order's id.
        if (created != null) {
            Disposable localSub = this.auctionSubscription;
            if (localSub != null) {
                localSub.dispose();
                this.auctionSubscription = null;
            }
            requestAuction(new AuctionRequestParam(created.getOrderId(), amount));
        }
    }

    @Override
    public void onTap(MotionEvent event) {
        // The same event object is sent twice, first as ACTION_DOWN and then as ACTION_UP, to
        // produce a tap on the container. It is left with ACTION_UP set afterwards.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContainer(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContainer(event);
    }

    @Override
    public void resetToDefaultState() {
        animatePanels(true);

        if (mapView != null && mapLayer != null) {
            // Map interaction and both kinds of geocoding are turned off. The marker type and zoom
            // come back from markersDisplayingType and savedZoom.
            mapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.cancelAddressSubscription();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.refresh();
            mapView.setZoom(savedZoom);

        }
        if (contentContainer != null) {
            contentContainer.setBackgroundColor(ContextCompat.getColor(this, com.zenrenix.taxophone.R.color.white));
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        if (chatView != null) {
            // The chat view takes the content container and becomes visible, while the auxiliary
            // view is hidden.
            replaceViewInGroup(contentContainer, chatView);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            if (auxiliaryView != null) {
                auxiliaryView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }
        updateCallBackState();
        // The selected crew info is cleared, so onCrewInfoShown must run again before it is shown.
        OrderFacade.getInstance().setSelectedCrewInfo(null);
        OrderFacade.getInstance().setCrewInfoShown(false);
    }


    public void updateLayoutState() {

        final CrewRepository repository = CrewRepository.getInstance();
        if (mapView != null) {
            if (chatView != null && auxiliaryView != null && auctionView != null && orderContentView != null) {
                // While the chat, the auxiliary view or a kept detail edit is on screen, the
                // marker type is only stored in markersDisplayingType and is applied later by
                // resetToDefaultState.
                final boolean noOverlays = chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                        && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                        && !orderContentView.isKeepingDetailEdit();
                if (noOverlays) {
                    if (auctionView.isOpened()) {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    } else {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                    }
                    if (mapLayer != null) {
                        mapLayer.setMapUserInteractionEnabled(false);
                        mapLayer.setLongPressable(false);
                    }
                    if (areAllPanelsHidden()) {
                        mapView.setBottomPadding(computeBottomPadding());
                    }
                    mapView.refresh();
                } else {
                    markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
                }
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // This block only applies while the container is not collapsed, with no detail or edit
        // open, neither panel visible and no available crews to show. In that case the method
        // always returns here.
        if (orderContentView != null && accelerationView != null && secondaryPanel != null && auctionView != null
                && orderContentView.getAnimatingState() != AnimatingContainerState.COLLAPSED
                && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive()) {
            if (accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && (!canShowAvailableCrews() || !repository.hasAvailableCrews())) {
                // expandAnimationStarted prevents a second expand animation from starting while
                // one has already begun.
                if (isSearching() && crewChoiceRequired && !expandAnimationStarted) {
                    animateExpandOrder(createTouchState(null), this::restoreExpandedState);
                    return;
                }
                if (!auctionView.isOpened() && !isSearching()) {
                    openCrewSelection();
                }
                return;
            }
        }
        // This covers the cases the block above skips, for example a collapsed container, when a
        // crew must still be chosen during a search.
        if (isSearching() && auctionView != null && accelerationView != null && secondaryPanel != null && !auctionView.isOpened()
                && !orderContentView.isDetailState() && !orderContentView.isAnyEditActive()
                && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && secondaryPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (!canShowAvailableCrews() || !repository.hasAvailableCrews())
                && crewChoiceRequired && !expandAnimationStarted) {
            animateExpandOrder(createTouchState(null), this::restoreContentState);
        }
    }

    @Override
    public void loadClients() {
        Disposable disposable = ClientInfoRepository.getInstance()
                .loadClientsFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> handleClientsLoaded(this, clients),
                        error -> handleClientsLoadError(this, error));

        // Held in disposables along with the order state subscription.
        disposables.add(disposable);
    }

    public void initCreatedOrder() {
        // The field keeps the last known order, because it is overwritten only when the facade
        // still has one. saveAddresses falls back to it after clearCreatedOrder.
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            createdOrder = currentOrder;
        }
        // The last location is read before order state updates stop and the order is cleared.
        Location locationToSave = AppPreferences.getInstance().getLastLocation();
        stopOrderUpdates();
        OrderFacade.clearCreatedOrder();
        OrderFacade.prepareNewOrder();
        final UncreatedOrder tempOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (tempOrder != null) {
            // Addresses come from the fresh uncreated order that prepareNewOrder set up.
            orderAddresses = tempOrder.getAddresses();
        }
        ApplicationProvider.getInstance().onOrderClosed();
        PaymentManager.getInstance().setOrderCompleted(true);
        saveAddresses(currentOrder == null ? createdOrder : currentOrder, locationToSave);
        auctionActive = false;
        closeByFlowMode();
    }

    @Override
    public void onListTabChanged(final CrewSortOrder selectedTab) {
        if (mapView != null) {
            mapView.setSelectedListTab(selectedTab);
            // The refresh redraws the map markers for the newly selected sort tab.
            mapView.refresh();
        }
    }

    public void showOrderedCrewMarkers() {
        resetMapState2();
        if (mapView != null) {
            boolean noOverlays = chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && orderContentView != null && !orderContentView.isKeepingDetailEdit();
            if (noOverlays) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                if (mapLayer != null) {
                    mapLayer.setMapUserInteractionEnabled(true);
                    // Long press is enabled only when the debug setting allows it.
                    mapLayer.setLongPressable(DebugSettings.getInstance().isLongPressEnabled());
                }
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            // The crew pager stays only while the container is in SELECTION.
            if (orderContentView.getAnimatingState() != AnimatingContainerState.SELECTION) {
                orderContentView.hideCrewPager();
            }
        }
    }

    @Override
    public void onLayoutHeightChanged() {
        // This runs only while the acceleration view is hidden and no crew has been assigned.
        if (accelerationView != null && orderContentView != null && interceptLayout != null && contentContainer != null && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE && isCrewNotAssigned()) {
            contentHeight = contentContainer.getHeight();
            // In edit or detail mode the panel height is not re-read, so bottomPanelHeight keeps
            // the value measured in the normal layout.
            if (!orderContentView.isInEditMode() && !orderContentView.isDetailState()) {
                bottomPanelHeight = interceptLayout.getHeight();
            }
            if (accelerationView.isNumericAttr()) {
                animateRestoreExpanded(createTouchState(null), this::restoreExpandedContent);
            } else {
                animateExpandCrew(createTouchState(null), this::restoreCollapsedContent);
            }
        }
    }

    @Override
    public void onCrewInfoShown() {
        // The shown flag is set only when crew info exists and the chat view can display it.
        if (OrderFacade.getInstance().isCrewInfoAvailable() && chatView != null) {
            OrderFacade.getInstance().setCrewInfoShown(true);
            chatView.setCrewInfo(OrderFacade.getInstance().getCrewInfo());
            showChatPanel();
        }
    }

    public void finishOrder2() {
        resetMapState2();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearDialogListener();
        PaymentManager.getInstance().clearPaymentData();
        PushMessageHandler.getInstance().cancelNotifications();
        // The finish screen is started before this activity finishes.
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public boolean isCombinedOrderAllowed() {
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // With no order, only canCombineOrders decides. An existing order must also be part of a
        // combined order.
        if (createdOrder == null) {
            return canCombineOrders();
        }
        return canCombineOrders() && createdOrder.isPartOfCombined();
    }

    public void showDepartureAddressMarkers() {
        if (mapView != null) {
            boolean noOverlays = chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && auxiliaryView != null && auxiliaryView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && orderContentView != null && !orderContentView.isKeepingDetailEdit();
            if (noOverlays) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                if (mapLayer != null) {
                    // Map interaction and long press are disabled while departure and available
                    // crews are shown.
                    mapLayer.setMapUserInteractionEnabled(false);
                    mapLayer.setLongPressable(false);
                }
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    // Members the merged pieces call under these names.

    private void clearDialogListener() {
        if (dialogListenerRef != null) {
            dialogListenerRef.clear();
        }
    }

    private void clearSecondaryDialogListener() {
        if (secondaryCallbackRef != null) {
            secondaryCallbackRef.clear();
        }
    }

    private boolean isActivityResumed() {
        return isResumed();
    }

    private void onAuthorizationFailed() {
        onUnauthorized();
    }

    private void onAuthorizationError() {
        onUnauthorized();
    }

    private void showError(int messageId) {
        showErrorById(messageId);
    }

    private int getDefaultBottomPadding() {
        return AbstractMapView.STANDARD_MAP_PADDING_PX;
    }

    private boolean isMapReady() {
        return mapView != null && mapView.isAttachedToWindow();
    }

    private boolean shouldUpdateMapPadding() {
        return isMapReady();
    }

    private int getStatusPanelHeight() {
        return statusPanelHeight;
    }

    private boolean isAccelerationRequested() {
        return accelerationRequested;
    }

    private boolean isCardPaymentAvailable() {
        return canRefillByBankCard();
    }

    private InsufficientFundsDialog.Listener getBalanceDialogListener() {
        return createFundsDialogListener();
    }

    private boolean canShowChat() {
        return isChatAvailable();
    }

    private boolean isAuctionMode() {
        return OrderFacade.getInstance().isAuctionOrder();
    }

    private boolean isAuctionViewEnabled() {
        return OrderFacade.getInstance().isAuctionEnabled();
    }

    public static void onAuctionRequestError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleAuctionError(throwable);
    }

    private void enableAnchorView() {
        if (anchorView != null) {
            anchorView.setEnabled(true);
        }
    }

    private void disableAnchorView() {
        if (anchorView != null) {
            anchorView.setEnabled(false);
        }
    }

    private void cancelTimerSubscription() {
        if (availabilitySubscription != null) {
            availabilitySubscription.dispose();
            availabilitySubscription = null;
        }
    }

    private void stopCrewsReload() {
        if (crewRefreshSubscription != null) {
            crewRefreshSubscription.dispose();
            crewRefreshSubscription = null;
        }
    }

    private void stopOrderUpdates() {
        OrderFacade.getInstance().stopOrderUpdates();
    }

    private void releaseResources() {
        disposables.clear();
    }

    private void showBalanceDialog(boolean showWithdrawButton, boolean showCardButton, boolean cancelAllowed,
                                   InsufficientFundsDialog.Listener listener) {
        showInsufficientFundsDialog(showWithdrawButton, showCardButton, cancelAllowed, listener);
    }

    private void showIncorrectAttrDialog(String info, boolean allowSupport, boolean companyPage,
                                         AttrErrorDialog.Listener listener) {
        showAttrErrorDialog(info, allowSupport, companyPage, listener);
    }

    private void resetCrewSelection() {
        OrderFacade.getInstance().setSelectedCrew(null);
    }

    private void runAfterCollapse(Runnable runnable) {
        restoreViewsAfterAnimation(runnable == null ? null : runnable::run);
    }

    private void runAfterExpand(Runnable runnable) {
        expandOrderContent4();
        if (runnable != null) {
            runnable.run();
        }
    }

    private void unsubscribeFromOrder() {
        if (orderSubscription != null) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void finishOrderRequest() {
        orderCreating = false;
        enableAnchorView();
    }

    private void startCounterBlinking() {
        if (msgCountAnimation == null && crewListView != null) {
            msgCountAnimation = Flowable.interval(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::toggleCounterColor)
                    .subscribe(tick -> { }, ErrorLogger.getInstance()::logError);
        }
    }

    public static Long refreshOnTick(SelectCrewActivity activity, Long tick) {
        return activity.toggleCounterColor(tick);
    }

    private void setSecondaryPanelVisible(boolean visible) {
        if (secondaryPanel == null) {
            return;
        }
        if (visible) {
            secondaryPanel.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            secondaryPanel.setVisibility(View.VISIBLE);
        } else {
            secondaryPanel.hide();
        }
    }

    private void hideChat() {
        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            chatView.setVisibility(View.GONE);
        }
        isChatOpened = false;
    }

    private void closeChat() {
        hideChat();
        showOrderViews2();
    }

    @Override
    public void onAccelerateCanceled() {
        if (accelerationView != null) {
            accelerationView.resetAccelerating();
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            accelerationView.setVisibility(View.GONE);
        }
        accelerationRequested = false;
    }

    private boolean shouldExpandContent() {
        return expandPending;
    }

    private void applyAutoSearchState() {
        if (OrderFacade.getInstance().isAutoSearchEnabled()) {
            showAutoSearch();
        }
    }

    private boolean isCallBackRequested() {
        return isCallBackRequested;
    }

    private boolean isJaldaToEnabled() {
        return com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToFlags.isJaldaToEnabled();
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void dismissInfoSnackbar() {
        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
            infoSnackbar = null;
        }
    }

    private boolean isPenaltyBlocked() {
        return OrderFacade.getInstance().hasActivePenalty();
    }

    private boolean isAmountEditorShown() {
        return mainMenuView != null && mainMenuView.getVisibility() == View.VISIBLE;
    }

    private void showProviderError() {
        showWrongAuthDialog();
    }

    private boolean isHandledError(Throwable throwable) {
        return handleError(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private void disableAutoZoom() {
        autoZoom = false;
    }

    private void restoreLayoutParams() {
        if (contentContainer != null && savedLayoutParams != null) {
            contentContainer.setLayoutParams(savedLayoutParams);
            contentContainer.requestLayout();
        }
    }

    private boolean isOrderNotActive() {
        return !OrderFacade.getInstance().hasActiveOrder();
    }

    private boolean isTrackingMode() {
        return CrewRepository.getInstance().isTrackingActive();
    }

    private boolean isVerticalDirection() {
        return sheetState == SwipeGestureDetector.SwipeDirection.UP
                || sheetState == SwipeGestureDetector.SwipeDirection.DOWN;
    }

    private boolean isInsideContent(float rawY, float rawX) {
        if (interceptLayout == null) {
            return false;
        }
        int[] location = new int[2];
        interceptLayout.getLocationOnScreen(location);
        return rawX >= location[0] && rawX <= location[0] + interceptLayout.getWidth()
                && rawY >= location[1] && rawY <= location[1] + interceptLayout.getHeight();
    }

    private boolean isAutoSearchEnabled() {
        return OrderFacade.getInstance().isAutoSearchEnabled();
    }

    private void clearMapOverlays() {
        if (mapView != null) {
            mapView.hideMapOverlays();
        }
    }

    private void refreshMapMarkers() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    private void stopOrderTracking() {
        unsubscribeFromOrder();
        stopOrderUpdates();
        CrewRepository.getInstance().stopTracking();
    }

    private int getBottomBlockHeight() {
        return interceptLayout != null ? interceptLayout.getHeight() : 0;
    }

    private boolean isHoldFailed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return options != null && options.autoPaymentHoldStateIsFailed();
    }

    private PropertyAnimator.EndListener createSelectionEndListener() {
        return this::restoreContainerState;
    }

    private void showAuctionPanel() {
        disableAutoZoom();
        showInContainer(interceptLayout, auctionView);
    }

    private void showCrewSearchPanel() {
        showInContainer(interceptLayout, orderContentView);
    }

    private void showAssignedCrewPanel() {
        if (crewListView != null) {
            replaceViewById(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    private void showFullOrderPanel() {
        showInContainer(interceptLayout, orderContentView);
    }

    private void hideVisiblePanels() {
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideChat();
        }
        if (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            setSecondaryPanelVisible(false);
        }
    }

    private void notifyOrderIdChanged() {
        storeCurrentOrderId();
    }

    private void hideBottomPanelThen(Runnable action) {
        hideBottomPanel2();
        if (action != null) {
            action.run();
        }
    }

    static void setCrewListHeight(SelectCrewActivity activity, int height) {
        activity.crewListHeight = height;
    }

    static int getCrewHeight(SelectCrewActivity activity) {
        return activity.crewListHeight;
    }

    static int getCrewCounter(SelectCrewActivity activity) {
        return activity.crewCounter;
    }

    static boolean isNhReady(SelectCrewActivity activity) {
        return activity.isMapReady();
    }

    // The insufficient-funds dialog is closed for good once either choice was made.
    private static void markFundsDialogHandled(SelectCrewActivity activity) {
        DialogUtils.dismissByTag(activity.getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    private static void onFundsFillingClosed(SelectCrewActivity activity) {
        activity.onBalanceRefilled();
    }

    // After the balance was filled, the cost and the panels are brought up to date.
    private void onBalanceRefilled() {
        updatePreliminaryCost();
        refreshViews();
    }

    // Touches are split between the sheet and its content only while the panel is not locked.
    private boolean isGestureHandlingEnabled() {
        return !panelLocked && interceptLayout != null && orderContentView != null;
    }

    // The sheet has reached its full height. A running animation counts as not there yet unless
    // includeScrolling is set.
    private boolean isSheetFullyExpanded(boolean includeScrolling) {
        ViewGroup.LayoutParams layoutParams = interceptLayout != null ? interceptLayout.getLayoutParams() : null;
        return layoutParams != null && (includeScrolling || !animating) && layoutParams.height >= calculateSheetHeight();
    }

    // The sheet is down to its collapsed height: one item row with a pending crew, else the info
    // text, as in isCollapsible.
    private boolean isSheetFullyCollapsed(boolean includeScrolling) {
        if (orderContentView == null || interceptLayout == null) {
            return false;
        }
        int collapsedHeight = OrderFacade.getInstance().getPendingCrew() != null
                ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams layoutParams = interceptLayout.getLayoutParams();
        return layoutParams != null && (includeScrolling || !animating) && layoutParams.height <= collapsedHeight;
    }

    private Long getCallBackRemainingSeconds() {
        return LocationProvider.getInstance().getDriverCallRemainingSeconds();
    }

    // Seconds to wait before the call-back is asked for.
    private Long getCallBackDelay() {
        return LocationProvider.getInstance().getPrimaryDelay();
    }

    private void requestCallBack(PhoneCallBackWaitDialog.Type recipientType) {
        if (recipientType == PhoneCallBackWaitDialog.Type.DRIVER) {
            LocationProvider.getInstance().callDriver();
        } else if (recipientType == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            LocationProvider.getInstance().callDispatcher();
        }
        isCallBackRequested = true;
    }

    // The wait dialog is shown only while the screen is in front, as for the driver call.
    private boolean isCallBackDialogAllowed() {
        return isActivityResumed();
    }

    // The chat or the order content is back on screen: the chat icon and its counter follow the
    // current order again.
    @Override
    public void onAttached() {
        if (OrderFacade.getInstance().isChatAvailable()) {
            updateChatIcon(true);
            updateMessageCounter(true);
        }
    }

    // The share text arrived: the progress goes, sharing is offered again and the text is handed
    // to the share sheet.
    private static void handleShareText(SelectCrewActivity activity, String text) {
        activity.setLoadingVisible(false);
        if (activity.crewListView != null) {
            activity.crewListView.setShareEnabled(true);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static void handleShareError(SelectCrewActivity activity, Throwable error) {
        activity.setLoadingVisible(false);
        if (activity.crewListView != null) {
            activity.crewListView.setShareEnabled(true);
        }
        ErrorLogger.getInstance().logError(error);
    }

    private void showShareProgress() {
        setLoadingVisible(true);
    }

    // "No photo" is the server's answer for an order without an image, as for crew photos.
    private Single<String> prepareOrderImage(String imageData) {
        if (imageData == null || imageData.isEmpty() || imageData.equals("No photo")) {
            return Single.error(new IllegalStateException("no order image"));
        }
        return Single.just(imageData);
    }

    private Single<Bitmap> fetchOrderBitmap(String imageData) {
        return Single.fromCallable(() -> ImageCache.getInstance().decodeBase64Bitmap(imageData));
    }

    // The order image opens in the zoomable image view used for crew photos.
    private static void showPreviewDialog(SelectCrewActivity activity, Bitmap bitmap) {
        activity.showZoomedImage(bitmap);
    }

    private static void handleOrderImageError(SelectCrewActivity activity, Throwable throwable) {
        activity.onError(R.string.crew_state_image_no_photo_msg);
        activity.hideLoadingViews();
        ErrorLogger.getInstance().logError(throwable);
    }

    // An order the service aborted gets its dialog once; onOrderAborted keeps it from stacking.
    private void showOrderAbortedAlert() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null && "aborted".equals(order.getState())) {
            onOrderAborted();
        }
    }

    // The aborted order is dropped and the client goes back to the main screen.
    private void onOrderAbortedConfirmed() {
        closeCurrentOrder();
        OrderFacade.clearState();
        MainActivity.launch(this);
        finish();
    }

    // ---- Members the screen's calls use that had no body of their own ----

    /** The refused update's message; the callback restores the crew type or sends the order again. */
    private void showErrorDialog(String message, boolean isDelivery, boolean companyPage, CrewSelectionCallback callback) {
        showIncorrectAttrDialog(message, isDelivery, companyPage, callback);
    }

    /** An order that already stands in history opens in its restored state. */
    private void onOrderRestored() {
        pushState(CrewState.RESTORE_EXISTING_ORDER);
    }

    /** Before the full-screen order view the crew choice ends: the choice is known from here on. */
    private void setupCrewsChoiceFinish() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            crewsChoice = hasAvailableCrews() ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        crewChoiceRequired = false;
    }

    private void onContainerCollapsed() {
        containerExpanded = false;
        containerAnimating = false;
        updateBottomPanel();
    }

    private void onAccelerateCollapseAlphaFinished() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
    }

    private static void onOrderUriLoaded(SelectCrewActivity activity, String orderId) {
        if (orderId != null && !orderId.isEmpty()) {
            activity.pendingOrderId = orderId;
            activity.refreshScreen();
        }
    }

    private void onCollapseAlphaFinished() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
        }
    }

    /** The map goes into its container on the screen, replacing what stood there. */
    private void attachMapView(int containerId, AbstractMapView map) {
        ViewGroup container = findViewById(containerId);
        if (container != null && map != null) {
            replaceViewInGroup(container, map);
        }
    }

    /** A failed order state request is tried again unless its error was handled here. */
    private static boolean isOrderStateErrorHandled(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetryOrderRequest(error);
    }

    private static boolean isCrewsLoadErrorHandled(SelectCrewActivity activity, Throwable error) {
        return !activity.handleCommonError(error);
    }

    private void navigateToLogin() {
        onUnauthorized();
    }

    /** Order info is loaded for a signed-in client whose screen is still running. */
    private boolean canLoadOrderInfo() {
        return AuthManager.getInstance().isAuthorized() && !isFinishing();
    }

    private static void forwardClientInfoError(SelectCrewActivity activity, Throwable error) {
        if (!activity.handleCommonError(error)) {
            activity.showError(R.string.available_crews_status_create_order_error_message);
        }
    }

    /** A refused offer reopens the auction; an accepted one waits for the crew to be assigned. */
    private void onAuctionOfferResult(Boolean accepted) {
        auctionActive = !Boolean.TRUE.equals(accepted);
        auctionPending = false;
        refreshCrewState();
    }

    /** A card payment of the order waits for the client's code: that comes before anything else. */
    private boolean shouldShowPaymentDialog() {
        return OrderFacade.getInstance().hasPendingCardPayment()
                && getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") == null;
    }

    /** The card code dialog, as for a payment waiting for its confirmation. */
    private void showPaymentDialog() {
        CardAuthDialog cardAuthDialog = new CardAuthDialog();
        cardAuthDialog.setListener(this);
        cardAuthDialog.setCancelable(false);
        cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
    }

    /** A client blocked by a penalty is offered the operator's support, once per alert. */
    private boolean shouldShowSupportDialog() {
        return isPenaltyBlocked() && !isAlertShown;
    }

    /** Confirming writes or calls the operator's support (the base screen's support request). */
    private void showSupportDialog() {
        isAlertShown = true;
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setPositiveButton(R.string.app_yes, () -> {
                    isAlertShown = false;
                    SelectCrewActivity.super.onSupportRequested();
                })
                .setNegativeButton(R.string.app_no, () -> isAlertShown = false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /** While waiting for the payment hold the menu is locked and the footer shows the wait. */
    private void refreshCrewMenuState() {
        menuEnabled = false;
        setControlsEnabled(false);
        updateBottomPanel();
    }

    /** A new order starts over: the crew search runs again with a fresh screen. */
    /** The order waits for a crew: the content says so and the panel offers what a search allows (acceleration, cancel). */
    private void onNewOrder() {
        refreshOrderInfo();
        if (crewListView != null) {
            crewListView.updateForAuctionState(hasStateChanged());
        }
    }

    private void showCrewAvailableState() {
        crewsChoice = CrewsChoice.AVAILABLE;
        setLoadingVisible(false);
        showAvailableCrews();
    }

    /** The cost is known: the order panels show it. */
    private void showOrderCalculatedState() {
        checkCardPayment();
        refreshOrderContent();
        updateBottomPanel();
    }

    /** The pay type is known: the payment state is loaded for the footer. */
    private void onPayTypeDefined() {
        loadPaymentState();
        updateBottomPanel();
    }

    private void resetCrewScreen() {
        restoreOrderState();
    }

    /** An order in the queue keeps its panels and its cost up to date. */
    private void refreshOrderViews() {
        refreshOrderContent();
        refreshViews();
    }

    /**
     * The server refused the order: a route suggestion opens the main screen with the route, a
     * created order goes on, any other answer leaves for the main screen.
     */
    private void handleOrderCreatingError(OrderForCreatingResponse.Data data, Runnable onRouteSuggest, Runnable onCreated,
                                          Runnable onExit) {
        if (data != null && data.getRouteInfo() != null) {
            onRouteSuggest.run();
        } else if (data != null && data.orderId != null) {
            onCreated.run();
        } else {
            onExit.run();
        }
    }

    /** With the device known, the order's cost for the card chosen is worked out again (the chain checks it is unchanged). */
    private SingleSource requestGpayDeviceInfo() {
        return OrderFacade.getInstance().loadPreliminaryInfo(PaymentManager.getInstance().getSelectedCardId());
    }

    /** After the crew check the order is created with the chosen crew when a crew is free. */
    private static SingleSource fetchCrewOrder(Boolean available) {
        if (Boolean.TRUE.equals(available)) {
            return OrderFacade.getInstance().submitOrder();
        }
        return Single.just(false);
    }

    private void processViewClick() {
        if (orderContentView != null && orderContentView.isDetailState()) {
            collapseOrderContent();
        } else {
            collapseAndUpdate();
        }
    }

    private void hideAuctionViews() {
        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }
        if (auctionBackgroundView != null) {
            auctionBackgroundView.setVisibility(View.GONE);
        }
    }

    private void refreshCrewInfo() {
        callUpdateCrewInfo(this);
    }

    private void showErrorState() {
        setLoadingVisible(false);
        showError(R.string.available_crews_status_create_order_error_message);
    }

    /** An auction request that timed out is tried again; any other error ends it. */
    private static boolean handleAuctionTimeoutError(SelectCrewActivity activity, Throwable error) {
        if (error instanceof java.util.concurrent.TimeoutException) {
            return true;
        }
        activity.handleCommonError(error);
        return false;
    }

    private void showConfirmationDialog(ConfirmationDialog.Listener listener) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setMessage(getString(R.string.acceleration_dialog_not_used_msg));
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "ACCELERATION_CONFIRMATION_DIALOG_TAG");
    }

    /** The confirmed acceleration is sent for the order. */
    private void onDialogConfirmed() {
        accelerationRequested = true;
        sendAccelerateEvent();
        onAccelerationRequested();
    }

    private void onDialogCancelled() {
        accelerationRequested = false;
        if (accelerationView != null) {
            accelerationView.enableFooterButton();
        }
    }

    /** A push tells whether crews are free for the order: the screen follows it. */
    private static void onAvailabilityChanged(SelectCrewActivity activity, Boolean available) {
        if (available == null) {
            return;
        }
        activity.crewsChoice = available ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        activity.refreshCrewState();
    }

    /** The order can no longer be served: the client is told and goes back to the main screen. */
    private void showOrderUnavailableDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_unavailable_status)
                .setPositiveButton(R.string.app_error_dialog_btn, this::exitToMain)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void updateAvailableCrews() {
        refreshMapMarkers();
        updateBottomPanel();
    }

    /** The orders counter shows while the client has orders besides the one on this screen. */
    private boolean shouldShowOrdersCounter() {
        return counterTextView != null && OrderFacade.getInstance().getActiveOrdersCount() > 0;
    }

    private void refreshBottomPanel() {
        updateBottomPanel();
    }

    /** The text of the state-change alert: why the order was aborted, or the crew's new state. */
    private String getStateChangedMessage() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null && !TextUtils.isEmpty(order.getAbortReason())) {
            return order.getAbortReason();
        }
        if (CrewState.CREW_UNAVAILABLE.equals(currentCrewState)) {
            return getString(R.string.order_state_crew_declined);
        }
        return getString(R.string.order_state_crew_info);
    }

    private void onConnectionError() {
        showNoInternetMessage();
    }

    private void showCrewUnavailableState() {
        crewsChoice = CrewsChoice.UNAVAILABLE;
        setLoadingVisible(false);
        hideWaitingView();
    }

    /** The server suggests a route of its own: the main screen opens with it. */
    private void showRouteSuggest(OrderForCreatingResponse response) {
        openMainWithRoute(response);
    }

    /** The cached order is sent again as it was. */
    private static void retryWithOrderCache(SelectCrewActivity activity, OrderCache orderCache) {
        activity.restoreOrderFromCache(orderCache);
    }

    private void hideStateChangedAlert() {
        if (animationHandler != null && hideRunnable != null) {
            animationHandler.removeCallbacks(hideRunnable);
        }
        if (isAlertShown) {
            isAlertShown = false;
            PinViewAnimations.setVisibleAnimated(alertContainer, false, null);
        }
    }

    private void resetAuction() {
        auctionActive = false;
        auctionPending = false;
        cancelAuctionSubscription();
        hideAuctionViews();
    }

    /** The content container takes the state the order content view is in. */
    private void applyContainerState() {
        if (orderContentView != null && contentContainer != null) {
            boolean maximized = orderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED;
            containerExpanded = maximized;
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Crew details show once a crew is assigned to the order. */
    private boolean shouldShowCrewDetails() {
        return OrderFacade.getInstance().isCrewAssigned();
    }

    /** The restored order goes through creation again. */
    private void restartOrderFlow() {
        pushState(CrewState.RESTORE_EXISTING_ORDER);
        startOrderCreation();
    }

    /** A shown snackbar lifts the map's bottom edge so the two do not overlap. */
    private void onSnackbarShown() {
        if (mapView != null) {
            mapView.setBottomPadding(computeBottomPadding());
        }
    }

    /** Without a cost the cancel result is shown in the panel, with the crew state it leaves. */
    private void showCancelResultPanel(CrewState state) {
        showCancelOrderPanel(state);
    }

    /** A referral code stands on the client: it can be used once the current order ends. */
    private boolean hasReferralLink() {
        return !TextUtils.isEmpty(AuthManager.getInstance().getReferralCode());
    }

    private void showWarning(String message) {
        showOrderMessage(message);
    }

    /**
     * The dialog's cancel button counts the seconds down; when they run out the dialog closes and
     * onTimeout runs. Either button cancels the countdown through pendingOperation.
     */
    private void registerDialog(OrderCostChangedDialog dialog, Runnable onTimeout) {
        android.os.CancellationSignal countdown = new android.os.CancellationSignal();
        pendingOperation = countdown;
        Handler timerHandler = new Handler();
        final int[] secondsLeft = {COST_CHANGED_DIALOG_SECONDS};
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (countdown.isCanceled()) {
                    return;
                }
                if (secondsLeft[0] <= 0) {
                    pendingOperation = null;
                    dialog.dismissAllowingStateLoss();
                    onTimeout.run();
                    return;
                }
                dialog.updateCancelTimer(secondsLeft[0]--);
                timerHandler.postDelayed(this, 1000L);
            }
        };
        countdown.setOnCancelListener(() -> timerHandler.removeCallbacks(tick));
        timerHandler.post(tick);
    }

    /** How long the changed cost waits for the client's answer before the order flow is left. */
    private static final int COST_CHANGED_DIALOG_SECONDS = 30;

    private static boolean shouldRetryError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetryOrderRequest(error);
    }

    private void clearCrewContainer2() {
        clearCrewContainer();
    }

    /** The crew the server suggests for the order is shown in the crew panel. */
    private void showSuggestedCrew() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null && order.getSuggestedCrew() != null) {
            OrderFacade.getInstance().setSelectedCrewInfo(order.getSuggestedCrew());
            showCrewContent();
        }
    }

    /** Polls due for the client open; the base screen picks the stored polls meant for them. */
    private void showPolls() {
        onPollsLoaded(null);
    }

    /** The payment request for the order once the device info is known. */
    private SingleSource createPaymentRequest() {
        return PaymentManager.getInstance().requestGooglePayTransaction();
    }

    private boolean isCostCheckRequired() {
        return OrderFacade.getInstance().isCostCheckRequired();
    }

    /** The order's preliminary info (cost, time), loaded again for the order. */
    private Flowable loadOrderPreliminary() {
        return requestPreliminaryInfo().toFlowable();
    }

    /** A failed preliminary load is tried again after three seconds unless the error was handled. */
    private static Publisher loadCrewPublisher(SelectCrewActivity activity, Flowable errors) {
        return errors.filter(error -> !activity.handleCommonError((Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void setCrewPanelVisible(boolean visible) {
        setSecondaryPanelVisible(visible);
    }

    private void resetCrewViews() {
        clearCrewContainer();
        hideCrewInfo();
    }

    /** With the penalty accepted, the order leaves the search in the state asked for. */
    private void applySearchState(CrewState state) {
        applySearchStateChange(state);
    }

    private static boolean isRetryableCrewError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetryOrderRequest(error);
    }

    /** The order's own controls (cancel, chat, call) take the order's state. */
    private void initOrderControls() {
        if (crewListView != null) {
            crewListView.setListener(this);
            crewListView.updateForOrderStatus(false);
        }
    }

    /** The order's tariff is loaded for the state before it is shown. */
    private static CompletableSource getCurrentTariff(OrderForStateResponse orderState) {
        return OrderFacade.getInstance().loadCurrentOrder().ignoreElement();
    }

    /** The availability check was cancelled: the client goes back to the main screen. */
    private void finishOrderFlow() {
        cancelCrewAvailabilityCheck();
        exitToMain();
    }

    private void refreshOrderInfo() {
        if (orderContentView != null) {
            orderContentView.refreshOrderAndRequirements();
        }
    }

    private void setCrewState(CrewState state) {
        pushState(state);
    }

    /** A crew took the order: its panel shows and the event is logged. */
    private void onCrewAvailable() {
        logCrewAssignedEvent();
        showAssignedCrewPanel();
    }

    private void updateCrewStateViews() {
        if (currentCrewState != null) {
            applyCrewState(currentCrewState);
        }
        previousCrewState = currentCrewState;
    }

    /** The first load of the order is done: the loading views go. */
    private void onFirstLoadComplete() {
        hideLoadingViews();
        hasShownOnce = true;
    }

    /** The client agreed: the search is cancelled and the order goes to the state asked for. */
    private void applySearchStateChange(CrewState state) {
        stopAutoSearch();
        pushState(state);
        refreshCrewState();
    }

    /** The order needs setting up again: the acceleration panel listens for the order's state. */
    private void setupAccelerationListener() {
        if (accelerationView != null) {
            accelerationView.setAccelerationCompletedListener(this);
            accelerationView.setListenOrderStateUpdate(true);
        }
    }

    private void resetAutoSearchState() {
        isAutoSearchActive = false;
        if (autoSearchSubscription != null) {
            autoSearchSubscription.dispose();
            autoSearchSubscription = null;
        }
    }

    /** The order's cost before discounts and bonuses. */
    private double getBaseCost() {
        return OrderFacade.getInstance().getOrderCost();
    }

    private void clearDisplayAfterAnimationPlaceholder() {
        if (contentContainer != null) {
            clearGroup(contentContainer);
        }
    }

    /** The active order is cancelled on the server (with none, only its creation stops); the callbacks hear the result. */
    private void cancelOrder(Action onCancelled, Consumer<Throwable> onError) {
        OrderFacade orderFacade = OrderFacade.getInstance();
        long orderId = orderFacade.getActiveOrderId();
        orderFacade.cancelOrderCreation();
        Completable request = orderId > 0 ? orderFacade.cancelOrder(orderId) : Completable.complete();
        Disposable disposable = request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onCancelled, onError);
        disposables.add(disposable);
    }

    /** The auction state is known: an open auction shows its panel. */
    private static void onAuctionStateLoaded(SelectCrewActivity activity, Boolean auctionOpen) {
        activity.auctionActive = Boolean.TRUE.equals(auctionOpen);
        if (activity.auctionActive) {
            activity.showAuctionPanel();
        } else {
            activity.hideAuctionViews();
        }
    }

    private static void onAuctionStateError(SelectCrewActivity activity, Throwable error) {
        activity.handleCommonError(error);
    }

    /** Each second the order's timer and badge follow the clock. */
    private void onRefreshTick(Long tick) {
        updateOrderTimer();
    }

    /** An acceleration has been asked for and not yet answered. */
    private boolean isAccelerating() {
        return accelerationRequested || (accelerationView != null && accelerationView.isAccelerating());
    }

    /** The crew request goes on after the dialog closed. */
    private static void resumeCrewRequest(SelectCrewActivity activity) {
        activity.restorePending = false;
        activity.resumeCrewSearch();
    }

    private void refreshMapState() {
        refreshMapMarkers();
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    /** The auto search is tried again after three seconds unless its error was handled. */
    private static Publisher switchToCrewList(SelectCrewActivity activity, Flowable errors) {
        return errors.filter(error -> activity.shouldRetryOrderRequest((Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private static void onCrewListError(SelectCrewActivity activity, Throwable error) {
        activity.isAutoSearchActive = false;
        activity.handleCommonError(error);
    }

    /** The order's preliminary info (cost, time) once the order has been updated. */
    private static Publisher loadPreliminaryInfo(SelectCrewActivity activity, CreatedOrder order) {
        return activity.requestPreliminaryInfo().toFlowable();
    }

    /** Preliminary info counts only while the order it belongs to is still the screen's order. */
    private static boolean isPreliminaryInfoRelevant(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return info != null && !activity.isFinishing() && OrderFacade.getInstance().hasCreatedOrder();
    }

    /** The order's time zone, asked for once the preliminary info is known. */
    private static SingleSource loadTimeZone(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return timeProvider.requestTimeZone();
    }

    private static void onOrderUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.orderSubscription = null;
        if (!activity.handleCommonError(error)) {
            activity.showUpdateOrderError();
        }
    }

    private double getOrderCost() {
        return OrderFacade.getInstance().getOrderCost();
    }

    /** With the payment methods refreshed the footer shows the order's payment. */
    private void onPaymentStateLoaded() {
        refreshOrderInfo();
        updateBottomPanel();
    }

    /** The creation answer: a created order is followed, any other answer is shown. */
    private void handleCrewInfo(OrderCreationState state) {
        if (state == null) {
            showCreateOrderError();
        } else if (state.isCreated()) {
            OrderFacade.getInstance().setCurrentOrderId(String.valueOf(state.getOrderId()));
            storeCurrentOrderId();
            refreshCrewState();
        } else if (!TextUtils.isEmpty(state.getMessage())) {
            showOrderMessage(state.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private static void onAvailableCrewsError(SelectCrewActivity activity, Throwable error) {
        activity.markCrewsListLoaded();
        activity.handleCommonError(error);
    }

    /** The order was joined to a combined order: the combined info shows. */
    private void onOrderCombined(long orderId, boolean canBeCombined, boolean partOfCombined) {
        updateCombinedOrder();
        showCombinedOrderInfo();
    }

    /** The order left its combined order: the combined info goes. */
    private void onOrderSeparated(long orderId, boolean canBeCombined, boolean partOfCombined) {
        updateCombinedOrder();
        resetBottomButtons();
    }

    /** The crew notice shows under the status once a crew is on its way to the client. */
    private boolean shouldShowCrewNotice() {
        return CrewState.CREW_IS_ON_THE_WAY.equals(currentCrewState)
                || CrewState.MOVING_TO_SOURCE_ADDRESS.equals(currentCrewState);
    }

    /** The session ended: the screen hands the client over to sign-in. */
    private void onHide() {
        onUnauthorized();
    }

    /** A panel was put in the intercept layout: the map's bottom edge follows it. */
    private void onPanelAttached() {
        if (mapView != null && isMapReady()) {
            mapView.setBottomPadding(computeBottomPadding());
        }
        updateLayoutState();
    }

    /** While searching with no crew, an order open to an auction shows the auction panel. */
    private boolean shouldShowAuctionPanel() {
        return OrderFacade.getInstance().isAuctionEnabled() && !auctionActive;
    }

    private void updateMenuButton() {
        setupOrdersButton();
    }

    private void onUpdateOrderError(Exception error) {
        ErrorLogger.getInstance().logError(error);
        showUpdateOrderError();
    }

    private static void logSettingResult(Boolean result) {
        ErrorLogger.getInstance().logDebug(SelectCrewActivity.class, "tracking setting", String.valueOf(result));
    }

    /** The tracking check gave no answer: tracking stays off. */
    private void onCheckFailed() {
        CrewRepository.getInstance().stopTracking();
        updateTrackingButton();
    }

    private void updateTrackingButton() {
        updateLocationMode();
    }

    private void setSearchRadarVisible(boolean visible) {
        if (crewProgressView != null) {
            crewProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The pin over the departure pulses while crews are searched for. */
    private void setSearchAnimationVisible(boolean visible) {
        if (pinView != null) {
            if (visible) {
                pinView.showPinAnimated(null);
            } else {
                pinView.hidePin(true);
            }
        }
    }

    private void updateChatButton() {
        updateChatVisibility();
        updateMessageCounter(false);
    }

    /** The assigned crew's marker moves to its last known place. */
    private void updateCrewMarker() {
        if (mapView != null && OrderFacade.getInstance().isCrewAssigned()) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
            mapView.refreshIfReady();
        }
    }

    /** The order's times shown in the content follow the clock. */
    private void updateOrderTimer() {
        refreshOrderInfo();
    }

    private void updateAccelerationButton() {
        if (crewListView != null) {
            crewListView.updateAccelerationVisibility();
        }
    }

    /** The crew info panel may open while the auction is not open and no chat is showing. */
    private boolean canShowCrewInfo() {
        return !auctionActive && !isAnyChatVisible() && !crewInfoDismissed;
    }

    private void showCrewInfoPanel(AnimationOrder order, PropertyAnimator.EndListener listener) {
        animateExpandCrew(order, listener::onFinished);
    }

    /** The map shows the assigned crew. */
    private void showCrewOnMap() {
        if (mapView != null && isMapReady()) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
            mapView.refreshIfReady();
        }
        logCrewOnMap();
    }

    private void onEditViewHidden() {
        if (mainMenuView != null) {
            mainMenuView.setVisibility(View.GONE);
        }
        // The editor's footer and its place over the panels go with it (as showCrewList put them).
        removeMainMenu();
        refreshPanels();
    }

    private void showNoInternetMessage() {
        if (errorSnackbar == null && rootContainer != null) {
            errorSnackbar = Snackbar.make(rootContainer, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
            errorSnackbar.show();
        }
    }

    private void hideNoInternetMessage() {
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
            errorSnackbar = null;
        }
    }

    /** The finished order is reported with the place it ended at. */
    private void reportOrderFinished(CreatedOrder order, Location location) {
        if (order == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("order_id", order.getOrderId());
        if (location != null) {
            bundle.putDouble("lat", location.getLatitude());
            bundle.putDouble("lon", location.getLongitude());
        }
        Analytics.getInstance().logEvent("on_order_finished", bundle);
    }

    private void hideOrderPanels() {
        hideOrderViews();
        hideSecondaryViews();
    }

    /** While the departure is picked on the map, the pin and its done button show. */
    private void showEditControls() {
        if (pinView != null) {
            pinView.setVisibility(View.VISIBLE);
        }
        if (centerPin != null) {
            centerPin.setVisibility(View.VISIBLE);
        }
        isPinVisible = true;
    }

    /** The map picks the address being edited from the updated order. */
    private void updateRoutePoint(RoutePointFocus focus, UpdatedOrder order) {
        if (mapView != null) {
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setAddressTypeToSelectByMoving(focus);
            mapView.refreshIfReady();
        }
    }

    private void refreshAfterKeyboard() {
        refreshLayoutState();
    }

    private void updateStatusAnimated(CrewState status) {
        if (crewListView != null) {
            crewListView.updateForOrderStatus(true);
        }
        applyCrewState(status);
    }

    private void updateStatusWithoutAnimation(CrewState status) {
        if (crewListView != null) {
            crewListView.updateForOrderStatus(false);
        }
        applyCrewState(status);
    }

    private static void handleWarningStateError(SelectCrewActivity activity, Throwable error) {
        ErrorLogger.getInstance().logError(error);
    }

    /** A panel is open over the map: the secondary panel or the acceleration panel shows. */
    private boolean isPanelOpened() {
        return (secondaryPanel != null && secondaryPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE)
                || (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE);
    }

    /** The updated order is sent with its departure time zone. */
    private static SingleSource requestOrderUpdate(OrderFacade orderFacade, TaxophoneTimeZone timeZone) {
        return orderFacade.sendUpdatedOrder();
    }

    private void onAuctionCollapsed() {
        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }
        updateBottomPanel();
    }

    /** The panel's acceleration button: the acceleration panel opens for the order, its accelerations read afresh. */
    @Override
    public void onAccelerationRequested() {
        if (accelerationView != null) {
            accelerationView.restoreState();
        }
        onLayoutHeightChanged();
        if (accelerationView != null) {
            accelerationView.setListenOrderStateUpdate(true);
        }
    }

    /** The crews are loaded again for the order, now paid with the chosen requisite. */
    private Single loadCrewsByQuery(String requisiteId) {
        return CrewRepository.getInstance().loadCrews(false);
    }

    /** The payment settings applied: the screen updates the order with them. */
    private void finishPaymentFlow(PaymentManager paymentManager) {
        if (orderContentView != null) {
            orderContentView.setUpdating(false);
        }
        onPaymentStateLoaded();
        updateExistingOrder();
    }

    /** An unauthorized answer ends the session; other errors are logged. True when handled here. */
    private boolean handleCommonError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
            return true;
        }
        ErrorLogger.getInstance().logError(throwable);
        return false;
    }

    private void hideTopPanels() {
        whitenTopPanels();
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    private void closeMainMenu() {
        hideAmountEditor();
    }

    private void closeChatMap() {
        if (auxiliaryView != null) {
            auxiliaryView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        hideChat();
    }

    /** The button that moves the map to the client's place. */
    private void initCurrentLocationView() {
        setupLocationButton();
    }

    private void initCrewInfoView2() {
        if (crewListView != null) {
            crewListView.setListener(this);
        }
        setupSecondaryPanel();
        setupAuxiliaryView();
    }

    /** The order updates and the location start for the screen. */
    private void initServices() {
        OrderFacade.getInstance().startOrderUpdates();
        CrewRepository.getInstance().startTracking();
    }

    private void hideAllPanels() {
        hideOrderPanels();
        hideTopPanels();
        hideAuctionViews();
    }

    private void animateCollapseBlock(AnimationOrder order, PropertyAnimator.EndListener listener) {
        animateCollapseBottomBlock(order, listener);
    }

    /** The state answer's crew fields are taken as they are; an empty answer counts as none. */
    private OrderForStateResponse normalizeOrderState(OrderForStateResponse response) {
        return prepareStateResponse(response);
    }

    /** The assigned crew of the order's state is loaded before the screen shows it. */
    private CompletableSource loadCrewForOrderState(Object response) {
        return OrderFacade.getInstance().loadCurrentOrder().ignoreElement();
    }

    /** The crew list opens for the client to pick a crew. */
    private void openCrewSelection() {
        animateToSelection(createTouchState(null), this::showCrewsOnSelection);
    }

    private void animateRestoreExpanded(AnimationOrder order, AnimationSequence.AnimationCallback callback) {
        animateExpandOrder(order, callback);
    }

    private void handleLoadError2(Throwable error) {
        handleCommonError(error);
        hideLoadingViews();
    }

    private void onPreliminaryInfoError(Throwable error) {
        handleCommonError(error);
        shouldRecalculateCost = true;
    }

    private void onCrewsLoadError(Throwable error) {
        markCrewsListLoaded();
        handleCommonError(error);
        setLoadingVisible(false);
    }

    /** The client's orders came in: the counter shows how many there are. */
    private void refreshOrderList(List list) {
        updateOrdersCounter(list != null ? list.size() : 0);
    }

    private void handleOrderListError(Throwable error) {
        handleCommonError(error);
    }

    private void handleOrderLoadError(Throwable error) {
        if (!handleCommonError(error)) {
            onRefreshError(error);
        }
    }

    /** The crew panel shows the assigned crew of the created order. */
    private void updateCrewInfo() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null && order.getAssignedCrew() != null) {
            OrderFacade.getInstance().setSelectedCrewInfo(order.getAssignedCrew());
        }
        showCrewContent();
    }

    /** A failed order info request is tried again after three seconds unless it was handled. */
    private Publisher requestOrderInfo(Flowable errors) {
        return errors.filter(error -> shouldRetryOrderRequest((Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /** How far the bottom sheet's top stands from the screen's top. */
    private int getSheetTopOffset() {
        return contentContainer != null ? contentContainer.getTop() : 0;
    }

    /** The crews are polled again while the client waits for one. */
    private void pollCrews() {
        crewRefreshSubscription = null;
        requestCrewsUpdate();
    }

    /** A failed payment status request is tried again after three seconds unless it was handled. */
    private Publisher requestPaymentStatus(Flowable errors) {
        return errors.filter(error -> !handleCommonError((Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /** Each tick the order's state is asked for again while the timer runs. */
    private void onTimerTick() {
        isTimerRunning = false;
        refreshOrderState();
    }

    static void onTimerTick(SelectCrewActivity activity) {
        activity.onTimerTick();
    }

    static OrderContentView getCrewView(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    /** The creation state is cleared so the order can be sent again. */
    static void resetOrderCreation(SelectCrewActivity activity) {
        OrderFacade.getInstance().resetOrderCreation();
        activity.isBackDisabled = false;
    }

    static void setRestoringState(SelectCrewActivity activity, boolean restoring) {
        activity.restoringState = restoring;
    }

    private void onStatusTextLoaded(String text) {
        if (crewStatusText != null) {
            crewStatusText.setText(text);
        }
    }

    private void onMessageTextLoaded(String text) {
        showOrderMessage(text);
    }

    /** The created order came in: the screen takes it and shows its state. */
    private void onCreatedOrderLoaded(OrderFacade orderFacade, CreatedOrder order) {
        createdOrder = order;
        onOrderUpdated(orderFacade, order);
    }

    /** The bottom sheet is put where the order's state wants it. */
    private void updateSheetState() {
        updateSheetPosition();
        updateBottomPanel();
    }

    private void handleStateUpdateError(Throwable error) {
        if (!handleCommonError(error)) {
            showUpdateOrderError();
        }
    }

    /** The map's bottom padding under the crew list: the list's height above the content. */
    private static int getCrewRequestDelay(SelectCrewActivity activity) {
        return activity.crewListHeight + activity.contentHeight;
    }

    private static void setMapPaddingBottom(SelectCrewActivity activity, int height) {
        activity.contentHeight = height;
        if (activity.mapView != null && activity.isMapReady()) {
            activity.mapView.setBottomPadding(height);
        }
    }

    /** After a failed creation the client goes back to the main screen. */
    private void closeAfterOrderError() {
        exitToMain();
    }

    private void onCurrentLocationClick(View view) {
        isAutoZoom = true;
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && mapView != null) {
            moveMapToLocation(location);
        }
    }

    private void onStateChangedAlertButtonClick(View view) {
        hideStateChangedAlert();
    }

    private void onHoldConfirmWaitAcknowledged() {
        refreshCrewState();
    }

    /** The snackbar's button opens the payment options of the order. */
    private void onPaymentSnackbarAction(View view) {
        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
        }
        startActivity(new Intent(this, PaymentOptionsActivity.class));
    }

    private void showOrderComment(String comment) {
        if (!TextUtils.isEmpty(comment)) {
            showOrderMessage(comment);
        }
    }

    private void onMaximizeFinished() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        }
        containerAnimating = false;
    }

    /** A touch on the crew panel drags the sheet. */
    private boolean handleCrewTouch(View view, MotionEvent event) {
        if (animationHelper == null || contentContainer == null) {
            return false;
        }
        animationHelper.onTouchEvent(view, contentContainer, event);
        return true;
    }

    private void handleCreatedState(Boolean created) {
        if (Boolean.TRUE.equals(created)) {
            refreshCrewState();
        }
    }

    private void updateAfterLayout() {
        updateLayoutState();
    }

    private void refreshAfterLayout() {
        refreshLayoutState();
    }

    private void loadCrewData() {
        requestCrewsUpdate();
    }

    private void showExpandedState() {
        showOrderExpanded();
    }

    private void resetBottomPanel() {
        resetBottomButtons();
        updateBottomPanel();
    }

    /** Runs the step; an exception it throws goes to the error handler instead of the screen. */
    private void runWithErrorHandling(Runnable step, Consumer<Throwable> onError) {
        try {
            step.run();
        } catch (Exception e) {
            try {
                onError.accept(e);
            } catch (Throwable ignored) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /** The order flow was reset: the screen shows a new order. */
    private void onOrderFlowReset() {
        resetBottomPanel();
        pushState(CrewState.NEW);
    }

    private void onOrderFlowResetError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
    }

    private void handleOrderRequestError(Throwable throwable) {
        if (!handleCommonError(throwable)) {
            showCreateOrderError();
        }
    }

    /** With the order cancelled the chat panel closes. */
    private void resetChatPanel() {
        hideChat();
        resetOrderScreen();
    }

    /** The order's updates as they come: its state is loaded again every 5 s while the screen follows it. */
    private Publisher loadOrderStream(OrderFacade orderFacade, Long orderId) {
        return orderFacade.loadOrder(String.valueOf(orderId)).repeatWhen(loaded -> loaded.delay(5L, TimeUnit.SECONDS));
    }

    private void onStatusRequestFailed(Throwable error) {
        handleCommonError(error);
    }

    /** The operator's warning text shows while it is set. */
    private void onWarningStateLoaded(String warning) {
        if (!TextUtils.isEmpty(warning)) {
            showWarning(warning);
        }
    }

    private void onResumeCrewSearch() {
        resumeCrewSearch();
    }

    private void showCrewsOnSelection() {
        showCrewList();
    }

    private void onCrewListExpanded() {
        isCrewListLoaded = true;
        updateBottomPanel();
    }

    private void animateCrewListExpand(AnimationOrder order, PropertyAnimator.EndListener listener) {
        animateToSelection(order, listener);
    }

    private void animateMaximize(AnimationOrder order, PropertyAnimator.EndListener listener) {
        Queue alphaQueue = complexAnimator.createEmptyQueue();
        Queue queue = complexAnimator.createQueue(order, ComplexAnimatorController.Animation.EXPAND);
        animationQueueRunner.run(queue, alphaQueue, listener);
    }

    private void restoreCollapsedContent() {
        restoreContentState();
    }

    private void hideAuctionAmountView() {
        if (mainMenuView != null) {
            mainMenuView.setEnabled(false);
        }
    }

    private void onAuctionAmountHidden() {
        if (mainMenuView != null) {
            mainMenuView.setVisibility(View.GONE);
        }
    }

    /** A state answer counts when it belongs to a known order. */
    private boolean isOrderStateValid(OrderForStateResponse response) {
        return response != null && !TextUtils.isEmpty(response.getState());
    }

    /** The crew state changed: the change is logged. */
    private void handleErrorLog() {
        ErrorLogger.getInstance().logDebug(SelectCrewActivity.class, "crew state",
                previousCrewState + " -> " + currentCrewState);
    }

    private static void onCrewListLoaded(SelectCrewActivity activity, List list) {
        activity.onCrewListLoaded(list);
    }

    private static void onOrderUpdated(SelectCrewActivity activity, OrderFacade orderFacade, CreatedOrder order) {
        activity.onOrderUpdated(orderFacade, order);
    }

    private static void handleUpdateResult(SelectCrewActivity activity, OrderFacade orderFacade, boolean addressesUpdate,
                                           Object result) {
        activity.handleOrderUpdateResult(orderFacade, addressesUpdate, (UpdatedOrder.UpdateResult) result);
    }

    private static void handleUpdateError(SelectCrewActivity activity, Object error) {
        activity.handleUpdateError((Throwable) error);
    }

    private boolean isErrorHandled(Throwable throwable) {
        return !handleCommonError(throwable);
    }

    private boolean checkErrorHandled(Throwable throwable) {
        return isErrorHandled(throwable);
    }

    private void onCollapseFinished(PropertyAnimator.EndListener listener) {
        onCollapseFinished();
        if (listener != null) {
            listener.onFinished();
        }
    }

    /** The footer follows the order's state: shown with its action while an order is made. */
    private void updateFooterButton() {
        boolean visible = OrderFacade.getInstance().isCrewSelectionActive() && orderMode != OrderMode.RESTORING_EXISTING_ORDER;
        updateFooterButton(visible, visible ? this::submitOrderForCreating : null, true, false);
    }

    /** The acceleration the client picked is sent for the order. */
    @Override
    public void onAccelerateStarted() {
        accelerationRequested = true;
        if (crewListView != null) {
            crewListView.setAccelerationText();
        }
        checkOrderUpdates();
    }

    /** The payment settings could not be applied: the order stays as it was and the client is told. */
    private static void onPaymentSettingsError(SelectCrewActivity activity, Throwable error) {
        if (activity.orderContentView != null) {
            activity.orderContentView.setUpdating(false);
        }
        if (!activity.handleCommonError(error)) {
            activity.showUpdateOrderError();
        }
    }

    /** The expanded order view is in place: the footer and the map's padding follow it. */
    private void onOrderViewExpanded() {
        containerExpanded = true;
        updateFooterButton();
        onPanelAttached();
    }

    /** Crews came in: the map follows the client again unless the client moved it. */
    private void toggleLocationTracking() {
        if (mapView != null && isAutoZoom) {
            mapView.setUserInteracted(false);
            mapView.refreshIfReady();
        }
    }

    private void clearCrewMarkers() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.refreshIfReady();
        }
    }

    private void showNewOrderState() {
        pushState(CrewState.NEW);
        refreshCrewState();
    }

    /** A timed request is tried again after its delay unless its error was handled. */
    private static boolean handleTimedRequestError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetryOrderRequest(error);
    }

    private static void finishFromDialog(SelectCrewActivity activity) {
        activity.exitActivity();
    }

    /** The status panel is laid over the content container. */
    private void overlayViews(ViewGroup container, View overlay) {
        if (container != null && overlay != null) {
            replaceViewInGroup(container, overlay);
        }
    }

    /** The status panel goes into the content container, taking it over. */
    private void attachToContainer(ViewGroup container, View view) {
        if (container != null && view != null && view.getParent() != container) {
            clearGroup(container);
            container.addView(view);
        }
    }

    /** The crew's cost: the given cost, or the cost of the most important crew type. */
    private double getCrewCost(double cost) {
        return resolveCost(cost);
    }

    private static void onAuctionRequested(SelectCrewActivity activity, AuctionRequestParam param, Boolean accepted) {
        activity.onAuctionOfferAccepted(param, accepted);
    }

    private void handleErrorCallback(OrderStatusView.ErrorCallback callback, Throwable error) {
        notifyError(callback, error);
    }

    private static void invokeDisplayCallback(OrderStatusView.Callback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    private static void handleStatusActionError(SelectCrewActivity activity, OrderStatusView.ErrorCallback callback,
                                                Throwable error) {
        activity.notifyError(callback, error);
    }

    private static void handleOrderStateError(SelectCrewActivity activity, OrderStatusView.ErrorCallback callback,
                                              Throwable error) {
        activity.notifyError(callback, error);
    }

    /** A fixed cost is final: it is shown without the approximate mark. */
    private boolean isFixedCost(CrewType crewType) {
        return isEstimateFinal(crewType);
    }

    /** The order's state is checked before the driver is called. */
    private void subscribeOrderState() {
        requestDriverCall();
    }

    /** The client's accounts came in: the order panels show the payer's options. */
    private static void handleClientsLoaded(SelectCrewActivity activity, List clients) {
        activity.refreshOrderInfo();
        activity.updateBottomPanel();
    }

    private static void handleClientsLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleCommonError(error);
    }

    // ---- The status panel's requests ----

    /** The auction price is edited: the amount editor and its footer, which sends the price, are put on screen. */
    @Override
    public void onPriceEditRequested() {
        if (mainMenuView != null && footerButton != null) {
            showCrewList();
            footerButton.setOnClickListener(this::onFooterButtonClick);
        }
        logAuctionMyPriceEdit();
    }

    /** The order can no longer be cancelled: the auto search starts (not while the client picks a free crew). */
    @Override
    public void onAutoStartRequested() {
        if (orderMode != OrderMode.CREATING_NEW_ORDER && canStartAutoSearch()) {
            logAutoSearchOpen();
            enableAutoSearch();
        }
    }

    /** The panel's flow is over: the map and the bottom panel are put back. */
    @Override
    public void onReset() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
        updateBottomPanel();
    }

    @Override
    public void onFirstDisplayed() {
        // Only the status panel on screen counts (a new order's crew choice keeps its own block).
        if (crewListView != null && crewListView.getParent() != null) {
            onPanelAttached();
        }
    }

    /** The price may be edited while the order is auctioned. */
    @Override
    public boolean isActionAllowed() {
        return isAuctionMode();
    }

    /** The client tells the driver, through the chat, that they are coming out. */
    @Override
    public void onCrewArrivedConfirmed() {
        Disposable disposable = OrderFacade.getInstance()
                .sendChatMessage(getString(R.string.select_crew_status_view_client_is_coming))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (crewListView != null) {
                        crewListView.hideClientComing(true);
                    }
                }, this::handleCommonError);
        disposables.add(disposable);
    }

    /** The map shows where the client is. */
    @Override
    public void onWhereAmIRequested() {
        onCurrentLocationClick(null);
    }

    /** The client is in the car: the button goes and the state is asked for again. */
    @Override
    public void onClientInsideConfirmed() {
        if (crewListView != null) {
            crewListView.hideClientComing(true);
        }
        refreshOrderState();
    }

    @Override
    public void onShareTripRequested() {
        onShareClicked();
    }

    /** The client kept the order rather than pay to cancel it: the search goes on. */
    private void onNegativeAnswer() {
        refreshCrewState();
    }

    /** The collapse ended: the layout is measured again for the panels now shown. */
    private void resetLayoutState() {
        containerAnimating = false;
        refreshLayoutState();
    }

    /** The card code was not given: the order stays unpaid and the waiting views go. */
    @Override
    public void onCancel() {
        dismissProcessingDialog();
        hideLoadingViews();
    }

    /** The chat left the screen: its counter stops blinking and the chat button follows the order. */
    @Override
    public void onDetached() {
        stopCounterBlinking();
        updateChatVisibility();
    }

    /** A drag of the amount editor began: the keyboard goes so the editor can move. */
    @Override
    public void onDragStart() {
        if (mainMenuView != null) {
            hideKeyboard(mainMenuView.getEditView());
        }
    }

    /** The amount editor was let go upwards: it stays open. */
    @Override
    public void onMoveUp() {
        if (mainMenuView != null) {
            mainMenuView.setVisibility(View.VISIBLE);
        }
    }

    /** "Raise the cost" in the acceleration dialog: the acceleration panel opens. */
    @Override
    public void onPositive() {
        onAccelerationRequested();
        logAccelerateClick();
    }

    /** The content folded: the footer and the map's gestures come back. */
    private void onContentCollapsed() {
        containerAnimating = false;
        if (footerButton != null) {
            footerButton.setVisibility(View.VISIBLE);
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
    }

    /** The refused update was accepted as it stands: it is sent again. */
    void onOrderValidated() {
        checkOrderUpdates();
    }
}
