/*
 * Holds one achievement as Gson reads it from an "achievements" array, with each JSON key given by
 * @SerializedName. Values are set only by the constructor or by deserialisation and are read
 * through getters.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An achievement a client can reach: its texts and picture, the progress made towards its target,
 * whether it is reached (received) and whether it is offered to the client at all.
 */
@Keep
public class Achievement {

    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    @SerializedName("category")
    private String category;
    /**
     * progress and target are independent counts from the JSON; no ratio or bound is worked out
     * here.
     */
    @SerializedName("progress")
    private int progress;
    @SerializedName("target")
    private int target;
    /**
     * This single flag backs both isAchieved and isReceived.
     */
    @SerializedName("achieved")
    private boolean achieved;
    @SerializedName("reward")
    private String reward;
    @SerializedName("date")
    private String date;
    /**
     * Read separately from achieved, so any pairing of the two flags can arrive.
     */
    @SerializedName("available")
    private boolean available;
    @SerializedName("id")
    private int id;

    /**
     * Gson does not call this constructor: with no no-args constructor it allocates instances
     * without running one, so parsed values come only from the JSON.
     */
    public Achievement(String title, String description, String image, String category, int progress, int target,
                       boolean achieved, String reward, String date, boolean available, int id) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.category = category;
        this.progress = progress;
        this.target = target;
        this.achieved = achieved;
        this.reward = reward;
        this.date = date;
        this.available = available;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getCategory() {
        return category;
    }

    public int getProgress() {
        return progress;
    }

    public int getTarget() {
        return target;
    }

    public boolean isAchieved() {
        return achieved;
    }

    /** An achievement counts as received once it is reached. */
    public boolean isReceived() {
        return achieved;
    }

    public String getReward() {
        return reward;
    }

    public String getDate() {
        return date;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getId() {
        return id;
    }
}
