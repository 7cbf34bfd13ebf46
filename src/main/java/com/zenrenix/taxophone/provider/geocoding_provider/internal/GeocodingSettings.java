/*
 * Reads geocoding options by key from the shared ConfigStore, with one static getter per key. The
 * class holds no state, so each call asks ConfigStore again and sees its current value. There are
 * no instance members; callers use the static getters.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import config.ConfigStore;

import java.util.ArrayList;

/**
 * Silences the lint hint that these public getters could have narrower visibility.
 */
@SuppressWarnings("WeakerAccess")
public abstract class GeocodingSettings {
    public static double getYandexSearchLatOffset() {
        return ConfigStore.getInstance().getDouble("yandex_search_lat_offset");
    }

    public static double getYandexSearchLonOffset() {
        return ConfigStore.getInstance().getDouble("yandex_search_lon_offset");
    }

    /**
     * Package-private, like getTwogisRegionId, getGeocodingSource and getMaxSearchedItemsCount.
     * SearchCombiner.searchDiscovery reads this key for every discovery request.
     */
    static String getTwogisSearchApiKey() {
        return ConfigStore.getInstance().getString("twogis_search_api_key");
    }

    /**
     * Together with getTwogisPolygonPoint1Lon, this feeds GeocodingUtils.formatPolygonPoint1,
     * which treats a zero in either coordinate as unset.
     */
    public static double getTwogisPolygonPoint1Lat() {
        return ConfigStore.getInstance().getDouble("twogis_polygon_point1_lat");
    }

    public static double getTwogisPolygonPoint1Lon() {
        return ConfigStore.getInstance().getDouble("twogis_polygon_point1_lon");
    }

    static int getTwogisRegionId() {
        return ConfigStore.getInstance().getInt("twogis_region_id");
    }

    public static String getTwogisRegionName() {
        return ConfigStore.getInstance().getString("twogis_region_name");
    }

    /**
     * Read as an int, unlike the meter values below, which are doubles.
     */
    public static int getPinSearchRadius() {
        return ConfigStore.getInstance().getInt("pin_search_radius");
    }

    public static boolean isTwogisShowRegion() {
        return ConfigStore.getInstance().getBoolean("twogis_show_region");
    }

    /**
     * The second polygon corner, read the same way by GeocodingUtils.formatPolygonPoint2.
     */
    public static double getTwogisPolygonPoint2Lat() {
        return ConfigStore.getInstance().getDouble("twogis_polygon_point2_lat");
    }

    public static double getTwogisPolygonPoint2Lon() {
        return ConfigStore.getInstance().getDouble("twogis_polygon_point2_lon");
    }

    public static String getTmAddress() {
        return ConfigStore.getInstance().getString("tm_address");
    }

    /**
     * Raw integer code. GeocodingSource.fromCode maps such a code to a constant and returns
     * UNKNOWN for any value it does not list.
     */
    static int getGeocodingSource() {
        return ConfigStore.getInstance().getInt("geocoding_source");
    }

    public static double getGeoserviceGeocodingRadius() {
        return ConfigStore.getInstance().getDouble("geoservice_geocoding_radius");
    }

    public static double getMaxSearchingMeters() {
        return ConfigStore.getInstance().getDouble("max_searching_meters");
    }

    static int getMaxSearchedItemsCount() {
        return ConfigStore.getInstance().getInt("max_searched_items_count");
    }

    public static double getMinSearchingMeters() {
        return ConfigStore.getInstance().getDouble("min_searching_meters");
    }

    public static int getMinCharsForSearch() {
        return ConfigStore.getInstance().getInt("min_chars_for_search");
    }

    /**
     * Builds a new ArrayList from the stored list, so callers can add or remove entries without
     * touching the list ConfigStore returned.
     */
    public static ArrayList getPriorityCityList() {
        return new ArrayList(ConfigStore.getInstance().getStringList("priority_city_list"));
    }

    public static String getYandexSearchApiKey() {
        return ConfigStore.getInstance().getString("yandex_search_api_key");
    }

    /**
     * Returned as text, as is getMapLongitude; converting it to a number is left to the caller.
     */
    public static String getMapLatitude() {
        return ConfigStore.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return ConfigStore.getInstance().getString("map_longitude");
    }

    public static boolean isGeocodingDirectToTm() {
        return ConfigStore.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    public static boolean isFilterAddressesBySelectedCity() {
        return ConfigStore.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    public static boolean isSendGeocodingPreferredLanguage() {
        return ConfigStore.getInstance().getBoolean("send_geocoding_preferred_language");
    }

    public static boolean isStrictSearchInGoogle() {
        return ConfigStore.getInstance().getBoolean("strict_search_in_google");
    }

    /** The taxi service's own server searches addresses too ("tm_address_search"). */
    public static boolean isTmAddressSearchEnabled() {
        return ConfigStore.getInstance().getBoolean("tm_address_search");
    }

    public static boolean isGeocodingEnabled() {
        return ConfigStore.getInstance().getBoolean("geocoding_enabled");
    }
}
