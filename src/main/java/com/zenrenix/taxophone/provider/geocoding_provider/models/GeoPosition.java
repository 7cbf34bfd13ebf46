/*
 * Point read from or written to JSON as lat and lon, with a local geocoding start time that Gson
 * skips because it is transient.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/** A point to geocode or search around, with the time its geocoding started. */
@Keep
public class GeoPosition {

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * Set only by the MapGeoPosition constructor; otherwise stays 0.
     */
    private transient long geocodeStartTime;

    public GeoPosition() {
    }

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPosition(MapGeoPosition position) {
        // A null map position leaves (0, 0), which withCoordinates reports as no coordinates.
        if (position != null) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
            this.geocodeStartTime = position.getGeocodeStartTime();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean withCoordinates() {
        // Only the exact point (0, 0) is treated as unset.
        return latitude != 0.0 || longitude != 0.0;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }
}
