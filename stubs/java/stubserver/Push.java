// Stand-in server (see StubServer), the push server (PushApiService): the devices' push tokens, whether each wants
// pushes, and the phone each one is bound to.
package stubserver;

import static stubserver.StubServer.obj;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

final class Push {

    private final StubServer server;
    /** token -> {"enabled", "platform", "phone"}. */
    private final Map<String, JsonObject> tokens = new HashMap<>();

    Push(StubServer server) {
        this.server = server;
    }

    void register() {
        server.on("POST", "tokens/register", r -> {
            JsonObject device = tokens.computeIfAbsent(token(r.s("token")), t -> new JsonObject());
            device.addProperty("platform", r.s("platform"));
            device.addProperty("enabled", r.body.has("enabled") && r.body.get("enabled").getAsBoolean());
            return obj("registered", true, "enabled", device.get("enabled"));
        });
        server.on("POST", "tokens/bind", r -> {
            JsonObject device = tokens.get(token(r.s("token")));
            String phone = r.s("phone");
            boolean bound = device != null && phone != null && !phone.isEmpty()
                    && (!device.has("phone") || device.get("phone").getAsString().equals(phone)
                    || (r.body.has("restore") && r.body.get("restore").getAsBoolean()));
            if (bound) {
                device.addProperty("phone", phone);
            }
            return obj("bound", bound);
        });
        server.on("GET", "tokens/check", r -> {
            JsonObject device = tokens.get(token(r.q("token")));
            return obj("valid", device != null && device.has("phone") && device.get("phone").getAsString().equals(r.q("phone")));
        });
    }

    private static String token(String token) throws ApiError {
        if (token == null || token.isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no token");
        }
        return token;
    }
}
