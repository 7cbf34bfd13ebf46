package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A discount a card gives. */
@Keep
public class Discount {

    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private double value;

    public double getDiscount() {
        return value;
    }

    /** The discounts as JSON text, for the cache. */
    public static String toJson(List<Discount> discounts) {
        return new Gson().toJson(discounts);
    }
}
