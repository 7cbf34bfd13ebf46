/*
 * Drives the status screen for a bundle of special-transport orders: a map, an order list on top,
 * a draggable middle panel and a bottom action bar. subscribeBundleState runs a reactive chain
 * that loads work types, bundle states and the bundle list from JaldaToOrderManager, retrying
 * every three seconds. Each load ends in refreshScreen, which builds the views on first use and
 * calls refreshBundleState to pick the current order and refresh every view. When all orders are
 * finished or canceled, or the bundle disappears, it shows a one-time dialog; confirming it calls
 * finishBundle, which clears cached state and returns to MainActivity. Touches from the top,
 * middle and draggable containers go to a HeightDragAnimator and a SwipeDetector, gated by
 * displayMode. Subscriptions live in pendingActions and are disposed on destroy or once the bundle
 * ends.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import touch2.TouchStateFactory;
import touch2.TouchTargetHolder;

import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import cancelreason.CrewStateView;
import cancelreason.OrderStateView;

import app.jaldato.AttrsListView;
import app.auth.AuthManager;
import app.crew.RequirementsAdapter;
import app.order.OrderFacade;
import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.radius.TaxiCompanyRepository;
import app.melmeza.JaldaToOrderManager;
import app.theme.JaldaToMapMode;
import app.theme.ThemeHelper;
import app.analytics.Analytics;
import dialogs.RoadEventDialog;
import app.polls.PollsRepository;
import imagecache.ImageCache;
import push.PushMessageHandler;
import logging.ErrorLogger;
import crews.CrewRepository;
import app.prefs.AppPreferences;
import debug.DebugSettings;
import location.LocationProvider;
import alerts.AlertDialogs;
import alerts.AlertDialogs.AlertDialogBuilder;
import markers.MapMarker;
import app.favorite.model.OrderStep;
import time.TimeProvider;
import screens.ScreenKeys;
import slide.SlideController;
import animation.AnimationQueueRunner;

import io.reactivex.rxjava3.core.SingleSource;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.HeightDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.base.SwipeDetector;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToStateView;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * The activity registers itself as the listener of the map layers, the order list, the bottom bar,
 * the order state view, the road event dialog and the attribute list, so all their callbacks
 * arrive here on the main thread.
 */
public class BundlesStatusActivity extends OrdersCounterActivity implements
        MapViewTouchableLayer.MapTouchListener, AbstractMapView.MapListener, CrewListView.CrewListListener, JaldaToBottomView.BottomViewListener, OrderStateView.OrderStateListener,
        RoadEventDialog.RoadEventListener, AttrsListView.SelectListener, CancelReasonActions, CrewInfoView.SelectionListener {

    /**
     * crewRequest is the running crew photo or crew info load, disposed by resetCrewImage.
     * cancelRequest is the last bundle-list load before leaving. finishRequest is the main
     * bundle-state chain from subscribeBundleState. orderSubscription is the debug-settings
     * stream. touchIdleTimer is the five-second timer started when a map touch ends.
     */
    private Disposable crewRequest, cancelRequest, finishRequest, orderSubscription, touchIdleTimer;
    /**
     * Holds most subscriptions started here. clear() disposes them, which happens in onDestroy and
     * when the finished or canceled dialog appears, so no later load can refresh views after that
     * point.
     */
    private final CompositeDisposable pendingActions = new CompositeDisposable();
    /**
     * bundleChangePending is set by handleNewIntent when a push switches to another bundle.
     * refreshScreen consumes it and re-picks the order through showOrderState. touchActive becomes
     * true on a panel DOWN, UP or CANCEL and must be true before MOVE events reach the sliding
     * panel.
     */
    private boolean bundleChangePending, touchActive;
    /**
     * One-shot guards: the canceled dialog and the finished dialog can each appear only once per
     * activity instance. Both are reset in onDestroy.
     */
    private boolean cancelOrdersChecked, finishChecked;
    /**
     * Set when a drag of the panel starts. onOverlayHidden and showStateOverlay do their work only
     * while it is true, and each of them clears it.
     */
    private boolean overlayShown;
    /**
     * Set when the finished dialog is due while the activity is not resumed. onResume then shows
     * the dialog and clears the flag.
     */
    private boolean finishPending;
    /**
     * Written by the swipe detector callback. Null or NOT_DETECTED means the direction is still
     * undecided, and only then is the detector fed more events. UP or CANCEL in the top or middle
     * container resets it.
     */
    private SwipeDetector.SwipeDirection swipeDirection;
    /**
     * Order id taken from a push intent, with 0 meaning none. showOrderState consumes it once it
     * finds a matching order in the current bundle.
     */
    private long pendingOrderId;

    @Keep
    public enum DisplayMode {
        STATE, ATTRS, NONE
    }

    private SwipeDetector swipeDetector;
    private TouchImageView selectCrewImage;
    private ImageView selectCrewImageClose;
    private FrameLayout selectCrewImageContainer;
    private ProgressBar selectCrewImageProgress;
    private View transparentBlackBackground;
    private ViewGroup allContainer;
    private InterceptableFrameLayout topContainer, middleContainer;
    private ViewGroup bottomContainer;
    private ViewGroup draggableContainer;
    private HeightDragAnimator slidingPanel;
    /**
     * Starts as NONE. The touch handlers act only in STATE or NONE, so switching to ATTRS turns
     * off panel dragging and map forwarding at once.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    private TextView ordersCountView;
    private View ordersButton;
    private View bundleLoadBack;
    private ProgressBar bundleLoadProgress;
    /**
     * slideController, transitionRunner and slidingPanel are all created in setupLayoutListener,
     * so anything that uses them has to run after that call in onCreate.
     */
    private SlideController slideController;
    private AnimationQueueRunner transitionRunner;
    private JaldaToBottomView bottomView;
    private JaldaToStateView stateView;
    private CrewStateView crewStateView;
    private OrderStateView orderInfoView;
    private MapViewTouchableLayer mapTouchableLayer;
    private AbstractMapView mapView;
    private AttrsListView bundleStatusView;
    private CrewListView ordersListView;

    // Listener methods the views call under their own names.

    @Override
    public void onRequestSelected(OrderStep step) {
        onCargoSelected(step);
    }

    @Override
    public void onCityChanged(CityInfo city) {
        onRequestSelected(city);
    }

    @Override
    public void onError(int messageRes) {
        showErrorMessage(messageRes);
    }

    @Override
    public void onDragStarted() {
        // Starting a drag marks the overlay as shown and empties the middle container, ready for
        // onExpanded or onCollapsed to fill it or tear it down.
        onOverlayShown();
    }

    @Override
    public void onExpanded() {
        showStateOverlay();
    }

    @Override
    public void onCollapsed() {
        onOverlayHidden();
    }

    // Helpers of this screen.

    private boolean isActivityResumed() {
        // Used to choose between showing a dialog or message now and skipping or deferring it,
        // because these callbacks can arrive while the screen is paused.
        return isResumed();
    }

    /** The session ended: the client signs in again. */
    private void navigateToLogin() {
        onUnauthorized();
    }

    private void showOfflineMessage() {
        // The offline message is anchored to the root container and passes true as the last
        // argument, where the error messages below pass false.
        showMessageResource(allContainer, R.string.no_internet_connection, true);
    }

    /** Back online: the bundle's state is loaded again. */
    private void reloadData() {
        // The subscription is cancelled first because startOrderSubscription does nothing while
        // orderSubscription is still set.
        cancelOrderSubscription();
        startOrderSubscription();
        // orderInfoView and bottomView are created lazily in ensureViews after the first load.
        // Before that, a reconnect reloads only the subscription and refreshBundleState is
        // skipped, since it would dereference them.
        if (orderInfoView != null && bottomView != null) {
            refreshBundleState();
        }
    }

    /** Polls due for the client open; the base screen picks the stored polls meant for them. */
    private void showPolls() {
        onPollsLoaded(null);
    }

    /**
     * Decides a retry after a failed load: an ended session opens sign-in and stops retrying, any
     * other error is logged and retried.
     */
    private boolean onError(Throwable error) {
        // The result feeds the filter in loadWithTimeout. Returning false drops the error there,
        // so no retry is signalled and sign-in opens instead. Any other error is logged and
        // returns true, which leads to a resubscribe three seconds later.
        if (error instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
            return false;
        }
        ErrorLogger.getInstance().logException(error);
        return true;
    }

    private void showCallWaitDialog(PhoneCallBackWaitDialog.Type type, PhoneCallBackWaitDialog.Listener listener) {
        showPhoneCallBackWaitDialog(type, listener);
    }

    /** Seconds left until the driver calls back; null when no call was asked for. */
    private Long getCallWaitRemaining() {
        // LocationProvider holds the call-back countdown. Both startCallWaitTimer and
        // updateDriverCallState read it through this method.
        return LocationProvider.getInstance().getDriverCallRemainingSeconds();
    }

    /** A call back may be asked for while none is pending. */
    private boolean isDriverCallAllowed() {
        return !LocationProvider.getInstance().isDriverCallActive();
    }

    /**
     * The intent carries no extras. Which bundle is shown comes entirely from the state already
     * held by JaldaToOrderManager.
     */
    public static void start3(Context context) {
        Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDisconnected() {
        // The offline message appears only when isOnline confirms that there is no connection at
        // the moment of the callback.
        if (!isOnline()) {
            showOfflineMessage();
        }
    }

    @Override
    protected void onConnected() {
        // A reconnect triggers a reload only once isOnline reports a connection again.
        if (!isOnline()) {
            return;
        }

        reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the bundle history cannot be shown, onCreate returns before any view is looked up
        // or created. The later lifecycle methods therefore null-check mapView and the counter
        // views.
        super.onCreate(savedInstanceState);

        if (!canShowBundlesHistory()) {
            showNotAvailableDialog();
            return;
        }

        setMenuType(MenuActivity.MenuActivityMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_special_transport_status);
        // findViews must run first: initMapView uses mapTouchableLayer, the touch listeners use
        // the containers, and setLoadingVisible uses the progress views.
        findViews();

        initMapView();
        initOrdersTitle();
        // The chain's results are delivered on the main thread, and they reach refreshBundleState,
        // which uses slidingPanel and the views built below.
        subscribeBundleState();
        initStatusView();
        setupBackgroundClick();
        setupMapTouch();
        setupTouchListener(topContainer);
        setupTouchListener(middleContainer);
        initSwipeDetector();
        // initStateViews has to come before resetViews, which puts stateView and crewStateView
        // into the bottom and top containers as placeholders until ensureViews swaps in the real
        // views.
        initStateViews();
        resetViews();
        setupLayoutListener();
        initCrewImageViews();
        // The call-back state is cleared when the screen starts, so the driver-call button starts
        // out governed by fresh LocationProvider state.
        LocationProvider.getInstance().resetCallState();
        setLoadingVisible(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent itself is not read. handleNewIntent takes the order and bundle ids from
        // PushMessageHandler.
        super.onNewIntent(intent);

        if (!canShowBundlesHistory()) {
            showNotAvailableDialog();
            return;
        }

        handleNewIntent();
    }

    @Override
    protected void onDestroy() {
        // Disposing pendingActions stops the tracked loads and timers, so their callbacks no
        // longer reach views that are being released. The map listener is removed as well.
        pendingActions.clear();
        // the map is not created when onCreate returned early
        if (mapView != null) {
            mapView.onPause();
            mapView.setListener(null);
        }
        mapView = null;
        bottomView = null;
        orderInfoView = null;
        ordersListView = null;
        cancelOrdersChecked = false;
        finishChecked = false;
        // Glide.clearMemory drops the in-memory bitmap cache when the screen is destroyed.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused, map route updates stop, the map is hidden, the debug subscription is
        // dropped and connectivity changes are ignored. onResume restarts each of these.
        stopMapUpdates();
        hideMap();
        cancelOrderSubscription();
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume mirrors onPause. The receiver is registered again, the counter is updated, the
        // debug subscription restarts, and startPeriodicUpdates makes the map visible after one
        // second.
        registerConnectivityReceiver();
        updateOrdersCounter();
        startOrderSubscription();
        startPeriodicUpdates();
        logScreenView();

        // A finished dialog that arrived while paused is shown here exactly once.
        if (finishPending) {
            finishPending = false;
            showBundleFinishedDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // handleBack decides what back does. The default back action is reached only from the
        // collapsed layout.
        handleBack();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Under DarkMode.SYSTEM the night flag of the new configuration picks night or day mode.
        // Under DARK only a night configuration changes anything, and under WHITE only a day
        // configuration does. The splash-shown flag is set to true for night and false for day.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM)
            switch (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }

        // Whatever branch ran above, the theme is reapplied and the activity recreated, so every
        // configuration change rebuilds the screen.
        ThemeHelper.applyTheme();
        super.onConfigurationChanged(config);
        recreate();
    }

    @Override
    public void onTap(MotionEvent e) {
        // A tap on the touchable layer is replayed on the map container as a DOWN followed by an
        // UP. The same event object is reused by changing its action in between.
        e.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(e);
        e.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Only with debug settings enabled does a long press open the road event creation dialog,
        // at the map position computed from the press coordinates.
        if (DebugSettings.getInstance().isEnabled()) {
            final MapGeoPosition currentPosition = mapView.createMapPosition(e.getX(), e.getY());
            final RoadEventDialog dialog = new RoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(currentPosition);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onCameraMoved() {

    }

    @Override
    public void onLocationRequested() {

    }

    @Override
    public void onMarkerSelected(MapMarker location) {
        // Only markers with code -105 open a road event, and only while debug settings are
        // enabled.
        if (location != null && location.getCode().intValue() == -105 && DebugSettings.getInstance().isEnabled()) {
            showRoadEvent(location);
        }
    }

    public void onResumeTasksStopped() {
        // Same restart as reloadData without the view refresh: the old subscription is dropped so
        // startOrderSubscription can create a new one.
        cancelOrderSubscription();
        startOrderSubscription();
    }

    /**
     * Returns an empty string when there is no current order, so callers can compare the state
     * with equals without a null check.
     */
    public String getCurrentOrderState() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToOrder order = manager.getJaldaToOrder();
        if (order != null) {
            return order.getState();
        } else {
            return "";
        }
    }

    public void showErrorMessage(int message) {
        showMessageResource(allContainer, message, false);
    }

    @Override
    public void onCrewArrivalCheck() {
        // Runs only while an order is in progress and the current order's state is
        // "client_inside". The request is sent when not every order is completed or the bundle is
        // new. Because && binds tighter than ||, this is !allOrdersCompleted() || (bundle != null
        // && bundle.isNew()).
        OrderFacade orderFacade = OrderFacade.getInstance();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        OrderBundle currentBundle = manager.getOrderBundle();

        if (orderFacade.isOrderInProgress() && getCurrentOrderState().equals("client_inside")) {
            if (!allOrdersCompleted() || currentBundle != null && currentBundle.isNew()) {
                // The loading overlay stays up until onFinishResult or handleFinishError hides it.
                // A true result restarts the whole bundle-state chain.
                setLoadingVisible(true);
                Disposable subscriber = manager.cancelSpecialOrder().subscribeOn(Schedulers.io())
                                               .observeOn(AndroidSchedulers.mainThread())
                                               .subscribe(
                                                       v -> onFinishResult((Boolean) v),
                                                       e -> handleFinishError((Throwable) e));
                pendingActions.add(subscriber);
            }
        }
    }

    @Override
    public void onDriverInfoRequested() {
        // The photo container, close button and spinner appear before the load, so the user sees
        // progress. A missing order shows an error and hides the image. A present order without
        // crew does nothing.
        if (CrewRepository.getInstance().canLoadCrewPhoto()) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            JaldaToOrder order = orderManager.getJaldaToOrder();
            if (order != null) {
                CrewInfo crew = order.getCrewInfo();
                if (crew != null) {
                    PinViewAnimations.setVisibleAnimated(selectCrewImageContainer, true, null);
                    PinViewAnimations.setVisibleAnimated(selectCrewImageClose, true, null);
                    PinViewAnimations.setVisibleAnimated(selectCrewImageProgress, true, null);
                    // The driver id selects the photo, and the resulting string goes to
                    // showCrewPhotoUrl. The disposable is kept in crewRequest so closing the image
                    // can cancel the load.
                    crewRequest = CrewRepository.getInstance().loadCrewPhoto(crew.getDriverId())
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(v -> showCrewPhotoUrl(v),
                                                             e -> handleCrewLoadError(e));
                    pendingActions.add(crewRequest);
                }
            } else {
                showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
                hideCrewImage();
            }
        }
    }

    @Override
    public void onCrewInfoRequested() {
        // Same flow as onDriverInfoRequested, except that the full CrewInfo is loaded and
        // showCrewPhoto displays its car photo.
        if (CrewRepository.getInstance().canLoadCrewInfo()) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            JaldaToOrder order = orderManager.getJaldaToOrder();
            if (order != null) {
                CrewInfo crew = order.getCrewInfo();
                if (crew != null) {
                    PinViewAnimations.setVisibleAnimated(selectCrewImageContainer, true, null);
                    PinViewAnimations.setVisibleAnimated(selectCrewImageClose, true, null);
                    PinViewAnimations.setVisibleAnimated(selectCrewImageProgress, true, null);
                    crewRequest = CrewRepository.getInstance().loadCrewInfo(crew)
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(v -> showCrewPhoto(v),
                                                             e -> handleCrewError(e));
                    pendingActions.add(crewRequest);
                }
            } else {
                showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
                hideCrewImage();
            }
        }
    }

    @Override
    public boolean canSelectAddress() {
        // Address selection is allowed only when both the fine and the coarse location permissions
        // are granted; either one missing returns false.
        boolean isFineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationGranted = ContextCompat.checkSelfPermission(this,
                                                                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return isFineLocationGranted && isCoarseLocationGranted;
    }

    @Override
    public void onOrderSelected(long orderId) {
        // Scans the current requirements for the id. The matching order becomes current, the list
        // collapses to one line with that order's status, and the map, order info and bottom bar
        // refresh. The loop does not stop at the first match, so with duplicate ids the last match
        // ends up current. No match changes nothing.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        List<JaldaToOrder> orders = manager.getCurrentRequirements();

        for (JaldaToOrder selectedOrder : orders) {
            if (selectedOrder != null && selectedOrder.getId() == orderId) {
                manager.setJaldaToOrder(selectedOrder);

                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(selectedOrder.getState()));

                if (mapView != null) {
                    mapView.refreshIfReady();
                }
                if (orderInfoView != null) {
                    orderInfoView.setJaldaToOrder(selectedOrder);
                    orderInfoView.refresh();
                }
                if (bottomView != null) {
                    bottomView.refresh();
                }
            }
        }
    }

    public void onCargoSelected(OrderStep point) {

    }

    @Override
    public void onCancelRequested() {
        // When every order is completed and there is no bundle or it is not new, the bundle is
        // closed directly. Otherwise a yes/no warning appears and yes leads to showCancelDialog.
        // Example: of two orders, one still active gives the warning.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        OrderBundle currentBundle = manager.getOrderBundle();

        if (allOrdersCompleted() && (currentBundle == null || !currentBundle.isNew())) {
            finishBundle();
        } else {
            new AlertDialogBuilder(this)
                    .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                    .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                    .setNegativeButton(R.string.app_no, null)
                    .setPositiveButton(R.string.app_yes, this::showCancelDialog)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onCameraMoved2() {

    }

    @Override
    public void onDispatchEvent(MotionEvent ev) {
        // In STATE or NONE, events go on to the map container. DOWN cancels a pending idle timer
        // and marks the map as touched by the user; UP starts the five-second timer that clears
        // that mark again.
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            ViewGroup mapContainer = (ViewGroup) findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(ev);

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchIdleTimer != null && !touchIdleTimer.isDisposed()) {
                    touchIdleTimer.dispose();
                }
                mapView.setUserInteracted(true);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                startIdleTimer();
            }
        }
    }

    public void onOverlayHidden() {
        // Without a preceding drag start there is nothing to tear down, so only touchActive is
        // reset.
        if (!overlayShown) {
            touchActive = false;
            return;
        }
        overlayShown = false;
        // The middle panel is emptied and collapsed. The order list is re-attached to the top
        // container if an earlier ATTRS transition removed it.
        middleContainer.setVisibility(View.GONE);
        middleContainer.removeAllViews();
        slidingPanel.hideView(middleContainer);
        slidingPanel.setTargetView(middleContainer);

        if (topContainer.indexOfChild(ordersListView) == -1) {
            ordersListView.setVisibility(View.VISIBLE);
            ordersListView.setAlpha(1);
            addViewToGroup(topContainer, ordersListView);
        }
        View targetView = slidingPanel.getTargetView();
        if (targetView != null && targetView.getAlpha() < 1) {
            targetView.setAlpha(1);
        }
        // The dimmed background fades to zero over 150 ms and is then set to GONE, so it stops
        // catching clicks.
        if (transparentBlackBackground.getAlpha() > 0) {
            transparentBlackBackground.animate().alpha(0)
                                      .setDuration(150).withEndAction(this::hideBackgroundAnimated).start();
        }
        // The bottom bar goes back to the order layout and the mode becomes NONE, which again lets
        // touches reach the map.
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.refresh();
        orderInfoView.refresh();
        setDisplayMode2(DisplayMode.NONE);
        touchActive = false;
    }

    public void showStateOverlay() {
        // Acts only after onOverlayShown and clears the flag. The order info view is added only
        // when the middle container is empty, so repeated expands do not add it twice.
        if (overlayShown) {
            overlayShown = false;
            middleContainer.setVisibility(View.VISIBLE);
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                addViewToGroup(middleContainer, orderInfoView);
            }
            slidingPanel.animateToTarget(middleContainer);
            slidingPanel.setTargetView(middleContainer);

            // The background must be VISIBLE before its alpha animation to 1 over 150 ms, or the
            // fade would not be seen.
            if (transparentBlackBackground.getVisibility() != View.VISIBLE) {
                transparentBlackBackground.setVisibility(View.VISIBLE);
            }
            View targetView = slidingPanel.getTargetView();
            if (targetView != null && targetView.getAlpha() < 1) {
                targetView.setAlpha(1);
            }
            if (transparentBlackBackground.getAlpha() < 1) {
                transparentBlackBackground.animate().alpha(1).setDuration(150).start();
            }
            if (orderInfoView != null) {
                orderInfoView.refresh();
            }
            setDisplayMode2(DisplayMode.STATE);
        }
        touchActive = false;
    }

    public void onRequestSelected(CityInfo info) {

    }

    @Override
    public void showAttrsState() {
        // The mode is set before the animations start, so the touch handlers stop acting at once.
        // The mode queue runs animateHideBottom and then showAttrsMode, and the attribute list is
        // placed in the middle panel through showAttrsMiddle.
        setDisplayMode2(DisplayMode.ATTRS);
        Queue baseQueue = slideController.buildBaseQueue();
        Queue stateQueue = slideController.buildModeQueue(
                DisplayMode.ATTRS,
                this::animateHideBottom,
                this::showAttrsMode);

        transitionRunner.run(stateQueue, baseQueue, this::showAttrsMiddle);
    }

    @Override
    public void showStateMode() {
        // Reverse of showAttrsState: the mode queue ends in showOrderMode, which restores the
        // order list on top, and the order info is placed in the middle panel.
        setDisplayMode2(DisplayMode.STATE);
        Queue baseQueue = slideController.buildBaseQueue();
        Queue stateQueue = slideController.buildModeQueue(
                DisplayMode.STATE,
                null,
                this::showOrderMode);

        transitionRunner.run(stateQueue, baseQueue, this::showOrderInfoInMiddle);
    }

    private void showAttrsMiddle() {
        replaceViewInGroup(middleContainer, bundleStatusView);
    }

    public void onOverlayShown() {
        // Marks the overlay as shown and clears the middle container, so the onExpanded or
        // onCollapsed that follows has a known starting point.
        overlayShown = true;
        middleContainer.setVisibility(View.VISIBLE);
        slidingPanel.setTargetView(middleContainer);
        clearGroup(middleContainer);
    }

    private void findViews() {
        allContainer = (ViewGroup) findViewById(R.id.all_container);
        topContainer = (InterceptableFrameLayout) findViewById(R.id.top_container);
        // Both the top and the middle container are made interceptable.
        topContainer.setInterceptable(true);
        middleContainer = (InterceptableFrameLayout) findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = (ViewGroup) findViewById(R.id.draggable_container);
        bottomContainer = (ViewGroup) findViewById(R.id.bottom_container);
        ordersCountView = (TextView) findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        mapTouchableLayer = (MapViewTouchableLayer) findViewById(R.id.map_touchable_layer);
        transparentBlackBackground = findViewById(R.id.transparent_black_background);
        bundleLoadBack = findViewById(R.id.bundle_load_in_progress_back);
        bundleLoadProgress = (ProgressBar) findViewById(R.id.bundle_load_in_progress);
    }

    private void showOrderInfoInMiddle() {
        replaceViewInGroup(middleContainer, orderInfoView);
    }

    private void showOrderMode() {
        // Restores the top container with the order list, resets both views to full alpha and
        // switches the bottom bar back to the order layout. The top container then wraps its
        // content height again.
        replaceViewInGroup(topContainer, ordersListView);
        orderInfoView.setAlpha(1);
        ordersListView.setAlpha(1);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.refresh();
        orderInfoView.refresh();
        ordersListView.refresh();
        ViewLayoutUtils.setWrapContentHeight(topContainer);
    }

    private void showAttrsMode() {
        // In attribute mode the top container is emptied and the bottom bar switches to its ATTRS
        // layout.
        clearGroup(topContainer);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ATTRS);
        bottomView.refresh();
        bundleStatusView.setAlpha(1);
    }

    private void animateHideBottom() {
        ViewLayoutUtils.setHeightToMeasured(bottomView);
    }

    private void setupTouchListener(final ViewGroup group) {
        // The listener always returns false and forwards events by hand. A MOVE during a vertical
        // swipe goes to the draggable container; otherwise it goes to the group's first child.
        // DOWN, UP and CANCEL go to both. Outside STATE and NONE nothing is forwarded.
        group.setOnTouchListener((view, event) -> {
            if (event == null || !isStateOrNoneMode()) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (isSwipeInProgress()) {
                        dispatchBottomTouch(event);
                    } else {
                        dispatchGroupTouch(group, event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    group.performClick();
                    dispatchBottomTouch(event);
                    dispatchGroupTouch(group, event);
                    // The direction is reset on UP or CANCEL, so the next gesture is classified
                    // anew. The check below then sees NOT_DETECTED and feeds this final event to
                    // the detector too.
                    swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    break;

                case MotionEvent.ACTION_DOWN:
                    dispatchBottomTouch(event);
                    dispatchGroupTouch(group, event);
                    break;
            }

            // The detector is fed only while the direction is undecided. Once it reports UP or
            // DOWN, the rest of the gesture is not passed to it.
            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector.onTouchEvent(event);
            }

            return false;
        });
    }

    private void setupMapTouch() {
        // Touches on the draggable container go to onPanelTouch, which always returns true and so
        // consumes the whole gesture.
        draggableContainer.setOnTouchListener((view, event) -> onPanelTouch(view, event));
    }

    private void dispatchGroupTouch(ViewGroup group, MotionEvent event) {
        // Only the first child receives the event; an empty group is skipped.
        if (event != null && group.getChildCount() > 0) {
            View child = group.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private void dispatchBottomTouch(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void dispatchMapTouch(MotionEvent ev) {
        // The map container is looked up on every dispatch instead of being cached.
        findViewById(R.id.map_container).dispatchTouchEvent(ev);
    }

    private boolean onPanelTouch(View v, MotionEvent event) {
        // DOWN, UP and CANCEL always reach the sliding panel and set touchActive. A MOVE reaches
        // it only after that, and only when the swipe goes UP, or goes DOWN while the middle panel
        // is taller than the small margin. Example: a DOWN swipe on a panel at its small margin is
        // ignored.
        if (event != null && isStateOrNoneMode()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchActive = true;
                    slidingPanel.handleTouch(buildTouchEvent(event), this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchActive && (swipeDirection == SwipeDetector.SwipeDirection.UP ||
                                                (swipeDirection == SwipeDetector.SwipeDirection.DOWN &&
                                                         middleContainer.getHeight() > slidingPanel.getSmallMargin()))) {
                        slidingPanel.handleTouch(buildTouchEvent(event), this);
                    }
                    break;
            }

            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector.onTouchEvent(event);
            }
        }
        // Returns true even outside STATE and NONE, so the container consumes the events without
        // acting on them.
        return true;
    }

    private void subscribeBundleState() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Chain: work types, then bundle states, retried through loadWithTimeout, then the bundle
        // list. On the main thread onMapLoaded refreshes the screen, and then the current time is
        // fetched only if no departure timezone is set. retryWhen covers only the steps above it,
        // so bundle-list failures end in handleAuthError.
        finishRequest = manager.loadWorkTypesAsync().toFlowable()
                                  .subscribeOn(Schedulers.io())
                                  .flatMap(types -> findRoute(manager, (List) types))
                                  .subscribeOn(Schedulers.io())
                                  .retryWhen(stream -> loadWithTimeout((Flowable) stream))
                                  .flatMap(orders -> loadOrders(manager, (List) orders))
                                  .subscribeOn(Schedulers.io())
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .doOnNext(bundles -> onMapLoaded((Map) bundles))
                                  .filter(bundles -> hasNoActiveOrder(manager, (Map) bundles))
                                  .subscribeOn(Schedulers.io())
                                  .observeOn(Schedulers.io())
                                  .flatMapSingle(bundles -> getMapData((Map) bundles))
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(v -> onTimeZoneChanged((TaxophoneTimeZone) v), e -> handleAuthError((Throwable) e));
        // Also kept in finishRequest, so cancelFinishRequest can stop this chain before a new one
        // starts.
        pendingActions.add(finishRequest);
    }

    private void onMapLoaded(Map<OrderBundle, List<JaldaToOrder>> bundles) {
        // The loaded map is not read here; refreshScreen takes everything from
        // JaldaToOrderManager.
        refreshScreen();
    }

    private void refreshScreen() {
        // In STATE or NONE, a pending bundle switch re-picks the order through showOrderState;
        // otherwise ensureViews creates and attaches any missing views. In ATTRS this step is
        // skipped, and refreshBundleState still runs.
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (bundleChangePending) {
                bundleChangePending = false;
                showOrderState();
            } else {
                ensureViews();
            }
        }

        refreshBundleState();

        if (PollsRepository.getInstance().isPollsLoading()) {
            showPolls();
        }
    }

    /**
     * The work-type list is ignored and serves only to order the calls: bundle states load after
     * work types.
     */
    private static Publisher findRoute(JaldaToOrderManager manager, List workTypes) {
        return manager.loadBundleStatesAsync();
    }

    private Publisher loadWithTimeout(Flowable stream) {
        // Each upstream error becomes a retry signal three seconds later, unless onError returns
        // false and drops it. Example: a network error at 0 s is logged and the chain resubscribes
        // at 3 s.
        return stream.filter(e -> onError((Throwable) e))
                     .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private static boolean hasNoActiveOrder(JaldaToOrderManager manager, Map<OrderBundle, List<JaldaToOrder>> bundles) {
        // The bundle map is not consulted; the check passes only while the manager has no
        // departure timezone.
        return manager.getDepartureTimezone() == null;
    }

    private static Publisher loadOrders(JaldaToOrderManager manager, List orders) {
        // The bundle-state result is ignored; the bundle list is then loaded on the io scheduler.
        return manager.loadBundleListAsync().toFlowable()
                      .subscribeOn(Schedulers.io());
    }

    private static SingleSource getMapData(Map<OrderBundle, List<JaldaToOrder>> bundles) {
        // The bundles are ignored; the current time from TimeProvider is what reaches
        // onTimeZoneChanged.
        return TimeProvider.getInstance().getCurrentTime();
    }

    private void startOrderSubscription() {
        // Runs only for a user with a phone and with debug settings enabled, and at most one
        // subscription exists at a time.
        if (!AuthManager.getInstance().hasPhone()) {
            return;
        }

        DebugSettings debugSettings = DebugSettings.getInstance();

        if (!debugSettings.isEnabled()) {
            return;
        }

        if (orderSubscription == null) {
            // ignoreElement waits for the state stream to end, then getDebounceMillis is
            // subscribed and its result is handed to onBundleLoaded.
            orderSubscription = debugSettings.getStateStream().ignoreElement()
                                        .subscribeOn(Schedulers.io())
                                        .andThen(debugSettings.getDebounceMillis())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(v -> onBundleLoaded((List) v), e -> handleErrorNotify(e));
        }
    }

    private void cancelOrderSubscription() {
        if (orderSubscription != null) {
            // Setting the field to null after dispose is what allows startOrderSubscription to
            // subscribe again.
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void cancelFinishRequest() {
        if (finishRequest != null) {
            // After dispose the field is nulled, so handleNewIntent and onFinishResult can restart
            // the chain with only one instance running.
            finishRequest.dispose();
            finishRequest = null;
        }
    }

    private void stopMapUpdates() {
        if (mapView != null) {
            mapView.updateMapView();
            mapView.cancelRouteUpdates();
        }
    }

    private void onBundleLoaded(List< JaldaToOrder > loadedOrders ) {
        DebugSettings debugSettings = DebugSettings.getInstance();
        // Each result re-enables debug settings and refreshes the map if it exists.
        debugSettings.setEnabled(true);
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    private void handleErrorNotify(Throwable e) {
        // An unauthorised error opens sign-in, and every error, including that one, is logged.
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }
        ErrorLogger.getInstance().logException(e);
    }

    private void onTimeZoneChanged(TaxophoneTimeZone timezone) {
        // A null time zone is ignored; otherwise only the order info view is refreshed.
        if (timezone != null) {
            if (orderInfoView != null) {
                orderInfoView.refresh();
            }
        }
    }

    private void handleAuthError(Throwable e) {
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }
        ErrorLogger.getInstance().logException(e);
    }

    private void switchDisplayMode(PropertyAnimator.EndListener endListener) {
        // Collapses the panel: the background queue hides the dim layer, and the NONE mode queue
        // clears the middle container. displayMode becomes NONE only in onTransitionEnd, so during
        // the animation the old mode still governs touches.
        Queue disappearQueue = slideController.buildBackgroundQueue(
                false,
                this::hideBackground);

        Queue stateQueue = slideController.buildModeQueue(
                DisplayMode.NONE,
                null,
                this::showMiddleContainer);

        transitionRunner.run(
                stateQueue,
                disappearQueue,
                () -> onTransitionEnd(endListener));
    }

    private void showMiddleContainer() {
        clearGroup(middleContainer);
    }

    private void hideBackgroundAnimated() {
        transparentBlackBackground.setVisibility(View.GONE);
    }

    private void onTransitionEnd(PropertyAnimator.EndListener endListener) {
        // The mode is reset before the caller's listener runs, so the listener sees the collapsed
        // state.
        displayMode = DisplayMode.NONE;
        if (endListener != null) {
            endListener.onFinished();
        }
    }

    private void hideBackground() {
        transparentBlackBackground.setVisibility(View.GONE);
    }

    private void logScreenView() {
        // Screen view reported to Analytics each time the screen resumes.
        Analytics.getInstance().setCurrentScreen(this, ScreenKeys.SPECIAL_TRANSPORT_STATUS, getClass(), new Bundle());
    }

    private void handleBack() {
        // Priority: an open crew photo closes first; then STATE collapses, ATTRS returns to STATE,
        // and only the collapsed layout leaves the screen.
        if (selectCrewImageContainer != null && selectCrewImageContainer.getVisibility() == View.VISIBLE) {
            hideCrewImage();
        } else if (displayMode == DisplayMode.STATE) {
            switchDisplayMode(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            showStateMode();
        } else {
            // The action must be set before super.onBackPressed; a confirmed exit runs it on destroy.
            exitAction = () -> finishBundleStatic();
            super.onBackPressed();
        }
    }

    private void initSwipeDetector() {
        // The detector only records the direction; the touch handlers read it to route later
        // events.
        swipeDetector = new SwipeDetector(this) {
            @Override
            public void onDirectionChanged(SwipeDirection direction) {
                swipeDirection = direction;
            }
        };
    }

    private void setDisplayMode2(DisplayMode mode) {
        this.displayMode = mode;
    }

    private void onDriverCallWait() {
        // The wait dialog appears only while resumed, but the timer always starts, so the call
        // button is re-enabled even if the dialog never showed.
        if (isActivityResumed()) {
            showCallWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createCallWaitListener());
        }

        startCallWaitTimer(PhoneCallBackWaitDialog.Type.DRIVER);
    }

    private void onDispatcherCallWait() {
        if (isActivityResumed()) {
            showCallWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallWaitListener());
        }

        startCallWaitTimer(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    private PhoneCallBackWaitDialog.Listener createCallWaitListener() {
        // Closing the dialog leads to onCallWaitEnd with the dialog's type.
        return type -> onCallWaitEnd(type);
    }

    private void onCallWaitTimeout(PhoneCallBackWaitDialog.Type type) {
        // When the countdown ends, the matching pending call is stopped and the call button
        // enabled again.
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            LocationProvider.getInstance().stopDriverCall();
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            LocationProvider.getInstance().stopDispatcherCall();
        }

        BundlesStatusActivity.this.bottomView.setDriverCallEnableState(true);
    }

    private void onCallWaitEnd(PhoneCallBackWaitDialog.Type type) {
        // The button is re-enabled only if the call of that type is no longer active in
        // LocationProvider. Otherwise the timer re-enables it later.
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!LocationProvider.getInstance().isDriverCallActive()) {
                BundlesStatusActivity.this.bottomView.setDriverCallEnableState(true);
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            if (!LocationProvider.getInstance().isDispatcherCallActive()) {
                BundlesStatusActivity.this.bottomView.setDriverCallEnableState(true);
            }
        }
    }

    private boolean isStateOrNoneMode() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    private boolean isSwipeInProgress() {
        // Only a vertical direction counts as a swipe in progress; null or any other direction
        // sends MOVE events to the group's own child.
        return swipeDirection != null &&
                       (swipeDirection == SwipeDetector.SwipeDirection.DOWN ||
                                swipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    private void subscribeCancelOrders() {
        // Not added to pendingActions; both callbacks dispose cancelRequest themselves. The map
        // that is loaded is not read by leaveToMain.
        cancelRequest = JaldaToOrderManager.getInstance()
                                .loadBundleListAsync()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        orders -> leaveToMain((Map) orders),
                                        e -> handleLoadError((Throwable) e));
    }

    private void leaveToMain(Map<OrderBundle, List<JaldaToOrder>> orderBundles) {
        // Disposes the load that delivered this call, clears the news cache, opens MainActivity
        // and finishes this screen.
        cancelRequest.dispose();
        PushMessageHandler.getInstance().clearNewsCache();
        MainActivity.start(this);
        finish();
    }

    private void handleFinishError(Throwable e) {
        // The loading overlay is always hidden; the error message appears only while resumed.
        setLoadingVisible(false);
        ErrorLogger.getInstance().logException(e);
        if (isActivityResumed()) {
            showMessageResource(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    private void onFinishResult(boolean result) {
        setLoadingVisible(false);
        // On success the current chain is disposed and a fresh one subscribed, so the views reload
        // with the new bundle states. On false only the error message appears.
        if (result == true) {
            cancelFinishRequest();
            subscribeBundleState();
        } else {
            showMessageResource(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    private void handleLoadError(Throwable e) {
        // cancelRequest is disposed before either branch, and a non-auth failure still calls
        // leaveToMain, with null as the map.
        cancelRequest.dispose();

        // An unauthorised error opens login; other failures are logged and the screen still leaves.
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        } else {
            ErrorLogger.getInstance().logException(e);
            leaveToMain(null);
        }
    }

    private void handleCancelError(Throwable e) {
        // Also receives the IOException made up by onCancelOrdersLoaded when orders remain, so a
        // refused cancel and a failed request show the same dialog.
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        } else {
            new AlertDialogBuilder(BundlesStatusActivity.this)
                    .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    private void handleCrewError(Throwable e) {
        // Even after an unauthorised error opens sign-in, the error message, the hiding of the
        // image and the logging still run.
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }

        showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewImage();
        ErrorLogger.getInstance().logException(e);
    }

    private void handleCrewLoadError(Throwable e) {
        if (e instanceof AuthErrors.UnauthorizedException) {
            navigateToLogin();
        }

        showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewImage();
        ErrorLogger.getInstance().logException(e);
    }

    private void showCancelError(Throwable e) {
        if (isActivityResumed()) {
            showMessageResource(allContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorLogger.getInstance().logException(e);
    }

    private void showLoadError(Throwable e) {
        if (isActivityResumed()) {
            showMessageResource(allContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorLogger.getInstance().logException(e);
    }

    private boolean allOrdersCanceled() {
        // An empty list counts as all canceled and null entries are skipped. Example: [canceled,
        // null] gives true; [canceled, active] gives false.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        List<JaldaToOrder> list = manager.getCurrentRequirements();

        if (list.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : list) {
            if (order != null && !order.isOrderCanceled()) {
                return false;
            }
        }

        return true;
    }

    private boolean allOrdersFinished() {
        // Same rule with isOrderFinished: an empty list gives true, and any non-null unfinished
        // order gives false.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        List<JaldaToOrder> list = manager.getCurrentRequirements();

        if (list.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : list) {
            if (order != null && !order.isOrderFinished()) {
                return false;
            }
        }

        return true;
    }

    private boolean allOrdersCompleted() {
        // Same rule with isOrderCompleted. It decides between closing and cancelling in
        // onCancelRequested and sets the cancel button text.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        List<JaldaToOrder> list = manager.getCurrentRequirements();

        if (list.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : list) {
            if (order != null && !order.isOrderCompleted()) {
                return false;
            }
        }

        return true;
    }

    private void onCancelOrdersLoaded(List<OrderBundle> orders) {
        // Called with the bundle details after validation. An empty list is taken as success: the
        // current order is marked "aborted", the views refresh, the load chain is disposed so no
        // reload overwrites that, and the bundle is finished. A non-empty list shows the cancel
        // error.
        cancelOrdersChecked = true;

        if (orders.isEmpty()) {
            JaldaToOrder order = JaldaToOrderManager.getInstance().getJaldaToOrder();
            if (order != null) {
                order.setState("aborted");
            }

            refreshBundleState();

            if (finishRequest != null) {
                finishRequest.dispose();
                finishRequest = null;
            }

            finishBundle();
        } else {
            handleCancelError(new IOException());
        }
    }

    private void updateOrdersCounter() {
        // The count is non-bundle orders plus cached bundles. Example: 2 orders and 1 bundle show
        // the button with 3. The null checks matter because onResume runs even when onCreate
        // returned early.
        if (getOrdersCount() > 0) {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                updateCounterView(getOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    private void updateCrewImageBackground(int brightness) {
        // A brightness below 168 gets the select_crew_image_container_color background and the
        // order-state close icon; 168 or more gets black75 and the sharing close icon. Example:
        // 100 takes the first branch.
        if (brightness < 168) {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            selectCrewImageClose.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            selectCrewImageClose.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    private void onTouchIdle() {
        // Called five seconds after the last map touch ends; the map then treats the user as no
        // longer interacting.
        mapView.setUserInteracted(false);
    }

    private void initCrewImageViews() {
        selectCrewImageContainer = (FrameLayout) findViewById(R.id.select_crew_image_container);
        selectCrewImage = (TouchImageView) findViewById(R.id.select_crew_image);
        selectCrewImageClose = (ImageView) findViewById(R.id.select_crew_image_close);
        selectCrewImageProgress = (ProgressBar) findViewById(R.id.select_crew_image_progress);
        // The close button is the only click handler set here; back and hideCrewImage also close
        // the image.
        selectCrewImageClose.setOnClickListener(view -> onCrewImageCloseClick(view));
    }

    private void onCrewImageCloseClick(View view) {
        hideCrewImage();
    }

    private void showCrewPhotoUrl(String loadedValue) {

        // Null or empty shows the generic error. The literal "No photo" shows the no-photo
        // message. Any other value is decoded as base64, its brightness picks the background, and
        // the image is shown.
        if (loadedValue == null || loadedValue.isEmpty()) {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        } else {
            if (loadedValue.equals("No photo")) {
                showErrorMessage(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }

            PinViewAnimations.setVisibleAnimated(selectCrewImageProgress, false, null);
            Bitmap bitmap = ImageCache.getInstance().decodeBase64Bitmap(loadedValue);
            int brightness = BitmapUtils.getBrightness(bitmap, 1);
            updateCrewImageBackground(brightness);
            showCrewImage(bitmap);
        }
    }

    private void showCrewPhoto(CrewInfo crewInfo) {
        // The same checks and display as showCrewPhotoUrl, applied to the car photo carried in the
        // CrewInfo.
        String photoBase64 = crewInfo.getCarPhoto();

        if (photoBase64 == null || photoBase64.isEmpty()) {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        } else {
            if (photoBase64.equals("No photo")) {
                showErrorMessage(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }

            PinViewAnimations.setVisibleAnimated(selectCrewImageProgress, false, null);
            Bitmap bitmap = ImageCache.getInstance().decodeBase64Bitmap(photoBase64);
            int brightness = BitmapUtils.getBrightness(bitmap, 1);
            updateCrewImageBackground(brightness);
            showCrewImage(bitmap);
        }
    }

    private void showCrewImage(Bitmap bitmap) {
        // Zoom is reset and capped at 5 before each new bitmap, so every photo opens unzoomed.
        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5.0F);
        selectCrewImage.setImageBitmap(bitmap);
        PinViewAnimations.setVisibleAnimated(selectCrewImageContainer, true, null);
        PinViewAnimations.setVisibleAnimated(selectCrewImageClose, true, null);
        PinViewAnimations.setVisibleAnimated(selectCrewImage, true, null);
    }

    private void resetCrewImage() {
        // Runs when the hide animation ends. Disposing crewRequest keeps a late result from
        // reopening the image, and the bitmap reference is then released.
        if (crewRequest != null) {
            crewRequest.dispose();
            crewRequest = null;
        }

        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5.0F);
        selectCrewImage.setImageBitmap(null);
    }

    private void hideCrewImage() {
        PinViewAnimations.setVisibleAnimated(selectCrewImageContainer, false, null);
        PinViewAnimations.setVisibleAnimated(selectCrewImageClose, false, null);
        PinViewAnimations.setVisibleAnimated(selectCrewImageProgress, false, null);
        // Only the image's animation has an end action, so resetCrewImage runs once per hide.
        PinViewAnimations.setVisibleAnimated(selectCrewImage, false, this::resetCrewImage);
    }

    private void ensureViews() {
        // Views are created on first use. Each container's content is replaced only when its first
        // child is not yet the right type, which swaps out the placeholders from resetViews. The
        // top container keeps its content in ATTRS mode.
        if (bottomView == null) {
            initBottomView();
            setupCallDriverClick();
        }

        if (bottomContainer != null && !(bottomContainer.getChildAt(0) instanceof JaldaToBottomView)) {
            replaceViewById(R.id.bottom_container, bottomView);
        }

        if (ordersListView == null) {
            initOrdersView();
            ordersListView.setImagesClickHandler(this);
        }

        if (topContainer != null && displayMode != DisplayMode.ATTRS &&
                    !(topContainer.getChildAt(0) instanceof CrewListView)) {
            replaceViewById(R.id.top_container, ordersListView);
        }

        if (orderInfoView == null) {
            initCurrentOrderView();
        }

        if (stateView != null) {
            stateView.refreshState();
        }

        if (crewStateView != null) {
            crewStateView.refreshState();
        }
    }

    private void showOrderState() {
        // Used after a bundle switch. The order from pendingOrderId is chosen if it belongs to the
        // new bundle, otherwise the first order. If the id is not in the bundle, nothing is
        // selected and pendingOrderId stays set for a later load.
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToBottomView.DisplayType type = JaldaToBottomView.DisplayType.ORDER;
        bottomView.setDisplayType(type);
        stateView.setDisplayType(type);
        bottomView.refresh();
        ordersListView.setOrders(manager.getCurrentRequirements());
        ordersListView.refreshList();

        List<JaldaToOrder> orders = manager.getBundleRequirementsMap().get(manager.getOrderBundle());
        if (orders != null && !orders.isEmpty()) {
            if (pendingOrderId != 0L) {
                // select the order requested by the last intent, if it belongs to this bundle
                for (JaldaToOrder order : orders) {
                    if (order != null && order.getId() == pendingOrderId) {
                        manager.setJaldaToOrder(order);
                        ordersListView.setSingleLine(true);
                        ordersListView.setStatusText(JaldaToOrder.getStatusString(order.getState()));
                        ordersListView.selectOrder(pendingOrderId);
                        pendingOrderId = 0L;
                        break;
                    }
                }
            } else {
                JaldaToOrder firstOrder = orders.get(0);
                manager.setJaldaToOrder(firstOrder);
                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(firstOrder.getState()));
            }
        }

        orderInfoView.setCurrentBundle(manager.getOrderBundle());
        orderInfoView.refresh();
    }

    private void setupLayoutListener() {
        final ViewTreeObserver treeObserver = allContainer.getViewTreeObserver();
        // The listener removes itself on the first global layout and only then gives
        // slideController the container, once sizes are known. The field is assigned below, before
        // any layout pass can run.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                slideController.setContainer(allContainer);
            }
        });

        slideController = new SlideController(allContainer, this);
        transitionRunner = new AnimationQueueRunner();
        slidingPanel = new HeightDragAnimator(this);
    }

    private void initOrdersView() {
        // The list starts with the manager's current requirements and reports selections back
        // through onOrderSelected.
        ordersListView = new CrewListView(this);
        ordersListView.setListener(this);
        ordersListView.setOrders(JaldaToOrderManager.getInstance().getCurrentRequirements());
        ordersListView.refreshList();
    }

    private void initStatusView() {
        bundleStatusView = new AttrsListView(this);
        // The attribute list is shown in status display mode and reports selections back to this
        // activity.
        bundleStatusView.setDisplayMode(RequirementsAdapter.DisplayMode.STATUS);
        bundleStatusView.setListener(this);
    }

    private void initStateViews() {
        stateView = new JaldaToStateView(this);
        crewStateView = new CrewStateView(this);
    }

    private void resetViews() {
        // State views are reset and placed as placeholders in the bottom and top containers, both
        // on create and when the bundle ends.
        if (stateView != null) {
            stateView.resetState();
        }
        if (crewStateView != null) {
            crewStateView.resetState();
        }

        replaceViewInGroup(bottomContainer, stateView);
        replaceViewInGroup(topContainer, crewStateView);
    }

    private void initBottomView() {
        bottomView = new JaldaToBottomView(this);
        // stateView gets the same display type as bottomView, so the placeholder and the bar
        // agree.
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        stateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.refresh();
    }

    private void setupBackgroundClick() {
        transparentBlackBackground.setOnClickListener(this::onBackgroundClick);
    }

    private void onBackgroundClick(View v) {
        // A tap on the visible dimmed background acts like back, so it collapses the panel.
        if (transparentBlackBackground.getVisibility() == View.VISIBLE) {
            handleBack();
        }
    }

    private void initMapView() {
        // The map can be null; then the container stays empty. The touchable layer is wired either
        // way, and long press is on only with debug settings enabled.
        mapView = new JaldaToMapMode().createConfiguredMap(this, this);

        if (mapView != null) {
            setViewById(R.id.map_container, mapView);
        }

        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        final DebugSettings debugSettings = DebugSettings.getInstance();
        final boolean isLongPressable = debugSettings.isEnabled();
        mapTouchableLayer.setLongPressable(isLongPressable);
        if (mapView != null) {
            mapView.setShouldUseCoordinatesCorrection(true);
        }
    }

    private void initOrdersTitle() {
        TextView titleView = (TextView) findViewById(R.id.orders_title);
        // Title width capped at screen width divided by 2.75 and truncated to int. Example: a 1080
        // px wide screen gives a maximum of 392 px.
        titleView.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
        View clickableView = findViewById(R.id.orders_clickable);
        clickableView.setOnClickListener(view -> onOrdersClick(view));
    }

    private void initCurrentOrderView() {
        orderInfoView = new OrderStateView(this);
        // The order info view reports arrival checks, cancel requests and crew info requests back
        // to this activity.
        orderInfoView.setListener(this);
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void startPeriodicUpdates() {
        // A single timer: after 1000 ms the map is made visible again, and an error is only
        // logged.
        pendingActions.add(
                Completable.timer(1000L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showMap, ErrorLogger.getInstance()::logException)
        );
    }

    private void onOrdersClick(View view) {
        // Opens the order list with the base screen's list type and finishes this screen.
        CurrentOrdersActivity.launch(this, getListType());
        finish();
    }

    private void showNotAvailableDialog() {
        // Shown when the bundle history is unavailable. Its button loads the bundle list and then
        // leaves to MainActivity.
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_not_available_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, this::subscribeCancelOrders)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void showBundleCanceledDialog() {
        // The flag is set before showing, so checkOrdersStatus cannot show this dialog again. The
        // dialog cannot be cancelled, so the user must confirm, which runs finishBundle.
        cancelOrdersChecked = true;
        new AlertDialogBuilder(BundlesStatusActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::finishBundle)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void showBundleFinishedDialog() {
        // The finished counterpart: finishChecked blocks repeats, and confirming finishes the
        // bundle.
        finishChecked = true;
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::finishBundle)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void setupCallDriverClick() {
        if (bottomView != null) {
            bottomView.setCallDriverClickHandler(view -> onCallDriverClick(view));
        }
    }

    private void onCallDriverClick(View v) {
        // Priority: a crew on an active order disables the button and requests a call back.
        // Otherwise a driver phone is dialled directly. Otherwise the dispatcher phone is used: a
        // call-back request when none is pending and a client exists, else a direct dial. Without
        // any of these nothing happens.
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (CrewHelper.hasCrew()) {
            bottomView.setDriverCallEnableState(false);
            requestCrewCall();
        } else if (CrewHelper.hasDriverPhone()) {
            PhoneUtils.dial(this, CrewHelper.getCrewDriverPhone());
        } else if (CrewHelper.hasVtmPhone()) {
            if (isDriverCallAllowed() && client != null) {
                bottomView.setDriverCallEnableState(false);
                callDriver(client);
            } else {
                final VtmInfo vtm = LocationProvider.getInstance().getVtmInfo();
                final String dispatcherPhoneForDisplay = TaxiCompanyRepository.getInstance().getPhoneForDisplay(vtm);

                PhoneUtils.dial(this, dispatcherPhoneForDisplay);
            }
        }
    }

    private void callDriver(ClientInfo currentClient) {
        // Loads the taxi company for the current client. Success opens the dispatcher wait dialog
        // and its timer; failure shows a message.
        Disposable subscriber = TaxiCompanyRepository.getInstance().loadAsync(currentClient.getId())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::onDispatcherCallWait,
                                                            e -> showLoadError(e));
        pendingActions.add(subscriber);
    }

    private void setLoadingVisible(boolean value) {
        // The dark backing and the spinner are always shown or hidden together.
        if (value) {
            bundleLoadBack.setVisibility(View.VISIBLE);
            bundleLoadProgress.setVisibility(View.VISIBLE);
        } else {
            bundleLoadBack.setVisibility(View.GONE);
            bundleLoadProgress.setVisibility(View.GONE);
        }
    }

    private void requestCrewCall() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Stops tracking first. Success opens the driver wait flow; an error shows the message and
        // logs it.
        Disposable subscriber = manager.stopTrackingAsync()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::onDriverCallWait,
                                                                            e -> showCancelError(e));
        pendingActions.add(subscriber);
    }

    private void startIdleTimer() {
        // Replaces touchIdleTimer each time. onDispatchEvent disposes it on the next DOWN, so only
        // a touch that stays idle for five seconds reaches onTouchIdle.
        touchIdleTimer = Completable.timer(5L, TimeUnit.SECONDS)
                                 .subscribeOn(Schedulers.io())
                                 .observeOn(AndroidSchedulers.mainThread())
                                 .subscribe(this::onTouchIdle);
        pendingActions.add(touchIdleTimer);
    }

    private void startCallWaitTimer(final PhoneCallBackWaitDialog.Type type) {
        final Long remainingTime = getCallWaitRemaining();
        // A remaining time from 1 to 60 seconds starts a timer of exactly that length that ends in
        // onCallWaitTimeout. Null, zero or more than 60 stops the call at once and enables the
        // button. Example: 45 waits 45 s; 90 stops now.
        if (remainingTime != null && remainingTime > 0 && remainingTime <= 60) {
            Disposable subscriber = Completable.timer(remainingTime, TimeUnit.SECONDS)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(() -> onCallWaitTimeout(type));
            pendingActions.add(subscriber);
        } else {
            if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
                LocationProvider.getInstance().stopDriverCall();
            } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                LocationProvider.getInstance().stopDispatcherCall();
            }

            bottomView.setDriverCallEnableState(true);
        }
    }

    private TouchTargetHolder buildTouchEvent(MotionEvent event) {
        // A fresh holder is built for each event, so the drag animator always gets the current
        // containers and the latest event.
        final TouchTargetHolder target = TouchStateFactory.createEmptyState();

        target.leftContainer = allContainer;
        target.rightContainer = draggableContainer;
        target.topContainer = topContainer;
        target.bottomContainer = middleContainer;
        target.centerContainer = bottomContainer;
        target.touchView = transparentBlackBackground;
        target.lastEvent = event;

        return target;
    }

    private void updateDriverCallState() {
        if (bottomView != null) {
            Long remainingTime = getCallWaitRemaining();
            // The upper bound here is strict: with exactly 60 seconds left the button is enabled
            // and no timer starts, whereas startCallWaitTimer accepts 60.
            if (remainingTime != null && remainingTime > 0 && remainingTime < 60) {
                bottomView.setDriverCallEnableState(false);
                startCallWaitTimer(PhoneCallBackWaitDialog.Type.DRIVER);
            } else {
                bottomView.setDriverCallEnableState(true);
            }
        }
    }

    private void handleNewIntent() {
        PushMessageHandler pushMessageHandler = PushMessageHandler.getInstance();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

        String orderId = pushMessageHandler.getOrderId();
        String bundleId = pushMessageHandler.getOrderBundleId();

        // Both ids must be present. The push data and type are cleared first, so the same push is
        // not handled twice.
        if (bundleId != null && !bundleId.isEmpty() && orderId != null && !orderId.isEmpty()) {
            pushMessageHandler.setData(null);
            pushMessageHandler.setType(null);

            long selectedOrderId = -1;
            long selectedBundleId = -1;

            // pendingOrderId is set only when both ids parse. If the bundle id fails, the order id
            // stays parsed, but the -1 check below returns.
            try {
                selectedOrderId = Long.parseLong(orderId);
                selectedBundleId = Long.parseLong(bundleId);

                pendingOrderId = selectedOrderId;
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }

            if (selectedOrderId == -1 || selectedBundleId == -1) {
                return;
            }

            // A different bundle is looked up in the cached map. If found, the chain is restarted
            // with bundleChangePending set, so refreshScreen selects the pending order. A bundle
            // not in the map is ignored.
            if (manager.getOrderBundleId() != selectedBundleId) {
                Map<OrderBundle, List<JaldaToOrder>> bundles = manager.getBundleRequirementsMap();
                if (bundles != null && !bundles.isEmpty()) {
                    for (OrderBundle bundle : bundles.keySet()) {
                        if (bundle != null && bundle.getId() == selectedBundleId) {
                            cancelFinishRequest();
                            bundleChangePending = true;
                            manager.setOrderBundleId(bundle.getId());
                            manager.setOrderBundle(bundle);
                            subscribeBundleState();
                            break;
                        }
                    }
                }
            } else {
                JaldaToOrder order = manager.getJaldaToOrder();
                // Within the same bundle the list just selects the pushed order when it is not
                // already current.
                if (order != null && order.getId() != selectedOrderId) {
                    ordersListView.selectOrder(selectedOrderId);
                }
            }
        }
    }

    private void refreshBundleState() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

        JaldaToOrder order = manager.getJaldaToOrder();
        // With no current order, the first order of the current bundle becomes current, if that
        // bundle has orders.
        if (order == null) {
            OrderBundle bundle = manager.getOrderBundle();
            Map<OrderBundle, List<JaldaToOrder>> bundles = manager.getBundleRequirementsMap();

            if (bundles != null && bundle != null) {
                List<JaldaToOrder> orders = bundles.get(bundle);
                if (orders != null && !orders.isEmpty()) {
                    order = orders.get(0);
                    manager.setJaldaToOrder(order);
                }
            }
        }

        OrderBundle bundle = manager.getOrderBundle();

        if (bundle != null) {
            Map<OrderBundle, List<JaldaToOrder>> map = manager.getBundleRequirementsMap();
            List<JaldaToOrder> list = map.get(bundle);
            // The list is compact only when the bundle holds more than one order. Example: 3
            // orders give compact; 1 gives full.
            final boolean isCompactMode = list != null && list.size() > 1;

            orderInfoView.setCurrentBundle(manager.getOrderBundle());
            orderInfoView.setJaldaToOrder(order);
            orderInfoView.refresh();
            bottomView.refresh();

            if (mapView != null) {
                mapView.refreshIfReady();
            }

            // applyOrders reports whether the list changed. A change resets the header height here
            // and later collapses the panel before the list refreshes.
            boolean listChanged = ordersListView.applyOrders(manager.getCurrentRequirements());
            if (listChanged) {
                slidingPanel.resetHeaderHeight();
            }

            ordersListView.setOrders(manager.getCurrentRequirements());

            // With no order, the list shows several lines in full size and the bundle status text
            // when the bundle is NEW. The return also skips updateDriverCallState, as does the
            // empty-status return below.
            if (order == null) {
                ErrorLogger.getInstance().logMessage(getClass(), "currentOrder == null");
                ordersListView.setSingleLine(false);
                ordersListView.setCompact(false);
                if (manager.getOrderBundle().getState() == OrderBundle.State.NEW) {
                    ordersListView.setStatusText(JaldaToOrder.getStatusString(null));
                }
                checkOrdersStatus();
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            } else {
                checkOrdersStatus();
            }

            String status = order.getState();
            if (TextUtils.isEmpty(status)) {
                return;
            }

            ErrorLogger.getInstance().logMessage(getClass(), status);
            ordersListView.setSingleLine(true);
            ordersListView.setCompact(isCompactMode);
            ordersListView.setStatusText(JaldaToOrder.getStatusString(status));

            if (!listChanged) {
                ordersListView.refresh();
            } else {
                // A changed list is refreshed only after the collapse transition ends, so the
                // panel does not keep the old height.
                switchDisplayMode(() -> refreshOrders());
            }

            // The bottom button reads "close" once every order is completed and "cancel"
            // otherwise.
            if (allOrdersCompleted()) {
                bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else {
            // The bundle is gone from the manager. Once per activity the views return to
            // placeholders, the finished dialog is shown or deferred, and all tracked
            // subscriptions, including the load chain, are disposed.
            if (!finishChecked) {
                finishChecked = true;
                resetViews();
                if (isActivityResumed()) {
                    showBundleFinishedDialog();
                } else {
                    finishPending = true;
                }
                pendingActions.clear();
            }
        }

        updateDriverCallState();
    }

    private void checkOrdersStatus() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

        // The canceled case is checked first and applies to non-new bundles. Finished also
        // requires the cancel button to be disabled. Each dialog shows once, and clearing
        // pendingActions stops further loads.
        if (allOrdersCanceled() && !manager.getOrderBundle().isNew() && !cancelOrdersChecked) {
            resetViews();
            showBundleCanceledDialog();
            pendingActions.clear();
        } else if (allOrdersFinished() && !manager.getOrderBundle().isNew() && !bottomView.isCancelEnabled() && !finishChecked) {
            resetViews();
            if (isActivityResumed()) {
                showBundleFinishedDialog();
            } else {
                finishPending = true;
            }
            pendingActions.clear();
        }
    }

    private void refreshOrders() {
        ordersListView.refresh();
    }

    public void showCancelDialog() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Validation comes first; a false result is filtered out, so the Maybe completes empty and
        // neither callback runs. A true result loads the details of the current bundle, which go
        // to onCancelOrdersLoaded.
        Disposable subscriber = manager.validateOrderAsync()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .filter(valid -> (Boolean) valid)
                                        .flatMap(valid -> loadOrderBundle(manager, (Boolean) valid))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                value -> onCancelOrdersLoaded((List) value),
                                                e -> handleCancelError((Throwable) e));
        pendingActions.add(subscriber);
    }

    private static MaybeSource loadOrderBundle(JaldaToOrderManager manager, Boolean value) {
        // The validation flag is ignored; the manager's current bundle id selects the details to
        // load.
        return manager.loadBundleDetailsAsync(manager.getOrderBundleId()).toMaybe().subscribeOn(Schedulers.io());
    }

    private void finishBundle() {
        // Clears the cached bundle, order state, crew types, orders and saved preferences, then
        // reloads the bundle list, which ends in leaveToMain.
        JaldaToOrderManager.getInstance().removeBundleFromCache();
        JaldaToOrderManager.getInstance().resetOrderState();
        CrewTypeRepository.getInstance().clearCrewTypeStorage();
        JaldaToOrderManager.getInstance().setActiveState(true);
        OrderFacade.getInstance().clearOrders();

        AppPreferences.getInstance().resetState();
        AppPreferences.getInstance().setLastOrderTag(null);

        subscribeCancelOrders();
    }

    private static void finishBundleStatic() {
        // The smaller reset run as exitAction when the user leaves by back. Being static, the
        // lambda that calls it captures no reference to this activity.
        JaldaToOrderManager.getInstance().resetOrderState();
        OrderFacade.getInstance().clearOrders();
    }

    private int getOrdersCount() {
        // Sum of non-bundle orders, counted with the flag true, and cached bundles;
        // updateOrdersCounter shows it.
        int nonBundleCount = OrderFacade.getInstance().getOrdersCount(true);
        return nonBundleCount + JaldaToOrderManager.getInstance().getCacheSize();
    }

    private void showRoadEvent(MapMarker location) {
        // Markers with id -1 are ignored. Every road event with the marker's id opens its own
        // dialog, since the loop does not stop at the first match.
        if (location != null && location.getId() != -1L) {
            DebugSettings debugSettings = DebugSettings.getInstance();
            List< RoadEvent > roadEvents = debugSettings.getRoadEvents();

            if (roadEvents.isEmpty()) {
                return;
            }

            for (RoadEvent roadEvent : roadEvents) {
                if (roadEvent != null && roadEvent.getId() == location.getId()) {
                    final RoadEventDialog dialog = new RoadEventDialog();
                    dialog.setRoadEvent(roadEvent);
                    dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                }
            }
        }
    }

    /**
     * Static checks on the crew of the current order, read from JaldaToOrderManager;
     * onCallDriverClick uses them to pick its branch. Being abstract, it is never instantiated.
     */
    public abstract static class CrewHelper {

        static boolean hasCrew() {
            return hasCrewOrder();
        }

        static String getCrewDriverPhone() {
            return CrewHelper.getDriverPhone();
        }

        private static boolean hasCrewOrder() {
            // A crew counts only while OrderFacade reports an active order and the current order
            // has crew info.
            return OrderFacade.getInstance().hasActiveOrder() && CrewHelper.getCurrentCrew() != null;
        }

        public static boolean hasVtmPhone() {
            // The dispatcher phone comes from the VTM info in LocationProvider. An empty or null
            // display phone gives false.
            final VtmInfo vtm = LocationProvider.getInstance().getVtmInfo();
            final String dispatcherPhoneForDisplay = TaxiCompanyRepository.getInstance().getPhoneForDisplay(vtm);
            return !TextUtils.isEmpty(dispatcherPhoneForDisplay);
        }

        public static boolean hasDriverPhone() {
            final String driverPhone = CrewHelper.getDriverPhone();
            return !TextUtils.isEmpty(driverPhone);
        }

        private static CrewInfo getCurrentCrew() {
            // Null when there is no current order; otherwise the order's crew info, which can
            // itself be null.
            final JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            final JaldaToOrder order = orderManager.getJaldaToOrder();

            if (order == null) {
                return null;
            }

            return order.getCrewInfo();
        }

        private static String getDriverPhone() {
            final CrewInfo crewInfo = getCurrentCrew();
            if (crewInfo == null) {
                return null;
            }

            return crewInfo.getDriverPhone();
        }

    }
}
