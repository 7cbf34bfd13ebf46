// Stand-in for the 2GIS SDK's GeoPoint (no registry serves the 2GIS SDK): latitude and longitude in degrees.
package ru.dgis.sdk.coordinates;

public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
