package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * A city's taxi company with the timestamp of that data (compared with the city's taxi-info
 * timestamp to tell stale data).
 */
@Keep
public class TaxiCompanyTimestamped extends CacheableData {

    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("taxi_company")
    private TaxiCompany taxiCompany;

    public long getTimestamp() {
        return timestamp;
    }

    public TaxiCompany getTaxiCompany() {
        return taxiCompany;
    }
}
