package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A road event the client is reporting, by its kind. */
@Keep
public class RoadEventCreateRequest {

    @SerializedName("type_id")
    private int typeId;

    public int getTypeId() {
        return typeId;
    }
}
