package com.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The main server's API. Every answer is a JSON object {"code": int, "descr": String, "data": ...}:
 * code 0 is success, any other code an error the caller maps. The signed-in client is told by the
 * auth header (the phone the session was opened with) and the operator by the group key header.
 */
public interface TaxophoneApiService {

    String AUTH = TaxophoneApiParamsKeeper.AUTH_HEADER;
    String GROUP = TaxophoneApiParamsKeeper.GROUP_KEY_HEADER;

    // ---- orders ----

    @GET("orders/state")
    Call<JsonObject> getOrderState(@Header(AUTH) String authToken,
                                   @Query("order_id") String orderId,
                                   @Query("is_taxophone_order") boolean isTaxophoneOrder,
                                   @Query("tag") String tag,
                                   @Query("need_bill") boolean needBill,
                                   @Query("need_requirements") boolean needRequirements,
                                   @Query("need_crew") boolean needCrew,
                                   @Query("auth") boolean isAuthRequest,
                                   @Query("lang") String lang,
                                   @Header(GROUP) String vtmKey,
                                   @Query("need_track") boolean needTrack,
                                   @Query("need_polls") boolean needPolls);

    @GET("orders")
    Call<JsonObject> getOrders(@Header(AUTH) String authToken,
                               @Query("auth") boolean isAuthRequest,
                               @Query("type") String type,
                               @Header(GROUP) String vtmKey,
                               @Query("need_polls") boolean needPolls,
                               @Query("order_id") String orderId,
                               @Query("date") String date);

    @GET("orders/dates")
    Call<JsonObject> getDates(@Header(AUTH) String authToken,
                              @Query("auth") boolean isAuthRequest,
                              @Header(GROUP) String vtmKey,
                              @Query("order_id") String orderId);

    /** Body: the order (addresses, crew group, time, comment, requirements, payment). */
    @POST("orders/create")
    Call<JsonObject> createOrder(@Header(AUTH) String authToken, @Query("uuid") String uuid, @Body JsonObject body);

    /** Body: {"order_id", and the fields that change}. */
    @POST("orders/update")
    Call<JsonObject> updateOrder(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id", "reason"?}. */
    @POST("orders/cancel")
    Call<JsonObject> cancelOrder(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id"}. */
    @POST("orders/reject")
    Call<JsonObject> rejectOrder(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id", "crew_id", "car_id", "driver_id"}. */
    @POST("orders/set_crew")
    Call<JsonObject> setCrew(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id"}. */
    @POST("orders/connect_driver")
    Call<JsonObject> connectToDriver(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- crews ----

    /** Body: {"order_id"} or the order's parameters; answers data.crews. */
    @POST("crews/info")
    Call<JsonObject> getCrewsInfo(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- special transport bundles ----

    @POST("bundles/create")
    Call<JsonObject> createOrderBundle(@Header(AUTH) String authToken, @Query("uuid") String uuid, @Body JsonObject body);

    @POST("bundles/confirm")
    Call<JsonObject> confirmBundle(@Query("uuid") String uuid, @Query("order_id") String orderId, @Body JsonObject body);

    @GET("bundles")
    Call<JsonObject> getOrderBundles(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey,
                                     @Query("need_crew") boolean withCrew);

    @GET("bundles/history")
    Call<JsonObject> getBundlesHistory(@Query("bundle_id") int bundleId, @Header(AUTH) String authToken,
                                       @Header(GROUP) String vtmKey);

    @GET("bundles/orders")
    Call<JsonObject> getSpecialOrders(@Query("order_id") long orderId, @Header(AUTH) String authToken,
                                      @Header(GROUP) String vtmKey, @Query("need_crew") boolean withCrew);

    // ---- polls ----

    @GET("polls")
    Call<JsonObject> getPolls(@Header(AUTH) String authToken);

    @POST("polls/answers")
    Call<JsonObject> sendPollAnswers(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- addresses ----

    @GET("geo/entrance_points")
    Call<JsonObject> getEntrancePoints(@Header(AUTH) String phone, @Query("query") String query,
                                       @Query("lat") double lat, @Query("lon") double lon);

    @GET("geo/search_addresses")
    Call<JsonObject> searchAddresses(@Query("get_streets") boolean getStreets,
                                     @Query("get_points") boolean getPoints,
                                     @Query("split") boolean split,
                                     @Query("query") String query,
                                     @Query("street") String street,
                                     @Query("city") String city,
                                     @Query("house") String house,
                                     @Query("from_favorites") boolean fromFavorites,
                                     @Query("from_preorders") boolean fromPreOrders,
                                     @Query("from_buildings") boolean fromBuildings,
                                     @Query("from_client_addresses") boolean fromClientAddresses,
                                     @Query("from_global") boolean fromGlobal,
                                     @Query("lat") Double lat,
                                     @Query("lon") Double lon,
                                     @Query("radius") Double radius,
                                     @Query("predefined_city") String predefinedCity);

    // ---- client settings ----

    /** Body: the client's options, e.g. {"lang": "en"}. */
    @POST("client/options")
    Call<JsonObject> sendOptions(@Header(AUTH) String sessionKey, @Body JsonObject body);
}
