/*
 * Turns the order, special-transport, history, route and crew singletons into marker lists, route
 * lines and camera targets, and leaves the drawing to subclasses through abstract hooks such as
 * updateMarkers, drawRoute, showDestinationMarker and moveCameraTo. updateForScreen picks a draw
 * routine by activeState. Once initiatingState has left FIRST_INITIATING, updateViewForState picks
 * a camera routine for the same state. Centre positions pushed into positionRelay go through a
 * debounced reverse-geocoding chain, and onCreatingChanged writes each fresh result into the
 * favourite, the edited order or the new order, according to mode and addressRole.
 * initMapSubscriptions starts the geocoding, crew-selection and 3-second overlay subscriptions;
 * onPause disposes the first two.
 */
package com.zenrenix.taxophone.view.view.map.maps;
import android.location.Location;
import android.util.Pair;
import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import functional.Mapper;
import geometry.DistanceCalculator;
import analytics.AnalyticsProvider;
import app.favorite.model.CrewSortOrder;
import markers.MapMarker;
import app.favorite.model.MarkersDisplayingType;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import app.order.OrderFacade;
import app.prefs.AppPreferences;
import app.melmeza.JaldaToOrderManager;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.MarkerIconView;
import java.util.concurrent.CopyOnWriteArrayList;
import crewgroups.CrewGroupManager;
import gps.GpsSettings;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.RoutePointFocus;
import io.reactivex.rxjava3.core.Observable;
import routes.RouteManager;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.view.view.base.TouchHandler;
import java.util.Iterator;
import app.radius.TaxiCompanyRepository;
import app.geo.FeatureFlags;
import location.LocationProvider;
import logging.ErrorLogger;
import mapdata.MapDataCache;
import mapmodels.InitiatingState;
import markers.MapOverlay;
import markers.MarkerLayer;
import markers.MarkerState;
import markers.PolylineLayer;
import io.reactivex.rxjava3.core.SingleSource;
import androidx.core.content.ContextCompat;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.DistanceUtils;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.utils.BitmapUtils;
import java.util.concurrent.TimeUnit;
import app.favorite.inject.AddressCreatedCallback;
import storage.PreferencesStore;
import markers.MapMarker;
import rating.AppRatingManager;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import geo.LocationCalculator;
import geomath.GeoMath;
import geocoding.GeocodeOptions;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.MarkerCustomViewLayout;
import java.util.Date;
import time.TimeProvider;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.core.graphics.ColorUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Base map view. Each draw method below builds a flat list of markers and routes and passes it to
 * updateMarkers. The boolean argument decides whether the map is cleared first.
 *
 * Abstract base for map views. It holds the camera, marker, route and gesture state that the
 * subclasses share, and the refresh helpers that build markers and camera targets from the order,
 * route and crew providers.
 */
public abstract class AbstractMapView extends OverScrollBaseView {


    /// <summary>
    /// Обработчик взаимодействия с картой
    /// </summary>
    protected MapListener listener;

    /// <summary>
    /// Флаг первой отрисовки маркеров заказа
    /// </summary>
    private boolean clearOnNextDraw = true;


    /// <summary>
    /// Текущая позиция центра карты
    /// </summary>
    protected MapGeoPosition currentPosition;

    /// <summary>
    /// Текущее состояние карты
    /// </summary>
    protected MarkersDisplayingType activeState;


    /// <summary>
    /// Текущие назначенные сортировки машин
    /// </summary>
    private CrewSortOrder crewSortOrder;

    /**
     * Set only through setShouldUseGeocoding. initMapSubscriptions reads it once and builds and
     * subscribes the geocoding chain only if it is true at that moment, so it must be set before
     * that call to have any effect.
     */
    private boolean needsUpdate;
    /**
     * Set through setLockZoomAnimation. While it is true, shouldRefreshZoom answers false whatever
     * the zoom. It starts true, so zoom refreshes stay off until the setter passes false.
     */
    private boolean firstLoad = true;

    /**
     * Set through setDisplayType. onCreatingChanged, applyGeocodedAddress, getAddressLatLng and
     * setCenterPosition branch on it. A null mode matches neither FAVORITE_ADDRESS nor
     * UPDATE_ORDER, so geocoded addresses then go into the new order, and isCrewMapMode treats
     * null as crew mode.
     */
    protected MapMode mode;
    /**
     * Centre last computed by a camera routine, for example the centre of a fitted route or the
     * midpoint between crew and address. Routines assign whatever the centre helper returns, so it
     * can become null, and moveToOrderPoint sets it to null before a plain camera move.
     */
    protected LatLng lastCenter;
    /**
     * Replaced by a fresh TouchHandler on each initMapSubscriptions call, so any state it held is
     * lost at that point.
     */
    protected com.zenrenix.taxophone.view.view.base.TouchHandler cameraState;
    /**
     * Either this flag or canGeocodeFromMapPosition lets canGeocode pass. Outside UPDATE_ORDER
     * mode, applyGeocodedAddress clears both after each result. The next lookup then waits until a
     * setter, updateFromOrderAddresses or a stale result in onCreatingChanged sets one of them
     * again.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    /**
     * While true, the route-fitting camera routines (showPreliminaryRoute, updateRoutePositions,
     * updateHistoryRoute, updateMapBounds, updateCameraToRoute, refreshTrackRoute,
     * showAssignedCrewRoute) skip showDestinationMarker and drawRoute. This class only reads the
     * flag.
     */
    protected boolean geocodingLocked = false;
    /**
     * Marker events for subscribeCrewUpdates, which keeps those that isCrewMarkerVisible accepts
     * and passes them to onCrewSelected. It is a raw PublishSubject, so each item is cast to
     * MapMarker there.
     */
    protected PublishSubject eventSubject = PublishSubject.create();
    /**
     * cancelAddressSubscription disposes this without nulling it. subscribeAddressUpdates then
     * sees isDisposed() and subscribes again.
     */
    private Disposable addressSubscription;
    /**
     * Holds the 3-second interval from prepareMapState, whose ticks call refreshOverlays.
     * cancelRouteUpdates disposes and nulls it, and prepareMapState starts a new interval only
     * when it is null. Every draw routine that calls cancelRouteUpdates therefore stops the ticks
     * until initMapSubscriptions runs again.
     */
    protected Disposable routeSubscription;
    /**
     * The geocoding chain built by prepareAddressSource; each call replaces it. While it is null,
     * subscribeAddressUpdates does nothing.
     */
    private Observable addressSource;
    /**
     * Holds the geocoding and crew-selection subscriptions. onPause and stopCrewUpdates clear it,
     * which disposes both. The interval in routeSubscription is not held here, so clearing this
     * does not stop the overlay ticks.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Disposables of running marker animations; clearAnimations disposes all of them through
     * clear().
     */
    protected CompositeDisposable animations = new CompositeDisposable();

    /**
     * A copy-on-write list, so clearAnimations can walk it while other code adds animators.
     * clearAnimations cancels the running ones and then empties the list.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * isSameStamp() answers true only when savedStamp is non-zero and currentStamp equals it, so a
     * zero savedStamp never matches.
     */
    protected int savedStamp;
    protected int currentStamp;

    /**
     * Read from resources when the class is initialised, so TaxophoneApplication.instance() must
     * already return the running application before any code first touches this class.
     */
    public static final int LONG_MAP_PADDING_PX = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.long_map_padding);
    /**
     * MAP_PADDING_PX below equals this value. SHORT_MAP_PADDING_PX is half of it with integer
     * division, so 33 px gives 16 px.
     */
    public static final int STANDARD_MAP_PADDING_PX = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
    /**
     * Shared interpolator; MARKER_INTERPOLATOR below refers to this same object.
     */
    protected static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Whole zoom levels for subclasses. getScaleForZoom writes the same thresholds 10 to 16 as
     * literals, so changing these constants does not move them.
     */
    protected final int ZOOM_LEVEL_10 = 10;
    protected final int ZOOM_LEVEL_11 = 11;
    protected final int ZOOM_LEVEL_12 = 12;
    protected final int ZOOM_LEVEL_13 = 13;
    protected final int ZOOM_LEVEL_14 = 14;
    protected final int ZOOM_LEVEL_15 = 15;
    protected final int ZOOM_LEVEL_16 = 16;
    protected final int ZOOM_LEVEL_17 = 17;
    /**
     * colorEvaluator below refers to this same evaluator.
     */
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Entry of the geocoding chain built by prepareAddressSource. geocoder and geocodeSubject are
     * initialised from it further down, after it in field order, so all three name one subject.
     * Moving those aliases above this field would leave them null, because instance fields are
     * initialised in textual order.
     */
    protected PublishSubject positionRelay = PublishSubject.create();
    /**
     * Set by markMapReady and never cleared in this class. Until then refreshIfReady draws nothing
     * and canUseMapGestures answers false.
     */
    protected boolean mapReady;
    /**
     * One-shot flag. buildOverlays, updateJaldaToRoute, updateJaldaToPlanRoute and
     * updateUncreatedOrderRoute pass it as the second updateMarkers argument and then clear it;
     * showAllMarkers sets it again.
     */
    protected boolean needsFit;
    /**
     * Set by the first applied geocoding result in onCreatingChanged; later results run
     * updateViewForState instead. Once it is true, showCrewToClientRoute skips its
     * crew-and-departure fit and moveToOrderPoint skips its move to the crew.
     */
    protected boolean cameraMoved;
    protected GpsSettings.MapProviderType mapType;
    protected boolean autoCenter = true;
    protected boolean cameraIdle = true;
    /**
     * -1 means no rotation is in progress. resetRotation sets both values back to -1 and clears
     * rotating.
     */
    protected float startRotation = -1.0F;
    protected float endRotation = -1.0F;
    protected boolean rotating;
    protected long lastFrameTime;
    protected long lastUpdateTime;
    protected float zoomStep;
    protected GestureDetector gestureDetector;
    protected TouchHandler touchHandler;
    protected MotionEvent touchEvent;
    /**
     * Starts true; showAllMarkers sets it true again before redrawing.
     */
    protected boolean needCheckAllPointVisible = true;
    protected boolean markersReady = true;
    protected int lastMarkerCount;
    protected int routePadding;
    protected boolean followingEnabled;
    /**
     * refreshRouteState stores here the colour held in selectedCrewGroup with its alpha set to 0.
     */
    protected int routeStyle;
    /**
     * Cleared by clearTrackFlag 1.5 seconds after scheduleInitialUpdate posts it.
     */
    protected boolean trackLoaded;
    /**
     * Camera target for the first updateViewForState pass; setMapInitialPosition replaces it.
     */
    protected MapGeoPosition mapInitialPosition = new MapGeoPosition();
    /**
     * Moves once from FIRST_INITIATING to AFTER_FIRST_INITIATING, in onLayout or in
     * updateViewForState. The per-state camera routines in updateViewForState run only after that
     * move.
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    protected Disposable pendingDisposable;
    /**
     * refreshRouteState stores the accent colour here, with alpha 40 on dark accents and 70 on
     * light ones, so the field holds a colour value.
     */
    protected int selectedCrewGroup;
    protected long lastRouteTime;
    protected Disposable pinAnimation;
    protected Disposable crewAnimation;
    protected Disposable overlayAnimation;
    protected Runnable updateRunnable;
    /**
     * Holds the pending crew-selection release from scheduleUpdate; cancelPendingUpdate removes
     * the callback and nulls the handler.
     */
    protected Handler handler;
    /**
     * Together with delayedHandler, holds the pending trackLoaded reset from
     * scheduleInitialUpdate; cancelDelayedUpdate removes it and nulls both.
     */
    protected Runnable delayedRunnable;
    protected Handler uiHandler;
    protected PolylineLayer orderRoute;
    protected MapRouteDescriptor crewTrack;
    protected MarkerLayer crewMarkers;
    protected MarkerLayer addressMarkers;
    protected MarkerLayer stopMarkers;
    protected MarkerLayer entranceMarkers;
    protected MarkerLayer locationMarkers;
    protected MarkerLayer routeMarkers;
    protected MarkerLayer trackMarkers;
    /**
     * setBottomPadding stores values up to three quarters of the screen height here and ignores
     * larger ones, keeping the previous value.
     */
    protected int bottomPadding;
    protected float lastZoom;
    protected boolean focusChanged;
    /**
     * Starts true, and allowPositionUpdate sets it true again. While it is false, updateMapBounds,
     * updateCameraToRoute, updateFromOrderAddresses and updateRoutePositions return without moving
     * the camera.
     */
    protected boolean active = true;
    private int currentMapPadding;
    /**
     * Set by setPinTopMargin.
     */
    private int pinTopMargin;
    private boolean markersEnabled = true;
    /**
     * Handshake between redrawAll and drawRouteStops. The first redrawAll with a selected route
     * sets it and passes true to updateMarkers. drawRouteStops clears it outside route-selection
     * mode and forces its own reset argument to true once.
     */
    private boolean needsRouteRefresh;
    protected boolean addressSelectionActive;
    private Observable addressObservable;
    private Handler delayHandler;
    /**
     * Callback of the one-second crew-selection throttle; see scheduleUpdate and
     * cancelPendingUpdate.
     */
    private Runnable pendingUpdate;
    /**
     * refreshMapMarkers clears it on each run.
     */
    private MarkerState selectedMarkerState;
    private MapOverlay routeOverlay;
    private MapDataCache mapDataCache;
    /**
     * Work copy of an order being changed. In UPDATE_ORDER mode, onCreatingChanged writes geocoded
     * addresses into it, and into createdSpecialOrder only when this is null.
     */
    private UpdatedOrder updatedOrder;
    private boolean needShowGpsBtn;
    /**
     * Special-transport order being changed; onCreatingChanged and showArrivalPosition use it only
     * when updatedOrder is null.
     */
    private JaldaToOrder2 createdSpecialOrder;
    /**
     * Set by setStopEditedNow and read through isStopEdited.
     */
    private boolean stopEditedNow;
    /**
     * Throttle for marker selection. onCrewSelected clears it and forwards the marker;
     * onUpdateTick, through cancelPendingUpdate, sets it again one second later.
     */
    private boolean canUpdate = true;
    /**
     * Set by setTouchedByUser; isTouchedByUserActive also requires an active route.
     */
    private boolean touchedByUser;

    /**
     * Time of the last user action in milliseconds. geocodePosition stamps positions with it, and
     * onCreatingChanged drops any result whose stamp no longer equals it. A markUserInteraction
     * call during a pending lookup therefore makes that lookup's result stale.
     */
    protected long lastUserActionTime;
    /**
     * Told about each address saved in FAVORITE_ADDRESS mode.
     */
    private AddressCreatedCallback favoriteEditListener;
    /**
     * Role of the address that moving the map edits. It is set by setSelectedAddressType and
     * setAddressTypeToSelectByMoving and nulled by drawRouteStops. onCreatingChanged,
     * getCenterLatLng and updateFromOrderAddresses branch on it. Outside FAVORITE_ADDRESS mode, a
     * null role writes no order address.
     */
    private RoutePointFocus addressRole;
    protected boolean mapLoaded;
    protected boolean cameraMoving;

    /**
     * Set by both setInteractionBlocked and setUserInteracted. While it is true,
     * scheduleInitialCenter, updateOrderRoute and showAssignedCrewRoute leave the camera where it
     * is.
     */
    private boolean blocked;
    protected boolean canGeocodeFromCurrentPosition2;

	/**
	 * Set by setNeedToAnimateAfterGeocoding.
	 */
	private boolean isEnabled = true;
    /**
     * Value of activeState before the last setMarkersDisplayingType call. updateRoute compares it
     * with activeState to tell animateCameraTo whether the state changed.
     */
    protected MarkersDisplayingType previousMarkersDisplayingType;
    protected MapRouteDescriptor mapController;
		protected Disposable mapOverlay;

    /** Запрещает автоматическое перемещение камеры. */
    private boolean cameraPositionLocked;
		
		protected MapRouteDescriptor routeTrack;
		
		/**
		 * Callbacks executor
		 */
		protected Handler delayedHandler;
		/**
		 * Cache for getAnimTrackBackgroundColor, where 0 means not yet computed.
		 */
		private int trackBackgroundColor;
		protected int fixedValue;

    /// <summary>
    /// Интерфейс для взаимодействия разных обработчиков с картой
    /// </summary>
    public interface MapListener {
        void onMapReady();

        /**
         * Called from setCenterPosition with each debounced centre that passed canGeocode. In CHAT
         * state no lookup follows; in other states the reverse-geocoding request for that centre
         * follows.
         */
        void onMapPositionChanged(MapGeoPosition position);

        void onCameraMoved();

        /**
         * Called by onCreatingChanged after a fresh result has been written, together with
         * onAddressApplied.
         */
        void onLoadFinished();

        void onLocationRequested();

        /**
         * When true, drawFreeOrderPoints and refreshMapMarkers add a marker at the last known
         * location, but only while no addresses are set.
         */
        boolean canSelectAddress();

        /**
         * Called by onCrewSelected, at most once per second because of the canUpdate throttle.
         */
        void onMarkerSelected(MapMarker marker);

        /**
         * Called by onGeocodingFinished when a centre enters the geocoding chain, before the
         * debounce, except in UPDATE_ORDER mode.
         */
        void onCameraMoved2();

        /**
         * Called when a departure chosen on the map belongs to a city that AppPreferences can
         * resolve.
         */
        void onCityChanged(CityInfo city);

        /**
         * Does nothing by default. For one fresh result it is called twice: by
         * applyGeocodedAddress inside the chain and again by onCreatingChanged.
         */
        default void onAddressApplied() {
        }
    }

    /// <summary>
    /// Отображение маршрута до адреса назначения
    /// </summary>
    private void drawDestinationRoute() {

        // Draw routine for ORDERED_CREW_AND_ARRIVAL_ADDRESS. Every draw routine clears the chosen
        // list tab, so getAvailableCrews falls back to NEAREST until setSelectedListTab sets it
        // again. This routine ends by disposing the overlay interval through cancelRouteUpdates.
        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        // The active order's assigned crew and destination take precedence. The facade's current
        // crew and the uncreated destination are used only when those are missing or have no
        // coordinates.
        OrderFacade facade = OrderFacade.getInstance();
        CreatedOrder order = facade.getActiveOrder();
        CrewInfo selectedCrew = facade.getCurrentCrew();
        AddressBeforeCreating uncreatedDestination = facade.getUncreatedOrder().getDestinationAddress();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        AddressAfterCreating destinationAddress = order != null ? order.getDestinationAddress() : null;

        // Экипажи не отображаются, если фасад разрешает перезаказ
        if (facade.isRetryAllowed()) {
            // With a retry allowed no crew marker is drawn, and because crewInfo is now null the
            // empty-address fallback below may fire.
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркера адреса назначения
        if (destinationAddress != null && destinationAddress.withCoordinates())
            limesterMapList.add(new MapMarker(destinationAddress, false, getContext()));
        else if (uncreatedDestination != null && uncreatedDestination.withCoordinates())
            limesterMapList.add(new MapMarker(uncreatedDestination, false, getContext()));
        else if (crewInfo == null || !crewInfo.withCoordinates()) {

            // Reached when neither destination has coordinates and there is no assigned crew with
            // coordinates. The marker sits at the last known location or the city centre, or has
            // no coordinates when neither is known.
            AddressBeforeCreating emptyAddress = new AddressBeforeCreating();
            fillAddressCoordinates(emptyAddress);
            limesterMapList.add(new MapMarker(emptyAddress, false, getContext()));
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            // Debug markers are added only while debug settings are on and hold positions.
            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Добавление адресов комбо
        List<MapGeoPosition> destinationCombo = order != null ? order.getCombinedOrderDestAddressesPoints() : null;
        // In a combined order, the destinations of the other orders get their own markers.
        if (order != null && order.isPartOfCombined() && !CollectionUtils.isEmpty(destinationCombo))
            limesterMapList.addAll(DirectionProvider.createComboMarkers(getContext(), destinationCombo));

        // Получение маршрута до адреса назначения
        if (order != null) {

            // Any non-empty route is drawn here; the third createRoute argument is -112 for a
            // combined order and -113 otherwise.
            MapGeoPosition[] routeToDestination = order.getRouteToDestAddress();

            if (order.isPartOfCombined()) {
                if (!CollectionUtils.isEmptyArray(routeToDestination))
                    limesterMapList.add(DirectionProvider.createRoute(routeToDestination, null, -112));
            } else if (!CollectionUtils.isEmptyArray(routeToDestination))
                limesterMapList.add(DirectionProvider.createRoute(routeToDestination, null, -113));
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            // clearOnNextDraw is true only on the first draw after drawOrderPoints or
            // drawJaldaToDeparture set it. Later redraws update the map without clearing.
            // If the list is empty, the flag keeps its value until a non-empty draw.
            clearAnimations();
            updateMarkers(limesterMapList, clearOnNextDraw);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();
    }

    /// <summary>
    /// Отображение экипажей заказа
    /// </summary>
    private void drawFreeOrderPoints() {

        // Draw routine for PRE_SCREEN_CREWS; like the others, it clears the list tab choice first.
        crewSortOrder = null;

        // Получение текущего заказа и списка экипажей
        OrderFacade facade = OrderFacade.getInstance();
        // No crews are shown while a special-transport order is active, when no crew type is
        // current, or for a partner crew type.
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List uncreatedCrews = (JaldaToOrderManager.getInstance().isActive()
                || crewType == null || crewType.isPartnerType())
                ? null
                : CrewRepository.getInstance().getCrews();

        // getAddresses returns an empty list in PRE_SCREEN_CREWS, the state that calls this
        // routine, so no address markers come from it and the location check below only depends on
        // the listener.
        List<AddressWithIndex> addresses = getAddresses();

        // The crew-type-selected flag is passed as the second updateMarkers argument and then
        // reset, so only the first draw after a crew type is chosen passes true.
        boolean isManual = CrewTypeRepository.getInstance().isCrewTypeSelected();

        // The selected crew is handed on only while the facade says crews are visible.
        UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();
        CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();

        // Получение адресных маркеров и не созданного экипажа
        List limesterMapList = DirectionProvider.createMarkers(uncreatedCrews, addresses, facade.isCrewVisible() ? selectedCrew : null, true, getContext());

        // Текущее местоположение, если обработчик разрешает выбор адреса
        Location currentLocation = (listener != null && listener.canSelectAddress()) ? AppPreferences.getInstance().getLastLocation() : null;

        // Добавление маркера для текущего местоположения, если нет заданных адресов
        if (currentLocation != null && addresses.isEmpty()) {
            // Added when the listener allows address selection and a last location exists; a null
            // marker is skipped.
            MapMarker currentLocationMarker = createMarkerFromLocation(currentLocation);
            if (currentLocationMarker != null)
                limesterMapList.add(currentLocationMarker);
        }

        // Добавление пустого маршрута
        limesterMapList.add(DirectionProvider.createRoute(null, null, -104));

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Entrance markers appear only at zoom 16 or closer; at 15.9 they are left out.
        float mapZoom = getCurrentMapZoom();
        if (mapZoom >= 16) {
            List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                ArrayList entranceMarkers = DirectionProvider.createEntranceMarkers(getContext(), entrancePoints);
                if (!CollectionUtils.isEmpty(entranceMarkers))
                    limesterMapList.addAll(entranceMarkers);
            }
        }

        // Очистка анимаций
        clearAnimations();

        // Отображение списка инфо-маркеров на карте
        updateMarkers(limesterMapList, isManual);

        // Сброс флага выбора типа экипажа
        if (isManual)
            CrewTypeRepository.getInstance().setCrewTypeSelected(false);
    }

    /// <summary>
    /// Отображение экипажей заказа
    /// </summary>
    private void drawSourceRoute() {

        // Draw routine for ORDERED_CREW_AND_DEPARTURE_ADDRESS. It draws the crew, the departure,
        // the routes to the release point and along the combined track, the release point and the
        // combined departures.
        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        // Crews follow the same precedence as in drawDestinationRoute: the assigned crew first,
        // then the facade's current crew.
        OrderFacade facade = OrderFacade.getInstance();
        CreatedOrder order = facade.getActiveOrder();
        CrewInfo selectedCrew = facade.getCurrentCrew();
        UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        AddressAfterCreating sourceAddress = order != null ? order.getDepartureAddress() : null;

        // Экипажи не отображаются, если фасад разрешает перезаказ
        if (facade.isRetryAllowed()){
            // With a retry allowed neither crew is drawn.
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркеров адреса подачи
        if (sourceAddress != null) {

            if (!sourceAddress.withCoordinates()) {
                // The fallback coordinates go into a new AddressAfterCreating built from the
                // order's address, so the object the order returned receives no setter calls.
                sourceAddress = new AddressAfterCreating(sourceAddress);
                fillAddressCoordinates(sourceAddress);
            }

            MapMarker departureMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(departureMarker);
        } else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {

            // An uncreated departure is drawn even when it has no coordinates.
            AddressBeforeCreating sourceUncreatedAddress = uncreatedOrder.getDepartureAddress();

            MapMarker departureMarker = new MapMarker(sourceUncreatedAddress, true, getContext());
            limesterMapList.add(departureMarker);
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Получение сегментов маршрута до адреса подачи/отпр.точки
        if (order != null) {

            // The route is drawn only with at least two points; combined orders use code -112,
            // others -106.
            MapGeoPosition[] routeToSources = order.getRouteToReleasePoint(false);

            if (routeToSources != null && routeToSources.length > 1) {

                int colorType = order.isPartOfCombined() ? -112 : -106;
                limesterMapList.add(DirectionProvider.createRoute(routeToSources, null, colorType));
            }
        }

        // Получение сегментов по треку
        if (order != null) {

            // The combined track follows the same two-point rule, with codes -111 and -107.
            MapGeoPosition[] routeToTrack = order.getRouteToCombinedComboTrack();

            if (routeToTrack != null && routeToTrack.length > 1) {

                int colorType = order.isPartOfCombined() ? -111 : -107;
                limesterMapList.add(DirectionProvider.createRoute(routeToTrack, null, colorType));
            }
        }

        // Получение маркера отпр.точки
        MapGeoPosition sourcePoint = order != null ? order.getReleasePoint() : null;
        if (sourcePoint != null && sourcePoint.withCoordinates()) {

            // The release point is wrapped in an address with index 2 so that the address marker
            // factory can draw it; a null marker is skipped.
            AddressBeforeCreating sourceUncreatedAddress = new AddressBeforeCreating();
            sourceUncreatedAddress.setLatitude(sourcePoint.getLatitude());
            sourceUncreatedAddress.setLongitude(sourcePoint.getLongitude());

            AddressWithIndex addressWithIndex = new AddressWithIndex(sourceUncreatedAddress, 2);

            MapMarker sourceMarker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
            if (sourceMarker != null)
                limesterMapList.add(sourceMarker);
        }

        // Добавление адресов комбо
        List<MapGeoPosition> sourceCombo = order != null ? order.getCombinedOrderSourceAddressesPoints() : null;
        if (order != null && order.isPartOfCombined() && !CollectionUtils.isEmpty(sourceCombo)) {

            limesterMapList.addAll(DirectionProvider.createComboMarkers(getContext(), sourceCombo));
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            // Unlike drawDestinationRoute, this always passes false, yet it still clears
            // clearOnNextDraw, so a later drawDestinationRoute also passes false.
            clearAnimations();
            updateMarkers(limesterMapList, false);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        // Called even when nothing was drawn.
        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение маршрута заказа
    /// </summary>
    private void drawOrderPoints() {

        // Draw routine for RIPPLE_ANIMATION. Setting clearOnNextDraw makes the next non-empty
        // drawDestinationRoute pass true to updateMarkers.
        crewSortOrder = null;
        clearOnNextDraw = true;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        // An active order is drawn by buildOverlays; without one, the uncreated order is drawn by
        // updateUncreatedOrderRoute.
        if (activeOrder != null) {
            buildOverlays();
        } else {

            // Отображение маршрута заказа
            updateUncreatedOrderRoute();
        }

        // When the map centre differs from the departure (after fallback coordinates are filled
        // in), the overlay interval is stopped and the subclass is told the track was refreshed.
        // Equal positions leave both alone.
        if (currentPosition != null) {

            CreatedOrder currentOrder = OrderFacade.getInstance().getActiveOrder();

            if (currentOrder != null) {

                AddressAfterCreating departureAddress = currentOrder.getDepartureAddress();

                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressCoordinates(departureAddress);
                }

                if (departureAddress != null) {

                    MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                    if (!currentPosition.equals(position)) {

                        cancelRouteUpdates();
                        onTrackRefreshed();
                    }
                }
            }
        }

        // Recomputes the translucent accent colours on every call.
        refreshRouteState();
    }

    /// <summary>
    /// Отображение маршрута заказа специального транспорта
    /// </summary>
    private void drawJaldaToDeparture() {

        // Special-transport counterpart of drawOrderPoints for SPECIAL_TRANSPORT_RIPPLE_ANIMATION,
        // with the same clearOnNextDraw reset.
        crewSortOrder = null;
        clearOnNextDraw = true;

        JaldaToOrder2 activeOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        // A current order is drawn by updateJaldaToRoute; without one, the order parameters are
        // drawn by updateJaldaToPlanRoute.
        if (activeOrder != null) updateJaldaToRoute();
        else updateJaldaToPlanRoute();

        // Same centre-against-departure check as in drawOrderPoints, made against the current
        // special-transport order.
        if (currentPosition != null) {

            JaldaToOrder2 currentOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

            if (currentOrder != null) {

                AddressAfterCreating departureAddress = currentOrder.getDepartureAddress();

                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressCoordinates(departureAddress);
                }

                if (departureAddress != null) {

                    MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                    if (!currentPosition.equals(position)) {

                        cancelRouteUpdates();
                        onTrackRefreshed();
                    }
                }
            }
        }

        refreshRouteState();
    }

    /// <summary>
    /// Отображение маршрута и ЭП заказа специального траспорта
    /// </summary>
    private void drawJaldaToRoute() {

        // Draw routine for SPECIAL_TRANSPORT_CREW_ASSIGNED. The manager's current order, crew and
        // draft take the place of the facade's.
        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = manager.getCurrentOrder();
        CrewInfo selectedCrew = manager.getCrewInfo();
        JaldaToOrderParams uncreatedOrder = manager.getDraftOrder();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        // Once the status is CLIENT_INSIDE, the current order's departure is no longer drawn, and
        // the draft's departure is used if there is one.
        AddressAfterCreating sourceAddress = order != null
                && order.getStatus() != JaldaToOrderStatus.CLIENT_INSIDE ? order.getDepartureAddress() : null;

        // Экипажи не отображаются по флагу менеджера
        if (manager.isCoordinatesMissing()) {
            // The manager's missing-coordinates flag hides both crews.
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркеров адреса подачи
        if (sourceAddress != null) {

            if (!sourceAddress.withCoordinates()) {
                sourceAddress = new AddressAfterCreating(sourceAddress);
                fillAddressCoordinates(sourceAddress);
            }

            MapMarker departureMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(departureMarker);
        } else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {

            AddressBeforeCreating sourceUncreatedAddress = uncreatedOrder.getDepartureAddress();

            MapMarker departureMarker = new MapMarker(sourceUncreatedAddress, true, getContext());
            limesterMapList.add(departureMarker);
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Получение сегментов по треку
        if (order != null) {

            // The route along the track is drawn only with at least two points.
            MapGeoPosition[] routeToTrack = order.getRouteToTrack();

            if (routeToTrack != null && routeToTrack.length > 1) {

                limesterMapList.add(DirectionProvider.createRoute(routeToTrack, null, -107));
            }
        }

        // Получение маркера отпр.точки
        MapGeoPosition sourcePoint = order != null ? order.getReleasePoint() : null;
        if (sourcePoint != null && sourcePoint.withCoordinates()) {

            // The release point becomes an index-2 address marker, as in drawSourceRoute.
            AddressBeforeCreating sourceUncreatedAddress = new AddressBeforeCreating();
            sourceUncreatedAddress.setLatitude(sourcePoint.getLatitude());
            sourceUncreatedAddress.setLongitude(sourcePoint.getLongitude());

            AddressWithIndex addressWithIndex = new AddressWithIndex(sourceUncreatedAddress, 2);

            MapMarker sourceMarker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
            if (sourceMarker != null)
                limesterMapList.add(sourceMarker);
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            clearAnimations();
            updateMarkers(limesterMapList, false);
            // Passes false and clears clearOnNextDraw, as drawSourceRoute does.
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение экипажа или адреса подачи заказа специального транспорта
    /// </summary>
    private void drawJaldaToCrew() {

        // Draw routine for SPECIAL_TRANSPORT_CREW_IN_WORK: one crew marker, or the departure when
        // no crew has coordinates.
        crewSortOrder = null;

        List limesterMapList = new ArrayList<>();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = manager.getCurrentOrder();
        CrewInfo selectedCrew = manager.getCrewInfo();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;

        // Получение маркера экипажа, иначе адреса подачи
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));
        else if (order != null && order.getDepartureAddress() != null) {

            // The departure marker is built even when the address has no coordinates.
            AddressAfterCreating sourceAddress = order.getDepartureAddress();
            limesterMapList.add(new MapMarker(sourceAddress, true, getContext()));
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            clearAnimations();
            updateMarkers(limesterMapList, false);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение маршрута заказа из истории
    /// </summary>
    private void drawOrderHistoryRoute() {
        // Draw routine for ORDERS_HISTORY and ORDERS_HISTORY_DETAIL. Without a history item
        // nothing is drawn and the previous markers stay.
        OrdersHistoryItem orderHistoryDetails = AnalyticsProvider.getInstance().getHistoryItem();

        if (orderHistoryDetails == null) return;

        List<AddressWithIndex> routeAddresses = new ArrayList<>();
        AddressAfterCreating sourceAddress = orderHistoryDetails.getDepartureAddress();
        List<AddressAfterCreating> destinationAddresses = orderHistoryDetails.getStopsAddress();
        AddressAfterCreating lastDestinationAddress = orderHistoryDetails.getArrivalAddress();

        // The departure gets index 0, the stops index 2, and the arrival index 3 in ORDERS_HISTORY
        // or 4 in any other state.
        if (sourceAddress != null && sourceAddress.withCoordinates()) {

            AddressBeforeCreating departureAddress = new AddressBeforeCreating(sourceAddress);
            routeAddresses.add(new AddressWithIndex(departureAddress, 0));
        }

        // Stops and arrival are left out for special-transport history items.
        if (!destinationAddresses.isEmpty() && !orderHistoryDetails.isJaldaTo())
            for (AddressAfterCreating destinationAddress : destinationAddresses) {

                if (destinationAddress != null && destinationAddress.withCoordinates()) {
                    AddressBeforeCreating before = new AddressBeforeCreating(destinationAddress);
                    routeAddresses.add(new AddressWithIndex(before, 2));
                }
            }

        if (lastDestinationAddress != null && lastDestinationAddress.withCoordinates() && !orderHistoryDetails.isJaldaTo()) {
            AddressBeforeCreating before = new AddressBeforeCreating(lastDestinationAddress);
            routeAddresses.add(new AddressWithIndex(before, activeState == MarkersDisplayingType.ORDERS_HISTORY ? 3 : 4));
        }

        if (!routeAddresses.isEmpty()) {

            CrewInfo crewInfo = orderHistoryDetails.getAssignedCrew();
            // The crew is hidden when the facade says crews are not visible.
            crewInfo = !OrderFacade.getInstance().isCrewVisible() ? null : crewInfo;
            List limesterMapList = DirectionProvider.createMarkers(null, routeAddresses, crewInfo, false, getContext());

            // The recorded track, when present, is added as one route marker.
            List positions = orderHistoryDetails.getOrderTrack();

            if (positions != null && !positions.isEmpty()) {

                MapGeoPosition[] trackPositions = new MapGeoPosition[positions.size()];
                positions.toArray(trackPositions);

                limesterMapList.add(DirectionProvider.createRoute(trackPositions, null, -104));
            }

            // Always passes true. Unlike most draw routines, no clearAnimations call comes before
            // it.
            updateMarkers(limesterMapList, true);
        }
    }

    /// <summary>
    /// Преобразование ошибки в адрес с координатами позиции
    /// </summary>
    private Mapper createAddressErrorMapper(MapGeoPosition position) {
        // Used by onErrorResumeNext in the geocoding chain: the error is logged and replaced by an
        // address holding only the given position.
        return error -> createAddressOnError(position, (Throwable) error);
    }

    /// <summary>
    /// Средняя и максимальная длина отрезков маршрута
    /// </summary>
    private Pair getAverageAndMaxSegmentLength(MapGeoPosition[] positions) {
        // Returns the average and the longest segment length as whole numbers from
        // DistanceCalculator.computeDistance. A segment with a null end or an end without
        // coordinates is skipped and not counted. Segments of 100, 200 and 600 give a total of 900
        // over 3 segments, so the result is (300, 600). Fewer than two positions, or a zero total,
        // give (0, 0).
        Integer zero = 0;

        if (positions != null && positions.length > 1) {

            List distances = new ArrayList<>(positions.length);
            long totalDistance = 0L;
            int maxDistance = 0;

            // index + 1 < length visits each neighbouring pair once; five positions give pairs 0-1
            // up to 3-4.
            for (int index = 0; index + 1 < positions.length; index++) {

                MapGeoPosition start = positions[index];
                MapGeoPosition end = positions[index + 1];

                if (start != null && start.withCoordinates() && end != null && end.withCoordinates()) {

                    int distance = (int) DistanceCalculator.computeDistance(new LatLng(start.getLatitude(), start.getLongitude()),
                            new LatLng(end.getLatitude(), end.getLongitude()));
                    distances.add(Integer.valueOf(distance));
                    totalDistance += (long) distance;

                    if (distance > maxDistance)
                        maxDistance = distance;
                }
            }

            // The average uses integer division of the total by the counted segments, so 1000 over
            // 3 gives 333.
            if (totalDistance > 0.0 && !distances.isEmpty())
                return Pair.create((int) (totalDistance / distances.size()), maxDistance);
        }

        return Pair.create(zero, zero);
    }

    /**
     * These camera helpers, down to setPosition, all forward to moveCameraTo.
     * showPositionAnimated, moveToPositionAnimated, focusPosition and centerOnPosition animate;
     * showPosition, focusPositionNoAnimation, centerOnPositionNoAnimation, moveToPosition,
     * jumpToPosition and setPosition do not.
     */
    private void showPositionAnimated(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, true);
    }

    private void moveToPositionAnimated(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, true);
    }

    private void showPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void focusPosition(MapGeoPosition geoPosition) {
        moveCameraTo(geoPosition, true);
    }

    private void focusPositionNoAnimation(MapGeoPosition geoPosition) {
        moveCameraTo(geoPosition, false);
    }

    private void centerOnPosition(MapGeoPosition geoPosition) {
        moveCameraTo(geoPosition, true);
    }

    private void centerOnPositionNoAnimation(MapGeoPosition geoPosition) {
        moveCameraTo(geoPosition, false);
    }

    /**
     * Sets the same field as setUserInteracted.
     */
    public void setInteractionBlocked(boolean isBlocked) {
        this.blocked = isBlocked;
    }

    /**
     * Public entry used by moveTo; forwards its arguments unchanged to the subclass's
     * moveCameraTo.
     */
    public void moveCamera(MapGeoPosition geoPosition, boolean animate) {
        moveCameraTo(geoPosition, animate);
    }

    /**
     * showRoute, drawRouteToPosition and redrawRouteToPosition all end in drawRoute with the same
     * arguments.
     */
    private void showRoute(MapGeoPosition destinationPos, MapGeoPosition[] routePoints) {
        drawRoute(destinationPos, routePoints);
    }

    private void moveToPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void jumpToPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void setPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void drawRouteToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        showRoute(geoPosition, routePositions);
    }

    /**
     * The array is turned into a list here and back into an array in showRoutePoints before
     * drawRoute.
     */
    private void drawRoutePointsToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        showRoutePoints(geoPosition, new ArrayList<>(Arrays.asList(routePositions)));
    }

    private void redrawRouteToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        showRoute(geoPosition, routePositions);
    }

    /**
     * Draw routine for SPECIAL_TRANSPORT_DEPARTURE_SELECT; only the last known location is drawn.
     */
    private void drawCurrentLocation() {
        // Получение текущей геолокации
        Location currentLocation = AppPreferences.getInstance().getLastLocation();

        // Заполнение списка
        List limesterMapList = new ArrayList<>();

        // With no last location, an empty list still reaches updateMarkers with true as the second
        // argument.
        if (currentLocation != null) {
            MapMarker currentLocationMarker = createMarkerFromLocation(currentLocation);
            if (currentLocationMarker != null)
                limesterMapList.add(currentLocationMarker);
        }

        // Очистка
        clearAnimations();

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        // The overlay interval is stopped and the subclass is told the track changed before the
        // markers are handed over.
        onTrackRefreshed();

        // Отображение списка инфо-маркеров на карте
        updateMarkers(limesterMapList, true);
    }

    /**
     * Draw routine for SPECIAL_TRANSPORT_HISTORY: the bundle history address and the order's
     * track.
     */
    private void drawBundlesHistoryItem() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        BundlesHistoryItem item = manager.getBundlesHistoryItem();
        List limesterMapList = new ArrayList<>();
        MapMarker sourceMarker = null;
        AddressAfterCreating sourceAddress = null;

        // The address is fetched inside the condition, and a marker is made only when it has
        // coordinates.
        if (item != null && (sourceAddress = item.getAddress()) != null && sourceAddress.withCoordinates()) {
            sourceMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(sourceMarker);
        }

        JaldaToOrder order = manager.getOrder();

        // Without an order or a track nothing reaches updateMarkers, even when the address marker
        // was built.
        if (order != null && order.getTrack() != null) {
            MapGeoPosition[] track = order.getTrack();

            limesterMapList.add(DirectionProvider.createRoute(track, null, -104));

            // A track whose positions are all equal is not drawn; then only the address marker is
            // shown, or nothing when there is none.
            if (hasDistinctPositions(track)) updateMarkers(limesterMapList, true);
            else if (sourceMarker != null) {
                List onlyMarkerList = new ArrayList<>();
                onlyMarkerList.add(sourceMarker);

                updateMarkers(onlyMarkerList, true);
            }
        }
    }

    /**
     * Set through setDisplayType. It decides where onCreatingChanged writes a geocoded address:
     * the saved favourite, the order being changed, or the new order.
     */
    public enum MapMode {
        CREATE_ORDER(),
        FAVORITE_ADDRESS(),
        UPDATE_ORDER(),
    }

    public abstract void updateMapView();

    /**
     * Builds the marker for a device location. Every caller in this class checks the result for
     * null except updateMapMarkers.
     */
    public MapMarker createMarkerFromLocation(Location location) {
        return new MapMarker(getContext(), location);
    }

    /**
     * Order matters: SCALE_FACTORS is indexed by ordinal, so SCALE_100 maps to 1.0 and SCALE_20 to
     * 0.7. Inserting or moving a constant shifts every factor.
     */
    protected enum MapScale {
        SCALE_100,
        SCALE_90,
        SCALE_80,
        SCALE_70,
        SCALE_60,
        SCALE_50,
        SCALE_40,
        SCALE_30,
        SCALE_20
    }

    /**
     * True only when both markers exist and their states differ; a null marker counts as no
     * change.
     */
    protected boolean isDifferentState(MapMarker marker, MapMarker anotherMarker) {
        if ((marker == null) || (anotherMarker == null)) {
            return false;
        }
        if (marker.getState() != anotherMarker.getState()) {
            return true;
        }
        return false;
    }

    /**
     * The primary route wins when it has at least one point; otherwise the fallback is returned as
     * it is, possibly null or empty. A null descriptor gives null.
     */
    protected MapGeoPosition[] getPrimaryOrFallbackPositions(MapRouteDescriptor route) {
        if (route != null) {
            if (route.getPrimaryRoute() != null && route.getPrimaryRoute().length > 0) {
                return route.getPrimaryRoute();
            }
            return route.getFallbackRoute();
        }
        return null;
    }

    /**
     * Returns a new array with the position in front, so [B, C] and A give [A, B, C], and a null
     * or empty array gives [A]. A position without coordinates returns the input unchanged.
     */
    protected MapGeoPosition[] prependPosition(MapGeoPosition[] positions, MapGeoPosition position) {
        if (position != null && !position.withCoordinates()) {
            return positions;
        }

        if (positions == null || positions.length == 0) {
            return new MapGeoPosition[] { position };
        } else {
            MapGeoPosition[] newPositions = new MapGeoPosition[positions.length + 1];

            newPositions[0] = position;
            System.arraycopy(positions, 0, newPositions, 1, positions.length);

            return newPositions;
        }
    }

    /**
     * ARRIVAL moves to the new order's destination at the selected crew group index; DEPARTURE,
     * DEPARTURE_ENTRANCE_IN_FOCUS and NONE move to the facade's departure. When that address is
     * missing or has no coordinates, the active order's departure is used; with neither, the
     * camera stays.
     */
    public void moveToOrderAddress(RoutePointFocus focus) {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        AddressBeforeCreating address = null;

        switch (focus) {
            case ARRIVAL:
                int groupId = OrderFacade.getInstance().getSelectedCrewGroup();
                address = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(groupId);
                break;

            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case NONE:
                address = OrderFacade.getInstance().getDepartureAddress();
                break;
        }

        if (address != null && address.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(address), true);
        } else if (activeOrder != null && activeOrder.getDepartureAddress() != null && activeOrder.getDepartureAddress().withCoordinates()) {
            moveCameraTo(new MapGeoPosition(activeOrder.getDepartureAddress()), true);
        }
    }

    /** Centers the map on the order's address of the given role. */
    public void centerOnAddress(RoutePointFocus focus) {
        moveToOrderAddress(focus);
    }

    /** The address role the map is selecting (the one that moving the map picks). */
    public void setSelectedAddressType(RoutePointFocus addressRole) {
        // Writes the same field as setAddressTypeToSelectByMoving.
        this.addressRole = addressRole;
    }

    /**
     * Cancels every running animator, empties the list, then disposes every animation disposable.
     * Most draw routines call it just before updateMarkers.
     */
    public void clearAnimations() {
        if (animators != null && !animators.isEmpty()) {
            for (ValueAnimator a : animators) {
                if (a != null && a.isRunning()) {
                    a.cancel();
                }
            }

            animators.clear();
        }

        // CompositeDisposable.clear disposes the members and keeps the container usable for new
        // ones.
        if (animations.size() > 0) {
            animations.clear();
        }
    }

    /**
     * Draws the preliminary route of the selected crew group around its centre. It does nothing
     * without preliminary info, with an empty route, or while geocodingLocked is set. When
     * GeoUtils.getRouteCenter gives null, drawRoute receives a null centre.
     */
    public void showPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
        if (info == null) {
            return;
        }

        MapGeoPosition[] routeByCrewGroup = info.getRouteByCrewGroup(CrewGroupManager.getInstance().getSelectedCrewGroupId());
        if (routeByCrewGroup != null && routeByCrewGroup.length > 0 && !geocodingLocked) {
            LatLng center = GeoUtils.getRouteCenter(routeByCrewGroup);
            lastCenter = center;
            drawRoute(center != null ? new MapGeoPosition(center.latitude, center.longitude) : null, routeByCrewGroup);
        }
    }

    /**
     * Returns the Integer tag of the marker's first image view, or null when there is no view or
     * the tag is not an Integer.
     */
    protected Integer getMarkerTagId(MapMarker marker) {
        List<ImageView> views;
        Object obj = null;
        if (!(marker == null || (views = marker.getImageViews()) == null || views.size() <= 0)) {
            obj = views.get(0).getTag();
        }
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        return null;
    }

    /**
     * Every draw routine ends here with its list. The second argument comes as true, as false, or
     * from a flag such as clearOnNextDraw, needsFit or the crew-type-selected flag.
     * drawDepartureWithAvailableCrews first passes a null list.
     */
    protected abstract void updateMarkers(List<MapMarker> markers, boolean byEvent);

    /**
     * Called on every tick of the 3-second interval started by prepareMapState.
     */
    protected abstract void refreshOverlays();

    protected abstract void showCrewsOnMap(MapGeoPosition closestCrewPos, List<MapMarker> markers);

    /**
     * Called with a centre and the positions the camera should take in; most callers first pass
     * the same centre to showDestinationMarker.
     */
    protected abstract void drawRoute(MapGeoPosition destinationPos, MapGeoPosition[] routePoints);

    public abstract void animateCameraTo(MapGeoPosition destPos, boolean queued);

    public abstract void setCameraPosition(MapGeoPosition destPos, boolean queued);

    /**
     * Densifies a route whose longest segment is more than twice the average. Segments of 100, 100
     * and 700 average 300, and 700/300 is 2.33, so insertMidpoints splits the 700 segment into two
     * of 350. A zero average leaves the route unchanged, as do routes of one point.
     */
    protected MapGeoPosition[] clusterPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            final Pair<Integer, Integer> pair = getAverageAndMaxSegmentLength(positions);
            final int avgLength = pair.first;
            final int maxLength = pair.second;
            // Densify the route when its longest segment is more than twice the average one
            if ((maxLength / (double) avgLength) > 2.0) {
                List<MapGeoPosition> clustered = insertMidpoints(new ArrayList(Arrays.asList(positions)), avgLength);
                if (clustered != null && !clustered.isEmpty()) {
                    positions = clustered.toArray(new MapGeoPosition[clustered.size()]);
                }
            }
        }

        return positions;
    }

    /**
     * In FAVORITE_ADDRESS mode, returns the selected saved address unless isFavoriteMode, else the
     * centre from getCenterLatLng. Otherwise the eight states listed below give null.
     * PRE_SCREEN_CREWS gives the centre, and every other state, null included, gives it only while
     * the new order has at most one address.
     */
    protected LatLng getAddressLatLng(boolean isFavoriteMode) {
        MarkersDisplayingType mapMarkersDisplayingType;

        if (mode == MapMode.FAVORITE_ADDRESS) {
            AddressBeforeCreating favoriteAddress = SavedAddressesProvider.getInstance().getSelectedAddress();

            if (favoriteAddress != null && !isFavoriteMode) {
                return new LatLng(favoriteAddress.getLatitude(), favoriteAddress.getLongitude());
            }

            return getCenterLatLng(isFavoriteMode);
        }

        boolean canGeocodeFromMapPosition = ((mapMarkersDisplayingType = this.activeState) != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY
                && mapMarkersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && mapMarkersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && mapMarkersDisplayingType != MarkersDisplayingType.WORK_ADDRESS_WITH_ASSIGNED_TECH
                && mapMarkersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES);

        if (canGeocodeFromMapPosition) {
            MarkersDisplayingType markersDisplayingType = this.activeState;
            if (markersDisplayingType != MarkersDisplayingType.PRE_SCREEN_CREWS) {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder.getAddresses() == null
                        || uncreatedOrder.getAddresses().size() <= 1) {
                    return getCenterLatLng(isFavoriteMode);
                } else {
                    return null;
                }
            }

            return getCenterLatLng(isFavoriteMode);
        }

        return null;
    }

    /**
     * Maps a whole zoom to a marker scale: 10 or less gives SCALE_20, 11 to 16 step up by ten, and
     * 17 or more gives SCALE_100; SCALE_90 is never returned. Zoom 13 gives SCALE_50, which
     * createMarkerView turns into a factor of 0.8.
     */
    protected MapScale getScaleForZoom(int zoom) {
        return zoom <= 10 ? MapScale.SCALE_20 :
                zoom == 11 ? MapScale.SCALE_30 :
                        zoom == 12 ? MapScale.SCALE_40 :
                                zoom == 13 ? MapScale.SCALE_50 :
                                        zoom == 14 ? MapScale.SCALE_60 :
                                                zoom == 15 ? MapScale.SCALE_70 :
                                                        zoom == 16 ? MapScale.SCALE_80 :
                                                                MapScale.SCALE_100;
    }

    protected int compareBounds(double minLat, double maxLat, double minLon, double maxLon, double curLat, double curLon) {
        return (curLat > minLat || curLon > minLon) ? 1 : ((curLat < maxLat && curLon < maxLon) ? -1 : 0);
    }

    /**
     * Starts the overlay interval if none is held, then the geocoding chain when
     * setShouldUseGeocoding enabled it, then the crew-selection subscription. Each call adds one
     * more crew-selection subscription to disposables.
     */
    public void initMapSubscriptions() {
        prepareMapState();

        if (needsUpdate) {
            prepareAddressSource();
            subscribeAddressUpdates();
        }

        subscribeCrewUpdates();
        cameraState = new com.zenrenix.taxophone.view.view.base.TouchHandler();
    }

    public abstract MapGeoPosition createMapPosition(double latitude, double longitude);

    /** The address at the position is looked up as after a camera stop there. */
    public void geocodePosition(MapGeoPosition position) {
        // Stamps the position with the current time and records the same time as the last user
        // action. The result of this lookup then passes the stale check in onCreatingChanged,
        // unless another user action happens first.
        lastUserActionTime = System.currentTimeMillis();
        position.setGeocodeStartTime(lastUserActionTime);
        geocodeSubject.onNext(position);
    }

    public boolean canGeocode() {
        // Blocked or suspended geocoding in CrewGroupManager stops it; otherwise either permission
        // flag is enough.
        boolean geocodingBlocked = CrewGroupManager.getInstance().isGeocodingBlocked();
        boolean geocodingSuspended = CrewGroupManager.getInstance().isGeocodingSuspended();
        return !geocodingBlocked && !geocodingSuspended && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * Folds a scale above 100 into 100 to 199, divides the step (20 for crews, 40 otherwise) by it
     * and multiplies by 30. For a crew, scale 250 becomes 150 and gives (20/150)*30 = 4; scale 300
     * becomes 100 and gives 6; scale 80 stays and gives 7.
     */
    protected int calculateMarkerScaleFactor(int scale, boolean forCrew) {
        int stepSize = forCrew ? 20 : 40;
        if (scale > 100) {
            int leftover = scale / 100;
            scale -= leftover * 100;
            if (scale < 100) {
                scale += 100;
            }
        }

        return (int)((stepSize / (double)scale) * 30);
    }

    protected boolean isUpdateAllowed() {
        // Delegates to the subclass's canUpdateTrack.
        return canUpdateTrack();
    }

    public abstract void centerOnPosition2(MapGeoPosition position);

    /**
     * Вызвать обновление информации для текущего активного экрана
     */
    protected void updateForScreen() {
        // Picks the draw routine for activeState, and a state without a case draws nothing. A null
        // state resets the list tab and draws crews and the last location through
        // updateMapMarkers.
        if (activeState != null) {
            switch (activeState) {
                case MAIN_SCREEN_CREWS:
                    refreshMapMarkers();
                    break;

                case PRE_SCREEN_CREWS:
                    drawFreeOrderPoints();
                    break;

                case RIPPLE_ANIMATION:
                    drawOrderPoints();
                    break;

                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    drawDepartureWithAvailableCrews();
                    break;

                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    drawSourceRoute();
                    break;

                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    drawDestinationRoute();
                    break;

                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    collectCrewMarkers();
                    break;

                case SPECIAL_TRANSPORT_HISTORY:
                    drawBundlesHistoryItem();
                    break;

                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    drawOrderHistoryRoute();
                    break;

                case CHAT:
                    showCurrentLocations();
                    break;

                case ORDER_EDIT:
                    refreshOrderMarkers();
                    break;

                case DRIVER_LOCATION:
                    refreshCrewMarkers();
                    break;

                case STOPS_BUSES_ADDRESSES:
                    // With a chosen route, its stops and line are drawn; otherwise saved
                    // addresses, stops and suggested routes are drawn.
                    if (RouteManager.getInstance().isRouteSelected()) {
                        drawRouteStops();
                    } else {
                        redrawAll();
                    }
                    break;

                case SPECIAL_TRANSPORT_RIPPLE_ANIMATION:
                    drawJaldaToDeparture();
                    break;

                case SPECIAL_TRANSPORT_CREW_ASSIGNED:
                    drawJaldaToRoute();
                    break;

                case SPECIAL_TRANSPORT_CREW_IN_WORK:
                    drawJaldaToCrew();
                    break;

                case SPECIAL_TRANSPORT_DEPARTURE_SELECT:
                    drawCurrentLocation();
                    break;
            }
        } else {
            crewSortOrder = null;
            updateMapMarkers(AppPreferences.getInstance().getLastLocation());
        }
    }

    protected boolean shouldRefreshZoom() {
        // True only after setLockZoomAnimation(false), in MAIN_SCREEN_CREWS or PRE_SCREEN_CREWS,
        // when the truncated zoom differs from the saved one. Zoom 15.7 counts as 15, so against a
        // saved 16 it answers true.
        return !firstLoad && ((activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS || activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) && (int)getCurrentZoom() != GpsSettings.getInstance().getZoom());
    }

    protected boolean shouldShowCrews() {
        // With an active order the facade decides; the three history states always show crews;
        // otherwise the facade's new-order rule decides.
        if (OrderFacade.getInstance().getActiveOrder() != null) {
            return OrderFacade.getInstance().shouldShowCrewsForActiveOrder();
        }

        else if (activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                || activeState == MarkersDisplayingType.ORDERS_HISTORY
                || activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
            return true;
        }

        else {
            return OrderFacade.getInstance().shouldShowCrewsForNewOrder();
        }
    }

    protected boolean hasJaldaToDeparture() {
        // True when the current special-transport order has a departure with coordinates.
        JaldaToOrder2 transportOrder = JaldaToOrderManager.getInstance().getCurrentOrder();
        return transportOrder != null
                && transportOrder.getDepartureAddress() != null
                && transportOrder.getDepartureAddress().withCoordinates();
    }

    public abstract void hideMapOverlays();

    protected boolean isCurrentLocationCrew(MapMarker crew) {
        return crew != null && (crew.getCrewId() == -99);
    }

    protected boolean isStopMarker(MapMarker marker) {
        if (marker == null) {
            return false;
        }
        // A null crew id gives false; ids -101 and -100 give true.
        Integer crewId = marker.getCrewId();
        if (crewId == null) {
            return false;
        }
        return (crewId == -101 || crewId == -100);
    }

    protected boolean isSpecialCrewMarker(MapMarker marker) {
        if (marker == null) {
            return false;
        }
        Integer crewId = marker.getCrewId();
        if (crewId == null) {
            return false;
        }
        return (crewId == -110);
    }

    protected boolean isOrderedCrewScreen() {
        // True only with an active order, in either of the two ordered-crew states.
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return false;
        }

        return (activeState == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || activeState == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
    }

    protected boolean isRippleAnimationActive() {
        // A current special-transport order takes precedence and needs
        // SPECIAL_TRANSPORT_RIPPLE_ANIMATION. With no order at all, RIPPLE_ANIMATION is enough.
        // With an active order, the state must also come with exactly one non-empty address.
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        JaldaToOrder2 transportOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (transportOrder != null) {
            return activeState != null
                    ? activeState.equals(MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION)
                    : false;
        } else if (order == null) {
            return activeState != null
                    ? activeState.equals(MarkersDisplayingType.RIPPLE_ANIMATION)
                    : false;
        } else {
            List<AddressAfterCreating> addresses = order.getNonEmptyAddresses();
            return activeState != null
                    ? activeState.equals(MarkersDisplayingType.RIPPLE_ANIMATION) && addresses != null && addresses.size() == 1
                    : false;
        }
    }

    protected boolean isSelectedCrew(MapMarker crew) {
        // Only the three crew-list states can have a selected crew marker; a marker matches when
        // its crew id equals the id of the new order's selected crew.
        if (activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS &&
                activeState != MarkersDisplayingType.PRE_SCREEN_CREWS &&
                activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            return false;
        }

        if (crew == null) {
            return false;
        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return false;
        }

        CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();
        if (selectedCrew == null) {
            return false;
        }

        Integer crewId = crew.getCrewId();
        if (crewId == null) {
            return false;
        }

        return selectedCrew.getId() == crewId;
    }

    protected boolean isNotPreviewMode() {
        return !OrderFacade.getInstance().isPreviewMode();
    }

    protected boolean isNotBusCrew() {
        // getSelectedCrewGrewType also selects the order's crew group in the repository as a side
        // effect; no selected type counts as not a bus.
        CrewType crewType = getSelectedCrewGrewType();
        return crewType == null || !crewType.isBusType();
    }

    public abstract void setMyLocationEnabled(boolean isEnabled);

    public void cancelAddressSubscription() {
        // Disposes without nulling, which is enough for subscribeAddressUpdates to resubscribe
        // later.
        if (addressSubscription != null && !addressSubscription.isDisposed()) {
            addressSubscription.dispose();
        }
    }

    public void cancelRouteUpdates() {
        // Nulling the field after disposing lets prepareMapState start a new interval on the next
        // initMapSubscriptions.
        if (routeSubscription != null && !routeSubscription.isDisposed()) {
            routeSubscription.dispose();
            routeSubscription = null;
        }
    }

    /**
     * Matches on crew id with Integer.equals. Markers with a null id are skipped, and a newCrew
     * with a null id never matches.
     */
    protected boolean containsCrewWithSameId(List<MapMarker> crews, MapMarker newCrew) {
        if (crews == null || newCrew == null) {
            return false;
        }

        for (MapMarker crew : crews) {
            if (crew == null) {
                continue;
            }

            Integer crewId = crew.getCrewId();
            if (crewId == null) {
                continue;
            }

            if (crewId.equals(newCrew.getCrewId())) {
                return true;
            }
        }

        return false;
    }

    protected boolean shouldShowOrderFilterSource() {
        // Reads as (not MAIN_SCREEN_CREWS and not RIPPLE_ANIMATION) or the facade flag. In those
        // two states only the flag shows the filter source; in any other state it is always shown.
        return activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS
                && activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                || OrderFacade.getInstance().isOrderFilterSourceVisible();
    }

    /**
     * Статус одинаковый
     */
    protected boolean isSameStamp() {
        return savedStamp != 0 && currentStamp == savedStamp;
    }

    protected void setDefaultCoordinates(Address address) {
        // Uses the city centre first, then the GpsSettings centre when both its coordinates are
        // non-zero; with neither, the address keeps its values. This order differs from
        // fillAddressCoordinates, which tries the last known location first.
        if (address != null) {
            MapGeoPosition cityCenter = getCityCenter();
            if (cityCenter != null) {
                address.setLatitude(cityCenter.getLatitude());
                address.setLongitude(cityCenter.getLongitude());
            } else {
                MapGeoPosition mapCenter = getMapCenter();
                if (mapCenter != null) {
                    address.setLatitude(mapCenter.getLatitude());
                    address.setLongitude(mapCenter.getLongitude());
                }
            }
        }
    }

    public void subscribeAddressUpdates() {
        // Subscribes only when the chain exists and no live subscription is held, so repeated
        // calls do not stack subscriptions. Results go to onCreatingChanged. Errors are logged and
        // clear the search loading flag, and, as RxJava does on any error, end the subscription
        // until a new call.
        if (this.addressSource != null) {
            if ((this.addressSubscription == null) || this.addressSubscription.isDisposed()) {
                this.addressSubscription = this.addressSource.subscribe(
                        (address) -> handleGeocodedAddress(this, (AddressBeforeCreating) address),
                        (throwable) -> onGeocodingError((Throwable) throwable)
                );

                this.disposables.add(this.addressSubscription);
            }
        }
    }

    protected void subscribeCrewUpdates() {
        // Each call adds one more subscription to disposables, but the canUpdate flag in
        // onCrewSelected still lets only one selection through per second.
        final Disposable subscription = eventSubject
                .filter((crew) -> acceptCrewMarker(this, (MapMarker) crew))
                .subscribe(
                        (mapMarker) -> onCrewSelected((MapMarker) mapMarker),
                        (error) -> onCrewMarkerError((Throwable) error)
                );

        disposables.add(subscription);
    }

    protected void setAssignedCrewLocation(double latitude, double longitude) {
        // Writes straight into the assigned crew object that the active order returns.
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew != null) {
                assignedCrew.setLatitude(latitude);
                assignedCrew.setLongitude(longitude);
            }
        }
    }

    /**
     * Linear search by crew id that returns the first match. A null number, an empty list or no
     * match gives null.
     */
    protected MapMarker findCrewByNumber(Integer number, List<MapMarker> crews) {
        if (crews == null || crews.isEmpty() || number == null) {
            return null;
        }

        for (MapMarker m : crews) {
            if (m == null) {
                continue;
            }

            Integer crewNumber = m.getCrewId();
            if (crewNumber == null) {
                continue;
            }

            if (crewNumber.equals(number)) {
                return m;
            }
        }

        return null;
    }

    /**
     * Linear search by unique id; id 0 counts as no id and returns null at once.
     */
    protected MapMarker findCrewById(long id, List<MapMarker> crews) {
        if (crews == null || crews.isEmpty() || id == 0) {
            return null;
        }

        for (MapMarker m : crews) {
            if (m == null) {
                continue;
            }

            if (m.getUniqueId() == id) {
                return m;
            }
        }

        return null;
    }

    protected abstract void showDestinationMarker(MapGeoPosition destinationPos);

    /**
     * Replaces the marker's image views with one centred ImageView showing the bitmap, and returns
     * the same marker.
     */
    protected MapMarker addBitmapView(MapMarker marker, Bitmap bitmapIcon) {
        List<ImageView> views = new ArrayList<>();
        ImageView imageIcon = new ImageView(getContext());
        imageIcon.setLayoutParams(DirectionProvider.markerLayoutParams());
        imageIcon.setAdjustViewBounds(true);
        imageIcon.setScaleType(ImageView.ScaleType.CENTER);
        imageIcon.setImageBitmap(bitmapIcon);
        views.add(imageIcon);
        marker.setImageViews(views);
        return marker;
    }

    /**
     * Each image view is scaled by a factor that falls with the scale: SCALE_100 keeps 1.0,
     * SCALE_50 uses 0.8 and SCALE_20 uses 0.7. The views are scaled in place before they are
     * handed to the marker view.
     */
    protected MarkerIconView createMarkerView(MapMarker marker, MapScale scale) {
        MarkerIconView markerView = new MarkerIconView(getContext());
        markerView.setRootViewLayoutResource(marker.getLayoutResource());
        List<ImageView> views = marker.getImageViews();
        if (!CollectionUtils.isEmpty(views)) {
            for (ImageView imageView : views) {
                View view = imageView;
                if (view != null) {
                    float factor;
                    switch (scale) {
                        case SCALE_20:
                            factor = 0.7F;
                            break;
                        case SCALE_30:
                            factor = 0.72F;
                            break;
                        case SCALE_40:
                            factor = 0.76F;
                            break;
                        case SCALE_50:
                            factor = 0.8F;
                            break;
                        case SCALE_60:
                            factor = 0.84F;
                            break;
                        case SCALE_70:
                            factor = 0.88F;
                            break;
                        case SCALE_80:
                            factor = 0.92F;
                            break;
                        case SCALE_90:
                            factor = 0.96F;
                            break;
                        default:
                            factor = 1.0F;
                            break;
                    }
                    view.setScaleX(factor);
                    view.setScaleY(factor);
                }
            }
        }
        markerView.setImageViewDrawable(views);
        markerView.updateLayout();
        markerView.prepareView();
        return markerView;
    }

    /**
     * Only calls super; listeners, subscriptions and state come later through the setters and
     * initMapSubscriptions.
     */
    public AbstractMapView(final Context context) {
        super(context);
    }

    /**
     * Camera routine for SPECIAL_TRANSPORT_HISTORY. The centre comes from the order's track; when
     * the bundle address has coordinates it is appended and the centre is computed over both. If
     * the track gives no centre, the address alone serves as the centre.
     */
    private void refreshTrackRoute() {
        final JaldaToOrderManager instance = JaldaToOrderManager.getInstance();
        final JaldaToOrder order = instance.getOrder();
        if (order == null || order.getTrack() == null) {
            return;
        }
        final BundlesHistoryItem bundlesHistoryItem = instance.getBundlesHistoryItem();
        MapGeoPosition[] array = order.getTrack();
        this.lastCenter = GeoUtils.calculateCenter(array);
        if (this.lastCenter == null) {
            if (bundlesHistoryItem != null) {
                final AddressAfterCreating address = bundlesHistoryItem.getAddress();
                if (address != null && address.withCoordinates()) {
                    this.lastCenter = new LatLng(address.getLatitude(), address.getLongitude());
                }
            }
        }
        else if (bundlesHistoryItem != null) {
            final AddressAfterCreating address = bundlesHistoryItem.getAddress();
            if (address != null && address.withCoordinates()) {
                final MapGeoPosition addressPosition = new MapGeoPosition(
                        address.getLatitude(),
                        address.getLongitude());
                final int length = array.length;
                final MapGeoPosition[] positionsWithAddress = new MapGeoPosition[length + 1];
                if (array.length > 0) {
                    System.arraycopy(array, 0, positionsWithAddress, 0, array.length);
                }
                positionsWithAddress[length] = addressPosition;
                this.lastCenter = GeoUtils.calculateCenter(positionsWithAddress);
                array = positionsWithAddress;
            }
        }
        if (this.lastCenter != null && !geocodingLocked) {
            final MapGeoPosition center = new MapGeoPosition(this.lastCenter.latitude, this.lastCenter.longitude);
            showDestinationMarker(center);
            // A track with at least two different positions is fitted with drawRoute. Otherwise
            // the camera moves to the address, or to the centre when there is no located address.
            if (this.hasDistinctPositions(array)) {
                this.drawRoute(center, array);
            }
            else if (bundlesHistoryItem != null) {
                final AddressAfterCreating address = bundlesHistoryItem.getAddress();
                if (address != null && address.withCoordinates()) {
                    this.moveCameraTo(
                            new MapGeoPosition(address.getLatitude(), address.getLongitude()),
                            true
                    );
                }
                else {
                    this.moveCameraTo(center, true);
                }
            }
            else {
                this.moveCameraTo(center, true);
            }
        }
    }

    /**
     * Pass-through step of the geocoding chain: clears the FeatureFlags cache and returns the
     * address unchanged.
     */
    private static AddressBeforeCreating resetAddressCache(final AddressBeforeCreating addressBeforeCreating) {
        FeatureFlags.getInstance().clearCache();
        return addressBeforeCreating;
    }

    /**
     * Draw routine for DRIVER_LOCATION. A selected history item shows the crew's last reported
     * location in a fresh CrewInfo whose id is the item's order id. Without one, the created order
     * shows its crew together with the user's location.
     */
    private void refreshCrewMarkers() {
        final OrdersHistoryItem item = AnalyticsProvider.getInstance().getSelectedHistoryItem();
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        MapMarker marker = null;
        if (item != null) {
            final Location crewLocation = AnalyticsProvider.getInstance().getCrewLocation();
            if (crewLocation != null) {
                final OrderDetails historyItemDetails = item.getHistoryItemDetails();
                // A latitude or longitude of exactly 0 counts as unknown here, as in the other
                // location checks below.
                if (crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0 && historyItemDetails != null) {
                    final CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setCrewGroupId(historyItemDetails.getCrewGroupId());
                    crewInfo.setLatitude(crewLocation.getLatitude());
                    crewInfo.setLongitude(crewLocation.getLongitude());
                    crewInfo.setId((int)item.getOrderId());
                    if (crewInfo.withCoordinates()) {
                        marker = new MapMarker(crewInfo, this.getContext());
                    }
                }
                final List<MapMarker> list = new ArrayList<>();
                if (marker != null) {
                    list.add(marker);
                }
                // Nothing is handed over when no marker could be built, so the old markers stay.
                if (!list.isEmpty()) {
                    this.clearAnimations();
                    this.updateMarkers(list, true);
                }
            }
        }
        else if (createdOrder != null) {
            MapMarker crewMarker = null;
            final Location location = createdOrder.getSpecifiedLocation();
            // The order's specified location, when known, replaces the assigned crew's own
            // coordinates for the marker.
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                final CrewInfo assignedCrew = createdOrder.getAssignedCrew();
                if (assignedCrew != null) {
                    final CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setLatitude(location.getLatitude());
                    crewInfo.setLongitude(location.getLongitude());
                    crewInfo.setId(assignedCrew.getId());
                    crewInfo.setCrewGroupId(assignedCrew.getCrewGroupId());
                    if (crewInfo.withCoordinates()) {
                        crewMarker = new MapMarker(crewInfo, this.getContext());
                    }
                }
            }
            else {
                final CrewInfo assignedCrew = createdOrder.getAssignedCrew();
                if (assignedCrew != null && assignedCrew.withCoordinates()) {
                    crewMarker = DirectionProvider.createCrewMarker(assignedCrew, false, this.getContext());
                }
            }
            // The user's marker comes from the last location, else from the facade's last known
            // location.
            final Location lastLocation = AppPreferences.getInstance().getLastLocation();
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
                marker = this.createMarkerFromLocation(lastLocation);
            } else {
                final Location knownLocation = OrderFacade.getInstance().getLastKnownLocation();
                if (knownLocation != null && knownLocation.getLatitude() != 0.0 && knownLocation.getLongitude() != 0.0)
                    marker = this.createMarkerFromLocation(knownLocation);
            }
            final List<MapMarker> list = new ArrayList<>();
            if (crewMarker != null)
                list.add(crewMarker);
            if (marker != null)
                list.add(marker);
            if (!list.isEmpty()) {
                this.clearAnimations();
                this.updateMarkers(list, true);
            }
        }
    }

    /**
     * Camera routine for STOPS_BUSES_ADDRESSES with a selected route. It collects the user, both
     * stops, the order addresses, the crews and one suggested route, then fits them. It does
     * nothing while inactive, or when fitting bounds is disabled or suppressed.
     */
    private void updateMapBounds() {
        if (!this.active) {
            return;
        }
        if (!FeatureFlags.getInstance().isFitBoundsEnabled()) {
            return;
        }
        if (FeatureFlags.getInstance().isFitBoundsSuppressed()) {
            return;
        }
        final List<MapGeoPosition> list = new ArrayList<MapGeoPosition>();
        final Location lastLocation = AppPreferences.getInstance().getLastLocation();
        if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
            list.add(new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
        final Stop startStop = RouteManager.getInstance().getStartStop();
        if (startStop != null && startStop.withCoordinates()) {
            list.add(new MapGeoPosition(startStop.getLatitude(), startStop.getLongitude()));
        }
        final Stop endStop = RouteManager.getInstance().getEndStop();
        if (endStop != null && endStop.withCoordinates()) {
            list.add(new MapGeoPosition(endStop.getLatitude(), endStop.getLongitude()));
        }
        for (final AddressWithIndex addressWithIndex : this.getAddresses()) {
            if (addressWithIndex.address != null && addressWithIndex.address.withCoordinates()) {
                list.add(new MapGeoPosition(addressWithIndex.address.getLatitude(), addressWithIndex.address.getLongitude()));
            }
        }
        final List crews = CrewRepository.getInstance().getCrews();
        if (!CollectionUtils.isEmpty(crews)) {
            for (final CrewInfo crewInfo : (List<CrewInfo>) crews) {
                // Crews count only when both coordinates are greater than 0.
                if (crewInfo != null && crewInfo.getLatitude() > 0.0 && crewInfo.getLongitude() > 0.0) {
                    list.add(new MapGeoPosition(crewInfo.getLatitude(), crewInfo.getLongitude()));
                }
            }
        }
        final List<RouteTransportSuggest> suggests = RouteManager.getInstance().getSuggests();
        if (!CollectionUtils.isEmpty(suggests)) {
            Route route = null;
            final Iterator<RouteTransportSuggest> iterator = suggests.iterator();
            Route forwardRoute;
            // prefer the first forward route
            while (true) {
                forwardRoute = route;
                if (!iterator.hasNext()) {
                    break;
                }
                final RouteTransportSuggest next = iterator.next();
                if (next != null && next.getRoute() != null && next.isForward()) {
                    forwardRoute = next.getRoute();
                    break;
                }
            }
            Route chosenRoute;
            // Without a forward route, the first suggestion's route is used if it has one.
            if ((chosenRoute = forwardRoute) == null) {
                chosenRoute = forwardRoute;
                if (suggests.get(0) != null) {
                    chosenRoute = forwardRoute;
                    if (suggests.get(0).getRoute() != null) {
                        chosenRoute = suggests.get(0).getRoute();
                    }
                }
            }
            if (chosenRoute != null) {
                final MapGeoPosition[] routePositions = this.filterValidPositions(chosenRoute.getCoordinates());
                if (!CollectionUtils.isEmpty(routePositions)) {
                    for (final MapGeoPosition mapGeoPosition : routePositions) {
                        if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                            list.add(new MapGeoPosition(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude()));
                        }
                    }
                }
            }
        }
        final int size = list.size();
        final MapGeoPosition[] array = new MapGeoPosition[size];
        list.toArray(array);
        // One position moves the camera there. Otherwise the centre of the valid positions is
        // marked and fitted with drawRoute, unless geocodingLocked is set.
        if (size == 1) {
            this.moveCameraTo(array[0], true);
        }
        else {
            final MapGeoPosition[] validPositions = this.filterValidPositions(array);
            this.lastCenter = GeoUtils.calculateCenter(validPositions);
            if (this.lastCenter != null && !this.geocodingLocked) {
                final MapGeoPosition center = new MapGeoPosition(this.lastCenter.latitude, this.lastCenter.longitude);
                this.showDestinationMarker(center);
                this.drawRoute(center, validPositions);
            }
        }
    }

    /**
     * Reverse-geocodes one centre. The request is subscribed on the io scheduler; suggestions
     * beyond the radius are dropped, then on the main thread the first suggestion becomes the
     * address, an entrance may refine it, it is applied and the cache is cleared. Any error
     * becomes an address holding only the coordinates, so the outer chain keeps running.
     * FeatureFlags is passed where GeocodeOptions is expected.
     */
    private SingleSource buildAddressRequest(final FeatureFlags featureFlags, final MapGeoPosition position) {
        final GeoPosition geoPosition = new GeoPosition(position);
        return featureFlags.reverseGeocode(geoPosition).map(list -> filterAddressesByDistance((ArrayList)list, position)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(list -> createAddressFromSuggestions(position, geoPosition, (List)list)).map(datum -> refineGeocodedAddress(featureFlags, geoPosition, (AddressBeforeCreating)datum)).map(datum -> applyGeocodedAddress(geoPosition, (AddressBeforeCreating)datum)).map(datum -> resetAddressCache((AddressBeforeCreating)datum)).onErrorResumeNext(this.createAddressErrorMapper(position));
    }

    /**
     * Camera routine for WORK_ADDRESS_WITH_ASSIGNED_TECH. Without an order, the first address of
     * the current bundle is shown. With an order, its located crew wins over the first address of
     * the order bundle.
     */
    private void moveToOrderLocation() {
        final JaldaToOrder currentOrder = JaldaToOrderManager.getInstance().getOrder();
        if (currentOrder == null) {
            final OrderBundle bundle = JaldaToOrderManager.getInstance().getCurrentBundle();
            if (bundle != null) {
                final List<AddressAfterCreating> addresses = bundle.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    final AddressAfterCreating addressAfterCreating = addresses.get(0);
                    this.moveCameraTo(new MapGeoPosition(addressAfterCreating), true);
                }
            }
            return;
        }
        final CrewInfo crewInfo = currentOrder.getCrewInfo();
        final AddressAfterCreating workAddress = this.getWorkAddress();
        if (crewInfo != null && crewInfo.withCoordinates()) {
            this.moveCameraTo(new MapGeoPosition(crewInfo), true);
        }
        else if (workAddress != null && workAddress.withCoordinates()) {
            this.moveCameraTo(new MapGeoPosition(workAddress), true);
        }
    }

    /**
     * Throttles selections. The first one clears canUpdate and reaches the listener, and
     * scheduleUpdate restores canUpdate after one second, so a second tap 400 ms later is dropped.
     * Without a listener nothing happens and canUpdate is kept.
     */
    private void onCrewSelected(final MapMarker marker) {
        if (this.listener == null || !this.canUpdate) {
            return;
        }
        this.canUpdate = false;
        this.listener.onMarkerSelected(marker);
        this.scheduleUpdate();
    }

    /**
     * Draw routine for MAIN_SCREEN_CREWS: crews, addresses, the user's location, the pin, and
     * debug and entrance markers.
     */
    private void refreshMapMarkers() {
        selectedMarkerState = null;
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final LocationProvider locationProvider = LocationProvider.getInstance();
        final GpsSettings gpsSettings = GpsSettings.getInstance();
        final CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        final JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        List crews;
        // Crews are hidden in special-transport mode unless free crews are both visible and
        // allowed, and also for no crew type and for partner or delivery types.
        if (jaldaToOrderManager.isJaldaToMode()
                && (!jaldaToOrderManager.isFreeCrewsVisible() || !jaldaToOrderManager.isFreeCrewsAllowed())
                || crewType == null || crewType.isPartnerType() || crewType.isDeliveryType()) {
            crews = null;
        } else {
            crews = CrewRepository.getInstance().getCrews();
        }
        final List<AddressWithIndex> addresses = getAddresses();
        final boolean crewTypeChanged = CrewTypeRepository.getInstance().isCrewTypeChanged();
        final UncreatedOrder order = orderFacade.getUncreatedOrder();
        final CrewInfo selectedCrew = order.getSelectedCrew();
        final boolean crewSelected = orderFacade.isCrewSelected();
        final MapListener listener = this.listener;
        Location location;
        if (listener != null && listener.canSelectAddress()) {
            location = AppPreferences.getInstance().getLastLocation();
        } else {
            location = null;
        }
        List markers;
        // Simplified mode draws crews only. Otherwise crew markers also take the addresses, the
        // selected crew and the taxi company found around the current position, with the search
        // radius turned from kilometres into metres (2 becomes 2000).
        if (CrewTypeRepository.getInstance().isSimplifiedMode()) {
            markers = DirectionProvider.createSimplifiedMarkers(crews, getContext());
        } else {
            markers = DirectionProvider.createCrewMarkers(crews, addresses, !crewSelected ? null : selectedCrew,
                    TaxiCompanyRepository.getInstance().findTaxiCompany(orderFacade.getTaxiCompanyId(),
                            locationProvider.getCurrentPosition(), gpsSettings.getBaseRadius(),
                            gpsSettings.getSearchRadiusKm() * 1000),
                    getContext());
        }
        // The location marker also needs empty addresses and the facade's location-marker flag.
        if (location != null && addresses.isEmpty() && orderFacade.isMyLocationMarkerEnabled()) {
            final MapMarker locationMarker = this.createMarkerFromLocation(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        // The pin marker is skipped for delivery crew types and when there is no crew type.
        if (crewType != null && !crewType.isDeliveryType()) {
            markers.add(DirectionProvider.createPinMarker(orderFacade.getPinPosition(), null, -104));
        }
        if (DebugSettings.getInstance().isEnabled()) {
            final List items = DebugSettings.getInstance().getItems();
            if (!items.isEmpty()) {
                final List debugMarkers = DirectionProvider.createDebugMarkers(items, this.getContext());
                if (!debugMarkers.isEmpty()) {
                    markers.addAll(debugMarkers);
                }
            }
        }
        // Entrance markers need the feature flag, no route being built, no simplified mode, no
        // track on the new order and zoom 16 or closer.
        if (FeatureFlags.getInstance().isEntrancesEnabled() &&
                !RouteManager.getInstance().isRouteBuilding() &&
                !CrewTypeRepository.getInstance().isSimplifiedMode() &&
                order.getTrack() == null &&
                this.getCurrentMapZoom() >= 16.0f) {
            final List<EntrancePoint> entrancePoints = order.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                final ArrayList entranceMarkerList = DirectionProvider.createEntranceMarkers(this.getContext(), entrancePoints);
                if (!CollectionUtils.isEmpty(entranceMarkerList)) {
                    markers.addAll(entranceMarkerList);
                }
            }
        }
        // The crew-type-changed flag is passed as the second argument and reset afterwards, so
        // only the first draw after a change passes true.
        this.clearMarkers();
        updateMarkers(markers, crewTypeChanged);
        setLoadingState(false);
        if (crewTypeChanged) {
            CrewTypeRepository.getInstance().setCrewTypeChanged(false);
        }
    }

    /**
     * Drops null suggestions, keeps those without coordinates, and keeps located ones no farther
     * than the radius in metres. With a radius of 150, one 0.12 km away (120 m) stays and one 0.2
     * km away (200 m) goes. An invalid position, or a null or empty list, returns the input as it
     * is.
     */
    private List filterAddressesByDistance(final List list, final MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            if (list != null) {
                if (!list.isEmpty()) {
                    final double radius = FeatureFlags.getInstance().getSuggestionRadius();
                    final ArrayList list2 = new ArrayList<SuggestedAddress>();
                    final Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final SuggestedAddress suggestedAddress = (SuggestedAddress)iterator.next();
                        if (suggestedAddress == null || !suggestedAddress.withCoordinates()) {
                            if (suggestedAddress == null) {
                                continue;
                            }
                            list2.add(suggestedAddress);
                        }
                        else {
                            // distance is returned in kilometres, the radius is in metres
                            if (GeoUtils.getDistanceKm(position.getLatitude(), position.getLongitude(), suggestedAddress.getLatitude(), suggestedAddress.getLongitude()) * 1000.0 <= radius) {
                                list2.add(suggestedAddress);
                            }
                            continue;
                        }
                    }
                    return (List)list2;
                }
            }
        }
        return list;
    }

    private static void logError(final Throwable t) {
        ErrorLogger.getInstance().log(t);
    }

    /**
     * Draw routine for ORDER_EDIT. showCurrentLocations draws the user's location first; a second
     * updateMarkers call then passes the entrance markers, or an empty list when they are not
     * shown.
     */
    private void refreshOrderMarkers() {
        clearAnimations();
        showCurrentLocations();
        onTrackRefreshed();
        final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (FeatureFlags.getInstance().isEntrancesEnabled() && !RouteManager.getInstance().isRouteBuilding() && !CrewTypeRepository.getInstance().isSimplifiedMode() && this.getCurrentMapZoom() >= 16.0f) {
            final List list = new ArrayList<>();
            final List<EntrancePoint> entrancePoints = order.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                final ArrayList entranceMarkerList = DirectionProvider.createEntranceMarkers(this.getContext(), entrancePoints);
                if (!CollectionUtils.isEmpty(entranceMarkerList)) {
                    list.addAll(entranceMarkerList);
                }
            }
            this.updateMarkers(list, true);
        } else {
            this.updateMarkers(new ArrayList<>(), true);
        }
    }

    /**
     * Keeps the non-null positions that have coordinates, in order. Never returns null: null
     * input, or nothing valid, gives an empty array.
     */
    private MapGeoPosition[] filterValidPositions(final MapGeoPosition[] array) {
        if (array != null) {
            final ArrayList<MapGeoPosition> list = new ArrayList<MapGeoPosition>();
            for (final MapGeoPosition position : array) {
                if (position != null && position.withCoordinates()) {
                    list.add(position);
                }
            }
            if (!list.isEmpty()) {
                return list.toArray(new MapGeoPosition[list.size()]);
            }
        }
        return new MapGeoPosition[0];
    }

    private void clearTrackFlag() {
        this.trackLoaded = false;
    }

    /**
     * useCurrentPosition, the current-position flag or a missing new order gives
     * getCurrentPosition(). With a role set, ARRIVAL gives the destination at the selected crew
     * group (even without coordinates), NONE gives the current position, and both departure roles
     * give the departure, or null when it has no coordinates. A null role falls back to the
     * current position.
     */
    private LatLng getCenterLatLng(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (FeatureFlags.getInstance().isCurrentPositionMode()) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressRole != null) {
            UncreatedOrder currentOrder = OrderFacade.getInstance().getUncreatedOrder();
            switch (addressRole) {
                case ARRIVAL: {
                    AddressBeforeCreating destinationAddress = currentOrder.getDestinationAddressAtIndex(
                            OrderFacade.getInstance().getSelectedCrewGroup());
                    if (destinationAddress != null) {
                        return new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude());
                    }
                    MapGeoPosition currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case NONE: {
                    MapGeoPosition currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE: {
                    AddressBeforeCreating departureAddress = order.getDepartureAddress();
                    if (departureAddress != null && departureAddress.withCoordinates()) {
                        return new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        MapGeoPosition currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    /**
     * These four wrappers only forward to drawRoute. Their callers post them through a Handler, so
     * the route is drawn after the current message has finished.
     */
    private void drawRouteSegment(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void drawAddressesRoute(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void drawRouteToSource(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void drawTrackRoute(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    /**
     * Draw routine for STOPS_BUSES_ADDRESSES without a chosen route: addresses, saved addresses,
     * the user, debug points, both stops and one suggested route line.
     */
    private void redrawAll() {
        crewSortOrder = null;
        var savedAddresses = PreferencesStore.getInstance().getSavedAddresses();
        List<AddressWithIndex> addresses = getAddresses();
        boolean crewTypeSelected = CrewTypeRepository.getInstance().isCrewTypeSelected();
        var selectedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean showInCenter = OrderFacade.getInstance().isCrewSelected();
        var lastLocation = AppPreferences.getInstance().getLastLocation();

        List<MapMarker> mapMarkers = DirectionProvider.buildAddressMarkers(null, addresses, !showInCenter ? null : selectedCrew,
                GpsSettings.getInstance().getPinIcon(true), getContext());

        List<MapMarker> savedAddressesMarkers = DirectionProvider.buildSavedMarkers(savedAddresses, getContext());
        if (!CollectionUtils.isEmpty(savedAddressesMarkers)) {
            mapMarkers.addAll(savedAddressesMarkers);
        }

        if (lastLocation != null && lastLocation.getLongitude() != 0 && lastLocation.getLatitude() != 0) {
            var marker = createMarkerFromLocation(lastLocation);

            if (marker != null) {
                mapMarkers.add(marker);
            }
        }

        //Если включена отладка маркеров
        if (DebugSettings.getInstance().isDebugMarkersEnabled()) {
            List<MapGeoPosition> debugList = DebugSettings.getInstance().getDebugPoints();
            if (!debugList.isEmpty()) {
                List<MapMarker> debugMarkers = DirectionProvider.buildDebugMarkers(debugList, getContext());
                if (!debugMarkers.isEmpty()) {
                    mapMarkers.addAll(debugMarkers);
                }
            }
        }

        var startStop = RouteManager.getInstance().getStartStop();
        var endStop = RouteManager.getInstance().getEndStop();

        List<Stop> stopList = new ArrayList<>();
        if (startStop != null && startStop.withCoordinates()) {
            stopList.add(startStop);
        }
        if (endStop != null && endStop.withCoordinates()) {
            stopList.add(endStop);
        }
        if (!stopList.isEmpty()) {
            List<MapMarker> stopMarkerList = DirectionProvider.buildStopMarkers(getContext(), stopList, true);
            if (!stopMarkerList.isEmpty()) {
                mapMarkers.addAll(stopMarkerList);
            }
        }

        List<RouteTransportSuggest> routesSuggests = RouteManager.getInstance().getTransportSuggests();
        if (!CollectionUtils.isEmpty(routesSuggests)) {
            Route route = null;

            for (RouteTransportSuggest routesSuggest : routesSuggests) {
                if (routesSuggest != null && routesSuggest.getRoute() != null && routesSuggest.isForward()) {
                    route = routesSuggest.getRoute();
                    break;
                }
            }

            // As in updateMapBounds, the route of the first forward suggestion wins, else the
            // route of the first suggestion.
            if (route == null && routesSuggests.get(0) != null && routesSuggests.get(0).getRoute() != null) {
                route = routesSuggests.get(0).getRoute();
            }

            if (route != null) {
                var positions = filterValidPositions(route.getCoordinates());

                if (!CollectionUtils.isEmpty(positions)) {
                    MapMarker marker = DirectionProvider.buildRouteMarker(positions, route.getColor(), -109);
                    // A route marker that is not a MapRouteDescriptor is logged and still added,
                    // without a route id.
                    try {
                        ((MapRouteDescriptor)marker).setRouteId(route.getId());
                    } catch (ClassCastException ex) {
                        ErrorLogger.getInstance().log(ex);
                    }

                    mapMarkers.add(marker);
                }
            }
        }

        // The crew-type-selected flag decides the second argument. The first redraw after a route
        // is selected forces true and sets needsRouteRefresh, which drawRouteStops consumes later.
        boolean isAnimationState = crewTypeSelected;
        if (RouteManager.getInstance().hasSelectedRoute() && !needsRouteRefresh) {
            needsRouteRefresh = true;
            isAnimationState = true;
        }

        clearAnimations();
        updateMarkers(mapMarkers, isAnimationState);
        // Reports loading with full progress, where refreshMapMarkers passes false.
        setLoadingState(true);

        if (isAnimationState) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Snaps a geocoded address to the nearest entrance of the new order that lies within the snap
     * radius. With entrances at 12 and 25 and a radius of 30, the one at 12 becomes the address
     * and the only active entrance. A radius of 0 or less, no entrances or missing coordinates
     * give null and leave the active flags alone. Entrances farther than 1000 never win, because
     * minDistance starts there.
     */
    private AddressBeforeCreating findRefinedAddress(AddressBeforeCreating address, GeoPosition position) {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        AddressBeforeCreating entranceAddress = null;
        if (order != null && address != null && address.withCoordinates() && position != null
                && position.withCoordinates()) {
            List<EntrancePoint> entrancePoints = order.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                int entranceRadius = FeatureFlags.getInstance().getEntranceSnapRadius();
                if (entranceRadius > 0) {
                    double minDistance = 1000.0;
                    EntrancePoint nearestPoint = null;
                    for (EntrancePoint entrancePoint : entrancePoints) {
                        if (entrancePoint != null && entrancePoint.withCoordinates()) {
                            double distance = DistanceUtils.distance(position.getLatitude(),
                                    position.getLongitude(), entrancePoint.getLatitude(), entrancePoint.getLongitude());
                            if (distance < entranceRadius && minDistance > distance) {
                                entranceAddress = new AddressBeforeCreating(entrancePoint, address);
                                nearestPoint = entrancePoint;
                                minDistance = distance;
                            }
                        }
                    }
                    // Активным остаётся только ближайший подъезд в пределах радиуса
                    for (EntrancePoint entrancePoint : entrancePoints) {
                        if (entrancePoint != null) {
                            entrancePoint.setActive(entrancePoint == nearestPoint);
                        }
                    }
                }
            }
        }
        return entranceAddress;
    }

    /**
     * Applies a finished lookup, and suspended geocoding drops it. A result stamped with a time
     * other than lastUserActionTime is stale: it clears the cached destination and the loading
     * flag and re-enables map-position geocoding. Fresh results go, by mode and addressRole, into
     * the favourite store, the order being changed or the new order.
     */
    private void onCreatingChanged(AddressBeforeCreating addressBeforeCreating) {
        var featureFlagsInstance = FeatureFlags.getInstance();

        if (featureFlagsInstance.isGeocodingSuspended()) {
            return;
        }

        //Результат устаревшего запроса геокодирования не применяем
        if (lastUserActionTime != addressBeforeCreating.getGeocodeStartTime()) {
            OrderFacade.getInstance().setCachedDestinationAddress(null);
            featureFlagsInstance.setSearchLoading(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }

        // FAVORITE_ADDRESS saves the address whatever the role and tells favoriteEditListener.
        if (mode == MapMode.FAVORITE_ADDRESS) {
            addressBeforeCreating.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().saveAddress(addressBeforeCreating);

            if (favoriteEditListener != null) {
                favoriteEditListener.onAddressCreated(addressBeforeCreating);
            }
        } else if (mode == MapMode.UPDATE_ORDER) {
            if (updatedOrder != null) {
                if (addressRole == RoutePointFocus.ARRIVAL) {
                    // -1 means no arrival is selected; the address is then not written for
                    // ARRIVAL.
                    int selectedCrewIndex = updatedOrder.getSelectedArrivalIndex();
                    if (selectedCrewIndex != -1) {
                        updatedOrder.setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                    }
                } else if (addressRole == RoutePointFocus.DEPARTURE) {
                    updatedOrder.setDepartureAddress(addressBeforeCreating);
                }
            } else {
                if (createdSpecialOrder != null) {
                    if (addressRole == RoutePointFocus.ARRIVAL) {
                        int selectedCrewIndex = createdSpecialOrder.getSelectedArrivalIndex();
                        if (selectedCrewIndex != -1) {
                            createdSpecialOrder.setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                        }
                    } else if (addressRole == RoutePointFocus.DEPARTURE) {
                        createdSpecialOrder.setDepartureAddress(addressBeforeCreating);
                    }
                }
            }
        } else {
            OrderFacade.getInstance().setCachedDestinationAddress(null);
            if (addressRole == RoutePointFocus.ARRIVAL) {
                // For a new order, -1 writes the plain destination and any other index writes that
                // slot.
                int selectedCrewIndex = OrderFacade.getInstance().getSelectedCrewGroup();
                if (selectedCrewIndex != -1) {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                } else {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddress(addressBeforeCreating);
                }
            } else if (addressRole == RoutePointFocus.DEPARTURE || addressRole == RoutePointFocus.DEPARTURE_ENTRANCE_IN_FOCUS) {
                // A departure is cached in the facade, and a resolvable city is reported through
                // onCityChanged.
                OrderFacade.getInstance().setCachedDepartureAddress(addressBeforeCreating);
                CityInfo cityInfo = AppPreferences.getInstance().getCityInfo(addressBeforeCreating, false);
                if (listener != null && cityInfo != null) {
                    listener.onCityChanged(cityInfo);
                }
            }
        }

        if (listener != null) {
            featureFlagsInstance.setSearchLoading(false);
            listener.onLoadFinished();
            listener.onAddressApplied();
        }

        // The first applied result only sets cameraMoved; each later one runs updateViewForState,
        // which can move the camera for the current state.
        if (cameraMoved) {
            updateViewForState();
        } else {
            cameraMoved = true;
        }
    }

    /**
     * Collects the active order's route to the release point (two or more points), the release
     * point, the route to the source (two or more points) and, for combined orders, the other
     * departures. The array is additionalSize entries longer than the list, with null trailing
     * slots: five points and 2 give seven entries, with slots 5 and 6 free for the caller. No
     * active order or no points gives null.
     */
    private MapGeoPosition[] createPositionArray(int additionalSize) {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        if (activeOrder != null) {
            List<MapGeoPosition> freeRouteList = new ArrayList<>();
            MapGeoPosition[] routeToReleasePoint = activeOrder.getRouteToReleasePoint(false);

            if (routeToReleasePoint != null && routeToReleasePoint.length > 1) {
                freeRouteList.addAll(Arrays.asList(routeToReleasePoint));
            }

            var releasePoint = activeOrder.getReleasePoint();
            if (releasePoint != null && releasePoint.withCoordinates()) {
                freeRouteList.add(releasePoint);
            }

            var routeToSource = activeOrder.getRouteToSourceAddress();
            if (routeToSource != null && routeToSource.length > 1) {
                freeRouteList.addAll(Arrays.asList(routeToSource));
            }

            if (activeOrder.isPartOfCombined()) {
                var sourceAddressesPoints = activeOrder.getCombinedOrderSourceAddressesPoints();

                if (!CollectionUtils.isEmpty(sourceAddressesPoints)) {
                    List<MapGeoPosition> positionList = new ArrayList<>();

                    for (var positions : sourceAddressesPoints) {
                        if (positions != null && positions.withCoordinates()) {
                            positionList.add(positions);
                        }
                    }

                    if (!CollectionUtils.isEmpty(positionList)) {
                        freeRouteList.addAll(positionList);
                    }
                }
            }

            if (!freeRouteList.isEmpty()) {
                return freeRouteList.toArray(new MapGeoPosition[freeRouteList.size() + additionalSize]);
            }
        }
        return null;
    }

    private void prepareMapState() {
        if (routeSubscription == null) {
            // interval emits 0, 1, 2 and so on every 3000 ms, the first one 3000 ms after
            // subscribing. Ticks the main thread cannot take are dropped, and each delivered tick
            // calls refreshOverlays through handleTimerTick. An error is logged and ends the
            // interval.
            Flowable timer = Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop().
                    observeOn(AndroidSchedulers.mainThread());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            routeSubscription = timer.subscribe(data -> handleTimerTick(AbstractMapView.this, (Long) data),
                    error -> errorLogger.log((Throwable) error));
        }
    }

    /**
     * Collects a route's stops without duplicates (by equals), in this order: direct way, back
     * way, then each trip's direct and back way. Stops without coordinates are skipped. The
     * contains check makes this quadratic in the number of stops.
     */
    private List getRouteStops(Route route) {
        List uniqueStops = new ArrayList<>();

        Stop[] directWayStops = route.getDirectWayStops();
        if (!CollectionUtils.isEmpty(directWayStops)) {
            for (var directWayStop : directWayStops) {
                if (directWayStop != null && directWayStop.withCoordinates() && !uniqueStops.contains(directWayStop)) {
                    uniqueStops.add(directWayStop);
                }
            }
        }

        Stop[] backWayStops = route.getBackWayStops();
        if (!CollectionUtils.isEmpty(backWayStops)) {
            for (var backWayStop : backWayStops) {
                if (backWayStop != null && backWayStop.withCoordinates() && !uniqueStops.contains(backWayStop)) {
                    uniqueStops.add(backWayStop);
                }
            }
        }

        Trip[] routesTrip = route.getTrips();
        if (!CollectionUtils.isEmpty(routesTrip)) {
            for (var singleTrip : routesTrip) {
                RoutePoint[] routeDirectWay = singleTrip.getDirectWay();
                if (!CollectionUtils.isEmpty(routeDirectWay)) {
                    for (var routePoint : routeDirectWay) {
                        var stop = routePoint.getStop();
                        if (stop != null && stop.withCoordinates() && !uniqueStops.contains(stop)) {
                            uniqueStops.add(stop);
                        }
                    }
                }

                RoutePoint[] routeBackWay = singleTrip.getBackWay();
                if (!CollectionUtils.isEmpty(routeBackWay)) {
                    for (var routePoint : routeBackWay) {
                        var stop = routePoint.getStop();
                        if (stop != null && stop.withCoordinates() && !uniqueStops.contains(stop)) {
                            uniqueStops.add(stop);
                        }
                    }
                }
            }
        }
        return uniqueStops;
    }

    /**
     * Logs the error and builds an address from the position alone; used by the geocoding error
     * path.
     */
    private static AddressBeforeCreating fallbackAddress(MapGeoPosition position, Throwable error) {
        ErrorLogger.getInstance().log(error);
        return new AddressBeforeCreatingByCoordinate(position);
    }

    // Прореживает слишком длинный маршрут, чтобы на карте было не больше ~270 точек
    private MapGeoPosition[] prepareTrackPositions(MapGeoPosition[] positions) {
        // 1000 positions give a ratio of 3.7, rounded to step 4, keeping indices 0, 4, ..., 996,
        // which is 250 positions. 400 positions give a ratio of 1.48 and step 4 on the second
        // path, which keeps 100. 300 positions give step 1, so all are kept, and up to 297
        // positions are returned unchanged.
        if (positions != null && positions.length > 270) {
            int length = positions.length;
            float ratio = length / 270.0F;
            if (ratio >= 2.0F) {
                int step = Math.round(ratio);
                ArrayList<MapGeoPosition> thinned = new ArrayList<>(positions.length);
                // The index >= 0 test ends the loop if adding step ever overflows int.
                for (int index = 0; index < length && index >= 0; index += step) {
                    thinned.add(positions[index]);
                }
                return thinned.toArray(new MapGeoPosition[0]);
            }
            if (ratio > 1.1F) {
                ArrayList<MapGeoPosition> thinned = new ArrayList<>(positions.length);
                int step = (int) ((ratio - 1.0F) * 10.0F);
                int index = 0;
                while (index < length && index >= 0) {
                    thinned.add(positions[index]);
                    // Starting from 0, every index reached is a multiple of step, so this path
                    // always jumps by step and index++ is not reached.
                    if (index % step == 0) {
                        index += step;
                        continue;
                    }
                    index++;
                }
                positions = thinned.toArray(new MapGeoPosition[0]);
            }
        }
        return positions;
    }

    private void resetAutoCenter() {
        autoCenter = true;
    }

    /**
     * Releases the crew-selection throttle one second after a selection; cancelPendingUpdate also
     * drops the handler.
     */
    private void onUpdateTick() {
        canUpdate = true;
        cancelPendingUpdate();
    }

    /**
     * Tick handler of the overlay interval; the tick count itself is not used.
     */
    private void onTimeChanged(Long interval) {
        refreshOverlays();
    }

    /**
     * Error path of the address subscription; it clears the search loading flag so that the screen
     * stops waiting.
     */
    private static void onGeocodingError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        FeatureFlags.getInstance().setSearchLoading(false);
    }

    /**
     * Accent colours with a luminance below 127 get alpha 40 of 255 (about 16%), lighter ones 70
     * (about 27%). routeStyle is the same colour with alpha 0.
     */
    private void refreshRouteState() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (BitmapUtils.getLuminance(accentColor) < 127) {
            selectedCrewGroup = ColorUtils.setAlphaComponent(AbstractMapView.this.getResources().getColor(R.color.accent), 40);
        } else {
            selectedCrewGroup = ColorUtils.setAlphaComponent(AbstractMapView.this.getResources().getColor(R.color.accent), 70);
        }
        routeStyle = ColorUtils.setAlphaComponent(selectedCrewGroup, 0);
    }

    /**
     * On the first pass, for provider types other than YANDEX, the state moves on and the camera
     * jumps to mapInitialPosition, except for DOUBLE_GIS_VECTOR and the two history states. With
     * YANDEX the first pass does nothing and onLayout moves the state on. Later passes pick a
     * camera routine by activeState, and unlisted states and a null state use updateOrderRoute.
     */
    private void updateViewForState() {
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING) &&
                GpsSettings.getInstance().getMapProviderType() != GpsSettings.MapProviderType.YANDEX) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;

            if (GpsSettings.getInstance().getMapProviderType() != GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR
                    && activeState != MarkersDisplayingType.ORDERS_HISTORY && activeState != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                moveCameraTo(mapInitialPosition, false);
            }

        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            if (activeState != null) {
                switch (activeState) {
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        showInitialPositions();
                        break;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        showOrderRoute();
                        break;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        showAssignedCrewRoute();
                        break;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        moveToOrderLocation();
                        break;
                    case DRIVER_LOCATION:
                        showHistoryItemRoute();
                        break;
                    case ORDER_EDIT:
                        // In multi-order mode, ORDER_EDIT and SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                        // leave the camera where it is.
                        if (!OrderFacade.getInstance().isMultiOrderFlag()) {
                            updateFromOrderAddresses();
                        }
                        break;
                    case MAIN_SCREEN_CREWS:
                        updateRoutePositions();
                        break;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        updateHistoryRoute();
                        break;
                    case CHAT:
                        scheduleInitialCenter();

                        break;
                    case SPECIAL_TRANSPORT_HISTORY:
                        refreshTrackRoute();
                        break;
                    case STOPS_BUSES_ADDRESSES:
                        if (RouteManager.getInstance().hasSelectedRoute()) {
                            updateMapBounds();
                        } else {
                            updateCameraToRoute();
                        }
                        break;
                    case SPECIAL_TRANSPORT_RIPPLE_ANIMATION:
                        if (!OrderFacade.getInstance().isMultiOrderFlag()) {
                            showJaldaTo();
                        }
                        break;
                    case SPECIAL_TRANSPORT_CREW_ASSIGNED:
                        showCrewToClientRoute();
                        break;
                    case SPECIAL_TRANSPORT_CREW_IN_WORK:
                        moveToOrderPoint();
                        break;
                    case SPECIAL_TRANSPORT_DEPARTURE_SELECT:
                        clearOverlays();
                        break;
                    case RIPPLE_ANIMATION:
                        updateRoute();
                        break;
                    default:
                        updateOrderRoute();
                }
            } else {
                updateOrderRoute();
            }
        }
    }

    private void prepareAddressSource() {
        // Captures the FeatureFlags instance once; every stage of this chain and of
        // buildAddressRequest uses that same instance.
        var featureFlagsInstance = FeatureFlags.getInstance();

        // Replaces addressSource on each call. Positions fed into positionRelay drive the geocoding
        // chain.
        addressSource = positionRelay
                // Выполняется на потоке ввода - вывода(сетевые запросы)
                .subscribeOn(Schedulers.io())
                // Выполняется на основном потоке.
                .observeOn(AndroidSchedulers.mainThread())

                // Only a position that may be looked up marks the start: the listener greys the order
                // button until the address has loaded.
                .filter(position -> canGeocode())

                .doOnNext(position -> onGeocodingFinished(featureFlagsInstance, (MapGeoPosition) position))

                // Задержка срабатывания на 1 секунду. При изменении позиции карты таймер сбрасывается.
                .debounce(1000L, TimeUnit.MILLISECONDS)

                .filter(position -> canGeocode())

                // Выполняется на основном потоке.
                .observeOn(AndroidSchedulers.mainThread())

                .doOnNext(position -> setCenterPosition((MapGeoPosition) position))

                .filter(position -> isNotChatState((MapGeoPosition) position))

                .flatMapSingle(position -> buildAddressRequest(featureFlagsInstance, (MapGeoPosition) position))
                .onErrorResumeNext(createAddressErrorMapper(getPinPosition()));
    }

    protected boolean hasRouteToReleaseAndSource() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        boolean hasRoutes = false;
        if (activeOrder != null) {
            // This check asks for the release route with true, while createPositionArray
            // passes false. Both routes must be non-empty.
            MapGeoPosition[] routeToReleasePoint = activeOrder.getRouteToReleasePoint(true);
            MapGeoPosition[] routeToSourceAddress = activeOrder.getRouteToSourceAddress();
            if (routeToReleasePoint != null && routeToReleasePoint.length > 0 &&
                    routeToSourceAddress != null && routeToSourceAddress.length > 0) {
                hasRoutes = true;
            }
        }
        return hasRoutes;
    }

    /**
     * Builds the address list for markers and camera fits: departure with index 0, intermediate
     * stops with index 2, destination with index 1. For order addresses [A, B, C, D], B and C are
     * the stops, because the first and last entries are skipped. Returns an empty list in
     * PRE_SCREEN_CREWS, when a required route is missing, or when the crew type hides addresses.
     */
    private List<AddressWithIndex> getAddresses() {
        List<AddressWithIndex> addresses = new ArrayList<>();

        // На предварительном экране экипажей адреса не выводим
        if (activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
            return addresses;
        }

        if (FeatureFlags.getInstance().isRouteRequired()) {
            if (!RouteManager.getInstance().hasRoute()) {
                return addresses;
            }
        }

        if (CrewTypeRepository.getInstance().hidesAddresses()) {
            return addresses;
        }

        if (CrewTypeRepository.getInstance().hidesAddressesOnMap()) {
            return addresses;
        }

        if (CrewTypeRepository.getInstance().requiresRoute()) {
            if (!RouteManager.getInstance().hasRoute()) {
                return addresses;
            }
        }
        OrderFacade sharedManager = OrderFacade.getInstance();

        AddressBeforeCreating departure = sharedManager.getDepartureAddress();
        if (departure != null && departure.withCoordinates())
            addresses.add(new AddressWithIndex(departure, 0));

        List<AddressBeforeCreating> destinations = null;

        // Stops are left out when the route manager hides intermediate addresses. Unlike the two
        // ends, stops are added even without coordinates.
        if (!RouteManager.getInstance().hidesIntermediateAddresses())
            destinations = sharedManager.getUncreatedOrder().getAddresses();

        if (destinations != null && destinations.size() > 2) {
            int size = destinations.size() - 1;
            for (int i = 1; i < size; ++i) {
                AddressBeforeCreating address = destinations.get(i);
                if (address != null) {
                    addresses.add(new AddressWithIndex(address, 2));
                }
            }
        }

        AddressBeforeCreating destination = sharedManager.getUncreatedOrder().getDestinationAddress();
        if (destination != null && destination.withCoordinates())
            addresses.add(new AddressWithIndex(destination, 1));

        return addresses;
    }

    /**
     * Accepts non-null markers while activeState is one of the eight crew, order or route states
     * listed; any other state rejects them.
     */
    private boolean isCrewMarkerVisible(MapMarker session) {
        if (session == null)
            return false;
        return activeState.equals(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || activeState.equals(MarkersDisplayingType.MAIN_SCREEN_CREWS)
                || activeState.equals(MarkersDisplayingType.PRE_SCREEN_CREWS)
                || activeState.equals(MarkersDisplayingType.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || activeState.equals(MarkersDisplayingType.RIPPLE_ANIMATION)
                || activeState.equals(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || activeState.equals(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)
                || activeState.equals(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
    }

    /**
     * First address of the current order bundle, or null when there is no bundle or it has no
     * addresses.
     */
    private AddressAfterCreating getWorkAddress() {
        OrderBundle orderBundle = JaldaToOrderManager.getInstance().getOrderBundle();
        if (orderBundle == null)
            return null;
        List<AddressAfterCreating> addresses = orderBundle.getAddresses();
        if (addresses == null || addresses.isEmpty())
            return null;
        return addresses.get(0);
    }

    /**
     * Crews for the chosen list tab. A null tab becomes NEAREST and stays set, so this call
     * changes crewSortOrder. A tab value without a branch gives null.
     */
    private
    List<CrewInfo> getAvailableCrews() {

        if (crewSortOrder == null) {
            crewSortOrder = CrewSortOrder.NEAREST;
        }

        List<CrewInfo> availableCrewList = null;
        CrewRepository crewRepository = CrewRepository.getInstance();

        if (crewSortOrder.equals(CrewSortOrder.NEAREST)) {
            availableCrewList = crewRepository.getNearestCrews();
        } else if (crewSortOrder.equals(CrewSortOrder.MOST_RATED)) {
            availableCrewList = crewRepository.getMostRatedCrews();
        } else if (crewSortOrder.equals(CrewSortOrder.FAVOURITE)) {
            availableCrewList = crewRepository.getFavouriteCrews();
        }
        return availableCrewList;
    }

    /**
     * Selects the order's crew group in the repository whenever it is positive, then returns the
     * repository's selected type.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupId = getCrewGroupFromOrder();
        if (crewGroupId > 0) {
            CrewTypeRepository.getInstance().selectCrewType(crewGroupId);
        }
        return CrewTypeRepository.getInstance().getSelectedCrewType();
    }

    /**
     * Crew group of the created order, else the id of the selected crew type, else 0.
     */
    private int getCrewGroupFromOrder() {
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            return currentOrder.getCrewGroupId();
        }
        CrewType activeCrewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        if (activeCrewType != null) {
            return activeCrewType.getCrewTypeId();
        }
        return 0;
    }

    /**
     * Inserts a midpoint between neighbours that are more than twice distance apart, and repeats
     * over the whole list until no pair needs one. With distance 100, a 500 gap becomes 250 and
     * 250 on the first pass and 125 each on the second, then stops since 125/100 is 1.25. Null
     * input, an empty list or a distance of 0 or less give null.
     */
    private List<MapGeoPosition> insertMidpoints(List<MapGeoPosition> inputAddresses, int distance) {
        if (inputAddresses == null || inputAddresses.isEmpty() || distance <= 0) {
            return null;
        }

        int size = inputAddresses.size();

        List<MapGeoPosition> addresses = new ArrayList<>((int) (size * 1.25));

        boolean pointsAdded = false;
        MapGeoPosition firstAddress;
        MapGeoPosition secondAddress;
        for (int i = 0; i < size; ) {
            firstAddress = inputAddresses.get(i);
            addresses.add(firstAddress);

            if (++i < size) {
                secondAddress = inputAddresses.get(i);
                if (firstAddress != null && firstAddress.withCoordinates()
                        && secondAddress != null && secondAddress.withCoordinates()) {
                    LatLng latLng1 = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());
                    LatLng latLng2 = new LatLng(secondAddress.getLatitude(), secondAddress.getLongitude());

                    // The distance is truncated to int before the division.
                    if ((double) (int) DistanceCalculator.distance(latLng1, latLng2) / distance > 2.0) {
                        addresses.add(GeoUtils.midpoint(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude));
                        pointsAdded = true;
                    }
                }
            }
        }

        if (pointsAdded) {
            addresses = insertMidpoints(addresses, distance);
        }

        return addresses;
    }

    /**
     * Drops null entries; if every entry is null, the input array comes back unchanged.
     */
    private MapGeoPosition[] removeNullPositions(MapGeoPosition[] positions) {
        if (positions == null || positions.length <= 0) {
            return positions;
        }
        List<MapGeoPosition> addresses = new ArrayList<>(Arrays.asList(positions));
        List<MapGeoPosition> rightAddresses = new ArrayList<>();
        for (MapGeoPosition position : addresses) {
            if (position != null) {
                rightAddresses.add(position);
            }
        }
        if (!rightAddresses.isEmpty()) {
            return rightAddresses.toArray(new MapGeoPosition[rightAddresses.size()]);
        }
        return positions;
    }

    /**
     * True as soon as two neighbouring positions differ by equals; one position, all-equal
     * positions or null give false.
     */
    private boolean hasDistinctPositions(MapGeoPosition[] positions) {

        if (positions == null || positions.length <= 1) {
            return false;
        }

        MapGeoPosition lastAddress = null;
        boolean withDifferentAddresses = false;

        for (MapGeoPosition position : positions) {

            if (lastAddress != null && !lastAddress.equals(position)) {
                withDifferentAddresses = true;
                break;
            }

            lastAddress = position;
        }
        return withDifferentAddresses;
    }

    /**
     * Draw routine for WORK_ADDRESS_WITH_ASSIGNED_TECH: the work address, the crews of the
     * special-transport orders and, when enabled, debug crews. An empty list leaves the old
     * markers.
     */
    private void collectCrewMarkers() {
        List<MapMarker> markers = new ArrayList<>();

        //Work address
        AddressAfterCreating workAddress = getWorkAddress();
        if (workAddress != null) {
            MapMarker crewMarker = new MapMarker(workAddress, true, getContext());
            markers.add(crewMarker);
        }

        //Crews of special transport orders
        List<JaldaToOrder> orders = JaldaToOrderManager.getInstance().getOrders();

        if (!orders.isEmpty()) {
            for (JaldaToOrder order : orders) {
                if (order != null) {
                    CrewInfo crewInfo = order.getCrewInfo();
                    if (crewInfo == null || !crewInfo.withCoordinates())
                        continue;

                    MapMarker crewMarker = DirectionProvider.createCrewMarker(crewInfo, getContext());
                    if (crewMarker != null) {
                        markers.add(crewMarker);
                    }
                }
            }
        }

        //DebugCrews
        if (DebugSettings.getInstance().isDebugCrewsEnabled()) {
            List<CrewInfo> debugCrews = DebugSettings.getInstance().getDebugCrews();
            if (!debugCrews.isEmpty()) {
                List<MapMarker> crewMarkers = DirectionProvider.createCrewMarkers(debugCrews, getContext());
                if (!crewMarkers.isEmpty()) {
                    markers.addAll(crewMarkers);
                }
            }
        }

        if (!markers.isEmpty()) {
            updateMarkers(markers, true);
        }
    }

    /**
     * Навести камеру на маршрут, адреса заказа и экипажи
     */
    private void updateCameraToRoute() {
        // Camera routine for STOPS_BUSES_ADDRESSES without a selected route.
        if (!active)
            return;

        if (!FeatureFlags.getInstance().isAutoZoomEnabled())
            return;

        if (FeatureFlags.getInstance().isAutoZoomSuppressed())
            return;

        List<MapGeoPosition> positions = null;
        Route r = RouteManager.getInstance().getRoute();
        if (r != null) {
            // The route's coordinates and stops, the user's location and every address are
            // collected only while a route exists.
            positions = CollectionUtils.toMutableList(r.getCoordinates());
            List<Stop> stops = getRouteStops(r);
            if (!stops.isEmpty()) {
                for (Stop stop : stops) {
                    if (stop != null && stop.withCoordinates()) {
                        positions.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
                    }
                }
            }
            Location myLocation = AppPreferences.getInstance().getLastLocation();
            if (myLocation != null && myLocation.getLatitude() != 0 && myLocation.getLongitude() != 0) {
                positions.add(new MapGeoPosition(myLocation.getLatitude(), myLocation.getLongitude()));
            }
            List<AddressWithIndex> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                for (int i = 0; i < size; ++i) {
                    AddressWithIndex address = addresses.get(i);
                    // Addresses are added without a coordinates check; filterValidPositions drops
                    // invalid ones later when there is more than one point.
                    if (address != null && address.address != null) {
                        positions.add(new MapGeoPosition(address.address.getLatitude(), address.address.getLongitude()));
                    }
                }
            }
        }

        if (positions == null) {
            positions = new ArrayList<>();
        }

        // With nothing collected the departure is tried, and shown crews with positive coordinates
        // are then added in any case.
        if (positions.isEmpty()) {
            AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
            if (departureAddress != null && departureAddress.withCoordinates()) {
                positions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
            }
        }

        List<CrewInfo> crews = CrewRepository.getInstance().getShownCrews();
        if (!CollectionUtils.isNullOrEmpty(crews)) {
            for (CrewInfo c : crews) {
                if (c != null && c.getLatitude() > 0 && c.getLongitude() > 0) {
                    positions.add(new MapGeoPosition(c.getLatitude(), c.getLongitude()));
                }
            }
        }

        int size = positions.size();

        MapGeoPosition[] latLngs = new MapGeoPosition[size];
        positions.toArray(latLngs);

        // One point moves the camera there. Otherwise the valid points are fitted around their
        // centre unless geocodingLocked is set, and with no points at all this branch runs on an
        // empty array.
        if (size == 1) {
            moveCameraTo(latLngs[0], true);
        } else {
            latLngs = filterValidPositions(latLngs);
            LatLng center = GeoUtils.getCenter(latLngs);
            lastCenter = center;
            if (center != null && !geocodingLocked) {
                MapGeoPosition mapCenter = new MapGeoPosition(center.latitude, center.longitude);
                showDestinationMarker(mapCenter);
                drawRoute(mapCenter, latLngs);
            }
        }
    }

    /**
     * Centre configured in GpsSettings; a latitude or longitude of exactly 0 counts as unset and
     * gives null.
     */
    private MapGeoPosition getMapCenter() {
        GpsSettings gpsSettings = GpsSettings.getInstance();

        double centerLatitude = gpsSettings.getCenterLatitude();
        double centerLongitude = gpsSettings.getCenterLongitude();
        if (centerLatitude != 0 && centerLongitude != 0) {
            return new MapGeoPosition(centerLatitude, centerLongitude);
        }
        return null;
    }

    /**
     * Centre of the current city's circle, or null when there is no city or its circle has no
     * centre.
     */
    private MapGeoPosition getCityCenter() {
        CityInfo cityInfo = LocationProvider.getInstance().getCityInfo();
        if (cityInfo != null) {
            CityInfo.CityCircle city = cityInfo.getCityCircle();
            if (city != null && city.centerExists()) {
                return new MapGeoPosition(city.getLatitude(), city.getLongitude());
            }
        }
        return null;
    }

    // Gives an address without coordinates the user's last known position, else the city
    // centre; with neither it stays without coordinates.
    protected void fillAddressCoordinates(Address address) {
        Location lastLocation = AppPreferences.getInstance().getLastLocation();
        if (lastLocation != null) {
            address.setLatitude(lastLocation.getLatitude());
            address.setLongitude(lastLocation.getLongitude());
            return;
        }
        MapGeoPosition cityCenter = getCityCenter();
        if (cityCenter != null) {
            address.setLatitude(cityCenter.getLatitude());
            address.setLongitude(cityCenter.getLongitude());
        }
    }

    /**
     * Departure of the created order, returned only when the GPS position is known and differs
     * from it in latitude or longitude.
     */
    private MapGeoPosition getOrderDeparture() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        MapGeoPosition gpsPosition = GpsSettings.getInstance().getCurrentPosition();
        if (order != null) {
            AddressAfterCreating departure = order.getDepartureAddress();
            if (departure != null && gpsPosition != null && departure.withCoordinates()
                    && (departure.getLatitude() != gpsPosition.getLatitude() || departure.getLongitude() != gpsPosition.getLongitude())) {
                return new MapGeoPosition(departure);
            }
        }
        return null;
    }

    /**
     * Camera routine for CHAT, skipped while blocked. It tries, in order: the facade's departure
     * location without animation, the last location animated, the created order's departure
     * animated, the city centre without animation (or the GPS position, animated, for a city
     * without a centre), and finally the GPS position without animation. Each move is posted to
     * run after the current message.
     */
    private void scheduleInitialCenter() {
        if (!blocked) {
            Location departureLocation = OrderFacade.getInstance().getDepartureLocation();
            Location myLocation = AppPreferences.getInstance().getLastLocation();
            CityInfo cityInfo = LocationProvider.getInstance().getCityInfo();
            MapGeoPosition gpsPosition = GpsSettings.getInstance().getCurrentPosition();
            MapGeoPosition currentOrderDeparture = getOrderDeparture();

            if (departureLocation != null && departureLocation.getLatitude() != 0 && departureLocation.getLongitude() != 0) {
                MapGeoPosition mapPosition = new MapGeoPosition(departureLocation);
                new Handler().post(() -> showPosition(mapPosition));
            } else if (myLocation != null && myLocation.getLatitude() != 0 && myLocation.getLongitude() != 0) {
                MapGeoPosition mapPosition = new MapGeoPosition(myLocation);
                new Handler().post(() -> showPositionAnimated(mapPosition));
            } else if (currentOrderDeparture != null && currentOrderDeparture.withCoordinates()) {
                new Handler().post(() -> focusPosition(currentOrderDeparture));
            } else if (cityInfo != null) {
                CityInfo.CityCircle city = cityInfo.getCityCircle();
                if (city != null && city.centerExists()) {
                    MapGeoPosition mapPosition = new MapGeoPosition(city.getLatitude(), city.getLongitude());
                    new Handler().post(() -> focusPositionNoAnimation(mapPosition));
                } else {
                    new Handler().post(() -> centerOnPosition(gpsPosition));
                }
            } else if (gpsPosition != null && gpsPosition.withCoordinates()) {
                new Handler().post(() -> centerOnPositionNoAnimation(gpsPosition));
            }
        }
    }

    /**
     * True when there is no created order or its state is null, waiting_confirm or driver_refused.
     */
    private boolean isOrderNotStarted() {
        boolean result = false;
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null || order.getState() == null
                || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused")) {
            result = true;
        }
        return result;
    }

    /**
     * True when the address is strictly nearer to departure than to trackDeparture; a tie gives
     * false.
     */
    private boolean isCloserToAddress(Address address, MapGeoPosition departure, MapGeoPosition trackDeparture) {
        return GeoUtils.distance(address.getLatitude(), address.getLongitude(), departure.getLatitude(), departure.getLongitude())
                < GeoUtils.distance(address.getLatitude(), address.getLongitude(), trackDeparture.getLatitude(), trackDeparture.getLongitude());
    }

    /**
     * Camera routine for ORDER_EDIT. Priority: a cached departure, a pending arrival, the address
     * of the current role, and finally the last location when the new order has no departure. The
     * first two are consumed: they are set to null after the move.
     */
    private void updateFromOrderAddresses() {
        if (!active)
            return;

        if (!FeatureFlags.getInstance().isAutoZoomEnabled())
            return;

        if (FeatureFlags.getInstance().isAutoZoomSuppressed())
            return;

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        AddressAfterCreating departureAddress = null;

        if (order != null) {
            departureAddress = order.getDepartureAddress();
        }

        AddressBeforeCreating cachedDeparture = OrderFacade.getInstance().getCachedDeparture();
        AddressBeforeCreating cachedArrival = null;

        // cachedArrival holds the address of whichever role is being edited; in FAVORITE_ADDRESS
        // mode it is the selected saved address.
        if (addressRole != null && addressRole.equals(RoutePointFocus.ARRIVAL)) {
            int selectedAddressGroup = OrderFacade.getInstance().getSelectedAddressIndex();
            if (mode == MapMode.FAVORITE_ADDRESS) {
                cachedArrival = SavedAddressesProvider.getInstance().getSelectedAddress();
            } else
                cachedArrival = uncreatedOrder.getDestinationAddressAtIndex(selectedAddressGroup);
        } else if (addressRole != null && addressRole.equals(RoutePointFocus.DEPARTURE)) {
            if (mode == MapMode.FAVORITE_ADDRESS) {
                cachedArrival = SavedAddressesProvider.getInstance().getSelectedAddress();
            } else
                cachedArrival = OrderFacade.getInstance().getDepartureAddress();
        }

        AddressBeforeCreating pendingArrival = null;
        if (AppRatingManager.getInstance().isPendingArrivalEnabled()) {
            pendingArrival = OrderFacade.getInstance().getPendingArrival();
        }

        if (cachedDeparture != null && cachedDeparture.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(cachedDeparture), true);

            OrderFacade.getInstance().setCachedDeparture(null);
        } else if (pendingArrival != null && pendingArrival.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(pendingArrival), true);

            OrderFacade.getInstance().setPendingArrival(null);
        } else if (cachedArrival != null && cachedArrival.withCoordinates()) {
            // The role's address moves the camera only when the facade asks for it, and that
            // request is cleared first.
            if (OrderFacade.getInstance().isCameraUpdateRequired()) {
                OrderFacade.getInstance().setCameraUpdateRequired(false);
                MapGeoPosition geoPosition = new MapGeoPosition(cachedArrival);
                if (this instanceof GoogleMapView) {
                    setCameraPosition(geoPosition, true);
                    setCameraPosition(geoPosition, true);
                } else {
                    setCameraPosition(geoPosition, true);
                }
            }
        } else if (AppPreferences.getInstance().getLastLocation() != null && uncreatedOrder != null && uncreatedOrder.getDepartureAddress() == null
                && (order == null || departureAddress == null)) {

            MapGeoPosition geoPosition = new MapGeoPosition(AppPreferences.getInstance().getLastLocation());
            // Allows geocoding of the current position before the camera moves there.
            setCanGeocodeFromCurrentPosition(true);
            moveCameraTo(geoPosition, true);
        }
    }

    /**
     * Removes the pending throttle release, if any, and always sets canUpdate back to true.
     */
    private void cancelPendingUpdate() {
        if (pendingUpdate != null && handler != null) {
            handler.removeCallbacks(pendingUpdate);
            handler = null;
            pendingUpdate = null;
        }
        canUpdate = true;
    }

	private void scheduleUpdate()
	{
		// A new Handler on the calling thread's looper replaces the previous reference each time,
		// and onUpdateTick runs one second later.
		handler = new Handler();
		pendingUpdate = this::onUpdateTick;
		handler.postDelayed(pendingUpdate, 1000L);
	}

	private void clearOverlays()
	{
	}

	/**
	 * Camera routine for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A selected crew with coordinates
	 * is fitted together with the departure, or shown alone. Failing that, more than one address
	 * leads to a fit of the addresses and extra route points; otherwise all crews and the
	 * departure are fitted.
	 */
	private void showInitialPositions()
	{
		final CrewInfo crewInfo = OrderFacade.getInstance().getSelectedCrew();
		final List<AddressBeforeCreating> addresses = OrderFacade.getInstance().getAddresses();
		if (crewInfo != null && crewInfo.withCoordinates())
		{
			final MapGeoPosition carPosition = new MapGeoPosition(crewInfo);

			// В приоритете показывается положение машины и адрес подачи из заказа.
			AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
			if (departureAddress == null)
			{
				final CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
				if (order != null)
				{
					final AddressAfterCreating orderDeparture = order.getDepartureAddress();
					if (orderDeparture != null && orderDeparture.withCoordinates())
					{
						departureAddress = new AddressBeforeCreating(orderDeparture);
					}
				}
			}
			if (departureAddress != null && departureAddress.withCoordinates())
			{
				final MapGeoPosition[] points = {
						carPosition,
						new MapGeoPosition(departureAddress)
				};
				lastCenter = GeoUtils.getCenter(points);
				if (lastCenter != null)
				{
					final MapGeoPosition endPoint = new MapGeoPosition(
							lastCenter.latitude,
							lastCenter.longitude);
					showDestinationMarker(endPoint);
					drawRoute(endPoint, points);
				}
				else
				{
					moveCameraTo(carPosition, true);
				}
			}
			else
			{
				moveCameraTo(carPosition, true);
			}
		}
		else if (addresses != null && addresses.size() > 1)
		{
			// Если машина не известна и задано несколько адресов,
			// то центрируем по адресам заказа и дополнительным точкам маршрута.

			final MapGeoPosition[] extraRouteFromGateViaStart =
					OrderFacade.getInstance().getExtraRoutePoints();
			final int extraRouteFromGateViaStartLength = extraRouteFromGateViaStart != null
					? extraRouteFromGateViaStart.length
					: 0;
			final int addressesSize = addresses.size();
			// Slots whose address or extra point lacks coordinates stay null, and
			// GeoUtils.getCenter receives those nulls.
			final MapGeoPosition[] points = new MapGeoPosition[extraRouteFromGateViaStartLength + addresses.size()];
			for (int i = 0; i < addressesSize; i++)
			{
				AddressBeforeCreating address = addresses.get(i);
				if (address != null && !address.withCoordinates())
				{
					address = new AddressBeforeCreating(address);
					fillAddressCoordinates(address);
				}
				if (address != null && address.withCoordinates())
				{
					points[i] = new MapGeoPosition(address);
				}
			}
			if (extraRouteFromGateViaStartLength > 0)
			{
				for (int i = 0; i < extraRouteFromGateViaStartLength; i++)
				{
					final MapGeoPosition point = extraRouteFromGateViaStart[i];
					if (point != null && point.withCoordinates())
					{
						// Extra points follow the addresses: with 3 addresses, extra point 0 goes
						// into slot 3.
						points[i + addressesSize] = point;
					}
				}
			}
			lastCenter = GeoUtils.getCenter(points);
			if (lastCenter != null)
			{
				drawRoute(
						new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude),
						points);
			}
			else
			{
				// Если центр не рассчитан, то пробуем центрировать по подаче.

				final AddressBeforeCreating departureAddress =
						OrderFacade.getInstance().getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					moveCameraTo(new MapGeoPosition(departureAddress), true);
				}
				else
				{
					// Если подачи нет, то используем текущую геопозицию.

					final MapGeoPosition here = GpsSettings.getInstance().getCurrentPosition();
					if (here != null && here.withCoordinates())
					{
						moveCameraTo(here, true);
					}
				}
			}
		}
		else
		{
			final List<CrewInfo> observingCrews = CrewRepository.getInstance().getCrews();

			if (observingCrews != null && !observingCrews.isEmpty())
			{
				final AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
				final MapGeoPosition departureAddress = departure != null && departure.withCoordinates()
						? new MapGeoPosition(departure)
						: null;

				// Рассчитываем центр между всеми автомобилями и адресом подачи.

				final MapGeoPosition[] points = new MapGeoPosition[observingCrews.size() + (departureAddress != null ? 1 : 0)];
				// Crew positions are taken without a coordinates check; the departure, when known,
				// fills the last slot.
				for (int i = 0; i < observingCrews.size(); i++)
				{
					points[i] = new MapGeoPosition(observingCrews.get(i));
				}

				if (departureAddress != null)
				{
					points[points.length - 1] = departureAddress;
				}
				// Without a departure nothing is drawn for the crews.
				if (departureAddress != null)
				{
					lastCenter = GeoUtils.getCenter(points);
					if (lastCenter != null)
					{
						final MapGeoPosition endPoint = new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude);
						// Both draws are posted so that they run after the current message.
						new Handler().post(() -> drawRouteSegment(endPoint, points));
					}
					else
					{
						// Если центр не рассчитан, то центрируем на текущей геопозиции.

						final MapGeoPosition here = GpsSettings.getInstance().getCurrentPosition();

						new Handler().post(() -> drawRouteToPosition(here, points));
					}
				}
			}
		}
	}

	/**
	 * Отображение маршрута по данным {@link AnalyticsProvider}.
	 */
	private void showHistoryItemRoute()
	{
		// Camera routine for DRIVER_LOCATION. With a history item, the view is fitted around the
		// crew's last location using 20 points from GeoUtils.getLocationAtDistance at the
		// crew-to-departure distance. Without one, the camera moves to the active order's
		// specified location, else to its assigned crew's coordinates.
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
		final OrdersHistoryItem mSelectedHistoryItem = AnalyticsProvider.getInstance().getSelectedHistoryItem();
		if (mSelectedHistoryItem != null)
		{
			// Получаем последнюю известную координату исполнителя.

			final Location crewLocation = AnalyticsProvider.getInstance().getLastCrewLocation();
			final OrderDetails details = mSelectedHistoryItem.getHistoryItemDetails();
			MapGeoPosition crewPosition = null;
			if (crewLocation != null && crewLocation.getLatitude() != 0 &&
					crewLocation.getLongitude() != 0 && details != null)
			{
				crewPosition = new MapGeoPosition();
				crewPosition.setLatitude(crewLocation.getLatitude());
				crewPosition.setLongitude(crewLocation.getLongitude());
			}

			final AddressAfterCreating address = mSelectedHistoryItem.getDepartureAddress();
			MapGeoPosition departurePosition = null;
			if (address != null)
			{
				departurePosition = new MapGeoPosition();
				departurePosition.setLatitude(address.getLatitude());
				departurePosition.setLongitude(address.getLongitude());
			}

			// distance stays 0 unless both positions are known, so the fit below needs both.
			final float[] distance = new float[1];
			if (crewPosition != null && crewPosition.withCoordinates() &&
					departurePosition != null && departurePosition.withCoordinates())
			{
				Location.distanceBetween(
						crewPosition.getLatitude(),
						crewPosition.getLongitude(),
						departurePosition.getLatitude(),
						departurePosition.getLongitude(),
						distance);
			}
			if (distance[0] > 0)
			{
				// Строим точки на расстоянии до подачи от позиции исполнителя.

				final List<MapGeoPosition> previousCrewPositions = new ArrayList<>();
				// crewPosition is non-null here, because distance is only computed when it exists.
				if (crewPosition.withCoordinates())
				{
					for (int i = 0; i < 20; i++)
					{
						Location randomPosition = new Location("");
						randomPosition.setLatitude(crewPosition.getLatitude());
						randomPosition.setLongitude(crewPosition.getLongitude());
						randomPosition = GeoUtils.getLocationAtDistance(randomPosition,
								distance[0]);
						if (randomPosition != null)
						{
							previousCrewPositions.add(new MapGeoPosition(
									randomPosition.getLatitude(),
									randomPosition.getLongitude()));
						}
					}
				}
				if (!previousCrewPositions.isEmpty())
				{
					final MapGeoPosition[] points = previousCrewPositions.toArray(
							new MapGeoPosition[previousCrewPositions.size()]);

					// Центрируем по позиции исполнителя.

					if (crewPosition.withCoordinates())
					{
						lastCenter = new LatLng(
								crewPosition.getLatitude(),
								crewPosition.getLongitude());
						final MapGeoPosition endPoint = new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude);
						showDestinationMarker(endPoint);
						drawRoute(endPoint, points);
					}
				}
			}
		}
		else if (activeOrder != null)
		{
			// Центрируем на последнем известном положении экипажа.

			MapGeoPosition centerPoint = null;
			final Location specifiedCrewLocation = activeOrder.getSpecifiedLocation();
			final CrewInfo assignedCrew = activeOrder.getAssignedCrew();
			if (specifiedCrewLocation != null && specifiedCrewLocation.getLatitude() != 0 &&
					specifiedCrewLocation.getLongitude() != 0)
			{
				centerPoint = new MapGeoPosition();
				centerPoint.setLatitude(specifiedCrewLocation.getLatitude());
				centerPoint.setLongitude(specifiedCrewLocation.getLongitude());
			}
			else if (assignedCrew != null)
			{
				centerPoint = new MapGeoPosition();
				centerPoint.setLatitude(assignedCrew.getLatitude());
				centerPoint.setLongitude(assignedCrew.getLongitude());
			}
			moveCameraTo(centerPoint, false);
		}
	}

	/**
	 * The static bridges below are the lambda targets of the subscriptions; each forwards to the
	 * instance method.
	 */
	public static void handleTimerTick(AbstractMapView instance, Long time)
	{
		instance.onTimeChanged(time);
	}

	public static void onCrewMarkerError(Throwable throwable)
	{
		logError(throwable);
	}

	public static boolean acceptCrewMarker(AbstractMapView instance, MapMarker animationSession)
	{
		return instance.isCrewMarkerVisible(animationSession);
	}

	public static void handleGeocodedAddress(AbstractMapView instance, AddressBeforeCreating address)
	{
		instance.onCreatingChanged(address);
	}

	/**
	 * Центрирует камеру по адресам оформляемого заказа.
	 */
	private void updateRoutePositions()
	{
		// Camera routine for MAIN_SCREEN_CREWS. It returns while inactive, while FeatureFlags
		// reports unavailable, or while a search is loading.
		if (!active)
		{
			return;
		}

		if (!FeatureFlags.getInstance().isAvailable())
		{
			return;
		}

		if (FeatureFlags.getInstance().isSearchLoading())
		{
			return;
		}

		// A pending request to centre on the departure is served first and then cleared.
		if (OrderFacade.getInstance().shouldCenterOnDeparture())
		{
			final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
			if (uncreatedOrder != null)
			{
				final AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					if (this instanceof GoogleMapView)
					{
						setCameraPosition(mapGeoPosition, true);
						setCameraPosition(mapGeoPosition, true);
					}
					else
					{
						setCameraPosition(mapGeoPosition, true);
					}
					OrderFacade.getInstance().setShouldCenterOnDeparture(false);
				}
			}
		}

		// Route positions from the facade. For non-delivery types an empty route falls back to the
		// addresses, and in any case then to the departure alone.
		MapGeoPosition[] mapGeoPositions = OrderFacade.getInstance().getRoutePositions();

		final CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
		if (crewType == null || !crewType.isDeliveryType())
		{
			if ((mapGeoPositions == null || mapGeoPositions.length == 0))
			{
				// Если точек нет, то они заполняются данными из текущих адресов.

				final List<AddressWithIndex> addresses = getAddresses();
				if (!addresses.isEmpty())
				{
					int size = addresses.size();
					mapGeoPositions = new MapGeoPosition[size];

					for (int i = 0; i < size; i++)
					{
						final AddressWithIndex addressWithIndex = addresses.get(i);
						if (addressWithIndex != null && addressWithIndex.address != null)
						{
							// Address coordinates are taken without a coordinates check;
							// filterValidPositions drops invalid ones below.
							final MapGeoPosition mapGeoPosition = new MapGeoPosition(addressWithIndex.address.getLatitude(),
									addressWithIndex.address.getLongitude());
							mapGeoPositions[i] = mapGeoPosition;
						}
					}
				}
			}
		}
		if (mapGeoPositions == null || mapGeoPositions.length == 0)
		{
			final AddressBeforeCreating address =
					OrderFacade.getInstance().getDepartureAddress();
			if (address != null && address.withCoordinates())
			{
				final MapGeoPosition[] points = {
						new MapGeoPosition(address.getLatitude(), address.getLongitude())
				};
				mapGeoPositions = points;
			}
		}

		if (mapGeoPositions != null)
		{
			// One point moves the camera there. Any other count goes through the centre fit, even
			// zero after filtering, and geocodingLocked skips that fit.
			if (mapGeoPositions.length != 1)
			{
				mapGeoPositions = filterValidPositions(mapGeoPositions);

				// Центрируем по маршруту.

				lastCenter = GeoUtils.getCenter(mapGeoPositions);
				if (lastCenter != null && !geocodingLocked)
				{
					final MapGeoPosition endPoint = new MapGeoPosition(
							lastCenter.latitude,
							lastCenter.longitude);
					showDestinationMarker(endPoint);
					drawRoute(endPoint, mapGeoPositions);
				}
			}
			else
			{
				moveCameraTo(mapGeoPositions[0], true);
			}
		}
	}

	/**
	 * Центрирует камеру по выбранному адресу изменяемого заказа.
	 */
	private void showArrivalPosition()
	{
		// Moves the camera to the selected arrival of the order being changed, or to its departure
		// when the index is -1. The special-transport order is used only when updatedOrder is
		// null.
		if (!FeatureFlags.getInstance().isAvailable())
		{
			return;
		}

		if (FeatureFlags.getInstance().isSearchLoading())
		{
			return;
		}

		if (updatedOrder != null)
		{
			final int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
			if (selectedArrivalIndex == -1)
			{
				final AddressBeforeCreating departureAddress = updatedOrder.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
			else
			{
				final AddressBeforeCreating destinationAddress =
						updatedOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
				if (destinationAddress != null && destinationAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(destinationAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
		}
		else if (createdSpecialOrder != null)
		{
			final int selectedArrivalIndex = createdSpecialOrder.getSelectedArrivalIndex();
			if (selectedArrivalIndex == -1)
			{
				final AddressBeforeCreating departureAddress = createdSpecialOrder.getDepartureAddress() != null ?
						new AddressBeforeCreating(createdSpecialOrder.getDepartureAddress()) : null;
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
			else
			{
				final AddressBeforeCreating destinationAddress =
						createdSpecialOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
				if (destinationAddress != null && destinationAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(destinationAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
		}
	}

	/**
	 * Отмечает начало геокодирования и уведомляет слушателя.
	 *
	 * @param featureFlags настройки, в которых отмечается геокодирование.
	 * @param center       адрес центрирования.
	 */
	private void onGeocodingFinished(FeatureFlags featureFlags, MapGeoPosition center)
	{
		// Runs for each centre before the one-second debounce, so it fires on every position even
		// when only the last one is looked up.
		ErrorLogger.getInstance().log(getClass(),
				"geocoding");
		featureFlags.setGeocoding(true);

		if (listener != null)
		{
			if (mode != MapMode.UPDATE_ORDER)
			{
				listener.onCameraMoved2();
			}
		}
	}

	/**
	 * Markers for the active order: departure, then destination and stops (only outside the
	 * release flow and with a located departure), crews in SelectCrewActivity, debug crews,
	 * combined departures. Last comes either the route to the release point with the suggested
	 * crew, or the crew's track.
	 */
	private void buildOverlays()
	{
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

		final CrewRepository crewRepository = CrewRepository.getInstance();

		// Преобразуем адреса заказа в маркеры для отрисовки на карте.

		AddressAfterCreating departureAddress = activeOrder != null
				? activeOrder.getDepartureAddress()
				: null;
		final AddressAfterCreating destinationAddress = activeOrder != null
				? activeOrder.getDestinationAddress()
				: null;
		final boolean isReleaseFlow = OrderFacade.getInstance().isReleaseFlow();
		final List<MapMarker> markers = new ArrayList<>();
		final boolean departureDefined = departureAddress != null &&
				departureAddress.withCoordinates();
		// The departure is drawn even without coordinates, after fallback coordinates go into a
		// new address. departureDefined still reflects the original, so in that case the
		// destination and stops are left out.
		if (departureAddress != null)
		{
			if (!departureAddress.withCoordinates())
			{
				departureAddress = new AddressAfterCreating(departureAddress);
				fillAddressCoordinates(departureAddress);
			}
			final AddressWithIndex addressWithIndex = new AddressWithIndex(
					new AddressBeforeCreating(departureAddress), 0);
			MapMarker marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
			if (marker != null)
			{
				markers.add(marker);
			}
		}
		if (destinationAddress != null && destinationAddress.withCoordinates() &&
				!isReleaseFlow && departureDefined)
		{
			// Обрабатываем для случая, когда было назначение.

			final AddressWithIndex addressWithIndex = new AddressWithIndex(
					new AddressBeforeCreating(destinationAddress), 1);
			MapMarker marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
			if (marker != null)
			{
				markers.add(marker);
			}
		}
		if (activeOrder != null && !isReleaseFlow && departureDefined)
		{
			// Обрабатываем для случая, когда было несколько мест.

			final List<AddressAfterCreating> destinationAddresses =
					activeOrder.getAddresses();
			if (destinationAddresses != null && destinationAddresses.size() > 2)
			{
				for (int i = 1, size = destinationAddresses.size() - 1; i < size; i++)
				{
					final AddressAfterCreating other = destinationAddresses.get(i);
					if (other != null && other.withCoordinates())
					{
						final AddressWithIndex addressWithIndex = new AddressWithIndex(
								new AddressBeforeCreating(other), 2);
						MapMarker marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
						markers.add(marker);
					}
				}
			}
		}

		List<CrewInfo> crews = null;
		if (getContext() instanceof SelectCrewActivity)
		{
			if (!CrewRepository.getInstance().isCrewListHidden())
			{
				final int filter = getCrewGroupFromOrder();
				crews = crewRepository.filterCrews(
						crewRepository.getCrews(),
						false,
						filter);
			}
		}
		List<MapMarker> crewMarkers = new ArrayList<>();
		if (crews != null)
		{
			crewMarkers = DirectionProvider.createCrewMarkers(crews, getContext());
		}

		// Объединяем маркеры адресов и экипажей.

		final List<MapMarker> allMarkers = new ArrayList<>();
		allMarkers.addAll(markers);
		allMarkers.addAll(crewMarkers);

		if (DebugSettings.getInstance().isEnabled())
		{
			final List<CrewInfo> infos = DebugSettings.getInstance().getCrews();
			if (!infos.isEmpty())
			{
				final List<MapMarker> more = DirectionProvider.createExtraCrewMarkers(infos, getContext());
				if (!more.isEmpty())
				{
					allMarkers.addAll(more);
				}
			}
		}

		final List<MapGeoPosition> geoPositions = activeOrder != null
				? activeOrder.getCombinedOrderSourceAddressesPoints()
				: null;

		// Добавляем маркеры комбинированного заказа, если заказ входит в комбинированный.

		if (activeOrder != null && activeOrder.isPartOfCombined() &&
				!CollectionUtils.isEmpty(geoPositions))
		{
			final List<MapMarker> combinedOrderSourceAddressesAnimationSessions =
					DirectionProvider.createCombinedOrderMarkers(getContext(), geoPositions);
			allMarkers.addAll(combinedOrderSourceAddressesAnimationSessions);
		}

		if (activeOrder != null)
		{
			if (isReleaseFlow)
			{
				// Рисуем маршрут до точки отдачи автомобиля.

				MapGeoPosition[] markerPositions = activeOrder.isPartOfCombined()
						? activeOrder.getRouteToCombinedComboTrack()
						: getOrderRoute(activeOrder);
				// The release-point route comes first, then the order route, so 3 points and 5
				// points give 8.
				final MapGeoPosition[] pointsBeforReleasePoint = activeOrder.getRouteToReleasePoint(true);
				if (markerPositions != null && pointsBeforReleasePoint != null &&
						pointsBeforReleasePoint.length > 0)
				{
					markerPositions = (MapGeoPosition[]) CollectionUtils.concat(pointsBeforReleasePoint,
							markerPositions);
				}
				if (markerPositions != null && markerPositions.length > 1)
				{
					final MapMarker marker = DirectionProvider.createRouteMarker(markerPositions, null,
							-107);
					// The release route is highlighted when the factory returned a route
					// descriptor.
					if (marker instanceof MapRouteDescriptor)
					{
						((MapRouteDescriptor) marker).setHighlighted(true);
					}
					allMarkers.add(marker);
				}

				// Рисуем маркер экипажа, выбранного для передачи заказа.

				final CrewInfo suggestedCrew = activeOrder.getSuggestedCrew();
				if (suggestedCrew != null && suggestedCrew.withCoordinates())
				{
					MapMarker animationSession = DirectionProvider.createCrewMarker(suggestedCrew,
							false,
							getContext());
					allMarkers.add(animationSession);
				}
			}
			else
			{
				// Показываем трек экипажа.

				final MapGeoPosition[] track = activeOrder.getTrack();
				if (track != null && track.length > 1)
				{
					final MapMarker marker =
							DirectionProvider.createRouteMarker(track, null, -104);
					allMarkers.add(marker);
				}
			}
		}

		// Настраиваем карту.

		if (!allMarkers.isEmpty())
		{
			// needsFit is consumed here.
			updateMarkers(allMarkers, needsFit);
			needsFit = false;
		}
	}

	/**
	 * Отображает путь выполнения заказа: положение экипажа и адрес назначения.
	 */
	private void showAssignedCrewRoute()
	{
		// Camera routine for ORDERED_CREW_AND_ARRIVAL_ADDRESS. With a located crew and
		// destination, both plus the combined destinations are fitted around their midpoint. With
		// only one of them, the camera moves to it; with neither, it moves to the last location or
		// city centre. Nothing moves while blocked.
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

		CrewInfo crew = activeOrder != null && !OrderFacade.getInstance().isRetryAllowed()
				? activeOrder.getAssignedCrew()
				: null;
		AddressAfterCreating current = activeOrder != null
				? activeOrder.getDestinationAddress()
				: null;
		if (crew != null && crew.withCoordinates() && current != null && current.withCoordinates())
		{
			// Рассчитываем центр между экипажем и адресом назначения.

			final Location pseudoCrewAddress = LocationCalculator.getMidpoint(
					crew.getLatitude(),
					crew.getLongitude(),
					current.getLatitude(),
					current.getLongitude());
			final MapGeoPosition endPoint = new MapGeoPosition(pseudoCrewAddress);
			final List<MapGeoPosition> combinedPoints = activeOrder.getCombinedOrderDestAddressesPoints();
			final List<MapGeoPosition> points = new ArrayList<>();
			if (!CollectionUtils.isEmpty(combinedPoints))
			{
				for (final MapGeoPosition point : combinedPoints)
				{
					if (point != null && point.withCoordinates())
					{
						points.add(point);
					}
				}
			}
			final MapGeoPosition[] routePoints = new MapGeoPosition[2 + points.size()];
			// The point with the lower latitude comes first: a crew at 55.70 and a destination at
			// 55.75 give [crew, destination]; equal latitudes put the destination first.
			if (current.getLatitude() > crew.getLatitude())
			{
				routePoints[0] = new MapGeoPosition(crew);
				routePoints[1] = new MapGeoPosition(current);

				if (!CollectionUtils.isEmpty(points))
				{
					for (int i = 0; i < points.size(); i++)
					{
						try
						{
							routePoints[i + 2] = new MapGeoPosition(points.get(i));
						}
						catch (Exception e)
						{
							ErrorLogger.getInstance().logException(e);
						}
					}
				}
			}
			else
			{
				routePoints[0] = new MapGeoPosition(current);
				routePoints[1] = new MapGeoPosition(crew);

				if (!CollectionUtils.isEmpty(points))
				{
					for (int i = 0; i < points.size(); i++)
					{
						try
						{
							routePoints[i + 2] = new MapGeoPosition(points.get(i));
						}
						catch (Exception e)
						{
							ErrorLogger.getInstance().logException(e);
						}
					}
				}
			}
			// The fit is also skipped while geocodingLocked is set.
			if (!blocked && !geocodingLocked)
			{
				lastCenter = new LatLng(
						endPoint.getLatitude(),
						endPoint.getLongitude());
				final MapGeoPosition center = new MapGeoPosition(
						lastCenter.latitude,
						lastCenter.longitude);
				showDestinationMarker(center);
				drawRoute(center, routePoints);
			}
		}
		else if ((crew != null && crew.withCoordinates()) ||
				(current != null && current.withCoordinates()))
		{
			if (current != null && current.withCoordinates() &&
					(crew == null || !crew.withCoordinates()))
			{
				// Центрируем на адресе назначения, если отсутствует экипаж с известными координатами.

				final MapGeoPosition centerPosition = new MapGeoPosition(current);
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
			else if (crew != null && crew.withCoordinates() &&
					(current == null || !current.withCoordinates()))
			{
				// Центрируем на экипаже, если отсутствует адрес назначения с известными координатами.

				final MapGeoPosition centerPosition = new MapGeoPosition(crew);
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
			else
			{
				current = new AddressAfterCreating();
				fillAddressCoordinates(current);
				final MapGeoPosition centerPosition = new MapGeoPosition(current);
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
		}
		else
		{
			// Пустой адрес, координаты которого заполняются отдельно.

			current = new AddressAfterCreating();
			fillAddressCoordinates(current);
			final MapGeoPosition centerPosition = new MapGeoPosition(current);
			if (!blocked)
			{
				moveCameraTo(centerPosition, true);
			}
		}
	}

    private static boolean isFeatureDisabled(FeatureFlags flags, MapGeoPosition position) {
        return !flags.isEnabled();
    }

    /**
     * Special-transport counterpart of buildOverlays. While the order is not being sent it draws
     * the departure, the arrival and the stops; it adds crews in SelectCrewActivity without a
     * fixed crew and debug routes. Last comes either the suggested crew (while sending) or the
     * order's route.
     */
    private void updateJaldaToRoute() {
        JaldaToOrderManager sto = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = sto.getCurrentOrder();

        CrewRepository crewRepository = CrewRepository.getInstance();

        AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        AddressAfterCreating arrivalAddress = order != null ? order.getArrivalAddress() : null;

        boolean isSendingOrder = sto.isSendingOrder();

        ArrayList<MapMarker> markers = new ArrayList<>();

        // hasDepartureAddress is taken before fallback coordinates are filled in, so a departure
        // without its own coordinates suppresses the arrival and the stops.
        boolean hasDepartureAddress = departureAddress != null && departureAddress.withCoordinates();

        if (departureAddress != null) {
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressCoordinates(departureAddress);
            }

            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(departureAddress);
            MapMarker departureAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(addressBeforeCreating, 0), getContext());
            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }
        }

        if (arrivalAddress != null && arrivalAddress.withCoordinates() && !isSendingOrder && hasDepartureAddress) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(arrivalAddress);
            MapMarker arrivalAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(addressBeforeCreating, 1), getContext());
            if (arrivalAddressMarker != null) {
                markers.add(arrivalAddressMarker);
            }
        }

        if (order != null && !isSendingOrder && hasDepartureAddress) {
            List<AddressAfterCreating> intermediateAddresses = order.getAddresses();
            if (intermediateAddresses != null && intermediateAddresses.size() > 2) {
                int lastIndex = intermediateAddresses.size() - 1;
                for (int i = 1; i < lastIndex; ++i) {
                    AddressAfterCreating intermediateAddress = intermediateAddresses.get(i);
                    if (intermediateAddress != null && intermediateAddress.withCoordinates()) {
                        markers.add(DirectionProvider.createAddressMarker(new AddressWithIndex(new AddressBeforeCreating(intermediateAddress), 2), getContext()));
                    }
                }
            }
        }

        List<CrewInfo> nearbyCrews = null;
        if (getContext() instanceof SelectCrewActivity) {
            boolean hasFixedCrew = CrewRepository.getInstance().hasFixedCrew();
            if (!hasFixedCrew) {
                int crewGroup = getCrewGroupFromOrder();
                nearbyCrews = crewRepository.selectCrews(crewRepository.getCrews(), false, crewGroup);
            }
        }

        List<MapMarker> crewMarkers = nearbyCrews != null
                ? DirectionProvider.createCrewMarkers(nearbyCrews, getContext())
                : new ArrayList<MapMarker>();

        List<MapMarker> displayedMarkers = new ArrayList<>();
        displayedMarkers.addAll(markers);
        displayedMarkers.addAll(crewMarkers);

        DebugSettings debugSettings = DebugSettings.getInstance();
        if (debugSettings.isRoutesDisplayed()) {
            List debugRoutes = debugSettings.getRoutes();
            if (!debugRoutes.isEmpty()) {
                List<MapMarker> debugMarkers = DirectionProvider.createDebugMarkers(debugRoutes, getContext());
                if (!debugMarkers.isEmpty()) {
                    displayedMarkers.addAll(debugMarkers);
                }
            }
        }

        if (order != null) {
            if (isSendingOrder) {
                CrewInfo suggestedCrew = order.getSuggestedCrew();
                if (suggestedCrew != null && suggestedCrew.withCoordinates()) {
                    displayedMarkers.add(DirectionProvider.createCrewMarker(suggestedCrew, false, getContext()));
                }
            } else {
                MapGeoPosition[] route = order.getRoute();
                if (route != null && route.length > 1) {
                    MapMarker routeMarker = DirectionProvider.createRouteMarker(route, null, -104);
                    displayedMarkers.add(routeMarker);
                }
            }
        }

        if (!displayedMarkers.isEmpty()) {
            // needsFit is consumed here.
            updateMarkers(displayedMarkers, needsFit);
            needsFit = false;
        }
    }

    /**
     * Camera routine for ORDERED_CREW_AND_DEPARTURE_ADDRESS (through showOrderRoute), for states
     * without their own case and for a null state. createPositionArray reserves one or two
     * trailing slots for the crew and the departure, which are then fitted around their centre.
     * Without route points it falls back to a midpoint fit, a single move, or the coordinates
     * stored in GpsSettings.
     */
    private void updateOrderRoute() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getActiveOrder();

        AddressAfterCreating departureAddress = (order != null) ? order.getDepartureAddress() : null;
        // With a retry allowed, the assigned crew is ignored.
        CrewInfo suggestedCrew = (order != null) ? !OrderFacade.getInstance().isRetryAllowed() ? order.getAssignedCrew() : null : null;

        if (suggestedCrew != null && suggestedCrew.withCoordinates() && departureAddress != null && departureAddress.withCoordinates()) {
            // A blocked map skips every branch.
            if (blocked) return;

            MapGeoPosition[] routePositions = createPositionArray(2);

            if (routePositions != null) {
                MapGeoPosition crewPos = new MapGeoPosition(suggestedCrew);
                MapGeoPosition departurePos = new MapGeoPosition(departureAddress);

                // The last two slots, left null by createPositionArray(2), take the crew and the
                // departure.
                routePositions[routePositions.length - 2] = crewPos;
                routePositions[routePositions.length - 1] = departurePos;

                LatLng latLng = GeoUtils.getCenter(routePositions);
                if (latLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                    lastCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                    showDestinationMarker(centerPoint);
                    drawRoute(centerPoint, routePositions);
                }
            } else {
                routePositions = new MapGeoPosition[]{
                        new MapGeoPosition(suggestedCrew),
                        new MapGeoPosition(departureAddress)
                };
                // Without route points, the midpoint of crew and departure is the centre.
                Location intermediatePoint = GeoMath.getMidpoint(
                        suggestedCrew.getLatitude(),
                        suggestedCrew.getLongitude(),
                        departureAddress.getLatitude(),
                        departureAddress.getLongitude()
                );
                MapGeoPosition midPoint = new MapGeoPosition(intermediatePoint);
                lastCenter = new LatLng(midPoint.getLatitude(), midPoint.getLongitude());
                showDestinationMarker(midPoint);
                drawRoute(midPoint, routePositions);
            }

        } else if (suggestedCrew != null && suggestedCrew.withCoordinates()) {
            if (blocked) return;

            // createPositionArray(1) leaves one trailing slot, filled with the crew.
            MapGeoPosition[] routePositions = createPositionArray(1);

            if (routePositions != null) {
                MapGeoPosition crewPos = new MapGeoPosition(suggestedCrew);
                routePositions[routePositions.length - 1] = crewPos;

                LatLng latLng = GeoUtils.getCenter(routePositions);
                if (latLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                    lastCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                    showDestinationMarker(centerPoint);
                    drawRoute(centerPoint, routePositions);
                }
            } else {
                moveCameraTo(new MapGeoPosition(suggestedCrew), true);
            }

        } else if (departureAddress != null && departureAddress.withCoordinates()) {
            if (blocked) return;

            // Same as above with the departure in the single trailing slot.
            MapGeoPosition[] routePositions = createPositionArray(1);

            if (routePositions != null) {
                MapGeoPosition departurePos = new MapGeoPosition(departureAddress);
                routePositions[routePositions.length - 1] = departurePos;

                LatLng latLng = GeoUtils.getCenter(routePositions);
                if (latLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                    lastCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                    showDestinationMarker(centerPoint);
                    drawRoute(centerPoint, routePositions);
                }
            } else {
                moveCameraTo(new MapGeoPosition(departureAddress), true);
            }

        } else {
            if (blocked) return;

            MapGeoPosition[] defaultRoutePositions = createPositionArray(0);

            if (defaultRoutePositions != null) {
                LatLng latLng = GeoUtils.getCenter(defaultRoutePositions);
                if (latLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                    lastCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                    showDestinationMarker(centerPoint);
                    drawRoute(centerPoint, defaultRoutePositions);
                }
            } else {
                // Last fallback: the latitude and longitude stored in GpsSettings, moved to with
                // animation.
                GpsSettings gpsSettings = GpsSettings.getInstance();
                Location mockLocation = new Location("");
                mockLocation.setLongitude(gpsSettings.getLongitude());
                mockLocation.setLatitude(gpsSettings.getLatitude());
                moveCameraTo(new MapGeoPosition(mockLocation), true);
            }
        }
    }

    /**
     * In UPDATE_ORDER mode while the location is being edited, the centre is also stored in the
     * facade; the listener hears about it in every mode.
     */
    private void setCenterPosition(MapGeoPosition center) {
        if (mode == MapMode.UPDATE_ORDER && OrderFacade.getInstance().isLocationEditing()) {
            Location location = new Location("");
            location.setLatitude(center.getLatitude());
            location.setLongitude(center.getLongitude());
            OrderFacade.getInstance().updateLocation(location);
        }
        if (listener != null) {
            listener.onMapPositionChanged(center);
        }
    }

    /**
     * Draws the special-transport order parameters before an order exists: departure, stops, crews
     * and debug routes. Without parameters nothing is drawn.
     */
    private void updateJaldaToPlanRoute() {
        JaldaToOrderManager sto = JaldaToOrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        JaldaToOrderParams orderParams = sto.getOrderParams();

        if (orderParams == null) return;

        List<MapMarker> markers = new ArrayList<>();

        AddressBeforeCreating departureAddress = orderParams.getDepartureAddress();

        if (departureAddress != null) {
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressBeforeCreating(departureAddress);
                fillAddressCoordinates(departureAddress);
            }

            MapMarker departureAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(departureAddress, 0), getContext());
            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }
        }

        List<AddressBeforeCreating> intermediateAddresses = orderParams.getAddresses();
        // As elsewhere, entries 1 to size-2 are the stops, so [A, B, C] has the single stop B.
        if (intermediateAddresses != null && intermediateAddresses.size() > 2) {
            int lastIndex = intermediateAddresses.size() - 1;
            for (int i = 1; i < lastIndex; ++i) {
                AddressBeforeCreating intermediateAddress = intermediateAddresses.get(i);
                if (intermediateAddress != null && intermediateAddress.withCoordinates()) {
                    markers.add(DirectionProvider.createAddressMarker(new AddressWithIndex(intermediateAddress, 2), getContext()));
                }
            }
        }

        List<CrewInfo> nearbyCrews = null;
        if (getContext() instanceof SelectCrewActivity) {
            boolean hasFixedCrew = CrewRepository.getInstance().hasFixedCrew();
            if (!hasFixedCrew) {
                int crewGroup = getCrewGroupFromOrder();
                nearbyCrews = crewRepository.selectCrews(crewRepository.getCrews(), false, crewGroup);
            }
        }

        List<MapMarker> crewMarkers = nearbyCrews != null
                ? DirectionProvider.createCrewMarkers(nearbyCrews, getContext())
                : new ArrayList<MapMarker>();

        List<MapMarker> displayedMarkers = new ArrayList<>();
        displayedMarkers.addAll(markers);
        displayedMarkers.addAll(crewMarkers);

        DebugSettings debugSettings = DebugSettings.getInstance();
        if (debugSettings.isRoutesDisplayed()) {
            List debugRoutes = debugSettings.getRoutes();
            if (!debugRoutes.isEmpty()) {
                List<MapMarker> debugMarkers = DirectionProvider.createDebugMarkers(debugRoutes, getContext());
                if (!debugMarkers.isEmpty()) {
                    displayedMarkers.addAll(debugMarkers);
                }
            }
        }

        if (!displayedMarkers.isEmpty()) {
            updateMarkers(displayedMarkers, needsFit);
            needsFit = false;
        }
    }

    /**
     * Camera routine for ORDERS_HISTORY and ORDERS_HISTORY_DETAIL.
     */
    private void updateHistoryRoute() {
        OrdersHistoryItem order = AnalyticsProvider.getInstance().getSelectedHistoryItem();
        if (order == null) return;

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        List<AddressAfterCreating> intermediateAddresses = order.getStopsAddress();
        AddressAfterCreating destinationAddress = order.getArrivalAddress();
        List<MapGeoPosition> routePositions = order.getOrderTrack();

        // The recorded track comes first, followed by the departure, the stops and the arrival.
        // Every one of them with coordinates counts towards the centre.
        List<MapGeoPosition> allPositions = routePositions != null
                ? new ArrayList<>(routePositions)
                : new ArrayList<>();

        if (departureAddress != null && departureAddress.withCoordinates()) {
            allPositions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }

        if (intermediateAddresses != null && !intermediateAddresses.isEmpty() && !order.isJaldaTo()) {
            for (AddressAfterCreating intermediateAddress : intermediateAddresses) {
                if (intermediateAddress != null && intermediateAddress.withCoordinates()) {
                    allPositions.add(new MapGeoPosition(intermediateAddress.getLatitude(), intermediateAddress.getLongitude()));
                }
            }
        }

        if (destinationAddress != null && destinationAddress.withCoordinates() && !order.isJaldaTo()) {
            allPositions.add(new MapGeoPosition(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }

        if (allPositions.isEmpty()) return;

        MapGeoPosition[] positionsArray = new MapGeoPosition[allPositions.size()];
        allPositions.toArray(positionsArray);

        // One point moves the camera; two or more are fitted around their centre unless
        // geocodingLocked is set.
        if (positionsArray.length == 1) {
            moveCameraTo(positionsArray[0], true);
        } else {
            LatLng latLng = GeoUtils.getCenter(positionsArray);
            lastCenter = latLng;

            if (latLng != null && !geocodingLocked) {
                MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                showDestinationMarker(centerPoint);
                drawRoute(centerPoint, positionsArray);
            }
        }
    }

    /**
     * The position is not used; only the state decides.
     */
    private boolean isNotChatState(MapGeoPosition position) {
        return this.activeState != MarkersDisplayingType.CHAT;
    }

    /**
     * Draws the new order when no order is active: departure, destination, stops, crews in
     * SelectCrewActivity, debug routes and the preliminary route of the selected crew group.
     */
    private void updateUncreatedOrderRoute() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        if (uncreatedOrder == null) return;

        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();

        ArrayList<MapMarker> markers = new ArrayList<>();

        if (departureAddress != null) {
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressBeforeCreating(departureAddress);
                fillAddressCoordinates(departureAddress);
            }

            MapMarker departureAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(departureAddress, 0), getContext());
            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }
        }

        if (destinationAddress != null && destinationAddress.withCoordinates()) {
            MapMarker destinationAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(destinationAddress, 1), getContext());
            if (destinationAddressMarker != null) {
                markers.add(destinationAddressMarker);
            }
        }

        List<AddressBeforeCreating> intermediateAddresses = uncreatedOrder.getAddresses();
        if (intermediateAddresses != null && intermediateAddresses.size() > 2) {
            int lastIndex = intermediateAddresses.size() - 1;
            for (int i = 1; i < lastIndex; ++i) {
                AddressBeforeCreating intermediateAddress = intermediateAddresses.get(i);
                if (intermediateAddress != null && intermediateAddress.withCoordinates()) {
                    markers.add(DirectionProvider.createAddressMarker(new AddressWithIndex(intermediateAddress, 2), getContext()));
                }
            }
        }

        List<CrewInfo> nearbyCrews = null;
        if (getContext() instanceof SelectCrewActivity) {
            boolean hasFixedCrew = CrewRepository.getInstance().hasFixedCrew();
            if (!hasFixedCrew) {
                int crewGroup = getCrewGroupFromOrder();
                nearbyCrews = crewRepository.selectCrews(crewRepository.getCrews(), false, crewGroup);
            }
        }

        List<MapMarker> crewMarkers = nearbyCrews != null
                ? DirectionProvider.createCrewMarkers(nearbyCrews, getContext())
                : new ArrayList<MapMarker>();

        List<MapMarker> displayedMarkers = new ArrayList<>();
        displayedMarkers.addAll(markers);
        displayedMarkers.addAll(crewMarkers);

        DebugSettings debugSettings = DebugSettings.getInstance();
        if (debugSettings.isRoutesDisplayed()) {
            List debugRoutes = debugSettings.getRoutes();
            if (!debugRoutes.isEmpty()) {
                List<MapMarker> debugMarkers = DirectionProvider.createDebugMarkers(debugRoutes, getContext());
                if (!debugMarkers.isEmpty()) {
                    displayedMarkers.addAll(debugMarkers);
                }
            }
        }

        OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
        if (preliminaryInfo != null) {
            // The plan route needs at least two points.
            MapGeoPosition[] planRoute = preliminaryInfo.getRouteByCrewGroup(CrewTypeRepository.getInstance().getSelectedCrewGroupId());
            if (planRoute != null && planRoute.length > 1) {
                MapMarker routeMarker = DirectionProvider.createRouteMarker(planRoute, null, -104);
                displayedMarkers.add(routeMarker);
            }
        }

        if (!displayedMarkers.isEmpty()) {
            updateMarkers(displayedMarkers, needsFit);
            needsFit = false;
        }
    }

    /**
     * Camera routine for RIPPLE_ANIMATION; nothing happens without an active order.
     */
    private void updateRoute() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (activeOrder != null) {
            AddressAfterCreating departureAddress = activeOrder.getDepartureAddress();
            // A missing departure falls back to the new order's departure.
            if (departureAddress == null && uncreatedOrder != null) {
                AddressBeforeCreating src = uncreatedOrder.getDepartureAddress();
                if (src != null) {
                    departureAddress = new AddressAfterCreating(src, true);
                }
            }
            MapGeoPosition[] orderRoute = activeOrder.getTrack();
            int crewGroupId = activeOrder.getCrewGroupId();
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(crewGroupId);
            boolean isDeliveryCrewType = crewType != null && crewType.isDeliveryType();
            boolean isMultiOrder = OrderFacade.getInstance().isMultiOrder();
            boolean force = OrderFacade.getInstance().isForceDepartureFocus();

            if (departureAddress != null && !departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressCoordinates(departureAddress);
            }

            // A forced departure focus outside multi-order mode moves there and ends the routine,
            // and also ends it when no departure is known.
            if (force && !isMultiOrder) {
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition newPos = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    moveCameraTo(newPos, true);
                    return;
                }
                return;
            }

            // The track is fitted only for a non-delivery type with a track of two or more points,
            // with crews shown and no multi-order; every other case lands in this branch.
            if (isDeliveryCrewType || orderRoute == null || orderRoute.length <= 1 || !shouldShowCrews() || isMultiOrder) {
                if (OrderFacade.getInstance().isShowAllAddresses() && !isMultiOrder) {
                    List<AddressAfterCreating> addresses = activeOrder.getAddresses();
                    int addressCount = addresses.size();
                    MapGeoPosition[] positions = new MapGeoPosition[addressCount];

                    // Null addresses leave null slots, which filterValidPositions drops.
                    for (int i = 0; i < addressCount; ++i) {
                        AddressAfterCreating address = addresses.get(i);
                        if (address != null) {
                            positions[i] = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                        }
                    }

                    if (addressCount > 0) {
                        MapGeoPosition[] validPositions = filterValidPositions(positions);
                        LatLng latLng = GeoUtils.getCenter(validPositions);
                        lastCenter = latLng;

                        if (latLng != null) {
                            MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                            showDestinationMarker(centerPoint);
                            new Handler().post(() -> AbstractMapView.this.drawAddressesRoute(centerPoint, validPositions));
                            hideMapOverlays();
                        }
                    }

                } else if (isMultiOrder) {
                    MapGeoPosition[] multiOrderRoute = activeOrder.getRouteToSourceAddress();
                    if (multiOrderRoute != null && multiOrderRoute.length > 1 && departureAddress != null
                            && activeOrder.getSuggestedCrew() != null) {
                        MapGeoPosition[] validPositions = filterValidPositions(multiOrderRoute);

                        LatLng departureLatLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                        LatLng suggestedCrewLatLng = new LatLng(
                                activeOrder.getSuggestedCrew().getLatitude(),
                                activeOrder.getSuggestedCrew().getLongitude());

                        // Widen the bounds by points around the departure at the crew's distance
                        double distance = DistanceCalculator.computeDistance(departureLatLng, suggestedCrewLatLng);
                        // Points at the crew's distance north, south, east and west of the
                        // departure make the fit cover a circle of that radius around it; a crew
                        // 800 m away gives a box about 1.6 km across.
                        LatLng northPoint = DistanceCalculator.computeOffset(departureLatLng, distance, 0.0D);
                        LatLng southPoint = DistanceCalculator.computeOffset(departureLatLng, distance, 180.0D);
                        LatLng eastPoint = DistanceCalculator.computeOffset(departureLatLng, distance, 90.0D);
                        LatLng westPoint = DistanceCalculator.computeOffset(departureLatLng, distance, 270.0D);

                        List<MapGeoPosition> allPositions = new ArrayList<>(Arrays.asList(validPositions));
                        allPositions.add(new MapGeoPosition(northPoint.latitude, northPoint.longitude));
                        allPositions.add(new MapGeoPosition(southPoint.latitude, southPoint.longitude));
                        allPositions.add(new MapGeoPosition(eastPoint.latitude, eastPoint.longitude));
                        allPositions.add(new MapGeoPosition(westPoint.latitude, westPoint.longitude));

                        MapGeoPosition[] allPositionsArray = new MapGeoPosition[allPositions.size()];
                        allPositions.toArray(allPositionsArray);

                        LatLng centerPointLatLng = GeoUtils.getCenter(allPositionsArray);
                        lastCenter = centerPointLatLng;

                        if (centerPointLatLng != null) {
                            MapGeoPosition centerPoint = new MapGeoPosition(centerPointLatLng.latitude, centerPointLatLng.longitude);
                            showDestinationMarker(centerPoint);
                            hideMapOverlays();
                            cancelRouteUpdates();
                            clearRouteLines();
                            new Handler().post(() -> AbstractMapView.this.drawRouteToSource(centerPoint, allPositionsArray));
                        }
                    }

                } else if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition newPos = new MapGeoPosition(departureAddress);
                    // animateCameraTo is told whether activeState differs from the previous state.
                    boolean stateChanged = this.previousMarkersDisplayingType != this.activeState;
                    animateCameraTo(newPos, stateChanged);
                }

            } else {
                MapGeoPosition[] validPositions = filterValidPositions(orderRoute);
                LatLng latLng = GeoUtils.getCenter(validPositions);
                lastCenter = latLng;

                if (latLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                    showDestinationMarker(centerPoint);
                    new Handler().post(() -> AbstractMapView.this.drawTrackRoute(centerPoint, validPositions));
                    hideMapOverlays();
                }
            }
        }
    }

    private List<CrewInfo> filterCrews(MapGeoPosition center, ArrayList<CrewInfo> crews) {
        return filterAddressesByDistance(crews, center);
    }

    /**
     * Draw routine for STOPS_BUSES_ADDRESSES with a chosen route: addresses, nearby crews, the
     * user, debug points, the route's stops and its line. It also clears the address role.
     */
    private void drawRouteStops() {
        addressRole = null;
        List nearbyCrews = CrewRepository.getInstance().getNearbyCrews();
        List<AddressWithIndex> addresses = getAddresses();
        boolean resetRequired = CrewTypeRepository.getInstance().isMapResetRequired();
        CrewInfo selectedCrew = OrderFacade.getInstance().getOrderParams().getSelectedCrew();
        boolean crewSelected = OrderFacade.getInstance().isCrewSelected();
        Location lastCoordinates = AppPreferences.getInstance().getLastLocation();
        List markers = DirectionProvider.createAddressMarkers(null, addresses, !crewSelected ? null : selectedCrew,
                GpsSettings.getInstance().getMarkerOptions(true), getContext());
        ArrayList crewMarkers = DirectionProvider.createNearbyCrewMarkers(nearbyCrews, getContext());
        if (!CollectionUtils.isEmpty(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        if (lastCoordinates != null && lastCoordinates.getLongitude() != 0.0 && lastCoordinates.getLatitude() != 0.0) {
            MapMarker locationMarker = createMarkerFromLocation(lastCoordinates);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (DebugSettings.getInstance().isEnabled()) {
            List points = DebugSettings.getInstance().getPoints();
            if (!points.isEmpty()) {
                List debugMarkers = DirectionProvider.createDebugMarkers(points, getContext());
                if (!debugMarkers.isEmpty()) {
                    markers.addAll(debugMarkers);
                }
            }
        }
        Route route = RouteManager.getInstance().getCurrentRoute();
        if (route != null) {
            List routeStops = getRouteStops(route);
            if (!routeStops.isEmpty()) {
                List stopMarkers = DirectionProvider.createRouteStopMarkers(getContext(), routeStops, false);
                if (!stopMarkers.isEmpty()) {
                    markers.addAll(stopMarkers);
                }
            }
            MapGeoPosition[] routePositions = filterValidPositions(route.getCoordinates());
            if (!CollectionUtils.isArrayEmpty(routePositions)) {
                MapMarker routeMarker = DirectionProvider.createRouteMarker(routePositions, route.getColor(), -109);
                try {
                    ((MapRouteDescriptor) routeMarker).setRouteId(route.getId());
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().log(e);
                }
                markers.add(routeMarker);
            }
        }
        // The first call outside route-selection mode after redrawAll set needsRouteRefresh forces
        // the reset argument to true, once.
        if (!RouteManager.getInstance().isRouteSelectionMode() && needsRouteRefresh) {
            needsRouteRefresh = false;
            resetRequired = true;
        }
        clearAnimations();
        updateMarkers(markers, resetRequired);
        setLoadingState(true);
        // The repository's reset flag is cleared after it has been used.
        if (resetRequired) {
            CrewTypeRepository.getInstance().setMapResetRequired(false);
        }
    }

    protected abstract void setLoadingState(boolean showFullProgress);

    /**
     * Draw routine for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. updateMarkers first receives null,
     * then the full list.
     */
    private void drawDepartureWithAvailableCrews() {
        clearOnNextDraw = true;

        OrderFacade orderManager = OrderFacade.getInstance();
        CreatedOrder orderServer = orderManager.getCreatedOrder();
        AddressAfterCreating departureAddress = orderServer != null ? orderServer.getDepartureAddress() : null;
        // Free crews are hidden when crews are hidden in the repository, for a prior order with an
        // assigned crew, and for an order that already has a crew assigned.
        boolean isPriorOrder = orderServer != null && orderServer.isPrior() && orderServer.getAssignedCrew() != null;
        List<CrewInfo> freeCrews = null;
        if (!CrewRepository.getInstance().isCrewsHidden() && !isPriorOrder
                && (orderServer == null || !orderServer.isCrewAssigned())) {
            freeCrews = getAvailableCrews();
        }
        ArrayList<MapMarker> markers = new ArrayList<>();

        updateMarkers(null, true);
        MapMarker sourceAddressMarker;
        if (departureAddress == null) {
            AddressBeforeCreating sourceAddress = orderManager.getSourceAddress();
            sourceAddressMarker = sourceAddress == null ? null : new MapMarker(sourceAddress, true, getContext());
        } else {
            sourceAddressMarker = new MapMarker(departureAddress, true, getContext());
        }
        if (sourceAddressMarker != null) {
            markers.add(sourceAddressMarker);
        }

        List<CrewInfo> reversedCrewList = new ArrayList<>();
        CrewInfo selectedCrewInfo = orderManager.getSelectedCrew();
        if (freeCrews != null) {
            // выбранный экипаж добавляется последним, чтобы рисоваться поверх остальных
            if (selectedCrewInfo != null && !freeCrews.isEmpty()) {
                for (CrewInfo freeCrew : freeCrews) {
                    if (freeCrew != null && !freeCrew.equals(selectedCrewInfo)) {
                        reversedCrewList.add(freeCrew);
                    }
                }
                reversedCrewList.add(selectedCrewInfo);

            } else if (!freeCrews.isEmpty()) {
                reversedCrewList.addAll(freeCrews);

            } else if (selectedCrewInfo != null) {
                reversedCrewList.add(selectedCrewInfo);
            }

            // Before the order starts, the selected crew is passed so that it can be marked; after
            // that, null is passed.
            if (isOrderNotStarted()) {
                markers.addAll(DirectionProvider.createCrewMarkers(reversedCrewList, selectedCrewInfo, getContext()));
            } else {
                markers.addAll(DirectionProvider.createCrewMarkers(reversedCrewList, null, getContext()));
            }
        }

        if(DebugSettings.getInstance().isEnabled()) {
            List<GeoPosition> points = DebugSettings.getInstance().getPoints();
            if (!points.isEmpty()) {
                List<MapMarker> debugMarkers = DirectionProvider.createDebugMarkers(points, getContext());

                if (!debugMarkers.isEmpty()) {
                    markers.addAll(debugMarkers);
                }
            }
        }


        // A route and the destination are drawn only while the selected crew has no coordinates.
        if (selectedCrewInfo != null && !selectedCrewInfo.withCoordinates()) {
            if (OrderFacade.getInstance().canDrawRoute() && OrderFacade.getInstance().hasDestinations()) {
                // Server route points are used when present, else the destination points.
                MapGeoPosition[] destinationPoints = OrderFacade.getInstance().getServerRoutePoints();

                if (destinationPoints == null || destinationPoints.length == 0) {
                    destinationPoints = OrderFacade.getInstance().getDestinationPoints();
                }

                CrewType currentType = CrewTypeRepository.getInstance().getSelectedCrewType();
                if (currentType == null || !currentType.isDeliveryType()) {
                    if (destinationPoints == null || destinationPoints.length > 1) {
                        markers.add(DirectionProvider.createRouteMarker(destinationPoints, null, -104));
                    }
                }
            }

            AddressAfterCreating destinationAddress = orderServer != null ? orderServer.getDestinationAddress() : null;
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(destinationAddress), 1);

                MapMarker destinationMarker = DirectionProvider.createDestinationMarker(addressWithIndex, getContext());
                if (destinationMarker != null) {
                    markers.add(destinationMarker);
                }
            }
        }

        // The assigned crew marker is flagged while the order state is waiting_confirm.
        if (orderServer != null && orderServer.getAssignedCrew() != null && orderServer.getAssignedCrew().withCoordinates()) {
            markers.add(DirectionProvider.createAssignedCrewMarker(orderServer.getAssignedCrew(),
                    orderServer.getState() != null && orderServer.getState().equals("waiting_confirm"), getContext()));
        }

        MapGeoPosition releasePoint;
        releasePoint = orderServer != null ? orderServer.getReleasePoint() : null;

        if (releasePoint != null && releasePoint.withCoordinates()) {
            AddressBeforeCreating addressBeforeCreating_ = new AddressBeforeCreating();
            addressBeforeCreating_.setLatitude(releasePoint.getLatitude());
            addressBeforeCreating_.setLongitude(releasePoint.getLongitude());
            MapMarker destinationMarker = DirectionProvider.createReleasePointMarker(new AddressWithIndex(addressBeforeCreating_, 2), getContext());
            if (destinationMarker != null) {
                markers.add(destinationMarker);
            }
        }

        List<MapGeoPosition> sourceAddressesPoints = orderServer != null ? orderServer.getCombinedOrderSourceAddressesPoints() : null;
        if (orderServer != null && orderServer.isPartOfCombined() && !CollectionUtils.isEmpty(sourceAddressesPoints)) {
            List<MapMarker> sourceMarkers = DirectionProvider.createCombinedSourceMarkers(getContext(), sourceAddressesPoints);
            markers.addAll(sourceMarkers);
        }


        // The overlay interval is stopped after the markers are handed over.
        updateMarkers(markers, true);
        cancelRouteUpdates();
    }

    /**
     * Calls setMyLocationEnabled(true), disposes the geocoding and crew-selection subscriptions
     * and cancels the pin animation. The overlay interval keeps running until cancelRouteUpdates
     * or onDetachedFromWindow.
     */
    public void onPause() {
        setMyLocationEnabled(true);
        if (disposables != null) {
            disposables.clear();
        }

        cancelPinAnimation();
    }

    /**
     * Camera routine for SPECIAL_TRANSPORT_RIPPLE_ANIMATION; nothing happens without a current
     * order.
     */
    private void showJaldaTo() {
        JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 jaldaToOrder2 =
                jaldaToOrderManager.getCurrentOrder();
        JaldaToOrderParams jaldaToOrderParams = jaldaToOrderManager.getDraftOrder();

        if (jaldaToOrder2 == null) {
            return;
        }

        AddressAfterCreating savedAddress = jaldaToOrder2.getDepartureAddress();
        if (savedAddress == null && jaldaToOrderParams != null) {
            AddressBeforeCreating addressBeforeCreating = jaldaToOrderParams.getDepartureAddress();
            if (addressBeforeCreating != null) {
                savedAddress = new AddressAfterCreating(addressBeforeCreating, true);
            }

        }

        MapGeoPosition[] waypoints = jaldaToOrder2.getWaypoints();

        int crewTypeID = jaldaToOrder2.getCrewTypeId();
        CrewType crewType = CrewTypeRepository.getInstance().getCrewType(crewTypeID);

        boolean isDelivery = crewType != null && crewType.isDeliveryType();
        boolean showRoute = jaldaToOrderManager.canShowRoute();

        boolean orderCreationActive = jaldaToOrderManager.canOrderBeCreated();

        if (savedAddress != null && !savedAddress.withCoordinates()) {
            savedAddress = new AddressAfterCreating(savedAddress);
            fillAddressCoordinates(savedAddress);
        }
        // если идет создание спец. заказа и маршрут не показывается
        if (orderCreationActive && !showRoute) {
            if (savedAddress != null && savedAddress.withCoordinates()) {
                moveCameraTo(new MapGeoPosition((savedAddress.getLatitude()), savedAddress.getLongitude()), true);
            }
            // в ином случае показываем маршрут экипажа к адресу подачи или сам адрес
        } else if (isDelivery || waypoints == null || waypoints.length <= 1 || !shouldShowCrews() || showRoute) {
            if (showRoute && jaldaToOrder2.getSourceCrewPosition() != null) {
                MapGeoPosition[] waypointsForSourceCrew = jaldaToOrder2.getWaypointsToSource();
                if ((waypointsForSourceCrew != null) && (waypointsForSourceCrew.length > 1) && (savedAddress != null)) {
                    MapGeoPosition[] filteredPositions = filterValidPositions(waypointsForSourceCrew);

                    LatLng sourceLatLng = new LatLng(savedAddress.getLatitude(), savedAddress.getLongitude());
                    LatLng sourceCrewLatLng = new LatLng(jaldaToOrder2.getSourceCrewPosition().getLatitude(),
                                                         jaldaToOrder2.getSourceCrewPosition().getLongitude());
                    // As in the multi-order case of updateRoute, four offsets at the crew's
                    // distance widen the fit around the departure.
                    double distance = DistanceCalculator.distanceBetween(sourceLatLng , sourceCrewLatLng);

                    LatLng upLatLng = DistanceCalculator.offset(sourceLatLng , distance, 0.0);
                    LatLng downLatLng = DistanceCalculator.offset(sourceLatLng , distance, 180.0);
                    LatLng rightLatLng = DistanceCalculator.offset(sourceLatLng , distance, 90.0);
                    LatLng leftLatLng = DistanceCalculator.offset(sourceLatLng , distance, 270.0);

                    ArrayList<MapGeoPosition> waypoints_ =
                            new ArrayList<>(Arrays.asList(filteredPositions));
                    waypoints_.add(new MapGeoPosition(upLatLng.latitude, upLatLng.longitude));
                    waypoints_.add(new MapGeoPosition(downLatLng.latitude, downLatLng.longitude));
                    waypoints_.add(new MapGeoPosition(rightLatLng.latitude, rightLatLng.longitude));
                    waypoints_.add(new MapGeoPosition(leftLatLng.latitude, leftLatLng.longitude));
                    MapGeoPosition[] waypointsArray = new MapGeoPosition[waypoints_.size()];
                    waypoints_.toArray(waypointsArray);
                    lastCenter = GeoUtils.getCenter(waypointsArray);

                    if (lastCenter != null) {
                        MapGeoPosition lastCenterPosition = new MapGeoPosition(lastCenter.latitude, lastCenter.longitude);
                        showDestinationMarker(lastCenterPosition);
                        hideMapOverlays();
                        cancelRouteUpdates();
                        clearRouteOverlays();

                        new Handler().post(() -> drawCombinedRouteDeferred(lastCenterPosition, waypointsArray));
                    }
                }
            } else if (savedAddress != null && savedAddress.withCoordinates()) {
                MapGeoPosition position = new MapGeoPosition(savedAddress);
                // The departure is shown through animateCameraTo with true.
                animateCameraTo(position, true);
            }
            // иначе центрируем карту по маршруту спец. заказа
        } else {
            MapGeoPosition[] filteredPositions = filterValidPositions(waypoints);
            lastCenter = GeoUtils.getCenter(filteredPositions);

            if (lastCenter != null) {
                MapGeoPosition lastCenterPosition = new MapGeoPosition(lastCenter.latitude, lastCenter.longitude);

                showDestinationMarker(lastCenterPosition);

                new Handler().post(() -> drawRouteDeferred(lastCenterPosition, filteredPositions));
                hideMapOverlays();
            }
        }
    }

    /**
     * Turns reverse-geocoding suggestions into the address for the centre. A first suggestion
     * without coordinates takes the centre's. The address is built from it with the source "map",
     * or from the position alone when there is no usable suggestion. The geocode start time is
     * copied so that onCreatingChanged can spot a stale result.
     */
    private static AddressBeforeCreating createAddressFromSuggestions(MapGeoPosition mapPosition, GeoPosition geoPosition,
            List suggestions) {
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) suggestions.get(0);
            if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
                suggestedAddress.setLatitude(mapPosition.getLatitude());
                suggestedAddress.setLongitude(mapPosition.getLongitude());
            }
        }
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) suggestions.get(0);
            if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
                suggestedAddress.setLatitude(mapPosition.getLatitude());
                suggestedAddress.setLongitude(mapPosition.getLongitude());
            }
        }
        AddressBeforeCreating address;
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address = new AddressBeforeCreating((SuggestedAddress) suggestions.get(0), "map");
        } else {
            address = new AddressBeforeCreatingByCoordinate(mapPosition);
        }
        address.setGeocodeStartTime(geoPosition.getGeocodeStartTime());
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address.setCity(((SuggestedAddress) suggestions.get(0)).getCity());
        }
        return address;
    }

    /**
     * Draws the order's location when both its coordinates are non-zero. The user's last location
     * is used only when the order has no location at all, and with neither an empty list is
     * passed.
     */
    private void showCurrentLocations() {
        List<MapMarker> markerList = new ArrayList<MapMarker>();
        Location locationReceivedFromOrder = OrderFacade.getInstance().getOrderLocation();
        if ((locationReceivedFromOrder != null)
            && (locationReceivedFromOrder.getLatitude() != 0)
            && (locationReceivedFromOrder.getLongitude() != 0)) {
            MapMarker markerReceivedFromOrder = createMarkerFromLocation(locationReceivedFromOrder);
            if (markerReceivedFromOrder != null) {
                markerList.add(markerReceivedFromOrder);
            }
        }
        Location lastCoordinates = AppPreferences.getInstance().getLastLocation();
        if ((locationReceivedFromOrder == null)
            && (lastCoordinates != null)
            && (lastCoordinates.getLatitude() != 0)
            && (lastCoordinates.getLongitude() != 0)) {
            MapMarker lastCoordinatesMarker = createMarkerFromLocation(lastCoordinates);
            if (lastCoordinatesMarker != null) {
                markerList.add(lastCoordinatesMarker);
            }
        }

        clearAnimations();
        updateMarkers(markerList, true);
    }

    /**
     * Camera routine for SPECIAL_TRANSPORT_CREW_ASSIGNED. It mirrors showAssignedCrewRoute, with
     * the departure in place of the destination and cameraPositionLocked in place of blocked.
     */
    private void showCrewToClientRoute() {
        JaldaToOrder2 jaldaToOrder2 = JaldaToOrderManager.getInstance().getCurrentOrder();
        CrewInfo crew;
        if (jaldaToOrder2 != null && !JaldaToOrderManager.getInstance().isCrewHidden()) {
            crew = jaldaToOrder2.getCrew();
        } else {
            crew = null;
        }
        AddressAfterCreating departureAddress;
        if (jaldaToOrder2 != null
                && jaldaToOrder2.getStatus() != JaldaToOrderStatus.CLIENT_INSIDE) {
            departureAddress = jaldaToOrder2.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        if (crew != null && crew.withCoordinates() && departureAddress != null && departureAddress.withCoordinates()) {
            Location middleLocation = LocationCalculator.getMiddle(crew.getLatitude(), crew.getLongitude(),
                    departureAddress.getLatitude(), departureAddress.getLongitude());
            MapGeoPosition middlePosition = new MapGeoPosition(middleLocation);
            List extraPositions = new ArrayList<>();
            if (!CollectionUtils.isEmpty((List) null)) {
                throw null;
            }
            MapGeoPosition[] positions = new MapGeoPosition[extraPositions.size() + 2];
            double addressLatitude = departureAddress.getLatitude();
            double crewLatitude = crew.getLatitude();
            int i = 0;
            // The lower latitude comes first, as in showAssignedCrewRoute.
            if (addressLatitude > crewLatitude) {
                positions[0] = new MapGeoPosition(crew);
                positions[1] = new MapGeoPosition(departureAddress);
                if (!CollectionUtils.isEmpty(extraPositions)) {
                    for (; i < extraPositions.size(); i++) {
                        int index = i + 2;
                        try {
                            positions[index] = new MapGeoPosition((MapGeoPosition) extraPositions.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            } else {
                positions[0] = new MapGeoPosition(departureAddress);
                positions[1] = new MapGeoPosition(crew);
                if (!CollectionUtils.isEmpty(extraPositions)) {
                    for (; i < extraPositions.size(); i++) {
                        int index = i + 2;
                        try {
                            positions[index] = new MapGeoPosition((MapGeoPosition) extraPositions.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
            // The fit is also skipped once cameraMoved is set.
            if (!cameraPositionLocked && !cameraMoved) {
                LatLng center = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                lastCenter = center;
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                showDestinationMarker(centerPosition);
                drawRoute(centerPosition, positions);
            }
        } else if (crew != null && crew.withCoordinates() || departureAddress != null && departureAddress.withCoordinates()) {
            if (departureAddress != null && departureAddress.withCoordinates() && (crew == null || !crew.withCoordinates())) {
                MapGeoPosition position = new MapGeoPosition(departureAddress);
                if (!cameraPositionLocked) {
                    moveCameraTo(position, true);
                }
            } else if (crew != null && crew.withCoordinates() && (departureAddress == null || !departureAddress.withCoordinates())) {
                MapGeoPosition position = new MapGeoPosition(crew);
                if (!cameraPositionLocked) {
                    moveCameraTo(position, true);
                }
            } else {
                AddressAfterCreating defaultAddress = new AddressAfterCreating();
                fillAddressCoordinates(defaultAddress);
                MapGeoPosition position = new MapGeoPosition(defaultAddress);
                if (!cameraPositionLocked) {
                    moveCameraTo(position, true);
                }
            }
        } else {
            AddressAfterCreating defaultAddress = new AddressAfterCreating();
            fillAddressCoordinates(defaultAddress);
            MapGeoPosition position = new MapGeoPosition(defaultAddress);
            if (!cameraPositionLocked) {
                moveCameraTo(position, true);
            }
        }
    }

    /**
     * Entrance snapping runs only when the options ask for it; the facade records each time
     * whether the address was refined.
     */
    private AddressBeforeCreating refineGeocodedAddress(GeocodeOptions options, GeoPosition position,
            AddressBeforeCreating address) {
        if (options.shouldRefineAddress()) {
            AddressBeforeCreating refinedAddress = findRefinedAddress(address, position);
            if (refinedAddress != null) {
                OrderFacade.getInstance().setAddressRefined(true);
                return refinedAddress;
            }
        }
        OrderFacade.getInstance().setAddressRefined(false);
        return address;
    }

    /**
     * Camera routine for SPECIAL_TRANSPORT_CREW_IN_WORK. A located crew that is not hidden is
     * shown, and with the camera locked or already moved nothing moves. Only without a located
     * crew is the departure shown.
     */
    private void moveToOrderPoint() {
        JaldaToOrder2 jaldaToOrder2 = JaldaToOrderManager.getInstance().getCurrentOrder();
        CrewInfo crew;
        if (jaldaToOrder2 != null && !JaldaToOrderManager.getInstance().isCrewHidden()) {
            crew = jaldaToOrder2.getCrew();
        } else {
            crew = null;
        }
        AddressAfterCreating departureAddress;
        if (jaldaToOrder2 != null) {
            departureAddress = jaldaToOrder2.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        if (crew != null && crew.withCoordinates()) {
            if (!cameraPositionLocked && !cameraMoved) {
                lastCenter = null;
                moveCameraTo(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()), true);
            }
        } else if (departureAddress != null && departureAddress.withCoordinates()) {
            lastCenter = null;
            moveCameraTo(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()), true);
        }
    }

    /**
     * When the address came from the map and the facade has no source address, its coordinates are
     * reset to the requested centre. Outside UPDATE_ORDER both geocoding flags are cleared, so
     * canGeocode stays false until one is set again.
     */
    private AddressBeforeCreating applyGeocodedAddress(GeoPosition position, AddressBeforeCreating address) {
        if (address.getObtainedFrom().equals("map") && !OrderFacade.getInstance().hasSourceAddress()) {
            address.setLatitude(position.getLatitude());
            address.setLongitude(position.getLongitude());
        }
        if (mode != MapMode.UPDATE_ORDER) {
            setCanGeocodeFromCurrentPosition(false);
            setCanGeocodeFromMapPosition(false);
        }
        MapListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onAddressApplied();
        }
        return address;
    }

    protected void openMainScreenCrews() {
        if (listener != null) {
            MarkersDisplayingType displayingType = MarkersDisplayingType.MAIN_SCREEN_CREWS;
        }
    }

    /**
     * Moves lastUserActionTime on, which makes any lookup still in flight stale for
     * onCreatingChanged.
     */
    public void markUserInteraction() {
        lastUserActionTime = System.currentTimeMillis();
    }

    /**
     * The crew track's positions win over the given route's; null when neither has any.
     */
    protected MapGeoPosition[] getRoutePositions(MapRouteDescriptor route) {

        MapGeoPosition[] crewTrackPoints = null;
        if (crewTrack != null) {
            crewTrackPoints = crewTrack.getPositions();
        }

        if (crewTrackPoints == null) {
            return route != null ? route.getPositions() : null;
        } else {
            return crewTrackPoints;
        }
    }


    /**
     * Sets the marker's rotation first. Outside taxi-choice and route-selection modes, a non-bus
     * type gets its standard image rotated. Otherwise the bitmap is built for the free crew in the
     * repository with the same id, without the crew type in choice mode. No marker, or no such
     * free crew, gives null.
     */
    protected Bitmap createCrewMarkerBitmap(int crewId, float rotation, MapMarker mapMarker) {
        if (mapMarker != null) {
            mapMarker.setRotation(rotation);

            boolean isChoiceTaxiCall = RouteManager.getInstance().isChoiceTaxiMode()
                    || RouteManager.getInstance().isRouteSelectionMode();
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(mapMarker.getCrewTypeId());



            if (!isChoiceTaxiCall && (crewType == null || !crewType.isBusType())) {
                return BitmapUtils.createRotatedBitmap(CrewType.getMarkerImage(mapMarker.getMarkerType(crewId)), rotation, true);
            }

            List<CrewInfo> crewsFromServer = CrewRepository.getInstance().getCrews();
            if ((crewsFromServer != null) && (!crewsFromServer.isEmpty())) {
                for (CrewInfo crew : crewsFromServer) {
                    if (crew == null) {
                        continue;
                    }
                    if ((crew.getId() == mapMarker.getCrewId().intValue()) && !crew.isBusy()) {
                        return DirectionProvider.createCrewBitmap(crew, isChoiceTaxiCall ? null : crewType, rotation, getContext());
                    }
                }
            }
        }

        return null;
    }


    /**
     * The release-point route followed by the source route when both have points, so 4 and 6 give
     * 10. Otherwise the source route alone, which may be null.
     */
    protected MapGeoPosition[] getOrderRoute(CreatedOrder currentOrder) {
        if (currentOrder == null) {
            return null;
        }

        MapGeoPosition[] routeToReleasePoint = currentOrder.getRouteToReleasePoint(true);
        MapGeoPosition[] routeToSourceAddress =  currentOrder.getRouteToSourceAddress();
        if ((routeToReleasePoint != null && routeToReleasePoint.length > 0 && routeToSourceAddress !=
                null && routeToSourceAddress.length > 0)) {
            MapGeoPosition[] waypoints = Arrays.copyOf(routeToReleasePoint, routeToReleasePoint.length + routeToSourceAddress.length);
            System.arraycopy(routeToSourceAddress, 0, waypoints, routeToReleasePoint.length, routeToSourceAddress.length);
            return waypoints;
        } else {
            return routeToSourceAddress;
        }
    }
		
		/**
		 * With scaling on, positive marker ids and ids -100 and -103 scale to 0.65, id -101 to
		 * 0.5, and others keep 1. In that case the drawables are set only when there are image
		 * views.
		 */
		protected MarkerCustomViewLayout createMarkerView(
			MapMarker mapMarker,
			boolean shouldScaleImages) {
			MarkerCustomViewLayout markerView = new MarkerCustomViewLayout(
				this.getContext()
			);
			markerView.setRootViewLayoutResource(
				mapMarker.getLayoutResource()
			);
			if (shouldScaleImages) {
				List imageViews = mapMarker.getImageViews();
				if ((imageViews != null) && !imageViews.isEmpty()) {
					Iterator iterator = imageViews.iterator();
					while(iterator.hasNext()) {
						ImageView imageView = (ImageView)iterator.next();
						if (imageView != null) {
							if (mapMarker.getMarkerId() > 0) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -100) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -103) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -101) {
								imageView.setScaleX(0.5F);
								imageView.setScaleY(0.5F);
							}
						}
					}
					markerView.setImageViewDrawable(imageViews);
				}
			} else {
				markerView.setImageViewDrawable(
					mapMarker.getImageViews()
				);
			}
			markerView.inflateCustomView();
			markerView.refreshIfReady();
			return markerView;
		}
		
		/**
		 * True only for marker id -114.
		 */
		protected boolean isCustomMarker(MapMarker mapMarker) {
			if (mapMarker == null) {
				return false;
			} else {
				Integer markerId = mapMarker.getMarkerId();
				return markerId == null ? false : markerId == -114;
			}
		}
		
		/**
		 * Recursively inserts a midpoint between two neighbouring points
		 * until the track has at least 50 points
		 */
		protected MapGeoPosition[] addMidpoints(
			MapGeoPosition[] source) {
			// Each call inserts one midpoint and recurses, so a 10-point track receives 40 more
			// points to reach 50. For two points the midpoint goes to index 1. Otherwise it goes
			// between randomIndex and randomIndex+1 when randomIndex+1 is before the last index,
			// else between randomIndex-1 and randomIndex. A segment with an end lacking
			// coordinates receives null as its midpoint.
			if ((source != null) && (source.length > 1) && (source.length < 50)) {
				int randomIndex = NumberUtils.randomInt(1, source.length - 1 );
				MapGeoPosition[] destination = new MapGeoPosition[source.length + 1];
				MapGeoPosition mid = null;
				boolean midpointUsed = false;
				if (source.length == 2) {
					MapGeoPosition start = source[0];
					MapGeoPosition end = source[1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					if (startValid && endValid) {
						mid = GeoUtils.midpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
				} else if ((randomIndex + 1) < (source.length - 1)) {
					MapGeoPosition start = source[randomIndex];
					MapGeoPosition end = source[randomIndex + 1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					if (startValid && endValid) {
						mid = GeoUtils.midpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
					midpointUsed = true;
				} else {
					MapGeoPosition start = source[randomIndex];
					MapGeoPosition end = source[randomIndex - 1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					if (startValid && endValid) {
						mid = GeoUtils.midpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
				}
				List<MapGeoPosition> extra = new ArrayList<>(Arrays.asList(source));
				if (source.length == 2) {
					extra.add(1, mid);
				} else if (midpointUsed) {
					extra.add(randomIndex + 1, mid);
				} else {
					extra.add(randomIndex, mid);
				}
				extra.toArray(destination);
				return addMidpoints(destination);
			} else {
				return source;
			}
		}
		
		protected abstract boolean canUpdateTrack();
		
		/**
		 * @return which type of place selection active
		 */
		public RoutePointFocus getAddressSelectionType() {
			return this.addressRole;
		}
		
		/**
		 * @return track color depending of theme
		 */
		protected int getAnimTrackBackgroundColor() {
			// Computed on the first call from the theme at that moment, with alpha 90 of 255, and
			// cached; later theme changes keep the cached colour.
			if (this.trackBackgroundColor == 0) {
				int colorRes = ThemeUtils.isDarkTheme()
					? R.color.route_color_dark
					: R.color.route_color;
				this.trackBackgroundColor = ColorUtils.setAlphaComponent(
					this.getResources().getColor(colorRes),
					90
				);
			}
			return this.trackBackgroundColor;
		}
		
		/**
		 * @return position of the crew suggested for the active order
		 */
		protected MapGeoPosition getAssignedCrewPosition() {
			// Position of the active order's suggested crew, or null when there is no order, no
			// suggested crew or no coordinates.
			OrderFacade instance = OrderFacade.getInstance();
			CreatedOrder activeOrder = instance.getActiveOrder();
			if (activeOrder == null) {
				return null;
			} else {
				CrewInfo crew = activeOrder.getSuggestedCrew();
				if (crew == null) {
					return null;
				} else if (!crew.withCoordinates()) {
					return null;
				} else {
					MapGeoPosition mapGeoPosition = new MapGeoPosition(
						crew.getLatitude(),
						crew.getLongitude()
					);
					return mapGeoPosition;
				}
			}
		}
		
		public JaldaToOrder2 getCreatedSpecialOrder() {
			return this.createdSpecialOrder;
		}
		
		/**
		 * @return current zoom value
		 */
		public abstract float getCurrentZoom();
		
		/**
		 * @return current user position on map
		 */
		public abstract MapGeoPosition getCurrentPosition();
		
		/**
		 * @return current map zoom
		 */
		public abstract float getCurrentMapZoom();
		
		protected abstract LatLng getMapCurrentPoint();
		
		/**
		 * @return type of current map view
		 */
		public GpsSettings.MapProviderType getMapType() {
			return this.mapType;
		}
		
		/**
		 * @return type of markers
		 */
		public MarkersDisplayingType getMarkersDisplayingType() {
			return this.activeState;
		}
		
		/**
		 * @return position of pin
		 */
		protected abstract MapGeoPosition getPinPosition();
		
		/**
		 * Top margin plus approximate pin height, each rounded to whole pixels before adding.
		 */
		protected int getPinViewTopMarginPx() {
			Resources resources = this.getResources();
			this.mode.ordinal();
			int topMargin = Math.round(
				resources.getDimension(
					R.dimen.pre_screen_position_pin_top_margin
				)
			);
			int pinHeight = Math.round(
				resources.getDimension(
					R.dimen.pin_approximate_height
				)
			);
			return topMargin + pinHeight;
		}
		
		/**
		 * Tinted selection background as a bitmap, or null when the drawable cannot be loaded.
		 */
		protected Bitmap getSelectionBitmap() {
			Drawable tintedDrawable = BitmapUtils.getTintedDrawable(
				this.getContext(),
				R.drawable.ic_selected_crew_background,
				R.color.accent
			);
			return tintedDrawable != null ? BitmapUtils.toBitmap(tintedDrawable) : null;
		}
		
		/**
		 * @return middle point between two touching fingers
		 */
		protected Point getTouchEventMiddlePoint() {
			// Needs exactly two pointers. The middle is the integer average of their coordinates,
			// so (100, 200) and (301, 401) give (200, 300). An IllegalArgumentException from
			// MotionEvent gives null.
			MotionEvent touchEvent = this.touchEvent;
			if ((touchEvent != null) && (touchEvent.getPointerCount() == 2)) {
				Point first = new Point();
				Point second = new Point();
				Point middle = new Point();
				try {
					first.x = (int) touchEvent.getX(touchEvent.getPointerId(0));
					first.y = (int) touchEvent.getY(touchEvent.getPointerId(0));
					second.x = (int) touchEvent.getX(touchEvent.getPointerId(1));
					second.y = (int) touchEvent.getY(touchEvent.getPointerId(1));
					middle.x = (first.x + second.x) / 2;
					middle.y = (first.y + second.y) / 2;
					return middle;
				} catch (IllegalArgumentException e) {
					return null;
				}
			} else {
				return null;
			}
		}
		
		public UpdatedOrder getUpdatedOrderWorkCopy() {
			return this.updatedOrder;
		}
		
		protected void cancelCrewAnimation() {
			// The reference is cleared only when isDisposed() returns false. Otherwise the field keeps its
			// animation.
			if (this.crewAnimation != null && !this.crewAnimation.isDisposed()) {
				this.crewAnimation.dispose();
				this.crewAnimation = null;
			}
		}
		
		/**
		 * True when this view's map type equals the provider chosen in GpsSettings.
		 */
		public boolean isCurrentMapType() {
			GpsSettings instance = GpsSettings.getInstance();
			GpsSettings.MapProviderType mapProviderType = instance.getMapProviderType();
			GpsSettings.MapProviderType mapType = this.getMapType();
			return mapProviderType == mapType;
		}
		
		/**
		 * Refresh map on the screen
		 */
		public void refreshMap() {
			this.reloadMap();
		}
		
		/**
		 * Removes the pending trackLoaded reset and nulls both references.
		 */
		protected void cancelDelayedUpdate() {
			if ((this.delayedHandler != null) && (this.delayedRunnable != null)) {
				this.delayedHandler.removeCallbacks(this.delayedRunnable);
				this.delayedHandler = null;
				this.delayedRunnable = null;
			}
		}
		
		/**
		 * Runs updateForScreen after 500 ms. The runnable is not kept, so cancelDelayedUpdate
		 * cannot remove it.
		 */
		protected void scheduleDelayedUpdate() {
			new Handler().postDelayed(() -> {
				this.onDelayedUpdate();
			}, 500L);
		}
		
		protected void cancelPinAnimation() {
			// Cancels without the isDisposed() check that cancelCrewAnimation makes.
			if (this.pinAnimation != null) {
				pinAnimation.dispose();
				this.pinAnimation = null;
			}
		}
		
		/**
		 * True in MAIN_SCREEN_CREWS for any track of two or more points. Otherwise it is true when
		 * the departure is nearer to the track's first point than to its last. The departure is
		 * the active order's, or the new order's when there is no active order.
		 */
		protected boolean isTrackInDepartureArea(MapGeoPosition[] geoPositions) {
			if ((geoPositions != null) && (geoPositions.length > 1)) {
				if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
					return true;
				} else {
					OrderFacade instance = OrderFacade.getInstance();
					CreatedOrder createdOrder = instance.getActiveOrder();
					if (createdOrder != null) {
						AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
						if ((departureAddress != null) && departureAddress.withCoordinates()) {
							MapGeoPosition start = geoPositions[0];
							MapGeoPosition end = geoPositions[geoPositions.length - 1];
							return this.isCloserToAddress(departureAddress, start, end);
						}
					}
					else {
						UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
						if (uncreatedOrder != null) {
							AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
							if ((departure != null) && departure.withCoordinates()) {
								MapGeoPosition start = geoPositions[0];
								MapGeoPosition end = geoPositions[geoPositions.length - 1];
								return this.isCloserToAddress(departure, start, end);
							}
						}
					}
				}
			}
			return false;
		}
		
		public abstract void onRouteChanged();
		
		/**
		 * Clears trackLoaded after 1.5 seconds; the handler and runnable are kept so that
		 * cancelDelayedUpdate can remove them.
		 */
		protected void scheduleInitialUpdate() {
			this.delayedRunnable = () -> this.clearTrackFlag();
			this.delayedHandler = new Handler();
			this.delayedHandler.postDelayed(this.delayedRunnable, 1500L);
		}
		
		public abstract void onCameraStopped();
		
		/**
		 * Draws and positions the map for the current state only in crew map mode (not
		 * FAVORITE_ADDRESS) and after markMapReady has run; the state is logged first.
		 */
		@Override
		public void refreshIfReady() {
			if (this.isCrewMapMode() && this.mapReady) {
				if (this.activeState != null) {
					ErrorLogger.getInstance().logMessage(
						"MapViewBase",
						this.activeState.toString()
					);
				}
				this.updateForScreen();
				this.updateMapState();
			}
		}
		
		/**
		 * @return true if crew marker is chosen for current user order
		 */
		protected boolean isAssignedCrewMarker(MapMarker marker) {
			// Compares the marker id with the id of the active order's assigned crew; no order or
			// no crew gives false.
			OrderFacade instance = OrderFacade.getInstance();
			CreatedOrder activeOrder = instance.getActiveOrder();
			if (activeOrder == null) {
				return false;
			} else {
				CrewInfo crew = activeOrder.getAssignedCrew();
				if (crew == null) {
					return false;
				}
				return (marker != null) && (marker.getMarkerId() == crew.getId());
			}
		}
		
		protected abstract void onTrackRefreshed();
		
		/**
		 * @return true if the adjusted current time lies between the given dates
		 */
		protected boolean isWithinWorkingHours(Date from, Date to) {
			Date adjusted = TimeProvider.getInstance().adjust(new Date());
			return DateUtils.isBetween(adjusted, from, to);
		}
		
		/**
		 * @return true if crew with given id is chosen for current user order
		 */
		protected boolean isAssignedCrewId(int crewId) {
			// Falls back to the facade's last selected crew when the active order has no assigned
			// crew; no active order gives false.
			OrderFacade orderFacade = OrderFacade.getInstance();
			CreatedOrder createdOrder = orderFacade.getActiveOrder();
			if (createdOrder != null) {
				CrewInfo assignedCrew = createdOrder.getAssignedCrew();
				if (assignedCrew == null) {
					assignedCrew = OrderFacade.getInstance().getLastSelectedCrew();
				}
				return (assignedCrew != null) && (assignedCrew.getId() == crewId);
			}
			return false;
		}
		
		/**
		 * Stops the overlay interval before the view leaves the window.
		 */
		@Override
		protected void onDetachedFromWindow() {
			this.cancelRouteUpdates();
			super.onDetachedFromWindow();
		}
		
		/**
		 * On the first layout only, updateMapState runs while the app is not rated. The state then
		 * moves to AFTER_FIRST_INITIATING, so later updateViewForState calls use the per-state
		 * routines.
		 */
		@Override
		protected void onLayout(boolean b,
			int left,
			int top,
			int right,
			int bottom) {
			super.onLayout(b, left, top, right, bottom);
			if (this.initiatingState.equals(
				InitiatingState.FIRST_INITIATING)) {
				AppRatingManager instance = AppRatingManager.getInstance();
				boolean isRated = instance
					.isRated();
				if (false == isRated) {
					this.updateMapState();
				}
				this.initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
			}
		}
		
		/**
		 * @return true if a stop is being edited now
		 */
		public boolean isStopEdited() {
			return this.stopEditedNow;
		}
		
		/**
		 * Activates position update
		 */
		public void allowPositionUpdate() {
			active = true;
		}

		/**
		 * Needs both the touch flag and an active route.
		 */
		protected boolean isTouchedByUserActive() {
			return (touchedByUser && RouteManager.getInstance().hasActiveRoute());
		}
		
		public abstract void onZoomChanged();
		
		/**
		 * True for the same kind, the same index and exactly the same coordinates by
		 * Double.compare; a missing position gives false. Double.compare treats 0.0 and -0.0 as
		 * different.
		 */
		protected boolean isSameMarker(MapMarker first, MapMarker second) {
			if ((first != null) && (second != null)) {
				if (first.getKind() != second.getKind()) {
					return false;
				}
				if (first.getIndex() != second.getIndex()) {
					return false;
				}
				LatLng firstPosition = first.getPosition();
				LatLng secondPosition = second.getPosition();
				if ((firstPosition != null) && (secondPosition != null)) {
					int latitudeComparison = Double.compare(
						firstPosition.latitude,
						secondPosition.latitude
					);
					if (latitudeComparison != 0) {
						return false;
					}
					int longitudeComparison = Double.compare(firstPosition.longitude, secondPosition.longitude);
					return longitudeComparison == 0;
				}
				return false;
			}
			return false;
		}
		
		/**
		 * Allows to know the map already loaded
		 */
		public void markMapReady() {
			this.mapReady = true;
		}
		
		/**
		 * Sets what is the selection
		 */
		public void setAddressTypeToSelectByMoving(
			RoutePointFocus addressRole) {
			// Writes the same field as setSelectedAddressType.
			this.addressRole = addressRole;
		}
		
		/**
		 * Balances the positions of the given order track
		 */
		protected void setBalancedOrderTrack(MapRouteDescriptor trackDescriptor) {
			// Pipeline: drop nulls, add midpoints up to 50 points, densify long segments, then
			// thin to about 270 points; the final positions are always written back. A 10-point
			// track thus grows to 50 before clustering.
			if (trackDescriptor != null) {
				MapGeoPosition[] positions = trackDescriptor.getPositions();
				MapGeoPosition[] withoutNulls = this.removeNullPositions(positions);
				MapGeoPosition[] withMidpoints = this.addMidpoints(withoutNulls);
				MapGeoPosition[] clusteredPositions = this.clusterPositions(withMidpoints);
				if ((withMidpoints != null)
					&& (clusteredPositions != null)
					&& (withMidpoints.length != clusteredPositions.length)) {
					trackDescriptor.setPositions(clusteredPositions);
				}
				MapGeoPosition[] finalPositions = this.prepareTrackPositions(clusteredPositions);
				trackDescriptor.setPositions(finalPositions);
				// Requests a garbage collection, which the runtime may ignore.
				System.gc();
			}
		}
		
		/**
		 * Balances a track by removing null positions, adding midpoints,
		 * adding the assigned crew position and clustering.
		 */
		protected void setBalancedTrack(MapRouteDescriptor trackDescriptor) {
			// Like setBalancedOrderTrack, except that the suggested crew position goes in front
			// unless a history state is active. Clustering runs only when crewTrack is null or has
			// no track source, and positions are written back only when clustering changed the
			// count.
			MapGeoPosition[] positions = trackDescriptor.getPositions();
			MapGeoPosition[] withoutNulls = this.removeNullPositions(positions);
			MapGeoPosition[] withMidpoints = this.addMidpoints(withoutNulls);
			MapGeoPosition assignedCrewPosition = null;
			if (this.shouldIgnoreCrewPosition()) {
				assignedCrewPosition = null;
			}
			else {
				assignedCrewPosition = this.getAssignedCrewPosition();
			}
			if (assignedCrewPosition != null) {
				MapGeoPosition[] withCrewPosition = this.prependPosition(withMidpoints, assignedCrewPosition);
				if ((this.crewTrack == null) || (this.crewTrack.getTrackSource() == null)) {
					MapGeoPosition[] clustered = this.clusterPositions(withCrewPosition);
					if ((withCrewPosition != null) && (clustered != null) && (withCrewPosition.length != clustered.length)) {
						trackDescriptor.setPositions(this.prepareTrackPositions(clustered));
					}
				}
			}
			else if ((this.crewTrack == null) || (this.crewTrack.getTrackSource() == null)) {
				MapGeoPosition[] clustered = this.clusterPositions(withMidpoints);
				if ((withMidpoints != null) && (clustered != null) && (withMidpoints.length != clustered.length)) {
					trackDescriptor.setPositions(this.prepareTrackPositions(clustered));
				}
			}
			System.gc();
		}
		
		/**
		 * Sets the padding from the bottom edge of the map, ignoring values
		 * above three quarters of the screen height
		 */
		public void setBottomPadding(int value) {
			// On a 2000 px screen the limit is 1500, so 1600 is ignored and the previous padding
			// stays.
			float halfScreen = ScreenUtils.getScreenHeight() * 0.75F;
			if (value <= halfScreen) {
				this.bottomPadding = value;
			}
		}
		
		public void setCanGeocodeFromCurrentPosition(
			boolean value) {
			this.canGeocodeFromCurrentPosition = value;
		}
		
		public void setCanGeocodeFromMapPosition(
			boolean value) {
			this.canGeocodeFromMapPosition = value;
		}
		
		public void setCreatedSpecialOrder(JaldaToOrder2 order) {
			this.createdSpecialOrder = order;
		}
		
		public void setDisplayType(MapMode value) {
			this.mode = value;
		}
		
		public void setFavoriteEditListener(AddressCreatedCallback listener) {
			this.favoriteEditListener = listener;
		}
		
		/**
		 * Assigned when parent wants to listen this view's actions
		 */
		public void setListener(MapListener listener) {
			this.listener = listener;
		}
		
		/**
		 * Writes firstLoad, which gates shouldRefreshZoom.
		 */
		public void setLockZoomAnimation(boolean visited) {
			this.firstLoad = visited;
		}
		
		public void setMapInitialPosition(MapGeoPosition value) {
			this.mapInitialPosition = value;
		}
		
		public void setMapType(GpsSettings.MapProviderType type) {
			this.mapType = type;
		}

		public void setMapVisible(boolean following) {
			followingEnabled = following;
		}

		/**
		 * Changes markers displaying, remembering the previous type
		 */
		public void setMarkersDisplayingType(MarkersDisplayingType type) {
			// updateRoute reads the previous value kept here.
			this.previousMarkersDisplayingType = this.activeState;
			this.activeState = type;
		}
		
		public void setNeedCheckAllPointVisible(boolean value) {
			this.needCheckAllPointVisible = value;
		}
		
		/**
		 * Sets whether we should animate the camera after geocoding the address
		 */
		public void setNeedToAnimateAfterGeocoding(boolean value) {
			// Stored in isEnabled.
			this.isEnabled = value;
		}
		
		/**
		 * Sets flag that crews update is required
		 */
		public void setNeedToUpdateCrews(boolean update) {
			// Writes clearOnNextDraw, which drawDestinationRoute passes to updateMarkers on its
			// next non-empty draw.
			this.clearOnNextDraw = update;
		}

		/**
		 * Set pin's top margin
		 */
		public void setPinTopMargin(int marginPx) {
			this.pinTopMargin = marginPx;
		}
		
		/**
		 * Sets which list tab user selected
		 */
		public void setSelectedListTab(CrewSortOrder crewSortOrder) {
			// The draw routines reset it to null, after which getAvailableCrews uses NEAREST.
			this.crewSortOrder = crewSortOrder;
		}
		
		/**
		 * Says if address move should correct coordinates
		 */
		public void setShouldUseCoordinatesCorrection(boolean value) {
			// Stored in addressSelectionActive.
			this.addressSelectionActive = value;
		}
		
		/**
		 * Must be called before initMapSubscriptions; see needsUpdate.
		 */
		public void setShouldUseGeocoding(boolean value) {
			this.needsUpdate = value;
		}
		
		/**
		 * Is Stop Address Edition Mode active
		 */
		public void setStopEditedNow(boolean value) {
			this.stopEditedNow = value;
		}
		
		public void setTouchedByUser(boolean value) {
			this.touchedByUser = value;
		}
		
		public void setUpdatedOrderWorkCopy(UpdatedOrder value) {
			this.updatedOrder = value;
		}
		
		/**
		 * Writes the same field as setInteractionBlocked.
		 */
		public void setUserInteracted(boolean isBlocked) {
			this.blocked = isBlocked;
		}
		
		/**
		 * Sets new map zoom value
		 */
		public abstract void setZoom(float value);
		
		/**
		 * Moves the map position to the point
		 */
		public abstract void moveCameraTo(MapGeoPosition position, boolean animate);
		
		/**
		 * Draws crews (unless a special-transport order is active), the given location and, under
		 * the conditions below, entrance markers; updateForScreen uses it when no display type is
		 * set. Nothing is handed over when the list stays empty.
		 */
		public void updateMapMarkers(Location location) {
			boolean jaldaToActive = JaldaToOrderManager.getInstance().isActive();
			List crews = null;
			if (!jaldaToActive) {
				CrewRepository crewRepository = CrewRepository.getInstance();
				crews = crewRepository.getCrews();
			}
			List markers;
			if ((crews != null) && !crews.isEmpty()) {
				OrderFacade orderFacade = OrderFacade.getInstance();
				UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
				CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();
				boolean selectedCrewMode = OrderFacade.getInstance().isSelectedCrewMode();
				markers = DirectionProvider.createCrewMarkers(
					crews,
					this.getAddresses(),
					selectedCrewMode ? selectedCrew : null,
					true,
					this.getContext()
				);
			} else {
				markers = new ArrayList();
			}
			
			if (location != null) {
				MapMarker locationMarker = this.createMarkerFromLocation(
					location
				);
				// The location marker is added without a null check.
				markers.add(locationMarker);
			}
			
			FeatureFlags featureFlags = FeatureFlags.getInstance();
			// Entrance markers are added only with the ZenreNix provider flag, a set displaying
			// type and a zoom of at least 16.
			if (featureFlags.isZenreNixProvider() && this.activeState != null) {
				float currentZoom = getCurrentMapZoom();
				if (currentZoom >= 16F) {
					OrderFacade orderFacade = OrderFacade.getInstance();
					UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
					List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
					if (!CollectionUtils.isEmpty(entrancePoints)) {
						ArrayList entranceMarkers = DirectionProvider.createEntranceMarkers(
							this.getContext(),
							entrancePoints
						);
						if (!CollectionUtils.isEmpty(entranceMarkers)) {
							markers.addAll(entranceMarkers);
						}
					}
				}
			}
			
			if (!markers.isEmpty()) {
				clearAnimations();
				updateMarkers(markers, false);
			}
		}

	// Names the screens and the map views call for members written above under other names.

	/** Positions whose address is looked up go through positionRelay (see prepareAddressSource). */
	protected final PublishSubject geocoder = positionRelay;
	/**
	 * Same subject as positionRelay; geocodePosition pushes into it.
	 */
	protected final PublishSubject geocodeSubject = positionRelay;
	protected final ArgbEvaluator colorEvaluator = argbEvaluator;
	protected static final TimeInterpolator MARKER_INTERPOLATOR = LINEAR_INTERPOLATOR;
	public static final int MAP_PADDING_PX = STANDARD_MAP_PADDING_PX;
	/**
	 * Integer half of the standard padding.
	 */
	public static final int SHORT_MAP_PADDING_PX = STANDARD_MAP_PADDING_PX / 2;

	/** A failed address request gives an address holding only the coordinates. */
	private SingleSource createAddressOnError(MapGeoPosition position, Throwable error) {
		// Wraps the fallback address in a Single for onErrorResumeNext.
		return io.reactivex.rxjava3.core.Single.just(fallbackAddress(position, error));
	}

	private void showRoutePoints(MapGeoPosition position, List<MapGeoPosition> points) {
		showRoute(position, points.toArray(new MapGeoPosition[0]));
	}

	private void drawCombinedRouteDeferred(MapGeoPosition from, MapGeoPosition[] to) {
		drawRoute(from, to);
	}

	private void drawRouteDeferred(MapGeoPosition from, MapGeoPosition[] to) {
		drawRoute(from, to);
	}

	/** Stops the marker animations; a map view also takes its markers off its map. */
	protected void clearMarkers() {
		clearAnimations();
	}

	/** Takes the route lines off the map; a map view removes its own polylines. */
	protected void clearRouteLines() {
		hideMapOverlays();
	}

	protected void clearRouteOverlays() {
		clearRouteLines();
	}

	/** The map shows crews unless a favourite address is being placed. */
	protected boolean isCrewMapMode() {
		return mode != MapMode.FAVORITE_ADDRESS;
	}

	/** Moves the camera for the current display state. */
	protected void updateMapState() {
		updateViewForState();
	}

	/** Redraws the markers and routes of the current state and moves the camera for it. */
	protected void reloadMap() {
		updateForScreen();
		updateMapState();
	}

	/**
	 * Target of scheduleDelayedUpdate.
	 */
	protected void onDelayedUpdate() {
		updateForScreen();
	}

	/** History tracks are complete, so no live crew position is put in front of them. */
	protected boolean shouldIgnoreCrewPosition() {
		return activeState == MarkersDisplayingType.ORDERS_HISTORY
				|| activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL
				|| activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY;
	}

	/** After a gesture: the pending track reset is replaced by a new one. */
	protected void scheduleInitialUpdateAndReset() {
		cancelDelayedUpdate();
		scheduleInitialUpdate();
	}

	/**
	 * onMapTouchEnded and onZoomGestureEnd both restart the 1.5-second trackLoaded reset.
	 */
	protected void onMapTouchEnded() {
		scheduleInitialUpdateAndReset();
	}

	protected void onZoomGestureEnd() {
		scheduleInitialUpdateAndReset();
	}

	/**
	 * Indexed by MapScale ordinal: SCALE_100 down to SCALE_20 give 1.0 down to 0.7, matching
	 * createMarkerView(MapMarker, MapScale). The array needs one entry per enum constant, in the
	 * same order.
	 */
	private static final float[] SCALE_FACTORS = {1.0F, 0.96F, 0.92F, 0.88F, 0.84F, 0.8F, 0.76F, 0.72F, 0.7F};

	/** A crew marker view with its images scaled for the zoom, as createMarkerView(MapMarker, MapScale) scales them. */
	protected MarkerCustomViewLayout createScaledCrewView(MapMarker marker, MapScale scale) {
		// Unlike createMarkerView(MapMarker, MapScale), this inflates a MarkerCustomViewLayout and
		// reads the factor from the table.
		MarkerCustomViewLayout markerView = new MarkerCustomViewLayout(getContext());
		markerView.setRootViewLayoutResource(marker.getLayoutResource());
		List<ImageView> views = marker.getImageViews();
		if (!CollectionUtils.isEmpty(views)) {
			float factor = SCALE_FACTORS[scale.ordinal()];
			for (ImageView view : views) {
				if (view != null) {
					view.setScaleX(factor);
					view.setScaleY(factor);
				}
			}
		}
		markerView.setImageViewDrawable(views);
		markerView.inflateCustomView();
		markerView.refreshIfReady();
		return markerView;
	}

	/** Centres the camera for the current display state. */
	public void centerMap() {
		updateMapState();
	}

	public void moveTo(MapGeoPosition position, boolean animate) {
		moveCamera(position, animate);
	}

	/** The crew on its way to the departure: the camera follows the order's route. */
	private void showOrderRoute() {
		updateOrderRoute();
	}

	/** Whether the map takes gestures; a map view says so once its map is there. */
	protected boolean canUseMapGestures() {
		return mapReady;
	}

	/**
	 * Zooms to the maximum level from GpsSettings through the subclass's setZoom.
	 */
	public void zoomToMaxLevel() {
		setZoom(GpsSettings.getInstance().getMaxZoom());
	}

	/** Stops the marker animations and the pin animation. */
	public void cancelAnimations() {
		clearAnimations();
		cancelPinAnimation();
	}

	/**
	 * Interval between the points of an animated track: the current crew track takes one second
	 * in all, other tracks two, whatever their length.
	 */
	protected long getTrackDelay(int pointCount, boolean currentTrack) {
		// 50 points of the current track give 1000/50 = 20 ms each; 0 points count as 1 and give
		// 1000 ms; more points than milliseconds give the floor of 1 ms.
		long total = currentTrack ? 1000L : 2000L;
		return Math.max(1L, total / Math.max(1, pointCount));
	}

	/**
	 * Same value as getTrackDelay.
	 */
	protected long calcAnimationDurationForTrack(int pointCount, boolean currentTrack) {
		return getTrackDelay(pointCount, currentTrack);
	}

	/** The special-transport crew at work is shown unless its position is hidden. */
	protected boolean isCrewInWorkVisible() {
		return !JaldaToOrderManager.getInstance().isCrewHidden();
	}

	protected boolean canShowOrdersFilter() {
		return shouldShowOrderFilterSource();
	}

	protected void fillCoordinates(Address address) {
		fillAddressCoordinates(address);
	}

	protected void resolveAddressCoordinates(Address address) {
		fillAddressCoordinates(address);
	}

	/** Whether a marker is unchanged between two updates, so it is kept on the map. */
	protected boolean isSpecialCrewMarker(MapMarker previous, MapMarker updated) {
		// True when isSameMarker matches both markers and their states do not differ.
		return isSameMarker(previous, updated) && !isDifferentState(previous, updated);
	}

	/**
	 * Same answer as isSpecialCrewMarker(previous, updated).
	 */
	protected boolean isSameStamp(MapMarker previous, MapMarker updated) {
		return isSpecialCrewMarker(previous, updated);
	}

	protected Bitmap createMarkerBitmap(int crewId, float rotation, MapMarker mapMarker) {
		return createCrewMarkerBitmap(crewId, rotation, mapMarker);
	}

	protected Bitmap getMarkerBitmap(int crewId, float rotation, MapMarker mapMarker) {
		return createCrewMarkerBitmap(crewId, rotation, mapMarker);
	}

	/** The order track: its primary route, else its fallback. */
	protected MapGeoPosition[] getOrderRoutePositions(MapRouteDescriptor route) {
		return getPrimaryOrFallbackPositions(route);
	}

	// Requests of the screens that hold the map.

	/** Centres the camera on the addresses of the order being made. */
	public void showRoutePositions() {
		updateRoutePositions();
	}

	/** Draws the order's markers and routes again and moves the camera for them. */
	public void refreshFromOrder() {
		reloadMap();
	}

	/**
	 * Disposes the geocoding subscription; subscribeAddressUpdates can start it again.
	 */
	public void stopLocationUpdates() {
		cancelAddressSubscription();
	}

	/**
	 * Clearing disposables also disposes the geocoding subscription held there.
	 */
	public void stopCrewUpdates() {
		disposables.clear();
		cancelCrewAnimation();
	}

	public void stopRouteUpdates() {
		cancelRouteUpdates();
	}

	public void resetCamera() {
		updateMapState();
	}

	/** North up again; a map view also turns its camera back. */
	public void resetRotation() {
		startRotation = -1.0F;
		endRotation = -1.0F;
		rotating = false;
	}

	/** Fits the camera to every marker on the map. */
	public void showAllMarkers() {
		// needsFit is passed once to updateMarkers by buildOverlays and the order route routines;
		// the current state is then redrawn.
		needCheckAllPointVisible = true;
		needsFit = true;
		updateForScreen();
	}
}
