package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** What the payment gate knows of this device. */
@Keep
public class DeviceInfo {

    private static final DeviceInfo EMPTY = new DeviceInfo();

    @SerializedName("uid")
    private String uid;

    /** No device information. */
    public static DeviceInfo getEmpty() {
        return EMPTY;
    }
}
