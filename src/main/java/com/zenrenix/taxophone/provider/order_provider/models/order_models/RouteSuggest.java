package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One suggested route and whether it is taken on its way back. */
@Keep
public class RouteSuggest {

    @SerializedName("route_id")
    private long routeId;
    @SerializedName("back_way")
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}
