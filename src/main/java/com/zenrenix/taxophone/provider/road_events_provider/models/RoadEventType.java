package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;

/** A kind of road event a client can report. */
@Keep
public class RoadEventType {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The icon shown for the kind. */
    public int getIconResource() {
        return R.drawable.ic_question;
    }
}
