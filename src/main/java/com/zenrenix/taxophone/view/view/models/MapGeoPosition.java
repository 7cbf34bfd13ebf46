/*
 * Holds a latitude/longitude pair built from the app's crew, address and location types, and
 * converts it to the point types of the mapping SDKs it imports. It serializes with Java
 * serialization and, through Gson, under the keys lat and lon. The pair (0, 0) counts as having no
 * coordinates. Equality and hashing compare coordinates after rounding to PRECISION decimals and
 * leave geocodeStartTime out.
 */
package com.zenrenix.taxophone.view.view.models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.yandex.mapkit.geometry.Point;

import app.favorite.model.AbstractTitledItem;

import ru.dgis.sdk.coordinates.GeoPoint;

import java.io.Serializable;

@Keep
public class MapGeoPosition implements Serializable {

    /**
     * Number of decimal places kept when coordinates are compared or hashed; a sixth decimal of a
     * degree of latitude is about a tenth of a metre.
     */
    public static final int PRECISION = 6;

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * Not part of equals, hashCode or toString, so two positions that differ only here are equal.
     */
    private long geocodeStartTime;

    /**
     * Leaves both coordinates at 0, which withCoordinates reports as no coordinates.
     */
    public MapGeoPosition() { }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Prefers the key point at the head of the crew's key points, read with peek so it is not
     * removed, when it has coordinates. Otherwise it falls back to the crew's own coordinates, and
     * if those are missing too the position stays (0, 0).
     */
    public MapGeoPosition(CrewInfo crewInfo) {
        if (!crewInfo.getCrewKeyPoints().isEmpty()) {
            KeyPoint crewInfoKeyPoint = crewInfo.getCrewKeyPoints().peek();
            if (crewInfoKeyPoint != null && crewInfoKeyPoint.withCoordinates()) {
                this.latitude = crewInfoKeyPoint.getLatitude();
                this.longitude = crewInfoKeyPoint.getLongitude();
            } else {
                setCoordByOldWay(crewInfo);
            }
        } else {
            setCoordByOldWay(crewInfo);
        }
    }

    /**
     * Leaves the fields untouched when the crew has no coordinates.
     */
    private void setCoordByOldWay(CrewInfo crewInfo) {
        if (crewInfo != null && crewInfo.withCoordinates()) {
            latitude = crewInfo.getLatitude();
            longitude = crewInfo.getLongitude();
        }
    }

    /**
     * Copies only a source that is non-null and has coordinates; otherwise the new position is (0,
     * 0).
     */
    public MapGeoPosition(MapGeoPosition mapGeoPosition) {
        if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
            this.latitude = mapGeoPosition.latitude;
            this.longitude = mapGeoPosition.longitude;
        }
    }

    public MapGeoPosition(AbstractTitledItem item) {
        throw null;
    }

    public MapGeoPosition(AddressBeforeCreating beforeCreatingAddress) {
        this.latitude = beforeCreatingAddress.getLatitude();
        this.longitude = beforeCreatingAddress.getLongitude();
    }

    public MapGeoPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public MapGeoPosition(AddressAfterCreating afterCreatingAddress) {
        this.latitude = afterCreatingAddress.getLatitude();
        this.longitude = afterCreatingAddress.getLongitude();
    }

    /**
     * True unless both values are exactly 0, so (0, 30) counts as set while the point (0, 0)
     * itself is treated as empty.
     */
    public boolean withCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Point getPoint() {
        return new Point(latitude, longitude);
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint getOmsGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    /**
     * Проверить, равны ли координаты, сравнивая значения до 6 знака после запятой.
     *
     * @param other другой объект, с которым происходит сравнение
     * @return true, если координаты равны с точностью до 6 знаков после запятой.
     */
    public boolean approximatelyEquals(MapGeoPosition other) {
        // Two empty positions are already equal here, so they count as approximately equal despite
        // the check below.
        if (this.equals(other)) {
            return true;
        }

        // Past the equals check, a null or empty side never matches.
        if (other == null || !other.withCoordinates() || !this.withCoordinates()) {
            return false;
        }

        // Latitude is checked first and a mismatch returns early. For example, 55.7512341 and
        // 55.7512344 both keep 55.751234 at six places and match.
        double thisLat = NumberUtils.round(this.latitude, PRECISION);
        double otherLat = NumberUtils.round(other.latitude, PRECISION);

        if (thisLat != otherLat) {
            return false;
        }

        double thisLon = NumberUtils.round(this.longitude, PRECISION);
        double otherLon = NumberUtils.round(other.longitude, PRECISION);

        return thisLon == otherLon;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Because getClass is compared, an instance of a subclass never equals a plain
        // MapGeoPosition.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        MapGeoPosition geoPos = (MapGeoPosition) other;

        // Both sides go through roundValue at PRECISION before Double.compare, so floating-point
        // noise beyond the sixth decimal does not break equality.
        boolean isLatEqual =
                Double.compare(NumberUtils.roundValue(geoPos.latitude, PRECISION).doubleValue(),
                        NumberUtils.roundValue(this.latitude, PRECISION).doubleValue()) == 0;
        boolean isLongEqual =
                Double.compare(NumberUtils.roundValue(geoPos.longitude, PRECISION).doubleValue(),
                        NumberUtils.roundValue(this.longitude, PRECISION).doubleValue()) == 0;

        return isLatEqual && isLongEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same rounded values that equals compares, so equal positions get equal hash
        // codes.
        double roundedLat = NumberUtils.roundValue(this.latitude, PRECISION).doubleValue();
        double roundedLon = NumberUtils.roundValue(this.longitude, PRECISION).doubleValue();
        return 31 * Double.valueOf(roundedLat).hashCode() + Double.valueOf(roundedLon).hashCode();
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Setters change the values that equals and hashCode use, so a position changed while it sits
     * in a hash-based collection can no longer be found there.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the raw, unrounded coordinates, so two equal positions may print differently.
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
