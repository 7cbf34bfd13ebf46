/*
 * Address suggestion that adds to Address a kind, place id, database id, house and a transient
 * source and houses flag. It is built from a plain title, copied from another Address, filled from
 * a saved DisplayingAddress, or moved onto an entrance, where its kind becomes ENTRANCE; Gson
 * reads and writes the non-transient fields by their JSON names.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

import app.favorite.model.DisplayingAddress;

/**
 * An address a geocoder or the address search offers: besides the address itself, what kind of
 * place it is, which source gave it and, for saved addresses, its database id.
 */
@Keep
public class SuggestedAddress extends Address {

    /** What kind of place an offered address is. */
    @Keep
    public enum AddressKind {
        /**
         * Gson reads and writes the kinds as the lower-case strings given here.
         */
        @SerializedName("street")
        STREET,
        @SerializedName("house")
        HOUSE,
        @SerializedName("point")
        POINT,
        @SerializedName("entrance")
        ENTRANCE
    }

    @SerializedName("kind")
    protected AddressKind addressType;
    @SerializedName("place_id")
    protected String placeId;
    @SerializedName("database_id")
    protected Integer databaseId;
    /**
     * transient, so Gson neither reads nor writes the source; it stays UNKNOWN unless a
     * constructor copies or sets it.
     */
    protected transient GeocodingFacade.GeocodingSource geocodingType = GeocodingFacade.GeocodingSource.UNKNOWN;
    @SerializedName("house")
    protected String house;
    /**
     * transient; it changes only through a copy or setNeedToSearchHouses.
     */
    protected transient boolean needToSearchHouses;

    /** An address known by its text only. */
    public SuggestedAddress(String title) {
        super();
        this.title = title;
    }

    public SuggestedAddress(Address other) {
        super(other);
        // The extra fields are copied only from another SuggestedAddress; for a plain Address they
        // keep their defaults, with a null kind and an UNKNOWN source.
        if (other instanceof SuggestedAddress) {
            SuggestedAddress suggested = (SuggestedAddress) other;
            addressType = suggested.addressType;
            placeId = suggested.placeId;
            databaseId = suggested.databaseId;
            geocodingType = suggested.geocodingType;
            needToSearchHouses = suggested.needToSearchHouses;
            house = suggested.house;
        }
    }

    /** A saved or history address shown in the lists. */
    public SuggestedAddress(DisplayingAddress address) {
        super();
        title = address.getTitle();
        subtitle = address.getSubtitle();
        name = address.getName();
        favorite = address.isFavorite();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        entranceNumber = address.getEntranceNumber();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
        databaseId = address.getId();
        // Saved addresses that are not entrances keep a null kind, so isStreet and
        // isEntranceAddress both return false.
        if (address.isEntrance()) {
            addressType = AddressKind.ENTRANCE;
        }
    }

    /** The offered address moved to one of its entrances. */
    public SuggestedAddress(EntrancePoint entrancePoint, SuggestedAddress address) {
        // The address is copied first and only its position, entrance number and kind are
        // replaced; a null entrancePoint yields a plain copy.
        this(address);
        if (entrancePoint != null) {
            latitude = entrancePoint.getLatitude();
            longitude = entrancePoint.getLongitude();
            entranceNumber = entrancePoint.getName();
            addressType = AddressKind.ENTRANCE;
        }
    }

    /** An address with nothing in it (a cleared field). */
    public static SuggestedAddress getEmpty() {
        // A new object is made on each call, so callers may change it without affecting others.
        return new SuggestedAddress("");
    }

    public AddressKind getAddressType() {
        return addressType;
    }

    public boolean isStreet() {
        // A null kind counts as not a street.
        return addressType == AddressKind.STREET;
    }

    public boolean isStreetAddress() {
        return isStreet();
    }

    public String getHouse() {
        return house;
    }

    public boolean isNeedToSearchHouses() {
        return needToSearchHouses;
    }

    public boolean isEntranceAddress() {
        return addressType == AddressKind.ENTRANCE;
    }

    public String getPlaceId() {
        return placeId;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public GeocodingFacade.GeocodingSource getGeocodingType() {
        return geocodingType;
    }

    public void setNeedToSearchHouses(boolean needToSearchHouses) {
        this.needToSearchHouses = needToSearchHouses;
    }
}
