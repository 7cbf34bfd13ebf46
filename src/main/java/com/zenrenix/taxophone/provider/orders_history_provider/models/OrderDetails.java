package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The details of a past order loaded apart from its list entry. */
@Keep
public class OrderDetails {

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("duration_minutes")
    private int durationMinutes;

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }
}
