package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.List;

/**
 * The crew groups of a city as the server sends them, with the timestamp of that list (compared
 * with the city's crew-groups timestamp to tell a stale list).
 */
@Keep
public class ListCrewTypes extends CacheableData {

    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("crew_groups")
    private List<CrewType> crewTypes;

    public ListCrewTypes(long timestamp, List<CrewType> crewTypes) {
        this.timestamp = timestamp;
        this.crewTypes = crewTypes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int size() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}
