// Stand-in server (see StubServer): the taxi companies, the operators' own pages (phone, mail, site, tariffs).
package stubserver;

import static stubserver.StubServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

final class Companies {

    /** Each operator's contacts: phone, mail, site. */
    private static final Map<String, String[]> CONTACTS = Map.of(
            "city-taxi", new String[] {"+79990000001", "office@city-taxi.example", "https://city-taxi.example"},
            "river-cab", new String[] {"+79990000002", "desk@river-cab.example", "https://river-cab.example"});

    private final StubServer server;

    Companies(StubServer server) {
        this.server = server;
    }

    void register() {
        server.on("GET", "vtm/company", this::company);
    }

    /** The operator's page (vtm_key): its contacts and its tariffs, stamped with the operator's taxi_info_timestamp. */
    private JsonElement company(Req request) throws ApiError {
        String key = request.q("vtm_key");
        JsonObject vtm = null;
        for (JsonElement element : server.seed.getAsJsonArray("vtms")) {
            if (element.getAsJsonObject().get("key").getAsString().equals(key)) {
                vtm = element.getAsJsonObject();
            }
        }
        if (vtm == null || !CONTACTS.containsKey(key)) {
            throw new ApiError(StubServer.NOT_FOUND, "no such taxi company: " + key);
        }
        String[] contacts = CONTACTS.get(key);
        return obj("timestamp", vtm.get("taxi_info_timestamp"), "taxi_company", obj("phone", contacts[0],
                "email", contacts[1], "url", contacts[2], "tariffs", tariffs()));
    }

    /** The tariffs page: each crew type with its boarding, per-km and per-hour prices. */
    private String tariffs() {
        StringBuilder html = new StringBuilder();
        for (JsonElement element : server.seed.getAsJsonArray("tariffs")) {
            JsonObject tariff = element.getAsJsonObject();
            JsonObject crewType = server.byId("crew_types", "id", tariff.get("crew_type_id").getAsLong());
            html.append("<p><b>").append(crewType.get("name").getAsString()).append("</b>");
            for (String part : new String[] {"base", "per_km", "per_hour"}) {
                if (tariff.get(part).getAsDouble() > 0) {
                    html.append(" ").append(part.replace('_', ' ')).append(": ").append(tariff.get(part).getAsString());
                }
            }
            html.append("</p>");
        }
        return html.toString();
    }
}
