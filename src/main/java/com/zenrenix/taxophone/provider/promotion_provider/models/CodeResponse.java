package com.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A promo code as the server sends it. */
@Keep
public class CodeResponse {

    @SerializedName("code")
    private String code;
    @SerializedName("bonus")
    private double bonus;
    /** The last day the code is valid, yyyyMMdd; empty when it has no end. */
    @SerializedName("valid_date")
    private String validDate;
    @SerializedName("trips_left")
    private int tripsLeft;
    @SerializedName("kind")
    private String kind;

    public String getCode() {
        return code;
    }

    public double getBonus() {
        return bonus;
    }

    public String getValidDate() {
        return validDate;
    }

    public int getTripsLeft() {
        return tripsLeft;
    }

    public String getKind() {
        return kind;
    }
}
