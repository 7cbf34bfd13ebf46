/*
 * Fetches entrance points near a coordinate from the API for the signed-in phone and turns the
 * JSON reply into EntrancePoint objects with Gson. A missing phone or a 0,0 position returns an
 * empty list without a request. A reply with code 0 returns the parsed list, and code 187 raises
 * AuthErrors.UnauthorizedException. A null reply, any other code or a JSON parse error ends in an
 * IOException.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import api.ApiClient;

import app.auth.AuthManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import retrofit2.Response;

public class CommonNetworkManager {
    public List fetchEntrancePoints(String query, double lat, double lon) throws IOException {
        String phone = AuthManager.getInstance().getPhone();
        if (phone == null || phone.isEmpty()) {
            return new ArrayList<>();
        }
        // Both coordinates must be exactly zero to skip the request; a point such as 0.0, 37.6
        // still goes to the API.
        if (lat == 0 && lon == 0) {
            return new ArrayList<>();
        }
        Response<JsonObject> response = ApiClient.getInstance().getEntrancePoints(phone, query, lat, lon);
        if (response != null && response.body() != null) {
            JsonObject responseBody = response.body();
            try {
                int responseCode = responseBody.get("code").getAsInt();
                if (responseCode == 0) {
                    JsonArray entrancePointsJson = responseBody.get("data")
                            .getAsJsonObject()
                            .get("entrance_points")
                            .getAsJsonArray();

                    Type type = new TypeToken<ArrayList<EntrancePoint>>(){}.getType();
                    // Setting the excluded modifiers replaces Gson's default set, so final fields
                    // are skipped along with transient and static ones and are not filled from the
                    // JSON.
                    return new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(entrancePointsJson, type);
                } else if (responseCode == 187) {
                    throw new AuthErrors.UnauthorizedException();
                }
            } catch (JsonParseException e) {
                // The parse error is only logged, and control then falls through to the
                // IOException below.
                ErrorLogger.getInstance().logError(e);
            }
        }
        throw new IOException("request error");
    }
}
