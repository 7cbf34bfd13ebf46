package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A road event shown on the map (an accident, a jam ...). */
@Keep
public class RoadEvent {

    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
