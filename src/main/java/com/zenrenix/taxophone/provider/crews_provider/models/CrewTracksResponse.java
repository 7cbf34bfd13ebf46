package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The track points of an order's crew, oldest first. */
@Keep
public class CrewTracksResponse {

    @SerializedName("crew_key_points")
    private List<KeyPoint> crewKeyPoints;

    public List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }
}
