package com.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * A search for the houses of a street already chosen: the street's name as chosen, the city and
 * the house typed so far.
 */
public class AddressForOnlyHousesSearch {

    private String originalStreetName;
    private String cityName;
    private String houseName;

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /** Keeps the house only when one was typed. */
    public void setHouseNameIfHas(String houseName) {
        if (houseName != null && !houseName.isEmpty()) {
            this.houseName = houseName;
        }
    }
}
