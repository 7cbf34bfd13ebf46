package com.zenrenix.taxophone.provider.order_canceling_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A reason a client can give for cancelling, or a reason the client writes (custom). */
@Keep
public class OrderCancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    private transient String customReason;
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomReason() {
        return customReason;
    }

    public void setCustomReason(String customReason) {
        this.customReason = customReason;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Neither an offered reason nor a written one. */
    public boolean isEmpty() {
        return id == 0 && (customReason == null || customReason.trim().isEmpty());
    }
}
