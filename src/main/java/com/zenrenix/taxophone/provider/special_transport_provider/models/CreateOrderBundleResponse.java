package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The answer to an order-bundle creation: the new bundle's id. */
@Keep
public class CreateOrderBundleResponse {

    @SerializedName("code")
    private int code;
    @SerializedName("data")
    private Data data;

    public boolean isResultSuccess() {
        return code == 0;
    }

    public long getOrderBundleId() {
        return data != null ? data.orderBundleId : 0;
    }

    /** What the answer carries under "data". */
    @Keep
    public static class Data {
        @SerializedName("order_bundle_id")
        private long orderBundleId;
    }
}
