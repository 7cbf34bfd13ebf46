/*
 * Asks the API for crew types, passing the signed-in phone and the location provider's key, and
 * turns the reply into a ListCrewTypes. Success needs a successful HTTP reply with a body whose
 * "code" is 0; every other outcome is thrown as an IOException whose message is the numeric code
 * as text. Entries are kept as Gson parses them, so a JSON null in the array gives a null entry;
 * CrewTypeUtils.prepare is what drops null and empty types.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import location.LocationProvider;
import retrofit2.Response;

/** Loads the chosen operator's crew types (tariff groups) from the server. */
public final class CrewTypesLoader {

    private static final Gson GSON = new Gson();

    private CrewTypesLoader() {
    }

    public static ListCrewTypes load() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getCrewTypes(
                AuthManager.getInstance().getPhone(), LocationProvider.getInstance().getVtmKey());
        // The same -1000 is used for no reply, a failed HTTP status and an empty body.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        // A body without "code" also gives -1000. A code that is not a number makes getAsInt throw
        // an unchecked exception, not an IOException.
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        // A missing or non-object "data" is read as an empty object, so the result is an empty
        // list with timestamp 0 rather than an error.
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        List<CrewType> crewTypes = new ArrayList<>();
        if (data.has("crew_types") && data.get("crew_types").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("crew_types")) {
                crewTypes.add(GSON.fromJson(element, CrewType.class));
            }
        }
        long timestamp = data.has("timestamp") ? data.get("timestamp").getAsLong() : 0L;
        return new ListCrewTypes(timestamp, crewTypes);
    }
}
