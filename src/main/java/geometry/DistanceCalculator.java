package geometry;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.DistanceUtils;

/**
 * Distances and offsets between map points on a spherical Earth, for the map views.
 * Distances are in meters, headings in degrees clockwise from north.
 */
public final class DistanceCalculator {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private DistanceCalculator() {
    }

    public static double distanceBetween(LatLng from, LatLng to) {
        return DistanceUtils.distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static double distance(LatLng from, LatLng to) {
        return distanceBetween(from, to);
    }

    public static double computeDistance(LatLng from, LatLng to) {
        return distanceBetween(from, to);
    }

    /** The point reached from {@code from} after {@code distance} meters along {@code heading}. */
    public static LatLng offset(LatLng from, double distance, double heading) {
        double angular = distance / EARTH_RADIUS_METERS;
        double bearing = Math.toRadians(heading);
        double lat = Math.toRadians(from.latitude);
        double lng = Math.toRadians(from.longitude);
        double sinLat = Math.sin(lat) * Math.cos(angular) + Math.cos(lat) * Math.sin(angular) * Math.cos(bearing);
        double newLat = Math.asin(sinLat);
        double newLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat),
                Math.cos(angular) - Math.sin(lat) * sinLat);
        return new LatLng(Math.toDegrees(newLat), Math.toDegrees(newLng));
    }

    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        return offset(from, distance, heading);
    }
}
