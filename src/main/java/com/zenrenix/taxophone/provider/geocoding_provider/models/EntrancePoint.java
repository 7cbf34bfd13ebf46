/*
 * Entrance of a building read from JSON (name, lat, lon), with a local active mark not carried in
 * JSON; equality and hashing use name and coordinates only.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** An entrance of a building: its number (name) and point; the one chosen is marked active. */
@Keep
public class EntrancePoint {

    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * transient keeps this out of Gson's reading and writing; it is set only through setActive.
     */
    private transient boolean active;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean withCoordinates() {
        // The point (0, 0) counts as having no coordinates.
        return latitude != 0.0 || longitude != 0.0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntrancePoint)) return false;
        EntrancePoint that = (EntrancePoint) o;
        // Double.compare makes NaN equal to NaN but 0.0 differ from -0.0; the active mark takes no
        // part.
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0
                && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // doubleToLongBits agrees with the Double.compare equality above, so equal entrances get
        // equal hashes.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32)) * 31 + (name != null ? name.hashCode() : 0);
    }
}
