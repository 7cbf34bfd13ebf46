/*
 * Gson fills a city and its nested circle from the server's JSON, while the transient selected
 * flag lives only in memory and is set by callers. Equality and hashing use only the geo object id
 * and the name, so two copies of a city with different areas, visibility or selection compare
 * equal.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

/** A city the service works in: its name, its area (polygon and circle) and whether it is shown. */
@Keep
public class CityInfo {

    /** The city's circle: centre and radius in metres. */
    @Keep
    public static class CityCircle {
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;
        @SerializedName("radius")
        private double radius;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }

        /**
         * A centre counts as set when either coordinate is non-zero; Gson leaves absent lat and
         * lon at 0.0, so a circle without them reports false.
         */
        public boolean centerExists() {
            return latitude != 0.0 || longitude != 0.0;
        }
    }

    @SerializedName("geo_object_id")
    private long geoObjectId;
    @SerializedName("name")
    private String name;
    /**
     * Stays true when the JSON has no visible key, because Gson builds the object through its
     * no-argument constructor, which runs this initialiser.
     */
    @SerializedName("visible")
    private boolean visible = true;
    @SerializedName("circle")
    private CityCircle cityCircle;
    @SerializedName("polygon")
    private List<MapGeoPosition> polygon;
    private transient boolean selected;

    public long getGeoObjectId() {
        return geoObjectId;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    public List<MapGeoPosition> getPolygon() {
        return polygon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CityInfo)) return false;
        CityInfo that = (CityInfo) o;
        return geoObjectId == that.geoObjectId && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // Folds the long id's two halves into an int, multiplies by 31 and adds the name's hash;
        // for example id 5 with a null name gives 155.
        return (int) (geoObjectId ^ (geoObjectId >>> 32)) * 31 + (name != null ? name.hashCode() : 0);
    }
}
