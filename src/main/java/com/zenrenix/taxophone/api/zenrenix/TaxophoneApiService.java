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

    // ---- sign-in ----

    /**
     * The sign-in steps, all POST auth/{step} with a JSON body; answers {"code"} (0 = done, else the
     * error's code, see AuthRequestsHelper.processResult) and for some steps "data":
     * check {"phone"}; sign_up {"phone","name","surname","email","is_active","token"};
     * login {"phone","name","surname","email","code","password","code_sent","valid_flag"};
     * verify_phone {"phone","email","code"} -> {"login","password"};
     * social {"phone","token","email","provider_phone","valid_flag"};
     * check_phone {"phone"} -> {"exists"}; status {} -> {"signed_out"};
     * agreements {} -> {"agreements": [UserAgreement]}; accept_agreements {"agreements": [...]}, for the signed-in client.
     */
    @POST("auth/{step}")
    Call<JsonObject> auth(@Header(AUTH) String authToken, @retrofit2.http.Path("step") String step, @Body JsonObject body);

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
    Call<JsonObject> createOrder(@Header(AUTH) String authToken, @Query("uuid") String uuid, @Header(GROUP) String vtmKey,
                                 @Body JsonObject body);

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

    /** Answers data = the operator's switches and values for the order screens (see OrderFacade.loadSettings). */
    @GET("orders/settings")
    Call<JsonObject> getOrderSettings(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey);

    /** Body: the order being made (+ "card_id", "crew_group_id"); answers data = the preliminary cost. */
    @POST("orders/calc_cost")
    Call<JsonObject> calculateCost(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id", "message"}. */
    @POST("orders/chat/send")
    Call<JsonObject> sendChatMessage(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey, @Body JsonObject body);

    /** Body: the auction offer {"order_id", "amount", ...}. */
    @POST("orders/auction")
    Call<JsonObject> sendAuctionRequest(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Answers data = {"messages": [ChatMessage] newer than since_id, "read_id": the driver's last read id}. */
    @GET("orders/chat")
    Call<JsonObject> getChatMessages(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey,
                                     @Query("order_id") long orderId, @Query("since_id") long sinceId);

    /** Body: {"order_id", "message_id"}: the client has read the messages up to message_id. */
    @POST("orders/chat/read")
    Call<JsonObject> markChatRead(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey, @Body JsonObject body);

    /** Body: {"order_id", "rating", "comment", "requirements", "answers", "favorite_kind"}. */
    @POST("orders/feedback")
    Call<JsonObject> sendFeedback(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Body: {"order_id", "photo_order", "image" (base64)}: a photo attached to the feedback. */
    @POST("orders/photo")
    Call<JsonObject> uploadOrderPhoto(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Answers data = {"image": base64 picture of the order (its route)}. */
    @GET("orders/image")
    Call<JsonObject> getOrderImage(@Header(AUTH) String authToken, @Query("order_id") long orderId);

    /** Body: {"order_id"}: the client ends the order. */
    @POST("orders/finish")
    Call<JsonObject> finishOrder(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey, @Body JsonObject body);

    /** Body: {"order_id", "to": "driver"|"dispatcher"}: the driver or dispatcher calls the client back. */
    @POST("orders/call_back")
    Call<JsonObject> requestCallBack(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- crews ----

    /**
     * Body: {"crew_group_id"?, "lat"?, "lon"?, "radius"?, "order_id"?} (or the bundle's order); answers
     * data = {"crews": [CrewInfo], "settings": {"favorites_enabled", "black_list_enabled", ...}}.
     */
    @POST("crews/info")
    Call<JsonObject> getCrewsInfo(@Header(AUTH) String authToken, @Body JsonObject body);

    /** Answers data = {"crew": CrewInfo with its photos}. */
    @GET("crews/crew")
    Call<JsonObject> getCrew(@Header(AUTH) String authToken, @Query("crew_id") int crewId);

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

    /** data = CarsForOrderBundle: the cars free for the bundle the user (login) is making. */
    @GET("bundles/cars")
    Call<JsonObject> getBundleCars(@Header(AUTH) String phone, @Query("login") String login, @Header(GROUP) String vtmKey);

    /** data = {"work_types": [WorkType]}. */
    @GET("bundles/work_types")
    Call<JsonObject> getWorkTypes(@Header(AUTH) String phone, @Query("login") String login, @Header(GROUP) String vtmKey);

    // ---- news ----

    /**
     * Answers data = {"news": [NewsItem] of the city, "news_enabled", "actions_enabled",
     * "show_on_start"}.
     */
    @GET("news")
    Call<JsonObject> getNews(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey, @Query("city") String city);

    /** Answers data = {"enabled": bool, "timeouts": [{"city", "timeout" (seconds)}]}. */
    @GET("news/timeouts")
    Call<JsonObject> getNewsTimeouts(@Header(AUTH) String authToken, @Header(GROUP) String vtmKey);

    /** Body: {"id", "vtm_key"}: the news item has reached the device. */
    @POST("news/received")
    Call<JsonObject> markNewsReceived(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- polls ----

    @GET("polls")
    Call<JsonObject> getPolls(@Header(AUTH) String authToken);

    @POST("polls/answers")
    Call<JsonObject> sendPollAnswers(@Header(AUTH) String authToken, @Body JsonObject body);

    // ---- addresses ----

    @GET("geo/entrance_points")
    Call<JsonObject> getEntrancePoints(@Header(AUTH) String phone, @Query("query") String query,
                                       @Query("lat") double lat, @Query("lon") double lon);

    /**
     * The addresses at a point: streets, addresses, houses, objects, or addresses with their houses
     * as asked; entrances within entrance_radius. Answers data = {"addresses": [...] as
     * search_addresses, "info": the search's details}.
     */
    @GET("geo/reverse")
    Call<JsonObject> reverseGeocode(@Query("lat") double lat,
                                    @Query("lon") double lon,
                                    @Query("radius") double radius,
                                    @Query("streets") boolean streets,
                                    @Query("addresses") boolean addresses,
                                    @Query("houses") boolean houses,
                                    @Query("objects") boolean objects,
                                    @Query("with_houses") boolean withHouses,
                                    @Query("entrance_radius") int entranceRadius);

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

    // ---- operators (VTMs) ----

    /** Answers data = {"vtms": [VtmInfo with its cities], "primary_delay"?, "secondary_delay"? (seconds)}. */
    @GET("vtm/list")
    Call<JsonObject> getVtmList(@Header(AUTH) String phone);

    // ---- crew types ----

    /** Answers data = {"timestamp": long, "crew_types": [CrewType]}. */
    @GET("crew_types")
    Call<JsonObject> getCrewTypes(@Header(AUTH) String phone, @Header(GROUP) String vtmKey);

    // ---- route transport ----

    /** Answers data = {"routes": [Route], "stops": [Stop], "crew_type_id": int}. */
    @GET("routes")
    Call<JsonObject> getRoutes(@Header(AUTH) String phone, @Header(GROUP) String vtmKey, @Query("city") String city);

    // ---- requirements ----

    /** Answers data = {"requirements": [Requirement], "crew_types": [{"crew_type_id", "requirement_ids": [int]}]}. */
    @GET("requirements")
    Call<JsonObject> getRequirements(@Header(AUTH) String phone, @Header(GROUP) String vtmKey);

    // ---- client info ----

    /** Answers data = {"clients": [ClientInfo], "settings": {"restricted", "balance", "sync_enabled", "<feature>_enabled", "destination_text"}}. */
    @GET("client/clients")
    Call<JsonObject> getClients(@Header(AUTH) String phone, @Query("all") boolean all);

    /** Answers data = {"achievements": [Achievement]}. */
    @GET("client/achievements")
    Call<JsonObject> getAchievements(@Header(AUTH) String phone, @Query("client_id") int clientId);

    @GET("client/achievements/history")
    Call<JsonObject> getAchievementsHistory(@Header(AUTH) String phone, @Query("client_id") int clientId,
                                            @Query("count") int count, @Query("last_id") int lastId);

    /** Answers data = {"items": [AccountHistoryItem]}. */
    @GET("client/account_history")
    Call<JsonObject> getAccountHistory(@Header(AUTH) String phone, @Query("kind") String kind,
                                       @Query("client_id") int clientId, @Query("page") int page,
                                       @Query("page_size") int pageSize);

    /** Answers data = {"photo": base64, "hash", "time"}. */
    @GET("client/photo")
    Call<JsonObject> getClientPhoto(@Header(AUTH) String phone, @Query("client_id") int clientId);

    /** Body: {"client_id", "photo", "hash", "time", "replace"}. */
    @POST("client/photo")
    Call<JsonObject> uploadClientPhoto(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"name", "email", "birthday", "use_email_informing", "disable_sms", "disable_callback", "favourite_addresses", "payment_gate_owner_id", "phone"}. */
    @POST("client/profile")
    Call<JsonObject> updateProfile(@Header(AUTH) String phone, @Header("X-Device-Id") String deviceId, @Body JsonObject body);

    /** Body: {"client_id", "employee_id"}; answers data = {"employee_id"}. */
    @POST("client/change_employee")
    Call<JsonObject> changeEmployee(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"client_id", "family_client_id"}. */
    @POST("client/family")
    Call<JsonObject> changeFamilyAccount(@Header(AUTH) String phone, @Body JsonObject body);

    // ---- saved and history addresses ----

    /** Answers data = {"saved": [HistoryAddress], "history": [HistoryAddress], "favorites_limit": int}. */
    @GET("addresses")
    Call<JsonObject> getAddresses(@Header(AUTH) String phone);

    /** Body: {"addresses": [address]} replaces the saved ones; answers as getAddresses. */
    @POST("addresses/saved")
    Call<JsonObject> saveAddresses(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"addresses": [address]} added to the history; answers as getAddresses. */
    @POST("addresses/history")
    Call<JsonObject> addHistoryAddresses(@Header(AUTH) String phone, @Body JsonObject body);

    // ---- promotions ----

    /**
     * Answers data = the client's promotions: "promo_code", "promo_value", "promo_title", "promo_fixed",
     * "promo_status", "promo_enabled", "codes": [PromoCode], "default_code", "referral_code",
     * "referral_link", "referral_bonus", "referral_status", "referral_owner_name", "referral_enabled",
     * "invite_friends_enabled", "share_message", "promotion_link", "line1_text", "line2_value" ...
     * "line4_percent", "become_driver_url", "become_driver_enabled", "rating_after_actions" ...
     */
    @GET("promo")
    Call<JsonObject> getPromo(@Header(AUTH) String phone, @Query("client_id") int clientId);

    /** POST promo/check or promo/activate with {"code", "client_id"}; answers data = CodeResponse. */
    @POST("promo/{action}")
    Call<JsonObject> promo(@Header(AUTH) String phone, @retrofit2.http.Path("action") String action, @Body JsonObject body);

    // ---- client settings ----

    /** Body: the client's options, e.g. {"lang": "en"}. */
    @POST("client/options")
    Call<JsonObject> sendOptions(@Header(AUTH) String sessionKey, @Body JsonObject body);
}
