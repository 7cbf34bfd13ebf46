package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * An address of an order that is still being put together (from the map, a search, the history or
 * the favourites).
 */
@Keep
public class AddressBeforeCreating extends Address {

    /** Set for the addresses known by their point only (no geocoded text). */
    protected transient boolean byLocation;

    public AddressBeforeCreating() {
        super();
    }

    /** An address known by its text only. */
    public AddressBeforeCreating(String title) {
        super();
        this.title = title;
    }

    /** A copy of another address (a created one, a suggested one ...). */
    public AddressBeforeCreating(Address other) {
        super(other);
    }

    /** A copy of another address, noting how it was chosen ("map", "search"). */
    public AddressBeforeCreating(Address other, String obtainedFrom) {
        super(other);
        this.obtainedFrom = obtainedFrom;
    }

    /** An address picked from the history: its name, text, point and entrance. */
    public AddressBeforeCreating(HistoryAddress historyAddress) {
        super();
        this.id = historyAddress.getId();
        this.name = historyAddress.getName();
        this.title = historyAddress.getTitle();
        this.subtitle = historyAddress.getSubtitle();
        this.latitude = historyAddress.getLatitude();
        this.longitude = historyAddress.getLongitude();
        this.entranceNumber = historyAddress.getEntranceNumber();
        this.cleanCity = historyAddress.getCleanCity();
        this.cleanPoi = historyAddress.getIsCleanPoi() != 0;
        this.obtainedFrom = "history";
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
        return byLocation;
    }

    /** The text under a favourite's own name: its address, else the usual subtitle. */
    public String getSubtitleForFavorite() {
        if (name != null && !name.isEmpty() && title != null && !title.isEmpty()) {
            return title;
        }
        return subtitle;
    }
}
