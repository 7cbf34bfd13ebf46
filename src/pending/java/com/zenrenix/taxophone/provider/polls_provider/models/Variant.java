package com.zenrenix.taxophone.provider.polls_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** An answer of a poll, possibly with a comment the client adds to it. */
@Keep
public class Variant {

    @SerializedName("code")
    private int code;
    @SerializedName("enable_comment")
    private boolean enableComment;
    private transient boolean selected;
    private transient String comment;

    public int getCode() {
        return code;
    }

    public boolean isEnableComment() {
        return enableComment;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getComment() {
        return comment;
    }
}
