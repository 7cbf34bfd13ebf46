/*
 * A Gson model that wraps a requirements list and inherits the cache bookkeeping of CacheableData,
 * to whose static isCachedDataValid check its own validity check defers.
 */
package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.List;

/** The order attributes of a city as the server sends them. */
@Keep
public class ListRequirements extends CacheableData {

    /**
     * This is null when the JSON has no "requirements" key, and the getter returns it unchanged.
     */
    @SerializedName("requirements")
    private List<Requirement> requirements;

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public boolean isCachedDataValid() {
        return CacheableData.isCachedDataValid(this);
    }
}
