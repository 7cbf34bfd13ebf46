/*
 * Gson fills the nested data object from the JSON, and getOrders unwraps its orders list.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The answer listing the orders of a special-transport bundle. */
@Keep
public class JaldaToOrderResponse {

    @Keep
    static class Data {
        @SerializedName("orders")
        List<JaldaToOrder> orders;
    }

    @SerializedName("data")
    private Data data;

    public List<JaldaToOrder> getOrders() {
        // A missing data object or a missing orders key gives a new empty list, never null.
        return data != null && data.orders != null ? data.orders : new ArrayList<>();
    }
}
