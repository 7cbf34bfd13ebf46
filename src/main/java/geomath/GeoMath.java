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
}
