package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The order the client is putting together: the route (departure first, then the destinations in
 * order), when to go, the chosen crew and the details for the driver.
 */
@Keep
public class UncreatedOrder extends Order {

    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private List<EntrancePoint> entrancePoints = new ArrayList<>();
    private boolean departureTimeNow = true;
    private Date departureTime;
    private CrewInfo selectedCrew;
    private boolean useAutoSearch = true;
    private boolean addressChanged;
    private String comment;
    private String phoneToDial;
    private String passengerName;
    private String flightNumber;
    private MapGeoPosition[] track;
    private String currentGuid = UUID.randomUUID().toString();

    public UncreatedOrder() {
    }

    @Override
    public Type getType() {
        return Type.UNCREATED;
    }

    /** Not created yet: no server state. */
    @Override
    public String getState() {
        return null;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        addressChanged = true;
    }

    public int getAddressesCount() {
        return addresses.size();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (addresses.isEmpty()) {
            addresses.add(address);
        } else {
            addresses.set(0, address);
        }
        addressChanged = true;
    }

    /** The first destination, or null when there is none. */
    public AddressBeforeCreating getDestinationAddress() {
        return getDestinationAddressAtIndex(0);
    }

    /** Sets the first destination. */
    public void setDestinationAddress(AddressBeforeCreating address) {
        setDestinationAddressAtIndex(address, 0);
    }

    public int getDestinationAddressesCount() {
        return Math.max(addresses.size() - 1, 0);
    }

    /** The destination at index (0 is the first after the departure), or null. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int position = index + 1;
        return index >= 0 && position < addresses.size() ? addresses.get(position) : null;
    }

    /** Sets the destination at index; the route grows with empty places up to it when shorter. */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        if (index < 0) {
            return;
        }
        int position = index + 1;
        while (addresses.size() <= position) {
            addresses.add(null);
        }
        addresses.set(position, address);
        addressChanged = true;
    }

    public void addDestinationAddress(AddressBeforeCreating address) {
        if (addresses.isEmpty()) {
            addresses.add(null);
        }
        addresses.add(address);
        addressChanged = true;
    }

    public void removeDestinationAddressAtIndex(int index) {
        int position = index + 1;
        if (index >= 0 && position < addresses.size()) {
            addresses.remove(position);
            addressChanged = true;
        }
    }

    public void removeAllDestinationAddress() {
        while (addresses.size() > 1) {
            addresses.remove(addresses.size() - 1);
        }
        addressChanged = true;
    }

    /** The stops on the way: the destinations before the last one. */
    public List<AddressBeforeCreating> getStopsAddress() {
        List<AddressBeforeCreating> stops = new ArrayList<>();
        for (int i = 1; i < addresses.size() - 1; i++) {
            stops.add(addresses.get(i));
        }
        return stops;
    }

    public boolean isStopsExists() {
        return !getStopsAddress().isEmpty();
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

    public List<EntrancePoint> getEntrancePoints() {
        return entrancePoints;
    }

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    /** Going now clears the chosen time and makes the order not a prior one. */
    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
        if (departureTimeNow) {
            departureTime = null;
            prior = false;
            sourceTime = null;
        }
    }

    /** Back to going now. */
    public void setDepartureTimeNow() {
        setDepartureTimeNow(true);
    }

    /** The departure time: the order is a prior one when it has a time and does not go now (callers set "now" first). */
    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
        this.departureTimeNow = departureTime == null || departureTimeNow;
        this.prior = !this.departureTimeNow;
        this.sourceTime = departureTime == null ? null
                : new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(departureTime);
    }

    public void setDepartureTime(long departureTimeMillis) {
        setDepartureTime(new Date(departureTimeMillis));
    }

    public Date getDepartureTimeInDateFormat() {
        return departureTime;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    /** Identifies this draft in requests so the server can tell repeats of one creation apart. */
    public String getCurrentGuid() {
        return currentGuid;
    }
}
