package com.zenrenix.taxophone.view.activities;

import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.analytics.Analytics;
import auth.AuthManager;
import clients.ClientsRepository;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.settings.CrewTypeRepository;

import debug.DebugSettings;

import dialogs.ActionDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;

import errors.ErrorLogger;

import flags.FeatureFlags;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import app.theme.CreateOrderMapMode;

import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;

import o0.v0_2;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import prefs.AppPreferences;

import profile.ProfileResponse;

import rating.AppRatingManager;

import app.dialogs2.SelectCrewListener;

import app.melmeza.JaldaToOrderManager;

import timing.TimeProvider;

/**
 * Main order screen. It wires the bottom panel, map, pin, crew switch, dialogs and the GPS
 * receiver to order and payment state through the listener interfaces it implements.
 */
public class MainActivity extends OrderChecksActivity
        implements BottomPanelView.BottomPanelListener, MapView2.MapViewListener,
        MapViewTouchableLayer.MapTouchListener, DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener,
        SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, ActionDialog.ActionListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.SwitchListener,
        PinView.PinViewListener {
    private static final int ANIMATION_DURATION_MS = 250;

    private ui.b_2 ordersSubscription;
    private ui.b_2 addressSubscription;
    private ui.b_2 costDisposable;

    private BottomPanelView mainMenuView;
    private GpsStateChangeReceiver gpsReceiver;

    private FrameLayout contentFrame;
    private MapView2 mapView;

    private View currentLocationButton;
    private View backToPreScreenButton;
    private ConstraintLayout currentLocationLayout;
    private ConstraintLayout backToPreScreenLayout;

    private boolean gpsReceiverRegistered;

    private Drawable markerDrawable;

    private TextView addressText;

    private View additionalView;

    private final ui.a_2 disposables = new ui.a_2();

    private Button confirmButton;

    private ConstraintLayout bonusesLayout;

    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler handler;

    private PinView pinView;
    private MapViewTouchableLayer touchableMapLayer;

    private void clearCreatedOrder() {
        CreatedOrder lastOrder = OrderFacade.getInstance().getActiveOrder();

        if (lastOrder != null && lastOrder.getOrderId() > 0) {
            OrderFacade.getInstance().removeSavedOrder(String.valueOf(lastOrder.getOrderId()));
        }
    }

    private void subscribeToOrders() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // Without a phone in AuthManager no subscription is made, and ordersSubscription keeps its
        // previous value.
        if (!AuthManager.getInstance().hasPhone()) {
            return;
        }

        ordersSubscription = orderFacade.observeOrders()
                .t0(qj.a_2.b())
                .l0(flowable -> ordersRetryHandler(this, flowable))
                .w(this::onOrdersReceived)
                .t0(qj.a_2.b())
                .l0(this::retryEtaRequests)
                .O(list -> fetchEtasForOrders(this, list))
                .w(map -> onEtasLoaded(this, map))
                .a0(ti.a_2.a())
                .p0(this::updateCrewCount, throwable -> onEtasError(this, throwable));

        disposables.c(ordersSubscription);
    }

    private void scheduleCheck() {
        ri.b_2 completable = ri.b_2.F(1000L, TimeUnit.MILLISECONDS)
                .E(qj.a_2.b())
                .v(ti.a_2.a());

        disposables.c(completable.C(
                () -> MainActivity.this.resetSelection(),
                throwable -> onScheduledCheckError(this, throwable)
        ));

        // This runs at once, not when the 1000 ms delay ends, so the flag is already cleared while
        // resetSelection is still pending.
        FeatureFlags.getInstance().setCheckScheduled(false);
    }

    private void setupReferralCodeButton() {
        confirmButton.setText(com.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
        confirmButton.setVisibility(8);
        confirmButton.setOnClickListener(this::onReferralButtonClick);
    }

    private void handleReferralCode(AuthManager authManager, String token, CodeResponse response) {
        // A kind of "unknown" is ignored. A null kind throws here.
        if (!response.getKind().equals("unknown")) {
            // restartFlow runs before setSessionToken, so the new token is set on the restarted
            // flow.
            authManager.restartFlow();
            authManager.setSessionToken(token);
            MainActivity.this.refreshReferralViews();
            Analytics.getInstance().logEventWithParams("on_open_link_referral_code", new Bundle());
            trackPromoKind(response.getKind());
        }
    }

    private void openPreOrderTime() {
        if (mainMenuView != null) {
            mainMenuView.setNeedToOpenPreOrderView(true);
            mainMenuView.setStep(OrderStep.SELECTING_PRE_ORDER_TIME);
            mainMenuView.setLockPager(true);
            mainMenuView.refreshViews();
            // The pager stays locked for 750 ms after switching to the pre-order time step, then
            // unlockPager releases it. The Handler uses the calling thread's looper.
            new Handler().postDelayed(() -> MainActivity.this.unlockPager(), 750L);
        }
    }

    private static ri.v_2 loadPaymentInfoForDevice(DeviceInfo deviceInfo) {
        return OrderFacade.getInstance().loadPaymentInfo().D(qj.a_2.b());
    }

    private void updateBonusesConstraints(boolean isVisible) {
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning keeps every other constraint in bonusesLayout. Only the END side of
        // bonuses_clickable is replaced.
        constraintSet.clone(bonusesLayout);

        if (isVisible) {
            // In ConstraintSet, 7 is END and 6 is START. When visible, the clickable area's END
            // lines up with the button's END with no margin. When hidden, it ends at the barrier's
            // START plus smallest_margin.
            constraintSet.connect(com.zenrenix.taxophone.R.id.bonuses_clickable,
                    7,
                    com.zenrenix.taxophone.R.id.bonuses_button,
                    7,
                    0);
        } else {
            constraintSet.connect(com.zenrenix.taxophone.R.id.bonuses_clickable,
                    7,
                    com.zenrenix.taxophone.R.id.barrier,
                    6,
                    (int) getResources().getDimension(com.zenrenix.taxophone.R.dimen.smallest_margin));
        }

        constraintSet.applyTo(bonusesLayout);
        bonusesLayout.requestLayout();
    }

    /**
     * No start() is needed because a ViewPropertyAnimator starts on its own. Scaling to 0 hides
     * the view without changing its visibility, so it still takes its space in layout.
     */
    private void animateViewScale(View v, boolean isVisible) {
        if (isVisible) {
            v.animate()
                    .scaleX(1.0F)
                    .scaleY(1.0F)
                    .setDuration(ANIMATION_DURATION_MS);
        } else {
            v.animate()
                    .scaleX(0.0F)
                    .scaleY(0.0F)
                    .setDuration(ANIMATION_DURATION_MS);
        }
    }

    private void subscribeToCrews() {
        if (!AuthManager.getInstance().hasPhone()) {
            return;
        }

        DebugSettings debugSettings = DebugSettings.getInstance();

        if (!debugSettings.isEnabled()) {
            return;
        }

        // The subscription is made only once. Later calls, after the phone and debug checks pass,
        // keep the existing one.
        if (addressSubscription == null) {
            addressSubscription = debugSettings.observeChanges()
                    .p()
                    .z(flowable -> crewsRetryHandler(this, flowable))
                    .E(qj.a_2.b())
                    .f(debugSettings.getTransformer())
                    .t0(qj.a_2.b())
                    .a0(ti.a_2.a())
                    .p0(list -> onOrdersLoaded(this, list), this::onCrewsLoadError);

            disposables.c(addressSubscription);
        }
    }

    private void setupBackToPreScreenButton() {
        backToPreScreenLayout = findViewById(com.zenrenix.taxophone.R.id.back_to_pre_screen_button);

        if (OrderFacade.getInstance().hasPreScreen()) {
            mainMenuView.attachBackToPreScreenButton(backToPreScreenLayout);
            backToPreScreenButton.setOnClickListener(this::onBackToPreScreenClick);
            ImageView imageView = backToPreScreenLayout.findViewById(com.zenrenix.taxophone.R.id.back_to_pre_screen_image);
            imageView.setImageDrawable(getBackArrowDrawable());
        } else {
            backToPreScreenLayout.setVisibility(8);
        }
    }

    private void registerGpsReceiver() {
        // The receiver is created once and reused on every later registration.
        if (gpsReceiver == null) {
            gpsReceiver = new GpsStateChangeReceiver();
            gpsReceiver.setListener(this);
        }

        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");

        // From API 33 the overload with flags is used, and 2 is Context.RECEIVER_EXPORTED. The
        // registered flag is set on both paths.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gpsReceiver, filter, 2);
            gpsReceiverRegistered = true;
        } else {
            registerReceiver(gpsReceiver, filter);
            gpsReceiverRegistered = true;
        }

        // refreshGpsState runs on a separate single-thread executor, not on the calling thread.
        Executors.newSingleThreadExecutor().execute(() -> refreshGpsState());
    }

    private void handleLoadError(Throwable throwable) {
        // Only UnauthorizedException hides the screen. Every other error shows the failure
        // message. Both cases are logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        } else {
            showCodeAppliedFailure();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    private void setDepartureNow(OrderFacade orderFacade) {
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        // With no uncreated order nothing changes. Otherwise the departure becomes now and the
        // flight number is cleared; then the order is written back and listeners are notified
        // before the menu is redrawn.
        if (uncreatedOrder != null) {
            TimeProvider timeProvider = TimeProvider.getInstance();
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(timeProvider.toDate(timeProvider.now(true)).getTime());
            uncreatedOrder.setFlightNumber(null);
            orderFacade.setUncreatedOrder(uncreatedOrder);
            orderFacade.notifyOrderChanged();

            if (mainMenuView != null) {
                mainMenuView.refreshViews();
            }
        }
    }

    private void checkOrderResponse(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        // Code 135 stores the response and refreshes the map before throwing, so the map reflects
        // it even though the caller only sees the exception. If data is null, nothing is thrown
        // and the method returns normally, as it does for any code not listed here.
        if (response.code == 135) {
            OrderFacade.getInstance().storeCreatingResponse(response);

            if (mapView != null) {
                mapView.refreshIfReady();
            }

            // The route info check must come first: both branches throw IncorrectAttrException,
            // and only this one passes data along with the message.
            if (response.data != null && response.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message, response.data);
            }

            if (response.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message);
            }
        } else {
            // Codes 140 and 122 both end in InsufficientFundsException and differ only in the
            // first flag given to the dialog. Every dialog is shown before the throw, so the
            // caller needs no UI handling of its own.
            if (response.code == 140) {
                showInsufficientFundsDialog(true, canRefillBalanceByCard(), false, createFundsCallback());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }

            if (response.code == 122) {
                showInsufficientFundsDialog(false, canRefillBalanceByCard(), false, createFundsCallback());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }

            if (response.code == 112) {
                showDriverBusyDialog();
                throw new OrderForCreatingResponse.DriverBusyException();
            }
        }
    }

    private void setMapPosition(MapGeoPosition position) {
        // The call is ignored when there is no map, no position, or a position without
        // coordinates.
        if (mapView != null && position != null && position.withCoordinates()) {
            mapView.moveCameraTo(position, true);
        }
    }

    private void createInvoice(CreateInvoiceParam invoiceParam) {
        // The progress indicator is shown before the request. Failures go to onCreateOrderError.
        showWorkInProgress();
        ui.b_2 disposable = PaymentManager.getInstance()
                .createInvoiceSingle(invoiceParam)
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(result -> onInvoiceCreated(this, result), this::onCreateOrderError);
        disposables.c(disposable);
    }

    private void setupCrewsButton() {
        additionalView = findViewById(com.zenrenix.taxophone.R.id.show_available_crews_button);
        additionalView.setEnabled(false);
        // 0 is VISIBLE and 4 is INVISIBLE, so the button keeps its space outside order mode. It
        // starts out disabled either way.
        additionalView.setVisibility(isOrderModeActive() ? 0 : 4);
        addressText = findViewById(com.zenrenix.taxophone.R.id.crews_count);

        // The counter shows "0" only when a pre-screen is allowed and no special transport bundle
        // is ready. Otherwise it is cleared and GONE (8).
        if (!isPreScreenAllowed() || JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
            addressText.setText(null);
            addressText.setVisibility(8);
        } else {
            addressText.setText("0");
            addressText.setVisibility(0);
        }

        findViewById(com.zenrenix.taxophone.R.id.crews_clickable).setOnClickListener(this::onCrewsClick);
        ImageView imageView = findViewById(com.zenrenix.taxophone.R.id.crews_img);
        imageView.setImageDrawable(getCrewIcon());
    }

    private void initMapView() {
        CreateOrderMapMode mapMode = new CreateOrderMapMode();
        mapView = mapMode.createConfiguredMap(this, this);

        if (mapView != null) {
            if (MainActivity.this.shouldUseLastLocation()) {
                Location location = AppPreferences.getInstance().getLastLocation();
                // A coordinate of exactly 0.0 on either axis counts as no saved location, so a
                // point on the equator or the prime meridian falls back to the city centre.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                } else {
                    CityInfo cityInfo = LocationProvider.getInstance().getCityInfo();
                    if (cityInfo != null) {
                        CityInfo.CityCircle circle = cityInfo.getCityCircle();
                        if (circle != null && circle.centerExists()) {
                            requestGeocodeAt(new MapGeoPosition(circle.getLatitude(), circle.getLongitude()));
                            // Returning here skips clearing the container, attaching mapView and
                            // refreshIfReady for this call; the map is only placed when the
                            // geocode path is not taken.
                            return;
                        }
                    }
                }
            }

            FrameLayout container = findViewById(com.zenrenix.taxophone.R.id.main_activity_map_view_container);
            container.removeAllViews();
            setViewById(com.zenrenix.taxophone.R.id.main_activity_map_view_container, mapView);
            mapView.refreshIfReady();
        }
    }

    private static void clearPendingFlag() {
        FeatureFlags.getInstance().setPending(false);
    }

    private void refreshPinView() {
        pinView.refreshFromOrder();
    }

    private static boolean checkConnectionError(MainActivity activity, Throwable throwable) {
        return activity.isConnectionError(throwable);
    }

    /**
     * True only when the crew type list has exactly one entry, that entry is special transport,
     * bundle history can be shown and a hidden crew type is found. This reads getCrewTypes, while
     * hasSingleHiddenCrew reads getRawCache.
     */
    private boolean hasSingleSpecialCrew() {
        boolean result = false;
        CrewTypeRepository repository = CrewTypeRepository.getInstance();
        ListCrewTypes crewTypes = repository.getCrewTypes();

        if (crewTypes != null &&
                !CollectionUtils.isEmpty(crewTypes.getCrewTypes()) &&
                crewTypes.getCrewTypes().size() == 1) {
            CrewType crewType = crewTypes.getCrewTypes().get(0);

            if (crewType != null &&
                    crewType.isJaldaTo() &&
                    canShowBundlesHistory() &&
                    repository.findHiddenCrewType(null) != null) {
                result = true;
            }
        }

        return result;
    }

    private void dispatchMapTouch(MotionEvent motionEvent) {
        contentFrame.dispatchTouchEvent(motionEvent);
    }

    private void scheduleDelayedAction() {
        // The 500 ms delayed call to requestPreliminaryInfo is set up only when a phone is
        // present. The handler and runnable are kept in fields.
        if (AuthManager.getInstance().hasPhone()) {
            delayHandler = new Handler();
            delayRunnable = () -> requestPreliminaryInfo();
            delayHandler.postDelayed(delayRunnable, 500L);
        }
    }

    private void initViews() {
        setupBaseViews();

        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isPinEditable()) {
            if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isPinEditable()) {
                pinView.showPinAnimated(null);
            }
        } else {
            pinView.hidePinAnimated(false, null);
        }

        if (!v0_2.N(mainMenuView)) {
            setViewById(com.zenrenix.taxophone.R.id.main_activity_view_container, mainMenuView);
        }

        initOrdersButton();
        setupCrewsButton();
        updateCrewCounter();
        setupCurrentLocationButton();
        setupBackToPreScreenButton();
    }

    private void setupMapView() {
        contentFrame = findViewById(com.zenrenix.taxophone.R.id.main_activity_map_view_container);
        touchableMapLayer.setListener(this);
        touchableMapLayer.setMapUserInteractionEnabled(true);
        boolean isDebugEnabled = DebugSettings.getInstance().isEnabled();
        // Long press on the map is enabled only while debug settings are on.
        touchableMapLayer.setLongPressable(isDebugEnabled);
    }

    private void refreshPinAndMap() {
        pinView.resetPin();
        pinView.refreshFromOrder();
    }

    private void refreshMainMenu() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private hm.a_2 withTimeout(ri.f_2 flowable) {
        return flowable.E(throwable -> shouldRetry(this, throwable)).p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * True only when the raw cache holds exactly one crew type and it is hidden. A null cache or a
     * null list gives false.
     */
    private boolean hasSingleHiddenCrew() {
        boolean result = false;
        CrewTypeRepository repository = CrewTypeRepository.getInstance();
        ListCrewTypes crewTypes = repository.getRawCache();

        if (crewTypes != null) {
            List<CrewType> types = crewTypes.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType crewType = types.get(0);
                if (crewType != null && crewType.isHidden()) {
                    result = true;
                }
            }
        }

        return result;
    }

    private void checkReferralCode() {
        if (!AuthManager.getInstance().hasPhone()) {
            return;
        }

        ClientInfo clientInfo = ClientsRepository.getInstance().getCurrentClient();

        if (clientInfo == null) {
            return;
        }

        String promoCodeStatus = AppRatingManager.getInstance().getPromoCodeStatus();
        ProfileResponse profileResponse = AuthManager.getInstance().getProfileResponse();
        boolean needsPhoneCheck = AuthManager.getInstance().needsPhoneCheck();
        boolean canUseReferralCodes = clientInfo.isCanUseReferralCodes();
        boolean shouldShowDialog = false;

        // The code is checked only when there is no stored promo code status (null or empty),
        // referral codes are allowed, none has been used, there is no code for sharing, the
        // profile carries a referral code and no phone check is pending.
        if ((promoCodeStatus == null || promoCodeStatus.isEmpty())
                && canUseReferralCodes
                && !clientInfo.isRefCodeFromUsersUsed()
                && (clientInfo.getRefCodeForSharing() == null || clientInfo.getRefCodeForSharing().isEmpty())
                && profileResponse != null
                && profileResponse.hasReferralCode()
                && !needsPhoneCheck) {
            shouldShowDialog = true;
        }

        if (shouldShowDialog) {
            ui.b_2 disposable = AppRatingManager.getInstance()
                    .checkCode(profileResponse.getReferralCode())
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(response -> onReferralCodeChecked(this, response),
                            throwable -> onReferralCodeError(this, throwable));
            disposables.c(disposable);
        }
    }

    private void cancelTimer() {
        if (costDisposable != null) {
            // Nulling the field makes a repeated call do nothing.
            costDisposable.f();
            costDisposable = null;
        }
    }

    private void setupCurrentLocationButton() {
        currentLocationLayout = findViewById(com.zenrenix.taxophone.R.id.find_current_location_button);
        // mainMenuView must already exist. initViews calls this after the menu view has been
        // attached.
        mainMenuView.attachCurrentLocationButton(currentLocationLayout);
        currentLocationLayout.setVisibility(View.VISIBLE);
        currentLocationButton.setOnClickListener(this::onOrderButtonClick);
        // A receiver that has not been created yet counts as GPS off for the icons.
        boolean isGpsReceiverActive = gpsReceiver != null && gpsReceiver.isGpsEnabled();
        setIcons(isGpsReceiverActive);
    }

    private void createMainMenu() {
        mainMenuView = new BottomPanelView(this);
        mainMenuView.setNeedToMeasureView(true);
        mainMenuView.setListener(this);
    }

    private void updateDisplayingType() {
        if (mainMenuView != null) {
            CrewTypeRepository repository = CrewTypeRepository.getInstance();
            // The displaying type follows the bus selection. The pin is then hidden without
            // animation, and a refresh is scheduled after 500 ms.
            if (repository.isBusesSelected()) {
                mainMenuView.setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            }
            mainMenuView.refreshViews();
        }

        PinView pinView = this.pinView;
        if (pinView != null && !pinView.isHidden()) {
            this.pinView.hidePin(false);
        }

        scheduleRefresh(500L);
        onDisplayingTypeChanged();
    }

    private void refreshMenuState() {
        mainMenuView.updateMainContainerVisibility();
    }

    private ri.v_2 createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.getCardPaymentSingleForOrder()
                .y(flowable -> paymentRetryHandler(this, flowable))
                .D(qj.a_2.b());
    }

    private boolean hasNeededPermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean hasFineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        boolean hasWriteStorage = sdkVersion >= 33 || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        boolean hasReadStorage = sdkVersion >= 33 || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        // On API 33+ the read permission is still checked on its own
        boolean hasReadMediaStorage = sdkVersion < 33 || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

        // Returns true when a grant is missing: with access restricted, any of fine location,
        // coarse location or, below API 33, the storage pair; on API 33 and up, also whenever
        // READ_EXTERNAL_STORAGE is not granted, restricted or not. A result of 0 from
        // checkSelfPermission is PERMISSION_GRANTED.
        return (isAccessRestricted() &&
                (!hasFineLocation || !hasCoarseLocation || !hasWriteStorage || !hasReadStorage))
                || !hasReadMediaStorage;
    }

    private void setArrivalAddressSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            // Map selection by moving, the camera and the pin (point 1) all switch to the arrival
            // point together.
            RoutePointFocus focus = RoutePointFocus.ARRIVAL;
            mapView.setAddressTypeToSelectByMoving(focus);
            mapView.moveToOrderAddress(focus);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
    }
}
