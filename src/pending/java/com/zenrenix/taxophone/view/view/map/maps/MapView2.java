package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.base.TouchHandler;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.radius.TaxiCompanyRepository;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import geo.FeatureFlags;
import gps.GpsSettings;
import history.AnalyticsProvider;
import location.LocationProvider;
import logging.ErrorLogger;
import mapdata.MapDataCache;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import markers.InitiatingState;
import markers.MapMarker;
import markers.MapOverlay;
import markers.MarkerLayer;
import markers.MarkerState;
import markers.PolylineLayer;
import app.order.OrderFacade;
import prefs.AppPreferences;
import ri.o_2;
import ri.v_2;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;

/**
 * Abstract base for map views. It holds the camera, marker, route and gesture state that the
 * subclasses share, and the refresh helpers that build markers and camera targets from the order,
 * route and crew providers.
 */
public abstract class MapView2 extends OverScrollBaseView {

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    public interface MapListener {
        void onMapLoaded();

        void onPositionSelected(MapGeoPosition position);

        void onCameraMoveStarted();

        void onCameraIdle();

        void onMapClicked();

        boolean canSelectAddress();

        void onMarkerSelected(MapMarker marker);

        void onMapLongClicked();

        void onCityChanged(CityInfo cityInfo);
    }

    /**
     * Both paddings are read from resources when the class is first initialised, so the
     * application instance must already be available by then.
     */
    public static final int LONG_MAP_PADDING_PX = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.long_map_padding);
    public static final int STANDARD_MAP_PADDING_PX = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
    protected static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    protected final int ZOOM_LEVEL_10 = 10;
    protected final int ZOOM_LEVEL_11 = 11;
    protected final int ZOOM_LEVEL_12 = 12;
    protected final int ZOOM_LEVEL_13 = 13;
    protected final int ZOOM_LEVEL_14 = 14;
    protected final int ZOOM_LEVEL_15 = 15;
    protected final int ZOOM_LEVEL_16 = 16;
    protected final int ZOOM_LEVEL_17 = 17;
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    protected rj.b_2 eventSubject = rj.b_2.s0();
    protected rj.b_2 positionRelay = rj.b_2.s0();
    private final ui.a_2 disposables = new ui.a_2();
    protected ui.a_2 animations = new ui.a_2();
    /**
     * Copy-on-write so that iterating over the animators never throws a
     * ConcurrentModificationException when an animator is added or removed during the loop.
     */
    protected List animators = new CopyOnWriteArrayList<>();
    protected boolean mapReady;
    protected boolean needsFit;
    protected boolean cameraMoved;
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected GpsSettings.MapProviderType mapType;
    protected boolean autoCenter = true;
    protected boolean cameraIdle = true;
    protected float startRotation = -1.0F;
    protected float endRotation = -1.0F;
    protected boolean rotating;
    protected long lastFrameTime;
    protected long lastUpdateTime;
    protected float zoomStep;
    protected GestureDetector gestureDetector;
    protected TouchHandler touchHandler;
    protected MotionEvent touchEvent;
    protected boolean needCheckAllPointVisible = true;
    protected boolean markersReady = true;
    protected int lastMarkerCount;
    protected int routePadding;
    protected boolean followingEnabled;
    protected LatLng lastCenter;
    protected int routeStyle;
    protected MapMode mode;
    protected MapGeoPosition currentPosition;
    protected int savedStamp;
    protected int currentStamp;
    protected boolean trackLoaded;
    protected MapGeoPosition mapInitialPosition = new MapGeoPosition();
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    protected boolean geocodingLocked = false;
    protected ui.b_2 pendingDisposable;
    protected ui.b_2 routeSubscription;
    protected int selectedCrewGroup;
    protected long lastRouteTime;
    protected ui.b_2 pinAnimation;
    protected ui.b_2 crewAnimation;
    protected ui.b_2 overlayAnimation;
    protected Runnable updateRunnable;
    protected Handler handler;
    protected Runnable delayedRunnable;
    protected MapListener listener;
    protected Handler uiHandler;
    protected PolylineLayer orderRoute;
    protected PolylineLayer crewTrack;
    protected MarkerLayer crewMarkers;
    protected MarkerLayer addressMarkers;
    protected MarkerLayer stopMarkers;
    protected MarkerLayer entranceMarkers;
    protected MarkerLayer locationMarkers;
    protected MarkerLayer routeMarkers;
    protected MarkerLayer trackMarkers;
    protected int bottomPadding;
    protected float lastZoom;
    protected boolean focusChanged;
    protected boolean active = true;
    private int currentMapPadding;
    private int pinTopMargin;
    private boolean markersEnabled = true;
    private boolean firstLoad = true;
    private boolean clearOnNextDraw = true;
    private boolean needsUpdate;
    private boolean needsRouteRefresh;
    private boolean addressSelectionActive;
    private o_2 addressObservable;
    private ui.b_2 addressSubscription;
    private Handler delayHandler;
    private Runnable pendingUpdate;
    private MarkerState selectedMarkerState;
    private MapOverlay routeOverlay;
    private MapDataCache mapDataCache;
    private UpdatedOrder updatedOrder;
    private boolean needShowGpsBtn;
    private JaldaToOrder2 createdSpecialOrder;
    private boolean stopEditedNow;
    private boolean canUpdate = true;
    private boolean touchedByUser;

    public MapView2(final Context context) {
        super(context);
    }

    /**
     * Centres the map on the special-transport order track. If the track has no usable centre, it
     * falls back to the bundle address. Otherwise the bundle address is added to the track, so
     * both the centre and the route include it. Without an order or a track nothing changes.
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
            final AddressAfterCreating address2 = bundlesHistoryItem.getAddress();
            if (address2 != null && address2.withCoordinates()) {
                final MapGeoPosition addressPosition = new MapGeoPosition(
                        address2.getLatitude(),
                        address2.getLongitude());
                final int length = array.length;
                // One extra slot for the address at the end. For example, a 3-point track becomes
                // 4 positions, with the address at index 3.
                final MapGeoPosition[] array2 = new MapGeoPosition[length + 1];
                // The copy is skipped for an empty track, which leaves the address as the only
                // position.
                if (array.length > 0) {
                    System.arraycopy(array, 0, array2, 0, array.length);
                }
                array2[length] = addressPosition;
                this.lastCenter = GeoUtils.calculateCenter(array2);
                array = array2;
            }
        }
        // While geocoding is locked, neither the marker nor the camera is touched.
        if (this.lastCenter != null && !geocodingLocked) {
            final MapGeoPosition center = new MapGeoPosition(this.lastCenter.latitude, this.lastCenter.longitude);
            showDestinationMarker(center);
            // A route is drawn only when the track has more than one distinct position. Otherwise
            // the camera just moves, and the bundle address wins over the computed centre.
            if (this.hasDistinctPositions(array)) {
                this.drawRoute(center, array);
            }
            else if (bundlesHistoryItem != null) {
                final AddressAfterCreating address3 = bundlesHistoryItem.getAddress();
                if (address3 != null && address3.withCoordinates()) {
                    this.moveCameraTo(
                            new MapGeoPosition(address3.getLatitude(), address3.getLongitude()),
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
     * Returns its argument unchanged so it can sit inside a mapping chain. Its only effect is
     * clearing the FeatureFlags cache.
     */
    private static AddressBeforeCreating resetAddressCache(final AddressBeforeCreating addressBeforeCreating) {
        FeatureFlags.getInstance().clearCache();
        return addressBeforeCreating;
    }

    /**
     * A selected history item takes precedence over the created order. When neither exists,
     * nothing is refreshed.
     */
    private void refreshCrewMarkers() {
        final OrdersHistoryItem item = AnalyticsProvider.getInstance().getSelectedHistoryItem();
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        MapMarker marker = null;
        if (item != null) {
            final Location crewLocation = AnalyticsProvider.getInstance().getCrewLocation();
            if (crewLocation != null) {
                final OrderDetails historyItemDetails = item.getHistoryItemDetails();
                // A latitude or longitude of exactly 0.0 is treated as no fix, so positions on the
                // equator or the prime meridian are skipped as well.
                if (crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0 && historyItemDetails != null) {
                    final CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setCrewGroupId(historyItemDetails.getCrewGroupId());
                    crewInfo.setLatitude(crewLocation.getLatitude());
                    crewInfo.setLongitude(crewLocation.getLongitude());
                    // The order id is narrowed to int, so ids beyond the int range keep only their
                    // low 32 bits.
                    crewInfo.setId((int)item.getOrderId());
                    if (crewInfo.withCoordinates()) {
                        marker = new MapMarker(crewInfo, this.getContext());
                    }
                }
                final List<MapMarker> list = new ArrayList<>();
                if (marker != null) {
                    list.add(marker);
                }
                // Markers and animations are replaced only when there is something to show.
                // Otherwise the current ones stay on the map.
                if (!list.isEmpty()) {
                    this.clearAnimations();
                    this.updateMarkers(list, true);
                }
            }
        }
        else if (createdOrder != null) {
            MapMarker crewMarker = null;
            final Location location = createdOrder.getSpecifiedLocation();
            // A specified location overrides the crew's own position. The marker still carries the
            // assigned crew's id and group.
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                final CrewInfo assignedCrew = createdOrder.getAssignedCrew();
                if (assignedCrew != null) {
                    final CrewInfo crewInfo2 = new CrewInfo();
                    crewInfo2.setLatitude(location.getLatitude());
                    crewInfo2.setLongitude(location.getLongitude());
                    crewInfo2.setId(assignedCrew.getId());
                    crewInfo2.setCrewGroupId(assignedCrew.getCrewGroupId());
                    if (crewInfo2.withCoordinates()) {
                        crewMarker = new MapMarker(crewInfo2, this.getContext());
                    }
                }
            }
            else {
                final CrewInfo assignedCrew2 = createdOrder.getAssignedCrew();
                if (assignedCrew2 != null && assignedCrew2.withCoordinates()) {
                    crewMarker = DirectionProvider.createCrewMarker(assignedCrew2, false, this.getContext());
                }
            }
            // The saved last location is preferred. The facade's last known location is used only
            // when the saved one is missing or zero.
            final Location lastLocation = AppPreferences.getInstance().getLastLocation();
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
                marker = this.createMarkerFromLocation(lastLocation);
            } else {
                final Location knownLocation = OrderFacade.getInstance().getLastKnownLocation();
                if (knownLocation != null && knownLocation.getLatitude() != 0.0 && knownLocation.getLongitude() != 0.0)
                    marker = this.createMarkerFromLocation(knownLocation);
            }
            final List<MapMarker> list2 = new ArrayList<>();
            if (crewMarker != null)
                list2.add(crewMarker);
            if (marker != null)
                list2.add(marker);
            if (!list2.isEmpty()) {
                this.clearAnimations();
                this.updateMarkers(list2, true);
            }
        }
    }

    /**
     * Fits the camera around the user's location, the route stops, the order addresses, the crews
     * and one suggested route. It does nothing while the view is inactive or fitting is disabled
     * or suppressed.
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
                // Crews need strictly positive coordinates. Crews with a negative latitude or
                // longitude are left out of the bounds.
                if (crewInfo != null && crewInfo.getLatitude() > 0.0 && crewInfo.getLongitude() > 0.0) {
                    list.add(new MapGeoPosition(crewInfo.getLatitude(), crewInfo.getLongitude()));
                }
            }
        }
        final List<RouteTransportSuggest> suggests = RouteManager.getInstance().getSuggests();
        if (!CollectionUtils.isEmpty(suggests)) {
            Route route = null;
            final Iterator<RouteTransportSuggest> iterator = suggests.iterator();
            Route route2;
            // prefer the first forward route
            while (true) {
                route2 = route;
                if (!iterator.hasNext()) {
                    break;
                }
                final RouteTransportSuggest next = iterator.next();
                if (next != null && next.getRoute() != null && next.isForward()) {
                    route2 = next.getRoute();
                    break;
                }
            }
            Route route3;
            // If no forward suggestion has a route, the first suggestion's route is used even when
            // it is not forward. The list is known to be non-empty here.
            if ((route3 = route2) == null) {
                route3 = route2;
                if (suggests.get(0) != null) {
                    route3 = route2;
                    if (suggests.get(0).getRoute() != null) {
                        route3 = suggests.get(0).getRoute();
                    }
                }
            }
            if (route3 != null) {
                final MapGeoPosition[] routePositions = this.filterValidPositions(route3.getCoordinates());
                if (!CollectionUtils.isEmpty(routePositions)) {
                    for (final MapGeoPosition mapGeoPosition : routePositions) {
                        if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                            list.add(new MapGeoPosition(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude()));
                        }
                    }
                }
            }
        }
        // Exactly one point only moves the camera. With no points, the empty array still goes
        // through the centre calculation, and nothing is drawn unless a centre comes back.
        final int size = list.size();
        final MapGeoPosition[] array = new MapGeoPosition[size];
        list.toArray(array);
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
     * Builds the reverse-geocoding request for the position. The mapping steps run in the order
     * written and receive both the original position and the GeoPosition built from it. Errors go
     * through createAddressErrorMapper.
     */
    private v_2 buildAddressRequest(final FeatureFlags featureFlags, final MapGeoPosition position) {
        final GeoPosition geoPosition = new GeoPosition(position);
        return featureFlags.reverseGeocode(geoPosition).r(list -> lambda$made$7(this, position, (ArrayList)list)).D(qj.a_2.b()).u(ti.a_2.a()).r(list -> lambda$made$18(position, geoPosition, (List)list)).r(datum -> lambda$made$31(this, featureFlags, geoPosition, (AddressBeforeCreating)datum)).r(datum -> lambda$made$12(this, geoPosition, (AddressBeforeCreating)datum)).r(datum -> lambda$made$21((AddressBeforeCreating)datum)).x(this.createAddressErrorMapper(position));
    }

    /**
     * Without a current order, the camera goes to the bundle's first address. With an order, the
     * crew position wins over the work address. If neither has coordinates, the camera stays where
     * it is.
     */
    private void moveToOrderLocation() {
        final JaldaToOrder currentOrder = JaldaToOrderManager.getInstance().getCurrentOrder();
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

    private void onCrewSelected(final MapMarker marker) {
        // Selections are ignored while canUpdate is false. It is cleared before the listener is
        // notified, so a selection triggered from inside the listener is also dropped.
        if (this.listener == null || !this.canUpdate) {
            return;
        }
        this.canUpdate = false;
        this.listener.onMarkerSelected(marker);
        this.scheduleUpdate();
    }

    /**
     * Rebuilds every map marker from the current order state and replaces the existing markers
     * with the result.
     */
    private void refreshMapMarkers() {
        selectedMarkerState = null;
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final LocationProvider locationProvider = LocationProvider.getInstance();
        final GpsSettings gpsSettings = GpsSettings.getInstance();
        final CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        final JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        List crews;
        // && binds tighter than ||. Crews are hidden when special-transport mode has free crews
        // not both visible and allowed, or when the crew type is missing, a partner type or a
        // delivery type.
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
        // The uncreated order is dereferenced directly, so it must be non-null here.
        final CrewInfo selectedCrew = order.getSelectedCrew();
        final boolean crewSelected = orderFacade.isCrewSelected();
        final MapListener listener = this.listener;
        Location location;
        // The user's location is used only when the listener allows address selection.
        if (listener != null && listener.canSelectAddress()) {
            location = AppPreferences.getInstance().getLastLocation();
        } else {
            location = null;
        }
        List markers;
        // Markers are appended to this list below, so both factory methods must return a list that
        // accepts additions.
        if (CrewTypeRepository.getInstance().isSimplifiedMode()) {
            markers = DirectionProvider.createSimplifiedMarkers(crews, getContext());
        } else {
            markers = DirectionProvider.createCrewMarkers(crews, addresses, !crewSelected ? null : selectedCrew,
                    TaxiCompanyRepository.getInstance().findTaxiCompany(orderFacade.getTaxiCompanyId(),
                            locationProvider.getCurrentPosition(), gpsSettings.getBaseRadius(),
                            gpsSettings.getSearchRadiusKm() * 1000),
                    getContext());
        }
        // The my-location marker is shown only while the order has no addresses.
        if (location != null && addresses.isEmpty() && orderFacade.isMyLocationMarkerEnabled()) {
            final MapMarker locationMarker = this.createMarkerFromLocation(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        // A null crew type gets no pin, and neither does a delivery type.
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
        // Entrance markers appear only at zoom 16 or more, with no route being built, outside
        // simplified mode, and when the order has no track.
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
        // The crew-type-changed flag is reset only after the new markers are applied, so any
        // earlier exit leaves it set for the next refresh.
        this.clearMarkers();
        updateMarkers(markers, crewTypeChanged);
        setLoadingState(false);
        if (crewTypeChanged) {
            CrewTypeRepository.getInstance().setCrewTypeChanged(false);
        }
    }

    /**
     * Keeps suggestions that lie within the configured radius of the position. An invalid
     * position, a null list or an empty list is returned unchanged. Otherwise a new list is
     * returned.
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
                        // Null entries are dropped. Suggestions without coordinates cannot be
                        // measured, so they are kept.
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
     * Unlike refreshMapMarkers, the entrance check here does not look at the order's track.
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
        }
        this.updateMarkers(new ArrayList<>(), true);
    }

    /**
     * Never returns null. A null input or an input with no valid entries gives an empty array.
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
}
