package com.zenrenix.taxophone.view.view.map.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.CrewTypeRepository;
import order.OrderManager2;
import app.melmeza.JaldaToOrderManager;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import app.favorite.model.CrewSortOrder;
import mapmodel.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;

import crews.CrewRepository;

import debug.DebugSettings;

import geocoding.GeocodeOptions;

import routes.RouteManager;

import ui.SubscriptionBag;
import ui.SubscriptionHandle;

import settings.AppPreferences;

import geometry.DistanceCalculator;

import location.LocationCalculator;

import gps.GpsSettings;

import logging.ErrorLogger;

/**
 * Base map view that builds marker lists from the order, crew and route state and hands them to
 * the subclass to draw.
 */
public abstract class MapView2 extends BaseCustomView {

    public interface MapListener {
        void onLoadFinished();

        void onMapPositionChanged(MapGeoPosition position);

        void onAddressResolved();

        void onLocationRequested();

        void onCameraMoved();

        boolean canSelectAddress();

        void onMarkerSelected(MapMarker info);

        void onCameraIdle();

        void onCityChanged(CityInfo city);
    }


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

    protected SubscriptionHandle mapOverlay;

    private RoutePointFocus routePointFocus;

    private boolean needsRouteRefresh;

    protected int bottomPadding;
    protected boolean followingEnabled;
    protected MapRouteDescriptor crewTrack;
    protected long lastUserActionTime;
    protected boolean addressSelectionActive;
    protected boolean canGeocodeFromCurrentPosition2;

    /**
     * Центр карты, вычисленный при последнем автоматическом позиционировании камеры по маршруту.
     */
    protected LatLng lastCenter;

    protected MapListener listener;

    private boolean mapReady;

    protected int routeStyle;

    /** Запрещает автоматическое перемещение камеры. */
    private boolean cameraPositionLocked;

    protected MapMode mode;

    private CrewSortOrder crewSortOrder;

    protected boolean canGeocodeFromMapPosition;
    protected boolean autoCenter = true;
    protected boolean cameraMoved = false;

    private final SubscriptionBag disposables = new SubscriptionBag();

    private boolean clearOnNextDraw = true;

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
    }

    private void showMainScreenMarkers() {
        routePointFocus = null;
        // Markers are drawn in this order: addresses, nearby crews, own location, debug points,
        // route stops, then the route line. They are applied in one update.
        List nearbyCrews = CrewRepository.getInstance().getNearbyCrews();
        List<AddressWithIndex> addresses = getAddresses();
        boolean resetRequired = CrewTypeRepository.getInstance().isMapResetRequired();
        CrewInfo selectedCrew = OrderManager2.getInstance().getOrderParams().getSelectedCrew();
        boolean crewSelected = OrderManager2.getInstance().isCrewSelected();
        Location lastCoordinates = AppPreferences.getInstance().getLastLocation();
        // The selected crew is passed only when a crew is actually selected.
        List markers = DirectionProvider.createAddressMarkers(null, addresses, !crewSelected ? null : selectedCrew,
                GpsSettings.getInstance().getMarkerOptions(true), getContext());
        ArrayList crewMarkers = DirectionProvider.createNearbyCrewMarkers(nearbyCrews, getContext());
        if (!CollectionUtils.isEmpty(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        // A zero latitude or zero longitude is treated as no fix, so such a location gets no
        // marker.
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
            // Only valid positions make up the route line. If none remain, no line is drawn.
            MapGeoPosition[] routePositions = filterValidPositions(route.getCoordinates());
            if (!CollectionUtils.isArrayEmpty(routePositions)) {
                MapMarker routeMarker = DirectionProvider.createRouteMarker(routePositions, route.getColor(), -109);
                // The marker is tagged with the route id. If it is not a MapRouteDescriptor, the
                // error is logged and the marker is still added, without the id.
                try {
                    ((MapRouteDescriptor) routeMarker).setRouteId(route.getId());
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().log(e);
                }
                markers.add(routeMarker);
            }
        }
        // A pending route refresh is used only outside route selection mode. It turns this draw
        // into a full reset, and the flag is cleared so the reset happens once.
        if (!RouteManager.getInstance().isRouteSelectionMode() && needsRouteRefresh) {
            needsRouteRefresh = false;
            resetRequired = true;
        }
        clearAnimations();
        updateMarkers(markers, resetRequired);
        setLoadingState(true);
        // The repository's reset request is cleared only after the markers have been updated with
        // the reset, so one request causes exactly one reset.
        if (resetRequired) {
            CrewTypeRepository.getInstance().setMapResetRequired(false);
        }
    }

    /**
     * showFullProgress is true when called after main screen markers are updated.
     */
    protected abstract void setLoadingState(boolean showFullProgress);

    private void redrawOrderMarkers() {
        clearOnNextDraw = true;

        OrderManager2 orderManager = OrderManager2.getInstance();
        CreatedOrder orderServer = orderManager.getCreatedOrder();
        AddressAfterCreating departureAddress = orderServer != null ? orderServer.getDepartureAddress() : null;
        // A prior order that already has an assigned crew hides free crews, as does any order with
        // a crew assigned.
        boolean isPriorOrder = orderServer != null && orderServer.isPrior() && orderServer.getAssignedCrew() != null;
        List<CrewInfo> freeCrews = null;
        if (!CrewRepository.getInstance().isCrewsHidden() && !isPriorOrder
                && (orderServer == null || !orderServer.isCrewAssigned())) {
            freeCrews = getAvailableCrews();
        }
        ArrayList<MapMarker> markers = new ArrayList<>();

        // The map is reset with no markers first, then filled with the new list below.
        updateMarkers(null, true);
        MapMarker sourceAddressMarker;
        // The departure address from the server order takes precedence over the local source
        // address.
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
        // The selected crew is shown even when it is not among the free crews. If the free list is
        // empty, it is the only crew shown.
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

            // The selected crew is highlighted only before the order starts.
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


        // The route line and destination marker are drawn only while the selected crew has no
        // coordinates.
        if (selectedCrewInfo != null && !selectedCrewInfo.withCoordinates()) {
            if (OrderManager2.getInstance().canDrawRoute() && OrderManager2.getInstance().hasDestinations()) {
                // Route points from the server take precedence. The local destination points are
                // used when the server gives none or an empty array.
                MapGeoPosition[] destinationPoints = OrderManager2.getInstance().getServerRoutePoints();

                if (destinationPoints == null || destinationPoints.length == 0) {
                    destinationPoints = OrderManager2.getInstance().getDestinationPoints();
                }

                CrewType currentType = CrewTypeRepository.getInstance().getSelectedCrewType();
                // No route line is drawn for a delivery crew type, and a single destination point
                // gives no line.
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

        // The flag passed with the assigned crew is true only in the "waiting_confirm" state.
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


        // This is the second update in this method, again with reset, followed by cancelling route
        // updates.
        updateMarkers(markers, true);
        cancelRouteUpdates();
    }

    public void onPause() {
        setMyLocationEnabled(true);
        if (disposables != null) {
            // Subscriptions are cleared so their results do not reach the map while it is paused.
            disposables.clear();
        }

        cancelPinAnimation();
    }

    private void showJaldaTo() {
        JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 jaldaToOrder2 =
                jaldaToOrderManager.getCurrentOrder();
        JaldaToOrderParams jaldaToOrderParams = jaldaToOrderManager.getDraftOrder();

        // Without a current special transport order, nothing is shown or moved.
        if (jaldaToOrder2 == null) {
            return;
        }

        AddressAfterCreating savedAddress = jaldaToOrder2.getDepartureAddress();
        // If the order has no departure address, the draft's departure address is wrapped instead.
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

        // Coordinates are filled into a new instance built from the saved address, not into the
        // instance held by the order.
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
                // The crew-to-source route needs at least two points and a departure address.
                if ((waypointsForSourceCrew != null) && (waypointsForSourceCrew.length > 1) && (savedAddress != null)) {
                    MapGeoPosition[] filteredPositions = filterValidPositions(waypointsForSourceCrew);

                    LatLng sourceLatLng = new LatLng(savedAddress.getLatitude(), savedAddress.getLongitude());
                    LatLng sourceCrewLatLng = new LatLng(jaldaToOrder2.getSourceCrewPosition().getLatitude(),
                                                         jaldaToOrder2.getSourceCrewPosition().getLongitude());
                    // The distance from the departure address to the crew sets the size of a cross
                    // around the departure address: four points at that distance, at bearings 0,
                    // 180, 90 and 270. If the crew is d away, points d north, d south, d east and
                    // d west are added. The extent then stays symmetric around the departure
                    // address whichever side the crew is on.
                    double distance = DistanceCalculator.distanceBetween(sourceLatLng , sourceCrewLatLng);

                    LatLng upLatLng = DistanceCalculator.offset(sourceLatLng , distance, 0.0);
                    LatLng downLatLng = DistanceCalculator.offset(sourceLatLng , distance, 180.0);
                    LatLng rightLatLng = DistanceCalculator.offset(sourceLatLng , distance, 90.0);
                    LatLng leftLatLng = DistanceCalculator.offset(sourceLatLng , distance, 270.0);

                    // The four cross points are appended after the filtered route so the centre is
                    // computed over both the route and the cross.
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
                        // Overlays and pending route updates are dropped before the deferred
                        // combined draw is posted, so nothing stale is drawn over the new route.
                        hideMapOverlays();
                        cancelRouteUpdates();
                        clearRouteOverlays();

                        // The draw is posted to the Handler of the calling thread's looper and
                        // runs after this method returns. The lambda captures the centre and the
                        // array built here, not the lastCenter field.
                        new Handler().post(() -> drawCombinedRouteDeferred(lastCenterPosition, waypointsArray));
                    }
                }
            } else if (savedAddress != null && savedAddress.withCoordinates()) {
                MapGeoPosition position = new MapGeoPosition(savedAddress);
                animateCameraTo(position, true);
            }
            // иначе центрируем карту по маршруту спец. заказа
        } else {
            MapGeoPosition[] filteredPositions = filterValidPositions(waypoints);
            lastCenter = GeoUtils.getCenter(filteredPositions);

            if (lastCenter != null) {
                MapGeoPosition lastCenterPosition = new MapGeoPosition(lastCenter.latitude, lastCenter.longitude);

                showDestinationMarker(lastCenterPosition);

                // The posted draw runs after this method returns, so hideMapOverlays below still
                // takes effect before the route is drawn.
                new Handler().post(() -> drawRouteDeferred(lastCenterPosition, filteredPositions));
                hideMapOverlays();
            }
        }
    }

    private static AddressBeforeCreating createAddressFromSuggestions(MapGeoPosition mapPosition, GeoPosition geoPosition,
            List suggestions) {
        // Only the first suggestion is used. If it lacks coordinates, the map position is written
        // into that suggestion object in the list.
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
        // An empty list, or a null first element, gives an address built from the map position
        // alone. The suggestions and geoPosition must be non-null.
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

    private void showCurrentLocations() {
        List<MapMarker> markerList = new ArrayList<MapMarker>();
        // The order's location takes precedence over the last saved location.
        Location locationReceivedFromOrder = OrderManager2.getInstance().getOrderLocation();
        if ((locationReceivedFromOrder != null)
            && (locationReceivedFromOrder.getLatitude() != 0)
            && (locationReceivedFromOrder.getLongitude() != 0)) {
            MapMarker markerReceivedFromOrder = createMarkerFromLocation(locationReceivedFromOrder);
            if (markerReceivedFromOrder != null) {
                markerList.add(markerReceivedFromOrder);
            }
        }
        Location lastCoordinates = AppPreferences.getInstance().getLastLocation();
        // The last saved location is a fallback only when the order has no location at all. If the
        // order location exists but has a zero coordinate, neither marker is shown.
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

    private void focusJaldaToCrew() {
        JaldaToOrder2 jaldaToOrder2 = JaldaToOrderManager.getInstance().getCurrentOrder();
        CrewInfo crew;
        // A hidden crew is treated as no crew.
        if (jaldaToOrder2 != null && !JaldaToOrderManager.getInstance().isCrewHidden()) {
            crew = jaldaToOrder2.getCrew();
        } else {
            crew = null;
        }
        AddressAfterCreating departureAddress;
        // Once the client is inside, the departure address is ignored and only the crew is
        // considered.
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
            if (!CollectionUtils.isEmpty(null)) {
                throw null;
            }
            MapGeoPosition[] positions = new MapGeoPosition[extraPositions.size() + 2];
            double addressLatitude = departureAddress.getLatitude();
            double crewLatitude = crew.getLatitude();
            int i = 0;
            // The point with the lower latitude always goes first: the crew if it is south of the
            // address, otherwise the address. Indexes from 2 onward are for extra positions. Here
            // the list is empty, so the array has exactly two entries.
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
            // The route and centre are applied only if the camera is not locked and the user has
            // not moved it.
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

    private AddressBeforeCreating refineGeocodedAddress(GeocodeOptions options, GeoPosition position,
            AddressBeforeCreating address) {
        // The refined flag is set on both paths, so it always reflects the latest geocode.
        if (options.shouldRefineAddress()) {
            AddressBeforeCreating refinedAddress = findRefinedAddress(address, position);
            if (refinedAddress != null) {
                OrderManager2.getInstance().setAddressRefined(true);
                return refinedAddress;
            }
        }
        OrderManager2.getInstance().setAddressRefined(false);
        return address;
    }

    private void moveCameraToJaldaToCrew() {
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
        // The crew position takes precedence and respects the lock and user camera moves. The
        // departure address fallback moves the camera regardless. lastCenter is cleared because no
        // route-based centre applies.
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

    private AddressBeforeCreating applyGeocodedAddress(GeoPosition position, AddressBeforeCreating address) {
        // An address from the map is snapped to the geocoded position only while the order has no
        // source address. getObtainedFrom must not be null.
        if (address.getObtainedFrom().equals("map") && !OrderManager2.getInstance().hasSourceAddress()) {
            address.setLatitude(position.getLatitude());
            address.setLongitude(position.getLongitude());
        }
        // In UPDATE_ORDER mode both geocoding flags stay as they were, so later map moves can
        // still geocode.
        if (mode != MapMode.UPDATE_ORDER) {
            setCanGeocodeFromCurrentPosition(false);
            setCanGeocodeFromMapPosition(false);
        }
        // The listener is read once, so a change during the call cannot make it null between the
        // check and the call.
        MapListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onAddressResolved();
        }
        return address;
    }

    protected void openMainScreenCrews() {
        if (listener != null) {
            MarkersDisplayingType displayingType = MarkersDisplayingType.MAIN_SCREEN_CREWS;
        }
    }

    public void markUserInteraction() {
        lastUserActionTime = System.currentTimeMillis();
    }

    /**
     * A crew track, when it has positions, takes precedence over the given route.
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
     * The rotation is stored on the marker even when no bitmap is returned.
     */
    protected Bitmap createCrewMarkerBitmap(int crewId, float rotation, MapMarker mapMarker) {
        if (mapMarker != null) {
            mapMarker.setRotation(rotation);

            boolean isChoiceTaxiCall = RouteManager.getInstance().isChoiceTaxiMode()
                    || RouteManager.getInstance().isRouteSelectionMode();
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(mapMarker.getCrewTypeId());



            // Outside choice and route selection modes, a non-bus crew gets the rotated static
            // image.
            if (!isChoiceTaxiCall && (crewType == null || !crewType.isBusType())) {
                return BitmapUtils.createRotatedBitmap(CrewType.getMarkerImage(mapMarker.getMarkerType(crewId)), rotation, true);
            }

            List<CrewInfo> crewsFromServer = CrewRepository.getInstance().getCrews();
            if ((crewsFromServer != null) && (!crewsFromServer.isEmpty())) {
                for (CrewInfo crew : crewsFromServer) {
                    if (crew == null) {
                        continue;
                    }
                    // Otherwise the bitmap is built from the matching non-busy crew in the server
                    // list. getCrewId must not be null. The crew type is passed only outside
                    // choice mode, and null is returned when no crew matches.
                    if ((crew.getId() == mapMarker.getCrewId().intValue()) && !crew.isBusy()) {
                        return DirectionProvider.createCrewBitmap(crew, isChoiceTaxiCall ? null : crewType, rotation, getContext());
                    }
                }
            }
        }

        return null;
    }


    /**
     * Returns the route to the release point followed by the route to the source address. With 3
     * and 5 points the result has 8, and the source route takes indexes 3 to 7. If either part is
     * null or empty, only the source route is returned, which may be null.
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

}
