package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Body of the request that gives an order of a bundle to a chosen crew. */
@Keep
public class SetCrewRequestForBundle {

    @SerializedName("order_id")
    public long orderId;
    @SerializedName("crew_id")
    public int crewId;
    @SerializedName("car_id")
    public long carId;
    @SerializedName("driver_id")
    public int driverId;
}
