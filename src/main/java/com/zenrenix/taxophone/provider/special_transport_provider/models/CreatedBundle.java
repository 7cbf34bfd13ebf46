/*
 * Gson fills the order from the current-orders answer; the departure time zone is the only field
 * with a setter, so it can be replaced after parsing.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.List;

/** A simple special-transport order (one crew) in the current-orders list. */
@Keep
public class CreatedBundle {

    @SerializedName("id")
    private long id;
    @SerializedName("state")
    private String state;
    /** The start (yyyyMMddHHmmss). */
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("is_prior")
    private boolean prior;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("departure_timezone")
    private TaxophoneTimeZone departureTimezone;

    public long getId() {
        return id;
    }

    public JaldaToOrderStatus getStatus() {
        // The raw state string is kept and converted through JaldaToOrderStatus.fromValue on every
        // call, so the result follows whatever that mapping does with unknown values.
        return JaldaToOrderStatus.fromValue(state);
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public boolean isPrior() {
        return prior;
    }

    public List<AddressAfterCreating> getAddresses() {
        // The list Gson created is returned as is, null when the server sent no addresses, so a
        // caller's changes edit this order.
        return addresses;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }
}
