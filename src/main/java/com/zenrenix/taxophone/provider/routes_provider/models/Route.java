/*
 * Gson model of one route. Each private field takes the server key named in its @SerializedName,
 * and each getter hands back the parsed value as is; the arrays come back as the same instances
 * Gson built, not copies.
 */
package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/** A route of route transport: its line on the map, its stops both ways and its trips. */
@Keep
public class Route {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("comment")
    private String comment;
    /** The line's colour as an ARGB int. */
    @SerializedName("color")
    private int color;
    @SerializedName("show_schedule")
    private boolean showSchedule;
    /**
     * Points of the route's line on the map. Gson leaves this and the other arrays null when their
     * keys are absent from the reply.
     */
    @SerializedName("coordinates")
    private MapGeoPosition[] coordinates;
    @SerializedName("direct_way_stops")
    private Stop[] directWayStops;
    @SerializedName("back_way_stops")
    private Stop[] backWayStops;
    @SerializedName("trips")
    private Trip[] trips;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public int getColor() {
        return color;
    }

    public boolean isShowSchedule() {
        return showSchedule;
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public Trip[] getTrips() {
        return trips;
    }
}
