/*
 * Gson model of one news item: each field is filled from the JSON key named in its annotation, and
 * @Keep stops the shrinker from removing or renaming the class. Instances are read-only here, and
 * subclasses copy an existing item through the protected constructor.
 */
package com.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A news item of a service: header, text, picture and when it was published; read or not. */
@Keep
public class NewsItem {

    @SerializedName("id")
    private long itemId;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("header")
    private String header;
    @SerializedName("body")
    private String body;
    @SerializedName("picture_url")
    private String pictureUrl;
    @SerializedName("create_time")
    private Date createTime;
    @SerializedName("was_read")
    private boolean wasRead;

    /**
     * Gson builds items through this constructor.
     */
    public NewsItem() {
    }

    /**
     * Field-by-field copy in which createTime is the same Date object, so changing it through one
     * item changes the other.
     */
    protected NewsItem(NewsItem other) {
        itemId = other.itemId;
        vtmKey = other.vtmKey;
        header = other.header;
        body = other.body;
        pictureUrl = other.pictureUrl;
        createTime = other.createTime;
        wasRead = other.wasRead;
    }

    public long getItemId() {
        return itemId;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public boolean isWasRead() {
        return wasRead;
    }
}
