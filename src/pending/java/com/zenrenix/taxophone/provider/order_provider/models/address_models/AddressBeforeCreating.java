package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

/**
 * An address of an order that is still being put together (from the map, a search, the history or
 * the favourites).
 */
@Keep
public class AddressBeforeCreating extends Address {

    public AddressBeforeCreating() {
        super();
    }

    /** An address known by its text only. */
    public AddressBeforeCreating(String title) {
        super();
        this.title = title;
    }

    public AddressBeforeCreating(Address other) {
        super(other);
    }

    public AddressBeforeCreating(SuggestedAddress suggestedAddress) {
        super(suggestedAddress);
    }

    public AddressBeforeCreating(SuggestedAddress suggestedAddress, String obtainedFrom) {
        super(suggestedAddress);
        this.obtainedFrom = obtainedFrom;
    }

    /** The address moved to one of its entrances: the entrance's point and number. */
    public AddressBeforeCreating(EntrancePoint entrancePoint, Address address) {
        super(address);
        if (entrancePoint != null) {
            this.latitude = entrancePoint.getLatitude();
            this.longitude = entrancePoint.getLongitude();
            this.entranceNumber = entrancePoint.getName();
        }
    }

    /** True for the addresses known by their point only (no geocoded text). */
    public boolean isByLocationAddress() {
        return this instanceof AddressBeforeCreatingByCoordinate;
    }

    /** The text under a favourite's own name: its address, else the usual subtitle. */
    public String getSubtitleForFavorite() {
        if (name != null && !name.isEmpty() && title != null && !title.isEmpty()) {
            return title;
        }
        return subtitle;
    }
}
