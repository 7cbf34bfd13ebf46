// Stand-in server (see StubServer), the geocoders: the main API's address search and entrance points, the geo
// service (addresses near a point, time zone of a point, text and reverse search) and the map maker's geocoder
// (geocode/1.x, its own JSON shape) and locator (locator/1.x). They search the places the seed data holds.
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

final class Geo {

    private final StubServer server;
    private final JsonArray places;

    Geo(StubServer server) {
        this.server = server;
        this.places = server.seed.getAsJsonArray("places");
    }

    void register() {
        server.on("GET", "geo/search_addresses", r -> addresses(search(r.q("query") != null ? r.q("query")
                : join(r.q("city"), r.q("street"), r.q("house")), r.q("predefined_city"), point(r), r.qd("radius", 0),
                r.qb("get_streets"), true, r.qb("get_points"), 50)));
        server.on("GET", "geo/entrance_points", this::entrances);
        server.on("GET", "geo/addresses_nearby", r -> addresses(search(null, null, point(r), r.qd("radius", 500),
                false, true, true, 20)));
        server.on("GET", "geo/timezone", r -> obj("offset", Math.round(r.qd("lon", 0) / 15) * 60));
        server.on("GET", "geo/search", r -> addresses(search(r.qb("reverse") ? null : r.q("text"), null, point(r),
                r.qd("radius", 0), r.qb("streets"), r.qb("houses") || !r.qb("streets"), true, (int) r.ql("max_count", 20))));
        server.on("GET", "geocode/1.x", this::yandexGeocode);
        server.on("POST", "locator/1.x", this::yandexLocate);
    }

    private static JsonObject point(Req r) {
        return r.q("lat") == null || r.q("lon") == null ? null : obj("lat", r.qd("lat", 0), "lon", r.qd("lon", 0));
    }

    private static String join(String... parts) {
        return String.join(" ", java.util.Arrays.stream(parts).filter(java.util.Objects::nonNull).toList());
    }

    /** Places whose words hold every word of the text (any place when text is null), nearest first. */
    private List<JsonObject> search(String text, String city, JsonObject near, double radiusMeters, boolean streets,
                                    boolean houses, boolean points, int max) {
        List<JsonObject> found = new ArrayList<>();
        List<String> streetNames = new ArrayList<>();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            String words = join(str(place, "city"), str(place, "street"), str(place, "house"), str(place, "point"))
                    .toLowerCase(Locale.ROOT);
            boolean match = text == null || text.trim().isEmpty()
                    || java.util.Arrays.stream(text.toLowerCase(Locale.ROOT).split("[\\s,]+")).allMatch(words::contains);
            if (!match || (city != null && !city.equalsIgnoreCase(str(place, "city"))) || (near != null && radiusMeters > 0
                    && StubServer.km(near, place) * 1000 > radiusMeters)) {
                continue;
            }
            boolean isPoint = place.has("point");
            if ((isPoint && points) || (!isPoint && houses)) {
                found.add(address(place, isPoint ? "point" : "house"));
            }
            if (streets && !streetNames.contains(str(place, "city") + str(place, "street"))) {
                streetNames.add(str(place, "city") + str(place, "street"));
                found.add(address(place, "street"));
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(a -> StubServer.km(near, a)));
        }
        return found.size() > max ? found.subList(0, max) : found;
    }

    private static String str(JsonObject place, String key) {
        return place.has(key) ? place.get(key).getAsString() : "";
    }

    private JsonObject address(JsonObject place, String kind) {
        return obj("place_id", places.asList().indexOf(place) + 1, "kind", kind, "city", str(place, "city"),
                "street", str(place, "street"), "house", kind.equals("street") ? "" : str(place, "house"),
                "point", kind.equals("street") ? "" : str(place, "point"), "lat", place.get("lat"), "lon", place.get("lon"));
    }

    private static JsonObject addresses(List<JsonObject> found) {
        return obj("addresses", arr(found));
    }

    /** Three entrances around the house the query names, or else the one nearest the point. */
    private JsonObject entrances(Req r) throws ApiError {
        List<JsonObject> found = search(r.q("query"), null, point(r), 0, false, true, true, 1);
        if (found.isEmpty()) {
            found = search(null, null, point(r), 200, false, true, true, 1);
        }
        JsonArray entrances = new JsonArray();
        for (int i = 1; i <= 3 && !found.isEmpty(); i++) {
            entrances.add(obj("name", String.valueOf(i), "lat", StubServer.lat(found.get(0)) + 0.0001 * (i - 2),
                    "lon", StubServer.lon(found.get(0)) + 0.0002));
        }
        return obj("entrance_points", entrances);
    }

    // ---- the map maker's geocoder and locator, in their own JSON shape ----

    private JsonObject yandexGeocode(Req r) {
        r.raw = true;
        String geocode = r.q("geocode");
        String ll = r.q("ll") != null ? r.q("ll") : geocode != null && geocode.matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+") ? geocode : null;
        List<JsonObject> found;
        if (ll != null) {
            String[] parts = ll.split(",");
            JsonObject near = obj("lon", Double.parseDouble(parts[0].trim()), "lat", Double.parseDouble(parts[1].trim()));
            found = search(null, null, near, 0, false, true, true, (int) r.ql("results", 10));
        } else {
            found = search(geocode, null, null, 0, false, true, true, (int) r.ql("results", 10));
        }
        JsonArray members = new JsonArray();
        for (JsonObject address : found) {
            String name = address.get("point").getAsString().isEmpty()
                    ? address.get("street").getAsString() + ", " + address.get("house").getAsString()
                    : address.get("point").getAsString();
            String text = address.get("city").getAsString() + ", " + name;
            JsonArray components = new JsonArray();
            components.add(obj("kind", "locality", "name", address.get("city")));
            components.add(obj("kind", "street", "name", address.get("street")));
            components.add(obj("kind", "house", "name", address.get("house")));
            JsonObject meta = obj("kind", address.get("kind").getAsString().equals("point") ? "other" : "house",
                    "text", text, "precision", "exact", "Address", obj("formatted", text, "Components", components));
            members.add(obj("GeoObject", obj("metaDataProperty", obj("GeocoderMetaData", meta), "name", name,
                    "description", address.get("city"),
                    "Point", obj("pos", address.get("lon").getAsString() + " " + address.get("lat").getAsString()))));
        }
        JsonObject responseMeta = obj("request", ll != null ? ll : geocode, "found", String.valueOf(found.size()),
                "results", String.valueOf(r.ql("results", 10)));
        return obj("response", obj("GeoObjectCollection", obj("metaDataProperty",
                obj("GeocoderResponseMetaData", responseMeta), "featureMember", members)));
    }

    /** The mean position of the cells and Wi-Fi networks the body names that the seed data knows. */
    private JsonObject yandexLocate(Req r) {
        r.raw = true;
        double lat = 0, lon = 0;
        int known = 0;
        String type = "gsm";
        for (String[] kind : new String[][]{{"gsm_cells", "cellid"}, {"wifi_networks", "mac"}}) {
            if (!r.body.has(kind[0]) || !r.body.get(kind[0]).isJsonArray()) {
                continue;
            }
            for (JsonElement element : r.body.getAsJsonArray(kind[0])) {
                JsonElement key = element.getAsJsonObject().get(kind[1]);
                for (JsonElement cell : server.seed.getAsJsonArray("locator_cells")) {
                    if (key != null && key.getAsString().equalsIgnoreCase(cell.getAsJsonObject().get(kind[1]).getAsString())) {
                        lat += StubServer.lat(cell.getAsJsonObject());
                        lon += StubServer.lon(cell.getAsJsonObject());
                        known++;
                        type = kind[0].equals("gsm_cells") ? "gsm" : "wifi";
                    }
                }
            }
        }
        if (known == 0) {
            return obj("error", obj("code", 404, "message", "Not found"));
        }
        return obj("position", obj("latitude", lat / known, "longitude", lon / known, "altitude", 0,
                "precision", 500 / known, "altitude_precision", 0, "type", type));
    }
}
