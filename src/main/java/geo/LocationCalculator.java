package geo;

import android.location.Location;

/**
 * Points computed from coordinates for the map views.
 */
public final class LocationCalculator {

    private LocationCalculator() {
    }

    /** The point halfway between two others (on the straight line, fine for nearby points). */
    public static Location getMidpoint(double lat1, double lon1, double lat2, double lon2) {
        Location midpoint = new Location("");
        midpoint.setLatitude((lat1 + lat2) / 2);
        midpoint.setLongitude((lon1 + lon2) / 2);
        return midpoint;
    }

    public static Location getMiddle(double lat1, double lon1, double lat2, double lon2) {
        return getMidpoint(lat1, lon1, lat2, lon2);
    }

    public static Location calculateMidpoint(double lat1, double lon1, double lat2, double lon2) {
        return getMidpoint(lat1, lon1, lat2, lon2);
    }
}
