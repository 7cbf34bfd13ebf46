package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;

import java.util.List;

/**
 * Body of the request for the crews available to a special-transport order: who orders, the
 * route, when and for how long, and (optionally) the crew group asked for.
 */
@Keep
public class AvailableCrewInfoRequest {

    @SerializedName("client_id")
    public Integer clientId;
    @SerializedName("addresses")
    public List<AddressAfterCreating> addresses;
    @SerializedName("source_time")
    public String sourceTime;
    @SerializedName("is_now")
    public boolean sourceTimeIsNow;
    @SerializedName("comment")
    public String comment;
    @SerializedName("duration")
    public int durationMinutes;
    @SerializedName("crew_group_id")
    public Integer crewGroupId;
}
