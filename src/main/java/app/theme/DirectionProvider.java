package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import app.favorite.model.MapRouteDescriptor;
import markers.MapMarker;

/**
 * Builds what the map views draw: the markers of crews, of the order's addresses and of the other
 * points (debug points, entrances, combined-order addresses, stops, saved addresses), and the
 * route lines. The marker id tells the kind (see MapMarker); a line's id tells its kind and colour.
 */
public final class DirectionProvider {

    /** Saved (favourite) addresses. */
    private static final int SAVED_ADDRESS = -102;
    /** Debug points. */
    private static final int DEBUG_POINT = -105;
    /** Bus stops. */
    private static final int STOP = -108;
    /** Entrances of the departure address. */
    private static final int ENTRANCE = -110;

    /** Marker icon size, dp. */
    private static final int MARKER_SIZE_DP = 40;

    private DirectionProvider() {
    }

    // --- Crews ---

    public static MapMarker createCrewMarker(CrewInfo crew, Context context) {
        return createCrewMarker(crew, false, context);
    }

    /** A crew's marker; highlighted marks the crew the user picked. */
    public static MapMarker createCrewMarker(CrewInfo crew, boolean highlighted, Context context) {
        MapMarker marker = new MapMarker(crew, context);
        marker.setHighlighted(highlighted);
        return marker;
    }

    /** The order's crew; while the order waits for confirmation it is shown highlighted. */
    public static MapMarker createAssignedCrewMarker(CrewInfo crew, boolean waitingConfirm, Context context) {
        return createCrewMarker(crew, waitingConfirm, context);
    }

    /** Markers of the crews that have a position. */
    public static List<MapMarker> createCrewMarkers(List crews, Context context) {
        return createCrewMarkers(crews, null, context);
    }

    /** Markers of the crews that have a position; the selected one is highlighted. */
    public static List<MapMarker> createCrewMarkers(List crews, CrewInfo selected, Context context) {
        List<MapMarker> markers = new ArrayList<>();
        if (crews == null) {
            return markers;
        }
        for (Object item : crews) {
            if (item instanceof CrewInfo && ((CrewInfo) item).withCoordinates()) {
                CrewInfo crew = (CrewInfo) item;
                markers.add(createCrewMarker(crew, selected != null && selected.getId() == crew.getId(), context));
            }
        }
        return markers;
    }

    /**
     * The order's address markers, then the crews' markers, then the given crew's (highlighted
     * when highlightCrew is set) unless it is among the crews already.
     */
    public static List<MapMarker> createCrewMarkers(List crews, List<AddressWithIndex> addresses, CrewInfo crew,
                                                    boolean highlightCrew, Context context) {
        List<MapMarker> markers = createAddressMarkers(addresses, context);
        boolean crewListed = false;
        if (crews != null) {
            for (Object item : crews) {
                if (item instanceof CrewInfo && ((CrewInfo) item).withCoordinates()) {
                    CrewInfo listed = (CrewInfo) item;
                    boolean isCrew = crew != null && crew.getId() == listed.getId();
                    crewListed |= isCrew;
                    markers.add(createCrewMarker(listed, isCrew && highlightCrew, context));
                }
            }
        }
        if (crew != null && !crewListed && crew.withCoordinates()) {
            markers.add(createCrewMarker(crew, highlightCrew, context));
        }
        return markers;
    }

    public static List<MapMarker> createMarkers(List crews, List<AddressWithIndex> addresses, CrewInfo crew,
                                                boolean highlightCrew, Context context) {
        return createCrewMarkers(crews, addresses, crew, highlightCrew, context);
    }

    /** Crews shown without the order's addresses, compact. */
    public static List<MapMarker> createSimplifiedMarkers(List crews, Context context) {
        List<MapMarker> markers = createCrewMarkers(crews, context);
        for (MapMarker marker : markers) {
            marker.setCompact(true);
        }
        return markers;
    }

    public static ArrayList<MapMarker> createNearbyCrewMarkers(List crews, Context context) {
        return new ArrayList<>(createCrewMarkers(crews, context));
    }

    public static List<MapMarker> createExtraCrewMarkers(List<CrewInfo> crews, Context context) {
        return createCrewMarkers(crews, context);
    }

    /** The crew's picture turned by rotation degrees: its crew type's, else its own group's. */
    public static Bitmap createCrewBitmap(CrewInfo crew, CrewType crewType, float rotation, Context context) {
        Integer typeId = crewType != null ? crewType.getCrewTypeId() : null;
        int markerType = typeId != null ? typeId : crew.getCrewGroupId();
        return BitmapUtils.createRotatedBitmap(CrewType.getMarkerImage(markerType), rotation, true);
    }

    /** Oldest queued first, so the first new marker sets the start of the animations. */
    public static Comparator<MapMarker> getMarkerComparator() {
        return (first, second) -> Long.compare(first.getQueueTimestamp(), second.getQueueTimestamp());
    }

    public static Comparator<MapMarker> getMarkersComparator() {
        return getMarkerComparator();
    }

    /** The size of a marker's icon view. */
    public static ViewGroup.LayoutParams markerLayoutParams() {
        int size = Math.round(MARKER_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        return new FrameLayout.LayoutParams(size, size);
    }

    // --- Addresses ---

    /** Index 0 is the departure, 2 an intermediate stop, others the destination. */
    public static MapMarker createAddressMarker(AddressWithIndex address, Context context) {
        MapMarker marker = new MapMarker(address.address, address.index == 0, context);
        if (address.index == 2) {
            marker.setId(MapMarker.ADDRESS_INTERMEDIATE);
            marker.setMarkerKey("address:" + MapMarker.ADDRESS_INTERMEDIATE + ":" + marker.getLatitude() + "," + marker.getLongitude());
        }
        return marker;
    }

    public static MapMarker createDestinationMarker(AddressWithIndex address, Context context) {
        return createAddressMarker(address, context);
    }

    /** The release point of a combined order, an intermediate stop of the route. */
    public static MapMarker createReleasePointMarker(AddressWithIndex address, Context context) {
        return createAddressMarker(address, context);
    }

    private static List<MapMarker> createAddressMarkers(List<AddressWithIndex> addresses, Context context) {
        List<MapMarker> markers = new ArrayList<>();
        if (addresses != null) {
            for (AddressWithIndex address : addresses) {
                if (address != null && address.address != null && address.address.withCoordinates()) {
                    markers.add(createAddressMarker(address, context));
                }
            }
        }
        return markers;
    }

    /**
     * The order's address markers, the crews' and the given crew's (highlighted). pinIcon names the
     * departure pin's picture; the views pick each marker's picture by its kind, so it is not kept.
     */
    public static List<MapMarker> createAddressMarkers(List crews, List<AddressWithIndex> addresses, CrewInfo crew,
                                                       int pinIcon, Context context) {
        return createCrewMarkers(crews, addresses, crew, true, context);
    }

    public static List<MapMarker> buildAddressMarkers(List crews, List<AddressWithIndex> addresses, CrewInfo crew,
                                                      int pinIcon, Context context) {
        return createAddressMarkers(crews, addresses, crew, pinIcon, context);
    }

    /** The pin the user places, at its position. */
    public static MapMarker createPinMarker(MapGeoPosition position, Integer color, int id) {
        MapMarker marker = new MapMarker();
        marker.setId(id);
        if (position != null) {
            marker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        }
        marker.setMarkerKey("pin:" + id);
        return marker;
    }

    // --- Other points ---

    /** Debug points: MapGeoPosition or GeoPosition items. */
    public static List<MapMarker> createDebugMarkers(List points, Context context) {
        List<MapMarker> markers = new ArrayList<>();
        if (points == null) {
            return markers;
        }
        for (Object point : points) {
            if (point instanceof MapGeoPosition) {
                MapGeoPosition position = (MapGeoPosition) point;
                markers.add(createPointMarker(DEBUG_POINT, position.getLatitude(), position.getLongitude()));
            } else if (point instanceof GeoPosition) {
                GeoPosition position = (GeoPosition) point;
                markers.add(createPointMarker(DEBUG_POINT, position.getLatitude(), position.getLongitude()));
            }
        }
        return markers;
    }

    public static List<MapMarker> buildDebugMarkers(List<MapGeoPosition> points, Context context) {
        return createDebugMarkers(points, context);
    }

    public static ArrayList<MapMarker> createEntranceMarkers(Context context, List<EntrancePoint> entrances) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        if (entrances != null) {
            for (EntrancePoint entrance : entrances) {
                if (entrance != null && entrance.withCoordinates()) {
                    MapMarker marker = createPointMarker(ENTRANCE, entrance.getLatitude(), entrance.getLongitude());
                    marker.setHighlighted(entrance.isActive());
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    /** The other addresses of a combined order, as intermediate stops. */
    public static List<MapMarker> createComboMarkers(Context context, List<MapGeoPosition> positions) {
        List<MapMarker> markers = new ArrayList<>();
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position != null) {
                    markers.add(createPointMarker(MapMarker.ADDRESS_INTERMEDIATE, position.getLatitude(), position.getLongitude()));
                }
            }
        }
        return markers;
    }

    public static List<MapMarker> createCombinedOrderMarkers(Context context, List<MapGeoPosition> positions) {
        return createComboMarkers(context, positions);
    }

    public static List<MapMarker> createCombinedSourceMarkers(Context context, List<MapGeoPosition> positions) {
        return createComboMarkers(context, positions);
    }

    /** Bus stops; highlighted marks the start and end stops of the chosen trip. */
    public static List<MapMarker> buildStopMarkers(Context context, List<Stop> stops, boolean highlighted) {
        List<MapMarker> markers = new ArrayList<>();
        if (stops != null) {
            for (Stop stop : stops) {
                if (stop != null && stop.withCoordinates()) {
                    MapMarker marker = createPointMarker(STOP, stop.getLatitude(), stop.getLongitude());
                    marker.setHighlighted(highlighted);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    public static List<MapMarker> createRouteStopMarkers(Context context, List<Stop> stops, boolean highlighted) {
        return buildStopMarkers(context, stops, highlighted);
    }

    public static List<MapMarker> buildSavedMarkers(Collection savedAddresses, Context context) {
        List<MapMarker> markers = new ArrayList<>();
        if (savedAddresses != null) {
            for (Object item : savedAddresses) {
                if (item instanceof HistoryAddress) {
                    HistoryAddress address = (HistoryAddress) item;
                    if (address.getLatitude() != 0 || address.getLongitude() != 0) {
                        markers.add(createPointMarker(SAVED_ADDRESS, address.getLatitude(), address.getLongitude()));
                    }
                }
            }
        }
        return markers;
    }

    private static MapMarker createPointMarker(int id, double latitude, double longitude) {
        MapMarker marker = new MapMarker();
        marker.setId(id);
        marker.setPosition(new LatLng(latitude, longitude));
        marker.setMarkerKey("point:" + id + ":" + latitude + "," + longitude);
        return marker;
    }

    // --- Lines ---

    /** A line through the positions; color null takes the app's route colour. */
    public static MapRouteDescriptor createRoute(MapGeoPosition[] positions, Integer color, int id) {
        return new MapRouteDescriptor(positions != null ? positions : new MapGeoPosition[0], color != null ? color : 0, id);
    }

    public static MapRouteDescriptor createRouteMarker(MapGeoPosition[] positions, Integer color, int id) {
        return createRoute(positions, color, id);
    }

    public static MapRouteDescriptor buildRouteMarker(MapGeoPosition[] positions, Integer color, int id) {
        return createRoute(positions, color, id);
    }

    /** The set crew marker images are drawn from: the service configuration's "crew_icon_set". */
    public static int getCrewIcons() {
        return config.ConfigStore.getInstance().getInt("crew_icon_set");
    }

    public static int getIconSource() {
        return getCrewIcons();
    }

    public static int getIconSet() {
        return getCrewIcons();
    }
}
