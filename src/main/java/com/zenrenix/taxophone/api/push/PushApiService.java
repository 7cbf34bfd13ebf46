package com.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The push server's API: the device's push token and the phone it sends to. Answers are
 * {"code", "descr", "data"} as the main server's.
 */
public interface PushApiService {

    /** Body: {"token", "platform": "android", "enabled"}; data = {"registered": bool}. */
    @POST("tokens/register")
    Call<JsonObject> registerToken(@Body JsonObject body);

    /** Body: {"token", "phone", "restore"}: pushes for the phone go to this token; data = {"bound": bool}. */
    @POST("tokens/bind")
    Call<JsonObject> bindPhone(@Body JsonObject body);

    /** data = {"valid": bool}: the token is registered and bound to the phone. */
    @GET("tokens/check")
    Call<JsonObject> checkToken(@Query("token") String token, @Query("phone") String phone);
}
