package com.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A news item of a service. */
@Keep
public class NewsItem {

    @SerializedName("id")
    private long itemId;
    @SerializedName("vtm_key")
    private String vtmKey;

    public long getItemId() {
        return itemId;
    }

    public String getVtmKey() {
        return vtmKey;
    }
}
