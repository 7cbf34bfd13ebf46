/*
 * Sends the client-info requests through ApiClient and turns each answer into models. Every call
 * passes its response to data(), which checks the HTTP status and the body's code and returns the
 * body's data object, so a caller gets parsed results or an IOException whose message is the code.
 * Arrays are read by parseList, with one Gson conversion per element. The two client-list loads
 * also hand the answer's settings to ClientInfoState and then mark it loaded, so that state
 * follows the latest successful list load.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientPhoto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import retrofit2.Response;

/**
 * The client-info requests: the signed-in phone's clients (with the settings the server sends for
 * them), their achievements, account history and photos, and the profile changes. Each call is
 * synchronous and throws IOException with the server's code when the answer is not code 0.
 */
public final class ClientInfoLoader {

    private static final Gson GSON = new Gson();

    private ClientInfoLoader() {
    }

    /** The phone's clients; the settings that come with them are kept in ClientInfoState. */
    public static List<ClientInfo> loadClients(String phone) throws IOException {
        // The false flag asks for the phone's own clients; loadAllClients sends true.
        JsonObject data = data(ApiClient.getInstance().getClients(phone, false));
        // Settings are stored before the list is parsed. With no "settings" key, getAsJsonObject
        // yields null and apply stores an empty object instead.
        ClientInfoState.apply(data.getAsJsonObject("settings"));
        List<ClientInfo> clients = parseList(data.get("clients"), ClientInfo.class);
        // This is set only after parsing succeeds, so a failed request leaves the flag as it was;
        // a failed parse, though, comes after the settings were already replaced.
        ClientInfoState.setLoaded(true);
        return clients;
    }

    /** As loadClients, with the clients of the family/company the phone belongs to as well. */
    public static List<ClientInfo> loadAllClients(String phone) throws IOException {
        // Same steps as loadClients; both write the same ClientInfoState, so whichever call
        // finishes last decides the stored settings.
        JsonObject data = data(ApiClient.getInstance().getClients(phone, true));
        ClientInfoState.apply(data.getAsJsonObject("settings"));
        List<ClientInfo> clients = parseList(data.get("clients"), ClientInfo.class);
        ClientInfoState.setLoaded(true);
        return clients;
    }

    /** The achievements the client can reach. */
    public static List<Achievement> loadClientsPage(String phone, int clientId) throws IOException {
        JsonObject data = data(ApiClient.getInstance().getAchievements(phone, clientId));
        return parseList(data.get("achievements"), Achievement.class);
    }

    /** The achievements the client has reached, count of them after the one with lastId. */
    public static List<Achievement> loadHistoryPage(String phone, int clientId, int count, int lastId) throws IOException {
        // count and lastId go to the server unchanged; with no "achievements" array the result is
        // an empty list.
        JsonObject data = data(ApiClient.getInstance().getAchievementsHistory(phone, clientId, count, lastId));
        return parseList(data.get("achievements"), Achievement.class);
    }

    /**
     * The phone comes from AuthManager, not from a parameter; accountKind is sent by enum name,
     * e.g. BONUS as "BONUS", and null stays null.
     */
    public static List<AccountHistoryItem> loadAccountHistory(AccountHistoryItem.AccountKind accountKind, int clientId,
                                                              int page, int pageSize) throws IOException {
        JsonObject data = data(ApiClient.getInstance().getAccountHistory(AuthManager.getInstance().getPhone(),
                accountKind == null ? null : accountKind.name(), clientId, page, pageSize));
        return parseList(data.get("items"), AccountHistoryItem.class);
    }

    public static ClientPhoto loadPhoto(int clientId) throws IOException {
        JsonObject data = data(ApiClient.getInstance().getClientPhoto(AuthManager.getInstance().getPhone(), clientId));
        ClientPhoto photo = new ClientPhoto();
        photo.setClientId(clientId);
        // photo, hash and time are each copied only when present and not JSON null, so a missing
        // one keeps the model's default; clientId comes from the argument, not the reply.
        if (data.has("photo") && !data.get("photo").isJsonNull()) {
            photo.setClientPhoto(data.get("photo").getAsString());
        }
        if (data.has("hash") && !data.get("hash").isJsonNull()) {
            photo.setClientPhotoHash(data.get("hash").getAsString());
        }
        if (data.has("time") && !data.get("time").isJsonNull()) {
            photo.setClientPhotoTime(data.get("time").getAsString());
        }
        return photo;
    }

    /** Sends the photo; with replace the server's photo is overwritten even when newer. */
    public static Boolean uploadPhoto(ClientPhoto photo, boolean replace) throws IOException {
        // Gson's addProperty writes a null string as JSON null, so unset photo fields are still
        // sent as keys.
        JsonObject body = new JsonObject();
        body.addProperty("client_id", photo.getClientId());
        body.addProperty("photo", photo.getClientPhoto());
        body.addProperty("hash", photo.getClientPhotoHash());
        body.addProperty("time", photo.getClientPhotoTime());
        body.addProperty("replace", replace);
        // The reply's data is not read; reaching the return means the server answered code 0.
        data(ApiClient.getInstance().uploadClientPhoto(AuthManager.getInstance().getPhone(), body));
        return Boolean.TRUE;
    }

    public static Boolean updateProfile(String phone, String deviceId, JsonObject profile) throws IOException {
        data(ApiClient.getInstance().updateProfile(phone, deviceId, profile));
        return Boolean.TRUE;
    }

    /** Returns the id of the employee the client now acts as. */
    public static Integer changeEmployee(String phone, JsonObject request) throws IOException {
        JsonObject data = data(ApiClient.getInstance().changeEmployee(phone, request));
        // Gives null when the reply has no employee_id.
        return data.has("employee_id") ? data.get("employee_id").getAsInt() : null;
    }

    public static Boolean changeFamilyAccount(String phone, JsonObject request) throws IOException {
        data(ApiClient.getInstance().changeFamilyAccount(phone, request));
        return Boolean.TRUE;
    }

    /**
     * A null response, a non-2xx status or a missing body throws IOException("-1000"), and a body
     * without "code" is treated the same. Any other nonzero code becomes the message, e.g. code 5
     * throws IOException("5"). With code 0, "data" is returned if it is an object, else a new
     * empty object, so callers can use has and get without null checks.
     */
    static JsonObject data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /**
     * Returns a new list; a null or non-array element, such as a missing key, gives an empty list
     * rather than null.
     */
    private static <T> List<T> parseList(JsonElement element, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                list.add(GSON.fromJson(item, type));
            }
        }
        return list;
    }
}
