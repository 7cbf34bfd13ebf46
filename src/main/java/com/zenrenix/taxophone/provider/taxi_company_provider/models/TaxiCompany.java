package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The taxi company of a city: its office phone, contact e-mail, web address and tariffs page (HTML). */
@Keep
public class TaxiCompany {

    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("url")
    private String url;
    @SerializedName("tariffs")
    private String tariffs;

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getTariffs() {
        return tariffs;
    }
}
