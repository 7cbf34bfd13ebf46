/*
 * Three requests whose endpoint is passed per call through @Url, so every call names its own
 * address. The answers are left as raw JsonObject for the callers to parse.
 */
package com.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The map maker's geocoder and locator. The endpoint addresses come from the callers (resources);
 * a relative one resolves against the configured Yandex base address.
 */
public interface YandexApiService {

    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String geocode,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("language") String language);

    /**
     * The point goes as one ll string built by the caller, and the results limit arrives as a
     * string too.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url,
                                              @Query("ll") String point,
                                              @Query("kind") String kind,
                                              @Query("geocode") String geocode,
                                              @Query("results") String results,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("language") String language);

    /**
     * POSTs the radio cells as the JSON body, with the Content-Type given by the caller and the
     * key in the apikey query parameter.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String url,
                                                  @Header("Content-Type") String contentType,
                                                  @Query("apikey") String apiKey,
                                                  @Body JsonObject radioCells);
}
