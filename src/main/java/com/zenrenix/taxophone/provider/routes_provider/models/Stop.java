/*
 * Gson model of one stop, named and placed by lat and lon.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A stop of route transport. */
@Keep
public class Stop {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A stop counts as placed when either coordinate is nonzero. Gson leaves both at 0.0 when lat
     * and lon are missing, so (0.0, 0.0) answers false and (55.7, 0.0) answers true.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }
}
