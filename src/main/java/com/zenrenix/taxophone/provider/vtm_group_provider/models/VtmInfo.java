/*
 * Gson fills the fields from the server's JSON, and the getters return them unchanged; the three
 * timestamps are kept so cached copies can be compared against them. Selected is transient, so
 * Gson skips it. Identity rests on the key alone: equals and hashCode ignore every other field.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A service (VTM group) the app can work with: its key, names, icon, cities and the timestamps of
 * its crew groups, company data and configuration (to tell stale cached copies).
 */
@Keep
public class VtmInfo {

    @SerializedName("key")
    private String key;
    @SerializedName("title")
    private String title;
    @SerializedName("company_name")
    private String companyName;
    @SerializedName("icons_path")
    private String iconsPath;
    @SerializedName("cities")
    private List<CityInfo> cities;
    @SerializedName("crew_groups_timestamp")
    private long crewGroupsTimestamp;
    @SerializedName("taxi_info_timestamp")
    private long taxiInfoTimestamp;
    @SerializedName("settings_timestamp")
    private long settingsTimestamp;
    private transient boolean selected;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getIconsPath() {
        return iconsPath;
    }

    public List<CityInfo> getCities() {
        return cities;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public long getSettingsTimestamp() {
        return settingsTimestamp;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object o) {
        // An object with a null key is never equal to anything, not even itself, because the null
        // check fails before any comparison.
        return o instanceof VtmInfo && key != null && key.equals(((VtmInfo) o).key);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, which agrees with equals, since equals treats no null-key object
        // as equal to another.
        return key != null ? key.hashCode() : 0;
    }
}
