// Stand-in server (see StubServer), the geocoders: the main API's address search and entrance points, the geo
// service (addresses near a point, time zone of a point, text and reverse search), the main API's reverse search
// (geo/reverse), the 2GIS catalog (3.0/items) and the map maker's geocoder (geocode/1.x) and locator (locator/1.x),
// these last in their own JSON shapes. They search the places the seed data holds.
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
        server.on("GET", "geo/reverse", this::reverse);
        server.on("GET", "3.0/items", this::doubleGisItems);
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

    /** The places within radius of the point, of the kinds asked, nearest first; info tells the search and the entrances near it. */
    private JsonObject reverse(Req r) {
        JsonObject near = point(r);
        List<JsonObject> found = search(null, null, near, r.qd("radius", 100), r.qb("streets"),
                r.qb("addresses") || r.qb("houses") || r.qb("with_houses"), r.qb("objects"), 20);
        JsonArray entrances = new JsonArray();
        double entranceKm = r.ql("entrance_radius", 0) / 1000.0;
        for (JsonObject address : found) {
            if (!address.get("kind").getAsString().equals("street") && near != null && StubServer.km(near, address) <= entranceKm) {
                entrances.add(obj("place_id", address.get("place_id"), "lat", address.get("lat"), "lon", address.get("lon")));
            }
        }
        return obj("addresses", arr(found), "info", obj("lat", r.qd("lat", 0), "lon", r.qd("lon", 0),
                "radius", r.qd("radius", 100), "count", found.size(), "entrances", entrances));
    }

    // ---- the 2GIS catalog, the map maker's geocoder and locator, in their own JSON shape ----

    /** 2GIS items: the places matching q near point ("lon,lat") within radius, of the types asked, sorted as asked. */
    private JsonObject doubleGisItems(Req r) {
        r.raw = true;
        JsonObject near = null;
        if (r.q("point") != null) {
            String[] parts = r.q("point").split(",");
            near = obj("lon", Double.parseDouble(parts[0].trim()), "lat", Double.parseDouble(parts[1].trim()));
        }
        String types = r.q("type") == null ? "building,street,attraction" : r.q("type");
        List<JsonObject> found = search(r.q("q"), null, near, r.qd("radius", 0), types.contains("street"),
                types.contains("building"), types.contains("attraction"), (int) r.ql("page_size", 10));
        if (near != null && "relevance".equals(r.q("sort")) && r.q("q") != null) {
            found = new ArrayList<>(found);
            found.sort(Comparator.comparing(a -> !join(str(a, "street"), str(a, "point")).toLowerCase(Locale.ROOT)
                    .startsWith(r.q("q").toLowerCase(Locale.ROOT))));
        }
        JsonArray items = new JsonArray();
        for (JsonObject address : found) {
            String kind = address.get("kind").getAsString();
            String name = kind.equals("point") ? str(address, "point") : kind.equals("street") ? str(address, "street")
                    : str(address, "street") + ", " + str(address, "house");
            JsonArray components = new JsonArray();
            components.add(obj("street", address.get("street"), "number", address.get("house")));
            JsonArray division = new JsonArray();
            division.add(obj("type", "city", "name", address.get("city")));
            items.add(obj("id", kind + "-" + address.get("place_id").getAsInt(), "type",
                    kind.equals("point") ? "attraction" : kind.equals("street") ? "street" : "building", "name", name,
                    "address_name", name, "full_address_name", str(address, "city") + ", " + name,
                    "point", obj("lat", address.get("lat"), "lon", address.get("lon")), "adm_div", division,
                    "address", obj("components", components)));
        }
        return obj("meta", obj("code", found.isEmpty() ? 404 : 200), "result", obj("total", items.size(), "items", items));
    }

    private JsonObject yandexGeocode(Req r) {
        r.raw = true;
        String geocode = r.q("geocode");
        String ll = r.q("ll") != null ? r.q("ll") : geocode != null && geocode.matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+") ? geocode : null;
        List<JsonObject> found;
        // When ll is given, the stub treats it as a point to reverse-search and drops any geocode
        // text. The public Yandex geocoder instead uses ll only as the centre of the search area
        // for a text query, and reverse-searches only when geocode itself holds the coordinates.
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
