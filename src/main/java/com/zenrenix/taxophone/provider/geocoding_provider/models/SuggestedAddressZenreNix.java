package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;

/**
 * An address found by the service's own geocoder, built from its parts: street, house, city and
 * point of interest. The title is the street with the house (or the point's name), the subtitle
 * the city.
 */
@Keep
public class SuggestedAddressZenreNix extends SuggestedAddress {

    public SuggestedAddressZenreNix(String street, String house, String city, String point, GeoPosition position,
                                    AddressKind kind, GeocodingFacade.GeocodingSource source, String id) {
        super(buildTitle(street, house, point));
        this.city = city;
        this.subtitle = city;
        this.poi = point != null && !point.isEmpty() ? point : null;
        if (position != null) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
        }
        this.house = house;
        this.addressType = kind;
        this.geocodingType = source;
        this.placeId = id;
        this.tmAddress = title;
    }

    private static String buildTitle(String street, String house, String point) {
        if (point != null && !point.isEmpty()) {
            return point;
        }
        StringBuilder builder = new StringBuilder();
        if (street != null) builder.append(street);
        if (house != null && !house.isEmpty()) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(house);
        }
        return builder.toString();
    }
}
