/*
 * Retrofit declarations for three GET requests to the geo service. Every parameter goes into the
 * query string, and each answer comes back as a raw JsonObject for the caller to read.
 */
package com.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geo service: addresses near a point, the time zone of a point, and the address search.
 * Answers are JSON objects as the main server's: {"code", "descr", "data"}.
 */
public interface TMGeoserviceApiService {

    /**
     * Asks for the addresses within radiusMeters of the point. Longitude is passed before
     * latitude, and each maps to its own lon or lat key, so the order of the arguments matters.
     */
    @GET("geo/addresses_nearby")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lon") double longitude,
                                                    @Query("lat") double latitude,
                                                    @Query("radius") int radiusMeters);

    /**
     * Only the point is sent; the answer names the time zone at those coordinates.
     */
    @GET("geo/timezone")
    Call<JsonObject> getTimezoneByCoords(@Query("lon") double longitude, @Query("lat") double latitude);

    /**
     * A text search around a point: the flags choose which kinds of result are wanted (streets,
     * houses, categories, names), max_count caps the list, and radius is a double here, unlike the
     * int meters of the nearby request.
     */
    @GET("geo/search")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(@Query("lang") String userLang,
                                                    @Query("country") String countryCode,
                                                    @Query("text") String searchText,
                                                    @Query("streets") boolean includeStreets,
                                                    @Query("houses") boolean includeHouses,
                                                    @Query("cfl_categories") boolean includeCFLCategories,
                                                    @Query("cfl_names") boolean includeCFLNames,
                                                    @Query("max_count") int maxCount,
                                                    @Query("lon") double longitude,
                                                    @Query("lat") double latitude,
                                                    @Query("radius") double radius,
                                                    @Query("reverse") boolean reverse,
                                                    @Query("token") String token);
}
