package geomath;

import android.location.Location;

import geo.LocationCalculator;

/**
 * Geometry helpers for the map views; the midpoint is the one LocationCalculator computes.
 */
public final class GeoMath {

    private GeoMath() {
    }

    public static Location getMidpoint(double lat1, double lon1, double lat2, double lon2) {
        return LocationCalculator.getMidpoint(lat1, lon1, lat2, lon2);
    }

    /** Metres along a meridian, in degrees (one degree is about 111.32 km). */
    private static final double METERS_PER_DEGREE = 111_320.0;

    /** The distance in metres as degrees of latitude, which are the same at any coordinate. */
    public static double metersToDegrees(int meters, double coordinate) {
        return meters / METERS_PER_DEGREE;
    }

    /** The distance in metres as degrees of longitude at the latitude: they grow as its cosine shrinks. */
    public static double metersToLongitudeDegrees(int meters, double latitude) {
        return meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
    }
}
