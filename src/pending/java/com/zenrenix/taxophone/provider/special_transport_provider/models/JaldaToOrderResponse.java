package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The answer listing the client's special-transport orders with their states. */
@Keep
public class JaldaToOrderResponse {

    @Keep
    static class Data {
        @SerializedName("orders")
        List<CreatedBundleStateResponse> orders;
    }

    @SerializedName("data")
    private Data data;

    public List<CreatedBundleStateResponse> getOrders() {
        return data != null && data.orders != null ? data.orders : new ArrayList<>();
    }
}
