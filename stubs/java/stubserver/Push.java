// Stand-in server (see StubServer), the push server (PushApiService): the devices' push tokens, whether each wants
// pushes, and the phone each one is bound to; the push messages it makes for each device wait in that device's queue
// until the platform (a test) takes them and delivers them to the app's messaging service.
package stubserver;

import static stubserver.StubServer.obj;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

public final class Push {

    private static Push current;

    private final StubServer server;
    /** token -> {"enabled", "platform", "phone"}; a token is known once the device registers it or binds a phone to it. */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** token -> the push messages (their data) made for the device and not yet delivered. */
    private final Map<String, List<Map<String, String>>> queues = new HashMap<>();

    Push(StubServer server) {
        this.server = server;
        current = this;
    }

    /**
     * Makes a push message (its data: string values) for each device that wants pushes and is bound to the phone;
     * with a null phone, for each device that wants pushes.
     */
    void send(String phone, JsonObject data) {
        Map<String, String> message = new HashMap<>();
        data.entrySet().forEach(e -> message.put(e.getKey(), e.getValue().getAsString()));
        tokens.forEach((token, device) -> {
            if (device.get("enabled").getAsBoolean()
                    && (phone == null || device.has("phone") && device.get("phone").getAsString().equals(phone))) {
                queues.computeIfAbsent(token, t -> new ArrayList<>()).add(message);
            }
        });
    }

    /** The operator publishes the news item with that id: a client_news push to each device that wants pushes. */
    public static void publishNews(long id) {
        synchronized (current.server) {
            JsonObject news = current.server.byId("news", "id", id);
            current.send(null, obj("type", "client_news", "id", id, "vtm_key", news.get("vtm_key"),
                    "header", news.get("header"), "body", news.get("body"), "picture_url", news.get("picture_url"),
                    "is_action", false, "title", news.get("header")));
        }
    }

    /** The platform's part: the push messages made for the device since the last take, in order. */
    public static List<Map<String, String>> take(String token) {
        synchronized (current.server) {
            List<Map<String, String>> messages = current.queues.remove(token);
            return messages == null ? new ArrayList<>() : messages;
        }
    }

    void register() {
        server.on("POST", "api/v1/tokens/register", r -> {
            JsonObject device = tokens.computeIfAbsent(token(r.s("token")), t -> new JsonObject());
            device.addProperty("platform", r.s("platform"));
            device.addProperty("enabled", r.body.has("enabled") && r.body.get("enabled").getAsBoolean());
            return obj("registered", true, "enabled", device.get("enabled"));
        });
        server.on("POST", "api/v1/tokens/bind", r -> {
            JsonObject device = tokens.computeIfAbsent(token(r.s("token")), t -> obj("enabled", true));
            String phone = r.s("phone");
            boolean bound = phone != null && !phone.isEmpty()
                    && (!device.has("phone") || device.get("phone").getAsString().equals(phone)
                    || (r.body.has("restore") && r.body.get("restore").getAsBoolean()));
            if (bound) {
                device.addProperty("phone", phone);
            }
            return obj("bound", bound);
        });
        server.on("GET", "api/v1/tokens/check", r -> {
            JsonObject device = tokens.get(token(r.q("token")));
            return obj("valid", device != null && device.has("phone") && device.get("phone").getAsString().equals(r.q("phone")),
                    "enabled", device == null ? null : device.get("enabled"));
        });
    }

    private static String token(String token) throws ApiError {
        if (token == null || token.isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no token");
        }
        return token;
    }
}
