package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The feedback a client left on a finished order: the rating, a comment, the ticked marks and the photos sent with it. */
@Keep
public class Feedback {

    /** A feedback mark, by its requirement id. */
    @Keep
    public static class Attributes {
        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }
    }

    @SerializedName("rating")
    private int rating;
    @SerializedName("comment")
    private String comment;
    @SerializedName("attributes")
    private List<Attributes> attributes;
    /** The photos' addresses, in the order they were sent. */
    @SerializedName("photos")
    private List<String> photos;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public List<String> getPhotos() {
        return photos;
    }
}
