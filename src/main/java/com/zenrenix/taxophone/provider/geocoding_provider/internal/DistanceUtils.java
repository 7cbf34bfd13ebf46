package com.zenrenix.taxophone.provider.geocoding_provider.internal;

/**
 * Distances between points given by latitude and longitude in degrees.
 */
public final class DistanceUtils {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private DistanceUtils() {
    }

    /**
     * Great-circle distance in meters (haversine formula on a spherical Earth).
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
