package pushdata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.api.push.PushApiService;
import geoplaces.GeoPlacesClient;

import java.io.IOException;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import location.LocationProvider;
import logging.ErrorLogger;
import notifications.NotificationSettings;
import reactive.EventStream;
import retrofit2.Call;
import retrofit2.Response;
import token.PushTokenStore;

/**
 * What the push handler asks the servers: the push server for the device's token and phone, the
 * main server for whether the client has polls and which order is active. The calls block: run
 * them off the main thread.
 */
public class PushDataSource {

    /** A value loaded in the background; toStream() gives the value of the latest load. */
    public static class LoadedValue<T> {
        private BehaviorSubject<T> subject = BehaviorSubject.create();

        synchronized BehaviorSubject<T> restart() {
            subject = BehaviorSubject.create();
            return subject;
        }

        public synchronized EventStream<T> toStream() {
            return new EventStream<>(subject);
        }
    }

    private final LoadedValue<Boolean> polls = new LoadedValue<>();
    private final LoadedValue<String> orders = new LoadedValue<>();
    private PushApiService service;

    private synchronized PushApiService service() throws IOException {
        if (service == null) {
            service = new GeoPlacesClient().pushApiService;
            if (service == null) {
                throw new IOException("push server not configured");
            }
        }
        return service;
    }

    private static JsonObject data(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException(String.valueOf(response.code()));
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static boolean flag(JsonObject data, String name) {
        return data.has(name) && data.get(name).getAsBoolean();
    }

    /**
     * Registers the device's token with the push server, with the client's choice whether pushes are wanted (the
     * settings' notifications switch); once accepted, the token is kept as the last accepted one. False when there is
     * no token or the server refuses it. The callers' flag (true after a new token or phone, false at each start)
     * does not change what is registered.
     */
    public Boolean queryFlag(boolean renewed) {
        String token = PushTokenStore.getToken();
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("platform", "android");
            body.addProperty("enabled", NotificationSettings.isNotificationsEnabled());
            boolean registered = flag(data(service().registerToken(body)), "registered");
            PushTokenStore.setTokenRegistered(registered);
            if (registered) {
                NotificationSettings.setRingtone(token);
            }
            return registered;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return false;
        }
    }

    /** Binds the phone to the device's token (restore: after a new sign-in on this device). */
    public Boolean queryString(String phone, boolean restore) {
        String token = PushTokenStore.getToken();
        if (token == null || token.isEmpty() || phone == null || phone.isEmpty()) {
            return false;
        }
        try {
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("phone", phone);
            body.addProperty("restore", restore);
            return flag(data(service().bindPhone(body)), "bound");
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return false;
        }
    }

    /** Whether the push server has the device's token bound to the phone. */
    public Boolean validateCode(String phone) {
        String token = PushTokenStore.getToken();
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            return flag(data(service().checkToken(token, phone)), "valid");
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return false;
        }
    }

    /** Asks the main server whether the client has polls to answer (false when it cannot tell). */
    public void refreshPolls() {
        BehaviorSubject<Boolean> target = polls.restart();
        Completable.fromAction(() -> {
            boolean hasPolls = false;
            try {
                JsonObject data = dataOf(ApiClient.getInstance().getPolls(AuthManager.getInstance().getPhone()));
                hasPolls = data.has("polls") && data.get("polls").isJsonArray() && data.getAsJsonArray("polls").size() > 0;
            } catch (IOException | RuntimeException e) {
                ErrorLogger.getInstance().logException(e);
            }
            target.onNext(hasPolls);
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public LoadedValue<Boolean> getPolls() {
        return polls;
    }

    /** Asks the main server for the client's active order: its id, "" when there is none. */
    public void refreshOrders() {
        BehaviorSubject<String> target = orders.restart();
        Completable.fromAction(() -> {
            String orderId = "";
            try {
                JsonObject data = dataOf(ApiClient.getInstance().getOrders(AuthManager.getInstance().getPhone(), true,
                        "active", LocationProvider.getInstance().getVtmKey(), false, null, null));
                if (data.has("orders") && data.get("orders").isJsonArray() && data.getAsJsonArray("orders").size() > 0) {
                    JsonObject first = data.getAsJsonArray("orders").get(0).getAsJsonObject();
                    orderId = first.has("order_id") ? first.get("order_id").getAsString() : "";
                }
            } catch (IOException | RuntimeException e) {
                ErrorLogger.getInstance().logException(e);
            }
            target.onNext(orderId);
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public LoadedValue<String> getOrders() {
        return orders;
    }

    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("no answer");
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
