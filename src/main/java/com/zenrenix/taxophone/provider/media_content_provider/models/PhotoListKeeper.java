/*
 * Keeps three lists of path strings and turns them into JSON text and back with one shared Gson.
 * The constructor copies each list and puts an empty list in place of null. Gson does not call
 * that constructor when reading, so a list absent from the text stays null, and isEmpty and the
 * getters' callers must allow for that.
 */
package com.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a feedback kept between screens: the selected files, those already sent and those
 * added, as JSON text.
 */
public class PhotoListKeeper {

    private static final Gson GSON = new Gson();

    private List<String> selected;
    private List<String> send;
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        // Copies, so later changes to the caller's list do not reach the keeper.
        this.selected = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
        this.send = send != null ? new ArrayList<>(send) : new ArrayList<>();
        this.added = added != null ? new ArrayList<>(added) : new ArrayList<>();
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return GSON.toJson(keeper);
    }

    /** An empty keeper for missing or unreadable text. */
    public static PhotoListKeeper fromJsonString(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                PhotoListKeeper keeper = GSON.fromJson(json, PhotoListKeeper.class);
                // Gson gives null for text such as "null", which also falls through to an empty
                // keeper.
                if (keeper != null) {
                    return keeper;
                }
            } catch (JsonSyntaxException ignored) {
                // unreadable text: start empty
            }
        }
        return new PhotoListKeeper(null, null, null);
    }

    public boolean isEmpty() {
        return (selected == null || selected.isEmpty()) && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
