/*
 * Static loaders for special transport. Each one asks ApiClient with the phone, the login and the
 * current location's VTM key, unwraps the reply with data(), and maps it with one shared Gson.
 * They return only once the call's Response is in hand, and they throw IOException for a failed
 * reply or a nonzero code.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import location.LocationProvider;
import retrofit2.Response;

/** Loads what special transport offers: the cars for a bundle and the kinds of work. */
public final class JaldaToLoader {

    private static final Gson GSON = new Gson();

    private JaldaToLoader() {
    }

    /**
     * Same unwrapping as in the address provider. An HTTP failure or empty body throws
     * IOException("-1000"), a missing code counts as -1000, a nonzero code is thrown as its text,
     * and a missing data object becomes empty.
     */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    /** The cars available for the bundle the phone's user (login) is making. */
    public static CarsForOrderBundle loadCarsForOrderBundle(String phone, String login) throws IOException {
        // The whole data object maps onto CarsForOrderBundle. With empty data, Gson gives an
        // instance with default fields rather than null.
        JsonObject data = data(ApiClient.getInstance().getBundleCars(phone, login, LocationProvider.getInstance().getVtmKey()));
        return GSON.fromJson(data, CarsForOrderBundle.class);
    }

    public static List<WorkType> loadWorkTypes(String phone, String login) throws IOException {
        JsonObject data = data(ApiClient.getInstance().getWorkTypes(phone, login, LocationProvider.getInstance().getVtmKey()));
        List<WorkType> workTypes = new ArrayList<>();
        // A missing or non-array work_types gives an empty list, not an error.
        if (data.has("work_types") && data.get("work_types").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("work_types")) {
                workTypes.add(GSON.fromJson(element, WorkType.class));
            }
        }
        return workTypes;
    }
}
