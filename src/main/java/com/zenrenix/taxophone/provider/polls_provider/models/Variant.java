/*
 * A poll answer whose code, text and enableComment come from JSON. The transient selected and
 * comment fields hold the client's own choice, which Gson neither reads nor writes.
 */
package com.zenrenix.taxophone.provider.polls_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** An answer of a poll, possibly with a comment the client adds to it. */
@Keep
public class Variant {

    @SerializedName("code")
    private int code;
    @SerializedName("text")
    private String text;
    @SerializedName("enable_comment")
    private boolean enableComment;
    /**
     * After parsing these start as false and null, and only the setters below change them.
     */
    private transient boolean selected;
    private transient String comment;

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public boolean isEnableComment() {
        return enableComment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
