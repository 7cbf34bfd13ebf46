package com.zenrenix.taxophone.view.view.map.maps;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.DistanceUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import app.favorite.inject.AddressCreatedCallback;
import features.FeatureFlags;
import location.AppPreferences;
import logging.ErrorLogger;
import app.favorite.model.CrewSortOrder;
import mapmodels.InitiatingStage;
import mapmodels.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import maps.GpsSettings;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import orders.OrderManager2;
import routes.RouteManager;
import storage.PreferencesStore;

public abstract class MapView2 extends OverScrollBaseView {
    protected boolean autoCenter = true;

    /**
     * This is compared with each geocoded address's start time, so only the result of the latest
     * request is applied.
     */
    protected long lastUserActionTime;

    protected MapMode mode;
    private AddressCreatedCallback favoriteEditListener;
    private RoutePointFocus addressRole;
    private CrewSortOrder crewSortOrder;

    private UpdatedOrder updatedOrder;
    private JaldaToOrder2 createdSpecialOrder;

    /**
     * When false, the next applied address skips updateViewForState once.
     */
    private boolean cameraMoved = true;

    protected int routeStyle;
    protected int selectedCrewGroup;

    private boolean needsRouteRefresh;
    /**
     * This is where the camera goes on the first initialisation pass.
     */
    protected MapGeoPosition mapInitialPosition = new MapGeoPosition();

    protected MapListener listener;
    protected rj.b_2 eventSubject = rj.b_2.s0();

    protected MarkersDisplayingType activeState;
    /**
     * Moves to AFTER_FIRST_INITIATING once, in updateViewForState, except with Yandex.
     */
    protected InitiatingStage initiatingState = InitiatingStage.FIRST_INITIATING;

    private boolean canUpdate = true;
    protected ui.b_2 routeSubscription;
    private boolean mapReady;
    private ri.o_2 addressSource;
    protected boolean mapLoaded;
    protected boolean cameraMoving;

    /**
     * The current position is used when it is requested, when current-position mode is on, when
     * there is no uncreated order, when no role is set, or when the role is NONE. DEPARTURE and
     * DEPARTURE_ENTRANCE_IN_FOCUS return null if the departure has no coordinates, so callers must
     * handle null.
     */
    private LatLng getFocusLatLng(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (FeatureFlags.getInstance().isCurrentPositionMode()) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressRole != null) {
            UncreatedOrder currentOrder = OrderManager2.getInstance().getUncreatedOrder();
            switch (addressRole) {
                case ARRIVAL: {
                    // The selected crew group is used as the destination index. The current
                    // position is used when that slot is empty.
                    AddressBeforeCreating destinationAddress = currentOrder.getDestinationAddressAtIndex(
                            OrderManager2.getInstance().getSelectedCrewGroup());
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

    private void redrawRouteFirst(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void redrawRouteSecond(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void redrawRouteThird(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    private void redrawRouteFourth(MapGeoPosition from, MapGeoPosition[] to) {
        drawRoute(from, to);
    }

    /**
     * The markers are rebuilt from scratch on every call: addresses, saved addresses, last known
     * location, debug points, route stops and one transport route.
     */
    private void refreshMapContent() {
        crewSortOrder = null;
        var savedAddresses = PreferencesStore.getInstance().getSavedAddresses();
        List<AddressWithIndex> addresses = getAddresses();
        boolean crewTypeSelected = CrewTypeRepository.getInstance().isCrewTypeSelected();
        var selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean showInCenter = OrderManager2.getInstance().isCrewSelected();
        var lastLocation = AppPreferences.getInstance().getLastLocation();

        // The selected crew is passed only when a crew is selected. Otherwise null is passed.
        List<MapMarker> mapMarkers = DirectionProvider.buildAddressMarkers(null, addresses, !showInCenter ? null : selectedCrew,
                GpsSettings.getInstance().getPinIcon(true), getContext());

        List<MapMarker> savedAddressesMarkers = DirectionProvider.buildSavedMarkers(savedAddresses, getContext());
        if (!CollectionUtils.isEmpty(savedAddressesMarkers)) {
            mapMarkers.addAll(savedAddressesMarkers);
        }

        // A zero latitude or longitude is treated as an unset location and gets no marker.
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

            // The first forward suggestion that has a route is preferred. Otherwise the first
            // suggestion's route is used.
            for (RouteTransportSuggest routesSuggest : routesSuggests) {
                if (routesSuggest != null && routesSuggest.getRoute() != null && routesSuggest.isForward()) {
                    route = routesSuggest.getRoute();
                    break;
                }
            }

            if (route == null && routesSuggests.get(0) != null && routesSuggests.get(0).getRoute() != null) {
                route = routesSuggests.get(0).getRoute();
            }

            if (route != null) {
                var positions = filterValidPositions(route.getCoordinates());

                if (!CollectionUtils.isEmpty(positions)) {
                    MapMarker marker = DirectionProvider.buildRouteMarker(positions, route.getColor(), -109);
                    // If the marker is not a MapRouteDescriptor, the error is logged and the
                    // marker is still added without a route id.
                    try {
                        ((MapRouteDescriptor)marker).setRouteId(route.getId());
                    } catch (ClassCastException ex) {
                        ErrorLogger.getInstance().log(ex);
                    }

                    mapMarkers.add(marker);
                }
            }
        }

        boolean isAnimationState = crewTypeSelected;
        // Nothing in this class clears needsRouteRefresh, so a selected route forces the animated
        // update only on the first refresh.
        if (RouteManager.getInstance().hasSelectedRoute() && !needsRouteRefresh) {
            needsRouteRefresh = true;
            isAnimationState = true;
        }

        // Running animations are cleared before the new marker set is applied.
        clearAnimations();
        updateMarkers(mapMarkers, isAnimationState);
        setLoadingState(true);

        // The crew-type-selected flag is consumed here so later refreshes do not animate again.
        if (isAnimationState) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Returns null when there is no order, when either input lacks coordinates, when there are no
     * entrance points, when the radius is 0 or less, or when no entrance lies within the radius.
     * When the radius is positive, the active flags are updated even if no entrance matched, and
     * then all of them become inactive.
     */
    private AddressBeforeCreating findNearestEntranceAddress(AddressBeforeCreating address, GeoPosition position) {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        AddressBeforeCreating entranceAddress = null;
        if (order != null && address != null && address.withCoordinates() && position != null
                && position.withCoordinates()) {
            List<EntrancePoint> entrancePoints = order.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                int entranceRadius = FeatureFlags.getInstance().getEntranceSnapRadius();
                if (entranceRadius > 0) {
                    // minDistance starts at 1000.0, so an entrance is only taken if it is closer
                    // than both this value and entranceRadius. A radius above 1000 therefore has
                    // no extra effect. On ties, the first entrance in the list wins.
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

    private void onAddressSelected(AddressBeforeCreating addressBeforeCreating) {
        var featureFlagsInstance = FeatureFlags.getInstance();

        // While geocoding is suspended, the result is dropped without resetting the loading flag
        // or notifying the listener.
        if (featureFlagsInstance.isGeocodingSuspended()) {
            return;
        }

        //Результат устаревшего запроса геокодирования не применяем
        if (lastUserActionTime != addressBeforeCreating.getGeocodeStartTime()) {
            OrderManager2.getInstance().setCachedDestinationAddress(null);
            featureFlagsInstance.setSearchLoading(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }

        if (mode == MapMode.FAVORITE_ADDRESS) {
            addressBeforeCreating.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().saveAddress(addressBeforeCreating);

            if (favoriteEditListener != null) {
                favoriteEditListener.onAddressCreated(addressBeforeCreating);
            }
        } else if (mode == MapMode.UPDATE_ORDER) {
            // updatedOrder takes priority. createdSpecialOrder is used only when no updated order
            // is set.
            if (updatedOrder != null) {
                if (addressRole.equals(RoutePointFocus.ARRIVAL)) {
                    int selectedCrewIndex = updatedOrder.getSelectedArrivalIndex();
                    // An index of -1 means no arrival is selected, and the address is then dropped
                    // in this mode.
                    if (selectedCrewIndex != -1) {
                        updatedOrder.setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                    }
                } else if (addressRole.equals(RoutePointFocus.DEPARTURE)) {
                    updatedOrder.setDepartureAddress(addressBeforeCreating);
                }
            } else {
                if (createdSpecialOrder != null) {
                    if (addressRole.equals(RoutePointFocus.ARRIVAL)) {
                        int selectedCrewIndex = createdSpecialOrder.getSelectedArrivalIndex();
                        if (selectedCrewIndex != -1) {
                            createdSpecialOrder.setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                        }
                    } else if (addressRole.equals(RoutePointFocus.DEPARTURE)) {
                        createdSpecialOrder.setDepartureAddress(addressBeforeCreating);
                    }
                }
            }
        } else {
            OrderManager2.getInstance().setCachedDestinationAddress(null);
            if (addressRole.equals(RoutePointFocus.ARRIVAL)) {
                int selectedCrewIndex = OrderManager2.getInstance().getSelectedCrewGroup();
                // Unlike update mode, -1 here falls back to the single destination address instead
                // of dropping it.
                if (selectedCrewIndex != -1) {
                    OrderManager2.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(addressBeforeCreating, selectedCrewIndex);
                } else {
                    OrderManager2.getInstance().getUncreatedOrder().setDestinationAddress(addressBeforeCreating);
                }
            } else if (addressRole.equals(RoutePointFocus.DEPARTURE) || addressRole.equals(RoutePointFocus.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager2.getInstance().setCachedDepartureAddress(addressBeforeCreating);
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

        // When cameraMoved is false, one view update is skipped and the flag is re-armed for the
        // next applied address.
        if (cameraMoved) {
            updateViewForState();
        } else {
            cameraMoved = true;
        }
    }

    /**
     * Points are collected in this order: route to the release point, the release point, route to
     * the source address, then the source points of a combined order. Routes of one point or fewer
     * are skipped. Returns null when there is no active order or nothing was collected.
     */
    private MapGeoPosition[] collectOrderRoutePoints(int additionalSize) {
        CreatedOrder activeOrder = OrderManager2.getInstance().getActiveOrder();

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
                // The array is sized freeRouteList.size() + additionalSize. Slots after the
                // collected points stay null for the caller to fill. For example, 5 points with
                // additionalSize 2 give length 7, with indices 5 and 6 null.
                return freeRouteList.toArray(new MapGeoPosition[freeRouteList.size() + additionalSize]);
            }
        }
        return null;
    }

    private void subscribeDebouncedUpdates() {
        // The null check keeps a second subscription from being created while routeSubscription is
        // set.
        if (routeSubscription == null) {
            ri.f_2 timer = ri.f_2.W(3000L, TimeUnit.MILLISECONDS).e0().
                    a0(ti.a_2.a());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            routeSubscription = timer.p0(data -> handleTimerTick(MapView2.this, (Long) data),
                    error -> errorLogger.log((Throwable) error));
        }
    }

    /**
     * Stops come from direct-way stops, back-way stops, then each trip's direct and back ways, in
     * that order. The first occurrence is kept, with duplicates judged by equals through contains.
     */
    private List collectRouteStops(Route route) {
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
     * Used when an address lookup fails: the error is logged and an address holding only the
     * coordinates is returned.
     */
    private static AddressBeforeCreating fallbackAddress(MapGeoPosition position, Throwable error) {
        ErrorLogger.getInstance().log(error);
        return new AddressBeforeCreatingByCoordinate(position);
    }

    // Прореживает слишком длинный маршрут, чтобы на карте было не больше ~270 точек
    private MapGeoPosition[] thinOutPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 270) {
            int length = positions.length;
            float ratio = length / 270.0F;
            if (ratio >= 2.0F) {
                int step = Math.round(ratio);
                ArrayList<MapGeoPosition> thinned = new ArrayList<>(positions.length);
                // The index >= 0 check ends the loop if index += step wraps past
                // Integer.MAX_VALUE.
                for (int index = 0; index < length && index >= 0; index += step) {
                    thinned.add(positions[index]);
                }
                return thinned.toArray(new MapGeoPosition[0]);
            }
            if (ratio > 1.1F) {
                ArrayList<MapGeoPosition> thinned = new ArrayList<>(positions.length);
                int step = (int) ((ratio - 1.0F) * 10.0F);
                int index = 0;
                // The index starts at 0 and only ever advances by the step, so only multiples of
                // the step are kept. The index++ path is never reached.
                while (index < length && index >= 0) {
                    thinned.add(positions[index]);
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

    private void resetUpdateFlag() {
        canUpdate = true;
        // The flag is set before pending updates are cancelled.
        cancelPendingUpdate();
    }

    private void onTimerTick(Long interval) {
        refreshOverlays();
    }

    private static void onAddressError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        FeatureFlags.getInstance().setSearchLoading(false);
    }

    private void updateRouteColors() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        // A dark accent, with luminance below 127, uses 40 as the second argument. A lighter
        // accent uses 70.
        if (BitmapUtils.getLuminance(accentColor) < 127) {
            selectedCrewGroup = d0.a_2.k(MapView2.this.getResources().getColor(R.color.accent), 40);
        } else {
            selectedCrewGroup = d0.a_2.k(MapView2.this.getResources().getColor(R.color.accent), 70);
        }
        // routeStyle is derived from selectedCrewGroup, so selectedCrewGroup must be set first.
        routeStyle = d0.a_2.k(selectedCrewGroup, 0);
    }

    private void updateViewForState() {
        // On the first pass, except with Yandex, only the stage moves on and the camera goes to
        // the initial position. With Yandex the stage stays FIRST_INITIATING and this method does
        // nothing.
        if (initiatingState.equals(InitiatingStage.FIRST_INITIATING) &&
                GpsSettings.getInstance().getMapProviderType() != GpsSettings.MapProviderType.YANDEX) {
            initiatingState = InitiatingStage.AFTER_FIRST_INITIATING;

            // The camera is not moved for the 2GIS vector provider or the order-history states.
            if (GpsSettings.getInstance().getMapProviderType() != GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR
                    && activeState != MarkersDisplayingType.ORDERS_HISTORY && activeState != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                moveCameraTo(mapInitialPosition, false);
            }

        } else if (initiatingState.equals(InitiatingStage.AFTER_FIRST_INITIATING)) {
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
                        // Skipped while the multi-order flag is set. The same applies to
                        // SPECIAL_TRANSPORT_RIPPLE_ANIMATION.
                        if (!OrderManager2.getInstance().isMultiOrderFlag()) {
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
                        if (!OrderManager2.getInstance().isMultiOrderFlag()) {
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
                // A null display state is handled like the default case.
                updateOrderRoute();
            }
        }
    }

    private void subscribeMapPositions() {
        var featureFlagsInstance = FeatureFlags.getInstance();

        // Replaces addressSource on each call. Positions fed into eventSubject drive the geocoding
        // chain.
        addressSource = eventSubject
                // Выполняется на потоке ввода - вывода(сетевые запросы)
                .i0(qj.a_2.b())
                // Выполняется на основном потоке.
                .a0(ti.a_2.a())

                .A(position -> handleMapPosition(MapView2.this, featureFlagsInstance, (MapGeoPosition) position))

                // Задержка срабатывания на 1 секунду. При изменении позиции карты таймер сбрасывается.
                .p(1000L, TimeUnit.MILLISECONDS)

                .G(position -> isAcceptedPosition(featureFlagsInstance, (MapGeoPosition) position))

                // Выполняется на основном потоке.
                .a0(ti.a_2.a())

                .A(position -> updateTargetPosition(MapView2.this, (MapGeoPosition) position))

                .G(position -> isMovedFarEnough(MapView2.this, (MapGeoPosition) position))

                .Q(position -> toAddressRequest(MapView2.this, featureFlagsInstance, (MapGeoPosition) position))
                .c0(createAddressErrorMapper(getPinPosition()));
    }

    private boolean hasRouteToReleaseAndSource() {
        CreatedOrder activeOrder = OrderManager2.getInstance().getActiveOrder();
        boolean hasRoutes = false;
        if (activeOrder != null) {
            // This check asks for the release route with true, while collectOrderRoutePoints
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
     * Decides where a geocoded address is stored: a saved address, an edited order, or the
     * uncreated order.
     */
    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * After an address is applied, onLoadFinished is called before onAddressApplied. onCityChanged
     * fires only for a departure address with known city info.
     */
    public interface MapListener {
        void onMapPositionChanged(MapGeoPosition position);

        void onCameraMoved();

        void onAddressApplied();

        void onLocationRequested();

        void onLoadFinished();

        void onMarkerSelected(MapMarker marker);

        boolean canSelectAddress();

        void onCityChanged(CityInfo cityInfo);

        void onCancel();
    }
}
