package ih;

/**
 * Whether a pair of coordinates names a real place on the map: latitude within ±90, longitude
 * within ±180, and not the empty point (0, 0) that stands for "no location".
 */
public final class CoordinatesChecker {

    private CoordinatesChecker() {
    }

    public static boolean isWithinBounds(double latitude, double longitude) {
        if (latitude == 0 && longitude == 0) {
            return false;
        }
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
}
