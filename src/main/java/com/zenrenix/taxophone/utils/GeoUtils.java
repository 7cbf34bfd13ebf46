package com.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Random;

import app.geo.FeatureFlags;
import location.LocationProvider;

/**
 * Geometry on the map: distances and bearings on the sphere, centres and extreme points of sets of
 * positions, and comparisons of positions (the same place when equal to six decimal places,
 * about 10 cm).
 */
public class GeoUtils {

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double SAME_PLACE_DEGREES = 0.000001;
    private static final Random RANDOM = new Random();

    public enum CompassDirection {
        NORTH, SOUTH, EAST, WEST
    }

    /** Moves a LatLng along the straight line between two others, for marker animations. */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction);
        }
    }

    // --- Cities ---

    /**
     * Whether the point lies in the city: inside its polygon when it has one, else on its circle.
     * A city with neither contains no point.
     */
    public static boolean isInside(double latitude, double longitude, java.util.List<MapGeoPosition> polygon,
                                   com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle circle) {
        if (polygon != null && polygon.size() >= 3) {
            boolean inside = false;
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                MapGeoPosition a = polygon.get(i);
                MapGeoPosition b = polygon.get(j);
                if (a == null || b == null) {
                    continue;
                }
                if ((a.getLatitude() > latitude) != (b.getLatitude() > latitude)
                        && longitude < (b.getLongitude() - a.getLongitude()) * (latitude - a.getLatitude())
                        / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                    inside = !inside;
                }
            }
            return inside;
        }
        if (circle != null && circle.centerExists() && circle.getRadius() > 0) {
            return distance(latitude, longitude, circle.getLatitude(), circle.getLongitude()) <= circle.getRadius();
        }
        return false;
    }

    /** Whether the location lies outside the city; whenUnknown when the city has no bounds. */
    public static boolean isOutside(Location location,
                                    com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo city, boolean whenUnknown) {
        if (location == null || city == null) {
            return whenUnknown;
        }
        java.util.List<MapGeoPosition> polygon = city.getPolygon();
        com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo.CityCircle circle = city.getCityCircle();
        boolean bounded = (polygon != null && polygon.size() >= 3)
                || (circle != null && circle.centerExists() && circle.getRadius() > 0);
        if (!bounded) {
            return whenUnknown;
        }
        return !isInside(location.getLatitude(), location.getLongitude(), polygon, circle);
    }

    // --- Distances ---

    /** The great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The great-circle distance in kilometres. */
    public static double getDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2) / 1000.0;
    }

    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        return getDistanceKm(lat1, lon1, lat2, lon2);
    }

    /** Whether the second point lies within the entrance search radius of the first. */
    public static boolean isWithinRadius(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2) <= FeatureFlags.getInstance().getSearchRadius();
    }

    public static boolean isNearby(double lat1, double lon1, double lat2, double lon2) {
        return isWithinRadius(lat1, lon1, lat2, lon2);
    }

    /** A point the given distance (metres) away from the location, in a random direction. */
    public static Location getLocationAtDistance(Location from, double distanceMeters) {
        if (from == null) {
            return null;
        }
        double bearing = Math.toRadians(RANDOM.nextDouble() * 360.0);
        double delta = distanceMeters / EARTH_RADIUS_M;
        double phi1 = Math.toRadians(from.getLatitude());
        double lambda1 = Math.toRadians(from.getLongitude());
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(bearing));
        double lambda2 = lambda1 + Math.atan2(Math.sin(bearing) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        Location result = new Location(from);
        result.setLatitude(Math.toDegrees(phi2));
        result.setLongitude(((Math.toDegrees(lambda2) + 540) % 360) - 180);
        return result;
    }

    /** The initial bearing from one point to the other, 0-360 degrees clockwise from north. */
    public float getBearing(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return 0f;
        }
        double phi1 = Math.toRadians(from.latitude);
        double phi2 = Math.toRadians(to.latitude);
        double dLambda = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }

    // --- Centres and extremes ---

    /** The centre of the box around the positions; null when there are none. */
    public static LatLng getCenter(MapGeoPosition[] positions) {
        if (positions == null) {
            return null;
        }
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        int count = 0;
        for (MapGeoPosition position : positions) {
            if (position == null) {
                continue;
            }
            minLat = Math.min(minLat, position.getLatitude());
            maxLat = Math.max(maxLat, position.getLatitude());
            minLon = Math.min(minLon, position.getLongitude());
            maxLon = Math.max(maxLon, position.getLongitude());
            count++;
        }
        return count == 0 ? null : new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    public static LatLng calculateCenter(MapGeoPosition[] positions) {
        return getCenter(positions);
    }

    public static LatLng getRouteCenter(MapGeoPosition[] positions) {
        return getCenter(positions);
    }

    /** The northernmost, southernmost, easternmost or westernmost of the positions. */
    public static LatLng getExtremePoint(MapGeoPosition[] positions, CompassDirection direction) {
        MapGeoPosition best = null;
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position == null) {
                    continue;
                }
                if (best == null
                        || direction == CompassDirection.NORTH && position.getLatitude() > best.getLatitude()
                        || direction == CompassDirection.SOUTH && position.getLatitude() < best.getLatitude()
                        || direction == CompassDirection.EAST && position.getLongitude() > best.getLongitude()
                        || direction == CompassDirection.WEST && position.getLongitude() < best.getLongitude()) {
                    best = position;
                }
            }
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    /** The point halfway between two others (on the straight line, fine for nearby points). */
    public static MapGeoPosition midpoint(double lat1, double lon1, double lat2, double lon2) {
        return new MapGeoPosition((lat1 + lat2) / 2, (lon1 + lon2) / 2);
    }

    /** The user's current position as the location provider knows it. */
    public static MapGeoPosition getCurrentPosition() {
        return LocationProvider.getInstance().getCurrentPosition();
    }

    // --- Same place ---

    public static boolean isSameLocation(double lat1, double lon1, double lat2, double lon2) {
        return Math.abs(lat1 - lat2) < SAME_PLACE_DEGREES && Math.abs(lon1 - lon2) < SAME_PLACE_DEGREES;
    }

    public static boolean isSamePosition(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return isSameLocation(first.latitude, first.longitude, second.latitude, second.longitude);
    }

    public static boolean isSamePoint(LatLng first, LatLng second) {
        return isSamePosition(first, second);
    }

    public static boolean sameLocation(LatLng first, LatLng second) {
        return isSamePosition(first, second);
    }
}
