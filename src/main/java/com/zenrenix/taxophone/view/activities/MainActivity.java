package com.zenrenix.taxophone.view.activities;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.auth.AuthManager;
import dialogs.BaseDialogFragment;
import bundles.BundleRequest;
import app.client.ClientInfoRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import app.geo.FeatureFlags;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.prefs.AppPreferences;
import rating.AppRatingManager;
import requirements.RequirementsManager;
import routes.RouteManager;
import screens.InitialView;
import app.melmeza.JaldaToOrderManager;
import app.favorite.model.OrderStep;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import app.analytics.Analytics;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import debug.DebugSettings;
import java.util.concurrent.Executors;
import app.theme.CreateOrderMapMode;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.RoutePointFocus;
import androidx.core.view.ViewCompat;
import profile.ProfileResponse;

import time.TimeProvider;
import android.view.ViewGroup;
import config.ConfigStore;
import alerts.DialogUtils;
import app.radius.TaxiCompanyRepository;
import timeout.TimeoutPolicy;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import io.reactivex.rxjava3.core.Observable;
import android.os.Vibrator;
import android.util.Pair;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import dialogs.SelectBusDialog;
import gps.GpsSettings;
import markers.MapMarker;
import app.favorite.model.MapMarkerItem;
import push.PushMessageHandler;
import io.reactivex.rxjava3.core.MaybeSource;
import android.location.LocationManager;
import android.text.TextUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToTypes;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import dialogs.RoadEventDialog;
import guides.GuidesState;
import java.util.Iterator;
import app.favorite.model.MarkersDisplayingType;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import android.graphics.drawable.GradientDrawable;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import cost.PreliminaryCostProvider;

import status.StatusMonitor;
import app.theme.ThemeHelper;
import android.view.ViewTreeObserver;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.AddressDelimiters;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingCache;
import com.zenrenix.taxophone.provider.order_provider.internal.IncorrectAttribute;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import dialogs.InsufficientFundsDialog;
import payments.PaymentRepository;
import app.polls.PollsRepository;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import alerts.AlertDialogs;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingUtils;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCache;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import app.dialogs2.AttrErrorDialog;
import java.util.Date;
import mail.MailErrors;
import attributes.AttributeItem;
import common.TextFormatter;
import geo.LocationCalculator;
import screens.ScreenKeys;
import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import android.Manifest;
import android.content.pm.PackageManager;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;
import tiles.TileLoader;
import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import android.content.res.Configuration;
import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import mapstate.MapStateProvider;
import questiondialog.NumberQuestionDialog;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.tbruyelle.rxpermissions3.Permission;
import com.tbruyelle.rxpermissions3.RxPermissions;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import org.reactivestreams.Publisher;

/**
 * Main order screen. It wires the bottom panel, map, pin, crew switch, dialogs and the GPS
 * receiver to order and payment state through the listener interfaces it implements.
 */
public class MainActivity extends OrderChecksActivity
        implements
        BottomPanelView.OrderMenuCallbacks,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        InitialView,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypeSelectListener,
        PinView.PinViewListener {


    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    // Set by the static launch methods before starting the activity.
    private static boolean needResetOnNewIntent;
    private static RouteInfo pendingRouteInfo;
    private boolean mapReady;
    private boolean bonusesShown;
    private boolean mapInitialized;
    private float touchStartX;
    private Disposable cityDisposable;
    private float touchStartY;
    private Disposable crewTypesDisposable;
    private Disposable bonusesDisposable;
    private boolean pinDragging;
    private Disposable routeDisposable;
    private boolean cameraMoving;
    private Handler pinHandler;
    private Drawable paymentDrawable;
    private Runnable pinRunnable;
    private Drawable bonusDrawable;
    private Disposable costSubscription;
    private Drawable cashDrawable;
    private boolean crewTypesLoaded;
    private Drawable cardDrawable;
    private boolean crewTypesLoading;
    private Drawable cashlessDrawable;
    private Handler cameraHandler;
    private Drawable googlePayDrawable;
    private Runnable cameraRunnable;
    private Handler switchHandler;
    private Handler menuHandler;
    private Runnable switchRunnable;
    private Runnable menuShowRunnable;
    private Runnable menuHideRunnable;
    private Handler gpsHandler;
    private Runnable gpsRunnable;
    private boolean orderCreating;
    private Disposable ordersDisposable;
    private Disposable addressChangesSubscription;
    private Handler bonusHandler;
    private Runnable bonusRunnable;
    private int mapPaddingTop;
    private int mapPaddingBottom;
    private boolean centerOnCityPending;
    private boolean mIsCityCircleOriginated;
    private CityInfo currentCity;
    private View routeTransportView;
    private boolean routeTransportShown;
    private AbstractMapView mapView;
    private View overlayView;
    private MapViewTouchableLayer touchableLayer;
    private ProgressBar progressBar;
    private BottomPanelView mainMenuView;
    private TextView statusTextView;
    private FrameLayout mapContainer;
    private TextView costTextView;
    private View splashView;
    private CrewTypesSwitch mCrewTypesSwitch;
    private TextView addressTextView;
    private ConstraintLayout bonusesContainer;
    private View addressView;
    private View bonusesProgressContainer;
    private TextView entranceTextView;
    private ProgressBar bonusesProgressBar;
    private ConstraintLayout addressContainer;
    private CrewType selectedCrewType;
    private ConstraintLayout bottomContainer;
    private Handler orderHandler;
    private PinView pinView;
    private Runnable orderRunnable;
    private Button orderButton;
    private boolean attrErrorShown;
    private View myLocationButton;
    private boolean isAddressLoading;
    private View menuButton;
    private boolean paymentChecked;
    private ImageView menuIcon;
    private GpsStateChangeReceiver mGpsStateChangeReceiver;
    private ImageView locationIcon;
    private ConstraintLayout splashLayout;
    private Handler delayHandler;
    private boolean gpsReceiverRegistered;
    private Runnable sleepRunnable;
    private boolean menuExpanded;
    private boolean paused;
    private Disposable addressCreatingSubscription;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean mIsDeferredLoad = false;
    private boolean mIsLocationPermissionNeedToBeRequested = true;
    private final PublishSubject mLatLngRelay = PublishSubject.create();
    private boolean mIsReceiverRegistered = false;
    private float minSwipeDistance = 50.0F;
    private static final int ANIMATION_DURATION_MS = 250;

    private Disposable ordersSubscription;
    private Disposable addressSubscription;
    private Disposable costDisposable;
    private GpsStateChangeReceiver gpsReceiver;

    private FrameLayout contentFrame;

    private View currentLocationButton;
    private View backToPreScreenButton;
    private ConstraintLayout currentLocationLayout;
    private ConstraintLayout backToPreScreenLayout;

    private Drawable markerDrawable;

    private TextView addressText;

    private View additionalView;

    private Button confirmButton;

    private ConstraintLayout bonusesLayout;
    private Runnable delayRunnable;
    private Handler handler;
    private MapViewTouchableLayer touchableMapLayer;
    private Runnable deferredInitRunnable;
    private Disposable priceDisposable;
    private View mapOverlayView;
    private View waitProgressShadow;
    private ProgressBar waitProgressBar;
    private TextView waitProgressTitle;
    private TextView waitProgressMessage;
    private View crewCounterView;
    private CrewTypesSwitch crewTypesSwitch;
    private ProgressBar loadProgress;
    private ConstraintLayout bottomPanel2;
    private boolean wasRestored;
    private boolean gpsPermissionRequested;
    private ImageView currentLocationImage;
    private ImageView centerMarker;
    private ConstraintLayout bottomPanel3;
    private final CompositeDisposable disposables4 = new CompositeDisposable();
    /**
     * This starts true and is cleared only while a freshly received location is being applied.
     */
    private boolean allowAutoSelect = true;
    private static final String SELECT_BUS_DIALOG_TAG = "SELECT_BUS_DIALOG_TAG";

    private Disposable locationSubscription;
    private boolean draftRestored;
    private boolean firstMoveDone = false;
	private View bottomPanel;
	private int crewGroupIndex;
	private boolean autoModeDisabled;
	private boolean isBottomPanelLocked;
	private boolean bottomPaddingLocked;
	private boolean crewsLoadPending;
	private Disposable positionSubscription;
	private Disposable addressSubscription2;
	private Disposable addressDisposable;

	// ---------------------------------------------------------------------------
	// Handlers / Runnables
	// ---------------------------------------------------------------------------

	private Handler geocodeHandler;
	private Runnable hideRunnable;
	private Handler callbackHandler;
	private Runnable callbackRunnable;
    private Drawable bonusIconActive;
    private Drawable bonusIconInactive;
    private Drawable cityIconDrawable;
    private Drawable bonusIconDrawable;
    private Drawable bonusHeaderDrawable;
    private Runnable pendingAction;
    private boolean isResumed;
    private TextView requirementsCountText;
    private boolean isCrewSelecting;

    private Drawable crewsIconDrawable;

    private int extraCount;
    private int ordersCount;
    private TextView counterTextView;
    private final PublishSubject pendingSubject = PublishSubject.create();
    private View menuBottomView;
    private ProgressBar loadingProgressBar;
    private TextView costText;
    private boolean departureAddressMissing;
    private Handler delayHandler2;

  private static boolean reopened;
  private boolean initialPositionSet;
  private boolean commentResetPending;
  private Disposable crewUpdatesDisposable;
  private Disposable crewSearchDisposable;
  private Runnable geocodeRunnable;
  private Drawable questionIcon;
  private Drawable pointerIcon;
  private Drawable defaultPointerIcon;
  private Handler cityCheckHandler;
  private Runnable cityCheckRunnable;
  private int activeOrdersCount;
  private int pendingOrdersCount;
  private boolean cityChangeDialogShown;
  private View hintView;
  private TextView titleText;
  private View ordersButton;
  private ConstraintLayout mainLayout;
  private CrewType currentCrewType;
  private ConstraintLayout pinLayout;
  private boolean pinCycleActive;
  private boolean showPinOnAddress;
  private boolean crewUpdatesEnabled = true;
  private float touchSlop = 50f;
    private boolean autoCenterPending;
    private boolean deferredLoad;
    private boolean cityCenterApplied;
    private boolean pendingUpdate;
    private Handler uiHandler;
    private Handler geocodeHandler2 = new Handler(Looper.getMainLooper());
    private Runnable deferredRunnable = this::resetMoveState;
    private Runnable refreshRunnable;
    private float mapPadding2 = 50f;
    private CityInfo cityInfo;

    private boolean geocodeRequested;

    private float mapPadding, sheetOffset;

    private int selectedIndex;


    private boolean addressSavePending;

    private static final String NUMBER_QUESTION_DIALOG_TAG = "NUMBER_QUESTION_DIALOG_TAG";

    private static final int ADD_CARD_REQUEST_CODE = 421;
    private boolean addressLoaded;
    private Runnable delayedRunnable;
    private Handler destroyHandler;
    private Runnable destroyRunnable;
    private Handler delayHandler3;

    /**
     * Blocks the reset of the displaying type in onNewIntent, and is cleared at the end of every
     * onNewIntent call.
     */
    private boolean isMapCentered;

    public static void onOrderCreated(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException,
            OrderForCreatingResponse.InsufficientFundsException {
        activity.checkOrderResponse(response);
    }

    public static void onPaymentMethodsLoaded(MainActivity activity, Map map) {
        activity.applyPaymentMethods(map);
    }

    public static MaybeSource mapToOrderStatusSource(MainActivity activity, List list) {
        return activity.toOrderStatusSource(list);
    }

    public static void onReferralCodeChecked(MainActivity activity, AuthManager authManager, String code,
                                             CodeResponse response) {
        activity.handleReferralCode(authManager, code, response);
    }

    private void applyStoredRefCode() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }

        String storedRefCode = AppRatingManager.getInstance().getStoredRefCode();
        String refCodeFromBackend = client.getRefCodeFromUsers();

        if ((refCodeFromBackend == null || refCodeFromBackend.isEmpty()) &&
                storedRefCode != null && !storedRefCode.isEmpty()) {
            AppRatingManager.getInstance().clearStoredRefCode();
        }
    }

    private CrewType getHiddenCrewType() {
        if (mainMenuView != null) {
            return mainMenuView.getSingleHiddenCrewType();
        }
        return null;
    }

    private boolean checkAuthorization(Boolean currentState) {
        boolean isLogged = AuthManager.getInstance().hasPhone();

        if (isAuthRequired()) {
            boolean isPinRequired = AuthManager.getInstance().hasPhoneAndPin();

            if (!isLogged || isPinRequired) {
                AuthActivity.start(this, true);
                setScreenActive(false);
            }

            return isLogged && !isPinRequired;
        }

        return isLogged;
    }

    private void resetCrewPanel() {
        if (mainMenuView != null) {
            mainMenuView.setupLayoutListeners();
        }
    }

    private void clearOrderBusy() {
        attrErrorShown = false;
    }

    private Single loadAddressSuggestions(String query) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSearchAvailable() && query != null && !query.isEmpty()) {
            return paymentManager.search(query, true);
        }
        return Single.just(new ArrayList<>());
    }

    private void loadCrewTypes() {
        Disposable d = observeBundleRequests()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(request -> handleBundleRequest(this, request), ErrorLogger.getInstance()::log);

        disposables.add(d);
    }

    private void updateFromGeoPosition(GeoPosition geoPos) {
        FeatureFlags.getInstance().setSearching(true);
        dismissProgressAnimation();
        onMapPositionChanged(new MapGeoPosition(geoPos.getLatitude(), geoPos.getLongitude()));

        Disposable d = FeatureFlags.getInstance().findAddresses(geoPos)
                .map(points -> buildAddressList(this, geoPos, (ArrayList) points))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> buildAddressBeforeCreating(geoPos, (List) addresses))
                .map(addr -> resolveAddressBeforeCreating(this, geoPos, (AddressBeforeCreating) addr))
                .subscribe(addr -> forwardAddress(this, (AddressBeforeCreating) addr),
                        err -> logGeocodeError((Throwable) err));

        disposables.add(d);
    }

    private void subscribeClientInfo() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            Disposable d = ClientInfoRepository.getInstance().loadEmployeePage(clientInfo.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> applyEmployeeList(this, (List) list), ErrorLogger.getInstance()::log);
            disposables.add(d);
        }
    }

    public static void handleOrderStatusError(MainActivity activity, Throwable error) {
        activity.onOrderStatusError(error);
    }

    private void checkRouteTransport() {
        if (AuthManager.getInstance().hasPhone()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
                closeRouteTransport();
                showErrorById(R.string.route_transport_load_error);
            }

            RouteManager rm = RouteManager.getInstance();
            List stops = rm.getStops();
            List routes = rm.getRoutes();

            if ((stops == null || stops.isEmpty()) && (routes == null || routes.isEmpty())) {
                closeRouteTransport();
                showErrorById(R.string.route_transport_load_error);
            }
        }
    }

    private void resetOrderPanel() {
        hideOverlayViews(false);
    }

    private static MaybeSource createOrderStatusObservable(Boolean dummy) {
        return OrderFacade.getInstance()
                .orderChanges()
                .first(Boolean.TRUE)
                .toMaybe();
    }

    private void updateCrewTypeFromSettings() {
        selectCrewType(CrewTypeRepository.getInstance().getSelected());
    }

    private void resetOrderBusy() {
        attrErrorShown = false;
    }

    private Single getPaymentMethods() {
        if (JaldaToOrderManager.getInstance().isEnabled()) {
            return JaldaToOrderManager.getInstance().loadAvailability();
        }

        return Single.just(new HashMap<>());
    }

    private void requestPreliminaryInfo() {
        boolean isLogged = AuthManager.getInstance().hasPhone();
        if (!isLogged) {
            return;
        }

        if (JaldaToOrderManager.getInstance().isActive() ||
                RouteManager.getInstance().isRouteTransportMode() ||
                CrewTypeRepository.getInstance().isPending()) {
            return;
        }

        if (mainMenuView != null && !JaldaToOrderManager.getInstance().isActive()) {
            mainMenuView.setIndeterminateCostState(true);
            mainMenuView.refreshAllPanels();
        }

        String cardId = PaymentManager.getInstance().getSelectedCardId();
        Disposable d = OrderFacade.getInstance().loadPreliminaryInfo(cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> deliverPreliminaryInfo(this, info),
                        err -> handleRequestResult(this, err)
                );

        disposables.add(d);
    }

    public static void launch(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);

        needResetOnNewIntent = true;
        ctx.startActivity(intent);
    }

    /** The same start under the name the order screens call it by. */
    public static void open(Context ctx) {
        launch(ctx);
    }

    // Returns false when the route transport crew type was selected.
    private boolean handleCrewTypeSelection(int crewTypeId) {
        RouteManager rm = RouteManager.getInstance();
        boolean isRouteTransport = crewTypeId == rm.getRouteTransportCrewTypeId();

        if (isRouteTransport) {
            clearMapRoute();
            rm.enterRouteMode();
            applyPendingRoute();

            if (rm.getSelectedRoute() == null) {
                rm.selectDefaultRoute();
            }

            hideOrderInfoViews();
            checkRouteTransport();
            refreshMenuItems();
            restoreStopsMarkers();

            if (mainMenuView != null) {
                mainMenuView.setCrewTypesEnabled(!CollectionUtils.isEmpty(rm.getRoutes()));
                mainMenuView.setBottomBarDragging(false);
            }
        }

        rm.setRouteTransportMode(isRouteTransport);
        return !isRouteTransport;
    }

    private void hideOrderInfoViews() {
        overlayView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
        costTextView.setVisibility(View.GONE);
    }

    private void updateShortcuts(
            List<ShortcutInfo> newShortcuts,
            ShortcutManager manager,
            List<HistoryAddress> addresses) {

        if (addresses == null || addresses.isEmpty()) {
            manager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        List<HistoryAddress> filteredAddresses =
                SavedAddressesProvider.getInstance().filterByCity(addresses, city);

        addresses.clear();
        addresses.addAll(filteredAddresses);
        Collections.sort(addresses, new HistoryAddress.AddressComparator());

        for (HistoryAddress address : addresses) {

            String label = address.getName();
            if (label == null || label.isEmpty()) {
                continue;
            }

            if (newShortcuts.size() < 5) {

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "" + address.getId())
                        .setShortLabel(label)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createEditIntent(address.getId().intValue()))
                        .build();
                newShortcuts.add(shortcutInfo);
            }
        }

        manager.removeAllDynamicShortcuts(); // Remove old shortcut
        manager.setDynamicShortcuts(newShortcuts); // Reinstall the final shortcut list
    }

    private void resetPinView2() {
        pinView.reset();
    }

    private void refreshBottomPanel() {
        mainMenuView.refresh();
    }

    private void handleDeepLink(Intent data) {
        if (data == null) {
            return;
        }

        Uri deepData = data.getData();
        if (deepData == null) {
            return;
        }

        Disposable disposable = OrderFacade.getInstance()
                .parseDeepLink(deepData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(promoCode -> handleDeepLinkCode(this, promoCode), ErrorLogger.getInstance()::log);

        disposables.add(disposable);
    }

    private void subscribeToOrderCost(long orderId) {
        String cardId = PaymentManager.getInstance().getSelectedCardId();

        costSubscription = loadPaymentRequest()
                .toFlowable()
                .flatMap(list -> buildCostRequest(orderId, cardId, (List) list))
                .retryWhen(flowable -> withRetryHandling((Flowable) flowable))
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryCostReceived((OrderPreliminaryInfo) info),
                        err -> dispatchRequestError(this, (Throwable) err));

        disposables.add(costSubscription);
    }

    public static void launchWithRoute(Context ctx, RouteInfo route) {
        pendingRouteInfo = route;
        needResetOnNewIntent = true;
        ctx.startActivity(new Intent(ctx, MainActivity.class));
    }

    public static void onLaunchTypeError(MainActivity activity, int type) {
        activity.showLaunchTypeError(type);
    }

    private void checkPendingOrderStatus() {
        if (CrewRepository.getInstance().getState() == 1) {
            if (mapView != null) {
                mapView.clearAnimations();
            }

            CrewRepository.getInstance().resetState();
            CrewTypeRepository.getInstance().setResetRequired(true);
        }
    }

    private void initSleepHandler() {
        delayHandler = new Handler();
        sleepRunnable = this::sleep;
    }

    private void resetMainScreen() {
        collapseBottomSheet();
        resetOrderPanel();
    }

    private void schedulePinReset() {
        if (isPinEditable() && OrderFacade.getInstance().hasHistoryAddress()
                && OrderFacade.getInstance().getHistoryAddress() != null) {
            pinView.showPinAnimated(this::resetPinView2);
        }
    }

    private void clearAddressLoading() {
        isAddressLoading = false;
    }

    private void loadLastHistoryAddress() {
        long id = SavedAddressesProvider.getInstance().getPendingAddressId();

        SavedAddressesProvider.getInstance().clearPendingAddressId();

        boolean allowLoad = OrderFacade.getInstance().canLoadLastAddress();

        allowLoad = allowLoad && !JaldaToOrderManager.getInstance().isActive();

        if (id > 0 && allowLoad) {
            Disposable disposable = SavedAddressesProvider.getInstance()
                    .loadAddress(id)
                    .subscribeOn(Schedulers.io())
                    .delay(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            address -> setDestinationFromHistory(address),
                            ErrorLogger.getInstance()::log
                    );

            disposables.add(disposable);
        }

    }

    private void applyOrderDraft(OrderDraft draft) {
        if (draft == null) {
            return;
        }
        if (draft.isEmpty()) {
            return;
        }

        String expectedCity = LocationProvider.getInstance().getCurrentCityId();
        if (expectedCity != null && !expectedCity.equals(draft.getCityId())) {
            // City changed, clear the stored draft.
            OrderFacade.getInstance().clearDraft();
            return;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (draft.getAddresses() != null && !draft.getAddresses().isEmpty()) {
            order.setAddresses(draft.getAddresses());
        }

        if (draft.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(draft.getCrewTypeId());
            if (crewType != null) {
                CrewTypeRepository.getInstance().setSelectedCrewType(crewType);
            }
        }

        if (draft.getComment() != null && !draft.getComment().isEmpty()) {
            order.setComment(draft.getComment());
        }

        if (draft.getPhoneToDial() != null && !draft.getPhoneToDial().isEmpty()) {
            order.setPhoneToDial(draft.getPhoneToDial());
        }

        if (draft.getFlightNumber() != null && !draft.getFlightNumber().isEmpty()) {
            order.setFlightNumber(draft.getFlightNumber());
        }

        if (draft.getRequirements() != null && !draft.getRequirements().isEmpty() && draft.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(draft.getCrewTypeId());
            RequirementsManager.getInstance().setRequirements(crewType, draft.getRequirements());
        }

        if (draft.getDepartureTime() != null) {
            order.setDepartureTime(draft.getDepartureTime());
        }

        // Restore payment options.
        options.setUseBonus(draft.isUseBonus());

        if (draft.isUseCash()) {
            options.setUseCash();
        } else if (draft.isUseCashless()) {
            options.setUseCashless();
        } else if (draft.isUseCard() && draft.getCardId() != null && !draft.getCardId().isEmpty()) {
            options.setUseCard(draft.getCardId());
        }

        OrderFacade.getInstance().clearDraft();
    }

    private void scheduleDelayedRefresh() {
        Handler delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(this::refreshRouteAndBonuses, 1000);
    }

    public static Publisher buildCostRequest(long orderId, String cardId, List list) {
        return createCostRequest(orderId, cardId, list);
    }

    private void cancelPendingAddressCreationRequest() {
        if (addressCreatingSubscription != null) {
            addressCreatingSubscription.dispose();
            addressCreatingSubscription = null;
        }
    }

    private void initBonusesButton() {
        bonusesContainer = findViewById(R.id.bonuses_button);
        ((ImageView) bonusesContainer.findViewById(R.id.bonus_icon)).setImageDrawable(getBonusDrawable2());
        TextView bonusesTextView = bonusesContainer.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTextView.setFirstBaselineToTopHeight(0);
        }
        bonusesTextView.setText(R.string.select_payment_options_bonus);
    }

    private void hidePinIfNeeded() {
        if (pinView != null && !pinView.isHidden()) {
            pinView.hidePin(false);
        }
    }

    private void handleDeliveryCrew(CrewType crew) {
        if (!crew.isDeliveryType() || !RequirementsManager.getInstance().isDeliveryRequirementsEnabled()) {
            showOrderPanel();
            return;
        }

        showRequirementsMode();
    }

    private void onPaymentOptionsClick(View v) {
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    public void openCrewSelection() {
        removeAllDialogs();

        OrderFacade orderFacade = OrderFacade.getInstance();

        if (isPreScreenAllowed() && (orderFacade.isOrderReady())) {
            createOrderDirectly();

        } else {
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);

            if (mapView != null) {
                mapView.setMyLocationEnabled(true);
            }
            if (mainMenuView != null) {
                mainMenuView.onPaymentCancel();
            }

            OrderFacade.getInstance().reportCrewSelection();
            trackCreateOrderClick();

            //Переходим на крин выбора машин
            SelectCrewActivity.launchWithCallbacks(this, this::enableInteraction, this::refreshMainMenu, false);

            new Handler().postDelayed(this::hideCrewTypes2, 1000);

            scheduleCheck();
        }
    }

    private void subscribeToCostUpdates() {
        boolean isPhoneVerified = AuthManager.getInstance().hasPhone();
        if (!isPhoneVerified) {
            return;
        }

        boolean canShowMenu = CrewRepository.getInstance().hasCrews()
                || CrewTypeRepository.getInstance().isPending();

        if (!canShowMenu) {
            return;
        }

        boolean isJaldaTo = JaldaToOrderManager.getInstance().isActive()
                && !isJaldaToAvailable();

        if (isJaldaTo) {
            return;
        }

        if (addressChangesSubscription != null) {
            return;
        }

        refreshCrewAvailability();

        addressChangesSubscription = AuthManager.getInstance()
                .observeSession()
                .ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAuthRefreshed, err -> logAuthRefreshError(err));

        disposables.add(addressChangesSubscription);
    }

    public static void onRequestError2(Throwable error) {
        logRequestError(error);
    }

    public static boolean checkLoadError(MainActivity activity, Throwable error) {
        return isLoadError(activity, error);
    }

    public static void onLoadError(MainActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    private void initCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    private static ObservableSource<CodeResponse> requestRefCode(AppRatingManager manager, String code, Long ignored) {
        return manager.activateRefCode(code).toObservable();
    }

    private void unlockPager() {
        if (mainMenuView != null) {
            mainMenuView.setLockPager(false);
        }
    }

    /** The Google Pay transaction is registered at the gate: the gate's device info for this device's token. */
    private static SingleSource registerGpayTransaction(String geoToken, GpayTransaction transaction) {
        return PaymentManager.getInstance().loadDeviceInfoSingle(geoToken);
    }

    // Moves the camera to the centre of the current city's circle when needed.
    private void centerOnCityCircle() {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                if (centerOnCityPending || shouldCenterOnCity()) {
                    mIsCityCircleOriginated = true;
                    AppPreferences.getInstance().setAutoCentering(false);
                    moveCameraTo(position);
                }
            }
        }
    }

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
                .subscribeOn(Schedulers.io())
                .retryWhen(flowable -> retryWithTimeout(this, flowable))
                .doOnNext(this::onOrdersReceived)
                .subscribeOn(Schedulers.io())
                .retryWhen(this::withTimeoutHandling)
                .flatMapSingle(list -> fetchEtasForOrders(this, orderFacade.filterOrders(list)))
                .doOnNext(map -> onEtasLoaded(this, map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateCrewCount, throwable -> onEtasError(this, throwable));

        disposables.add(ordersSubscription);
    }

    private void scheduleCheck() {
        Completable completable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        disposables.add(completable.subscribe(
                () -> MainActivity.this.resetSelection(),
                throwable -> dispatchLoadError(this, throwable)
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

    private static SingleSource sendDeviceInfo(DeviceInfo deviceInfo) {
        return OrderFacade.getInstance().loadPaymentInfo().subscribeOn(Schedulers.io());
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
                    .ignoreElement()
                    .retryWhen(flowable -> crewsRetryHandler(this, flowable))
                    .subscribeOn(Schedulers.io())
                    .andThen(debugSettings.getTransformer())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onOrdersLoaded(this, list), MainActivity::onCrewsLoadError);

            disposables.add(addressSubscription);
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
        if (response.code == OrderForCreatingResponse.CODE_INCORRECT_ATTR_VALUE) {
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
            if (response.code == OrderForCreatingResponse.CODE_NEGATIVE_BALANCE) {
                showInsufficientFundsDialog(true, canRefillBalanceByCard(), false, createFundsCallback());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }

            if (response.code == OrderForCreatingResponse.CODE_INSUFFICIENT_FUNDS) {
                showInsufficientFundsDialog(false, canRefillBalanceByCard(), false, createFundsCallback());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }

            if (response.code == OrderForCreatingResponse.CODE_CREW_UNAVAILABLE) {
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
        Disposable disposable = PaymentManager.getInstance()
                .createInvoiceSingle(invoiceParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showRequestSuccess(result), this::onCreateOrderError);
        disposables.add(disposable);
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

    private void initMapView2() {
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

        if (!ViewCompat.isAttachedToWindow(mainMenuView)) {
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

    private void refreshMainMenu2() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private Publisher withTimeout(Flowable<Throwable> flowable) {
        return flowable.filter(throwable -> shouldRetry(this, throwable)).delay(3000L, TimeUnit.MILLISECONDS);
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

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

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
            Disposable disposable = AppRatingManager.getInstance()
                    .checkCode(profileResponse.getReferralCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onReferralCodeChecked(this, response),
                            throwable -> onLoadError(this, throwable));
            disposables.add(disposable);
        }
    }

    private void cancelTimer() {
        if (costDisposable != null) {
            // Nulling the field makes a repeated call do nothing.
            costDisposable.dispose();
            costDisposable = null;
        }
    }

    private void setupCurrentLocationButton() {
        currentLocationLayout = findViewById(com.zenrenix.taxophone.R.id.find_current_location_button);
        bottomPanel2 = currentLocationLayout;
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

    /** The panel's main container follows its step again (MenuActivity.refreshMenuState is the drawer's own). */
    private void refreshMainContainer() {
        mainMenuView.updateMainContainerVisibility();
    }

    private SingleSource createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.getCardPaymentSingleForOrder()
                .retryWhen(flowable -> withLocationErrorHandling((Flowable) flowable))
                .subscribeOn(Schedulers.io());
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

    private void resetDepartureSelection() {
        // The reset is skipped entirely unless all three views exist, so map, menu and pin never
        // disagree about the selected address type.
        if (mapView != null && mainMenuView != null && pinView != null) {
            RoutePointFocus departure = RoutePointFocus.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.setSelectedAddressType(departure);
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private void initNoGpsViews() {
        bottomPanel3 = findViewById(R.id.no_gps_container);

        TextView header = findViewById(R.id.no_gps_title);
        TextView message = findViewById(R.id.no_gps_msg);
        TextView manualModeBtn = findViewById(R.id.no_gps_dismiss);
        TextView enableBtn = findViewById(R.id.no_gps_enable);

        header.setText(R.string.no_gps_title);
        message.setText(R.string.no_gps_msg);
        manualModeBtn.setText(R.string.app_error_dialog_btn);
        enableBtn.setText(R.string.no_gps_enable);

        manualModeBtn.setBackground(BitmapUtils.createSelectorDrawable(this, R.drawable.background_gps_dismiss, R.color.auth_view_toolbar_action_color, R.color.track_to_release_color));
        enableBtn.setBackground(BitmapUtils.createSelectorDrawable(this, R.drawable.background_gps_enable, R.color.accent, R.color.accent_darken));

        manualModeBtn.setOnClickListener(this::onManualPinMode);
        enableBtn.setOnClickListener(this::onPinConfirm);
    }

    /**
     * Finishes a transition and puts {@code bottomView} into the {@code topView} container.
     */
    private void applyTransitionWithView(PropertyAnimator.EndListener listener, View topView, View bottomView) {
        // The listener is notified before the layout is refreshed, so it sees the old container
        // content.
        if (listener != null) {
            listener.onFinished();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }
        if (isCrewSelectionVisible() && OrderFacade.getInstance().isCrewSelectionEnabled()) {
            setLoadingVisible(true);
        }

        // The refresh below requires bottomView to be a CrewTypeSelectView. Any other view type
        // throws ClassCastException here.
        if (topView != null && bottomView != null) {
            ViewGroup parent = (ViewGroup) topView;
            parent.removeAllViews();
            parent.addView(bottomView);
            ((CrewTypeSelectView) bottomView).refreshLayout();
        }
    }

    private void animateBottomPanel() {
        PinViewAnimations.setBottomMargin(bottomPanel2, getCrewTypeOffset());
    }

    private void activateCrewSelection() {
        if (mainMenuView != null) {
            mainMenuView.setCrewSelectionActive(true);
        }
    }

    private boolean isCrewMenuRequired() {
        // Crew selection must be enabled. Either the visible crew menu or the static reset flag is
        // then enough.
        return OrderFacade.getInstance().isCrewSelectionEnabled() && (isCrewMenuVisible() || needResetOnNewIntent);
    }

    private void updateBonusesVisibility() {
        final AuthManager manager = AuthManager.getInstance();
        if (bonusesLayout != null) {
            bonusesLayout.setVisibility(manager.hasPhone() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The subscription is kept in priceDisposable and also added to disposables4.
     */
    private void subscribeToStateChanges() {
        priceDisposable = OrderFacade.getInstance().getPriceStateUpdates()
                .onBackpressureDrop()
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(price -> onPriceReceived(this, price), ErrorLogger.getInstance()::log);

        disposables4.add(
                priceDisposable
        );
    }

    public static void dispatchLoadedItems(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
    }

    public static boolean dispatchOrderError(MainActivity activity, Throwable error) {
        return handleOrderError(activity, error);
    }

    public static SingleSource dispatchOrderSource(MainActivity activity, PaymentManager paymentManager, OrderForCreatingResponse response) {
        return activity.createOrderObservable(paymentManager, response);
    }

    public static void dispatchPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    private void initOrdersButton() {
        crewCounterView = findViewById(R.id.orders_button);

        final View crewCounterFrame = findViewById(R.id.orders_clickable);
        crewCounterFrame.setOnClickListener(this::onOrdersButtonClick);

        addressTextView = findViewById(R.id.orders_count);

        // The background update reads addressTextView, so it must come after the lookup above.
        updateRequirementsBackground();

        TextView title = findViewById(R.id.orders_title);
        // The title may take at most screen width / 2.75 pixels, truncated. For example, a width
        // of 1080 gives 392.
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    private void initPrePositionPin() {
        pinView.setListener(this);
        pinView.setPoint(0);
        pinView.setOnClickListener(this::onRefreshClicked);
    }

    /**
     * Finishes a transition and empties the {@code topView} container.
     */
    private void applyTransitionClearingViews(PropertyAnimator.EndListener listener, View topView, View bottomView) {
        if (listener != null) {
            listener.onFinished();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }
        if (isCrewSelectionVisible() && OrderFacade.getInstance().isCrewSelectionEnabled()) {
            setLoadingVisible(true);
        }

        // Unlike applyTransitionWithView, bottomView is only checked for null here and is never
        // added.
        if (topView != null && bottomView != null) {
            ViewGroup parent = (ViewGroup) topView;
            parent.removeAllViews();
        }
    }

    private void hideCrewPanel() {
        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
    }

    private void onCrewSelectionCancelled() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private boolean canShowBonuses() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        // Passing false is part of the balance check. Bundles history alone is also enough to show
        // bonuses.
        return (orderFacade.isBonusesEnabled() && orderFacade.hasBonusBalance(false)) ||
                canShowBundlesHistory();
    }

    private void updateBonusIcon(boolean hasBonuses) {
        if (bonusesLayout != null) {
            TextView title = bonusesLayout.findViewById(R.id.bonuses_title);
            // setFirstBaselineToTopHeight exists only from API 28. Calling it on older systems
            // would fail with NoSuchMethodError.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setFirstBaselineToTopHeight(0);
            }

            final ImageView iconView = bonusesLayout.findViewById(R.id.bonus_icon);

            if (hasBonuses) {
                iconView.setImageDrawable(getBonusDrawable2());
                title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                iconView.setImageDrawable(getHeaderBonusDrawable());
                title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }

    private void subscribeToCustomizationUpdates() {
        Disposable disposable = CrewTypeRepository.getInstance()
                .getSecondaryCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypesWithSettings -> applyCrewTypesSettings(this, crewTypesWithSettings),
                        ErrorLogger.getInstance()::log);

        disposables4.add(disposable);
    }

    private void animateVisibleControls(boolean hide) {
        // Only views that are currently visible are animated, so GONE or INVISIBLE controls are
        // not brought back by a show animation. None of these fields is null-checked, so the views
        // must be initialised first.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            animateControlVisibility(bottomPanel2, hide);
        }
        if (companyLogoContainer.getVisibility() == View.VISIBLE) {
            animateControlVisibility(companyLogoContainer, hide);
        }
        if (crewCounterView.getVisibility() == View.VISIBLE) {
            animateControlVisibility(crewCounterView, hide);
        }
        if (additionalView.getVisibility() == View.VISIBLE) {
            animateControlVisibility(additionalView, hide);
        }
        // The back-to-pre-screen control is animated only while crew selection is enabled.
        if (OrderFacade.getInstance().isCrewSelectionEnabled() && backToPreScreenLayout.getVisibility() == View.VISIBLE) {
            animateControlVisibility(backToPreScreenLayout, hide);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateControlVisibility(crewTypesSwitch, hide);
        }
        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            animateControlVisibility(bonusesLayout, hide);
        }
    }

    private void animateControlVisibility(View control, boolean hide) {
        PinViewAnimations.setVisibleAnimated(control, !hide, null);
    }

    private void updateShortcuts() {
        final OrderFacade orderFacade = OrderFacade.getInstance();

        // Shortcuts are not rebuilt while a special transport order is active. The list is filled
        // asynchronously once saved addresses arrive.
        if (!orderFacade.areShortcutsEnabled() || JaldaToOrderManager.getInstance().isActive()) {
            return;
        }

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        final List shortcutInfos = new ArrayList<>();

        final Disposable disposable = SavedAddressesProvider.getInstance().getAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locations -> applyShortcuts(this, shortcutInfos, shortcutManager, locations),
                        ErrorLogger.getInstance()::log);

        disposables4.add(disposable);
    }

    private void initWaitProgressViews() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
        // The order info and route loading panels show in the same views.
        bottomPanel = waitProgressShadow;
        progressBar = loadingProgressBar = waitProgressBar;
        costTextView = costText = waitProgressTitle;
        statusTextView = waitProgressMessage;
    }

    private void onLocationRestored() {
        // Auto selection is re-enabled before crew availability and position updates resume.
        allowAutoSelect = true;
        refreshCrewAvailability();
        resumePositionUpdates();
    }

    private void resetPinState() {
        // The pin hides only when it is not configured to stay visible. The map state refreshes
        // either way.
        if (!OrderFacade.getInstance().isPinAlwaysVisible()) {
            PinViewAnimations.setVisibleAnimated(pinView, false, null);
        }
        refreshMapState();
    }

    private void onSelectCrewShown() {
        if (mainMenuView != null) {
            mainMenuView.collapseCrewSelection();
            setCrewMenuShown(false);
        }
    }

    // True if there is more than a single special transport crew type to choose from.
    private boolean hasSelectableCrewTypes() {
        ListCrewTypes crewTypes = getFilteredCrewTypes();
        // Returns false for a null or empty list, and for a list whose only entry is a non-null
        // special transport type. A single null entry, or any list of two or more, counts as
        // selectable.
        return crewTypes != null && !CollectionUtils.isEmpty(crewTypes.getCrewTypes())
                && (crewTypes.getCrewTypes().size() != 1 || crewTypes.getCrewTypes().get(0) == null
                || !crewTypes.getCrewTypes().get(0).isJaldaTo());
    }

    private void showBusSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.BUS_SELECTED);
        }
        if (mapView != null) {
            RoutePointFocus departure = RoutePointFocus.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.setSelectedAddressType(departure);
        }
        // Each view is handled on its own, so a missing map or menu does not stop the pin from
        // being hidden.
        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void subscribeToAppSettings() {
        Disposable disposable = Flowable.combineLatest(ConfigStore.getInstance().getCustomizationData().toFlowable(BackpressureStrategy.LATEST),
                        TaxiCompanyRepository.getInstance().getTaxiCompanyUpdates(),
                        ApplicationProvider.getInstance().getOnlineState(),
                        (customization, taxiCompany, isOnline) -> combineCustomizationParams(customization, taxiCompany, isOnline))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(params -> restoreState(params), error -> onCombinedDataError(error));

        disposables4.add(disposable);
    }

    public static void dispatchRequestError(MainActivity activity, Throwable throwable) {
        activity.onRequestError(throwable);
    }

    public static void dispatchErrorLog(Throwable error) {
        logError(error);
    }

    /**
     * The handler and runnable are held in fields, which lets the 150 ms deferred init be
     * cancelled with removeCallbacks.
     */
    private void scheduleDeferredInit() {
        handler = new Handler();
        deferredInitRunnable = this::runDeferredInit;
        handler.postDelayed(deferredInitRunnable, 150);
    }

    private void initMainViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        backToPreScreenButton = findViewById(R.id.back_to_pre_screen_clickable);
        currentLocationImage = findViewById(R.id.current_location_button_image);
        centerMarker = findViewById(R.id.current_location_button_image_hover);
        rootLayout = findViewById(R.id.main_activity_view_group);
        touchableMapLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        confirmButton = findViewById(R.id.geocoding_finish);
        mapOverlayView = findViewById(R.id.taxi_company_news_available_icon);
        overlayView = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    private void onLocationReceived(Location freshLocation) {
        // Auto selection stays off from here until onLocationRestored runs after the 2000 ms delay
        // below.
        allowAutoSelect = false;
        // Position and route subscriptions are cancelled and the search is stopped before the map
        // is recentred, so an older result cannot move the pin after the fresh fix.
        cancelPositionSubscriptions();
        cancelRouteSubscription();
        FeatureFlags.getInstance().cancelSearch();

        FeatureFlags.getInstance().setSearchBlocked(true);

        if (pinView != null) {
            pinView.showTimeProgress();
        }
        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.updateMapMarkers(freshLocation);
        }

        // The cached destination and preference cache are cleared so that addresses tied to the
        // previous position are not reused.
        OrderFacade.getInstance().setCachedDestinationAddress(null);
        AppPreferences.getInstance().resetCache();

        MapGeoPosition currentPosition = new MapGeoPosition();
        currentPosition.setLatitude(freshLocation.getLatitude());
        currentPosition.setLongitude(freshLocation.getLongitude());

        // Animation after geocoding is turned off before centring, so the jump to the fresh
        // position is not animated a second time.
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            prepareMapForCentering();
            mapView.centerOnPosition2(currentPosition);
        }

        setGpsBlockEnabled(true);

        // This timer is independent of the handler field. It fires 2000 ms later whether or not
        // another location arrives in between.
        new Handler().postDelayed(this::onLocationRestored, 2000);
    }

    private void refreshPin() {
        pinView.refreshState();
    }

    /**
     * The result argument is not read. Previous crew and crew type selections are cleared before
     * SelectCrewActivity opens, so it starts from an empty selection.
     */
    private void onSelectCrewRequested(Boolean result) {
        OrderFacade.getInstance().setCrewSelectionStarted(true);
        this.mainMenuView.setCrewSelectionActive(true);
        OrderFacade.getInstance().setNeedShowCrewDialog(false);
        DialogUtils.dismissByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        closeCrewSelectionViews();
        OrderFacade.getInstance().clearSelectedCrew();
        resetCrewTypeSelection();
        CrewRepository.getInstance().setCrewMenuRequested(true);
        if (mapView != null) {
            mapView.setInteractionBlocked(true);
        }
        if (mainMenuView != null) {
            mainMenuView.lockControls();
        }
        // activateCrewSelection runs on success and onCrewSelectionCancelled on cancel. The final
        // true is passed straight to open.
        SelectCrewActivity.launchWithCallbacks(this, selectCrewCallback = this::activateCrewSelection, selectCrewCancelCallback = this::onCrewSelectionCancelled, true);
        // The menu collapses 1000 ms after the activity is opened.
        new Handler().postDelayed(this::onSelectCrewShown, 1000);
    }

    private void applyMaxBonus() {
        // Nothing changes until payment options are loaded. The current bonus is set to the
        // computed maximum before the views are refreshed.
        if (mainMenuView != null && PaymentManager.getInstance().getPaymentOptions() != null) {
            double maxBonus = mainMenuView.getComputedBonusMaxValue();
            mainMenuView.setBonusCurrent(maxBonus);
            mainMenuView.onRefreshRequested();
            mainMenuView.refreshBonusView();
            mainMenuView.refreshViews2();
        }
    }

    private void updateAvailableCrewsButtonMargin(int margin) {
        if (isPreScreenAllowed()) {
            // The ConstraintSet starts as a copy of rootLayout's constraints, so only the bottom
            // margin of the available crews button changes when it is applied.
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            set.applyTo(rootLayout);
        }
    }

    private void refreshCrewAvailability() {
        final AuthManager authManager = AuthManager.getInstance();

        // Nothing is refreshed without a phone, or when neither a crew menu nor buses were
        // requested.
        if (!authManager.hasPhone()) {
            return;
        }

        boolean isNeedToShowCrewMenu = (CrewRepository.getInstance().isCrewMenuRequested()) || CrewTypeRepository.getInstance().isBusesSelected();
        if (!isNeedToShowCrewMenu) {
            return;
        }

        boolean processingJaldaTo = JaldaToOrderManager.getInstance().isActive();
        // An active special transport order skips the refresh only when special transport is
        // unavailable and the order screen is not active.
        if (processingJaldaTo && !isJaldaToAvailable() && !isOrderScreenActive()) {
            return;
        }

        String currentCity = LocationProvider.getInstance().getCity();

        // The timeout for the current city is narrowed to int before it becomes the refresh
        // interval.
        setCrewRefreshInterval((int) TimeoutPolicy.getInstance().getTimeout(currentCity));

        // When neither the pre-screen nor the order screen applies, only the crew menu state is
        // refreshed. Otherwise the order state is restored.
        boolean notCreatedYet = (!isPreScreenAllowed() && !isOrderScreenActive());

        if (notCreatedYet) {
            refreshCrewMenuState();
        } else {
            restoreOrderState();
        }
    }

    public static void dispatchListUpdate(MainActivity activity, List list) {
        activity.onListUpdated(list);
    }

    public static void dispatchCrewCount(MainActivity activity, Integer crewCount) {
        activity.updateCrewCount(crewCount);
    }

    public static HashMap combineCustomizationParams(Customization customization, TaxiCompanyTimestamped taxiCompany, Boolean isOnline) {
        return buildStateMap(customization, taxiCompany, isOnline);
    }

    private void applyPromoOrReferralCode() {
        AuthManager authManager = AuthManager.getInstance();
        AppRatingManager diMainRatingManager = AppRatingManager.getInstance();

        if (!authManager.hasPhone()) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        String userRefCode = AppRatingManager.getInstance().getUserRefCode();
        // A null or empty stored ref code falls back to the user id, which may itself be null.
        if ((userRefCode == null) || userRefCode.isEmpty()) {
            userRefCode = authManager.getUserId();
        }
        String refCodeForSharing = ClientInfoRepository.getInstance().getCurrentClient().getRefCodeForSharing();

        // The user's own sharing code can not be applied to the same user.
        if ((userRefCode != null) && !userRefCode.isEmpty() && (refCodeForSharing != null) && !refCodeForSharing.isEmpty() && userRefCode.equalsIgnoreCase(refCodeForSharing)) {
            authManager.restartFlow();
            return;
        }

        boolean canUsePromoCodes = clientInfo.isCanUsePromoCodes();
        boolean canUseReferralCodes = clientInfo.isCanUseReferralCodes();
        boolean sharingFromTaxometer = diMainRatingManager.isSharingFromTaxometer();

        boolean isUserAuth = authManager.isLoggedIn() || (authManager.getUserId() != null && !authManager.getUserId().isEmpty());

        // Java's && binds tighter than ||, so this reads as canUsePromoCodes ||
        // (canUseReferralCodes && !sharingFromTaxometer). Sharing from the taxometer blocks only
        // the referral path, not promo codes.
        if (!isUserAuth || !(canUsePromoCodes || canUseReferralCodes && !sharingFromTaxometer)) {
            return;
        }

        String refCodeToApply;

        if ((authManager.getUserName() != null) && !authManager.getUserName().isEmpty()) {
            refCodeToApply = authManager.getUserName();
        } else {
            refCodeToApply = authManager.getUserId();
        }

        String lastAppliedRefCode = AppRatingManager.getInstance().getLastAppliedRefCode();

        // The check against the last applied code is case-sensitive, unlike the self-referral
        // check above. The same code differing only in case is therefore applied again.
        boolean isNeedToApplyCode = (refCodeToApply != null) && !refCodeToApply.isEmpty() && !refCodeToApply.equals(lastAppliedRefCode);

        if (!isNeedToApplyCode) {
            return;
        }

        // The auth cache is reset before the delayed request is scheduled, even if that request
        // later fails.
        authManager.resetAuthCache();

        // A copy is needed because refCodeToApply is assigned in two branches and is not
        // effectively final, so the lambdas below could not capture it.
        final String finalRefCodeToApply = refCodeToApply;

        // The code request runs only after a 3000 ms delay. Its result or error is delivered back
        // through handlePromoResponse or onCodeApplyError.
        Disposable disposable = Observable
                .timer(3000, TimeUnit.MILLISECONDS)
                .flatMap(timer -> requestRefCode(diMainRatingManager, finalRefCodeToApply, timer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        codeResponse -> handlePromoResponse(this, codeResponse),
                        throwable -> onCodeApplyError(throwable)
                );

        disposables4.add(disposable);
    }

    private boolean hasBonuses() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Bonuses count when they are in use or the bonus sum is above zero. Null options, or a
        // zero sum with bonus use off, give false.
        return options != null && (options.useBonus() || options.getBonusSum() > 0.0);
    }

    private void onGpsLocationUpdated(Location freshLocation) {
        if (FeatureFlags.getInstance().isEnabled()) {
            if (mainMenuView != null) {
                mainMenuView.scheduleCrewSelectionUpdate(true);
            }
            boolean isAddressInitiallyLoaded = AppRatingManager.getInstance().isAddressInitiallyLoaded();
            // The map is centred on the GPS fix only before the first address has loaded. The
            // permission flag is cleared in every case.
            if (!isAddressInitiallyLoaded) {
                prepareMapForCentering();
                updateDeparturePosition(freshLocation);
            }
        }
        gpsPermissionRequested = false;
    }

    /**
     * Nothing is shown for a non-positive id or an unknown crew. When getRoutes() is true, the
     * crew must also pass isSpecialCrewAvailable; otherwise the call does nothing without any
     * feedback.
     */
    private void showSelectCrewDialog(final int crewId) {
        if (crewId > 0) {
            SelectCrewDialog dialog = new SelectCrewDialog();
            dialog.setMode(CrewTypeRepository.getInstance().isSpecialOrderEnabled() ? SelectCrewDialog.DialogMode.SPECIAL_ORDERS : SelectCrewDialog.DialogMode.SIMPLE_ORDERS);
            dialog.setListener(this);
            CrewInfo crew = CrewRepository.getInstance().findCrewById(crewId);

            if (JaldaToOrderManager.getInstance().getRoutes()) {
                if (crew != null && isSpecialCrewAvailable(crewId, crew.getCrewGroupId())) {
                    dialog.setCrew(crew);
                    dialog.showDialog(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
                }
            } else {
                if (crew != null) {
                    dialog.setCrew(crew);
                    dialog.showDialog(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
                }
            }
        }
    }

    /**
     * Acts only while the pin is hidden. The selection refresh runs at once, not after the
     * animation.
     */
    private void showPinThenRefresh() {
        if (pinView != null && pinView.isHidden()) {
            pinView.showPinAnimated(MainActivity.this::resetPinView2);
            refreshSelectionView();
        }
    }

    /**
     * Kept in the static field so the suggested route survives this instance.
     */
    private void applyIncorrectAttrRoute(OrderForCreatingResponse.IncorrectAttrException e) {
        pendingRouteInfo = e.getData().getRouteInfo();
        crewTypesSwitch.collapse();
    }

    /**
     * Order matters here: the menu gets a current bonus of 0.0 while useBonus is true. Only then
     * are bonus use, max use and the bonus sum cleared, before the menu refreshes and redraws.
     */
    private void resetBonusState() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && mainMenuView != null) {
            options.setUseBonus(true);
            mainMenuView.setBonusCurrent(0.0);
            options.setUseBonus(false);
            options.setUseBonusMax(false);
            options.setBonusSum(0.0);
            mainMenuView.onRefreshRequested();
            mainMenuView.refreshViews2();
        }
    }

    /**
     * Same map and pin reset as setDepartureSelection. Only the displayed state differs.
     */
    private void clearDisplayingSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Despite its name, locationSubscription holds the menu height subscription. Errors are logged
     * and not rethrown.
     */
    private void subscribeHeightChanges() {
        ErrorLogger logger = ErrorLogger.getInstance();
        locationSubscription = mainMenuView.getHeightMeasureSubject()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(height -> onMenuHeightChanged((Integer) height),
                        error -> logger.log((Throwable) error));
        disposables4.add(locationSubscription);
    }

    /**
     * Static entry point that only forwards to the instance handler. The same holds for the other
     * dispatch methods.
     */
    public static void dispatchSubscriptionError(MainActivity activity, Throwable throwable) {
        activity.onSubscriptionError(throwable);
    }

    public static void dispatchCrewTypesChanged(MainActivity activity, Pair pair) {
        activity.onCrewTypesChanged(pair);
    }

    /**
     * Both geocoding sources stay off until clearPendingFlag runs 1500 ms later. The Handler is
     * built on the calling thread's Looper, so call this from the main thread. The method
     * reference is static, so the delayed task does not hold this activity. Nothing at all happens
     * when mapView is null.
     */
    private void disableGeocodingTemporarily() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            FeatureFlags.getInstance().setFlagE(true);
            FeatureFlags.getInstance().cancelReverse();

            new Handler().postDelayed(MainActivity::clearPendingFlag, 1500L);
        }

    }

    /**
     * True only when crewTypeId is positive and a raw crew type with that id is special transport.
     * The crew from getCrewById must also not be busy. The caller passes the crew's group id here.
     * The first matching type decides the result, and a busy crew returns false at once.
     */
    private boolean isSpecialCrewAvailable(int crewId, int crewTypeId) {
        boolean canBeSelected = false;
        if (crewTypeId > 0) {
            CrewInfo sameCrew = CrewRepository.getInstance().getCrewById(crewId);
            List<CrewType> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(true);
            if (!CollectionUtils.isEmpty(crewTypes)) {
                for (CrewType crewType : crewTypes) {
                    if (crewType == null || crewType.getCrewTypeId() != crewTypeId || !crewType.isJaldaTo()) {
                        continue;
                    }

                    //already taken
                    if (sameCrew != null && sameCrew.isBusy()) {
                        return false;
                    }
                    canBeSelected = true;
                    break;
                }
            }
        }
        return canBeSelected;
    }

    /**
     * Auto-select is switched off and pending position, route and search work cancelled before the
     * new position is applied. The cached destination is dropped, and focus returns to departure.
     */
    private void onLocationReceived2(Location location) {
        allowAutoSelect = false;
        cancelPositionSubscriptions();
        cancelRouteSubscription();
        FeatureFlags.getInstance().cancelSearch();
        FeatureFlags.getInstance().setFlagC(true);
        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.updateMapMarkers(location);
        }
        OrderFacade.getInstance().setCachedDestinationAddress(null);
        AppPreferences.getInstance().clearLocationFlags();
        GeoPosition position = new GeoPosition(location.getLatitude(), location.getLongitude());
        SavedAddressesProvider.getInstance().setSelectedFocus(RoutePointFocus.DEPARTURE);
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            // The update is scheduled before geocoding starts, and both run only when mapView
            // exists.
            scheduleTimedUpdate();
            updateFromGeoPosition(position);
        }
    }

    private void refreshBottomOffset() {
        if (mainMenuView != null) {
            getLastBottomOffset(mainMenuView);
        }
    }

    /**
     * Used as the retry callback from the route suggestion dialog. Creating state is reset and
     * submit unlocked before startOrderCreation.
     */
    private void startCreateOrder() {
        showProgress(true,
                getString(R.string.progress_dialog_create_order));
        OrderFacade.getInstance().resetCreatingState();
        OrderFacade.getInstance().setSubmitLocked(false);
        startOrderCreation();
    }

    /**
     * The active state is set before BundlesStatusActivity starts. The cleared flag is reset only
     * after it.
     */
    private void openOrderBundles() {
        OrderFacade.getInstance().setOrderBundleFlag(true);
        resetDepartureSelection();

        trackCreateOrderClick();
        JaldaToOrderManager.getInstance().setActiveState(true);
        BundlesStatusActivity.start3(this);
        JaldaToOrderManager.getInstance().setCleared(false);

        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
        }
    }

    private void setDepartureSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Emitted values must be MapGeoPosition arrays. Errors are only logged.
     */
    private void subscribeOrderSubject() {
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable disposable = OrderFacade.getInstance()
                .getOrderSubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> forwardMapPositions(this, positions),
                        error -> logger.log(error));
        disposables4.add(disposable);
    }

    /**
     * The vibration mark is stored even when no vibrator service exists. A visible pin is hidden
     * with animation and then refreshPinAndMap runs. A hidden pin shows time progress and reloads
     * from the order.
     */
    private void onPinLongPressDeparture() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        AppPreferences.getInstance().markVibrated();

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback(createLocationListener(), true);
        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hidePinAnimated(true, MainActivity.this::refreshPinAndMap);
            } else {
                pinView.showTimeProgress();
                pinView.refreshFromOrder();
            }
        }

        setGpsBlockEnabled(false);
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(true);
        }
    }

    /**
     * False for a missing client and for an uncreated user.
     */
    private boolean isClientRegistered() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    /**
     * The displayed state follows whether buses are selected. The delayed reset runs 500 ms later,
     * whether or not the menu exists.
     */
    private void resetMainMenu() {
        if (mainMenuView != null) {
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                mainMenuView.setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            }
            mainMenuView.refreshViews2();
        }

        if ((pinView != null) && !pinView.isHidden()) {
            pinView.hidePin(false);
        }
        scheduleDelayedReset(500L);

        loadTileProvider();
    }

    private void onMapPositionChanged2(MapGeoPosition position) {
        requestGeocodeAt(position);
    }

    /**
     * The crew dialog is dismissed first, whatever the error. An incorrect-attribute error that
     * carries route suggestions opens the suggestion dialog: accepting stores the route, and
     * retrying starts creation again from reset state. Without suggestions, the attribute dialog
     * allows cancel only when a draft exists and permits it. Every error is logged last.
     */
    private void onCreateOrderError(final Throwable throwable) {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
        boolean unauthorized = throwable instanceof AuthErrors.UnauthorizedException;
        if (unauthorized) {
            onHide();
        }
        if (throwable instanceof OrderForCreatingResponse.IncorrectAttrException) {
            OrderForCreatingResponse.IncorrectAttrException e = (OrderForCreatingResponse.IncorrectAttrException) throwable;
            if (e.getData() != null && e.getData().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(e.getData().getRouteInfo().getRouteSuggests())) {
                showRouteInfoDialog(e.getData(),
                        () -> applyIncorrectAttrRoute(e),
                        MainActivity.this::startCreateOrder,
                        null);
            } else {
                final OrderDraft draft = OrderFacade.getInstance().getOrderCache();
                showAttrErrorDialog(throwable.getMessage(), draft != null && draft.isCancelAllowed(), false, createOrderListener());
            }
        } else {
            if (unauthorized) {
                onHide();
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * The route name is null when no route is current.
     */
    private void showSelectBusDialog(final int busId) {
        if (busId > 0) {
            CrewInfo bus = CrewRepository.getInstance().findCrewById(busId);
            Route route = RouteManager.getInstance().getRoute();
            if (bus != null) {
                SelectBusDialog dialog = new SelectBusDialog();
                dialog.setCrewInfo(bus);
                dialog.setRouteName(route != null ? route.getName() : null);
                dialog.show(getSupportFragmentManager(), SELECT_BUS_DIALOG_TAG);
            }
        }
    }

    /**
     * Special orders always win. The pre-screen reset needs every listed condition, including no
     * pending reset from a new intent and a pending order payment. Anything else resets the pin to
     * departure.
     */
    private void routeToScreen() {
        if (CrewTypeRepository.getInstance().isSpecialOrderEnabled()) {
            setBusSelectedMode();
        } else if (!needResetOnNewIntent && !AppRatingManager.getInstance().isRatedOrDeclined()
                && !AppRatingManager.getInstance().shouldShowRating() && OrderFacade.getInstance().isOrderPaymentPending()
                && !AppRatingManager.getInstance().isRatedOrDeclined() && !CrewTypeRepository.getInstance().hasCrewTypeGroups()
                && !CrewTypeRepository.getInstance().isNonSpecialOrderOnly() && !JaldaToOrderManager.getInstance().isActive()) {
            resetToPreScreen();
        } else {
            resetPinToDeparture();
        }
    }

    private void subscribeVtmInfo() {
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable disposable = LocationProvider.getInstance()
                .getVtmInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> forwardVtmInfo(this, info),
                        error -> logger.log(error));
        disposables4.add(disposable);
    }

    public static MaybeSource dispatchCreateRouteSingle(RouteManager routeManager, List list) {
        return buildRouteObservable(routeManager, list);
    }

    public static MaybeSource dispatchCreateFlagSingle(Boolean flag) {
        return createFlagSingle(flag);
    }

    /**
     * Unlike the departure long press, this stores no vibration mark and hides the pin at once.
     */
    private void onDestinationPinTapped() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback(createDestinationLocationListener(), true);
        if ((pinView != null) && !pinView.isHidden()) {
            pinView.hidePin(true);
        }
        setGpsBlockEnabled(false);
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(true);
        }
    }

    /**
     * The timeout is turned from seconds into milliseconds: 30 s becomes 30000.
     */
    private boolean isAddressValidForOrder() {
        return TaxiCompanyRepository.getInstance().checkAddressForOrder(
                OrderFacade.getInstance().getDepartureAddress(),
                LocationProvider.getInstance().getLastPosition(),
                GpsSettings.getInstance().getAccuracy(),
                GpsSettings.getInstance().getTimeoutSeconds() * 1000);
    }

    /**
     * Clearing firstMoveDone makes the next map move count as the first again.
     */
    private void resetMoveState() {
        mainMenuView.expandDragAnimator();
        setBottomPanelVisible(true);
        firstMoveDone = false;
    }

    private static void ignoreList(List list) {
        //to ignore outcoming parameter
    }

    private List getNearbyAddresses(GeoPosition position, ArrayList lists3) {
        return filterByDistance(lists3, position);
    }

    /**
     * Only MapMarkerItem sessions select a stop. Other session types fail the cast and are logged
     * and ignored, as are null sessions and unknown stop ids.
     */
    private void onMapItemSelected(MapMarker animationSession) {
        if (animationSession != null) {
            try {
                MapMarkerItem markerItem = (MapMarkerItem) animationSession;
                Stop stop = RouteManager.getInstance().findStopById(markerItem.getId());
                if (stop != null) {
                    RouteManager.getInstance().selectStop(stop);
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException exc) {
                ErrorLogger.getInstance().log(exc);
            }
        }
    }

    /**
     * Zero or negative counts hide the overlay. mapOverlayView is not null-checked, so it must
     * already be set.
     */
    private void updateOverlayVisibility(final int suggestsCount) {
        if (suggestsCount > 0) {
            mapOverlayView.setVisibility(View.VISIBLE);
        } else {
            mapOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * showMapView runs from the callback built with a 1000 ms argument. Errors are logged.
     */
    private void scheduleTimedUpdate() {
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable d = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showMapView(), error -> logger.log(error));
        disposables4.add(d);
    }

    public static boolean dispatchShouldRetry(MainActivity activity, Throwable throwable) {
        return shouldRetry(activity, throwable);
    }

    public static void dispatchLoadError(MainActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    /**
     * draftRestored is set only when the menu exists. Branches are tried in this order:
     * requirements, pre-order, idle, payment, address, arrival. A payment-step draft is honoured
     * only with multiple clients; otherwise it falls through to the later checks. A requirements
     * step with no requirements opens nothing. The updated draft cache is cleared after any
     * branch.
     */
    private void applyDraftDisplay(final OrderDraft draft) {
        if (mainMenuView != null) {
            draftRestored = true;
            applyOrderDraft(draft);
            if (draft.isRequirementsStep()) {
                CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(draft.getCrewTypeId());
                List requirements = RequirementsManager.getInstance().getRequirements(crewType);
                if (requirements != null && !requirements.isEmpty()) {
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
                    }
                }
            } else if (draft.isPreOrderStep()) {
                boolean available = OrderFacade.getInstance().isPreOrderAvailable();
                if (available) {
                    if (mainMenuView != null) {
                        mainMenuView.setNeedToOpenPreOrderView(true);
                        mainMenuView.onRequestSelected(OrderStep.SELECTING_PRE_ORDER_TIME);
                    }
                } else {
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
                    }
                }
            } else if (draft.isIdleStep()) {
                if (mainMenuView != null) {
                    mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
                }
            } else if (draft.isPaymentStep() && ClientInfoRepository.getInstance().hasMultipleClients()) {
                if (mainMenuView != null) {
                    mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            } else if (draft.isAddressStep()) {
                if (mainMenuView != null) {
                    mainMenuView.showDepartureAddressSelection();
                }
            } else {
                if (draft.isArrivalStep()) {
                    if (OrderFacade.getInstance().isArrivalAllowed()) {
                        if (mainMenuView != null) {
                            mainMenuView.onArrivalFromSuggestedRequested();
                        }
                    }
                }
            }
            OrderFacade.getInstance().clearUpdatedOrderCache();
        }
    }

    private void onOrdersClick(View view) {
        refreshOrderScreen();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Only the first suggestion is used. When it has no coordinates, it takes them from position.
     * An empty list or a null first entry gives a coordinate-only address. The list itself must
     * not be null.
     */
    private static AddressBeforeCreating buildAddressBeforeCreating(final GeoPosition position,
                                                             final List addresses) {
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }

        AddressBeforeCreating addressBeforeCreating;
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }

        if (!addresses.isEmpty() && addresses.get(0) != null) {
            // The "map" source tag is what applyGeocodedAddress checks before overwriting
            // coordinates.
            addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) addresses.get(0), "map");
        } else {
            addressBeforeCreating = new AddressBeforeCreatingByCoordinate(
                    new MapGeoPosition(position.getLatitude(), position.getLongitude()));
        }

        addressBeforeCreating.setGeocodeStartTime(position.getGeocodeStartTime());
        // City is copied only from a suggestion. A coordinate-only address never gets one.
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            addressBeforeCreating.setCity(((SuggestedAddress) addresses.get(0)).getCity());
        }
        return addressBeforeCreating;
    }

    /**
     * Ignored for a null pair or while RouteManager is busy. A second value of -100 selects the
     * client's special transport type instead of a lookup by id. Order creation is reset only when
     * switching from a bus type to a non-bus type.
     */
    private void onCrewTypesChanged(Pair<Integer, Integer> crewTypePair) {
        if (crewTypePair != null && !RouteManager.getInstance().isBusy()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            CrewType originalCrewType = CrewTypeRepository.getInstance().getCrewTypeById(crewTypePair.first);
            CrewType currentCrewType;
            if (crewTypePair.second == CrewTypeUtils.JALDA_TO_TYPE_ID) {
                currentCrewType = CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
            } else {
                currentCrewType = CrewTypeRepository.getInstance().getCrewTypeById(crewTypePair.second);
            }

            if (originalCrewType != null && currentCrewType != null && originalCrewType.isBusType() && !currentCrewType.isBusType()) {
                OrderFacade.getInstance().resetOrderCreation();
                updatePinVisibility();
                if (mainMenuView != null) {
                    mainMenuView.refreshViews2();
                }
            }
        }
    }

    /**
     * Overlay and progress bar always share one visibility.
     */
    private void setOverlayVisibility(final boolean visible) {
        if (overlayView != null) {
            overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (loadProgress != null) {
            loadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The flag prevents a second unregister. An IllegalArgumentException from unregistering is
     * ignored, and the flag is cleared either way.
     */
    private void unregisterGpsReceiver() {
        if (gpsReceiver != null && gpsReceiverRegistered) {
            try {
                unregisterReceiver(gpsReceiver);
            } catch (IllegalArgumentException e) {
                //ignore
            }
            gpsReceiverRegistered = false;
        }
    }

    public static Publisher dispatchCrewsTimeout(MainActivity activity, Flowable flowable) {
        return activity.subscribeCrewsTimeout(flowable);
    }

    /**
     * An open-payment-methods request wins over a draft. Its push data and type are cleared before
     * the screen opens. A missing or cleared draft falls back to promo or referral codes.
     */
    private void onDraftUpdated() {
        OrderDraft draft = OrderFacade.getInstance().getOrderCache();
        if (shouldOpenPaymentMethods()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            onPaymentMethodsOpened();
        } else if (draft != null && !draft.isCleared()) {
            applyDraftDisplay(draft);
        } else {
            applyPromoOrReferralCode();
        }
    }

    /**
     * Needs the feature flag, an uncreated order and at least one entrance point.
     */
    private boolean hasEntrancePoints() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        return FeatureFlags.getInstance().isEntrancePointsSupported()
                && uncreatedOrder != null
                && !CollectionUtils.isEmpty(uncreatedOrder.getEntrancePoints());
    }

    /**
     * Inverted: enabled=true is passed on as false.
     */
    private void applyBottomPanelVisibility(boolean enabled) {
        updateMenuVisibility(!enabled);
    }

    private void showPaymentStep() {
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Only addresses obtained from "map" are moved to pos; others keep their coordinates.
     * getObtainedFrom must not be null, since equals is called on it. The same object is returned,
     * changed in place.
     */
    private AddressBeforeCreating applyGeocodedAddress(GeoPosition pos, AddressBeforeCreating address) {
        if (address.getObtainedFrom().equals("map")) {
            address.setLatitude(pos.getLatitude());
            address.setLongitude(pos.getLongitude());
        }
        OrderFacade.getInstance().setAddressCheckPending(false);
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        onLocationRequested();
        return address;
    }

	// ---------------------------------------------------------------------------
	// Subscription cancellation
	// ---------------------------------------------------------------------------

	private void cancelRouteSubscription() {
		// The field is set to null after dispose() is called, so repeated calls do nothing.
		if (this.addressSubscription != null) {
			this.addressSubscription.dispose();
			this.addressSubscription = null;
		}
	}

	/**
	 * Clears both the position and the second address subscription, each only if it is set.
	 */
	private void cancelPositionSubscriptions() {
		if (this.positionSubscription != null) {
			this.positionSubscription.dispose();
			this.positionSubscription = null;
		}
		if (this.addressSubscription2 != null) {
			this.addressSubscription2.dispose();
			this.addressSubscription2 = null;
		}
	}

	// ---------------------------------------------------------------------------
	// GPS state
	// ---------------------------------------------------------------------------

	private void refreshGpsState() {
		// The provider state is read on the calling thread and applied on the UI thread.
		boolean isEnabled = ((LocationManager) getSystemService(LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		runOnUiThread(() -> updateGpsState(isEnabled));
	}

	private void setGpsBlockEnabled(boolean isEnabled) {
		if (this.currentLocationButton != null) {
			this.currentLocationButton.setEnabled(isEnabled);
			this.currentLocationButton.setClickable(isEnabled);
			this.currentLocationButton.setFocusable(isEnabled);

			// When GPS is off the parent is dimmed to 0.4 alpha and takes the opposite enabled and
			// clickable state from the button.
			View parent = (View) this.currentLocationButton.getParent();
			if (parent != null) {
				parent.setAlpha(isEnabled ? 1.0f : 0.4f);
				parent.setEnabled(!isEnabled);
				parent.setClickable(!isEnabled);
				parent.setFocusable(!isEnabled);
			}
		}
		if (this.mainMenuView != null) {
			this.mainMenuView.setEnableGpsBlock(isEnabled);
		}
	}

	/**
	 * The current-location image is refreshed in both branches. Hiding the marker also clears its
	 * drawable.
	 */
	private void updateLocationIcons(boolean hideMarker) {
		if (!hideMarker) {
			this.centerMarker.setImageDrawable(getLocationArrowDrawable());
			this.currentLocationImage.setImageDrawable(getCurrentLocationDrawable());
			this.centerMarker.setVisibility(View.VISIBLE);
		} else {
			this.centerMarker.setImageDrawable(null);
			this.centerMarker.setVisibility(View.GONE);
			this.currentLocationImage.setImageDrawable(getCurrentLocationDrawable());
		}
	}

	// ---------------------------------------------------------------------------
	// Address refresh
	// ---------------------------------------------------------------------------

	private void refreshAddresses(List list) {
		applyEntrancePoints(list);
		if (this.mapView != null) {
			this.mapView.refreshIfReady();
		}
		// The pin is refreshed only while it is visible.
		if (this.pinView != null && this.pinView.isPinVisible()) {
			this.pinView.refreshFromOrder();
		}
	}

	/**
	 * The city changes only when one matches the address. The order state is reset before the new
	 * departure is cached and the destination is cleared.
	 */
	private void applyAddress(AddressBeforeCreating address) {
		CityInfo city = AppPreferences.getInstance().findCityForAddress(address, true);
		if (city != null) {
			setCityInfo(city);
		}

		OrderFacade.getInstance().resetOrderState();
		OrderFacade.getInstance().setCachedDestinationAddress(null);
		OrderFacade.getInstance().setCachedDepartureAddress(address);

		FeatureFlags.getInstance().setSearchLoading(false);
		onLoadFinished();
		refreshAddressViews();

		if (this.mainMenuView != null) {
			this.mainMenuView.refreshViews();
		}

		if (this.mapView != null) {
			this.mapView.refreshIfReady();
		}

		// Auto-selection is re-enabled before crews are reloaded, so the new departure can select
		// a crew again.
		this.allowAutoSelect = true;
		refreshCrewAvailability();
		subscribeToCrews();
	}

	// ---------------------------------------------------------------------------
	// Entrance points / pending addresses
	// ---------------------------------------------------------------------------

	private void applyEntrancePoints(List list) {
		// There are three paths, and each ends by storing the list, marking addresses as loaded
		// and refreshing the map. First, when pending addresses exist, the active flags are copied
		// from them. Second, when the departure check does not apply, only the nearest-point
		// fallback runs. Otherwise, active points are chosen by the radius around the departure.
		List pendingAddresses = OrderFacade.getInstance().getPendingAddresses();
		AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
		EntrancePoint activePoint = null;

		if (!CollectionUtils.isEmpty(pendingAddresses)) {
			if (!CollectionUtils.isEmpty(list)) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					EntrancePoint point = (EntrancePoint) iterator.next();
					if (point != null) {
						EntrancePoint pendingPoint = findActivePoint(point);
						// Every point's flag is overwritten, so a point with no active pending
						// match becomes inactive.
						point.setActive(pendingPoint != null && pendingPoint.isActive());
					}
				}
			}

			if (!CollectionUtils.isEmpty(list)) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					EntrancePoint point = (EntrancePoint) iterator.next();
					// Only the first active point names the departure address, and that address is
					// then marked as a favorite.
					if (point != null && point.isActive()) {
						activePoint = point;
						break;
					}
				}
				if (activePoint != null) {
					if (departureAddress != null && !TextUtils.isEmpty(activePoint.getName())) {
						departureAddress.setName(activePoint.getName());
						departureAddress.setFavorite(true);
					}
					OrderFacade.getInstance().setDepartureAddress(departureAddress);
				}
			}

			// When no point is active, the point nearest the departure is marked instead. The list
			// returned by markActivePoint replaces the original and is the one stored.
			if (findActiveInList(list) == null) {
				EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
				if (nearest != null) {
					list = markActivePoint(list, nearest);
				}
			}

			OrderFacade.getInstance().setPendingAddresses(list);
			OrderFacade.getInstance().setAddressesLoaded(true);
			this.mapView.refreshIfReady();
			return;
		}

		if (this.mapView == null
				|| this.mapView.getAddressSelectionType() != RoutePointFocus.DEPARTURE
				|| !FeatureFlags.getInstance().needsAddressCheck()
				|| CollectionUtils.isEmpty(list)) {
			if (findActiveInList(list) == null) {
				EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
				if (nearest != null) {
					list = markActivePoint(list, nearest);
				}
			}
			OrderFacade.getInstance().setPendingAddresses(list);
			OrderFacade.getInstance().setAddressesLoaded(true);
			this.mapView.refreshIfReady();
			return;
		}

		// Each point inside the radius becomes active and gives its name to the departure address,
		// so the last named in-range point wins. In this path the departure is marked as not a
		// favorite.
		if (departureAddress != null && departureAddress.withCoordinates()) {
			for (EntrancePoint point : (List<EntrancePoint>) list) {
				if (point != null) {
					boolean isInRange = GeoUtils.isWithinRadius(
							departureAddress.getLatitude(), departureAddress.getLongitude(),
							point.getLatitude(), point.getLongitude());
					if (isInRange) {
						point.setActive(true);
						if (!TextUtils.isEmpty(point.getName())) {
							departureAddress.setName(point.getName());
						}
						departureAddress.setFavorite(false);
					} else {
						point.setActive(false);
					}
				}
			}
		}

		activePoint = findActiveInList(list);
		if (activePoint == null) {
			EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
			if (nearest != null) {
				activePoint = nearest;
				list = markActivePoint(list, nearest);
			}
		}

		// The departure moves to the active point's coordinates only when that point has
		// coordinates of its own.
		if (activePoint != null && departureAddress != null && activePoint.withCoordinates()) {
			departureAddress.setLatitude(activePoint.getLatitude());
			departureAddress.setLongitude(activePoint.getLongitude());
		}

		OrderFacade.getInstance().setDepartureAddress(departureAddress);
		OrderFacade.getInstance().setPendingAddresses(list);
		OrderFacade.getInstance().setAddressesLoaded(true);
		this.mapView.refreshIfReady();
	}

	// ---------------------------------------------------------------------------
	// Main screen
	// ---------------------------------------------------------------------------

	private void updateMainScreen() {
		// With a stale location all panels are hidden. Otherwise the screen shows PRE_SCREEN for
		// an initialized order and NOTHING_SELECTED for one that is not.
		if (isLocationFresh()) {
			if (this.mapView != null) {
				if (OrderFacade.getInstance().isOrderInitialized()) {
					this.mainMenuView.setDisplayingType(FavoriteScreenState.PRE_SCREEN);
				} else {
					this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
				}
				this.mapView.refreshIfReady();
			}
		} else {
			hideAllPanels();
		}
	}

	// ---------------------------------------------------------------------------
	// Geocoding from map position
	// ---------------------------------------------------------------------------

	private void requestGeocodeAt(MapGeoPosition position) {
		if (this.mapView == null) return;

		// The flag is set before the delayed chain is built, so it is already in place when
		// setDepartureFromMap runs.
		this.mapView.setCanGeocodeFromCurrentPosition(true);

		TimeUnit unit = TimeUnit.MILLISECONDS;
		// Waits 300 ms and runs setDepartureFromMap, then waits another 300 ms before
		// updateAddressFromMap runs on completion. Errors go to ErrorLogger.
		Completable completable = Completable.timer(300L, unit)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnComplete(() -> setDepartureFromMap(position))
				.delay(300L, unit)
				.observeOn(AndroidSchedulers.mainThread());
		Action onComplete = () -> updateAddressFromMap(position);
		ErrorLogger logger = ErrorLogger.getInstance();
		Disposable disposable = completable.subscribe(onComplete, error -> logger.log(error));

		// The subscription is kept in the shared disposables field instead of a single field, so
		// repeated calls each add their own entry.
		this.disposables.add(disposable);
	}

	// ---------------------------------------------------------------------------
	// Road events
	// ---------------------------------------------------------------------------

	private void showRoadEvent(MapMarker session) {
		// A missing session or a road event id of -1 shows nothing.
		if (session == null || session.getRoadEventId() == -1L) return;

		List roadEvents = DebugSettings.getInstance().getRoadEvents();
		if (!roadEvents.isEmpty()) {
			// The loop does not stop at the first match, so every event with a matching id opens
			// its own dialog.
			for (RoadEvent event : (List<RoadEvent>) roadEvents) {
				if (event != null && event.getId() == session.getRoadEventId()) {
					RoadEventDialog dialog = new RoadEventDialog();
					dialog.setRoadEvent(event);
					dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Bottom panel
	// ---------------------------------------------------------------------------

	private void onManualPinMode(View view) {
		setBottomPanelVisible(false);
		// The panel stays locked until onPinConfirm clears the flag.
		this.isBottomPanelLocked = true;
	}

	private void onOrderButtonClicked(View view) {
		if (isPinEditable()) {
			showOrderScreen();
		} else if (isPinEditable() && this.mainMenuView != null) {
			refreshOrderScreen();
		}
	}

	// ---------------------------------------------------------------------------
	// Crews
	// ---------------------------------------------------------------------------

	private List filterByDistance(List crews, GeoPosition position) {
		// With no usable position, or a null or empty list, the same list instance is returned,
		// not a filtered copy.
		if (position == null || !position.withCoordinates() || crews == null || crews.isEmpty()) {
			return crews;
		}

		double distanceM = FeatureFlags.getInstance().getMinDistance();
		List<SuggestedAddress> filtered = new ArrayList<>();

		for (SuggestedAddress crew : (List<SuggestedAddress>) crews) {
			if (crew != null) {
				if (crew.withCoordinates()) {
					double dist = GeoUtils.calculateDistance(
							position.getLatitude(), position.getLongitude(),
							crew.getLatitude(), crew.getLongitude());
					// The calculateDistance result is multiplied by 1000 before it is compared
					// with getMinDistance(). For example, 0.35 becomes 350, so the crew is kept
					// only if the minimum distance is at least 350. Crews without coordinates are
					// always kept and null entries are dropped.
					if (dist * 1000.0 <= distanceM) {
						filtered.add(crew);
					}
				} else {
					filtered.add(crew);
				}
			}
		}

		return filtered;
	}

	/**
	 * With no selected type, all crews pass through. Matching compares the group id with the
	 * unboxed type id.
	 */
	private List filterCrewsBySelectedType(List crews) {
		CrewType selectedType = getSelectedCrewType();
		if (crews == null || crews.isEmpty() || selectedType == null) {
			return crews;
		}

		List<CrewInfo> filtered = new ArrayList<>();
		for (CrewInfo crew : (List<CrewInfo>) crews) {
			// Unboxing getCrewTypeId() requires the selected type to carry a non-null id.
			if (crew != null && crew.getCrewGroupId() == selectedType.getCrewTypeId().intValue()) {
				filtered.add(crew);
			}
		}
		return filtered;
	}

	private void scheduleDelayedUpdate() {
		// Any earlier callback is cancelled first, so only one tick is pending. The no-argument
		// Handler uses the calling thread's looper.
		cancelPendingCallback();
		this.callbackHandler = new Handler();
		this.callbackRunnable = this::onBecomeDriverTick;
		this.callbackHandler.postDelayed(this.callbackRunnable, 2000L);
	}

	private boolean hasDestinationText() {
		return !TextUtils.isEmpty(ClientInfoRepository.getInstance().getDestinationText());
	}

	// ---------------------------------------------------------------------------
	// Geocode subscription
	// ---------------------------------------------------------------------------

	private void cancelGeocodeSubscription() {
		if (this.addressDisposable != null) {
			this.addressDisposable.dispose();
			this.addressDisposable = null;
		}
	}

	// ---------------------------------------------------------------------------
	// Pin
	// ---------------------------------------------------------------------------

	private void onPinConfirm(View view) {
		setBottomPanelVisible(false);
		if (OrderFacade.getInstance().isDeliveryFlow()) {
			showDeliveryPanel();
		} else {
			showDefaultPanel();
		}
		// The lock is released only after the matching panel has been shown.
		this.isBottomPanelLocked = false;
	}

	private void resetPin() {
		this.pinView.setGeocodeInProgress(false);
		this.pinView.refreshFromOrder();
		this.pinView.resetTimeAndRefresh();
		this.geocodeHandler = null;
		this.hideRunnable = null;
		this.pinView.refreshFromOrder();
	}

	// ---------------------------------------------------------------------------
	// Guides
	// ---------------------------------------------------------------------------

	private void showGuidesIfNeeded() {
		if (!GuidesState.getInstance().isEnabled()) return;
		if (!GuidesState.getInstance().shouldShow()) return;

		// The lock is on the class, so this block runs for only one instance at a time.
		synchronized (MainActivity.class) {
			if (this.mapView != null) {
				this.mapView.cancelAddressSubscription();
			}
			GuidesActivity.start(this, true, false);
			Analytics.getInstance().logTripEnd();
		}
	}

	// ---------------------------------------------------------------------------
	// Refresh order screen
	// ---------------------------------------------------------------------------

	private void refreshOrderScreen() {
		if (this.mapView != null) {
			OrderFacade.getInstance().clearOrderSelection();
			this.mapView.allowPositionUpdate();
			this.mapView.setCanGeocodeFromMapPosition(false);
			this.mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
			this.mapView.setStopEditedNow(false);

			refreshCrewTypesSwitch();

			int addressCount = OrderFacade.getInstance().getUncreatedOrder().getAddressesCount();
			boolean isCreationPending = OrderFacade.getInstance().isOrderCreationPending();
			boolean isCostPending = OrderFacade.getInstance().isCostPending();
			boolean isLoadingSTO = JaldaToOrderManager.getInstance().isActive();

			// A spinner is used instead of a price only while the cost is pending, no special
			// transport order is active, and there is at least one address or creation is pending.
			// For example, a pending cost with zero addresses and no creation shows no spinner.
			this.mainMenuView.setIndeterminateCostState(
					isCostPending && !isLoadingSTO && (addressCount >= 1 || isCreationPending)
			);

			this.mainMenuView.refreshAllPanels();
		}

		if (this.mainMenuView != null
				&& this.mainMenuView.isSelectingAddressStep()) {
			boolean isPinHidden = this.pinView.isHidden();
			if (!isPinHidden) {
				this.pinView.hidePinAnimated(true, this::onPinHidden);
			} else {
				this.mainMenuView.updateMainContainerVisibility();
			}
		}

		if (this.pinView != null) {
			if (!isTimeDisplayed()) {
				this.pinView.setPoint(4);
			} else {
				this.pinView.setNeedToShowTimeInPin(true);
			}
			this.pinView.refreshFromOrder();
		}

		restartPinTimer();
		PinViewAnimations.setVisibleAnimated(this.confirmButton, false, null);

		boolean isEditable = OrderFacade.getInstance().isOrderEditable();
		if (!isEditable) {
			PinViewAnimations.setVisibleAnimated(this.pinView, false, null);
		}

		// An editable order animates the panel in. Otherwise the margin is still applied and the
		// panel is made INVISIBLE, which keeps its layout space, unlike GONE.
		if (OrderFacade.getInstance().isOrderEditable()) {
			PinViewAnimations.setVisibleAnimated(this.bottomPanel2, true, this::animateBottomPanel);
		} else {
			PinViewAnimations.setBottomMargin(this.bottomPanel2, getCrewTypeOffset());
			this.bottomPanel2.setVisibility(View.INVISIBLE);
		}

		updateAvailableCrewsButtonMargin(getCrewTypeOffset());
		refreshMainContainer();
		FeatureFlags.getInstance().setMapTouched(false);

		if (isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isActive()) {
			PinViewAnimations.setVisibleAnimated(this.additionalView, true, null);
		}

		if (this.currentCity != null) {
			// The city refresh runs 1000 ms later, and only when a city is known.
			scheduleCityCheck(1000L);
		}

		if (this.backToPreScreenLayout != null
				&& OrderFacade.getInstance().isOrderInitialized()) {
			// The back-to-pre-screen button is hidden in business mode, during special transport
			// and for the roaming group.
			boolean hideBackButton = CrewTypeRepository.getInstance().isBusinessMode()
					|| JaldaToOrderManager.getInstance().isActive()
					|| CrewTypeRepository.getInstance().isRoamingGroup();

			PinViewAnimations.setVisibleAnimated(
					this.backToPreScreenLayout, !hideBackButton, this::hideCrewPanel
			);
		}
	}

	// ---------------------------------------------------------------------------
	// Pin / visibility
	// ---------------------------------------------------------------------------

	private void showPinIfHidden() {
		if (this.pinView != null
				&& this.pinView.isHidden()
				&& (isPinEditable() || isJaldaToShown())) {
			refreshMainContainer();
			this.pinView.refreshFromOrder();
			// resetPin runs once the show animation has finished.
			this.pinView.showPinAnimated(this::resetPin);
		}
	}

	// ---------------------------------------------------------------------------
	// Route / bonuses panel
	// ---------------------------------------------------------------------------

	private void refreshRouteAndBonuses() {
		refreshCrewAvailability();

		// autoModeDisabled is cleared before the switch is refreshed. If the switch is shown again
		// it sets the flag back to true.
		if (!RouteManager.getInstance().hasRoute()) {
			this.autoModeDisabled = false;
			updateCrewTypesSwitch();
		}

		updateCrewTypesSwitch();
		updateBonusesPanel();
	}

	// ---------------------------------------------------------------------------
	// Reset state / navigation
	// ---------------------------------------------------------------------------

	private void resetState() {
		if (this.mainMenuView != null) {
			this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
		}
		if (this.mapView != null) {
			RoutePointFocus focus = RoutePointFocus.DEPARTURE;
			this.mapView.setAddressTypeToSelectByMoving(focus);
			this.mapView.moveToOrderAddress(focus);
		}
		if (this.pinView != null) {
			this.pinView.setPoint(0);
		}
	}

	// ---------------------------------------------------------------------------
	// Bonuses panel
	// ---------------------------------------------------------------------------

	private void updateBonusesPanel() {
		if (this.bonusesLayout == null) return;

		ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();

		if (!isBonusAvailable2()) {
			PinViewAnimations.setVisibleAnimated(this.bonusesLayout, false, null);
			return;
		}

		PinViewAnimations.setVisibleAnimated(this.bonusesLayout, true, null);

		View clickableLayer = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_clickable);
		TaxophoneSwitchView checkboxSwitch = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.taxophone_checkbox_switch);
		View backgroundView = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_back);
		// Without client info the formatted amount falls back to 0.0.
		double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;

		TextView titleView = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_title);

		// setFirstBaselineToTopHeight exists only from API 28 (P).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			titleView.setFirstBaselineToTopHeight(0);
		}

		clickableLayer.setOnClickListener(this::openBonusSelection);

		PaymentManager paymentManager = PaymentManager.getInstance();

		// Bonuses cannot be toggled when the remaining limit exceeds the balance or there is no balance
		boolean isSwitchLocked = clientInfo != null && clientInfo.useBonusLeft()
				&& clientInfo.getBonusLeft() > clientInfo.getBonusValue()
				|| clientInfo != null && clientInfo.getBonusValue() <= 0.0;

		// && binds tighter than ||. The switch is locked when useBonusLeft is set and bonusLeft
		// exceeds bonusValue (for example, 150 against 100), or when bonusValue is 0 or less. Both
		// clauses require clientInfo, so it is non-null inside this branch.
		if (isSwitchLocked) {
			checkboxSwitch.setEnabled(false);
			checkboxSwitch.setClickable(false);
			backgroundView.setEnabled(false);
			backgroundView.setClickable(false);
			updateBonusIcon(false);
			// The listener is removed so a locked switch cannot reach onBonusSwitchChanged.
			checkboxSwitch.setOnCheckedChangeListener(null);

			if (clientInfo.isTaxophoneCanViewBalance()) {
				String text = String.format(paymentManager.getCashbackBonus(), bonusValue);
				titleView.setText(text);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(null);
				titleView.setVisibility(View.GONE);
			}

			updateBonusesConstraints(true);
		} else {

			checkboxSwitch.setEnabled(true);
			checkboxSwitch.setClickable(true);
			backgroundView.setEnabled(true);
			backgroundView.setClickable(true);
			updateBonusIcon(true);

			if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
				String text = String.format(paymentManager.getCashbackBonus(), bonusValue);
				titleView.setText(text);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(null);
				titleView.setVisibility(View.GONE);
			}

			boolean isBonusPayment = hasBonusPayment();

			checkboxSwitch.setChecked(isBonusPayment);
			checkboxSwitch.setOnCheckedChangeListener((isChecked) ->
					onBonusSwitchChanged(paymentManager, isChecked));

			updateBonusesConstraints(false);
		}
	}

	// ---------------------------------------------------------------------------
	// Crew types switch
	// ---------------------------------------------------------------------------

	private void updateCrewTypesSwitch() {
		// Without a phone the switch stays hidden and autoModeDisabled is left untouched.
		if (!AuthManager.getInstance().hasPhone()) {
			this.crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		CrewTypeRepository repository = CrewTypeRepository.getInstance();
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();

		// Special types count only when the bundles history can be shown.
		int specTypeCount = repository.hasSpecialTypes() ? 1 : 0;
		if (specTypeCount == 1 && !canShowBundlesHistory()) {
			specTypeCount = 0;
		}

		boolean hasBusTypes = clientInfo != null && clientInfo.isUseRouteTransport();
		boolean hasUsualTypes = hasSelectableCrewTypes();

		// When there are neither special nor usual types, usual is forced on so that route
		// transport alone still makes two choices.
		if (specTypeCount == 0 && !hasUsualTypes) {
			hasUsualTypes = true;
		}

		int totalTypes = specTypeCount + (hasBusTypes ? 1 : 0) + (hasUsualTypes ? 1 : 0);

		// The switch appears only with at least two categories. For example, special plus usual
		// gives 2 and is shown, while usual alone gives 1 and is hidden.
		if (totalTypes < 2) {
			this.crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		this.crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
		this.crewTypesSwitch.setShowSpec(specTypeCount != 0);
		this.crewTypesSwitch.setShowBus(hasBusTypes);
		this.crewTypesSwitch.setShowUsual(hasUsualTypes);
		this.crewTypesSwitch.setVisibility(View.VISIBLE);
		this.crewTypesSwitch.refreshViews();
		// Showing the switch turns automatic crew-type mode off. refreshRouteAndBonuses turns it
		// back on when there is no route.
		this.autoModeDisabled = true;
	}

	// ---------------------------------------------------------------------------
	// Crew filtering
	// ---------------------------------------------------------------------------

	private List filterCrewsByType(List crews) {
		ListCrewTypes listCrewTypes = CrewTypeRepository.getInstance().getListCrewTypes();
		List crewTypes = listCrewTypes != null ? listCrewTypes.getCrewTypes() : null;

		// With no crews or no known crew types, the input is returned unchanged.
		if (CollectionUtils.isEmpty(crews) || CollectionUtils.isEmpty(crewTypes)) {
			return crews;
		}

		List<CrewInfo> filtered = new ArrayList<>();
		boolean isSpecialOrder = isBonusAvailable();

		for (CrewInfo crew : (List<CrewInfo>) crews) {
			if (crew == null) continue;

			// When isBonusAvailable() is true, only crews whose group maps to a special transport
			// type are kept. Otherwise only normal types are kept. Crews with an unknown group are
			// dropped in both cases.
			if (isSpecialOrder) {
				CrewType crewType = JaldaToTypes.findTypeByGroupId(crew.getCrewGroupId());
				if (crewType != null && crewType.isJaldaTo()) {
					filtered.add(crew);
				}
			} else {
				CrewType crewType = CrewTypeRepository.getInstance().findCrewType(crew.getCrewGroupId());
				if (crewType != null && crewType.isNormalType()) {
					filtered.add(crew);
				}
			}
		}

		return filtered;
	}

	/**
	 * Clears the cached destination and the search loading flag, then logs the error.
	 */
	private static void resetAndLogError(Throwable e) {
		OrderFacade.getInstance().setCachedDestinationAddress(null);
		FeatureFlags.getInstance().setSearchLoading(false);
		ErrorLogger.getInstance().log(e);
		FeatureFlags.getInstance().setSearchLoading(false);
	}

    /**
     * The public static methods here forward their arguments unchanged to the matching private or
     * static members.
     */
    public static SingleSource createOrderRequestFor(JaldaToOrderManager orderManager,
            CreateOrderBundleResponse response) {
        return createOrderRequest(orderManager, response);
    }

    /**
     * Finish preparation runs before result code 1 is set and the activity closes.
     */
    private void finishWithResult() {
        prepareToFinish();
        setResult(1);
        finish();
    }

    private boolean isCrewSelectAllowed() {
        return PushMessageHandler.getInstance().isAllowed();
    }

    private void onCrewListUpdated(List list) {
        refreshOrderChecks();
    }

    private void setCrewSelectionMode(boolean isEditMode) {
        if (isEditMode) {
            this.resetDepartureSelection();
            // When Google Pay is usable, payment is requested and ordering stays disabled. A check
            // is scheduled only if a state other than nothing-selected is shown.
            if (this.canUseGooglePay()) {
                this.requestPayment();
                if (this.mainMenuView != null) {
                    this.mainMenuView.setOrderButtonEnabled(false);
                    if (this.mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED) {
                        this.scheduleCheck();
                    }
                }
            } else {
                OrderFacade.getInstance().setOrderEditable(true);
                OrderFacade.getInstance().setSpecialFlow(false);
                // Existing dialogs are removed before crew selection opens.
                removeAllDialogs();
                openCrewSelection();
            }
            if (this.mapView != null)
                this.mapView.setMyLocationEnabled(true);
        } else {
            BaseDialogFragment.dismiss(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            this.mainMenuView.setOrderButtonEnabled(true);
        }
    }

    private void centerMapOnCity(boolean fallbackToLastPosition) {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        if (city != null && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
            setMapPosition(new MapGeoPosition(city.getCityCircle().getLatitude(),
                    city.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition lastPosition = AppPreferences.getInstance().getLastPosition();
        if (lastPosition != null) {
            setMapPosition(lastPosition);
        }
    }

    private void updateDeparturePosition(Location pos) {
        if (!OrderFacade.getInstance().hasActiveOrder()) {
            return;
        }

        if (this.mapView == null || this.mainMenuView == null) {
            return;
        }

        // Outside multi-order mode, only the departure, nothing-selected and pre-screen states may
        // move the departure. In any other state the selected saved address is cleared and nothing
        // is scheduled.
        if (!OrderFacade.getInstance().isMultiOrderFlag()
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.PRE_SCREEN) {
            SavedAddressesProvider.getInstance().setSelectedAddress(null);
            return;
        }

        AddressBeforeCreating departure = OrderFacade.getInstance()
                .getUncreatedOrder()
                .getDepartureAddress();

        MapGeoPosition toSet = null;

        boolean isLocation = false;

        // A stored departure wins only while the location is fresh. Otherwise the device position
        // is used only when no route is active, and the saved last position is reset.
        if (departure != null && this.isLocationFresh()) {
            toSet = new MapGeoPosition(departure);
        } else if (pos != null && !this.hasActiveRoute()) {
            toSet = new MapGeoPosition(pos);
            AppPreferences.getInstance().resetPosition();

            isLocation = true;
        }

        // Lambdas may capture only effectively final locals, so the values chosen above are copied
        // here. finalToSet may still be null when neither branch picked a position.
        final AddressBeforeCreating finalDeparture = departure;
        final MapGeoPosition finalToSet = toSet;

        final boolean isLocationFinal = isLocation;

        TimeUnit unit = TimeUnit.MILLISECONDS;
        Completable positionTask = Completable.timer(300L, unit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> onDepartureAddressReady(finalDeparture))
                .delay(300L, unit)
                .observeOn(AndroidSchedulers.mainThread());
        Action onResolved = () -> updateMapPosition(finalToSet, isLocationFinal, pos);
        Disposable positionSubscription = positionTask.subscribe(onResolved,
                err -> ErrorLogger.getInstance().logError(err));

        disposables4.add(positionSubscription);
    }

    private void updateOrdersCounter() {
        if (this.isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
            List list = filterCrewsByType(CrewRepository.getInstance().getCrews());

            if (list != null) {
                addressText.setVisibility(View.VISIBLE);

                // With a single hidden crew the group-filtered count is shown. The padding below
                // is still chosen from the unfiltered list size.
                if (hasSingleHiddenCrew()) {
                    List listCrew = filterCrewsByGroup(list);
                    addressText.setText(String.valueOf(listCrew.size()));
                } else {
                    addressText.setText(String.valueOf(list.size()));
                }

                // One-digit counts get smallest_margin padding and counts from 10 up get
                // micro_margin. For example, 9 crews use smallest_margin and 10 use micro_margin.
                if (list.size() < 10) {
                    int paddingHorizontal = (int) this.getResources().getDimension(R.dimen.smallest_margin);
                    addressText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                } else {
                    int paddingHorizontal = (int) this.getResources().getDimension(R.dimen.micro_margin);
                    addressText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                }
            } else {
                // A missing crew list, like a disallowed pre-screen, shows "0" and hides the
                // counter.
                addressText.setText("0");
                this.addressText.setVisibility(View.GONE);
            }
        } else {
            addressText.setText("0");
            this.addressText.setVisibility(View.GONE);
        }
    }

    public static Publisher retryDelayedErrors(MainActivity activity, Flowable stream) {
        return activity.withDelayedErrorHandling(stream);
    }

    public static Publisher retryWithTimeout(MainActivity activity, Flowable stream) {
        return activity.withTimeout(stream);
    }

    public static SingleSource deviceInfoSource(DeviceInfo info) {
        return sendDeviceInfo(info);
    }

    private static boolean isRetryableError(MainActivity activity, Throwable throwable) {
        return activity.isRetryable(throwable);
    }

    private static CompletableSource requestCostRecalculation(PreliminaryCostProvider costProvider, List list) {
        return costProvider.recalculate(true).ignoreElements();
    }

    private static boolean isRecoverableError(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void detectCityFromAddress(boolean isAddressChanged) {
        FavoriteScreenState displayingType = this.mainMenuView != null ? this.mainMenuView.getDisplayingType() : FavoriteScreenState.NOTHING_SELECTED;
        // The order is refreshed before the departure address is read, so the address reflects the
        // current order.
        OrderFacade.getInstance().refreshOrder();
        CityInfo oldCity = LocationProvider.getInstance().getCurrentCity();
        AddressBeforeCreating startAddress = OrderFacade.getInstance().getDepartureAddress();
        // The city is re-resolved only for a non-empty departure and never while picking an
        // arrival from suggestions.
        if (startAddress != null && !startAddress.isEmptyAddress() && displayingType != FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED) {
            CityInfo newCity = AppPreferences.getInstance().resolveCity(startAddress, true);
            if (newCity != null) {
                this.onCityChanged(newCity);
            }

            if (mapView != null) {
                // oldCity was read before onCityChanged ran, so this compares the pre-change city
                // with the new one. My-location is enabled only when both are known and their geo
                // object ids differ.
                boolean needSetLocationEnabled = newCity != null && oldCity != null && newCity.getGeoObjectId() != oldCity.getGeoObjectId();
                mapView.setMyLocationEnabled(needSetLocationEnabled);
                mapView.allowPositionUpdate();
                mapView.refreshIfReady();
            }
        }
    }

    private void updateAddressTypeToSelect() {
        // Departure is targeted only in the nothing-selected and pre-screen states. Every other
        // state, including a null menu, targets arrival.
        if (mainMenuView != null &&
                (mainMenuView.getDisplayingType() == FavoriteScreenState.NOTHING_SELECTED
                        || mainMenuView.getDisplayingType() == FavoriteScreenState.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            }
        }
    }

    private void animateBottomMargin(int targetMargin) {
        int duration = 100;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.bottomPanel2.getLayoutParams();

        if (layoutParams != null) {
            ViewLayoutUtils.AnimatedProperty property = ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM;
            PropertyAnimator animator = ViewLayoutUtils.createAnimation(this.bottomPanel2,
                    property,
                    layoutParams.bottomMargin,
                    targetMargin,
                    duration);

            // The back-to-pre-screen layout is animated to the same margin only while crew
            // selection is visible and the order flow is allowed. Both animations start from each
            // view's current bottom margin and run 100 ms.
            if (this.isCrewSelectionVisible() && OrderFacade.getInstance().isOrderFlowAllowed()) {
                ViewGroup.MarginLayoutParams layoutParamsV2 = (ViewGroup.MarginLayoutParams) this.backToPreScreenLayout.getLayoutParams();
                ViewLayoutUtils.createAnimation(this.backToPreScreenLayout,
                        property,
                        layoutParamsV2.bottomMargin,
                        targetMargin,
                        duration).start2();
            }

            animator.start2();
        }
    }

    /**
     * These drawables are rebuilt lazily by their getters on the next access. The static caches of
     * the other views are cleared too.
     */
    private void clearDrawableCache() {
        this.bonusIconActive = null;
        this.bonusIconInactive = null;
        this.cityIconDrawable = null;
        this.markerDrawable = null;
        this.bonusIconDrawable = null;
        this.bonusHeaderDrawable = null;

        OrdersHistoryAddressView.resetDrawables();
        ThemeHelper.clearCache();
        CrewInfoView.clearBitmapData();
    }

    /**
     * The back arrow is cached in markerDrawable and released by clearDrawableCache.
     */
    private Drawable getBackArrowDrawable() {
        if (this.markerDrawable == null) {
            this.markerDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_arrow_back, R.color.accent);
        }
        return this.markerDrawable;
    }

    /**
     * Both cities null counts as different, but a null current city with a non-null argument
     * counts as the same. Otherwise the names are compared trimmed and case-insensitively, and a
     * null name on either side gives false. The city must be non-null whenever a current city is
     * set.
     */
    private boolean isSameCity(CityInfo city) {
        CityInfo current = LocationProvider.getInstance().getCurrentCity();
        if (current == null && city == null) {
            return false;
        }

        if (current == null && city != null) {
            return true;
        }

        return current.getName() != null && city.getName() != null && current.getName().trim()
                .equalsIgnoreCase(city.getName().trim());
    }

    /**
     * The retry wrappers all pass 3000 ms with their own predicate. Keep the values aligned.
     */
    private Publisher withDelayedErrorHandling(Flowable stream) {
        return stream
                .filter(err -> canRetryAfterError(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onPaymentOptionsClicked() {
        // The options are toggled before the stored ref code is applied.
        togglePaymentOptions();
        applyStoredRefCode();
    }

    private Publisher withTimeoutHandling(Flowable stream) {
        return stream
                .filter(err -> isRecoverableError(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void togglePaymentOptions() {
        if (isResumed) {
            if (this.mainMenuView != null) {
                // This is a toggle. It closes the options if they are showing and opens that step
                // otherwise.
                if (this.mainMenuView.getDisplayingType() == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS) {
                    this.mainMenuView.closePaymentOptions();
                } else {
                    this.mainMenuView.showStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            // While paused, the toggle is deferred. Only the latest deferred action is kept, so an
            // earlier one is overwritten.
            pendingAction = this::togglePaymentOptions;
        }
    }

    private void ensureDisplayingType() {
        // The default state is applied only when none is set and crew selection is not allowed.
        if (this.mainMenuView != null && this.mainMenuView.getDisplayingType() == null && !isCrewSelectAllowed()) {
            this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }
    }

    private void updateBottomPanelVisibility() {
        if (this.bottomPanel2 != null) {
            boolean isBottomVisible = this.isPinEditable()
                    || this.isJaldaToShown()
                    || OrderFacade.getInstance().hasActiveOrder();

            // When hidden in order mode, INVISIBLE keeps the panel's layout space. Outside order
            // mode, GONE releases it.
            this.bottomPanel2.setVisibility(isBottomVisible
                    ? View.VISIBLE
                    : this.isOrderModeActive() ? View.INVISIBLE : View.GONE);
        }
    }

    public static void deliverPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    public static ObservableSource cityDataSource(AppRatingManager manager, String cityName, Long cityId) {
        return requestRefCode(manager, cityName, cityId);
    }

    static Runnable getPendingAction(MainActivity activity) {
        return activity.pendingAction;
    }

    private Drawable getBonusDrawable2() {
        if (this.bonusIconDrawable == null) {
            this.bonusIconDrawable = BitmapUtils.getDrawable(this, R.drawable.ic_bonus_main);
        }
        return this.bonusIconDrawable;
    }

    private boolean isDoubleGisVector() {
        return GpsSettings.getInstance().getMapProvider() == GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR;
    }

    private void onOrdersLoaded(List crews) {
        // Position subscriptions are cancelled before the order state is refreshed.
        // crewsLoadPending is then set.
        cancelPositionSubscriptions();
        refreshOrderState();
        crewsLoadPending = true;
    }

    private void onLoadError(Throwable e) {
        // An unauthorized error hides the screen first. Every error is still logged.
        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();
        ErrorLogger.getInstance().logError(e);
    }

    private static boolean canRetryAfterError(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void onRequestError(Throwable e) {
        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();

        ErrorLogger.getInstance().logError(e);
    }

    private void requestDepartureGeocode() {
        if (mapView == null) {
            return;
        }
        MapGeoPosition position = AppPreferences.getInstance().getLastPosition();
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // Without an uncreated order, the last saved position is geocoded unconditionally.
        if (order == null) {
            requestGeocodeAt(position);
            return;
        }
        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        // With an order present, geocoding runs only for an empty departure, when the order is not
        // both in progress and confirmed, and while no address search is active.
        if ((departureAddress == null || departureAddress.isEmptyAddress())
                && (!hasOrderInProgress() || !isDepartureConfirmed())
                && !FeatureFlags.getInstance().isSearchLoading()) {
            requestGeocodeAt(position);
        }
    }

    public static boolean checkAuthorizationOf(MainActivity activity, Boolean value) {
        return activity.checkAuthorization(value);
    }

    public static void deliverRouteSuggests(MainActivity activity, List list) {
        activity.onRouteSuggestsLoaded(list);
    }

    static BottomPanelView getMainMenuView(MainActivity activity) {
        return activity.mainMenuView;
    }

    private Drawable getHeaderBonusDrawable() {
        if (this.bonusHeaderDrawable == null) {
            this.bonusHeaderDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.order_history_header_text_color);
        }
        return this.bonusHeaderDrawable;
    }

    private boolean isYandex() {
        return GpsSettings.getInstance().getMapProvider() == GpsSettings.MapProviderType.YANDEX;
    }

    private void handleRequestError(Throwable e) {
        // The pre-order view is refreshed before the error is classified.
        if (mainMenuView != null)
            mainMenuView.refreshPreOrder();

        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();

        ErrorLogger.getInstance().logError(e);
    }

    private void onLocationPermission(Permission permission) {
        // Only fine and coarse location results are forwarded. Any other permission is ignored
        // here.
        if (permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                || permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            onLocationPermissionResult(permission);
        }
    }

    private void applySelectedCity(CityInfo city) {
        if (city != null) {
            // All provider state is set before notifyCityChanged, so listeners see the new city. A
            // null city changes nothing.
            LocationProvider.getInstance().setCurrentCity(city);
            LocationProvider.getInstance().setLastCity(city);
            LocationProvider.getInstance().setCitySelected(true);
            LocationProvider.getInstance().notifyCityChanged(city);
        }
    }

    private void refreshMapState() {
        refreshSelectionView();
        updateOrdersCounter();

        if (!additionalView.isEnabled()) {
            additionalView.setEnabled(true);
        }

        // If the pin is enabled but the map targets neither departure nor arrival, the pin point
        // keeps its previous value before the refresh calls.
        if (this.pinView != null) {
            if (!this.isPinEnabled()) {
                this.pinView.setPoint(4);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.DEPARTURE) {
                this.pinView.setPoint(0);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.ARRIVAL &&
                    mapView.isStopEdited()) {
                this.pinView.setPoint(2);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.ARRIVAL &&
                    !mapView.isStopEdited()) {
                this.pinView.setPoint(1);
            }

            this.pinView.refreshFromOrder();
            this.pinView.refreshPoint(true);

            if (this.mainMenuView != null && AuthManager.getInstance().hasPhone()) {
                this.mainMenuView.refreshAll();
            }
        }
    }

    public static void handleRequestResult(MainActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    public static void handlePromoResponse(MainActivity activity, CodeResponse response) {
        activity.handlePromoCodeResponse(response);
    }

    static void setPendingAction(MainActivity activity, Runnable runnable) {
        activity.pendingAction = runnable;
    }

    private CityInfo findMatchingCity(CityInfo selectedCity) {
        VtmInfo info = LocationProvider.getInstance().getVtmInfo();
        if (info == null) {
            return selectedCity;
        }

        List cityInfoList = info.getCities();
        // A missing VtmInfo or an empty city list returns the argument without consulting
        // getCityList. Otherwise the first equal instance from the VtmInfo cities wins, then one
        // from getCityList(false).
        if (cityInfoList == null || cityInfoList.isEmpty()) {
            return selectedCity;
        }

        for (CityInfo curCity : (List<CityInfo>) cityInfoList) {
            if (curCity != null && curCity.equals(selectedCity)) {
                return curCity;
            }
        }

        for (CityInfo curCity : LocationProvider.getInstance().getCityList(false)) {
            if (curCity != null && curCity.equals(selectedCity)) {
                return curCity;
            }
        }

        return selectedCity;
    }

    private static void emptyAction() {
    }

    private static boolean shouldRepeatRequest(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void onPermissionResult(Permission permission) {
        if (!permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            // Storage permission results are handled only below API 33. From API 33 on they fall
            // through and are ignored.
            if (Build.VERSION.SDK_INT < 33 && (permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(permission);
            }
        } else {
            onLocationPermissionResult(permission);
            // The GPS check starts at most once per activity instance, and only when the b flag is
            // set and no location has been detected yet.
            if (permission.granted && !gpsPermissionRequested && !AppPreferences.getInstance().isLocationDetected()) {
                gpsPermissionRequested = true;
                startGpsCheck();
            }
        }
    }

    private Publisher withRetryHandling(Flowable stream) {
        return stream.filter(err -> shouldRepeatRequest(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void subscribeToStatusCodes() {
        // Status codes are observed only with a known phone. Without one, the map overlay is
        // hidden.
        if (AuthManager.getInstance().hasPhone()) {
            Observable statusStream = StatusMonitor.getInstance().observeStatus()
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onStatus = code -> handleStatusCode(this, (Integer) code);
            Disposable statusSubscription = statusStream.subscribe(onStatus,
                    err -> ErrorLogger.getInstance().logError((Throwable) err));
            disposables4.add(statusSubscription);
        } else {
            mapOverlayView.setVisibility(View.GONE);
        }
    }

    private void refreshSelectionView() {
        // Position updates are allowed only once the map is ready.
        if (this.mapView != null && mapReady) {
            this.mapView.allowPositionUpdate();
            this.mapView.refreshIfReady();
        }
    }

    public static MaybeSource orderStatusSource(Boolean value) {
        return createOrderStatusObservable(value);
    }

    static void setResumed(MainActivity activity, boolean resumed) {
        activity.isResumed = resumed;
    }

    /**
     * The arguments reach applyTransitionWithView in a different order: listener, to, from.
     */
    private PropertyAnimator.EndListener createAnimationEnd(final View from, final View to, final PropertyAnimator.EndListener listener) {
        return () -> applyTransitionWithView(listener, to, from);
    }

    private void resetMenuToStart() {
        if (this.mainMenuView != null) {
            this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            this.mainMenuView.refresh();
            // The bottom bar is hidden after the menu is reset to its start state.
            setBottomBarVisible(false);
        }
    }

    private Publisher withLocationErrorHandling(Flowable stream) {
        return stream.filter(err -> shouldResubscribe(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onPreliminaryCostReceived(OrderPreliminaryInfo info) {
        if (this.mainMenuView != null) {
            if (info != null) {
                if (this.mapView != null) {
                    this.mapView.setNeedCheckAllPointVisible(true);
                    this.mapView.refreshIfReady();
                }
                this.mainMenuView.setIndeterminateCostState(false);
                PreliminaryCostProvider.getInstance().onCostReceived();
                this.mainMenuView.setCostLoading(false);
                this.mainMenuView.updateCost();
                // The cost subscription with value 60 is created only once, while costSubscription
                // is null and a phone is known.
                if (costSubscription == null && AuthManager.getInstance().hasPhone()) {
                    subscribeToOrderCost(60L);
                }
                if (this.pinView != null && OrderFacade.getInstance().isPinRefreshRequired()) {
                    this.pinView.refreshPoint(true);
                }
                if (this.mainMenuView != null && AuthManager.getInstance().hasPhone()) {
                    this.mainMenuView.refreshAll();
                }
            } else {
                // A null result only clears the loading and indeterminate states and redraws the
                // cost. The map and pin are left unchanged.
                this.mainMenuView.setCostLoading(false);
                this.mainMenuView.setIndeterminateCostState(false);
                this.mainMenuView.updateCost();
            }
        }
    }

    private static boolean shouldResubscribe(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void tintRequirementsCounter() {
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            addressTextView.setBackground(background);
            addressTextView.postInvalidate();
        }
    }

    private void updateCrewCounter() {
        crewCounterView.setVisibility(canShowBonuses() ? View.VISIBLE : View.GONE);
        updateCounterView(getCounterTotal(), addressTextView);
    }

    static void dispatchOrderInfo(MainActivity activity, IncorrectAttribute update) {
        activity.applyOrderInfo(update);
    }

    private PropertyAnimator.EndListener createAnimationCallback(
            @NonNull View hideView, @NonNull View showView, @Nullable PropertyAnimator.EndListener callback
    ) {
        return () -> applyTransitionClearingViews(callback, showView, hideView);
    }

    private void onLoadError2(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        setLoadingState(false);
    }

    /**
     * Loading is stopped only for a load that was marked pending, and the flag is cleared so it
     * stops only once. The map state is refreshed on every result.
     */
    private void onCrewsLoaded(List crewTypes) {
        if (mainMenuView != null && crewsLoadPending) {
            crewsLoadPending = false;
            mainMenuView.stopCrewsLoading();
        }
        refreshMapState();
    }

    /**
     * An unauthorized error triggers onUnauthorized, but it is still logged and the cost UI is
     * still reset.
     */
    private void onCostError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().logError(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    /**
     * This method, subscribeWithRetry and subscribeCrewsTimeout differ only in the predicate
     * passed to E. All three pass 3000 ms to p.
     */
    private Publisher subscribeWithTimeout(Flowable flowable) {
        return flowable
                .filter(throwable -> checkTimeoutRetry(this, (Throwable) throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The special-transport flag is taken from the selected crew type before the pager mode is
     * chosen. With no selected type, both the flag and the mode keep their previous values.
     */
    private void refreshCrewTypeUi() {
        if (mainMenuView != null) {
            CrewType activeCrew = CrewTypeRepository.getInstance().getSelectedCrewType();
            if (activeCrew != null) {
                JaldaToOrderManager.getInstance().setJaldaToSelected(activeCrew.isJaldaTo());
                if (JaldaToOrderManager.getInstance().isJaldaToSelected()) {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            mainMenuView.updateCrewGroups();
            mainMenuView.refresh();
            mainMenuView.updateCrewTypes();

            updateCrewTypesSwitch();
            subscribeClientInfo();
        }
    }

    private void resetToPreScreen() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.centerOnAddress(RoutePointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        if (mainMenuView != null) {
            mainMenuView.refresh();
        }
    }

    /**
     * The bus-mode branch hides the pin before the null check below, so pinView must already be
     * set whenever bus mode is on.
     */
    private void updatePinVisibility() {
        if (CrewTypeRepository.getInstance().isBusMode()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView != null) {
            pinView.setInactive(!AuthManager.getInstance().isAuthorized());
            if (mainMenuView != null && AuthManager.getInstance().isAuthorized()) {
                mainMenuView.onAuthorized();
            }
            // Special transport mode always shows the pin. Otherwise, with the crew menu open, the
            // pin is shown only if pin selection, the feature flag and non-bus mode all hold, and
            // is hidden if selection is off. With the menu closed it is always shown.
            if (JaldaToOrderManager.getInstance().isJaldaToMode()) {
                ViewAnimations.animateVisibility(pinView, true, null);
            } else {
                if (isCrewMenuVisible()) {
                    if (OrderFacade.getInstance().isPinSelectionEnabled()) {
                        if (pinView.getVisibility() != View.VISIBLE && FeatureFlags.getInstance().isEnabled()
                                && !CrewTypeRepository.getInstance().isBusMode()) {
                            ViewAnimations.animateVisibility(pinView, true, null);
                        }
                    } else {
                        if (pinView.getVisibility() == View.VISIBLE) {
                            ViewAnimations.animateVisibility(pinView, false, null);
                        }
                    }
                } else {
                    ViewAnimations.animateVisibility(pinView, true, null);
                }
            }
        }
    }

    public static void applyPendingState(MainActivity activity, boolean state) {
        activity.onPendingStateChanged(state);
    }

    static void dispatchUiStateUpdate(MainActivity activity) {
        activity.updateUiState();
    }

    /**
     * In bus mode the switch shows AUTO only when auto mode has not been disabled and auto crew
     * types exist. Otherwise it shows BUS. Outside bus mode it is SPECIAL or AUTO.
     */
    private CrewTypesSwitch.Mode getCrewTypesSwitchMode() {
        if (CrewTypeRepository.getInstance().isBusMode()) {
            return !autoModeDisabled && CrewTypeRepository.getInstance().hasAutoCrewTypes()
                    ? CrewTypesSwitch.Mode.AUTO
                    : CrewTypesSwitch.Mode.BUS;
        }

        return JaldaToOrderManager.getInstance().isJaldaToMode()
                ? CrewTypesSwitch.Mode.SPECIAL
                : CrewTypesSwitch.Mode.AUTO;
    }

    private void setupPinView() {
        pinView.reset();
        pinView.setShowPencil(true);
        pinView.showHint();
    }

    /**
     * Crew loading is stopped before the error is classified, so the spinner ends even for
     * unauthorized errors.
     */
    private void onRefreshError(Throwable error) {
        if (mainMenuView != null) {
            mainMenuView.stopCrewsLoading();
        }

        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }

        ErrorLogger.getInstance().logError(error);
    }

    private static Publisher requestOrderInfo(long id, String name, List additionalData) {
        return OrderFacade.getInstance().loadOrderInfo(String.valueOf(id), name).toFlowable();
    }

    private SingleSource loadCrewTypesFlow(List additionalData) {
        return createCrewsRequest().subscribeOn(Schedulers.io())
                .retryWhen(flowable -> createRetryHandler(this, (Flowable) flowable));
    }

    private void showRequirementsMode() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_REQUIREMENTS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.centerOnAddress(RoutePointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        if (mainMenuView != null) {
            mainMenuView.refresh();
        }
    }

    /**
     * A null VtmInfo is ignored. Route, geocoding cache and address delimiters are reset before
     * the menu re-applies settings, and the pending request is disposed before the new settings
     * are applied.
     */
    private void applyVtmInfo(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return;
        }

        initViews();
        setupCrewsButton();
        updateOrdersCounter();

        RouteManager.getInstance().reset();
        GeocodingCache.clear();
        AddressDelimiters.reset();

        if (mainMenuView != null) {
            disposePendingRequest();
            mainMenuView.applyVtmSettings();
            resetPinState();
            mainMenuView.setNeedToMeasureView(true);
            mainMenuView.refresh();
        }

        // The additional view follows isPreScreenAllowed on every settings update.
        if (additionalView != null) {
            if (isPreScreenAllowed()) {
                additionalView.setVisibility(View.VISIBLE);
            } else {
                additionalView.setVisibility(View.GONE);
            }
        }

        if (bottomPanel2 != null) {
            ViewAnimations.animateVisibility(bottomPanel2, true, null);
        }

        finishVtmUpdate();
    }

    public static Publisher createRetryHandler(MainActivity activity, Flowable flowable) {
        return activity.subscribeWithTimeout(flowable);
    }

    public static AddressBeforeCreating resolveAddressBeforeCreating(
            MainActivity activity,
            GeoPosition position,
            AddressBeforeCreating existing
    ) {
        return activity.applyGeocodedAddress(position, existing);
    }

    public static void onLoadErrorHandler(MainActivity activity, Throwable error) {
        activity.onLoadError2(error);
    }

    /**
     * With no route positions, the map centers on the given address type. Otherwise it shows the
     * whole route.
     */
    private void updateAddressMarkers(RoutePointFocus type) {
        MapGeoPosition[] addressList = OrderFacade.getInstance().getMapPositions();
        if (mapView != null) {
            if (addressList == null || addressList.length <= 0) {
                mapView.centerOnAddress(type);
            } else {
                mapView.showRoutePositions();
            }
        }
    }

    /**
     * The tinted icon is built once and cached. The dark or light color is chosen on the first
     * call and kept for later theme checks.
     */
    private Drawable getCrewIcon() {
        if (crewsIconDrawable == null) {
            int color = ThemeUtils.isDarkTheme(this)
                    ? R.color.map_buttons_color_dark
                    : R.color.map_buttons_color;

            crewsIconDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, color);
        }

        return crewsIconDrawable;
    }

    private void onMapMoved() {
        pinView.animateIn(() -> setupPinView());
    }

    private void onTimeZoneChanged(TaxophoneTimeZone timeZone) {
        if (mainMenuView != null) {
            mainMenuView.updateTime();
        }
    }

    private static boolean isRetryableErrorMain(MainActivity activity, Throwable throwable) {
        return activity.isRetryable(throwable);
    }

    /**
     * A null or empty map counts as 0 orders. Otherwise the count is the number of markers.
     */
    private void updateMapCount(Map markers) {
        if (markers != null && !markers.isEmpty()) {
            ordersCount = markers.size();
        } else {
            ordersCount = 0;
        }
    }

    /**
     * Marks the matching entry in the given list in place and returns that same list. Only the
     * first equal point is marked. An active point without coordinates marks nothing.
     */
    private List markActivePoint(List points, EntrancePoint activePoint) {
        if (CollectionUtils.isEmpty(points)) {
            return points;
        }

        if (activePoint != null && activePoint.withCoordinates()) {
            Iterator iterator = points.iterator();
            while (iterator.hasNext()) {
                EntrancePoint point = (EntrancePoint) iterator.next();
                if (point != null && point.equals(activePoint)) {
                    point.setActive(true);
                    break;
                }
            }
        }

        return points;
    }

    /**
     * Dynamic shortcuts are removed whenever shortcuts are disabled or special transport mode is
     * on. The null checks cover platforms where getSystemService returns no ShortcutManager.
     */
    private void updateShortcuts2() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (OrderFacade.getInstance().areShortcutsEnabled()
                && !JaldaToOrderManager.getInstance().isJaldaToMode()) {
            if (shortcutManager != null) {
                updateShortcuts();
            }
        } else {
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }

    public static SingleSource toCustomizationRequest(JaldaToOrderManager manager, Map customizations) {
        return createCustomizationRequest(manager, customizations);
    }

    public static boolean checkErrorRetry(MainActivity activity, Throwable throwable) {
        return shouldRetryError(activity, throwable);
    }

    // Applies the pending state only after it has stayed unchanged for 750 ms
    private void scheduleDebouncedUpdate() {
        Disposable disposable = pendingSubject
                .debounce(750L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> applyPendingState(this, (Boolean) value));
        // The subscription is kept in disposables so it can be released together with the others.
        disposables.add(disposable);
    }

    /**
     * Returns an empty list without a request when card payment is off, options are missing,
     * options do not use cards, or a payment is already selected for the current payer.
     */
    private Single loadPaymentRequest() {
        PaymentRepository repository = PaymentRepository.getInstance();
        String payAs = repository.getPayAs();
        String selectedPayment = repository.getSelectedPayment(payAs);
        PaymentOptions options = repository.getPaymentOptions();

        if (!repository.isCardPaymentEnabled() || options == null || !options.useCard() || selectedPayment != null) {
            return Single.just(new ArrayList<>());
        }

        return repository.loadCards(payAs, true);
    }

    /**
     * Nothing happens unless pre-screen crews are enabled. The camera moves only when the
     * departure address has coordinates.
     */
    private void showPreScreenOrder(View anchor) {
        if (OrderFacade.getInstance().isPreScreenCrewsEnabled()) {
            if (mainMenuView != null) {
                mainMenuView.showPreScreenCrews();
            }

            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapView.refresh();
                AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition center = new MapGeoPosition(
                            departureAddress.getLatitude(),
                            departureAddress.getLongitude()
                    );
                    mapView.moveCamera(center, true);
                }
            }

            // After the pin becomes visible, onMapMoved animates it in and then resets it with the
            // pencil and hint.
            ViewAnimations.animateVisibility(pinView, true, () -> onMapMoved());
        }
    }

    private void onStatusChanged2(String status) {
        if (mainMenuView != null) {
            mainMenuView.refreshInfo();
        }
    }

    private Publisher subscribeWithRetry(Flowable flowable) {
        return flowable
                .filter(throwable -> isRetryableErrorMain(this, (Throwable) throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The counter adds both sources, for example extraCount 2 plus ordersCount 3 shows 5. It is
     * hidden at 0 or below unless the counter is set to be always shown.
     */
    private void updateCrewCount(Map markers) {
        int total = extraCount + ordersCount;
        boolean alwaysShown = JaldaToOrderManager.getInstance().isCounterAlwaysShown();

        if (alwaysShown) {
            crewCounterView.setVisibility(View.VISIBLE);
        } else {
            crewCounterView.setVisibility(total <= 0 ? View.GONE : View.VISIBLE);
        }

        updateCounterView(total, addressTextView);

        if (PollsRepository.getInstance().hasPendingPolls()) {
            showPolls();
        }
    }

    private void resetState2() {
        resetAddressMarkers();
        if (mainMenuView != null) {
            mainMenuView.reset();
        }
    }

    /**
     * A latitude or longitude of exactly 0.0 is treated as no position, so such markers never
     * remove an address.
     */
    private void removeMatchingAddress(MapMarkerItem marker) {
        if (marker == null || marker.getPosition() == null
                || marker.getPosition().latitude == 0.0
                || marker.getPosition().longitude == 0.0) {
            return;
        }

        // Both sides are rounded to 6 decimal places so the exact double comparison below matches
        // points that differ only past that precision.
        LatLng latLng = new LatLng(
                NumberUtils.round(marker.getPosition().latitude, 6),
                NumberUtils.round(marker.getPosition().longitude, 6)
        );

        List addresses = OrderFacade.getInstance().getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        int count = addresses.size();
        for (int i = 0; i < count; i++) {
            AddressBeforeCreating address = (AddressBeforeCreating) addresses.get(i);
            if (address == null) {
                continue;
            }

            // Rounding is applied to a new AddressBeforeCreating built from the list entry rather
            // than to the entry itself. Only the first matching address is removed.
            AddressBeforeCreating copy = new AddressBeforeCreating(address);
            copy.setLatitude(NumberUtils.round(copy.getLatitude(), 6));
            copy.setLongitude(NumberUtils.round(copy.getLongitude(), 6));

            if (latLng.longitude == copy.getLongitude() && latLng.latitude == copy.getLatitude()) {
                // The facade's index is one less than the position in this list
                OrderFacade.getInstance().removeAddress(i - 1);
                return;
            }
        }
    }

    public static void onCrewsLoadedHandler(MainActivity activity, List crewTypes) {
        activity.onCrewsLoaded(crewTypes);
    }

    public static SingleSource loadCrewTypesHandler(MainActivity activity, List additionalData) {
        return activity.loadCrewTypesFlow(additionalData);
    }

    /**
     * Runs once: the listener removes itself on the first global layout, which is when the content
     * view first has its real height.
     */
    private void waitForLayout() {
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = contentView.getHeight();

                        setSelectorReady(MainActivity.this, true);

                        // A runnable saved before layout finished is posted to the main looper and
                        // then cleared, so it runs at most once.
                        if (getPendingAction(MainActivity.this) != null) {
                            new Handler(Looper.getMainLooper()).post(getPendingAction(MainActivity.this));
                            setPendingAction(MainActivity.this, null);
                        }

                        if (getMainMenuView(MainActivity.this) != null) {
                            getMainMenuView(MainActivity.this).setScreenHeight(height);
                        }
                    }
                }
        );
    }

    /**
     * Returns the matching entry from the facade's entrance points, not the argument, and only
     * when that entry is already active. Returns null for a null point or an empty list.
     */
    private EntrancePoint findActivePoint(@Nullable EntrancePoint point) {
        List routePoints = OrderFacade.getInstance().getEntrancePoints();
        if (CollectionUtils.isEmpty(routePoints) || point == null) {
            return null;
        }

        for (EntrancePoint routePoint : (List<EntrancePoint>) routePoints) {
            if (point.equals(routePoint) && routePoint.isActive()) {
                return routePoint;
            }
        }

        return null;
    }

    /**
     * Skipped while the pin is animating, so the raised state is not changed in the middle of an
     * animation.
     */
    private void unlockPin() {
        if (pinView != null) {
            if (!pinView.isAnimating()) {
                pinView.setRaised(false);
            }
        }
    }

    private static SingleSource loadCrews(RouteManager manager, List crewTypes) {
        return manager.loadCrews();
    }

    private void onPreliminaryInfo(@Nullable OrderPreliminaryInfo info) {
        if (info != null && mainMenuView != null) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    /**
     * Clears only when both the handler and the runnable are set. Nulling them afterwards makes a
     * second call a no-op.
     */
    private void cancelPendingRunnable() {
        if (handler != null && deferredInitRunnable != null) {
            handler.removeCallbacks(deferredInitRunnable);
            handler = null;
            deferredInitRunnable = null;
        }
    }

    private void showArrivalAddressMode() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.centerOnAddress(RoutePointFocus.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    /**
     * Crews can be ordered only when every check holds: the user is authorized, pre-screen is
     * allowed, departure time is now, special transport mode is off, and the selected type exists
     * and is not partner, delivery or special transport. There must also be no active or scheduled
     * order.
     */
    private boolean isCrewsOrderAvailable() {
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        return AuthManager.getInstance().isAuthorized()
                && isPreScreenAllowed()
                && OrderFacade.getInstance().getOrderTime().isDepartureTimeNow()
                && !JaldaToOrderManager.getInstance().isJaldaToMode()
                && crewType != null
                && !crewType.isPartnerType()
                && !crewType.isDeliveryType()
                && !crewType.isJaldaTo()
                && !isOrderActive()
                && !hasScheduledOrder();
    }

    /**
     * A null list is returned unchanged. An empty list is replaced by a one-item list holding a
     * FakeCrewType with the same timestamp, so callers always get at least one entry.
     */
    private ListCrewTypes getFilteredCrewTypes() {
        ListCrewTypes crewTypesList = CrewTypeRepository.getInstance().getCrewTypes();
        if (crewTypesList == null) {
            return crewTypesList;
        }

        if (CollectionUtils.isEmpty(crewTypesList.getCrewTypes())) {
            ArrayList<CrewType> result = new ArrayList<>();
            result.add(new FakeCrewType());
            return new ListCrewTypes(crewTypesList.getTimestamp(), result);
        } else if (crewTypesList.getCrewTypes().size() == 1) {
            CrewType crewType = crewTypesList.getCrewTypes().get(0);
            if (crewType != null && crewType.isJaldaTo() && isJaldaToAvailable()) {
                CrewType hiddenType = CrewTypeRepository.getInstance().findCrewType(null);
                if (hiddenType != null && hiddenType.isHidden() && !hiddenType.isJaldaTo()) {
                    ArrayList<CrewType> result = new ArrayList<>();
                    result.add(hiddenType);
                    result.add(crewType);
                    return new ListCrewTypes(crewTypesList.getTimestamp(), result);
                }
            }
        }

        return crewTypesList;
    }

    /**
     * The pin is unlocked 250 ms after the panel expands, through a Handler on the calling
     * thread's looper.
     */
    private void onCrewsClick(View view) {
        if (mainMenuView != null && isOrderModeActive()) {
            mainMenuView.expandPanel();
            if (isPinEditable()) {
                new Handler().postDelayed(() -> unlockPin(), 250L);
            }
        }
    }

    private static MaybeSource getCrewsObservable(RouteManager manager, Integer mode) {
        return manager.getCrewsSource()
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same handling as onCostError: an unauthorized error is still logged, and the cost loading
     * and indeterminate states are always cleared.
     */
    private void onCrewsError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().logError(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    private Publisher subscribeCrewsTimeout(Flowable flowable) {
        return flowable
                .filter(throwable -> isRetryableError(this, (Throwable) throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Same rule as cancelPendingRunnable: both fields are nulled after removal, so repeated calls
     * do nothing.
     */
    private void cancelPendingCallback() {
        if (callbackHandler != null && callbackRunnable != null) {
            callbackHandler.removeCallbacks(callbackRunnable);
            callbackHandler = null;
            callbackRunnable = null;
        }
    }

    public static boolean checkTimeoutRetry(MainActivity activity, Throwable throwable) {
        return shouldHideError(activity, throwable);
    }

    public static void onRouteErrorHandler(MainActivity activity, Throwable throwable) {
        activity.onRouteLoadError(throwable);
    }

    /**
     * Pre-screen needs the feature enabled, an authorized user, no active order, and a crew set
     * that is not bus-only.
     */
    private boolean isPreScreenAllowed() {
        return OrderFacade.getInstance().isPreScreenEnabled()
                && AuthManager.getInstance().isAuthorized()
                && !isOrderActive()
                && !CrewTypeRepository.getInstance().isBusOnly();
    }

    /**
     * Both filling and dismissing clear the facade's funds request. Filling also opens
     * FundsFillingActivity.
     */
    private InsufficientFundsDialog.Listener createFundsCallback() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                OrderFacade.getInstance().setFundsRequest(null);
                FundsFillingActivity.launchUncreatedOrder(MainActivity.this, null);
            }

            @Override
            public void onDismiss() {
                OrderFacade.getInstance().setFundsRequest(null);
            }
        };
    }

    private void onOrderButtonClick(View view) {
        sendOrderRequest();
    }

    private static MaybeSource getCrewTypesObservable(RouteManager manager, List crewTypes) {
        return manager.getCrewTypesSource()
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    private void enableInteraction() {
        if (mainMenuView != null) {
            mainMenuView.setInteractionEnabled(true);
        }
    }

    private void refreshMapRoutes(List routes) {
        DebugSettings.getInstance().setEnabled(true);

        final AbstractMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.refreshFromOrder();
        }
    }

    private void handleBackPress() {
        final DrawerLayout drawerLayout = this.drawerLayout;
        // Back closes an open start-edge drawer first. If no drawer is open, it collapses an
        // expanded bottom panel. Only when neither applies does it leave the screen.
        final boolean drawerOpened = drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
        if (drawerOpened) {
            closeDrawer();
            return;
        }

        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null && mainMenuView.isExpanded()) {
            collapseBottomPanel();
        } else {
            // pendingState is cleared before default back handling, so a pending state does not
            // survive leaving the screen.
            pendingState = null;
            super.onBackPressed();
        }
    }

    private void openPrivacyPolicyIfNeeded() {
        final AuthManager authManager = AuthManager.getInstance();

        // Unaccepted agreements take precedence over a needed sync. Both cases require a phone.
        if (authManager.hasPhone() && authManager.hasUnacceptedAgreements()) {
            PrivacyPolicyActivity.start(this, 3);
        } else if (authManager.hasPhone() && authManager.needsSync()) {
            PrivacyPolicyActivity.start(this, 1);
        }
    }

    public static void forwardBundleRequest(MainActivity activity, BundleRequest request) {
        activity.handleBundleRequest(request);
    }

    /** A new unread news count from StatusMonitor shows or hides the news mark. */
    private static void handleStatusCode(MainActivity activity, Integer count) {
        activity.updateOverlayVisibility(count);
    }

    public static void forwardMapPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsChanged(positions);
    }

    private boolean isJaldaToAvailable() {
        // The crew type is null-checked before isJaldaTo is called on it. The repeated
        // lookup must return the same object for this check to hold.
        return AuthManager.getInstance().hasPhone() &&
                JaldaToOrderManager.getInstance().isBundleReadyToCreate() &&
                JaldaToOrderManager.getInstance().canUseJaldaTo() &&
                CrewTypeRepository.getInstance().getCurrentCrewType() != null &&
                CrewTypeRepository.getInstance().getCurrentCrewType().isJaldaTo();
    }

    private AttrErrorDialog.Listener createOrderListener() {
        return new AttrErrorDialog.Listener() {
            @Override
            public void onClose() {
                final OrderFacade orderFacade = OrderFacade.getInstance();
                final OrderCache cache = orderFacade.getOrderCache();
                // The cache is reapplied only when it holds something. A null or empty cache
                // leaves the screen as it is.
                if (cache == null || cache.isEmpty()) {
                    return;
                }

                onOrderInfoChanged(MainActivity.this, cache);
            }

            @Override
            public void onAction() {
                // The order is reset and the busy flag cleared before the crews are refreshed, so
                // the refresh sees the cleared order.
                OrderFacade.getInstance().resetCurrentOrder();
                OrderFacade.getInstance().setBusy(false);
                refreshCrewsState(MainActivity.this);
            }

            @Override
            public void showError(final int strResId) {
                MainActivity.this.showError(strResId);
            }
        };
    }

    private void onOrdersButtonClick(final View view) {
        OrderFacade.getInstance().clearOrderDraft();
        CurrentOrdersActivity.launch(this, getListType());
    }

    private static MaybeSource buildRouteObservable(RouteManager routeManager, List routeSuggests) {
        return routeManager.loadRoutes()
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    private void refreshMainMenu3() {
        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private void handleLoadError2(final Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    private void observeGpsState() {
        MainActivity activity = this;
        subscribeToGps(on -> activity.setCrewSelectionMode(on));
    }

    private void showAttrErrorDialog(final String errorMsg) {
        // attrErrorShown is private and never cleared in this class. The attribute dialog
        // therefore appears at most once per activity instance, and later attr errors are dropped.
        if (attrErrorShown) {
            return;
        }

        attrErrorShown = true;
        // The text to show sits between the first and the last "^^^" markers.
        final String attrErrorMsg = errorMsg.substring(errorMsg.indexOf("^^^") + 3, errorMsg.lastIndexOf("^^^"));
        AlertDialogs.AlertDialogBuilder alertDialogBuilder = new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(attrErrorMsg)
                .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, () -> MainActivity.this.openJaldaToHelp())
                .setNegativeButton(R.string.app_error_dialog_btn, () -> MainActivity.this.clearOrderBusy())
                .setOnCancelListener(() -> MainActivity.this.resetOrderBusy())
                .setCancelable(false);

        alertDialogBuilder.show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private boolean canUseGooglePay() {
        // Google Pay is excluded whenever bonus payment or the auction flag is on. The order must
        // also be ready and the crew selectable.
        return PaymentManager.getInstance().getPaymentOptions().useGooglePay()
                && !PaymentManager.getInstance().getPaymentOptions().useBonus()
                && !PaymentManager.getInstance().isAuctionFlag()
                && OrderFacade.getInstance().isReadyToOrder()
                && OrderFacade.getInstance().isCrewSelectable();
    }

    private int getCrewTypeOffset() {
        int crewTypeListHeight = ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup());
        int crewTypeHeight = mainMenuView.getCrewTypeViewHeight();
        return ViewLayoutUtils.computeSpacing(crewTypeListHeight, crewTypeHeight, 0);
    }

    /**
     * The response is not read. The bundle list comes from the manager's own state, so this step
     * must run only after createBundleAsync has emitted.
     */
    private static SingleSource createOrderRequest(JaldaToOrderManager orderManager, CreateOrderBundleResponse response) {
        return orderManager.loadBundleListAsync()
                .subscribeOn(Schedulers.io());
    }

    private void onRoutesReceived(RouteManager routeManager, List routeSuggests) {
        routeManager.setLoading(true);
        // The pending route is applied before the menu refresh and before listeners are notified,
        // so both see the restored route and stops.
        applyPendingRoute();
        refreshMenuItems();
        hideOrderInfoViews();
        checkRouteTransport();
        routeManager.notifyRoutesReceived();
        restoreStopsMarkers();

        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null) {
            List routes = routeManager.getRoutes();
            // Crew types are enabled only when at least one route is loaded. A null list counts as
            // empty.
            boolean canEnableTypes = !CollectionUtils.isEmpty(routes);
            mainMenuView.setCrewTypesEnabled(canEnableTypes);
        }
    }

    private void hideCrewTypes2() {
        if (mainMenuView != null) {
            setOrderInfoVisible(false);
            mainMenuView.closeTabsSelection();
        }
    }

    /**
     * These keys must match the ones read in restoreState. A key spelled differently there would
     * come back as null.
     */
    private static HashMap buildStateMap(Customization customization, TaxiCompanyTimestamped taxiCompany, Boolean timeCheckResult) {
        final HashMap result = new HashMap();
        result.put("customization", customization);
        result.put("taxiCompanyTimestamped", taxiCompany);
        result.put("serverTimeCheckSucceed", timeCheckResult);
        return result;
    }

    private void showCreateOrderError() {
        // The order button is re-enabled even when the activity is not resumed. The message is
        // shown only while resumed.
        mainMenuView.setOrderButtonEnabled(true);
        if (isResumed()) {
            showMessageResource(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    private void showCodeAppliedFailure() {
        Snackbar.make(
                rootLayout,
                R.string.code_applied_failure_msg,
                Snackbar.LENGTH_SHORT
        ).show();
    }

    public static void forwardVtmInfo(MainActivity activity, VtmInfo info) {
        activity.applyVtmInfo(info);
    }

    private boolean isAccessRestricted() {
        // Three conditions must all hold. First, the guides are not both on their first run and
        // completed. Second, the timeout policy is off, the guides are inactive right now, or
        // there is no phone. Third, there is no phone or no sync is needed.
        return (!GuidesState.getInstance().isFirstRun() || !GuidesState.getInstance().isCompleted())
                && (!TimeoutPolicy.getInstance().isEnabled()
                    || !GuidesState.getInstance().isActiveOn(new Date())
                    || !AuthManager.getInstance().hasPhone())
                && (!AuthManager.getInstance().hasPhone()
                    || !AuthManager.getInstance().needsSync());
    }

    private LocationActivity.LocationConsumer createLocationListener() {
        return (loc) -> MainActivity.this.onLocationReceived(loc);
    }

    /**
     * The map is not read. The details are requested for orderManager.getOrderBundleId(), which
     * must already be set by the earlier steps.
     */
    private static SingleSource createCustomizationRequest(JaldaToOrderManager orderManager, Map map) {
        return orderManager.loadBundleDetailsAsync(orderManager.getOrderBundleId())
                .subscribeOn(Schedulers.io());
    }

    private void onRouteLoadError(final Throwable throwable) {
        // Unlike onCreateOrderError, an unauthorized error here still runs the rest of the error
        // handling and logging.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        refreshMenuItems();
        hideOrderInfoViews();
        showErrorById(R.string.route_transport_load_error);
        checkRouteTransport();
        ErrorLogger.getInstance().log(throwable);
    }

    private void showRequestSuccess(Boolean result) {
        hideOrderInfoViews();
        InvoiceRequestDialog.InvoiceRequestState state = InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS;
        final InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void restoreState(HashMap savedState) {
        // Each value is cast directly. A missing key yields null, which is then passed to
        // applyCustomization.
        Customization customization = (Customization) savedState.get("customization");
        TaxiCompanyTimestamped taxiCompany = (TaxiCompanyTimestamped) savedState.get("taxiCompanyTimestamped");
        Boolean timeCheckResult = (Boolean) savedState.get("serverTimeCheckSucceed");

        handleDataReady(customization, taxiCompany, timeCheckResult);
    }

    private void applyPendingRoute() {
        if (pendingRouteInfo != null) {
            final RouteManager routeManager = RouteManager.getInstance();
            final List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();

            if (!CollectionUtils.isEmpty(routeSuggests)) {
                final List<RouteTransportSuggest> list = new ArrayList<>();

                for (RouteSuggest routeSuggest : routeSuggests) {
                    long routeId = routeSuggest.getRouteId();
                    boolean isBackWay = routeSuggest.isBackWay();
                    final Route route = routeManager.getRouteById(routeId);
                    // Suggests whose route id is not known to RouteManager are skipped without
                    // notice.
                    if (route != null) {
                        // The direction flag is the inverse of isBackWay: a back-way suggest is
                        // stored with false.
                        list.add(new RouteTransportSuggest(route, !isBackWay));
                    }
                }

                // This runs even when every id failed to resolve. An empty list still replaces the
                // previous suggests.
                routeManager.setRouteSuggests(list);

                if (!CollectionUtils.isEmpty(list)) {
                    // The first suggest that resolved becomes the current route. The order of
                    // getRouteSuggests() therefore matters.
                    routeManager.setRoute(list.get(0).getRoute());

                    final BottomPanelView mainMenuView = this.mainMenuView;
                    if (mainMenuView != null) {
                        mainMenuView.refreshPreOrder();
                    }
                }
            }

            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            // A null or zero id means no stop. An unknown id leaves the current source stop
            // unchanged.
            if (sourceStopId != null && sourceStopId != 0) {
                Stop sourceStop = routeManager.getStopById(sourceStopId);
                if (sourceStop != null) {
                    routeManager.setSourceStop(sourceStop);
                }
            }

            Long destStopId = pendingRouteInfo.getDestStopId();
            // Same rule as the source stop: a null or zero id is ignored, and an unknown id keeps
            // the current destination stop.
            if (destStopId != null && destStopId != 0) {
                Stop destStop = routeManager.getStopById(destStopId);
                if (destStop != null) {
                    routeManager.setDestStop(destStop);
                }
            }
        }
        // This runs whether or not the route could be applied, so a pending route is tried only
        // once. Ids that fail to resolve are dropped along with it.
        pendingRouteInfo = null;
    }

    private void showWorkInProgress() {
        // Work in progress uses a single left-aligned line, while route loading uses two centred
        // lines. Each method sets both explicitly because they share the same views.
        costText.setLines(1);
        costText.setGravity(Gravity.START);
        costText.setText(R.string.work_in_progress_title);
        statusTextView.setText(R.string.work_in_progress_msg);
        bottomPanel.setBackgroundResource(R.color.solrevio_shadow_color);
        bottomPanel.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    public static void forwardAddress(MainActivity activity, AddressBeforeCreating address) {
        activity.applyAddress(address);
    }

    public static Publisher forwardRetry(MainActivity activity, Flowable errors) {
        return activity.handleRetry(errors);
    }

    public static void forwardGeocodeError(MainActivity activity, Throwable throwable) {
        activity.onGeocodeError(throwable);
    }

    private boolean isBonusAvailable2() {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo currentClient = clientInfoRepository.getCurrentClient();

        // A simple user of a family account without family bonus rights is refused first, before
        // the general bonus conditions are checked.
        if (currentClient != null
                && currentClient.isFamilyAccountForSimpleUser()
                && !currentClient.isFamilyAccountUseBonus()) {
            return false;
        }

        // Bonus also needs a client that uses bonus and a phone. Special transport must not be
        // active, routes must not be loaded, and buses must not be selected.
        return currentClient != null
                && currentClient.useBonus()
                && AuthManager.getInstance().hasPhone()
                && !JaldaToOrderManager.getInstance().isActive()
                && !RouteManager.getInstance().isLoaded()
                && !CrewTypeRepository.getInstance().isBusesSelected();
    }

    private LocationActivity.LocationConsumer createSourceLocationListener() {
        return (loc) -> MainActivity.this.onGpsLocationUpdated(loc);
    }

    private void resetMainMenu2() {
        mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        mainMenuView.refreshFromOrder();
        mainMenuView.setOrderButtonEnabled(true);
    }

    private void setDestinationFromHistory(final HistoryAddress address) {
        if (address == null) {
            return;
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        UncreatedOrder order = orderFacade.getUncreatedOrder();
        if (order != null) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            order.setDestinationAddress(addressBeforeCreating);

            final BottomPanelView menuView = mainMenuView;
            if (menuView != null) {
                menuView.refreshFromOrder();
                PinViewAnimations.setVisibleAnimated(pinView, OrderFacade.getInstance().shouldShowPin(), null);
            }
        }
    }

    private void onCreateOrderError2(Throwable throwable) {
        // An unauthorized error only hides the screen. No dialog is shown and nothing is logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
            return;
        }

        hideOrderInfoViews();
        InvoiceRequestDialog.InvoiceRequestState state;
        // A missing e-mail address gets its own dialog state. Every other failure shows the
        // generic request error.
        if (throwable instanceof MailErrors.NoMailException) {
            state = InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR;
        } else {
            state = InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR;
        }
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().log(throwable);
    }

    private static void logError3(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void trackCrewGroupSelect() {
        Analytics.getInstance().logEventWithParams("on_auction_crewgroup_select", new Bundle());
    }

    private void setBottomPanelVisible(boolean visible) {
        // While the panel is locked, visibility requests are ignored rather than queued.
        if (!isBottomPanelLocked) {
            PinViewAnimations.setVisibleAnimated(bottomPanel3, visible, null);
        }
    }

    public static void forwardJaldaToError(MainActivity activity, Throwable throwable) {
        activity.onJaldaToError(throwable);
    }

    private boolean isOrderModeActive() {
        return isCrewsOrderAvailable() || isBonusAvailable();
    }

    private LocationActivity.LocationConsumer createDestinationLocationListener() {
        return (loc) -> MainActivity.this.onDestinationLocationReceived(loc);
    }

    private void onRouteSuggestsLoaded(List result) {
        if (mainMenuView != null) {
            // The menu reset is posted on a new Handler on the calling thread and runs one second
            // later. The runnable is not stored, so cancelDelayedAction2 cannot remove it.
            new Handler().postDelayed(this::resetMainMenu2, 1000);
        }
        hideRouteTransportLoading();
        mainMenuView.clearCommentView();
    }

    private void resetPinView3() {
        final PinView pinView = this.pinView;
        if (pinView != null) {
            pinView.refreshFromOrder();
        }
    }

    private void handlePromoCodeResponse(CodeResponse codeResponse) {
        // Only the "referral" and "promo" kinds count as applied. The session is stopped before
        // the success message is shown.
        if (codeResponse != null
                && (codeResponse.getKind().equals("referral")
                    || codeResponse.getKind().equals("promo"))) {
            AuthManager.getInstance().stopSession();
            showCodeAppliedSnackbar();
            String kind = codeResponse.getKind();
            trackPromoKind(kind);
        }
    }

    private void updateMapBottomPadding(Integer offset) {
        // Nothing is adjusted unless the offset is positive.
        if (mapView != null && offset > 0) {
            mapView.setBottomPadding(offset);
            if (isCrewSelectionVisible()) {
                mapView.allowPositionUpdate();
            }

            mapView.refreshFromOrder();

            int extraMargin = 0;

            // The extra-large margin takes priority. The location-button margin applies only when
            // the first condition fails and crew selection is visible with crew types present.
            if (OrderFacade.getInstance().isExtraMarginNeeded()
                    && !JaldaToOrderManager.getInstance().isActive()
                    && !CrewTypeRepository.getInstance().isBusesSelected()) {
                extraMargin = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (OrderFacade.getInstance().isBottomMarginNeeded()
                    && !CrewTypeRepository.getInstance().isBusesSelected()
                    && isCrewSelectionVisible()
                    && hasCrewTypes()) {
                extraMargin = (int) getResources().getDimension(R.dimen.location_button_margin);
            }

            // Example: an offset of 300 plus a 40 margin animates to 340. With neither condition
            // met, the margin is 0 and the offset is used as is.
            animateBottomMargin(offset + extraMargin);
            if (isCrewSelectionVisible() && OrderFacade.getInstance().shouldAdjustCamera()) {
                setLoadingVisible(true);
            }
        }
    }

    private void trackPromoKind(String promoKind) {
        if (promoKind != null && !promoKind.isEmpty()) {
            // Each of the two kinds starts a different analytics component. Any other kind is
            // ignored.
            if (promoKind.equals("referral")) {
                Analytics.getInstance().initRemoteConfig();
            } else if (promoKind.equals("promo")) {
                Analytics.getInstance().initPerformance();
            }
        }
    }

    private void showRouteTransportLoading() {
        costText.setLines(2);
        costText.setGravity(Gravity.CENTER);
        costText.setText(R.string.route_transport_load_msg);
        statusTextView.setText(null);
        bottomPanel.setBackgroundResource(R.color.route_transport_shadow_color);
        bottomPanel.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    public static boolean forwardRetryableErrorCheck(MainActivity activity, Throwable throwable) {
        return isRetryableError(activity, throwable);
    }

    private boolean canRefillBalanceByCard() {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo currentClient = clientInfoRepository.getCurrentClient();
        if (currentClient == null) {
            return false;
        }

        return currentClient.isCanRefillBalanceByBankCard();
    }

    /** The entrance point marked active, or null when none is (or there is no list). */
    private EntrancePoint findActiveInList(List<EntrancePoint> entrancePoints) {
        if (entrancePoints != null) {
            for (EntrancePoint point : entrancePoints) {
                if (point != null && point.isActive()) {
                    return point;
                }
            }
        }
        return null;
    }

    private EntrancePoint findNearestEntrancePoint(AddressBeforeCreating address2, List<EntrancePoint> entrancePoints) {
        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // These early returns leave every point's active flag as it was. Only a completed search
        // rewrites the flags.
        if (uncreatedOrder == null
                || address2 == null
                || !address2.withCoordinates()
                || CollectionUtils.isEmpty(entrancePoints)) {
            return null;
        }

        // The limit comes from FeatureFlags.getMaxResults(). Zero or a negative value turns the
        // search off and returns null before any active flag is touched.
        double distance = FeatureFlags.getInstance().getMaxResults();
        if (distance <= 0) {
            return null;
        }

        EntrancePoint nearestPoint = null;
        // Two limits apply together: a point must be nearer than the flag's limit and nearer than
        // 1000.0, so the effective cap is the smaller of the two. With a limit of 1500, a point at
        // 1200 is never chosen.
        double nearestDistance = 1000.0;
        for (EntrancePoint point : entrancePoints) {
            if (point == null || !point.withCoordinates()) {
                continue;
            }

            double fromLatitude = address2.getLatitude();
            double fromLongitude = address2.getLongitude();
            double toLatitude = point.getLatitude();
            double toLongitude = point.getLongitude();
            double distanceLatLon = GeoUtils.distance(fromLatitude, fromLongitude, toLatitude, toLongitude);

            // Both comparisons are strict. On a tie the earlier point in the list is kept, and a
            // point exactly at the limit is rejected.
            if (distanceLatLon < distance && nearestDistance > distanceLatLon) {
                nearestDistance = distanceLatLon;
                nearestPoint = point;
            }
        }

        // Only the nearest entrance within range stays marked as active.
        for (EntrancePoint point : entrancePoints) {
            // Points without coordinates and out-of-range points are set inactive here as well.
            // When nothing qualifies, nearestPoint is null and every non-null point ends up
            // inactive.
            if (point != null) {
                point.setActive(point == nearestPoint);
            }
        }

        return nearestPoint;
    }

    private void onJaldaToError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            // Errors are routed by exact message text. "special transport unavailable" must match
            // in full, while any message starting with "attr error" opens the attribute dialog. A
            // null message falls through to the generic create-order error.
            onHide();
        } else if (error.getMessage() != null &&
                error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            // The order button is re-enabled so the user can retry after the route refresh.
            mainMenuView.onRouteRefresh();
            mainMenuView.setOrderButtonEnabled(true);
        } else if (error.getMessage() != null &&
                error.getMessage().startsWith("attr error")) {
            showAttrErrorDialog(error.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void clearPinView() {
        pinView.refreshFromOrder();
    }

    private void onCodeApplyError(final Throwable err) {
        if (err instanceof AuthErrors.UnauthorizedException) {
            onHide();
        } else {
            showCodeAppliedFailure();
        }
        // The error is logged in both branches, including the unauthorized one.
        ErrorLogger.getInstance().log(err);
    }

    private void onMapPositionsChanged(MapGeoPosition[] positions) {
        if (isMapInteractionAllowed()) {
            final BottomPanelView mainMenuView = this.mainMenuView;
            if (mainMenuView != null && !mainMenuView.isTabsSelectionOpen()) {
                refreshMapState();
            }
        }
    }

    private void trackCreateOrderClick() {
        Analytics.getInstance().logEventWithParams("on_create_order_btn_click", new Bundle());
    }

    public static void forwardOrderButtonState(MainActivity activity, boolean enabled) {
        activity.updateOrderButtonState(enabled);
    }

    public static CompletableSource forwardLoadPaymentOptions(PaymentManager paymentManager, List list) {
        return loadPaymentOptions(paymentManager, list);
    }

    private void cancelDelayedAction2() {
        // Both references are cleared after removal, so a second call does nothing.
        if (delayHandler2 != null && delayRunnable != null) {
            delayHandler2.removeCallbacks(delayRunnable);
            delayHandler2 = null;
            delayRunnable = null;
        }
    }

    private int getBottomOffset() {
        // Example: two active orders plus three cached special-transport entries give 5. The cache
        // is counted only while special transport is shown.
        return OrderFacade.getInstance().getOrdersCount(true)
                + (isJaldaToShown() ? JaldaToOrderManager.getInstance().getCacheSize() : 0);
    }

    private void loadOrderBundle(boolean selectionMode) {
        // When selectionMode is false, nothing is requested.
        if (selectionMode) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            // The steps run in sequence: create the bundle, load the bundle list, then load the
            // bundle details. The final list goes to forwardBundleListLoaded, and an error from
            // any step goes to forwardJaldaToError.
            Disposable subscription = orderManager.createBundleAsync()
                    .subscribeOn(Schedulers.io())
                    .flatMap(response -> createOrderRequest(orderManager, (CreateOrderBundleResponse) response))
                    .flatMap(map -> createCustomizationRequest(orderManager, (Map) map))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            list -> forwardBundleListLoaded(this, (List) list),
                            error -> forwardJaldaToError(this, (Throwable) error)
                    );
            // The subscription is kept in disposables4 so it can be released together with the
            // activity's other subscriptions.
            disposables4.add(subscription);
        }
    }

    private void resetGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refreshFromOrder();
        pinView.hideProgress();
        // The handler and runnable are released so later checks see no pending hide.
        geocodeHandler = null;
        hideRunnable = null;
    }

    private void setDepartureFromMap(MapGeoPosition position) {
        final AbstractMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            this.mapView.moveCameraTo(position, false);
        }
    }

    private void showMapView() {
        AbstractMapView mapView = this.mapView;

        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void trackPreScreenOpen() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        if (!orderFacade.shouldAdjustCamera()) {
            return;
        }

        final Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams(
                "on_pre_screen_open",
                new Bundle()
        );
    }

    public static void forwardStatusMessage(MainActivity activity, String message) {
        activity.showStatusMessage(message);
    }

    public static boolean forwardRecoverableErrorCheck(MainActivity activity, Throwable throwable) {
        return isRecoverableError(activity, throwable);
    }

  private void updateCityByDeparture() {
    UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
    if (order == null) return;
    AddressBeforeCreating departure = order.getDepartureAddress();
    if (departure == null) return;
    Location departureLoc = new Location("");
    departureLoc.setLatitude(departure.getLatitude());
    departureLoc.setLongitude(departure.getLongitude());
    CityInfo targetCity = null;
    List<VtmInfo> vtms = LocationProvider.getInstance().getVtmList();
    // The loop does not stop at the first match, so when several cities contain the departure
    // point, the last one found across all VTM entries wins. With no order, no departure or no
    // match, the current city is left unchanged.
    for (VtmInfo vtm : vtms) {
      if (vtm == null || vtm.getCities() == null) continue;
      for (CityInfo city : vtm.getCities()) {
        if (city == null) continue;
        boolean inside = isInCity(departureLoc, city, true);
        if (inside) {
          targetCity = city;
        }
      }
    }
    if (targetCity != null) {
      onCityChanged(targetCity);
    }
  }

  private Drawable getPointerIcon() {
    // Created once and reused for the lifetime of this activity.
    if (pointerIcon == null) {
      pointerIcon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, R.color.accent);
    }
    return pointerIcon;
  }

  private static MaybeSource crewStateStream(Boolean flag) {
    return CrewRepository.getInstance().requestCrewState().toMaybe();
  }

  private void handlePinTouch(MotionEvent event) {
    if (pinView != null && pinView.isHidden()) {
      onCommentCleared();
      // The pin reappears only after the finger has moved more than touchSlop (50 by default)
      // along either axis. For example, a start at (100, 100) and an event at (130, 160) give dy =
      // 60 and show it. The comment is cleared even for smaller moves.
      if (Math.abs(event.getX() - touchStartX) > touchSlop
          || Math.abs(event.getY() - touchStartY) > touchSlop) {
        pinView.showPinAnimated(MainActivity.this::resetGeocodeState);
      }
    }
  }

  private void moveMapToPosition(MapGeoPosition position) {
    if (mapView != null) {
      mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
      mapView.moveCameraTo(position, false);
    }
    if (mainMenuView != null) {
      mainMenuView.scheduleCrewSelectionUpdate(false);
    }
  }

  private void openBonusSelection(View view) {
    if (mainMenuView != null) {
      mainMenuView.setDisplayingType(FavoriteScreenState.BONUS_SELECT);
      mainMenuView.setNeedToUseAnimation(true);
      mainMenuView.setOpenedFromMainScreenButton(true);
      mainMenuView.refreshViews2();

      Analytics.getInstance().logEventWithParams("on_open_bonus_main", new Bundle());
      Analytics.getInstance().logLogout();
    }
  }

  private void trackScreen() {
    Analytics.getInstance().setCurrentScreen(this, ScreenKeys.MAIN, getClass(), new Bundle());
  }

  private void showCodeAppliedSnackbar() {
    Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
    snackbar.setAction(R.string.code_applied_action_msg, MainActivity.this::onPaymentOptionsClick);
    snackbar.show();
  }

  private void onCrewTypeUpdated(CrewType type) {
    if (type != null) {
      if (!RouteManager.getInstance().hasActiveRoute() && !JaldaToOrderManager.getInstance().isEditing()) {
        // The address editor opens only when the crew type ID really changes, with no active route
        // and no special-transport edit in progress.
        if (currentCrewType != null && !currentCrewType.getCrewTypeId().equals(type.getCrewTypeId())) {
          showAddressEdit(rootLayout);
        }
      }
    }

    // The field is taken from the repository, not from the argument, and it is updated even when
    // the argument is null.
    currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
  }

  private Single loadPreliminaryInfo() {
    // When crews are already listed, or no preliminary cost is needed, an empty info object is
    // returned without a cost request.
    if (hasCrewsInList()) {
      return Single.just(new OrderPreliminaryInfo());
    } else if (OrderFacade.getInstance().needsPreliminaryCost()) {
      String bonusCardId = PaymentManager.getInstance().getUsedBankCardId();
      return OrderFacade.getInstance().loadPreliminaryInfo(bonusCardId);
    }
    return Single.just(new OrderPreliminaryInfo());
  }

  private MaybeSource createPreliminaryStream(List list) {
    return createDeviceLocation();
  }

  private void resetPinState2() {
    pinView.setGeocodeInProgress(false);
    pinView.refreshFromOrder();
    pinView.resetTimeAndRefresh();
    geocodeHandler = null;
    geocodeRunnable = null;
  }

  private void lockMapZoom() {
    if (mapView != null) {
      mapView.setLockZoomAnimation(true);
    }
  }

  private void applyCashlessFlags(PaymentManager paymentManager, boolean enabled) {
    if (enabled) {
      paymentManager.setCashlessEnabled(true);
      applyPaymentOptions();
    } else {
      // Cashless is deselected before it is disabled, so no disabled method stays selected.
      paymentManager.setCashlessSelected(false);
      paymentManager.setCashlessEnabled(false);
      resetPaymentOptions();
    }
  }

  private void logMainScreenMode() {
    Bundle bundle = new Bundle();
    bundle.putString("mode", OrderFacade.getInstance().isFastMode() ? "fast" : "full");
    Analytics.getInstance().logEventWithParams("main_screen_mode", bundle);
  }

  private void showCityChangedDialog(CityInfo targetCity) {
    // The flag is set before the null check, so this instance shows the prompt at most once, even
    // when a city was missing on the first call.
    if (cityChangeDialogShown) return;
    cityChangeDialogShown = true;
    CityInfo currentCity = LocationProvider.getInstance().getCurrentCity();
    if (targetCity != null && currentCity != null) {
      // The dialog is not cancelable, so the user must either confirm or decline the city change.
      new AlertDialogs.AlertDialogBuilder(this)
          .setTitle(R.string.dialog_alert_title)
          .setMessage(TextFormatter.formatCityChangeMessage(currentCity.getName(), targetCity.getName()))
          .setPositiveButton(android.R.string.yes, MainActivity.this::onCityChangeConfirmed)
          .setNegativeButton(android.R.string.no, MainActivity.this::onCityChangeDeclined)
          .setCancelable(false)
          .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }
  }

  public static void onCrewsLoaded2(List orders) { applyCrews(orders); }

  public static void onCrewsLoadError(Throwable throwable) { reportError(throwable); }

  private void handleDataReady(Customization customization,
                               TaxiCompanyTimestamped taxiCompanyTimestamped,
                               Boolean isSuccess) {
    boolean isCacheTimeValid = CacheableData.isCachedDataValid(customization);
    boolean isTaxiCompanyCacheTimeValid = CacheableData.isCachedDataValid(taxiCompanyTimestamped);

    // A null result counts as failure. On success with stale cached customization or company data,
    // nothing is shown.
    if (isSuccess != null && isSuccess) {
      if (isCacheTimeValid && isTaxiCompanyCacheTimeValid) {
        if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
          // When an update is required, the data-ready step is skipped without showing an error.
          if (!ApplicationProvider.getInstance().isUpdateRequired(getApplicationContext())) {
            applyDataReady();
          }
        } else {
          showDataError(this);
        }
      }
    } else {
      showDataError(this);
    }
  }

  private Drawable getQuestionIcon() {
    if (questionIcon == null) {
      // The tint is chosen from the theme on first use only. Later calls return the cached
      // drawable.
      int attrId = com.zenrenix.taxophone.utils.ThemeUtils.isLightTheme() ?
          R.color.black : R.color.primary_text_color;
      questionIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_question, attrId);
    }
    return questionIcon;
  }

  private MaybeSource createAddressStream(String query, TaxophoneTimeZone ignored) {
    return loadAddressSuggestions(query).toMaybe();
  }

  private void handlePinTouchEnd(MotionEvent event) {
    if (pinView != null && pinView.isHidden()) {
      onCommentCleared();
      if (Math.abs(event.getX() - touchStartX) > touchSlop
          || Math.abs(event.getY() - touchStartY) > touchSlop) {
        pinView.showPinAnimated(MainActivity.this::resetPinState2);
      }
    }
  }

  private void subscribeCrewSearch() {
    // Subscribes only for a user with a phone number, and only while no search subscription is
    // held, so repeated calls do not stack searches.
    if (AuthManager.getInstance().hasPhone() && crewSearchDisposable == null) {
      boolean isJaldaTo = JaldaToOrderManager.getInstance().isJaldaTo();
      boolean shouldUseRadius = isJaldaTo || isPreScreenAllowed();
      // The radius is read only for special transport or when the pre-screen is allowed. Otherwise
      // 0 is passed along with shouldUseRadius false.
      int radius = shouldUseRadius ? JaldaToOrderManager.getInstance().getSearchRadius() : 0;
      crewSearchDisposable = CrewRepository.getInstance()
          .searchCrews(shouldUseRadius, radius)
          .retryWhen(update -> dispatchCrewsTimeout(this, (Flowable) update))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(crews -> onCrewSearchResult(this, (List) crews),
              error -> onCrewsError(error));
      // Registered in the shared container so it is disposed together with the other screen
      // subscriptions.
      disposables.add(crewSearchDisposable);
    }
  }

  private void subscribeClients() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    Disposable disposable = ClientInfoRepository.getInstance().loadClients()
        .flatMapCompletable(clients -> applyClients(paymentManager, (List) clients))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(MainActivity.this::onPaymentOptionsChanged, error -> handleLoadError2(error));
    disposables.add(disposable);
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // reopened is static, so it is shared by all instances and is reset before every explicit
    // launch.
    reopened = false;
    context.startActivity(intent);
  }

  public static void onPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
    activity.onPreliminaryInfoLoaded(info);
  }

  private boolean hasSavedSession() {
    return AppPreferences.getInstance().getSession() != null;
  }

  /**
   * Maps the session's target index to a destination position, falling back to 0 whenever the
   * session, its index or a matching point is missing.
   */
  private int getDestinationIndex(MapMarker session) {
    int destinationIndex = 0;
    if (session != null) {
      Integer index = session.getTargetIndex();
      if (index != null) {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // -101 points to the last destination, -103 to the intermediate point at the session's position
        if (index.intValue() == MapMarker.ADDRESS_DESTINATION) {
          int destinationAddressCount = orderFacade.getUncreatedOrder().getDestinationAddressesCount();
          // With 3 destination addresses this gives 2. With fewer than 2 it stays 0.
          if (destinationAddressCount >= 2) {
            destinationIndex = destinationAddressCount - 1;
          }
        } else if (index.intValue() == MapMarker.ADDRESS_INTERMEDIATE) {
          List<AddressBeforeCreating> dest
              = orderFacade.getUncreatedOrder().getAddresses();
          // Only intermediate points are searched: the first and the last address are excluded, so
          // at least 3 addresses are needed.
          if (dest != null && dest.size() > 2) {
            int maxIndex = dest.size() - 1;
            for (int i1 = 1; i1 < maxIndex; i1++) {
              AddressBeforeCreating rp = dest.get(i1);
              if (rp != null && GeoUtils.isSamePosition(new LatLng(rp.getLatitude(), rp.getLongitude()),
                  session.getPosition())) {
                // The result is shifted down by one. For addresses [A, B, C, D], a match at B (i1
                // = 1) gives 0 and a match at C gives 1.
                return i1 - 1;
              }
            }
            return destinationIndex;
          }
        }
      }
    }
    return destinationIndex;
  }

  private MaybeSource createPreliminaryFlow(List placeholder) {
    return loadPreliminaryInfo().toMaybe();
  }

  private void refreshOnPending() {
    boolean orderPending = OrderFacade.getInstance().hasPendingOrder();
    // The flag is cleared before the reset, so a single pending request triggers onCommentCleared
    // once.
    if (orderPending || this.commentResetPending) {
      this.commentResetPending = false;
      onCommentCleared();
    }
  }

  private void onAddressChanged(AddressBeforeCreating address) {
    // showPinOnAddress acts as a one-shot: it is cleared when the pin is shown for an address with
    // coordinates.
    boolean shouldShow = this.showPinOnAddress && OrderFacade.getInstance().isPinModeEnabled() && isPinEditable();
    if (shouldShow && pinView != null && pinView.isHidden()) {
      boolean hasValidAddress = address != null && address.withCoordinates();
      if (hasValidAddress) {
        this.showPinOnAddress = false;
        pinView.showPinAnimated(MainActivity.this::refreshPinView);
      }
    }
  }

  private void subscribeCrewUpdates() {
    // At most one crew-updates subscription exists, and none is made while updates are disabled.
    if (crewUpdatesDisposable != null || !crewUpdatesEnabled) {
      return;
    }
    boolean isJaldaTo = JaldaToOrderManager.getInstance().isJaldaTo();
    crewUpdatesDisposable = CrewRepository.getInstance()
        .observeCrews(isJaldaTo)
        .retryWhen(update -> retryDelayedErrors(this, (Flowable) update))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(crews -> onCrewListUpdated((List) crews),
            error -> onCrewsError(error));
    disposables.add(crewUpdatesDisposable);
  }

  private void removeMapView() {
    // Removal happens only when the map is attached to a ViewGroup parent.
    if (mapView != null && mapView.getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) mapView.getParent();
      parent.removeView(mapView);
    }
  }

  private void scheduleCityCheck(long delay) {
    // Any check still pending is cancelled first, so only the latest delay is in effect and at
    // most one check runs per burst of calls.
    if (cityCheckHandler != null && cityCheckRunnable != null) {
      cityCheckHandler.removeCallbacks(cityCheckRunnable);
    }
    cityCheckHandler = new Handler();
    cityCheckRunnable = MainActivity.this::updateCityByDeparture;
    cityCheckHandler.postDelayed(cityCheckRunnable, delay);
  }

  public static void applyShortcuts(MainActivity activity,
                               List orders, ShortcutManager manager,
                               List existingShortcutsList) {
    activity.updateShortcuts(orders, manager, existingShortcutsList);
  }

  public static SingleSource loadCrewsFor(RouteManager routeManager, List ignored) {
    return loadCrews(routeManager, ignored);
  }

  private void updateOrdersCount(List ignored) {
    // A null or empty list gives 0 without calling the filter.
    if (ignored == null || ignored.isEmpty()) {
      activeOrdersCount = 0;
    } else {
      activeOrdersCount = OrderFacade.getInstance().filterActiveOrders(ignored).size();
    }
  }

  private EntrancePoint findActiveEntrance(List points) {
    // Returns the first active entrance, skipping null entries, or null when there is none.
    if (!CollectionUtils.isEmpty(points)) {
      for (Object pObj : points) {
        EntrancePoint ep = (EntrancePoint) pObj;
        if (ep == null) continue;
        if (ep.isActive()) {
          return ep;
        }
      }
    }
    return null;
  }

  private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
    observeGpsState();
  }

  private void clearPinState() {
    pinView.setGeocodeInProgress(false);
    pinView.refreshFromOrder();
    pinView.resetTimeAndRefresh();
    geocodeHandler = null;
    geocodeRunnable = null;
  }

  private void updateMapPosition(MapGeoPosition position, boolean isHidden, Location location) {
    if (position != null) {
      mapView.setCanGeocodeFromCurrentPosition(isHidden);
      mapView.moveCameraTo(position, true);
      // Markers are updated only when a location is given. A null position does nothing at all.
      if (location != null) {
        mapView.updateMapMarkers(location);
      }
    }
  }

  private Maybe createDeviceLocation() {
    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
    // Prior orders fetch the time zone anew. Other orders use the value TimeProvider already
    // holds.
    if (uncreatedOrder.isPrior()) {
      return TimeProvider.getInstance().requestTimeZone().toMaybe();
    }
    return Single.just(TimeProvider.getInstance().getTimeZone()).toMaybe();
  }

  private void subscribePaymentEvents() {
    Disposable disposable =
        observePaymentEvents()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(event -> onPaymentEvent(this, event),
                ErrorLogger.getInstance()::log);
    disposables.add(disposable);
  }

  private void handleGpayResult(Intent data) {
    // The order button and the pending-payment flag are set before parsing, so they apply even
    // when no token comes back. Card info is stored regardless of the token.
    mainMenuView.setOrderButtonEnabled(true);
    OrderFacade.getInstance().setPaymentPending(true);
    PaymentData paymentData = PaymentData.getFromIntent(data);
    String token = parsePaymentToken(paymentData);
    PaymentManager.getInstance().getPaymentInfo().setgPayCardInfo(parseCardInfo(paymentData));

    // Crew selection continues only with a non-empty token. Otherwise the flow stops here.
    if (paymentData != null && !TextUtils.isEmpty(token)) {
      PaymentManager.getInstance().getPaymentInfo().setgPayToken(token);
      OrderFacade.getInstance().setAwaitingGpay(false);
      openCrewSelection();
    }
  }

  private void ensurePollingStarted() {
    PollsRepository pollsRepo = PollsRepository.getInstance();
    // Starts polling only if it has not been started, so repeated calls are harmless.
    if (!pollsRepo.isStarted()) {
      pollsRepo.start(0L);
    }
  }

  private AttributeItem createWorkDurationAttribute(int duration) {
    Requirement requirement = new Requirement();
    String displayName = getResources().getString(R.string.special_transport_request_work_duration);
    requirement.setName(displayName);
    // Integer-only value: no fraction digits, step 1, minimum 0. A duration of 3 shows as 3.
    Requirement.Value durationValue = new Requirement.Value();
    durationValue.setValueType(Requirement.ValueType.NUM);
    durationValue.setCurrentValue((long) duration);
    durationValue.setTypeNumFracLen(0);
    durationValue.setTypeNumIncrement(1.0);
    durationValue.setTypeNumMinValue(0.0);
    requirement.setValue(durationValue);
    AttributeItem item = new AttributeItem(null, requirement, AttributeItem.AttributeType.ATTRIBUTE_NUM);
    return item;
  }

  private void handleAuthError(Throwable throwable) {
    // Loading is hidden and order creation is reset before any error-specific handling, so the
    // screen never stays in a half-created state.
    setLoadingVisible(false);
    OrderFacade.getInstance().resetOrderCreation();
    boolean isUnauthorized = throwable instanceof AuthErrors.UnauthorizedException;
    if (isUnauthorized) {
      onHide();
    } else if (throwable instanceof OrderErrors.RetryException) {
      showOrderCostChangedDialog(new MainActivityCallback(this));
    } else if (throwable instanceof AuthErrors.AuthNotFoundException) {
      openAuthScreen();
    }
    // Every error type other than unauthorized also gets the generic create-order error, after any
    // handling above. All errors are logged.
    if (isUnauthorized) {
      onHide();
    } else {
      showCreateOrderError();
    }
    ErrorLogger.getInstance().log(throwable);
  }

  private void resetPinView() {
    if (pinView != null && pinView.isHidden()) {
      pinView.showPinAnimated(MainActivity.this::clearPinState);
    }
  }

  private void finishPinCycle() {
    showJaldaToOptions();
    pinCycleActive = false;
  }

  private void loadTimeZone() {
    Maybe time = TimeProvider.getInstance()
        .requestTimeZone()
        .toMaybe()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    Disposable timeDisposable = time.subscribe(
        zone -> onTimeZoneChanged((TaxophoneTimeZone) zone),
        ErrorLogger.getInstance()::log);
    disposables.add(timeDisposable);
  }

  private void checkAddressSelection() {
    AppPreferences prefs = AppPreferences.getInstance();
    // A locked address or missing location permission leaves the departure untouched.
    if (OrderFacade.getInstance().isAddressLocked()) {
      return;
    }

    boolean hasLocationPerms = hasLocationPermissionsCompat();
    if (!hasLocationPerms) {
      return;
    }

    boolean isLocationFresh = isLocationFresh();
    if (isLocationFresh) {
      updateDeparturePosition(null);
      if (mainMenuView != null) {
        mainMenuView.scheduleCrewSelectionUpdate(false);
      }
    } else {
      updateDeparturePosition(null);
      LocationActivity.LocationConsumer listener = createSourceLocationListener();
      requestDeviceLocation(listener, true);
    }
  }

  private void startGpayPayment() {
    final PaymentManager paymentManager = PaymentManager.getInstance();
    // The geo token is read once, before the chain is built, and the same value is used for the
    // transaction registration.
    String geoToken = PaymentManager.getInstance().getGeoToken(this);

    Disposable disposable = paymentManager.requestGpayTransaction()
        .flatMap(transaction -> registerGpayTransaction(geoToken, (GpayTransaction) transaction))
        .flatMap(deviceInfo -> sendDeviceInfo((DeviceInfo) deviceInfo))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .doOnSuccess(response -> checkOrderResponse((OrderForCreatingResponse) response))
        .flatMap(response -> dispatchOrderSource(this, paymentManager, (OrderForCreatingResponse) response))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> onGpayOrderCreated(this, (Boolean) result),
            error -> handleAuthError((Throwable) error));

    // Registered in the shared container so the payment chain is disposed with the screen's other
    // subscriptions.
    disposables.add(disposable);
  }

  @Override
  public void refreshUi() {
    cancelTimer();
    cancelPositionSubscriptions();
    refreshCrewAvailability();
    int totalOrders = activeOrdersCount + pendingOrdersCount;

    // An active special-transport request keeps the orders button visible. Otherwise it shows only
    // when active plus pending orders is above 0 (for example, 0 + 1 shows it and 0 + 0 hides it).
    boolean isJaldaTo = JaldaToOrderManager.getInstance().hasActiveRequest();
    if (isJaldaTo) {
      ordersButton.setVisibility(View.VISIBLE);
    } else {
      ordersButton.setVisibility(totalOrders > 0 ? View.VISIBLE : View.GONE);
    }

    onCrewTypeUpdated(CrewTypeRepository.getInstance().getCurrentCrewType());
    updateCrewTypesSwitch();
    updateBonusesPanel();

    if (mainMenuView != null) {
      mainMenuView.refreshCrewTypes2();
    }

    updateCrewTypesSwitch();

    subscribeClientInfo();
  }

  @Override
  public void openCurrentOrders() {
    OrderFacade.getInstance().resetCurrentOrderSelection();
    CurrentOrdersActivity.launch(this, getListType());
  }

  @Override
  public void attachPresenter(MenuTabsAndButtonView menuBar) {
    CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
    if (crewType != null && !crewType.isBusType()) {
      ViewLayoutUtils.animateMainMenuFade(menuBar, mainLayout,
          OrderFacade.getInstance().isPinModeEnabled() ? pinLayout : null,
          ViewLayoutUtils.computeSpacing(ViewLayoutUtils.measureHeight(menuBar.getAdditionalGroup()),
              mainMenuView.getCrewTypeViewHeight(), 0));
    }
  }

  @Override
  protected OrdersHistoryActivity.FinishListener getOrdersHistoryCallback() {
    return MainActivity.this::onHistoryFinished;
  }

  @Override
  protected void onDisconnected() {
    // The offline state is shown only if the connection is still down when this runs.
    if (!isOnline()) {
      showOffline();
    }
  }

    /**
     * The multi-order flag set here is read and cleared in onLoadFinished.
     */
    @Override
    public void onBack() {
        resetRouteState();
        OrderFacade.getInstance().setMultiOrder(true);
    }

    @Override
    public void onStartDeparture() {
        startDepartureSelection();
    }

    @Override
    public void onDepartureConfirmed() {
        autoCenterPending = true;
        OrderFacade.getInstance().clearDraft();

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null) {
            order.setDepartureTimeNow(true);
            order.setDepartureTime(new java.util.Date());
            OrderFacade.getInstance().setUncreatedOrder(order);
        }

        // Обнуляем маршрут
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteEnabled(false);
        RouteManager.getInstance().clear();
        RouteManager.getInstance().setTracking(false);
        OrderFacade.getInstance().setDepartureConfirmed(true);
        // The departure time is stamped again after the confirmed flag is set, so the draft
        // returned by getUncreatedOrder ends with departure set to now.
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTime(new Date());
        ListCrewTypes crewTypesList = getFilteredCrewTypes();
        List<CrewType> crewTypes = crewTypesList != null ? crewTypesList.getCrewTypes() : null;

        // The first entry of the filtered list becomes the selected crew type. On a null or empty
        // list the selection stays as it was, and special transport is not reset.
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType firstCrew = crewTypes.get(0);
            if (firstCrew != null && mainMenuView != null) {
                mainMenuView.resetCrewTypeList();
                CrewTypeRepository.getInstance().selectCrewType(firstCrew);
                refreshMenuItems();

                // 🔹 Сброс спецавто
                JaldaToOrderManager.getInstance().setActiveState(false);

                // 🔹 Синхронизация UI и состояния
                mainMenuView.onCrewTypeChanged(firstCrew);
                mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
            }
        }


        if (mapView != null) {
            // With two or more addresses already in the order, the map keeps its current focus;
            // only a missing order or one with at most one address switches drag selection back to
            // departure.
            if (order == null || order.getAddresses().size() <= 1) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }

            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);

            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);

            mapView.setTouchedByUser(false);
            mapView.refreshIfReady();

        }

        if (pinView != null) {
            // While crew selection is visible the pin is hidden. Otherwise it is shown only if the
            // address is editable and the pin is currently hidden, so a visible pin is not
            // animated twice.
            if (isCrewSelectionVisible()) {
                // 🔸 На экране выбора экипажа убираем пин
                if (!pinView.isHidden()) {
                    pinView.hidePin(false);
                }
            } else {
                if (isPinEditable() && pinView.isHidden()) {
                    pinView.showPinAnimated(null);
                }
            }
        }

        if (OrderFacade.getInstance().isAddressSet() && !CrewTypeRepository.getInstance().isBusesSelected()) {
            PinViewAnimations.setVisibleAnimated(pinView, true, null);
        }
        // 🔹 Проверяем стоимость заказа, если пользователь авторизован
        if (costSubscription == null && AuthManager.getInstance().hasPhone()) {
            subscribeToOrderCost(60);
        }
        updateBonusesPanel();

        JaldaToOrderManager.getInstance().setDraftCount(0);
        JaldaToOrderManager.getInstance().setCrewInfo(null);
        // new Handler() binds to the current thread's looper, so resetCrewPanel runs 150 ms after
        // this method returns, after the synchronous updates above.
        new Handler().postDelayed(this::resetCrewPanel, 150);

        scheduleDelayedUpdate();

    }

    @Override
    protected void onConnected() {
        if (isOnline()) {
            reloadData();
        }
    }

    @Override
    public void onResetTariff() {
        // The map calls sit under the mainMenuView check, not a mapView check.
        if (mainMenuView != null) {
            OrderFacade.getInstance().clearPinState();
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();
        }

        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.refreshViews2();
        }
        if (pinView != null) {
            // Point 0 resets the pin to its first point.
            pinView.setPoint(0);
        }
        updateAddressMarkers(RoutePointFocus.DEPARTURE);
        updatePinVisibility();
        updateBottomPanelVisibility();

        refreshMapState();
    }

    @Override
    public void onMapReady() {
        deferredLoad = true;
        // cityCenterApplied makes this a one-shot per activity instance, and it is skipped while
        // an order is active or the order being made keeps its route. deferredLoad is set even
        // when nothing else happens.
        if (!cityCenterApplied && !OrderFacade.getInstance().hasActiveOrder() && !OrderFacade.getInstance().isOrderInitialized()) {
            AppPreferences appPreferences = AppPreferences.getInstance();
            if (appPreferences.hasLocation()) {
                appPreferences.setLocationRequested(false);
                Location location = appPreferences.getLastLocation();
                if (location != null) {
                    MapGeoPosition center = new MapGeoPosition(location.getLatitude(),
                            location.getLongitude());
                    cityCenterApplied = true;
                    appPreferences.setLocationRequested(false);

                    // On the Yandex map the geocode request waits 500 ms; other maps request it
                    // immediately.
                    if (isYandex()) {
                        new Handler().postDelayed(() -> requestGeocodeDelayed(center), 500);
                    } else {
                        requestGeocodeAt(center);
                    }
                }
            }
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        // The GPS block is disabled only while bottomPanel2 is visible.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            setGpsBlockEnabled(false);

        }

        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(false);
        }
    }

    @Override
    public void onCloseDetails() {
        confirmButton.setVisibility(View.GONE);
    }

    @Override
    protected void onBecomeDriver() {
        if (mainMenuView != null) mainMenuView.onRequestSelected(OrderStep.BECOME_DRIVER);
    }

    protected void loadTileProvider() {
        // Tile loading reports success through emptyAction and sends errors to ErrorLogger; the
        // subscription is registered in disposables4.
        Completable tileProviderLoader = TileLoader.getInstance().loadTiles()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.getTileProvider())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
        ;
        Disposable disposable = tileProviderLoader
                .subscribe(MainActivity::emptyAction, ErrorLogger.getInstance()::log);
        disposables4.add(disposable);
    }

    @Override
    public void showNext() {
        if (mapView == null) {
            return;
        }

        if (mainMenuView == null) {
            return;
        }

        // The map's bottom padding equals the height of the menu's child views. With children 300
        // px tall, the padding becomes 300.
        mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        mapView.refreshIfReady();
    }

    @Override
    protected void onDrawerClosed() {
        if (OrderFacade.getInstance().hasPendingAddress() && isPinEditable()) {
            AddressBeforeCreating da = OrderFacade.getInstance().getDepartureAddress();
            // The pin comes back only if it is hidden and the departure address has coordinates.
            if (pinView.isHidden() && da != null && da.withCoordinates()) {
                pinView.showPinAnimated(this::refreshPinView);
            }
        }
        if (mainMenuView != null && mainMenuView.isPanelReady()) {
            geocodeHandler2.postDelayed(deferredRunnable, 500);
        }
    }

    @Override
    public void hideNext() {
        // Загружаем список транспорта по маршруту
        if (AuthManager.getInstance().hasPhone()) {
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (currentClient != null && currentClient.isUseRouteTransport()) {
                RouteManager route = RouteManager.getInstance();
                showRouteTransportLoading();
                // Position subscriptions are cancelled before the route transport load starts.
                cancelPositionSubscriptions();

                CrewRepository.getInstance().refresh();

                // The number of crews on the route reaches shouldContinueRouteTransport before any
                // route transport is requested. The loaded transport or the error ends up in the
                // two handlers at the end, and the subscription is registered in disposables4.
                Disposable disposable = CrewRepository.getInstance().loadCrews(Boolean.FALSE)
                        .flatMap(crews -> countRouteCrews(route, (List) crews))
                        .subscribeOn(Schedulers.io())
                        .delay(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(count -> shouldContinueRouteTransport(this, count))
                        .subscribeOn(Schedulers.io())
                        .flatMap(count -> getCrewsObservable(route, count))
                        .flatMap(transport -> prepareRouteTransport(route, (List) transport))
                        .flatMap(transport -> completeRouteTransport(route, (List) transport))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(transport -> handleRouteTransportLoaded(this, route, (List) transport),
                                throwable -> onRouteErrorHandler(this, (Throwable) throwable));

                disposables4.add(disposable);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Zoom 16 counts as ready, so the threshold includes 16. A missing map is never ready.
        return mapView != null && mapView.getCurrentMapZoom() >= 16;
    }

    @Override
    protected void onDrawerOpened() {
        if (!pinView.isHidden()) {
            pinView.hidePin(false);
        }
    }

    public void refreshMainMenu() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewTypes();
        }
    }

    @Override
    public void onLocationRequested() {
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(false);
            geocodeHandler = new Handler();
            hideRunnable = this::hidePinIfNeeded2;
            // hidePinIfNeeded2 runs 2 s after the request, on a handler created on each call.
            geocodeHandler.postDelayed(hideRunnable, 2000);
        }

    }

    @Override
    public void showMessage(String exchangeId) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Cards load only when payment is available and no discount is cached for this exchangeId,
        // so repeated calls for a cached id do nothing.
        if (paymentManager.isPaymentAvailable() && paymentManager.getCachedDiscount(exchangeId) == null) {
            Disposable disposable = paymentManager.loadCardsByIdSingle(exchangeId, false)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe(cardsList -> onDiscountCardsLoaded((List) cardsList),
                            throwable -> onLoadError((Throwable) throwable));
            disposables4.add(disposable);
        }

    }

    @Override
    public void showTitle(String title) {
        FeatureFlags service = FeatureFlags.getInstance();
        if (service.needsAddressCheck() && service.isSearchAvailable()) {
            AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
            // The method returns before the cached address is cleared if the departure has no
            // coordinates.
            if (departure == null || !departure.withCoordinates()) return;

            OrderFacade.getInstance().clearCachedAddress(null);
            if (mapView != null) {
                mapView.refreshIfReady();
            }

            // The search uses the given title together with the departure coordinates. Results and
            // errors go to the two handlers.
            Disposable disposable = service.searchByCoordinates(title,
                    departure.getLatitude(), departure.getLongitude())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> handleAddressSearchResult(this, (List) addresses),
                            throwable -> logError3(throwable));
            disposables4.add(disposable);
        }
    }

    @Override
    protected void onResolutionRequired() {
        // GPS block changes happen only while the activity is resumed. pendingSubject receives
        // TRUE only when buses are selected.
        if (isResumed()) {
            setGpsBlockEnabled(true);
            if (CrewTypeRepository.getInstance().isBusesSelected()) pendingSubject.onNext(Boolean.TRUE);

        }
    }

    @Override
    public void onCommentCleared() {
        PinViewAnimations.setBottomMargin(bottomPanel2, getCrewTypeOffset());
        updateAvailableCrewsButtonMargin(getCrewTypeOffset());
        hideOverlayViews(true);
    }

    public void refreshMenuItems() {
        if (mainMenuView != null) {
            mainMenuView.closeCrewTypes();
        }
    }

    @Override
    public void onDismissed() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onStart2() {
        if (mapView != null) {
            mapView.markUserInteraction();
        }

        FeatureFlags.getInstance().cancelReverse();
        FeatureFlags.getInstance().cancelSearch();
        stopLocationUpdates();
        setGpsBlockEnabled(true);
    }

    @Override
    public void onStop2() {
        stopTracking();
    }

    @Override
    public void onAddressSelected(RoutePointFocus type, String address) {
        // Only a non-departure point with empty text sets the flag. A departure point always
        // clears it, whatever the text.
        departureAddressMissing = type != RoutePointFocus.DEPARTURE && TextUtils.isEmpty(address);
    }

    @Override
    public void onRequirementsChanged() {
        if (pinView != null && AuthManager.getInstance().hasPhone()) {
            // Inside this hasPhone check the argument is always false.
            pinView.refreshPoint(!AuthManager.getInstance().hasPhone());
        }

        if (mainMenuView != null) {
            mainMenuView.resetSearchPanel();
            mainMenuView.refreshAll();
        }

        if (mapView != null) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            mapView.refreshIfReady();

            if (RouteManager.getInstance().isRouteActive()) {
                mapView.setTouchedByUser(false);
            }
        }

        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        CrewType defaultType = CrewTypeRepository.getInstance().getDefaultCrewType();
        boolean wasDelivery = defaultType != null && defaultType.isDeliveryType();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {

                // wasDelivery was read from the default type before setDefaultCrewType below
                // overwrites it, so it describes the previous selection. restorePinAfterAnimation
                // runs only when a departure confirmation is pending and the previous type was not
                // delivery.
                if (autoCenterPending && !wasDelivery) {
                    PinViewAnimations.setVisibleAnimated(pinView, true, this::restorePinAfterAnimation);
                } else {
                    PinViewAnimations.setVisibleAnimated(pinView, true, () -> handleDeliveryCrew(crewType));
                }
            }
            if (bottomPanel2 != null) {
                PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            }
            orderFacade.clearPinState();
            if (mapView != null) {
                mapView.refreshIfReady();
            }

        }

        // autoCenterPending is set by onDepartureConfirmed and consumed here, after the delivery
        // branch, whatever the crew type.
        autoCenterPending = false;

        if (crewType != null && crewType.isBusType()) {
            subscribeToCostUpdates();
            PinViewAnimations.setVisibleAnimated(bonusesLayout, false, null);
        } else {
            cancelPositionSubscriptions();
            if (isBonusAvailable2()) {
                PinViewAnimations.setVisibleAnimated(bonusesLayout, true, null);
            }
        }
        // When special transport is available, crew availability is recomputed after the timer and
        // subscriptions are cancelled.
        if (isJaldaToAvailable()) {
            cancelTimer();
            cancelPositionSubscriptions();

            refreshCrewAvailability();
        }

        if (mapView != null) {
            mapView.refreshIfReady();
        }

        // Special transport that is active but no longer available gets a full reset: the extra
        // view is hidden, the pin and bottom panel are shown, timers and subscriptions are
        // cancelled, and auction mode is cleared with a cost of 0.
        if (JaldaToOrderManager.getInstance().isActive() &&
                !JaldaToOrderManager.getInstance().isJaldaToAvailable()) {

            PinViewAnimations.setVisibleAnimated(additionalView, false, null);

            orderFacade.clearPinState();
            if (pinView != null) {
                PinViewAnimations.setVisibleAnimated(pinView, true, this::restorePinAfterAnimation);

            }
            if (bottomPanel2 != null) {
                PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            }
            cancelPositionSubscriptions();
            cancelTimer();

            if (mapView != null) {
                mapView.refreshIfReady();
            }
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0);
            if (mainMenuView != null) {
                mainMenuView.onPaymentCancel();
            }
        } else {
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            } else if (isPreScreenAllowed() && !isAuctionAvailable() && !JaldaToOrderManager.getInstance().isActive() && !isAuctionAvailableForCrew() && crewType != null && !crewType.isBusType() && !crewType.isJaldaTo()) {
                PinViewAnimations.setVisibleAnimated(additionalView, true, null);
            } else if (isBonusAvailable()) {
                PinViewAnimations.setVisibleAnimated(additionalView, true, null);
            } else {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            }

            // Outside special transport, pending order status is checked before crew availability
            // is refreshed.
            if (!isJaldaToAvailable()) {
                cancelPositionSubscriptions();
                cancelTimer();
                checkPendingOrderStatus();
                refreshCrewAvailability();
            }

            // Сбрасываем признак аукциона, если тип экипажа не поддерживает аукционные заказы
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0);
                if (mainMenuView != null) {
                    mainMenuView.onPaymentCancel();
                }
            }
        }

        updateShortcuts2();

        currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        // Crew group selection is tracked only when the main screen is ready.
        if (mainMenuView != null && mainMenuView.isMainScreenReady()) {
            trackCrewGroupSelect();
        }

        // The switch is updated only for non-bus types while it is visible.
        if (crewTypesSwitch != null && crewType != null
                && !crewType.isBusType() && crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }

        // The current type becomes the default, which the next call reads as wasDelivery.
        CrewTypeRepository.getInstance().setDefaultCrewType(crewType);
        // runWhenReady receives both the button update and the departure reset; this method does
        // not fix when either runs.
        runWhenReady(this::updateOrderButtonState, () -> setDepartureNow(orderFacade));
    }

    @Override
    public void setCashless(boolean isCashless) {
        // With bonuses, or with the pre-screen outside special transport, the extra view is
        // visible only when payment is cashless and order mode is active. In every other case it
        // is gone.
        if (isBonusAvailable() || (isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isActive())) {
            if (additionalView != null) {
                additionalView.setVisibility(isCashless && isOrderModeActive() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (additionalView != null) additionalView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        DebugSettings debugSettings = DebugSettings.getInstance();
        // Long press opens the road-event dialog only when road events are enabled, the user has a
        // phone, and the event list is non-null and non-empty.
        if (debugSettings.isRoadEventsEnabled() && AuthManager.getInstance().hasPhone()
                && debugSettings.getRoadEvents() != null && debugSettings.getRoadEvents().size() > 0) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Screen coordinates of the press are turned into a map position for the dialog.
            MapGeoPosition position = mapView.createMapPosition(x, y);
            DrawerListeners creationDialog = new DrawerListeners();
            creationDialog.setListener(this);
            creationDialog.setPosition(position);
            creationDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onPreOrderTimeSelected() {
        // The view follows order mode only when special transport is not shown; otherwise it is
        // left as is.
        if (additionalView != null && !isJaldaToShown()) {
            additionalView.setVisibility(isOrderModeActive() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTariffSelected(MarkersDisplayingType displayingType) {
        if (mapView != null) {
            // A null type keeps the current markers, but the map is still refreshed.
            if (displayingType != null) {
                mapView.setMarkersDisplayingType(displayingType);
            }

            mapView.refreshIfReady();
        }
    }

    @Override
    public void onRefresh() {
        BundleSimpleStateActivity.open(this, null);
        scheduleCheck();
    }

    @Override
    public void onCameraMoved() {
        mainMenuView.refreshViews2();
    }

    @Override
    public void onSelectingArrival() {
        mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.refreshViews2();
    }

    public boolean isMainMenuIdle() {
        return mainMenuView == null || !mainMenuView.isDetailsVisible();
    }

    @Override
    public void onUpdate() {
        if (SavedAddressesProvider.getInstance().getFocus() == RoutePointFocus.DEPARTURE) {
            loadSavedDeparture();
        }
    }

    @Override
    public void onUpdateDone(){
        onEntranceRequestedCore();
    }

    @Override
    public void onLoadFinished() {
        if (mainMenuView != null) {
            mainMenuView.setNeedToLoadRouteTransport(false);
            mainMenuView.scheduleCrewSelectionUpdate(false);
            if (AuthManager.getInstance().hasPhone()) {
                mainMenuView.refreshAll();
            }
        }

        if (pinView != null) {
            pinView.refreshPoint(!AuthManager.getInstance().hasPhone());
            pinView.setGeocodeInProgress(false);
        }

        // A hidden pin reappears, with the pencil only when the address is editable, if the menu
        // shows no details. In every other case clearPinView runs 200 ms later.
        if (pinView != null && (isPinEditable() || isJaldaToShown())) {
            if (pinView.isHidden() && isMainMenuIdle()) {
                pinView.setShowPencil(isPinEditable());
                pinView.showPinAnimated(this::resetPinView3);
            } else {
                new Handler().postDelayed(this::clearPinView, 200);
            }
        }

        if (SavedAddressesProvider.getInstance().getFocus() == RoutePointFocus.DEPARTURE) {
            loadSavedDeparture();
        }
        // Earlier subscriptions and the timer are cancelled before cost updates subscribe again,
        // so only one set stays active.
        cancelPositionSubscriptions();
        cancelTimer();
        subscribeToCostUpdates();

        updatePinVisibility();
        updateBottomPanelVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        confirmButton.setEnabled(true);
        // The GPS block is enabled again only when bottomPanel2 is visible.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            setGpsBlockEnabled(true);
        }

        // Проверяем добавление новой точки
        if (mainMenuView != null) {
            // With the multi-order flag set and a suggested stop being chosen, two or more pending
            // addresses return to the main screen, and exactly one opens arrival selection. The
            // flag is cleared whenever mainMenuView exists, even if nothing else changed.
            if (OrderFacade.getInstance().isMultiOrderFlag()) {
                List afterLoad = OrderFacade.getInstance().getPendingAddresses();
                if (!CollectionUtils.isEmpty(afterLoad) && mainMenuView.isSelectingSuggestedStop()) {
                    if (afterLoad.size() >= 2) {
                        // Возврат на основной экран
                        mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                        mainMenuView.refreshViews2();
                    } else {
                        mainMenuView.showArrivalAddress();
                    }
                }
            }
            OrderFacade.getInstance().setMultiOrder(false);
        }

    }

    public boolean isCrewSelectionVisible() {
        return mainMenuView != null && mainMenuView.isSelectionVisible();
    }

    @Override
    public void onCloseRequested() {
        closeCurrentScreen();
    }

    public boolean isPinEditable() {
        return mainMenuView != null && mainMenuView.isAddressEditing();
    }

    @Override
    public boolean isInvoiceAvailable() {
        // Without destination text, every call shows a NO_MAIL_ERROR dialog and returns false.
        if (hasDestinationText()) return true;

        InvoiceRequestDialog dialog;
        dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    @Override
    public boolean canSelectAddress() {
        // Both fine and coarse location permissions must be granted; coarse alone returns false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onSelect(boolean wasCorporateOrder, boolean selectionCancelled) {
        if (selectionCancelled) {
            if (mainMenuView != null) {
                AuthActivity.startWithBackToUserInfo(this, false);
                mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
            }
        } else if (wasCorporateOrder) {
            if (mapView != null) {
                double invoiceRequestValue = mainMenuView.getInvoiceRequestValue();
                ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                // An invoice is created only for a known client and a positive amount; zero or
                // negative does nothing.
                if (currentClient != null && invoiceRequestValue > 0) {
                    createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceRequestValue));
                }
            }
        } else {
            if (mainMenuView != null) {
                mainMenuView.clearPaymentsTab();
                mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public boolean isCrewMenuVisible() {
        return mainMenuView != null && mainMenuView.isMenuExpanded();
    }

    /**
     * With the crew menu open, the deferred action is removed and the pin hidden, with onPinHidden
     * run after the animation. Otherwise an editable pin gets an uncancellable 1750 ms timeout.
     */
    public void restartPinTimer() {
        if (isCrewMenuVisible()) {
            geocodeHandler2.removeCallbacks(deferredRunnable);
            if (pinView != null && !pinView.isHidden()) {
                MainActivity activity;
                activity = this;
                pinView.hidePinAnimated(true, () -> activity.onPinHidden());
            }
        } else {
            if (isPinEditable()) {
                MainActivity activity;
                activity = this;
                new Handler().postDelayed(
                        () -> activity.onPinEditTimeout(),
                        1750
                );
            }
        }
    }

    @Override
    public void resetToDefaults() {
        JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        // Reset order: the pending order and route state are cleared before a crew type is chosen,
        // so the menu is rebuilt against an empty route.
        autoCenterPending = true;

        OrderFacade.getInstance().clearPendingOrder();
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteActive(false);
        RouteManager.getInstance().clearRoute();
        RouteManager.getInstance().setTrackingEnabled(false);
        CrewTypeRepository.getInstance().setCrewTypeSelected(true);

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType crewType = CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
        if (isFamilySimpleUser()) {
            // A simple family user gets the first raw crew type in place of the special transport
            // type. If that list is empty, the special transport type is kept.
            List<CrewType> rawCrewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(true);
            if (!CollectionUtils.isEmpty(rawCrewTypes)) {
                crewType = rawCrewTypes.get(0);
            }
        }
        if (crewType != null && mainMenuView != null) {
            if (jaldaToOrderManager.isJaldaToAvailable()) {
                CrewTypeRepository.getInstance().selectCrewType(crewType);
            }
            refreshMenuItems();
            jaldaToOrderManager.setActiveState(true);
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.resetCrewTypeList();
            mainMenuView.updateCrewTypes(crewType);
            if (jaldaToOrderManager.isJaldaToAvailable()) {
                mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            }
        }

        if (mapView != null) {
            cancelPendingCallback();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }

        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hidePinAnimated(true, null);
            }
        }

        // Disposing drops a cost result still in flight. Nulling lets the next reset skip this
        // step.
        if (costSubscription != null) {
            costSubscription.dispose();
            costSubscription = null;
        }
        if (mainMenuView != null) {
            mainMenuView.setBottomBarDragging(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshAllPanels();
        }

        updateBonusesPanel();
    }

    @Override
    public void detachPresenter(MenuTabsAndButtonView menuTabs) {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // The menu animation runs only for a known non-bus crew type.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            int minimumSpacing = (int) getResources().getDimension(R.dimen.normal_margin);
            // The top bar takes part only when returning to the pre-screen; otherwise null is
            // passed.
            ConstraintLayout topBar = OrderFacade.getInstance().isBackToPreScreen() ? backToPreScreenLayout : null;

            ViewLayoutUtils.animateMainMenuItem(menuTabs, bottomPanel2, topBar,
                    JaldaToOrderManager.getInstance().isActive(),
                    ViewLayoutUtils.computeSpacing(
                            ViewLayoutUtils.measureHeight(menuTabs.getAdditionalGroup()),
                            this.mainMenuView.getCrewTypeViewHeight(),
                            minimumSpacing));
        }
    }

    @Override
    protected void onFamilyChanged() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    public boolean hasCrewTypes() {
        return mainMenuView != null && mainMenuView.isPreScreenDisplayed();
    }

    public boolean isJaldaToShown() {
        return mainMenuView != null && mainMenuView.isSelectingAddressStep();
    }

    @Override
public void setPrice(double invoiceRequestValue) {
    // Without destination text, the NO_MAIL_ERROR dialog is shown and no invoice is created.
    if (!hasDestinationText()) {
        InvoiceRequestDialog show = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
        show.setListener(this);
        show.show(getSupportFragmentManager(), null, this);
    } else {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null && invoiceRequestValue > 0) {
            createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceRequestValue));
        }
    }
}



    @Override
    public void showError(int textId) {
        showMessageResource(rootLayout, textId, false);
    }

    /**
     * Marker ids above zero are crews. The negative constants below are fixed marker kinds. A null
     * id or a null session is ignored.
     */
    @Override
    public void onMarkerSelected(MapMarker session) {
        if (session == null || mainMenuView == null) return;

        Integer markerId = session.getMarkerId();
        boolean hasRouteTransport = isRouteMode();

        if (markerId != null) {
            // A crew marker selects a crew only if the pre-screen is allowed or route mode is on.
            // With auctions enabled, only route mode qualifies. Otherwise an active route uses the
            // alternate selection below.
            if (markerId > 0 && (isPreScreenAllowed() || hasRouteTransport)
                    && (!OrderFacade.getInstance().isAuctionEnabled() || hasRouteTransport)) {
                cancelPendingRunnable();
                selectCrewOnMap(markerId);
                Analytics.getInstance().logEventWithParams("on_main_crew_select_on_map", new Bundle());
                return;
            }
            if (markerId > 0 && RouteManager.getInstance().isActive()) {
                selectCrewOnMapAlt(markerId);
                Analytics.getInstance().logEventWithParams("on_main_crew_select_on_map", new Bundle());
                return;
            }
            // A positive id that failed both crew checks reaches here, matches no case and is
            // ignored.
            switch (markerId) {
                case MapMarker.ADDRESS_DEPARTURE:
                    if (!RouteManager.getInstance().isActive()) {
                        onDepartureMarkerClick();
                        mainMenuView.showDepartureAddressSelection();
                        Analytics.getInstance().logSessionEnd();
                        Analytics.getInstance().logEventWithParams("on_departure_marker_click", new Bundle());
                    }
                    break;

                case MapMarker.ADDRESS_DESTINATION:
                    if (!RouteManager.getInstance().isActive()) {
                        int arrivalIndex = getDestinationIndex(session);
                        OrderFacade.getInstance().setRetryCount(arrivalIndex);
                        onArrivalMarkerClick();
                        mainMenuView.showArrivalAddressSelection();
                        Analytics.getInstance().logForeground();
                        Analytics.getInstance().logEventWithParams("on_arrival_marker_click", new Bundle());
                    }
                    break;

                case MapMarker.ADDRESS_INTERMEDIATE:
                    if (!RouteManager.getInstance().isActive()) {
                        onStopMarkerClick(session);
                        mainMenuView.showStopAddressSelection();
                        Analytics.getInstance().logStopSelected();
                        Analytics.getInstance().logEventWithParams("on_stop_marker_click", new Bundle());
                    }
                    break;

                case -105:
                    // Transport marker clicks are handled only while the debug transport setting
                    // is on.
                    if (DebugSettings.getInstance().isTransportEnabled()) {
                        onTransportMarkerClick(session);
                    }
                    break;

                case -108:
                    onRouteMarkerClick(session);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCrewSelectionReset() {
        resetSelectionState();
        refreshSelectionPanel();
    }

    @Override
    public void clearPrice() {
        Location location = AppPreferences.getInstance().getLastLocation();
        // A stored fix with latitude or longitude exactly 0 counts as missing. For example, (0.0,
        // 37.6) triggers a fresh location request instead of a camera move.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.moveCameraTo(position, true);
            }
        } else {
            // Without a usable fix, a location request is started only while no route is active.
            if (!RouteManager.getInstance().isActive()) {
                requestLocationWithCallback(createLocationListener(), true);
            }
        }
    }

    public void setAutoCenterPending(boolean autoCenterPending) {
        this.autoCenterPending = autoCenterPending;
    }


    @Override
    public void resetOrder() {
        previousCost = getPreliminaryCost();
        // The order button stays disabled while the preliminary cost is computed.
        mainMenuView.setOrderButtonEnabled(false);
        String selectedCardId = PaymentManager.getInstance().getSelectedCardId();

        // The card id is read before the chain leaves the calling thread, so the cost uses the
        // card selected at call time. The filter runs on the main thread, the mapping steps on the
        // io scheduler, and the result and error come back on the main thread.
        Disposable subscription =
                AuthManager.getInstance().startAuth()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(isAuthorized -> shouldCalculateCost(this, isAuthorized))
                        .observeOn(Schedulers.io())
                        .flatMap(m_conn_status -> toOrderStream(m_conn_status))
                        .flatMap(m_sale -> toEmptyList(m_sale))
                        .flatMap(m_group -> applyClients(this, m_group))
                        .flatMap(m_client -> applyTimeZone(this, selectedCardId, m_client))
                        .flatMap(m_tz -> applyCrewTypes(this, m_tz))
                    .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(m_cost -> onPreliminaryCost(this, m_cost), error -> onPreliminaryCostError(this, error));
        // Kept in the composite so the request can be disposed together with the other
        // subscriptions.
        disposables4.add(subscription);
    }

    /**
     * Needs pinView and mainMenuView set. The drag animator collapses and the overlays hide only
     * on the first pan, because firstMoveDone is set right after.
     */
    public void onMapPanStarted() {
        List crews = CrewRepository.getInstance().getCrews();
        if (crews != null) {
            // Time progress is shown only when at least one crew is loaded; a null or empty list
            // skips it.
            if (!crews.isEmpty()) {
                pinView.showTimeProgress();
            }
        }

        if (isCrewMenuVisible() || isPinEditable()) {
            if (!firstMoveDone) {
                mainMenuView.collapseDragAnimator();
                hideOverlayViews(false);
            }

            firstMoveDone = true;
            geocodeHandler2.removeCallbacks(deferredRunnable);
        }

        if (!pinView.isHidden()) {
            pinView.hidePin(true);
        }
    }


    @Override
    public void onCrewTypeChanged(CrewTypesSwitch.Mode selectedCrewType) {
        if (this.crewTypesSwitch != null && selectedCrewType != null) {
            this.crewTypesSwitch.setSelection(selectedCrewType);
            this.crewTypesSwitch.refreshSwitch();
        }
        // Special selects the client's special transport type (refreshCrewTypeUi makes the manager active and the
        // panel its special-transport steps); back to another group drops it as onDepartureConfirmed does, and the
        // main screen is left as at rest: its departure not confirmed (the footer's Order and cost for a typed route).
        if (selectedCrewType == CrewTypesSwitch.Mode.SPECIAL) {
            selectCrewType(CrewTypeRepository.getInstance().getJaldaToType(ClientInfoRepository.getInstance().getCurrentClient()));
            refreshCrewTypeUi();
            mainMenuView.onCrewTypesReset();
        } else if (JaldaToOrderManager.getInstance().isActive()) {
            onDepartureConfirmed();
            OrderFacade.getInstance().setDepartureConfirmed(false);
        }
    }

    @Override
    public void setLoadingVisible(boolean isVisible) {
        // Non-short-circuit & calls every getter even after one returns false. The panel is shown
        // only if all of them allow it.
        boolean visible = isVisible
                & isOrderingAvailable()
                & isCrewSelectionVisible()
                & !CrewTypeRepository.getInstance().isAuctionOnly()
                & !CrewTypeRepository.getInstance().isSpecialOrderEnabled()
                & !JaldaToOrderManager.getInstance().isActive();

        // Must be non-null here. The map and pin below are reset to departure selection whatever
        // the result.
        backToPreScreenLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    @Override
    public void setCancelable2(boolean isCancelable) {
        // Uses & as well, so isCancelAllowed is always queried.
        boolean visible = isCancelable & OrderFacade.getInstance().isCancelAllowed();
        this.bottomPanel2.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onOfferDeclinedHook() {
        if (mainMenuView != null) {
            mainMenuView.setOrderButtonEnabled(true);
        }
    }

    public void showJaldaToOptions() {
        mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenuView.refreshViews2();
    }

    @Override
    public void onDialogDismissed() {
        mainMenuView.setOrderButtonEnabled(true);
    }

    public void hideCrewOptions() {
        if (mainMenuView != null) {
            mainMenuView.clearCrewOptions();
        }
    }

    @Override
    public void showError(String message) {
        AddCardActivity.start(this, message);
    }

    @Override
    public void onCameraMoved2() {
        mainMenuView.setOrderInProgress(true);
        confirmButton.setEnabled(false);
    }

    @Override
    public void onShown() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    protected void onGooglePayReady() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewViewState();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        updateBonusesPanel();
    }

    @Override
    public void onRouteTransportEnabled() {
        autoCenterPending = true;
        if (mapView != null) {
            cancelPendingCallback();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Everything below runs only for a client using route transport. Map reset and
        // auto-centering above happen in every case.
        if (clientInfo != null && clientInfo.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteActive(true);
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            }
            refreshMainMenu();

            if (mainMenuView != null) {
                mainMenuView.resetCrewTypeList();
                mainMenuView.refreshLayout();
                // Both branches load buses and apply the buses crew type; only a selected bus also
                // calls hideNext.
                if (mainMenuView.isBusSelected()) {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.applyCrewType(CrewTypeRepository.getInstance().createBusesCrewType());
                    hideNext();
                } else {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.applyCrewType(CrewTypeRepository.getInstance().createBusesCrewType());
                }
            }

            if (costSubscription != null) {
                costSubscription.dispose();
                costSubscription = null;
            }
            updateBonusesPanel();
            // Any special transport draft is dropped: the count goes to 0 and the crew info is
            // cleared.
            JaldaToOrderManager.getInstance().setDraftCount(0);
            JaldaToOrderManager.getInstance().setCrewInfo(null);
        }
    }

    @Override
    public void onRefreshCrewTypes() {
        onStart2();
        if (mapView != null) {
            resetPinState();
            // The map switches to arrival selection. The camera moves only if the destination at
            // the selected crew group index has coordinates.
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();
            int index = OrderFacade.getInstance().getSelectedCrewGroup();
            AddressBeforeCreating stop = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(index);
            if (stop != null && stop.withCoordinates()) {
                mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
            }
        }

        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(View.GONE);
        }
        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }
        if (additionalView != null) {
            additionalView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            // Point 2 is used for arrival selection, point 0 for departure (see onPause2 and
            // setLoadingVisible).
            pinView.setPoint(2);
        }

        refreshSelectionView();
    }

    public void hideAddressSaveFlag() {
        addressSavePending = false;
    }

    /**
     * Touch handling for the map overlay. Nothing is done unless the touch layer, map and pin all
     * exist. A cancel-after-down gesture is treated as Back. An edge touch returns before anything
     * reaches the map. ACTION_CANCEL is handled here but never forwarded to dispatchMapTouch.
     */
    @Override
    public void onDispatchEvent(MotionEvent event) {
        if (touchableMapLayer != null) {
            if (mapView != null && pinView != null) {
                if (touchableMapLayer.isCancelAfterDown(event)) {
                    onBackPressed();
                } else {
                    if (touchableMapLayer.isEdgeTouch(event)) {
                        return;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !touchableMapLayer.isLongPressPending()) {
                        // The touch-down x and y are kept in these two fields.
                        mapPadding = event.getX();
                        sheetOffset = event.getY();
                        if (geocodeHandler2 != null && deferredRunnable != null) {
                            geocodeHandler2.removeCallbacks(deferredRunnable);
                        }
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                        }
                        if (mapView != null) {
                            if (RouteManager.getInstance().isActive()) {
                                mapView.setTouchedByUser(true);
                            }
                            mapView.markUserInteraction();
                        }

                        FeatureFlags.getInstance().setFlagC(false);
                        FeatureFlags.getInstance().setEnabled(false);

                        if (pinView != null) {
                            pinView.setGeocodeInProgress(true);
                        }
                        // Pending callbacks from the previous gesture are removed before this
                        // touch decides whether a geocode and a pin reveal are needed.
                        cancelDelayedAction();
                        if (isCrewMenuVisible()) {
                            if (FeatureFlags.getInstance().needsAddressCheck() && FeatureFlags.getInstance().isAddressRequired()) {
                                geocodeRequested = true;
                                if (mapView != null) {
                                    mapView.setCanGeocodeFromMapPosition(true);
                                }
                                showPinDelayed();
                            } else {
                                if (mapView != null) {
                                    mapView.setCanGeocodeFromMapPosition(false);
                                }
                            }
                            if (pinView != null) {
                                pinView.showTimeProgress();
                            }
                        } else if (isPinEditable()) {
                            if (mapView != null) {
                                geocodeRequested = true;
                                mapView.setCanGeocodeFromMapPosition(true);
                            }
                            if (pinView != null) {
                                pinView.showTimeProgress();
                            }
                            showPinDelayed();
                        } else if (isJaldaToShown()) {
                            if (mapView != null) {
                                mapView.setCanGeocodeFromMapPosition(true);

                                if (pinView != null) {
                                    pinView.showTimeProgress();
                                }
                                onMapPanStarted();
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && !touchableMapLayer.wasLongPressed()) {
                        // Turned back on only on a real release; a long press skips this branch,
                        // so the flag stays off until a later touch ends normally.
                        FeatureFlags.getInstance().setFlagC(true);
                        cancelPendingRunnable();
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                            // Both are nulled so the null checks on the next down or up see no
                            // pending tap. Each qualifying release then creates a new Handler.
                            geocodeHandler = null;
                            hideRunnable = null;
                        }

                        if (isJaldaToShown()) {
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> handleAddressLongTap(event);
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                        } else if (isPinEditable()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                // The 500 ms deferred action is scheduled only after the first pan
                                // of the session (firstMoveDone). It is removed first so repeated
                                // releases keep just one pending copy.
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> handleOrderLongTap(event);
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                        } else if (isCrewMenuVisible()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                            geocodeHandler = null;
                            hideRunnable = null;
                        }
                        if (isCrewMenuVisible()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                            // This callback is not kept in a field, so later touch-downs and
                            // cancelDelayedAction do not remove it.
                            new Handler().postDelayed(() -> onPinLongPressTimeout(), 1750);
                        } else if (isPinEditable()) {
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> onPinTouchEnd();
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                            // onCommentCleared runs at most once per armed gesture.
                            // geocodeRequested is cleared here, and only a later touch-down sets
                            // it again.
                            if (OrderFacade.getInstance().isCancelAllowed() || geocodeRequested) {
                                geocodeRequested = false;
                                onCommentCleared();
                            }
                        }
                    }
                    // A cancelled gesture is kept from the map so it does not act on a
                    // half-finished pan.
                    if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                        dispatchMapTouch(event);
                    }
                }
            }
        }
    }

    @Override
    public void onAddressIndexRequired(AddressIndex addressIndex) {
        if (mainMenuView != null) {
            mainMenuView.onAddressIndexSelected(addressIndex);
        }
    }

    public void saveCurrentAddress() {
        PushMessageHandler.getInstance().clearChatCache();
        // The departure address travels as Gson JSON into restartApp. Polls are reset first.
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        if (address != null) {
            String addressJson = new Gson().toJson(address);
            PollsRepository.getInstance().reset();
            restartApp(addressJson);
        }
        // Cleared even when there is no departure address and no restart happens.
        addressSavePending = false;
    }

    @Override
    public void onPause2() {
        // When cancelling is allowed and the pin is showing, markers go back to main-screen crews
        // and departure selection. Visibility is updated after the hide animation ends; in every
        // other case, at once.
        if (OrderFacade.getInstance().isCancelAllowed()) {
            if (pinView != null && !pinView.isHidden()) {
                onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                pinView.setPoint(0);
                MainActivity activity = this;
                pinView.hidePinAnimated(true, () -> activity.updatePinVisibility());
            }
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    protected void onAuctionPriceOutOfRange() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.AUCTION);
            mainMenuView.refreshViews2();
        }
    }

    @Override
    protected void onEntranceRequestedCore() {
        if (mainMenuView != null) {
            mainMenuView.markNeedsRefresh();
            mainMenuView.startAddingEntrance2();
        }
    }

    @Override
    public void onResume2() {
        FundsFillingActivity.launchUncreatedOrder(this, this::refreshMainMenu2);
    }

    @Override
    public void onDetach() {
        RoutePointFocus mode = SavedAddressesProvider.getInstance().getAddressSelectionMode();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (mode != null) {
            switch (mode) {
                case ARRIVAL:
                    int destinationIndex;
                    // -1 means no crew group is selected. In that case the last destination is
                    // used. Example: with 3 destinations and no group selected, the index is 2,
                    // which equals count - 1, so arrival selection is set. With group 0 selected,
                    // 0 < 2, so arrival mode is shown instead.
                    if (orderFacade.getSelectedCrewGroup() != -1) {
                        destinationIndex = orderFacade.getSelectedCrewGroup();
                    } else {
                        destinationIndex = orderFacade.getUncreatedOrder().getDestinationAddressesCount() - 1;
                    }
                    if (destinationIndex < orderFacade.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        showArrivalAddressMode();
                    } else {
                        setArrivalAddressSelection();
                    }
                    break;
                case DEPARTURE:
                    setDepartureSelection();
                    break;
            }
        }

        PinViewAnimations.setVisibleAnimated(confirmButton, true, null);

        if (mapView != null) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);

            mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapView.refreshIfReady();
        }

        resetOrderPanel();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hidePin(false);

            PinViewAnimations.setVisibleAnimated(pinView, true, null);
        }

        PinViewAnimations.resetMargin(bottomPanel2);
        bottomPanel2.setVisibility(View.VISIBLE);

        // The additional view is only hidden when the pre-screen is allowed and the view is
        // currently visible.
        if (isPreScreenAllowed()) {
            if (additionalView.getVisibility() == View.VISIBLE) {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            }
        }
    }

    @Override
    protected void showEntranceHint() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.setNeedToUseAnimation(true);
            mainMenuView.refreshViews2();
        }
    }

    public void cancelDelayedAction() {
        // Both references must be set. Nulling them makes repeated calls, including the one from
        // onDestroy, harmless.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    @Override
    public void onArrivalChanged() {
        // onStart2 runs before the map switches to arrival selection.
        onStart2();

        if (mapView != null) {
            prepareArrivalSelection();

            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();

            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getDestinationAddress();
            if (destinationAddress != null) {
                boolean hasCoordinates = destinationAddress.withCoordinates();
                // The map only moves to the arrival address when it has coordinates. Otherwise it
                // stays where it is.
                if (hasCoordinates) {
                    mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
                }
            }
        }

        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(View.GONE);
        }
        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }
        if (additionalView != null) {
            additionalView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }

        refreshSelectionView();
    }

    @Override
    protected BundlesSimpleHistoryActivity.CloseListener getBundlesHistoryCallback() {
        return () -> updateDisplayingType();
    }

    @Override
    protected void showOfferUrl() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // The offer is only opened when the crew type uses a client agreement and has a non-empty
        // offer URL. Otherwise nothing happens.
        if (mainMenuView != null && crewType != null && crewType.isUseClientAgreement()
                && crewType.getAgreementOfferUrl() != null
                && !crewType.getAgreementOfferUrl().isEmpty()) {

            String offerUrl = crewType.getAgreementOfferUrl();
            if (offerUrl != null && !offerUrl.isEmpty()) {
                UrlOpener.openHttpUrl(this, offerUrl,
                        ErrorLogger.getInstance());
            } else {
                showErrorById(R.string.download_agreement_error);
            }
        }
    }

    @Override
    public void setBonusCount(int currentCount) {
        NumberQuestionDialog dialog = new NumberQuestionDialog();
        // The dialog accepts zero as its minimum.
        dialog.setMinAsZero(true);
        dialog.setQuestion(createBonusQuestion(currentCount));
        dialog.setListener(new NumberQuestionDialog.Listener() {
            @Override
            public void onValueConfirmed(AttributeItem question, Integer value) {
                if (mainMenuView != null && question != null) {
                    Requirement requirement = question.getRequirement();
                    if (requirement != null) {
                        Requirement.Value requirementValue = requirement.getValue();
                        if (requirementValue != null) {
                            // The tab page comes from the question's requirement value, not from
                            // the number the user entered. The cast to int truncates any
                            // fractional part.
                            int page = (int) requirementValue.getNumberValue();
                            mainMenuView.setTabPage(page);
                        }
                    }
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.setPosition(0);
        dialog.show(getSupportFragmentManager(), NUMBER_QUESTION_DIALOG_TAG);
    }

    @Override
    public void onMenuStateChanged() {
        super.onMenuStateChanged();
    }

    @Override
    protected Runnable getPaymentOptionsCallback() {
        return () -> refreshCrewTypeUi();
    }

    @Override
    public void onPaymentCancelled() {
        super.onPaymentCancelled();
    }

    @Override
    public void onDismissCrew() {
        // A Handler created here is bound to the current thread's looper. restoreMainScreen
        // therefore runs after the dismiss callback returns, not inside it.
        Handler handler = new Handler();
        handler.post(() -> restoreMainScreen());
    }

    @Override
    public void animateExpand(View customView, View spaceForLayout, View tabsAndButtons, View[] views, View paymentLayout, View fareLayout, int duration, int delay, AnimationCallbacks.AnimationCallback callback) {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // Bus crew types are not animated. The payment and fare layouts only take part when there
        // is a single special crew. The back-to-pre-screen layout only takes part when the order
        // allows going back.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            ViewLayoutUtils.animateSwitchLayout(customView, spaceForLayout, tabsAndButtons, views, hasSingleSpecialCrew() ? paymentLayout : null, hasSingleSpecialCrew() ? fareLayout : null, bottomPanel2,
                    OrderFacade.getInstance().isBackToPreScreenAvailable()
                            ? backToPreScreenLayout
                            : null, duration, delay, ViewLayoutUtils.computeSpacing(ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), createAnimationCallback(hasSingleSpecialCrew() ? paymentLayout : null, hasSingleSpecialCrew() ? fareLayout : null, callback));
        }
    }

    @Override
    public void onPaymentMethodsOpened() {
        super.onPaymentMethodsOpened();
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_CARD_REQUEST_CODE) {
                if (mainMenuView != null) {
                    mainMenuView.resetScroll();
                }
            } else if (requestCode == 422) {
                handleDeepLink(intent);
            } else if (requestCode == 42) {
                handleNewsResult(intent);
            }
            // This is tested outside the else-if chain. intent is read without a null check, so a
            // RESULT_OK reply to this request must carry an intent.
            if (requestCode == 457) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.getBoolean("change") && mainMenuView != null) {
                    mainMenuView.refreshPreScreen();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the menu consumes the back press, the map markers are synced with the new
        // displaying type. Types other than NOTHING_SELECTED and PRE_SCREEN keep the current
        // marker type.
        if (mainMenuView != null && mainMenuView.handleBackPress()) {
            if (mapView != null && mainMenuView != null) {
                if (mainMenuView.getDisplayingType() == FavoriteScreenState.NOTHING_SELECTED) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                } else if (mainMenuView.getDisplayingType() == FavoriteScreenState.PRE_SCREEN) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                }
                mapView.refreshIfReady();
            }
        } else {
            // Only reached when the menu did not consume the press.
            handleBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // SYSTEM follows both night states. DARK only reacts when the system turns night on, and
        // WHITE only when it turns night off, so in those modes the opposite system change leaves
        // the night mode as it is.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setSplashShown(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        if (mainMenuView != null) {
            mainMenuView.setNeedToUpdateList(true);
            mainMenuView.resetAllViews();
        }
        if (crewTypesSwitch != null) {
            crewTypesSwitch.resetViews();
        }

        // Icon and drawable caches are dropped before recreate(), so the new instance does not
        // reuse icons built under the old configuration.
        CrewInfoView.clearIconCache();
        AuctionAmountView.clearIconCache();
        clearDrawableCache();

        // The map is marked not ready before the activity is recreated. The new map view has to
        // report readiness again.
        MapStateProvider.getInstance().setReady(false);

        super.onConfigurationChanged(newConfig);

        // Every configuration change ends in a full recreate, even when the night mode was not
        // changed above.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuType(MenuActivity.MenuActivityMode.MAIN_ACTIVITY);
        // The layout must be inflated before the view initializers below look up their views.
        initLayout(R.layout.activity_main);

        // With a pending referral, a pin reset is scheduled 2000 ms later. That handler is not
        // stored, so onDestroy does not cancel it.
        if (AppRatingManager.getInstance().hasPendingReferral()) {
            applyReferralLink();
            Handler handler = new Handler();
            handler.postDelayed(() -> schedulePinReset(),
                    2000L);
        }
        FeatureFlags.getInstance().setEnabled(true);
        // The map view is created before setupMapView and the menu that use it.
        initMapView2();
        initMainViews();
        initBonusesButton();
        initPrePositionPin();
        setupMapView();
        createMainMenu();
        setupReferralCodeButton();
        initSleepHandler();
        loadInitialData();
        updateMainScreen();
        loadTileProvider();
        initOrderPanel();
        initSearchPanel();
        setupDrawer();
        trackPreScreenOpen();
        scheduleDebouncedUpdate();
        subscribeToUpdates();
        initWaitProgressViews();
        initNoGpsViews();
        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
        getPaymentOptionsCallback();

        initMenuButton();
        openPrivacyPolicyIfNeeded();
    }

    @Override
    protected void onDestroy() {
        ErrorLogger.getInstance().debug(MainActivity.class, "onDestroy");

        // Cleared first, so no subscription callback reaches views released below.
        disposables4.clear();

        costSubscription = null;

        // Each pending runnable is removed and its handler and runnable references are nulled.
        // Calling these again is then a no-op.
        cancelDelayedAction2();
        cancelPendingRunnable();
        cancelDelayedAction();
        if (mainMenuView != null) {
            mainMenuView.releaseViews();
        }
        // The map view is paused before its reference is dropped.
        if (mapView != null) {
            mapView.onPause();
            mapView = null;
        }
        if (destroyHandler != null && destroyRunnable != null) {
            destroyHandler.removeCallbacks(destroyRunnable);
            destroyHandler = null;
            destroyRunnable = null;
        }

        if (delayHandler3 != null && pinRunnable != null) {
            delayHandler3.removeCallbacks(pinRunnable);
            delayHandler3 = null;
            pinRunnable = null;
        }
        AppPreferences.getInstance().release();
        Glide.get(this).clearMemory();

        // The superclass is destroyed last, after this class has released its own resources.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The reset is skipped when the map was centered before this intent. Either way,
        // isMapCentered is cleared at the end.
        if (needResetOnNewIntent) {
            if (mainMenuView != null && !isMapCentered) {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                mainMenuView.refreshViews2();
            }
        }

        if (JaldaToOrderManager.getInstance().isActive()) {
            if (mainMenuView != null) {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                mainMenuView.refreshViews2();
            }
        }

        FeatureFlags.getInstance().setEnabled(true);

        checkReferralStatus();

        if (AppRatingManager.getInstance().hasPendingReferral()) {
            applyReferralLink();
            if (pinView != null) {
                pinView.refreshFromOrder();
            }
        }

        // The map view is rebuilt when it was released or the selected map type changed since it
        // was created.
        if (mapView == null || !mapView.isCurrentMapType()) {
            removeMapView();
            initMapView2();
        }

        ensureDisplayingType();
        updateAddressTypeToSelect();
        scheduleDelayedRefresh();

        // Push data and type are cleared before the crew selection is shown.
        if (isCrewSelectAllowed()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            showCrewSelection();
        }

        isMapCentered = false;
    }

    @Override
    protected void onPause() {
        hideMap();
        if (geocodeHandler != null && hideRunnable != null) {
            geocodeHandler.removeCallbacks(hideRunnable);
            geocodeHandler = null;
            hideRunnable = null;
        }
        // isResumed is only cleared when a map view exists.
        if (mapView != null) {

            mapView.clearAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);

            isResumed = false;
        }
        geocodeHandler2.removeCallbacks(deferredRunnable);

        if (mainMenuView != null) {
            mainMenuView.onRouteStopped();
        }

        // Position, timer, route and geocode subscriptions are cancelled on every pause and set up
        // again by the resume and start paths.
        cancelPositionSubscriptions();
        cancelTimer();
        cancelRouteSubscription();
        cancelGeocodeSubscription();
        CrewRepository.getInstance().stopUpdates();

        // Set on pause, so a later resume treats the address as already loaded.
        addressLoaded = true;

        unregisterConnectivityReceiver();

        if (mainMenuView != null) {
            hideKeyboard(mainMenuView);
        }

        if (costSubscription != null) {
            costSubscription.dispose();
            costSubscription = null;
        }

        // super.onPause() runs last, after all the map and subscription teardown above.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityReceiver();

        refreshUserState();
        isResumed = true;

        if (mainMenuView != null) {
            mainMenuView.resetPaymentsState();
            mainMenuView.refreshSavedAddresses();
            mainMenuView.refreshViews2();
            refreshPaymentLabel();
        }

        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
        }

        if (this.mapView != null) {

            // In route mode the marker type and refresh are left untouched. The pin-editable state
            // takes precedence over crew menu visibility here.
            if (!MapStateProvider.getInstance().isRouteMode()) {
                if (isPinEditable()) {
                    this.mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                } else {
                    if (isCrewMenuVisible()) {
                        this.mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                    }
                }
                updateMarkers();

                this.mapView.refreshIfReady();
            }

            // Crew updates started here are stopped again in onPause.
            CrewRepository.getInstance().startUpdates();
            subscribeToCostUpdates();
            subscribeToCrews();
            subscribeToOrders();
            refreshMapState();
        }

        updatePinVisibility();
        updateBottomPanelVisibility();

        // addressLoaded is also forced to true in onPause, so this only matters before the first
        // pause.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            addressLoaded = true;
        }

        returnToInitialScreen();
        updateCrewCounter();

        if (!AppRatingManager.getInstance().hasPendingReferral()) {
            if (OrderFacade.getInstance().needToCenterOnCity() ||
                    (!OrderFacade.getInstance().hasDepartureAddress() && !OrderFacade.getInstance().isDepartureSelectedManually())) {

                AppPreferences prefs = AppPreferences.getInstance();
                // City-center centering needs both the city flag and either deferred loading or
                // the vector map. Otherwise the code falls through to the GPS and last-location
                // branches below.
                boolean needToCenterOnCityCenter = OrderFacade.getInstance().needToCenterOnCity() && (deferredLoad || isDoubleGisVector());
                if (needToCenterOnCityCenter) {
                    CityInfo cityInfo = LocationProvider.getInstance().getCurrentCity();
                    if (cityInfo != null) {
                        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                        if (cityCircle != null && cityCircle.centerExists()) {
                            MapGeoPosition cityCenter = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                            // The flag and the preference are set before the geocode request, so
                            // the pending request is already recorded as a city-center move.
                            cityCenterApplied = true;
                            prefs.setNeedToCenterMap(false);
                            requestGeocodeAt(cityCenter);
                            OrderFacade.getInstance().clearNeedToCenterOnCity();
                            // The rest of the resume work is skipped once the map is moved to the city center
                            return;
                        }
                    }
                }

                // Centering on the device position happens at most once per activity instance,
                // because gpsPermissionRequested is never reset.
                if (!hasDepartureCoordinates() && hasLocationPermissionsCompat() && !gpsPermissionRequested) {
                    gpsPermissionRequested = true;

                    centerOnCurrentPosition();
                    startLocationUpdates();

                    if (gpsReceiver != null && gpsReceiver.isGpsEnabled()) {
                        if (mainMenuView != null) {
                            mainMenuView.scheduleCrewSelectionUpdate(true);
                        }
                    }
                } else {
                    ErrorLogger.getInstance().event(getClass(), "Initial_load", "coords exists");
                    if (prefs.isCityCenterPreferred()) {
                        if (deferredLoad || isDoubleGisVector()) {
                            CityInfo cityInfo = LocationProvider.getInstance().getCurrentCity();
                            if (cityInfo != null) {
                                CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                                if (cityCircle != null && cityCircle.centerExists()) {
                                    MapGeoPosition cityCenter = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                                    cityCenterApplied = true;
                                    prefs.setNeedToCenterMap(false);
                                    requestGeocodeAt(cityCenter);
                                }

                            }
                        }
                    } else {
                        // A stored last location is only used with deferred loading or the vector
                        // map. Without either of them, nothing is centered here. A missing
                        // location falls back to the city circle.
                        if (prefs.hasLastLocation()) {
                            Location loc = prefs.getLastLocation();
                            if (loc != null) {
                                MapGeoPosition mapPosition = new MapGeoPosition(loc.getLatitude(), loc.getLongitude());
                                if (deferredLoad || isDoubleGisVector()) {
                                    cityCenterApplied = true;
                                    prefs.setNeedToCenterMap(false);
                                    requestGeocodeAt(mapPosition);
                                }
                            } else {
                                centerOnCityCircle();
                            }
                        } else {
                            centerOnCityCircle();
                        }
                    }
                }
            }
        }

        subscribeToCityUpdates();
        updateOrderButtons();

        // onPause disposes of and nulls the subscription, so it is recreated here on each resume.
        // This only happens when the user has a phone.
        if (costSubscription == null) {
            if (AuthManager.getInstance().hasPhone()) {
                subscribeToOrderCost(0L);
            }
        }

        hideKeyboard(drawerView);

        currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (mainMenuView != null) {
            if (paymentManager.isNoBonus() || paymentManager.isRedirect()) {
                mainMenuView.resetScroll();
                paymentManager.setLoaded(false);
                paymentManager.setRedirect(false);
            }
        }

        if (mapView != null && mainMenuView != null) {
            // The map's bottom padding follows the current height of the panel children, so map
            // centering leaves room for the bottom panel.
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        // crewTypesSwitch is dereferenced here without a check. It must already be set by
        // initCrewTypesSwitch in onCreate.
        if (pendingRouteInfo != null) {
            crewTypesSwitch.applyPendingRoute();
        }

        if (mapView != null) {
            mapView.refreshIfReady();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
            mainMenuView.refreshViews2();
            mainMenuView.setupLayoutListeners();
        }

        updateBonusesPanel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        subscribeToStateChanges();
        scheduleDelayedRefresh();

        if (hasNeededPermissions()) {
            loadCrewTypes();
        }
        loadLastHistoryAddress();
        updateShortcuts2();
        waitForLayout();
        registerGpsReceiver();
        initViews();

        if (mapView != null) {
            mapView.onRouteChanged();
            mapView.subscribeAddressUpdates();

            if (!MapStateProvider.getInstance().isRouteMode()) {
                // Here crew menu visibility takes precedence over the pin-editable state, which is
                // the reverse of the order used in onResume.
                if (isCrewMenuVisible()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                } else {
                    if (isPinEditable()) {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                    }
                }
                if (!OrderFacade.getInstance().isPositionLocked()) {
                    mapView.allowPositionUpdate();
                }

                mapView.refreshIfReady();
            }
        }

        // The back-to-pre-screen control is only shown for a plain order. Special order, special
        // transport and group order each hide it.
        if (isOrderingAvailable() && !CrewTypeRepository.getInstance().isSpecialOrderEnabled() &&
                !JaldaToOrderManager.getInstance().isActive() && !CrewTypeRepository.getInstance().isGroupOrderEnabled()) {
            backToPreScreenLayout.setVisibility(View.VISIBLE);
        } else {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        showGuidesIfNeeded();

        // News opens only when both the timeout policy and the guides state allow it now, and only
        // for a user with a phone.
        if (TimeoutPolicy.getInstance().shouldShowNews() && GuidesState.getInstance().shouldShowOn(new Date())) {
            if (AuthManager.getInstance().hasPhone()) {
                NewsActivity.start(this, true, 1, -1, true);
            }
        }
        updateNewsBadge();

        checkReferralCode();

        if (mainMenuView != null) {
            CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                // The special transport state is synced from the current crew type before it is
                // read again below to hide the pin.
                JaldaToOrderManager.getInstance().setActiveState(currentCrewType.isJaldaTo());
                if (JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            // Outside route mode, the bus state is dropped when the current crew type is neither a
            // bus nor special transport.
            if (mainMenuView.getDisplayingType() == FavoriteScreenState.BUS_SELECTED && !MapStateProvider.getInstance().isRouteMode()) {
                if (currentCrewType != null && !currentCrewType.isBusType() && !currentCrewType.isJaldaTo()) {
                    mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                }
            }

            mainMenuView.resetSearchPanel();
        }

        if (JaldaToOrderManager.getInstance().isActive()) {
            pinView.hidePin(false);
        }

        subscribeToCustomizationUpdates();
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        if (gpsReceiver != null) {
            // The panel and icons change only when the reported state differs from the receiver's
            // own. The bottom panel is shown while GPS is off.
            if (isEnabled != gpsReceiver.isEnabled()) {
                setBottomPanelVisible(!isEnabled);
                setIcons(isEnabled);
            }
        }
        // Only the disabled state is pushed to the menu here. Enabling GPS does not call
        // setGpsEnabled(true).
        if (!isEnabled && !isRouteUpdatePending()) {
            if (mainMenuView != null) {
                mainMenuView.setGpsEnabled(false);
            }
        }
    }

    @Override
    protected void onStop() {
        stopPendingTasks();
        if (mapView != null) {
            mapView.stopLocationUpdates();
            mapView.stopCrewUpdates();
            mapView.stopRouteUpdates();
        }
        // The subscription is released only while isDisposed() returns false, and the field is cleared so
        // it is not released twice.
        if (priceDisposable != null && !priceDisposable.isDisposed()) {
            priceDisposable.dispose();
            priceDisposable = null;
        }
        super.onStop();
    }

    @Override
    public void onAttachment() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onOrderSent() {
        cancelTimer();
        restoreMapState();
    }

    @Override
    public void onCityChanged(CityInfo city) {
        if (isSameCity(city)) return;
        // The selection is read before the crew types are cleared, so the check further down
        // compares the old choice against the list for the new city.
        CrewType selected = CrewTypeRepository.getInstance().getSelectedCrewType();
        if (!isJaldaToShown() && isCityChanged(city)) {
            CityInfo matchingCity = findMatchingCity(city);
            CrewTypeRepository.getInstance().clearCrewTypes();
            CityInfo newCity = findAvailableCity(matchingCity);
            if (newCity != null) {
                CrewTypeRepository.getInstance().notifyCrewTypesChanged();
                if (isCityMissingInVtm(newCity.getName())) {
                    applyVtmCity(matchingCity);
                } else {
                    saveCity(newCity);
                }
                if (mainMenuView != null) mainMenuView.refreshCrewTypes();
                // сам пин
                if (!isJaldaToShown()) {
                    // Point 4 is used outside crew pin mode and point 0 inside it. The pin is left
                    // alone while special transport is shown. The same rule is repeated in each
                    // branch below.
                    if (!isCrewPinMode()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else {
                // When no available city is found and the matching one is not unavailable, neither
                // the pin nor the crew types are refreshed.
                if (isCityUnavailable(matchingCity)) {
                    if (!isJaldaToShown()) {
                        if (!isCrewPinMode()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.refresh();
                            }
                        }
                    }
                    if (mainMenuView != null) mainMenuView.refreshCrewTypes();
                }
            }
        } else {
            if (!isJaldaToShown()) {
                if (!isCrewPinMode()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }
            // currentCity is set in this method only on this branch, that is, when the city did
            // not change or special transport is shown.
            currentCity = city;
        }

        ListCrewTypes crewTypes = CrewTypeRepository.getInstance().getListCrewTypes();
        if (crewTypes != null) {
            List<CrewType> crewTypeList = crewTypes.getCrewTypes();

            if (crewTypeList != null && crewTypeList.size() == 1) {
                CrewType crewType;
                crewType = crewTypeList.get(0);
                // Applies only when the list has exactly one entry and that entry is hidden; the
                // selection is then cleared instead of pointing at an entry that can't be seen.
                if (crewType != null && crewType.isHidden()) {
                    // единственный экипаж скрыт — сбрасываем выбор
                    CrewTypeRepository.getInstance().resetSelectedCrewType();
                }
            }

            // The first entry is picked only when a crew type was already selected and is missing
            // from the new list. A null selection stays null, and special transport mode keeps its
            // own choice. contains relies on CrewType equality.
            if (!CollectionUtils.isEmpty(crewTypeList) && !JaldaToOrderManager.getInstance().isJaldaToMode()) {
                CrewType crewType = crewTypeList.get(0);
                if (crewType != null && selected != null) {
                    // выбранного экипажа нет в списке => выбираем первый в списке
                    if (!crewTypeList.contains(selected)) {
                        CrewTypeRepository.getInstance().setSelectedCrewType(crewType);
                    }
                }
            }
        }

        // Any update still pending from an earlier city change is cancelled first, so quick
        // successive changes leave only one pending call. Nothing is removed when the handler
        // exists but the runnable is null.
        if (delayHandler3 != null && pinRunnable != null) {
            delayHandler3.removeCallbacks(pinRunnable);
            delayHandler3 = null;
            pinRunnable = null;
        }

        // The no-argument Handler binds to the looper of the calling thread, so this method must
        // be called on a thread that has a looper.
        delayHandler3 = new Handler();
        // This runs after 150 ms, so updateShortcuts2 at the end of this method always runs before
        // the crew type is updated from settings.
        pinRunnable = () -> {
            this.updateCrewTypeFromSettings();
        };
        updateShortcuts2();
        delayHandler3.postDelayed(pinRunnable, 150);
    }

    @Override
    public void onPhoneDialCancelled() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenuView != null) {
            mainMenuView.resetToNothingSelected2();
        }
    }

    @Override
    public void onOrderReset() {
        if (mainMenuView == null || mapView == null) {
            return;
        }

        final FavoriteScreenState previousState = mainMenuView.getPreviousDisplayingType();
        if (previousState == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenuView.setNeedToLoadRouteTransport(false);
        }

        if (mainMenuView != null) {
            int addressCount = OrderFacade.getInstance().getOrder().getAddressesCount();
            boolean isOrdered = OrderFacade.getInstance().hasSelectedAddress();
            boolean isFullCost = OrderFacade.getInstance().isCostEnabled();
            boolean isBonusOrder = JaldaToOrderManager.getInstance().isJaldaToMode();
            if (AuthManager.getInstance().isAuthorized()) {
                // The cost is shown as indeterminate only for an authorized user with cost
                // enabled, outside special transport mode, and with at least one address or a
                // selected address.
                mainMenuView.setIndeterminateCostState(isFullCost && !isBonusOrder && (addressCount >= 1 || isOrdered));
            }
            mainMenuView.updateCostView();
        }

        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        boolean isOnRoute = OrderFacade.getInstance().isMapSelectionEnabled();

        if (isOnRoute) {
            // In the departure, nothing-selected and pre-screen states the map focuses the
            // departure point; in every other state it focuses the arrival point.
            if (mainMenuView.getDisplayingType() != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                    && mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED
                    && mainMenuView.getDisplayingType() != FavoriteScreenState.PRE_SCREEN) {

                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
                    mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
                    mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
                }
            }
        }

        if (mapView != null) {
            boolean isShowStopsOrBusesMarkers = RouteManager.getInstance().isStopsShown() || RouteManager.getInstance().isBusesShown();

            if (isShowStopsOrBusesMarkers) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            }
            mapView.allowPositionUpdate();
            mapView.refreshIfReady();

            touchableMapLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel2 != null && FeatureFlags.getInstance().isPreScreenEnabled() && !CrewTypeRepository.getInstance().isLoading()) {
            PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            // The back-to-pre-screen layout becomes visible only when crew selection and the
            // pre-screen are both shown, special transport mode is off and the pin is not
            // editable.
            PinViewAnimations.setVisibleAnimated(backToPreScreenLayout, !CrewTypeRepository.getInstance().isCrewSelectionHidden() && !JaldaToOrderManager.getInstance().isJaldaToMode() && !CrewTypeRepository.getInstance().isPreScreenHidden() && !isPinEditable(), null);
        }

        if (additionalView != null && isOrderModeActive()) {
            additionalView.setVisibility(View.VISIBLE);
        }

        // теперь обновим пин
        if (pinView != null) {
            // In crew pin mode the timer display is reset only when the special transport timer is
            // enabled.
            if (isCrewPinMode()) {
                pinView.setPoint(0);
                if (JaldaToOrderManager.getInstance().isTimerEnabled()) {
                    pinView.resetTimeAndRefresh();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }

        updatePinVisibility();

        if (addressTextView != null && TextUtils.isEmpty(addressTextView.getText())) {
            updateCrewCounter();
        }

        updateBottomPanelVisibility();

        // When special transport mode is on but not ready, position tracking and the timer stop
        // and crew availability is not refreshed.
        if (JaldaToOrderManager.getInstance().isJaldaToMode() && !isJaldaToReady()) {
            cancelPositionSubscriptions();
            cancelTimer();
        } else {
            refreshCrewAvailability();

            if (isPreScreenAllowed()) {
                cancelTimer();
                restoreMapState();
            }
        }

        if (OrderFacade.getInstance().isMapSelectionEnabled() || isPinEditable()) {
            // The pin is not revealed while crew types are still loading.
            if (!(pinView.getVisibility() == View.VISIBLE) && !CrewTypeRepository.getInstance().isLoading()) {
                PinViewAnimations.setVisibleAnimated(pinView, true, null);
            }
        } else {
            if (pinView.getVisibility() == View.VISIBLE) {
                PinViewAnimations.setVisibleAnimated(pinView, false, null);
            }
        }
        if (isPinEditable()) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapView.refreshIfReady();
        }

        updateBonusesPanel();
    }

    @Override
    public void animateCollapse(View simpleFab, View fullFab, View fullFabPostDelayed, View[] hidableViews, View disappearFab, View viewToDisappear, int duration, PropertyAnimator.EndListener endListener) {

        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        // Nothing is animated when no crew type is selected or when it is a bus type, and in that
        // case endListener is never called.
        if (crewType != null && !crewType.isBusType()) {
            // The disappearing views are passed only when special transport is available, and the
            // back-to-pre-screen layout only when there is a pre-screen.
            ViewLayoutUtils.animateLayoutSwap(simpleFab, fullFab, fullFabPostDelayed, hidableViews, isJaldaToAvailable() ?
                            disappearFab : null,
                    isJaldaToAvailable() ? viewToDisappear : null, bottomPanel2,
                    OrderFacade.getInstance().hasPreScreen() ? backToPreScreenLayout : null,
                    mainMenuView.getMenuTabsAndButtonView(),
                    duration,
                    ViewLayoutUtils.computeSpacing(
                            ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup())
                            , mainMenuView.getCrewTypeViewHeight()
                            , 0),
                    createAnimationEnd(isJaldaToAvailable() ? disappearFab : null,
                            isJaldaToAvailable() ? viewToDisappear : null, endListener));
        }
    }

    @Override
    public void openMarketPage() {
        final PackageManager pm = getApplicationContext().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getPackageName())));
        // resolveActivity returns null when no installed app handles the market scheme; the
        // activity then stays open.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
            // Finishing is posted to the main looper so it runs after startActivity has returned.
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            // The error message is shown only while the activity is resumed.
            if (isResumed()) {
                showMessageResource(rootLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    public void onPhoneDialRequested() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.ADDING_PHONE);
        }
    }

    @Override
    public void onShowStops() {
        mainMenuView.scheduleCrewSelectionUpdate(false);
        whenOrderLoaded(isSelected -> loadOrderBundle(isSelected));
    }

    @Override
    public void setStopEditedFlag(boolean isStopEditing) {
        if (mapView != null) {
            mapView.setStopEditedNow(isStopEditing);
        }
    }

    public void restoreStopsMarkers() {
        if (mainMenuView != null) {
            // The bottom panel refresh is delayed by 100 ms, while the markers below switch at
            // once.
            mainMenuView.postDelayed(() -> refreshBottomPanel(), 100);
        }
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapView.allowPositionUpdate();
            mapView.refreshIfReady();
        }
    }

    @Override
    public void dialOfficePhone() {
        String phone = TaxiCompanyRepository.getInstance().getOfficePhone();
        // With a null or empty office phone nothing is dialled and the activity stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dial(this, phone);
            finishWithResult();
        }
    }

    @Override
    public void onTimeout() {
        OrderFacade.getInstance().startArrivalSelection();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();
        }
        if (pinView != null) {
            // Point 1 matches arrival selection, which this method switches to above.
            pinView.setPoint(1);
        }
        if (mainMenuView != null) {
            mainMenuView.resetOrderPanel2();
        }
    }

    // диалог показывается только один раз
    protected void showSpTransUnavailableDialog() {
        // The flag is set before the dialog is shown, so any further call returns here until the
        // flag is cleared.
        if (isAddressLoading) return;
        isAddressLoading = true;
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.sp_trans_unavailable_msg)
                .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::hideCrewOptions)
                .setCancelable(false)
                .setOnDismissListener(this::clearAddressLoading)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    @Override
    public void onReload() {
        FamilyActivity.start(this, this::onFamilyChanged);
    }

    @Override
    public void onPayClick() {
        PinViewAnimations.setVisibleAnimated(pinView, false, null);
    }

    @Override
    public void onCancelClick() {
        onStart2();
        if (mapView != null) {
            prepareDepartureSelection();
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();

            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getAddressBeforeCreating();
            // The map moves only when the address has coordinates. Otherwise it stays where it is.
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
            }
        }

        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(View.GONE);
        }
        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }
        if (additionalView != null) {
            additionalView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }

        refreshSelectionView();

        // The pin check is delayed by 500 ms and is not cancelled if the activity stops first.
        new android.os.Handler().postDelayed(this::hidePinIfNeeded, 500);
    }

    @Override
    public void onTap(MotionEvent motionEvent) {
        // The same event is sent twice, first rewritten to ACTION_DOWN and then to ACTION_UP, so
        // the map sees a full tap. The order matters, and the caller's event is left with
        // ACTION_UP afterwards.
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(motionEvent);
    }

    @Override
    public boolean isBonusAvailable() {
        // The selected crew type is read twice, so the null check holds only if both reads return
        // the same value.
        return AuthManager.getInstance().isAuthorized()
                && JaldaToOrderManager.getInstance().isJaldaToEnabled()
                && JaldaToOrderManager.getInstance().isAvailable()
                && CrewTypeRepository.getInstance().getSelectedCrewType() != null
                && CrewTypeRepository.getInstance().getSelectedCrewType().isJaldaTo();
    }

    @Override
    public void onContinue() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onDeferredAction() {
        resetPendingState();
    }

    @Override
    public void onFinish() {
        // The bundle screen is opened only when bonuses are available and a bundle is required.
        // The crew dialog is closed and the crew panel stays disabled until scheduleCheck runs.
        if (isBonusAvailable() && JaldaToOrderManager.getInstance().isBundleRequired()) {
            BundleSimpleStateActivity.open(this, null);
            BaseDialogFragment.dismiss(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            scheduleCheck();
            setCrewPanelEnabled(false);
        } else {
            // On the other path the panel is enabled again before the order is reset.
            setCrewPanelEnabled(true);
            resetOrder();
        }
    }

    @Override
    public void onTick() {
        if (JaldaToOrderManager.getInstance().isJaldaToMode() || RouteManager.getInstance().isStopsShown()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
            return;
        }

        AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getAddressBeforeCreating();

        // With no address of either kind there is nothing to price. The cost view is taken out of
        // its indeterminate state and no request is made.
        if (destinationAddress == null && !OrderFacade.getInstance().hasSelectedAddress()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
            return;
        }

        // The previous cost request is released first, so only one request is ever active.
        if (costSubscription != null) {
            costSubscription.dispose();
            costSubscription = null;
        }

        if (AuthManager.getInstance().isAuthorized()) {
            if (mainMenuView != null) {
                mainMenuView.setCostLoading(true);
            }
        }

        stopTimersOnTick();

        scheduleDelayedAction();
    }

    @Override
    public void setDisplayingState(FavoriteScreenState state) {
        if (state != null) {
            switch (state) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS: {
                    // The changed flag is cleared even when the address is locked; the pin is
                    // reset and the timers are cancelled only when it is unlocked.
                    boolean selecting = OrderFacade.getInstance().getOrder().isAddressChanged();
                    if (pinView != null && selecting) {
                        OrderFacade.getInstance().getOrder().setAddressChanged(false);
                        if (!OrderFacade.getInstance().isAddressLocked()) {
                            pinView.reset();
                            cancelPositionSubscriptions();
                            cancelTimer();
                            refreshCrewAvailability();
                        }
                    }
                    lockDrawerMenu();
                    break;
                }
                // The drawer is unlocked only in NOTHING_SELECTED. A null state leaves it as it
                // is.
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    break;
                default:
                    lockDrawerMenu();
                    break;
            }
        }
    }

    @Override
    public void setIndicator(int indicator) {
        // Zero or negative heights are ignored, and bottomPaddingLocked suppresses every padding
        // change.
        if (mapView != null && indicator > 0) {
            if (!bottomPaddingLocked) {
                mapView.setBottomPadding(indicator);
                mapView.refreshIfReady();
            }
        }
    }

    @Override
    public void onCashSelected() {
        super.onCashSelected();

        // The super call runs first; then any crew picked for the order is cleared, because cash
        // was chosen.
        if (OrderFacade.getInstance().getOrder() != null) {
            OrderFacade.getInstance().getOrder().setSelectedCrew(null);
        }

        // The payment options step opens only when the payment manager requires a choice.
        if (PaymentManager.getInstance().isPaymentSelectionRequired()) {
            if (mainMenuView != null) {
                mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    // ---- The bottom panel's callbacks (it took over the main menu's job) ----

    /** The sheet slides back into place; then the crew types panel goes into its container. */
    @Override
    public void animateTransition(View view, View dragView, View dragHeader, View[] allItems, View crewTypesPanel,
                                  View crewTypesContainer, int dragContainerPadding, int offset,
                                  PropertyAnimator.EndListener listener) {
        dragView.setTranslationY(offset);
        dragView.animate()
                .translationY(0)
                .setDuration(150)
                .withEndAction(() -> applyTransitionWithView(listener, crewTypesContainer, crewTypesPanel))
                .start();
    }

    @Override
    public void hideKeyboard() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
    }

    @Override
    public void onAddingEntranceStarted() {
        updatePinVisibility();
        refreshMapState();
    }

    /** The client picked an address: with a departure from the search, the map's address asked for before is too late to replace it. */
    @Override
    public void onAddressUpdated() {
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        if (mapView != null && departure != null && "search".equals(departure.getObtainedFrom())) {
            mapView.markUserInteraction();
        }
        refreshMapState();
    }

    @Override
    public void onAddressesShown() {
        updatePinVisibility();
        updateBottomPanelVisibility();
    }

    @Override
    public void onArrivalAddressSelectionShown() {
        setArrivalAddressSelection();
    }

    @Override
    public void onStopAddressSelectionShown() {
        setArrivalAddressSelection();
    }

    @Override
    public void onDepartureAddressSelectionShown() {
        setDepartureSelection();
    }

    @Override
    public void onBonusCountChanged(int count) {
        setBonusCount(count);
    }

    @Override
    public void onBusSelected() {
        showBusSelection();
    }

    @Override
    public void onCommentEntryCompleted() {
        hideKeyboard();
        refreshMenuItems();
    }

    @Override
    public void onCrewChosen() {
        refreshSelectionView();
        updateCrewCounter();
    }

    @Override
    public void onDataLoaded() {
        refreshMapState();
        updateCrewCounter();
    }

    @Override
    public void onDisplayTypeSwapped() {
        refreshMapState();
    }

    @Override
    public void onDisplayingTypeChanged(FavoriteScreenState type) {
        // The panel's first states come in onCreate, before onStart looks the counters up (initViews).
        if (additionalView != null) {
            onDisplayingTypeChanged();
        }
    }

    /** The map's pin and markers follow the panel's new state. */
    private void onDisplayingTypeChanged() {
        updatePinVisibility();
        refreshMapState();
    }

    @Override
    public void onDragStarted() {
        hideKeyboard();
    }

    @Override
    public void onFamilyOpen() {
        onFamilyChanged();
    }

    @Override
    public void onInvoiceRequested(double amount) {
        setPrice(amount);
    }

    @Override
    public void onJaldaToCancelled() {
        resetToDefaults();
    }

    @Override
    public void onMenuChanged() {
        onMenuStateChanged();
    }

    @Override
    public void onMenuExpanded() {
        onMenuStateChanged();
    }

    @Override
    public void onMenuReset() {
        onMenuStateChanged();
    }

    @Override
    public void onMenuUpdated() {
        onMenuStateChanged();
    }

    @Override
    public void onMenuHeightChanged(int height) {
        updateMapBottomPadding(height);
    }

    @Override
    public void onNothingSelected() {
        updatePinVisibility();
        updateBottomPanelVisibility();
    }

    /** The footer's "My orders" (no new order while the live ones fill the limit): the current orders open. */
    @Override
    public void onPreOrderReady(MenuTabsAndButtonView orderPanel) {
        refreshMenuItems();
        openCurrentOrders();
    }

    @Override
    public void onScreenRefreshed() {
        refreshMapState();
    }

    /** While the user types an address, the map's own address lookup stops. */
    @Override
    public void onSearchQueryChanged(RoutePointFocus type, String query) {
        FeatureFlags.getInstance().cancelSearch();
    }

    @Override
    public void onSelectedCrewCleared() {
        onCrewSelectionReset();
    }

    @Override
    public void onSelectionChanged() {
        refreshSelectionView();
    }

    @Override
    public void setMapControlsVisible(boolean visible) {
        animateVisibleControls(!visible);
    }

    @Override
    public void setSideControlsVisible(boolean visible) {
        animateVisibleControls(!visible);
    }

    @Override
    public void setTopControlsVisible(boolean visible) {
        companyLogoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMapEnabled(boolean enabled) {
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(enabled);
        }
    }

    /** Without a crew selection step, a crew picked in the list goes straight into the order. */
    @Override
    public boolean shouldApplyCrewDirectly() {
        return !OrderFacade.getInstance().isCrewSelectionEnabled();
    }

    @Override
    public void showMarkers(MarkersDisplayingType type) {
        onTariffSelected(type);
    }

    @Override
    public void showStops() {
        onShowStops();
    }

    @Override
    public void onAddressCleared() {
        updatePinVisibility();
        refreshMapState();
    }

    @Override
    public void onFavoriteSelected() {
        refreshMapState();
        subscribeToCostUpdates();
    }

    @Override
    public void onMenuDetached() {
        updateBottomPanelVisibility();
        updatePinVisibility();
    }

    /** The cost depends on how the order is paid, so it is asked again. */
    @Override
    public void onPaymentChanged() {
        subscribeToCostUpdates();
        refreshPaymentLabel();
    }

    /** The panel's payment label (MenuTabsAndButtonView.updatePaymentSection) shows the payment chosen now. */
    private void refreshPaymentLabel() {
        MenuTabsAndButtonView tabs = mainMenuView != null ? mainMenuView.getTabsAndButtonView() : null;
        if (tabs != null) {
            tabs.refreshState();
        }
    }

    @Override
    public void onToast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    // Retry filters: a failed request is repeated only while this screen is in front.
    private boolean shouldCallAgain(Throwable error) {
        return isResumed && !isFinishing();
    }

    private boolean isConnectionError(Throwable throwable) {
        return throwable instanceof java.io.IOException;
    }

    // Only network failures are retried; a server answer that failed is not asked again.
    private boolean isRetryable(Throwable throwable) {
        return isConnectionError(throwable) && shouldCallAgain(throwable);
    }

    private static boolean shouldRetry(MainActivity activity, Throwable throwable) {
        return activity.shouldCallAgain(throwable);
    }

    private static boolean shouldRetryError(MainActivity activity, Throwable throwable) {
        return activity.isRetryable(throwable);
    }

    private static boolean shouldHideError(MainActivity activity, Throwable throwable) {
        return activity.shouldCallAgain(throwable);
    }

    private static boolean isLoadError(MainActivity activity, Throwable error) {
        return activity.isRetryable(error);
    }

    private static void logGeocodeError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private static void logAuthRefreshError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private static void logRequestError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private static void reportError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void updateGpsState(boolean isEnabled) {
        onStateChanged(isEnabled);
    }

    // With GPS off the location marker is hidden.
    private void setIcons(boolean isGpsEnabled) {
        updateLocationIcons(!isGpsEnabled);
    }

    private Drawable getCurrentLocationDrawable() {
        return BitmapUtils.getTintedDrawable(this, R.drawable.ic_gps, R.color.accent);
    }

    private Drawable getLocationArrowDrawable() {
        return BitmapUtils.getTintedDrawable(this, R.drawable.ic_arrow, R.color.accent);
    }

    private boolean isPinEnabled() {
        return OrderFacade.getInstance().isPinModeEnabled();
    }

    private boolean isCrewPinMode() {
        return isPinEnabled();
    }

    // Before centring, the map forgets the user's touch so it follows the new position.
    private void prepareMapForCentering() {
        if (mapView != null) {
            cancelPendingCallback();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
    }

    // The session stream has ended: the address subscription may be made again.
    private void onAuthRefreshed() {
        addressChangesSubscription = null;
        refreshCrewAvailability();
    }

    private void onPinHidden() {
        if (mainMenuView != null) {
            mainMenuView.updateMainContainerVisibility();
        }
    }

    private void updateOrderButtonState(boolean enabled) {
        if (mainMenuView != null) {
            mainMenuView.setOrderButtonEnabled(enabled);
        }
    }

    private void hidePinIfNeeded2() {
        hidePinIfNeeded();
    }

    private void onPaymentOptionsChanged() {
        onPaymentChanged();
    }

    private boolean isOrderActive() {
        return OrderFacade.getInstance().isOrderActive();
    }

    private boolean hasOrderInProgress() {
        return OrderFacade.getInstance().hasOrderInProgress();
    }

    // A pre-order (an order for a set time) counts as scheduled.
    private boolean hasScheduledOrder() {
        return OrderFacade.getInstance().hasPreOrder();
    }

    private void onSubscriptionError(Throwable error) {
        onLoadError(error);
    }

    private void onOrderStatusError(Throwable error) {
        onLoadError(error);
    }

    private void onGeocodeError(Throwable error) {
        onLoadError(error);
    }

    private void collapseBottomPanel() {
        if (mainMenuView != null) {
            mainMenuView.collapsePanel();
        }
    }

    private void collapseBottomSheet() {
        collapseBottomPanel();
    }

    private boolean isRouteMode() {
        return RouteManager.getInstance().isRouteMode();
    }

    private void stopTracking() {
        RouteManager.getInstance().setTrackingEnabled(false);
    }

    // ---- Helpers ----

    /** The payment methods of special transport came: the panel shows the payment afresh. */
    private void applyPaymentMethods(Map map) {
        refreshMainMenu();
    }

    /** The first change of the orders after the list came, as the status stream does. */
    private MaybeSource toOrderStatusSource(List list) {
        return createOrderStatusObservable(Boolean.TRUE);
    }

    /** The main screen needs a signed-in client unless the operator allows ordering without one. */
    private boolean isAuthRequired() {
        return !FeatureFlags.getInstance().isPreScreenEnabled() || AuthManager.getInstance().hasPhone();
    }

    /** The screen stops taking part (an auth screen covers it) or takes part again. */
    private void setScreenActive(boolean active) {
        isResumed = active;
        if (!active) {
            removeAllDialogs();
        }
    }

    /** The answers to the screen's permission request, one for each permission. */
    private Single<BundleRequest> observeBundleRequests() {
        return createPermissionsRequest();
    }

    private static void handleBundleRequest(MainActivity activity, BundleRequest request) {
        activity.handleBundleRequest(request);
    }

    /** A granted location permission starts the location; a refused one leaves the map as it is. */
    private void handleBundleRequest(BundleRequest request) {
        if (request == null) {
            return;
        }
        boolean isLocation = request.permission.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || request.permission.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (isLocation && request.granted) {
            startLocationUpdates();
        }
    }

    /** Stops the waiting animation of the pin while a new position is looked up. */
    private void dismissProgressAnimation() {
        if (pinView != null) {
            pinView.setGeocodeInProgress(false);
        }
    }

    /** The geocoder's points near the position, as found; an empty list when none. */
    private static List buildAddressList(MainActivity activity, GeoPosition position, ArrayList points) {
        return points != null ? points : new ArrayList<>();
    }

    /** The family account's members came: the bottom panel's payment shows them. */
    private static void applyEmployeeList(MainActivity activity, List employees) {
        activity.refreshMainMenu();
    }

    /** Leaves route transport: its crews, stops and routes go from the map and the panel. */
    private void closeRouteTransport() {
        RouteManager.getInstance().setRouteTransportMode(false);
        RouteManager.getInstance().clear();
        hideRouteTransportLoading();
        clearMapRoute();
        refreshMapState();
    }

    /** Hides the views laid over the map (overlay, wait progress), with the menu kept or not. */
    private void hideOverlayViews(boolean keepMenu) {
        if (mapOverlayView != null) {
            mapOverlayView.setVisibility(View.GONE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (waitProgressShadow != null) {
            waitProgressShadow.setVisibility(View.GONE);
        }
        if (!keepMenu && mainMenuView != null) {
            mainMenuView.collapsePanel();
        }
    }

    /** The crew type the settings chose becomes the screen's one. */
    private void selectCrewType(CrewType crewType) {
        if (crewType != null) {
            selectedCrewType = crewType;
            CrewTypeRepository.getInstance().selectCrewType(crewType);
            onCrewTypeUpdated(crewType);
        }
    }

    /** The route drawn on the map goes. */
    private void clearMapRoute() {
        if (mapView != null) {
            mapView.cancelRouteUpdates();
        }
        disposeRouteSubscription();
    }

    private void disposeRouteSubscription() {
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routeDisposable = null;
        }
    }

    /** A deep link's promo code is saved and applied as a typed code would be. */
    private static void handleDeepLinkCode(MainActivity activity, String promoCode) {
        if (!TextUtils.isEmpty(promoCode)) {
            AppRatingManager.getInstance().setReferralCode(promoCode);
            AppRatingManager.getInstance().setReferralCodePending(true);
            activity.applyPromoOrReferralCode();
        }
    }

    /** The screen was opened with a launch type it cannot serve. */
    private void showLaunchTypeError(int type) {
        showErrorById(R.string.error_dialog_service_temporarily_unavailable_msg);
        ErrorLogger.getInstance().log(MainActivity.class, "Unknown launch type " + type);
    }

    /** The screen has been idle: location updates stop until the client comes back. */
    private void sleep() {
        if (!isResumed) {
            stopLocationUpdates();
        }
    }

    /** The ordinary order panel for a crew type that needs no delivery details. */
    private void showOrderPanel() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }
        refreshOrderScreen();
    }

    /** Everything is chosen on the pre-screen: the order goes out without the crew dialog. */
    private void createOrderDirectly() {
        startCreateOrder();
    }

    /** The map centres on the city while no place was chosen yet. */
    private boolean shouldCenterOnCity() {
        return !hasDepartureCoordinates();
    }

    private void moveCameraTo(MapGeoPosition position) {
        if (mapView != null && position != null) {
            mapView.moveCameraTo(position, true);
        }
    }

    /** The client's orders came: the orders button and its counter show them. */
    private void onOrdersReceived(Object orders) {
        runOnUiThread(this::updateOrdersCounter);
    }

    /** The selection of addresses and crews on the map starts over. */
    private void resetSelection() {
        resetDepartureSelection();
        refreshSelectionView();
    }

    /**
     * Apply on the map search: the pin's address is kept and the panel leaves the map search as its Back does; the
     * route's cost is asked for as for a typed address.
     */
    private void onReferralButtonClick(View view) {
        onBackPressed();
        resetOrder();
    }

    /** The referral button goes once a code is applied. */
    private void refreshReferralViews() {
        if (confirmButton != null) {
            confirmButton.setVisibility(View.GONE);
        }
        refreshMainMenu();
    }

    /** Back from the order panel to the pre-screen with its crew types. */
    private void onBackToPreScreenClick(View view) {
        resetToPreScreen();
    }

    /** The chosen crew is busy: the client is told and picks another. */
    private void showDriverBusyDialog() {
        showCrewUnavailableDialog();
    }

    /** The map opens on the last known place unless the city centre is wanted first. */
    private boolean shouldUseLastLocation() {
        return !centerOnCityPending && AppPreferences.getInstance().getLastLocation() != null;
    }

    /** The screen's own views, looked up again after the operator changed. */
    private void setupBaseViews() {
        initMainViews();
        initWaitProgressViews();
        initNoGpsViews();
    }

    /** The menu and pin are refreshed once the delay passes. */
    private void scheduleRefresh(long delayMs) {
        if (delayHandler == null) {
            delayHandler = new Handler(Looper.getMainLooper());
        }
        delayHandler.postDelayed(this::refreshPinAndMap, delayMs);
    }

    /** A new price state came: the panel shows the cost again. */
    private static void onPriceReceived(MainActivity activity, Object price) {
        if (activity.mainMenuView != null) {
            activity.mainMenuView.updateCost();
        }
    }

    /** The suggested items came: the addresses on the panel show them. */
    private void onItemsLoaded(List list) {
        refreshAddresses(list);
    }

    /** An error of the order's creation: handled as a load error; true when it may be retried. */
    private static boolean handleOrderError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
        return activity.isRetryable(error);
    }

    /** The requirements counter shows its background by whether requirements are chosen. */
    private void updateRequirementsBackground() {
        tintRequirementsCounter();
    }

    /** A tap on the pin while it waits asks for the place again. */
    private void onRefreshClicked(View view) {
        onRefresh();
    }

    /** Crew types with the operator's settings came: the switch and panel show them. */
    private static void applyCrewTypesSettings(MainActivity activity, Object crewTypesWithSettings) {
        activity.updateCrewTypesSwitch();
        activity.refreshCrewTypeUi();
    }

    /** Position updates from the map go on after the location was restored. */
    private void resumePositionUpdates() {
        if (mapView != null) {
            mapView.allowPositionUpdate();
        }
    }

    /** Whether the crew menu is shown over the map. */
    private void setCrewMenuShown(boolean shown) {
        menuExpanded = shown;
        updateMenuVisibility(shown);
    }

    /** Late parts of the start: location, GPS state and the crews on the map. */
    private void runDeferredInit() {
        registerGpsReceiver();
        observeGpsState();
        refreshCrewAvailability();
    }

    /** The crew selection views (dialog, switch, panel) close. */
    private void closeCrewSelectionViews() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_BUS_DIALOG_TAG);
        if (mainMenuView != null) {
            mainMenuView.closeCrewTypes();
        }
    }

    /** The crew type chosen goes; the repository picks again. */
    private void resetCrewTypeSelection() {
        selectedCrewType = null;
        CrewTypeRepository.getInstance().resetSelectedCrewType();
    }

    /** The order screen (not the pre-screen) is the one shown. */
    private boolean isOrderScreenActive() {
        return mainMenuView != null && !mainMenuView.isPreScreenDisplayed();
    }

    /** How often the crews around are asked again, in seconds from the city's timeout. */
    private void setCrewRefreshInterval(int interval) {
        crewRefreshIntervalSec = interval;
    }

    /** Seconds between crew refreshes for the current city. */
    private int crewRefreshIntervalSec;

    /** The crew menu shows whether crews are around. */
    private void refreshCrewMenuState() {
        refreshMenuState();
        updateCrewCounter();
    }

    /** The order state kept by the facade is shown again. */
    private void restoreOrderState() {
        refreshOrderScreen();
        refreshMainMenu();
    }

    /** The list of crews changed. */
    private void onListUpdated(List list) {
        onCrewListUpdated(list);
    }

    /** The map's bottom padding follows the panel's height. */
    private void getLastBottomOffset(BottomPanelView panel) {
        updateMapBottomPadding(getBottomOffset());
    }

    private void showProgress(boolean show, String message) {
        setProgressVisible(show, message);
    }

    /** The order goes to the server after the checks pass. */
    private void startOrderCreation() {
        onOrderButtonClick(orderButton);
    }

    /** The panel and pin go back to their start once the delay passes. */
    private void scheduleDelayedReset(long delayMs) {
        if (delayHandler == null) {
            delayHandler = new Handler(Looper.getMainLooper());
        }
        delayHandler.postDelayed(this::resetMainScreen, delayMs);
    }

    /** Special orders of buses: the panel opens on the bus choice. */
    private void setBusSelectedMode() {
        showBusSelection();
    }

    /** The pin goes back to the departure address. */
    private void resetPinToDeparture() {
        resetPin();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        if (departure != null && !departure.isEmptyAddress()) {
            moveMapToPosition(new MapGeoPosition(departure.getLatitude(), departure.getLongitude()));
        }
    }

    private static MaybeSource createFlagSingle(Boolean flag) {
        return crewStateStream(flag);
    }

    /** A push asked to open the payment methods (its type names them). */
    private boolean shouldOpenPaymentMethods() {
        return "payment_methods".equals(PushMessageHandler.getInstance().getType());
    }

    /** The bottom menu hides while the map is worked with, and shows again. */
    private void updateMenuVisibility(boolean hidden) {
        if (mainMenuView != null) {
            mainMenuView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** The city of the chosen address becomes the screen's city. */
    private void setCityInfo(CityInfo city) {
        currentCity = city;
        if (mainMenuView != null) {
            mainMenuView.setCityInfo(city);
        }
    }

    /** The addresses on the panel show what the order holds now. */
    private void refreshAddressViews() {
        if (mainMenuView != null) {
            mainMenuView.refreshViews();
        }
    }

    /** Without a map the panels over it go. */
    private void hideAllPanels() {
        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(View.GONE);
        }
        if (bottomPanel3 != null) {
            bottomPanel3.setVisibility(View.GONE);
        }
        if (mainMenuView != null) {
            mainMenuView.collapsePanel();
        }
    }

    /** The map stopped at the position: its address is asked for the departure. */
    private void updateAddressFromMap(MapGeoPosition position) {
        if (mapView != null) {
            mapView.geocodePosition(position);
        }
    }

    /** The order screen: the panel's order panel. */
    private void showOrderScreen() {
        showOrderPanel();
    }

    private CrewType getSelectedCrewType() {
        return selectedCrewType != null ? selectedCrewType : CrewTypeRepository.getInstance().getSelectedCrewType();
    }

    /** The become-a-driver offer is shown once the delay passes, when the operator offers it (as the drawer's item). */
    private void onBecomeDriverTick() {
        cancelPendingCallback();
        AppRatingManager ratingManager = AppRatingManager.getInstance();
        if (ratingManager.isBecomeDriverEnabled() && !ratingManager.getBecomeDriverLink().isEmpty()) {
            onBecomeDriver();
        }
    }

    /** Delivery orders go on with their requirements. */
    private void showDeliveryPanel() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_REQUIREMENTS);
            mainMenuView.refreshViews2();
        }
    }

    /** Other orders go on with the crew type. */
    private void showDefaultPanel() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_CREW_TYPE);
            mainMenuView.refreshViews2();
        }
    }

    private void refreshCrewTypesSwitch() {
        updateCrewTypesSwitch();
    }

    /** The pin shows the waiting time (no preliminary order time is set). */
    private boolean isTimeDisplayed() {
        return OrderFacade.getInstance().getUncreatedOrder().isDepartureTimeNow();
    }

    /** Payment by bonuses is switched on for the order. */
    private boolean hasBonusPayment() {
        return PaymentManager.getInstance().isBonusFlag();
    }

    /** The bonus switch: bonuses are used or not, and the cost and bonuses shown again. */
    private void onBonusSwitchChanged(PaymentManager paymentManager, boolean isChecked) {
        paymentManager.setUseBonus(isChecked);
        paymentManager.setBonusFlag(isChecked);
        refreshRouteAndBonuses();
    }

    /** Before the screen closes its subscriptions and location go. */
    private void prepareToFinish() {
        disposables.clear();
        disposables4.clear();
        stopLocationUpdates();
    }

    /**
     * The crews changed: the counter shows them, and while the screen is in front the client's orders are loaded again, so
     * the orders count follows a ride that ended or an order cancelled elsewhere (an open check's question stays).
     */
    private void refreshOrderChecks() {
        updateCrewCounter();
        if (isResumed && AuthManager.getInstance().hasPhone()) {
            disposables.add(OrderFacade.getInstance().loadOrders().subscribeOn(Schedulers.io())
                    .subscribe(() -> { }, ErrorLogger.getInstance()::log));
        }
    }

    /** A route of route transport is being followed. */
    private boolean hasActiveRoute() {
        return RouteManager.getInstance().hasActiveRoute();
    }

    /** The departure kept for the screen is set once the map settled. */
    private void onDepartureAddressReady(AddressBeforeCreating address) {
        if (address != null) {
            OrderFacade.getInstance().setCachedDepartureAddress(address);
        }
    }

    private List filterCrewsByGroup(List crews) {
        return filterCrewsByType(crews);
    }

    /** The client's orders came: the order screen and the orders button show them. */
    private void refreshOrderState() {
        refreshOrderScreen();
        updateOrdersCounter();
    }

    private boolean isDepartureConfirmed() {
        return !OrderFacade.getInstance().isDepartureNotConfirmed();
    }

    /** A location answer: granted starts the location, refused tells the client why it is needed. */
    private void onLocationPermissionResult(Permission permission) {
        if (permission.granted) {
            startLocationUpdates();
        } else {
            handleLocationDenied(new BundleRequest(permission.name, false,
                    permission.shouldShowRequestPermissionRationale));
        }
    }

    private void onStoragePermissionResult(Permission permission) {
        handleStorageDenied(new BundleRequest(permission.name, permission.granted,
                permission.shouldShowRequestPermissionRationale));
    }

    /** The device location is asked with the system's offer to turn GPS on when it is off. */
    private void startGpsCheck() {
        requestDeviceLocation(this::onLocationReceived, true);
    }

    /** The location is asked once more; the fix moves the map. */
    private void startLocationUpdates() {
        requestDeviceLocation(this::onLocationReceived, false);
    }

    private void setBottomBarVisible(boolean visible) {
        setBottomPanelVisible(visible);
    }

    /** Crews around plus the client's orders, as the counter shows them. */
    private int getCounterTotal() {
        return extraCount + ordersCount;
    }

    private void setLoadingState(boolean loading) {
        setLoadingVisible(loading);
    }

    /** Crews wait for the screen to be ready; once it is, the pending refresh runs. */
    private void onPendingStateChanged(boolean pending) {
        crewsLoadPending = pending;
        if (!pending) {
            refreshOnPending();
        }
    }

    private void updateUiState() {
        refreshUi();
    }

    /** The crews around the departure for the current crew type. */
    private Single createCrewsRequest() {
        return CrewRepository.getInstance().loadCrews(JaldaToOrderManager.getInstance().isJaldaTo());
    }

    private void disposePendingRequest() {
        cancelPendingAddressCreationRequest();
    }

    /** The operator changed: the menu and crew types show its settings. */
    private void finishVtmUpdate() {
        refreshMainMenu();
        updateCrewTypesSwitch();
        updateOrdersCounter();
    }

    private void showPolls() {
        loadPollsIfNeeded();
    }

    /** The address markers show the order's addresses again, none focused. */
    private void resetAddressMarkers() {
        updateAddressMarkers(null);
    }

    /** A saved screen state waiting to be applied; cleared when the screen is left. */
    private HashMap pendingState;

    /** The kept order draft changed: the screen shows it. */
    private static void onOrderInfoChanged(MainActivity activity, Object cache) {
        activity.onDraftUpdated();
    }

    private static void refreshCrewsState(MainActivity activity) {
        activity.refreshCrewAvailability();
    }

    /** GPS on or off, told to the listener at once and on each change. */
    private void subscribeToGps(io.reactivex.rxjava3.functions.Consumer<Boolean> listener) {
        disposables.add(Observable.interval(0L, 2L, TimeUnit.SECONDS)
                .map(tick -> isGpsProviderEnabled())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener, ErrorLogger.getInstance()::log));
    }

    /** Help with special transport: the client is put through to support. */
    private void openJaldaToHelp() {
        onSupportRequested();
    }

    private void setOrderInfoVisible(boolean visible) {
        if (visible) {
            refreshOrderScreen();
        } else {
            hideOrderInfoViews();
        }
    }

    /** The server refused a value of the order: an editable one opens the addresses, else it goes again. */
    private void applyOrderInfo(IncorrectAttribute attribute) {
        if (attribute != null && attribute.isEditable() && mainMenuView != null) {
            mainMenuView.startEditingAllAddress();
        } else {
            startCreateOrder();
        }
    }

    private Publisher handleRetry(Flowable errors) {
        return withRetryHandling(errors);
    }

    /** A fix for the destination: the map goes there. */
    private void onDestinationLocationReceived(Location location) {
        if (location != null) {
            moveMapToPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
        }
    }

    /** The route transport loading panel goes. */
    private void hideRouteTransportLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
        if (costText != null) {
            costText.setText(null);
            costText.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /** The map answers the client's moves unless the panel holds it. */
    private boolean isMapInteractionAllowed() {
        return mapView != null && !isBottomPanelLocked;
    }

    /** The client's payment options are loaded again for the payers listed. */
    private static CompletableSource loadPaymentOptions(PaymentManager paymentManager, List list) {
        return paymentManager.reloadPaymentOptions();
    }

    /** The clients (the client and family members) came: their payment types are set afresh. */
    private static CompletableSource applyClients(PaymentManager paymentManager, List clients) {
        return Completable.fromAction(paymentManager::resetClientsPaymentTypes);
    }

    /** The special-transport bundle was created: its status screen follows it. */
    private static void forwardBundleListLoaded(MainActivity activity, List list) {
        activity.openOrderBundles();
    }

    private void showStatusMessage(String message) {
        if (statusTextView != null) {
            statusTextView.setText(message);
            statusTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    /** The crew type changed under the addresses: the client is offered to edit them. */
    private void showAddressEdit(ConstraintLayout root) {
        showCrewTypeChangedSnackbar(root);
    }

    /** Cashless was allowed: the payment shown on the panel follows. */
    private void applyPaymentOptions() {
        if (mainMenuView != null) {
            mainMenuView.updateCost();
        }
        refreshMainMenu();
    }

    private void resetPaymentOptions() {
        PaymentManager.getInstance().resetPaymentOptions();
        if (mainMenuView != null) {
            mainMenuView.resetPaymentsState();
        }
    }

    /** The client agreed: the city of the departure becomes the city. */
    private void onCityChangeConfirmed() {
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        CityInfo city = departure != null ? AppPreferences.getInstance().findCityForAddress(departure, true) : null;
        if (city != null) {
            applySelectedCity(city);
        }
    }

    /** The client stays in the current city: the map goes back to it. */
    private void onCityChangeDeclined() {
        centerMapOnCity(false);
    }

    /** Crews loaded in the background are kept for the map. */
    private static void applyCrews(List crews) {
        CrewRepository.getInstance().setCrews(crews);
    }

    /** The operator's settings are valid: the screen loads its data. */
    private void applyDataReady() {
        onDataLoaded();
        loadCrewTypes();
    }

    private static void showDataError(MainActivity activity) {
        activity.showNetworkErrorDialog(activity);
    }

    private static void onCrewSearchResult(MainActivity activity, List crews) {
        activity.onCrewsLoaded(crews);
    }

    /** The payment gate wants the place the client pays from: the location permission is asked. */
    private Observable<Permission> observePaymentEvents() {
        return new RxPermissions(this).requestEach(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void onPaymentEvent(MainActivity activity, Permission permission) {
        if (permission.granted) {
            activity.startLocationUpdates();
        }
    }

    /** The pin is back after its animation: it shows the order again and its timer restarts. */
    private void restorePinAfterAnimation() {
        if (pinView != null) {
            pinView.refreshFromOrder();
        }
        restartPinTimer();
    }

    /**
     * Runs the action now when the screen is laid out, else once it is; then the order button
     * is enabled.
     */
    private void runWhenReady(java.util.function.Consumer<Boolean> buttonState, Runnable action) {
        Runnable whenReady = () -> {
            action.run();
            buttonState.accept(true);
        };
        if (selectorReady) {
            whenReady.run();
        } else {
            setPendingAction(this, whenReady);
        }
    }

    /** The saved address chosen for the departure becomes the departure. */
    private void loadSavedDeparture() {
        AddressBeforeCreating address = SavedAddressesProvider.getInstance().getSelectedAddress();
        if (address != null) {
            applyAddress(address);
        }
    }

    private void closeCurrentScreen() {
        handleBackPress();
    }

    /** The pin was held too long without a move: it goes back to its resting state. */
    private void onPinEditTimeout() {
        resetPinState();
    }

    /** A crew tapped on the map: its dialog opens. */
    private void selectCrewOnMap(Integer markerId) {
        showSelectCrewDialog(markerId);
    }

    /** A bus of route transport tapped on the map. */
    private void selectCrewOnMapAlt(Integer markerId) {
        showSelectBusDialog(markerId);
    }

    /** The departure marker tapped: the map chooses the departure. */
    private void onDepartureMarkerClick() {
        SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.DEPARTURE);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
        }
    }

    /** The destination marker tapped: the map chooses the destination. */
    private void onArrivalMarkerClick() {
        SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.ARRIVAL);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
        }
    }

    /** A stop marker tapped: the stop's place is the one chosen by moving the map. */
    private void onStopMarkerClick(MapMarker marker) {
        OrderFacade.getInstance().setRetryCount(getDestinationIndex(marker));
        onArrivalMarkerClick();
    }

    /** A transport marker (debug) tapped: the map goes to it. */
    private void onTransportMarkerClick(MapMarker marker) {
        if (marker != null && marker.withCoordinates()) {
            moveMapToPosition(new MapGeoPosition(marker.getLatitude(), marker.getLongitude()));
        }
    }

    /** A route marker tapped: a road event there opens, else the map goes to it. */
    private void onRouteMarkerClick(MapMarker marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            showRoadEvent(marker);
        } else {
            onTransportMarkerClick(marker);
        }
    }

    /** The crew chosen goes. */
    private void resetSelectionState() {
        OrderFacade.getInstance().clearSelectedCrew();
        if (mainMenuView != null) {
            mainMenuView.clearSelectedCrew();
        }
    }

    private void refreshSelectionPanel() {
        refreshSelectionView();
    }

    /** Only a signed-in client gets a cost. */
    private static boolean shouldCalculateCost(MainActivity activity, Object isAuthorized) {
        return Boolean.TRUE.equals(isAuthorized) && !activity.isFinishing();
    }

    /** The order to cost: the uncreated order once signed in. */
    private static Maybe toOrderStream(Object connected) {
        return Maybe.just(OrderFacade.getInstance().getUncreatedOrder());
    }

    /** The order goes on with no extra data. */
    private static Maybe toEmptyList(Object order) {
        return Maybe.just(new ArrayList<>());
    }

    /** The payer is the client known; the clients are loaded once there are none yet. */
    private static Maybe applyClients(MainActivity activity, Object list) {
        List<ClientInfo> known = ClientInfoRepository.getInstance().getClients();
        return known != null && !known.isEmpty() ? Maybe.just(known)
                : ClientInfoRepository.getInstance().loadClients().toMaybe().map(clients -> (Object) clients);
    }

    /** The time zone of the city is loaded before the cost; the card chosen goes on ("" for none). */
    private static Maybe applyTimeZone(MainActivity activity, String cardId, Object clients) {
        return TimeProvider.getInstance().requestTimeZone().toMaybe().map(zone -> cardId != null ? cardId : "");
    }

    /** The cost of the order for the card chosen. */
    private static Maybe applyCrewTypes(MainActivity activity, Object cardId) {
        return OrderFacade.getInstance().loadPreliminaryInfo("".equals(cardId) ? null : (String) cardId).toMaybe();
    }

    private static void onPreliminaryCost(MainActivity activity, Object info) {
        activity.onPreliminaryInfo((OrderPreliminaryInfo) info);
    }

    private static void onPreliminaryCostError(MainActivity activity, Object error) {
        activity.onCostError((Throwable) error);
    }

    /** Orders can be made: the client is signed in and no order is being sent. */
    private boolean isOrderingAvailable() {
        return !orderCreating && AuthManager.getInstance().hasPhone();
    }

    /** The pin shows once the map settled. */
    private void showPinDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(this::showPinIfHidden, 300L);
    }

    /** A long press while special transport is shown: its address is asked at the press. */
    private void handleAddressLongTap(MotionEvent event) {
        onLongPress(event);
    }

    private void handleOrderLongTap(MotionEvent event) {
        onLongPress(event);
    }

    private void onPinLongPressTimeout() {
        resetPinState();
    }

    private void onPinTouchEnd() {
        onCommentCleared();
    }

    /** The map now chooses the destination. */
    private void prepareArrivalSelection() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    /** The map now chooses the departure. */
    private void prepareDepartureSelection() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
        setDepartureSelection();
    }

    /** The question of the bonus dialog: a number, starting at the count chosen now. */
    private AttributeItem createBonusQuestion(int currentCount) {
        Requirement.Value value = new Requirement.Value();
        value.setValueType(Requirement.ValueType.NUM);
        value.setCurrentValue((long) currentCount);
        Requirement requirement = new Requirement();
        requirement.setName(getString(R.string.dialog_bonus_hint_msg, String.valueOf(currentCount)));
        requirement.setValue(value);
        return new AttributeItem(null, requirement, AttributeItem.AttributeType.ATTRIBUTE_NUM);
    }

    /** Back from the orders history, which may have put a past order's route into the draft. */
    private void onHistoryFinished() {
        refreshMainMenu();
    }

    /** After a crew was dismissed the main screen shows its start. */
    private void restoreMainScreen() {
        resetMainScreen();
        refreshMainMenu();
    }

    /** Back from the news: the news mark shows what is still unread. */
    private void handleNewsResult(Intent intent) {
        updateNewsBadge();
    }

    /** The data the screen starts with: crew types, the client, the time zone and the orders. */
    private void loadInitialData() {
        loadCrewTypes();
        subscribeClientInfo();
        loadTimeZone();
        checkPendingOrderStatus();
    }

    /** The order panel: the order and orders buttons and the crew counter. */
    private void initOrderPanel() {
        orderButton = findViewById(R.id.geocoding_finish);
        initOrdersButton();
        updateCrewCounter();
    }

    /** The search of addresses: the departure is geocoded once the map settles. */
    private void initSearchPanel() {
        checkAddressSelection();
    }

    /** The side menu's view, which the keyboard is hidden from. */
    private View drawerView;

    private void setupDrawer() {
        drawerView = drawerLayout;
    }

    /** The streams the screen follows while it lives. */
    private void subscribeToUpdates() {
        subscribeToAppSettings();
        subscribeVtmInfo();
        subscribeOrderSubject();
        subscribeHeightChanges();
        subscribeToStatusCodes();
        subscribeClients();
        subscribePaymentEvents();
        subscribeCrewSearch();
        subscribeCrewUpdates();
    }

    /** The company logo is the menu button; the menu screen answers its taps. */
    private void initMenuButton() {
        menuButton = findViewById(R.id.taxi_company_logo_clickable);
        menuIcon = findViewById(R.id.taxi_company_logo_image);
    }

    /** A push asked to choose a crew: the crew selection opens. */
    private void showCrewSelection() {
        if (mainMenuView != null) {
            mainMenuView.showCrewSelection();
        }
    }

    /** Back on the screen: the bonuses and the menu follow the client's state. */
    private void refreshUserState() {
        updateBonusesVisibility();
        updateBonusesPanel();
        refreshMenuItems();
    }

    /** The markers of the map show the order's addresses. */
    private void updateMarkers() {
        if (mapView != null) {
            mapView.updateMapMarkers(null);
        }
    }

    /** The departure has a place on the map. */
    private boolean hasDepartureCoordinates() {
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    /** The map goes to the device's last known place. */
    private void centerOnCurrentPosition() {
        Location location = AppPreferences.getInstance().getLastLocation();
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            moveMapToPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
        }
    }

    /** The city follows the departure: it is checked whenever the departure changes. */
    private void subscribeToCityUpdates() {
        if (cityDisposable != null) {
            cityDisposable.dispose();
        }
        cityDisposable = OrderFacade.getInstance().getOrderSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> scheduleCityCheck(500L), ErrorLogger.getInstance()::log);
        disposables.add(cityDisposable);
    }

    /** The order buttons follow whether an order can be made now. */
    private void updateOrderButtons() {
        updateOrderButtonState(isOrderingAvailable());
        updateOrdersCounter();
    }

    /** The news mark shows whether unread news wait. */
    private void updateNewsBadge() {
        disposables4.add(StatusMonitor.getInstance().observeStatus()
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> updateOverlayVisibility(count), ErrorLogger.getInstance()::log));
    }

    /** A route is still being loaded. */
    private boolean isRouteUpdatePending() {
        return RouteManager.getInstance().isBusy();
    }

    /** Delayed tasks stop when the screen is no longer seen. */
    private void stopPendingTasks() {
        cancelTimer();
        cancelPendingRunnable();
        cancelDelayedAction();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    /** The map shows the order again after it was sent or the pre-screen came back. */
    private void restoreMapState() {
        refreshMapState();
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    /** A city the operator does not list: the city is kept and the operator is chosen again. */
    private void applyVtmCity(CityInfo city) {
        if (city != null) {
            LocationProvider.getInstance().setCurrentCity(city);
            SelectVtmActivity.start(this);
        }
    }

    private void saveCity(CityInfo city) {
        applySelectedCity(city);
    }

    /** Special transport can be shown: its order is known. */
    private boolean isJaldaToReady() {
        return JaldaToOrderManager.getInstance().hasOrder();
    }

    /** The listener learns whether special transport is selected (a bundle is made only then). */
    private void whenOrderLoaded(java.util.function.Consumer<Boolean> listener) {
        listener.accept(JaldaToOrderManager.getInstance().isJaldaToSelected());
    }

    private void resetPendingState() {
        pendingState = null;
        setPendingAction(this, null);
    }

    /** The crew panel answers taps or not. */
    private void setCrewPanelEnabled(boolean enabled) {
        if (mainMenuView != null) {
            mainMenuView.setCrewTypesEnabled(enabled);
        }
    }

    /** The ticking timers stop before the next step is scheduled. */
    private void stopTimersOnTick() {
        cancelTimer();
        cancelPendingCallback();
    }

    /** The client's orders by id, for the counter of orders on the map. */
    private static Single<Map> fetchEtasForOrders(MainActivity activity, List<CreatedOrder> orders) {
        return Single.fromCallable(() -> {
            Map byId = new HashMap();
            if (orders != null) {
                for (CreatedOrder order : orders) {
                    if (order != null) {
                        byId.put(order.getOrderId(), order);
                    }
                }
            }
            return byId;
        });
    }

    private static void onEtasLoaded(MainActivity activity, Object ordersById) {
        activity.updateMapCount((Map) ordersById);
    }

    private static void onEtasError(MainActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    /** The operator's settings could not be read: the client is told the service is unreachable. */
    private void onCombinedDataError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        showDataError(this);
    }

    /** The screen is laid out: actions waiting for it may run. */
    private boolean selectorReady;

    private static void setSelectorReady(MainActivity activity, boolean ready) {
        activity.selectorReady = ready;
    }

    /** The order goes out once every check before it passes; the crew screen opens on the created order. */
    private void sendOrderRequest() {
        trackCreateOrderClick();
        runOrderChecks(passed -> {
            if (passed) {
                orderCreating = true;
                disposables.add(OrderFacade.getInstance().createOrder()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnTerminate(() -> setProgressVisible(false, null))
                        .subscribe(order -> {
                                    SelectCrewActivity.launchWithCallbacks(this, this::enableInteraction, this::refreshMainMenu, false);
                                    // The tab or entrance step the order was sent from closes, as the crew dialog's branch closes it (hideCrewTypes2).
                                    if (mainMenuView != null && (mainMenuView.isTabsSelectionOpen() || mainMenuView.isAddingEntrance())) {
                                        mainMenuView.onNothingSelected();
                                    }
                                }, this::onCreateOrderError));
                orderCreating = false;
                onOrderSent();
            } else {
                setProgressVisible(false, null);
            }
        });
    }

    private void openAuthScreen() {
        AuthActivity.start(this, true);
    }

    /** The order paid by Google Pay was made, or the client is told it was not. */
    private static void onGpayOrderCreated(MainActivity activity, Boolean created) {
        if (Boolean.TRUE.equals(created)) {
            activity.onOrderSent();
        } else {
            activity.showCreateOrderError();
        }
    }

    /** The connection is down: the client is told. */
    private void showOffline() {
        showErrorById(R.string.dialog_network_error_msg);
    }

    /** The route being chosen is dropped. */
    private void resetRouteState() {
        RouteManager.getInstance().clear();
        clearMapRoute();
    }

    private void startDepartureSelection() {
        prepareDepartureSelection();
    }

    /** The connection is back: the screen's data is loaded again. */
    private void reloadData() {
        loadInitialData();
        refreshCrewAvailability();
    }

    private void requestGeocodeDelayed(MapGeoPosition center) {
        requestGeocodeAt(center);
    }

    /** How many of the crews around serve route transport. */
    private static SingleSource<Integer> countRouteCrews(RouteManager route, List crews) {
        int count = 0;
        if (crews != null) {
            for (Object crew : crews) {
                if (crew instanceof CrewInfo && ((CrewInfo) crew).getCrewGroupId() == route.getRouteTransportCrewTypeId()) {
                    count++;
                }
            }
        }
        return Single.just(count);
    }

    /** Route transport goes on while the screen is in its mode and crews of it are around. */
    private static boolean shouldContinueRouteTransport(MainActivity activity, Integer count) {
        return count != null && count > 0 && RouteManager.getInstance().isRouteTransportMode()
                && !activity.isFinishing();
    }

    /** The routes of route transport, loaded once its crews are known. */
    private static MaybeSource prepareRouteTransport(RouteManager route, List crews) {
        return buildRouteObservable(route, crews);
    }

    /** Then the crew types of route transport. */
    private static MaybeSource completeRouteTransport(RouteManager route, List routes) {
        return getCrewTypesObservable(route, routes);
    }

    private static void handleRouteTransportLoaded(MainActivity activity, RouteManager route, List transport) {
        activity.hideRouteTransportLoading();
        activity.onRoutesReceived(route, transport);
    }

    /** The discount cards came: the payment on the panel shows them. */
    private void onDiscountCardsLoaded(List cards) {
        runOnUiThread(this::refreshMainMenu);
    }

    private static void handleAddressSearchResult(MainActivity activity, List addresses) {
        activity.refreshAddresses(addresses);
    }

    /** The referral code the profile carries was checked: it is applied as a checked code is. */
    private static void onReferralCodeChecked(MainActivity activity, Object response) {
        onReferralCodeChecked(activity, AuthManager.getInstance(),
                AppRatingManager.getInstance().getReferralCode(), (CodeResponse) response);
    }

    /** The crews around were counted: the counter shows them beside the client's orders. */
    private void updateCrewCount(Integer crewCount) {
        extraCount = crewCount != null ? crewCount : 0;
        updateCrewCounter();
    }

    /** The cost of the order (0: the one being made) with the card chosen. */
    private static Publisher createCostRequest(long orderId, String cardId, List list) {
        return OrderFacade.getInstance().loadPreliminaryInfo(cardId).toFlowable();
    }

    private static void onOrdersLoaded(MainActivity activity, Object crews) {
        activity.onOrdersLoaded((List) crews);
    }

    /** Debug crews are asked again after a failure, as crews are. */
    private static Publisher crewsRetryHandler(MainActivity activity, Flowable errors) {
        return retryDelayedErrors(activity, errors);
    }

    /** Opens the main screen from another screen (the order bundles' status). */
    public static void startMain(Context ctx) {
        launch(ctx);
    }

    /** The crew screen holds its callbacks weakly: the screen keeps them alive. */
    private BaseActivity.Callback selectCrewCallback;
    private BaseActivity.Callback selectCrewCancelCallback;
}
