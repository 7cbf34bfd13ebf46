/*
 * Gson fills the fields from the server's JSON, while the chosen duration lives only in memory:
 * being transient, it is neither read nor written by Gson, so it starts as null and the default
 * applies until setDuration is called.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

/** A kind of work special transport can be ordered for, with its duration in hours. */
@Keep
public class WorkType {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("default_duration")
    private int defaultDuration;
    @SerializedName("can_change_duration")
    private boolean canChangeDuration;
    @SerializedName("requirements")
    private List<Requirement> requirements;
    private transient Integer duration;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    /** The hours chosen, else the default. */
    public int getDuration() {
        // Example: with default_duration 4 this gives 4 until setDuration(6) is called, then 6.
        return duration != null ? duration : defaultDuration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public List<Requirement> getRequirements() {
        // A missing requirements key gives a new empty list rather than null.
        return requirements != null ? requirements : new ArrayList<>();
    }
}
