package com.zenrenix.taxophone.provider.auth_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** How phone numbers of a country are entered: its code, prefix, input mask and check. */
@Keep
public class PhoneParams {

    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("phone_prefix")
    private String phonePrefix;
    @SerializedName("phone_mask")
    private String phoneMask;
    @SerializedName("phone_regexp")
    private String phoneRegexp;

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public String getPhoneMask() {
        return phoneMask;
    }

    public String getPhoneRegexp() {
        return phoneRegexp;
    }
}
