/*
 * Gson fills the fields from the server's JSON by their serialized names, and the getters return
 * them unchanged; after parsing, only the departure time zone can be replaced.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.List;

/** An order bundle: a special-transport order for several machines. */
@Keep
public class OrderBundle {

    public enum State {
        /**
         * These serialized names map the server's lowercase state strings to the constants, so
         * renaming a constant does not change the JSON it reads.
         */
        @SerializedName("new")
        NEW,
        @SerializedName("in_work")
        IN_WORK,
        @SerializedName("finished")
        FINISHED
    }

    @SerializedName("id")
    private long id;
    @SerializedName("type_id")
    private int typeId;
    @SerializedName("state")
    private State state;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("attribute_values")
    private List<RequirementState> requirements;
    /** The start of the work (yyyyMMddHHmmss). */
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("departure_timezone")
    private TaxophoneTimeZone departureTimezone;

    public long getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public State getState() {
        return state;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isNew() {
        // Compares by identity, so a bundle whose JSON lacks a state, leaving it null, counts as
        // not new.
        return state == State.NEW;
    }

    public List<AddressAfterCreating> getAddresses() {
        // Returns null when the JSON has no addresses key; no empty list is substituted here.
        return addresses;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        // Replaces whatever departure_timezone the JSON gave.
        this.departureTimezone = departureTimezone;
    }
}
