/*
 * Holds one process-wide set of values for a taxi comparison link: partner id and code, pickup and
 * drop-off addresses and a crew type id. Callers fill it through the setters on the shared
 * instance and read it back elsewhere. After destroy drops the instance, the next getInstance call
 * starts again from empty fields.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

@Keep
public class CompareTaxiLink {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile CompareTaxiLink instance;

    private String partnerId;
    private String partnerCode;
    private AddressBeforeCreating addressFrom;
    private AddressBeforeCreating addressTo;
    private int crewTypeId;

    public static void destroy() {
        instance = null;
    }

    public static CompareTaxiLink getInstance() {
        if (instance == null) {
            synchronized (CompareTaxiLink.class) {
                if (instance == null) {
                    instance = new CompareTaxiLink();
                }
            }
        }
        return instance;
    }

    /**
     * Checks without creating, unlike getInstance, which would build an empty instance.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public AddressBeforeCreating getAddressFrom() {
        return addressFrom;
    }

    /**
     * Returns a new Location on each call; with no pickup address its latitude and longitude stay
     * at 0, so callers cannot tell a missing address from that point.
     */
    public Location getAddressFromLocation() {
        Location location = new Location("dumb_provider");
        if (addressFrom != null) {
            location.setLatitude(addressFrom.getLatitude());
            location.setLongitude(addressFrom.getLongitude());
        }
        return location;
    }

    public AddressBeforeCreating getAddressTo() {
        return addressTo;
    }

    @NonNull
    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setAddressFrom(AddressBeforeCreating addressFrom) {
        this.addressFrom = addressFrom;
    }

    public void setAddressTo(AddressBeforeCreating addressTo) {
        this.addressTo = addressTo;
    }

    public void setCrewTypeId(@NonNull int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
