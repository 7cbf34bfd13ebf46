package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A stop of a trip with the time the trip passes it. */
@Keep
public class RoutePoint {

    @SerializedName("stop")
    private Stop stop;
    @SerializedName("time")
    private String time;

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
