package com.zenrenix.taxophone.view.view.map.maps;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import city.LocationProvider;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import app.geo.FeatureFlags;
import geometry.DistanceCalculator;
import gps.GpsSettings;
import app.favorite.model.AnimationSession;
import app.favorite.model.CrewSortOrder;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import orders.OrderManager2;
import prefs.AppPreferences;
import rating.AppRatingManager;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;

public abstract class MapView2 extends OverScrollBaseView {
    protected LatLng lastCenter;
    protected MapMode mode;

    private boolean mapReady, blocked;
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so animators can be added or removed while a
     * loop over the list runs without a ConcurrentModificationException.
     */
    protected List animators = new CopyOnWriteArrayList<>();
    private boolean canUpdate = true;
    protected int selectedCrewGroup;
    private Handler handler;
    protected boolean active = true;
    private Runnable pendingUpdate;
    protected boolean geocodingLocked = false;
    protected boolean canGeocodeFromCurrentPosition2;
    private CrewSortOrder crewSortOrder;
    protected MarkersDisplayingType activeState;
    protected boolean addressSelectionActive;
    private RoutePointFocus addressRole;

    public enum MapMode {
        CREATE_ORDER, FAVORITE_ADDRESS, UPDATE_ORDER
    }

    /**
     * Index 0 marks the departure, 1 the destination and 2 each intermediate stop. Each early
     * return gives an empty list, so a hidden route also hides every address marker and takes the
     * addresses out of the camera fit.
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
        OrderManager2 sharedManager = OrderManager2.getInstance();

        AddressBeforeCreating departure = sharedManager.getDepartureAddress();
        if (departure != null && departure.withCoordinates())
            addresses.add(new AddressWithIndex(departure, 0));

        List<AddressBeforeCreating> destinations = null;

        if (!RouteManager.getInstance().hidesIntermediateAddresses())
            destinations = sharedManager.getUncreatedOrder().getAddresses();

        // Intermediate stops exist only when there are more than two addresses. The first and last
        // entries are skipped here because the departure and destination are added separately.
        // These stops are checked for null but not for coordinates.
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
     * With a non-null session, true only in the listed display states.
     */
    private boolean isCrewMarkerVisible(AnimationSession session) {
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
     * The first address of the order bundle is used as the work address. Returns null when there
     * is no bundle or it has no addresses.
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
     * The sort order defaults to NEAREST on first use. Any order not listed here gives null.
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
     * This has a side effect: it selects the crew group of the created order in the repository
     * before reading the selected type back. An id of zero or less leaves the current selection as
     * it is.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupId = getCrewGroupFromOrder();
        if (crewGroupId > 0) {
            CrewTypeRepository.getInstance().selectCrewType(crewGroupId);
        }
        return CrewTypeRepository.getInstance().getSelectedCrewType();
    }

    /**
     * The created order takes priority over the selected crew type. Returns 0 when neither exists.
     */
    private int getCrewGroupFromOrder() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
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
     * Returns a copy of the list with midpoints added wherever two neighbouring points are more
     * than twice the given distance apart. It calls itself until no gap is left over that limit.
     * With distance 100 and a gap of 450, the first pass leaves two gaps of about 225 and the
     * second leaves four of about 112. Returns null for a null or empty list or a distance of zero
     * or less.
     */
    private List<MapGeoPosition> insertMidpoints(List<MapGeoPosition> inputAddresses, int distance) {
        if (inputAddresses == null || inputAddresses.isEmpty() || distance <= 0) {
            return null;
        }

        int size = inputAddresses.size();

        // The 1.25 factor only sets the starting capacity, and the list grows past it as needed.
        List<MapGeoPosition> addresses = new ArrayList<>((int) (size * 1.25));

        boolean pointsAdded = false;
        MapGeoPosition firstAddress;
        MapGeoPosition secondAddress;
        for (int i = 0; i < size; ) {
            firstAddress = inputAddresses.get(i);
            addresses.add(firstAddress);

            // This is the only place i is advanced. The last element is added without a partner. A
            // null point, or one without coordinates, is kept but gets no midpoint on either side.
            if (++i < size) {
                secondAddress = inputAddresses.get(i);
                if (firstAddress != null && firstAddress.withCoordinates()
                        && secondAddress != null && secondAddress.withCoordinates()) {
                    LatLng latLng1 = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());
                    LatLng latLng2 = new LatLng(secondAddress.getLatitude(), secondAddress.getLongitude());

                    // The distance is cut to a whole number before dividing, so the test is
                    // strict: with distance 100, a gap of 200.9 counts as 200, gives exactly 2.0
                    // and gets no midpoint, while a gap of 201 does.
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
     * Drops null entries. If every entry is null, the original array is returned with its nulls,
     * so callers can still see nulls. A null or empty array is returned as it is.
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
     * True as soon as one position differs from the one before it. Null or single-entry arrays
     * give false. Leading nulls are skipped because a null is never used as the reference.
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
     * Markers are collected in a fixed order: work address, special-transport crews, then debug
     * crews. updateMarkers is skipped when the list is empty, so the markers already shown stay on
     * the map.
     */
    private void collectCrewMarkers() {
        List<AnimationSession> markers = new ArrayList<>();

        //Work address
        AddressAfterCreating workAddress = getWorkAddress();
        if (workAddress != null) {
            AnimationSession crewMarker = new AnimationSession(workAddress, true, getContext());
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

                    AnimationSession crewMarker = DirectionProvider.createCrewMarker(crewInfo, getContext());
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
                List<AnimationSession> crewMarkers = DirectionProvider.createCrewMarkers(debugCrews, getContext());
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
        if (!active)
            return;

        if (!FeatureFlags.getInstance().isAutoZoomEnabled())
            return;

        if (FeatureFlags.getInstance().isAutoZoomSuppressed())
            return;

        List<MapGeoPosition> positions = null;
        Route r = RouteManager.getInstance().getRoute();
        // Route points, stops, the user's location and the order addresses are collected only when
        // a route exists. Without a route, only the departure is used, and then the shown crews
        // are added.
        if (r != null) {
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
            // A zero latitude or longitude is treated as no fix.
            if (myLocation != null && myLocation.getLatitude() != 0 && myLocation.getLongitude() != 0) {
                positions.add(new MapGeoPosition(myLocation.getLatitude(), myLocation.getLongitude()));
            }
            List<AddressWithIndex> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                for (int i = 0; i < size; ++i) {
                    AddressWithIndex address = addresses.get(i);
                    if (address != null && address.address != null) {
                        positions.add(new MapGeoPosition(address.address.getLatitude(), address.address.getLongitude()));
                    }
                }
            }
        }

        if (positions == null) {
            positions = new ArrayList<>();
        }

        if (positions.isEmpty()) {
            AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
            if (departureAddress != null && departureAddress.withCoordinates()) {
                positions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
            }
        }

        List<CrewInfo> crews = CrewRepository.getInstance().getShownCrews();
        if (!CollectionUtils.isNullOrEmpty(crews)) {
            for (CrewInfo c : crews) {
                // Only crews with both coordinates above zero are added. This also leaves out any
                // crew with a negative latitude or longitude.
                if (c != null && c.getLatitude() > 0 && c.getLongitude() > 0) {
                    positions.add(new MapGeoPosition(c.getLatitude(), c.getLongitude()));
                }
            }
        }

        int size = positions.size();

        MapGeoPosition[] latLngs = new MapGeoPosition[size];
        positions.toArray(latLngs);

        // A single point moves the camera straight to it. Any other count, including zero, goes
        // through the centre calculation.
        if (size == 1) {
            moveCameraTo(latLngs[0], true);
        } else {
            latLngs = filterValidPositions(latLngs);
            LatLng center = GeoUtils.getCenter(latLngs);
            // lastCenter is overwritten even when no centre could be found. Drawing is skipped
            // while geocoding is locked.
            lastCenter = center;
            if (center != null && !geocodingLocked) {
                MapGeoPosition mapCenter = new MapGeoPosition(center.latitude, center.longitude);
                showDestinationMarker(mapCenter);
                drawRoute(mapCenter, latLngs);
            }
        }
    }

    /**
     * A zero in either coordinate means no centre has been set.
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

    /**
     * Returns the created order's departure only when a GPS position is known and differs from
     * that departure in at least one coordinate.
     */
    private MapGeoPosition getOrderDeparture() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
     * Picks the first usable start point in this order: departure location, last known location,
     * created-order departure, city centre, then GPS. When city info exists, the final GPS branch
     * is never reached; a city without a centre goes to the GPS position directly. Each move is
     * posted to a Handler on the calling thread's Looper, so it runs after the current message is
     * done.
     */
    private void scheduleInitialCenter() {
        if (!blocked) {
            Location departureLocation = OrderManager2.getInstance().getDepartureLocation();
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
     * An order counts as not started when it does not exist, has no state, or is waiting for
     * confirmation or was refused by the driver.
     */
    private boolean isOrderNotStarted() {
        boolean result = false;
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null || order.getState() == null
                || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused")) {
            result = true;
        }
        return result;
    }

    /**
     * Strict comparison, so equal distances give false.
     */
    private boolean isCloserToAddress(Address address, MapGeoPosition departure, MapGeoPosition trackDeparture) {
        return GeoUtils.distance(address.getLatitude(), address.getLongitude(), departure.getLatitude(), departure.getLongitude())
                < GeoUtils.distance(address.getLatitude(), address.getLongitude(), trackDeparture.getLatitude(), trackDeparture.getLongitude());
    }

    /**
     * The camera target is picked in this order: cached departure, pending arrival, cached
     * arrival, then last location. The first two are cleared after use so each jump happens only
     * once.
     */
    private void updateFromOrderAddresses() {
        if (!active)
            return;

        if (!FeatureFlags.getInstance().isAutoZoomEnabled())
            return;

        if (FeatureFlags.getInstance().isAutoZoomSuppressed())
            return;

        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        AddressAfterCreating departureAddress = null;

        if (order != null) {
            departureAddress = order.getDepartureAddress();
        }

        AddressBeforeCreating cachedDeparture = OrderManager2.getInstance().getCachedDeparture();
        AddressBeforeCreating cachedArrival = null;

        // Despite its name, cachedArrival holds the departure address when the focus is on the
        // departure.
        if (addressRole != null && addressRole.equals(RoutePointFocus.ARRIVAL)) {
            int selectedAddressGroup = OrderManager2.getInstance().getSelectedAddressIndex();
            if (mode == MapMode.FAVORITE_ADDRESS) {
                cachedArrival = SavedAddressesProvider.G().C();
            } else
                cachedArrival = uncreatedOrder.getDestinationAddressAtIndex(selectedAddressGroup);
        } else if (addressRole != null && addressRole.equals(RoutePointFocus.DEPARTURE)) {
            if (mode == MapMode.FAVORITE_ADDRESS) {
                cachedArrival = SavedAddressesProvider.G().C();
            } else
                cachedArrival = OrderManager2.getInstance().getDepartureAddress();
        }

        AddressBeforeCreating pendingArrival = null;
        if (AppRatingManager.getInstance().isPendingArrivalEnabled()) {
            pendingArrival = OrderManager2.getInstance().getPendingArrival();
        }

        if (cachedDeparture != null && cachedDeparture.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(cachedDeparture), true);

            OrderManager2.getInstance().setCachedDeparture(null);
        } else if (pendingArrival != null && pendingArrival.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(pendingArrival), true);

            OrderManager2.getInstance().setPendingArrival(null);
        } else if (cachedArrival != null && cachedArrival.withCoordinates()) {
            // The flag is cleared before the camera moves, so a cached arrival moves the camera
            // once per request.
            if (OrderManager2.getInstance().isCameraUpdateRequired()) {
                OrderManager2.getInstance().setCameraUpdateRequired(false);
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
            setCanGeocodeFromCurrentPosition(true);
            moveCameraTo(geoPosition, true);
        }
    }

    /**
     * canUpdate is reset even when nothing was pending. The handler is dropped together with the
     * callback, so a later update has to supply a new one.
     */
    private void cancelPendingUpdate() {
        if (pendingUpdate != null && handler != null) {
            handler.removeCallbacks(pendingUpdate);
            handler = null;
            pendingUpdate = null;
        }
        canUpdate = true;
    }
}
