package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A ready departure time offered for a pre-order ("in 30 min", "18:00" ...). */
@Keep
public class PreOrderTemplate {

    @SerializedName("time")
    private String timeString;
    @SerializedName("selected")
    private boolean selected;

    public String getTimeString() {
        return timeString;
    }

    public boolean isSelected() {
        return selected;
    }

    /** A template without a time cannot be offered. */
    public boolean isCorrect() {
        return timeString != null && !timeString.isEmpty();
    }
}
