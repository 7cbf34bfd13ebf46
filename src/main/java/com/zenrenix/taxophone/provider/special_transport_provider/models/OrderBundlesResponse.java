/*
 * Gson fills the nested data object from the JSON's order_bundles key, and getOrderBundles unwraps
 * that list.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The answer listing the client's order bundles. */
@Keep
public class OrderBundlesResponse {

    @Keep
    static class Data {
        @SerializedName("order_bundles")
        List<OrderBundle> orderBundles;
    }

    @SerializedName("data")
    private Data data;

    public List<OrderBundle> getOrderBundles() {
        // Either level missing gives a new empty list, so the result is never null.
        return data != null && data.orderBundles != null ? data.orderBundles : new ArrayList<>();
    }
}
