/*
 * Gson model shared by the order's address types: fields map to the JSON keys in their
 * annotations, and the transient geocodeStartTime is never written or read. The copy constructor
 * carries every field, the transient one included, and the subclasses build on it. A point of
 * exactly 0/0 means no point, and emptiness combines that with a blank title. Equality looks only
 * at the point, the title, the name and the client's details, and the hash uses a subset of those,
 * so equal addresses always hash alike.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * What every address of the app carries: the point, the texts shown for it (title, subtitle, the
 * client's own name for it), the address in the form the server reads (tmAddress) and the details
 * a client adds (entrance, apartment, comment), plus where the app got it from.
 */
@Keep
public class Address {

    /**
     * Integer rather than int, so an address without an id holds null.
     */
    @SerializedName("id")
    protected Integer id;
    @SerializedName("lat")
    protected double latitude;
    @SerializedName("lon")
    protected double longitude;
    @SerializedName("title")
    protected String title;
    @SerializedName("subtitle")
    protected String subtitle;
    @SerializedName("name")
    protected String name;
    @SerializedName("city")
    protected String city;
    @SerializedName("clean_city")
    protected String cleanCity;
    @SerializedName("clean_poi")
    protected boolean cleanPoi;
    @SerializedName("poi")
    protected String poi;
    @SerializedName("favorite")
    protected boolean favorite;
    @SerializedName("tm_address")
    protected String tmAddress;
    @SerializedName("entrance")
    protected String entranceNumber;
    @SerializedName("apartment")
    protected String apartmentNumber;
    @SerializedName("comment")
    protected String comment;
    /** "map", "search" ...: how the address was chosen. */
    @SerializedName("obtained_from")
    protected String obtainedFrom = "";
    /** When the geocoding that gave this address started; only kept in the app. */
    protected transient long geocodeStartTime;

    /**
     * Gson builds addresses through this constructor, so the field initialisers run and
     * obtainedFrom starts as "" when the text has no obtained_from key.
     */
    public Address() {
    }

    /** A copy of other's fields. */
    public Address(Address other) {
        // A null source leaves the defaults: no point, null texts and obtainedFrom as "".
        if (other == null) {
            return;
        }
        id = other.id;
        latitude = other.latitude;
        longitude = other.longitude;
        title = other.title;
        subtitle = other.subtitle;
        name = other.name;
        city = other.city;
        cleanCity = other.cleanCity;
        cleanPoi = other.cleanPoi;
        poi = other.poi;
        favorite = other.favorite;
        tmAddress = other.tmAddress;
        entranceNumber = other.entranceNumber;
        apartmentNumber = other.apartmentNumber;
        comment = other.comment;
        obtainedFrom = other.obtainedFrom;
        // Copied even though it is transient, so a copy keeps the in-app timing that a JSON round
        // trip would drop.
        geocodeStartTime = other.geocodeStartTime;
    }

    /** True when the address has a point other than 0/0. */
    public boolean withCoordinates() {
        // Exact comparison: only 0/0 means no point, so latitude 0 with longitude 37.6 still
        // counts as having one.
        return latitude != 0.0 || longitude != 0.0;
    }

    /** True when there is neither a point nor any text to show. */
    public boolean isEmptyAddress() {
        // Subtitle and name are not looked at, so an address with only a name and no point counts
        // as empty.
        return !withCoordinates() && isEmptyTitle();
    }

    public boolean isEmptyTitle() {
        return title == null || title.trim().isEmpty();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    /**
     * Null-safe string equality: two nulls match, but null and "" do not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Two addresses are equal when point, texts and details match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass equal a plain Address with the same compared fields; subclass
        // fields such as the stop time are ignored.
        if (!(o instanceof Address)) return false;
        Address that = (Address) o;
        // id, subtitle, city, poi, favorite, tmAddress and obtainedFrom are left out, so the same
        // place picked from the map and from a search compares equal. Double.compare treats NaN as
        // equal to itself and 0.0 as different from -0.0.
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && same(title, that.title)
                && same(name, that.name)
                && same(entranceNumber, that.entranceNumber)
                && same(apartmentNumber, that.apartmentNumber)
                && same(comment, that.comment);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares: the coordinates by their bits, which matches
        // Double.compare, and the title. Equal addresses therefore share a hash, and any field
        // added here must also be compared in equals.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        // Folds the high 32 bits into the low ones before mixing in the title's hash; overflow
        // just wraps.
        return (int) (bits ^ (bits >>> 32)) * 31 + (title != null ? title.hashCode() : 0);
    }
}
