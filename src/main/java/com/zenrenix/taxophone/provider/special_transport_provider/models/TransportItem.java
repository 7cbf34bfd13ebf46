package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.Date;

/** One kind of machine offered for a special-transport order and when it is free. */
@Keep
public class TransportItem {

    @SerializedName("crew_type")
    public CrewType crewType;
    /** True when the machine can be taken. */
    @SerializedName("status")
    public boolean status;
    @SerializedName("start_time")
    public Date startTime;
    @SerializedName("finish_time")
    public Date finishTime;

    public TransportItem(CrewType crewType) {
        this.crewType = crewType;
    }
}
