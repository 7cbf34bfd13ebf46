package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes a client makes to a created order before sending them: the route (departure first,
 * then the destinations), the passenger and the phone for the driver, the crew type used.
 */
@Keep
public class UpdatedOrder {

    /** The server accepted the update. */
    public static final int SUCCESS = 0;
    /** The server refused a value of the update (or gave no usable answer). */
    public static final int ATTR_ERROR = 135;

    /** Which part of the order a change check looks at. */
    public enum ChangeType {
        ALL,
        ADDRESSES
    }

    /** The server's answer to an update. */
    @Keep
    public static class UpdateResult {
        public int code;
        public String message;
        public String incorrectField;
        public boolean canCreateOrder;
    }

    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private int selectedArrivalIndex;
    private String phoneToDial;
    private String passenger;
    private Integer crewGroupId;
    private CrewType usedCrewType;
    private TaxophoneTimeZone departureTimezone;
    private boolean needCustomValidate;

    /** The route as the server takes it. */
    public List<AddressAfterCreating> getAddresses() {
        List<AddressAfterCreating> result = new ArrayList<>();
        for (AddressBeforeCreating address : addresses) {
            result.add(address == null ? new AddressAfterCreating() : new AddressAfterCreating(address, true));
        }
        return result;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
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
    }

    public void setDepAddress(AddressBeforeCreating address) {
        setDepartureAddress(address);
    }

    /** The last destination, or null when there is none. */
    public AddressBeforeCreating getDestinationAddress() {
        return addresses.size() < 2 ? null : addresses.get(addresses.size() - 1);
    }

    public int getDestinationAddressesCount() {
        return Math.max(addresses.size() - 1, 0);
    }

    /** The destination at index (0 is the first after the departure), or null. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int position = index + 1;
        return index >= 0 && position < addresses.size() ? addresses.get(position) : null;
    }

    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        if (index < 0) {
            return;
        }
        int position = index + 1;
        while (addresses.size() <= position) {
            addresses.add(null);
        }
        addresses.set(position, address);
    }

    /** The stops on the way: the destinations before the last one. */
    public List<AddressBeforeCreating> getStopsAddress() {
        List<AddressBeforeCreating> stops = new ArrayList<>();
        for (int i = 1; i < addresses.size() - 1; i++) {
            stops.add(addresses.get(i));
        }
        return stops;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public CrewType getUsedCrewType() {
        return usedCrewType;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }
}
