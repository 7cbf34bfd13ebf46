package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.MarkerIconView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import crewgroups.CrewGroupManager;

import gps.GpsSettings;

import app.favorite.model.CrewSortOrder;
import mapmarkers.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;

import orders.OrderManager2;

import preferences.AppPreferences;

import ri.o_2;

import routes.RouteManager;

import app.melmeza.JaldaToOrderManager;

import app.theme.DirectionProvider;

public abstract class AbstractMapView extends OverScrollBaseView {

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    private boolean needsUpdate;
    private boolean firstLoad = true;
    private CrewSortOrder crewSortOrder;

    protected MapMode mode;
    protected LatLng lastCenter;
    protected MarkersDisplayingType activeState;
    protected com.zenrenix.taxophone.view.view.base.TouchHandler cameraState;
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected boolean geocodingLocked = false;
    protected rj.b_2 eventSubject = rj.b_2.s0();
    private ui.b_2 addressSubscription;
    protected ui.b_2 routeSubscription;
    private o_2 addressSource;
    private final ui.a_2 disposables = new ui.a_2();
    protected ui.a_2 animations = new ui.a_2();

    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    protected int savedStamp;
    protected int currentStamp;

    public abstract void updateMapView();

    public MapMarker createMarkerFromLocation(Location location) {
        return new MapMarker(getContext(), location);
    }

    /**
     * Ordered from largest to smallest. createMarkerView maps these to view factors from 1.0 down
     * to 0.7.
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
     * A missing marker never counts as a state change.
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
     * The primary route wins only when it is non-empty. Otherwise the fallback is returned as is,
     * which may itself be null or empty.
     */
    protected MapGeoPosition[] getRoutePositions2(MapRouteDescriptor route) {
        if (route != null) {
            if (route.getPrimaryRoute() != null && route.getPrimaryRoute().length > 0) {
                return route.getPrimaryRoute();
            }
            return route.getFallbackRoute();
        }
        return null;
    }

    /**
     * A position without coordinates leaves the input unchanged. A null position is not filtered
     * and becomes element 0. The input array is never modified.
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
     * ARRIVAL reads the destination at the index given by the selected crew group. If the chosen
     * address has no coordinates, the camera falls back to the active order's departure. Otherwise
     * it stays put.
     */
    public void moveToOrderAddress(RoutePointFocus focus) {
        CreatedOrder activeOrder = OrderManager2.getInstance().getActiveOrder();
        AddressBeforeCreating address = null;

        switch (focus) {
            case ARRIVAL:
                int groupId = OrderManager2.getInstance().getSelectedCrewGroup();
                address = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(groupId);
                break;

            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case NONE:
                address = OrderManager2.getInstance().getDepartureAddress();
                break;
        }

        if (address != null && address.withCoordinates()) {
            moveCameraTo(new MapGeoPosition(address), true);
        } else if (activeOrder != null && activeOrder.getDepartureAddress() != null && activeOrder.getDepartureAddress().withCoordinates()) {
            moveCameraTo(new MapGeoPosition(activeOrder.getDepartureAddress()), true);
        }
    }

    /**
     * animators is copy-on-write, so this loop can run while other code adds or removes animators.
     * Only running ones are cancelled before the list is cleared.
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

        if (animations.h() > 0) {
            animations.e();
        }
    }

    /**
     * Nothing is drawn while geocoding is locked. lastCenter is stored before drawRoute so that
     * drawing code sees the new centre.
     */
    public void showPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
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
     * Only the tag of the first image view counts. Any tag that is not an Integer yields null.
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

    protected abstract void updateMarkers(List<MapMarker> markers, boolean byEvent);

    protected abstract void refreshOverlays();

    protected abstract void showCrewsOnMap(MapGeoPosition closestCrewPos, List<MapMarker> markers);

    protected abstract void drawRoute(MapGeoPosition destinationPos, MapGeoPosition[] routePoints);

    public abstract void animateCameraTo(MapGeoPosition destPos, boolean queued);

    public abstract void setCameraPosition(MapGeoPosition destPos, boolean queued);

    /**
     * Fewer than two positions, or a route that fails the ratio test, comes back as the same
     * array.
     */
    protected MapGeoPosition[] clusterPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            final Pair<Integer, Integer> pair = getAverageAndMaxSegmentLength(positions);
            final int avgLength = pair.first;
            final int maxLength = pair.second;
            // Densify the route when its longest segment is more than twice the average one
            if ((maxLength / (double) avgLength) > 2.0) {
                List<MapGeoPosition> clustered = insertMidpoints(new ArrayList(Arrays.asList(positions)), avgLength);
                // If no midpoints come back, the original positions are kept.
                if (clustered != null && !clustered.isEmpty()) {
                    positions = clustered.toArray(new MapGeoPosition[clustered.size()]);
                }
            }
        }

        return positions;
    }

    protected LatLng getAddressLatLng(boolean isFavoriteMode) {
        MarkersDisplayingType mapMarkersDisplayingType;

        if (mode == MapMode.FAVORITE_ADDRESS) {
            AddressBeforeCreating favoriteAddress = SavedAddressesProvider.G().C();

            if (favoriteAddress != null && !isFavoriteMode) {
                return new LatLng(favoriteAddress.getLatitude(), favoriteAddress.getLongitude());
            }

            return getCenterLatLng(isFavoriteMode);
        }

        // This local shadows the field of the same name and leaves the field unchanged. The listed
        // states never use the map position, so they return null.
        boolean canGeocodeFromMapPosition = ((mapMarkersDisplayingType = this.activeState) != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY
                && mapMarkersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && mapMarkersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                && mapMarkersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && mapMarkersDisplayingType != MarkersDisplayingType.WORK_ADDRESS_WITH_ASSIGNED_TECH
                && mapMarkersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES);

        // Outside PRE_SCREEN_CREWS, the map centre is used only while the uncreated order has at
        // most one address. With more addresses this returns null.
        if (canGeocodeFromMapPosition) {
            MarkersDisplayingType markersDisplayingType = this.activeState;
            if (markersDisplayingType != MarkersDisplayingType.PRE_SCREEN_CREWS) {
                UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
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
     * Zoom 10 or below gives SCALE_20, 17 or above gives SCALE_100, and each level in between
     * moves one step. SCALE_90 is never returned here.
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

    /**
     * Returns 1 as soon as either current coordinate is above its minimum. -1 needs both below
     * their maximums, and 0 covers the rest. Example: min (10, 20), current (5, 25) gives 1
     * because 25 > 20.
     */
    protected int compareBounds(double minLat, double maxLat, double minLon, double maxLon, double curLat, double curLon) {
        return (curLat > minLat || curLon > minLon) ? 1 : ((curLat < maxLat && curLon < maxLon) ? -1 : 0);
    }

    /**
     * The address source must be prepared before subscribing, because subscribeAddressUpdates does
     * nothing without one. cameraState is replaced on every call.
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

    /**
     * Both crew-group flags must be clear, and at least one geocoding source must be enabled.
     */
    public boolean canGeocode() {
        boolean geocodingBlocked = CrewGroupManager.getInstance().isGeocodingBlocked();
        boolean geocodingSuspended = CrewGroupManager.getInstance().isGeocodingSuspended();
        return !geocodingBlocked && !geocodingSuspended && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * A scale above 100 folds into 100..199 by dropping whole hundreds and adding 100 back.
     * Example: 250 becomes 150, and a crew marker gets (20 / 150) * 30 = 4. At exactly 100 the
     * result is 6 for crews and 12 otherwise.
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

        // The cast truncates toward zero, so the factor shrinks in whole steps as the scale grows.
        return (int)((stepSize / (double)scale) * 30);
    }

    @Override
    protected boolean isUpdateAllowed() {
        return canUpdateTrack();
    }

    public abstract void centerOnPosition2(MapGeoPosition position);

    /**
     * Вызвать обновление информации для текущего активного экрана
     */
    protected void updateForScreen() {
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
                    // Without a selected route there are no stops to draw, so everything is
                    // redrawn.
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

    /**
     * Never on the first load, and only on the two crew-list screens. The zoom is truncated before
     * comparing, so 14.7 counts as 14.
     */
    protected boolean shouldRefreshZoom() {
        return !firstLoad && ((activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS || activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) && (int)getCurrentZoom() != GpsSettings.getInstance().getZoom());
    }

    /**
     * An active order decides this on its own, before any screen state is considered.
     */
    protected boolean shouldShowCrews() {
        if (OrderManager2.getInstance().getActiveOrder() != null) {
            return OrderManager2.getInstance().shouldShowCrewsForActiveOrder();
        }

        else if (activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                || activeState == MarkersDisplayingType.ORDERS_HISTORY
                || activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
            return true;
        }

        else {
            return OrderManager2.getInstance().shouldShowCrewsForNewOrder();
        }
    }

    protected boolean hasJaldaToDeparture() {
        JaldaToOrder2 transportOrder = JaldaToOrderManager.getInstance().getCurrentOrder();
        return transportOrder != null
                && transportOrder.getDepartureAddress() != null
                && transportOrder.getDepartureAddress().withCoordinates();
    }

    public abstract void hideMapOverlays();

    /**
     * The id checked here is reserved for the current-location marker.
     */
    protected boolean isCurrentLocationCrew(MapMarker crew) {
        return crew != null && (crew.getCrewId() == -99);
    }

    protected boolean isStopMarker(MapMarker marker) {
        if (marker == null) {
            return false;
        }
        // A null id means not a stop marker, rather than failing when it is unboxed.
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
        CreatedOrder activeOrder = OrderManager2.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return false;
        }

        return (activeState == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || activeState == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
    }

    /**
     * A current special-transport order takes precedence over a created order. With a created
     * order, the ripple counts only while it has exactly one non-empty address.
     */
    protected boolean isRippleAnimationActive() {
        CreatedOrder order = OrderManager2.getInstance().getActiveOrder();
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

    /**
     * Only the three crew-list screens can show a selected crew. Any missing link in the chain
     * gives false.
     */
    protected boolean isSelectedCrew(MapMarker crew) {
        if (activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS &&
                activeState != MarkersDisplayingType.PRE_SCREEN_CREWS &&
                activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            return false;
        }

        if (crew == null) {
            return false;
        }

        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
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
        return !OrderManager2.getInstance().isPreviewMode();
    }

    /**
     * A missing crew type counts as not a bus.
     */
    protected boolean isNotBusCrew() {
        CrewType crewType = getSelectedCrewGrewType();
        return crewType == null || !crewType.isBusType();
    }

    public abstract void setMyLocationEnabled(boolean isEnabled);

    /**
     * This keeps the reference, while cancelRouteUpdates clears its own. subscribeAddressUpdates
     * checks the kept reference before subscribing again.
     */
    public void cancelAddressSubscription() {
        if (addressSubscription != null && !addressSubscription.j()) {
            addressSubscription.f();
        }
    }

    public void cancelRouteUpdates() {
        if (routeSubscription != null && !routeSubscription.j()) {
            routeSubscription.f();
            routeSubscription = null;
        }
    }

    /**
     * Null entries and null ids are skipped. A new crew with a null id never matches.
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

    /**
     * && binds tighter than ||, so this is true on any state other than the two listed, and on
     * every state when the filter-source flag is set.
     */
    protected boolean shouldShowOrderFilterSource() {
        return activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS
                && activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                || OrderManager2.getInstance().isOrderFilterSourceVisible();
    }

    /**
     * Статус одинаковый
     */
    protected boolean isSameStamp() {
        return savedStamp != 0 && currentStamp == savedStamp;
    }

    /**
     * The city centre is preferred and the map centre is the fallback. If neither exists, the
     * address keeps its coordinates.
     */
    protected void setDefaultCoordinates(Address address) {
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

    /**
     * The new subscription is also added to disposables, so disposing that group ends it too.
     */
    public void subscribeAddressUpdates() {
        if (this.addressSource != null) {
            if ((this.addressSubscription == null) || this.addressSubscription.j()) {
                this.addressSubscription = this.addressSource.f0(
                        (ancAddressBeforeCreating) -> handleGeocodedAddress(this, (AddressBeforeCreating) ancAddressBeforeCreating),
                        (ancThrowable) -> onGeocodingError((Throwable) ancThrowable)
                );

                this.disposables.c(this.addressSubscription);
            }
        }
    }

    /**
     * Every call adds another subscription. This method does not dispose any earlier one, so
     * calling it twice doubles the handling.
     */
    protected void subscribeCrewUpdates() {
        final ui.b_2 subscription = eventSubject
                .G((crew) -> acceptCrewMarker(this, (MapMarker) crew))
                .f0(
                        (mapMarker) -> handleCrewMarker(this, (MapMarker) mapMarker),
                        (error) -> onCrewMarkerError((Throwable) error)
                );

        disposables.c(subscription);
    }

    /**
     * This writes straight into the active order's assigned crew and has no effect without an
     * active order or crew.
     */
    protected void setAssignedCrewLocation(double latitude, double longitude) {
        CreatedOrder order = OrderManager2.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew != null) {
                assignedCrew.setLatitude(latitude);
                assignedCrew.setLongitude(longitude);
            }
        }
    }

    /**
     * Matches on getCrewId, and the first match wins.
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
     * An id of 0 always returns null. Matches on getUniqueId, and the first match wins.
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
     * Replaces any existing image views on the marker with this single view, and returns the same
     * marker.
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
     * Null views are skipped. setImageViewDrawable is still called when the list is empty.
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
}
