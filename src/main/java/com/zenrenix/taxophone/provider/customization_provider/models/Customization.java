package com.zenrenix.taxophone.provider.customization_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The service's customization for a city, of which the app reads the work status: anything but Ok
 * (a status the app does not know comes as null) means the service cannot take orders now.
 */
@Keep
public class Customization extends CacheableData {

    @Keep
    public enum WorkStatus {
        @SerializedName("ok")
        Ok
    }

    @SerializedName("work_status")
    private WorkStatus workStatus;

    public WorkStatus getWorkStatus() {
        return workStatus;
    }
}
