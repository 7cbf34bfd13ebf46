package com.zenrenix.taxophone.view.view.map.maps;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.AnalyticsProvider;

import crews.CrewRepository;

import app.settings.CrewTypeRepository;

import app.order.OrderFacade;

import debug.DebugSettings;

import features.FeatureFlags;

import geometry.GeoMath;

import settings.GpsSettings;

import spherical.DistanceCalculator;

import app.melmeza.JaldaToOrderManager;

import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;

import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.MapRouteDescriptor;
import mapmodels.MapMarker;

public abstract class MapView2 extends BaseCustomView {

    private static boolean isFeatureDisabled(FeatureFlags flags, MapGeoPosition position) {
        return !flags.isEnabled();
    }

    private void updateJaldaToRoute() {
        JaldaToOrderManager sto = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = sto.getCurrentOrder();

        CrewRepository crewRepository = CrewRepository.getInstance();

        AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        AddressAfterCreating arrivalAddress = order != null ? order.getArrivalAddress() : null;

        boolean isSendingOrder = sto.isSendingOrder();

        ArrayList<MapMarker> markers = new ArrayList<>();

        // This is taken before the coordinates are filled below, so the arrival, stop and route
        // markers depend on whether the order's own departure had coordinates, not on the filled
        // instance.
        boolean hasDepartureAddress = departureAddress != null && departureAddress.withCoordinates();

        if (departureAddress != null) {
            // Coordinates are filled on a new AddressAfterCreating built from the order's address,
            // not on the object the order returned.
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

        // While the order is being sent, only the departure and, further down, the suggested crew
        // are shown; arrival, stops and the route are left out.
        if (arrivalAddress != null && arrivalAddress.withCoordinates() && !isSendingOrder && hasDepartureAddress) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(arrivalAddress);
            MapMarker arrivalAddressMarker = DirectionProvider.createAddressMarker(new AddressWithIndex(addressBeforeCreating, 1), getContext());
            if (arrivalAddressMarker != null) {
                markers.add(arrivalAddressMarker);
            }
        }

        if (order != null && !isSendingOrder && hasDepartureAddress) {
            List<AddressAfterCreating> intermediateAddresses = order.getAddresses();
            // The first and last entries are the departure and arrival, so only indices 1 to
            // size-2 are stops. With three addresses only index 1 is drawn; with two or fewer
            // there are none.
            if (intermediateAddresses != null && intermediateAddresses.size() > 2) {
                int lastIndex = intermediateAddresses.size() - 1;
                for (int i = 1; i < lastIndex; ++i) {
                    AddressAfterCreating intermediateAddress = intermediateAddresses.get(i);
                    if (intermediateAddress != null && intermediateAddress.withCoordinates()) {
                        // Every stop gets index 2; only the departure (0) and arrival (1) have
                        // their own indices.
                        markers.add(DirectionProvider.createAddressMarker(new AddressWithIndex(new AddressBeforeCreating(intermediateAddress), 2), getContext()));
                    }
                }
            }
        }

        List<CrewInfo> nearbyCrews = null;
        // Nearby crews are shown only inside SelectCrewActivity and only when no crew is fixed; in
        // every other case the crew list stays empty.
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
                // A route needs at least two points, so a single-point or empty route draws
                // nothing.
                if (route != null && route.length > 1) {
                    MapMarker routeMarker = DirectionProvider.createRouteMarker(route, null, -104);
                    displayedMarkers.add(routeMarker);
                }
            }
        }

        // needsFit is cleared only after a non-empty update. With no markers, updateMarkers is not
        // called and the next non-empty update still fits the camera.
        if (!displayedMarkers.isEmpty()) {
            updateMarkers(displayedMarkers, needsFit);
            needsFit = false;
        }
    }

    private void updateOrderRoute() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getActiveOrder();

        AddressAfterCreating departureAddress = (order != null) ? order.getDepartureAddress() : null;
        // The assigned crew is used only while retry is not allowed; otherwise it stays null and
        // the method treats the order as having no crew.
        CrewInfo suggestedCrew = (order != null) ? !OrderFacade.getInstance().isRetryAllowed() ? order.getAssignedCrew() : null : null;

        if (suggestedCrew != null && suggestedCrew.withCoordinates() && departureAddress != null && departureAddress.withCoordinates()) {
            // This guard is repeated in every branch, so a blocked view returns before any camera
            // move, marker or lastCenter change, whichever addresses are present.
            if (blocked) return;

            MapGeoPosition[] routePositions = createPositionArray(2);

            if (routePositions != null) {
                MapGeoPosition crewPos = new MapGeoPosition(suggestedCrew);
                MapGeoPosition departurePos = new MapGeoPosition(departureAddress);

                // The crew and departure go into the last two slots, so any entries
                // createPositionArray(2) placed in front are kept and centred together with them.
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
                GpsSettings gpsSettings = GpsSettings.getInstance();
                Location mockLocation = new Location("");
                mockLocation.setLongitude(gpsSettings.getLongitude());
                mockLocation.setLatitude(gpsSettings.getLatitude());
                moveCameraTo(new MapGeoPosition(mockLocation), true);
            }
        }
    }

    /**
     * When an existing order's location is being edited, the new centre is passed to OrderFacade
     * before the listener is notified.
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

    private void updateJaldaToPlanRoute() {
        JaldaToOrderManager sto = JaldaToOrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        JaldaToOrderParams orderParams = sto.getOrderParams();

        // If there are no params, the method returns without calling updateMarkers, so the markers
        // already on the map stay as they were.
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

        // Unlike the sent-order view, stops are drawn whether or not the departure has
        // coordinates, and no arrival marker is added.
        List<AddressBeforeCreating> intermediateAddresses = orderParams.getAddresses();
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

    private void updateHistoryRoute() {
        OrdersHistoryItem order = AnalyticsProvider.getInstance().getSelectedHistoryItem();
        if (order == null) return;

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        List<AddressAfterCreating> intermediateAddresses = order.getStopsAddress();
        AddressAfterCreating destinationAddress = order.getArrivalAddress();
        ArrayList<MapGeoPosition> routePositions = order.getOrderTrack();

        // The recorded track comes first, followed by the departure, the stops and the arrival.
        // Every one of them counts towards the centre.
        List<MapGeoPosition> allPositions = routePositions != null
                ? new ArrayList<>(routePositions)
                : new ArrayList<>();

        if (departureAddress != null && departureAddress.withCoordinates()) {
            allPositions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }

        // For special transport orders only the track and the departure are used; stops and
        // arrival are skipped.
        if (intermediateAddresses != null && !intermediateAddresses.isEmpty() && !order.isJaldaTo()) {
            for (AddressAfterCreating intermediateAddress : intermediateAddresses) {
                if (intermediateAddress != null) {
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

        // A single point gives no route, so the camera just moves to it.
        if (positionsArray.length == 1) {
            moveCameraTo(positionsArray[0], true);
        } else {
            LatLng latLng = GeoUtils.getCenter(positionsArray);
            // lastCenter is updated even when the centre is null or drawing is suppressed by
            // geocodingLocked.
            lastCenter = latLng;

            if (latLng != null && !geocodingLocked) {
                MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                showDestinationMarker(centerPoint);
                drawRoute(centerPoint, positionsArray);
            }
        }
    }

    private boolean isNotChatState(MapGeoPosition position) {
        return this.activeState != MarkersDisplayingType.CHAT;
    }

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

        // The destination marker does not depend on the departure having coordinates, unlike the
        // sent special transport order.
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
            // The plan route shown is the one for the currently selected crew group, not for the
            // order's own group.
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

    private void updateRoute() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (activeOrder != null) {
            AddressAfterCreating departureAddress = activeOrder.getDepartureAddress();
            // If the active order has no departure yet, the one from the uncreated order is used.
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

            // Forced departure focus ends the method in both cases. Even when the departure has no
            // coordinates, no route or track is drawn.
            if (force && !isMultiOrder) {
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition newPos = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    moveCameraTo(newPos, true);
                    return;
                }
                return;
            }

            // The recorded track is drawn only when all of these hold: not a delivery crew type,
            // at least two track points, crews shown, and not a multi-order. Any other case falls
            // into the branches below.
            if (isDeliveryCrewType || orderRoute == null || orderRoute.length <= 1 || !shouldShowCrews() || isMultiOrder) {
                if (OrderFacade.getInstance().isShowAllAddresses() && !isMultiOrder) {
                    List<AddressAfterCreating> addresses = activeOrder.getAddresses();
                    int addressCount = addresses.size();
                    // Slots for null addresses stay null in this array; the array is passed
                    // through filterValidPositions before use.
                    MapGeoPosition[] positions = new MapGeoPosition[addressCount];

                    for (int i = 0; i < addressCount; ++i) {
                        AddressAfterCreating address = addresses.get(i);
                        if (address != null) {
                            positions[i] = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                        }
                    }

                    // An order with no addresses sets neither lastCenter nor the marker.
                    if (addressCount > 0) {
                        MapGeoPosition[] validPositions = filterValidPositions(positions);
                        LatLng latLng = GeoUtils.getCenter(validPositions);
                        lastCenter = latLng;

                        if (latLng != null) {
                            MapGeoPosition centerPoint = new MapGeoPosition(latLng.latitude, latLng.longitude);
                            showDestinationMarker(centerPoint);
                            // The Handler is created on the current thread and post queues the
                            // draw for a later turn of its loop. hideMapOverlays below therefore
                            // runs before the route is drawn.
                            new Handler().post(() -> MapView2.this.drawAddressesRoute(centerPoint, validPositions));
                            hideMapOverlays();
                        }
                    }

                } else if (isMultiOrder) {
                    MapGeoPosition[] multiOrderRoute = activeOrder.getRouteToSourceAddress();
                    if (multiOrderRoute != null && multiOrderRoute.length > 1 && departureAddress != null) {
                        MapGeoPosition[] validPositions = filterValidPositions(multiOrderRoute);

                        LatLng departureLatLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                        LatLng suggestedCrewLatLng = new LatLng(
                                activeOrder.getSuggestedCrew().getLatitude(),
                                activeOrder.getSuggestedCrew().getLongitude());

                        // Widen the bounds by points around the departure at the crew's distance
                        double distance = DistanceCalculator.computeDistance(departureLatLng, suggestedCrewLatLng);
                        // The four points lie at the crew's distance from the departure at
                        // bearings 0, 90, 180 and 270 degrees. This keeps the crew inside the
                        // bounds whichever side it is on. For example, a crew 2 km away adds
                        // points 2 km north, south, east and west of the departure.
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
                            // Pending route updates are cancelled and old lines cleared before the
                            // deferred draw is posted, so the old route is not left alongside the
                            // new one.
                            cancelRouteUpdates();
                            clearRouteLines();
                            new Handler().post(() -> MapView2.this.drawRouteToSource(centerPoint, allPositionsArray));
                        }
                    }

                } else if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition newPos = new MapGeoPosition(departureAddress);
                    // The camera move is animated only when the marker display type has changed
                    // since the previous update.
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
                    new Handler().post(() -> MapView2.this.drawTrackRoute(centerPoint, validPositions));
                    hideMapOverlays();
                }
            }
        }
    }

    private List<CrewInfo> filterCrews(MapGeoPosition center, ArrayList<CrewInfo> crews) {
        return filterAddressesByDistance(crews, center);
    }

    public interface MapListener {
        void onLoadFinished();
        void onLocationRequested();
        void onMapPositionChanged(MapGeoPosition position);
        void onCancel();
        void onMarkerSelected(MapMarker mapMarker);
        boolean canSelectAddress();
        void onCameraMoved();
        void onCameraIdle();
        void onCityChanged(CityInfo cityInfo);
    }

    public enum MapMode {
        CREATE_ORDER(),
        FAVORITE_ADDRESS(),
        UPDATE_ORDER(),
    }

    protected MapListener listener;
    protected MapMode mode;
    protected MarkersDisplayingType activeState;
    protected boolean addressSelectionActive;
    protected boolean followingEnabled;
    protected MarkersDisplayingType previousMarkersDisplayingType;
    /**
     * Starts as true.
     */
    protected boolean autoCenter = true;
    /**
     * While set, updateHistoryRoute still updates lastCenter but draws no marker or route.
     */
    protected boolean geocodingLocked = false;
    private boolean mapReady;
    /**
     * Checked by updateOrderRoute before it changes the camera or markers.
     */
    private boolean blocked;
    /**
     * Holds the most recent centre worked out by the route methods. In some paths it can be null.
     */
    protected LatLng lastCenter;
    protected boolean cameraMoved;
    protected int routeStyle;
    /**
     * Read by each marker update and cleared after the first non-empty one, so the camera fits the
     * markers once until this is set again.
     */
    protected boolean needsFit;
    protected MapRouteDescriptor mapController;

}
