package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A kind of day a trip runs on (working day, holiday ...), by its name. */
@Keep
public class DayType {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
