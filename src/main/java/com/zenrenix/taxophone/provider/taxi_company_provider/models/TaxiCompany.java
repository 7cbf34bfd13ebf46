package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The taxi company of a city: its contact e-mail and web address. */
@Keep
public class TaxiCompany {

    @SerializedName("email")
    private String email;
    @SerializedName("url")
    private String url;

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }
}
