package com.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The 2GIS web API: the catalog's search of places ("items") by text and/or around a point.
 */
public interface DoubleGisApiService {

    /**
     * Answers {"meta": {"code"}, "result": {"items": [{"id", "type", "name", "address_name",
     * "full_address_name", "point": {"lat", "lon"}, "adm_div": [{"type", "name"}], "address":
     * {"components": [{"street", "number"}]}}]}}.
     */
    @GET("3.0/items")
    Call<JsonObject> searchItems(@Query("q") String query,
                                 @Query("point") String point,
                                 @Query("radius") int radius,
                                 @Query("fields") String fields,
                                 @Query("type") String type,
                                 @Query("search_type") String searchType,
                                 @Query("sort") String sort,
                                 @Query("page_size") String pageSize,
                                 @Query("region_id") String regionId,
                                 @Query("locale") String locale,
                                 @Query("key") String key,
                                 @Query("location") String location,
                                 @Query("viewpoint1") String viewpoint1,
                                 @Query("viewpoint2") String viewpoint2);
}
