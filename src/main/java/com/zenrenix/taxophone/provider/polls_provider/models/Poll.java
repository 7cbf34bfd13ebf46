/*
 * Poll and its answers come from JSON through Gson's field names. The requirements array is
 * transient, so Gson neither reads nor writes it. It stays null after parsing until
 * setRequirements is called. The attribute ids and the variants come straight from the server.
 */
package com.zenrenix.taxophone.provider.polls_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;


/** A poll the server asks a client: its answers and the attributes it asks to fill in. */
@Keep
public class Poll {

    @SerializedName("poll_id")
    private int pollId;
    @SerializedName("poll_type_id")
    private int pollTypeId;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("message")
    private String message;
    @SerializedName("required")
    private boolean required;
    /**
     * The time is kept as the raw string from the server, and nothing here parses it.
     */
    @SerializedName("timeout_time")
    private String timeoutTime;
    /**
     * These arrays are null when the JSON lacks the key, and the getters hand back the same arrays
     * rather than copies.
     */
    @SerializedName("variants")
    private Variant[] variants;
    /** Ids of the attributes the poll asks for. */
    @SerializedName("attributes")
    private int[] attributes;
    /**
     * Because the field is transient, it is filled only through setRequirements and never from the
     * parsed JSON.
     */
    private transient Requirement[] requirements;

    public int getPollId() {
        return pollId;
    }

    public int getPollTypeId() {
        return pollTypeId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRequired() {
        return required;
    }

    public String getTimeoutTime() {
        return timeoutTime;
    }

    public Variant[] getVariants() {
        return variants;
    }

    public int[] getAttributes() {
        return attributes;
    }

    public Requirement[] getRequirements() {
        return requirements;
    }

    public void setRequirements(Requirement[] requirements) {
        this.requirements = requirements;
    }
}
