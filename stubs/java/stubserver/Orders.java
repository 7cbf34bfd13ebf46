// Stand-in server (see StubServer), the main API's ordering part: the operator's lists (VTMs, crew types,
// requirements, route transport, order screen settings), cost, orders and their states, crews, chat, auction,
// call-backs, feedback with its photos, the route's picture, special-transport bundles and polls. Each state change of an
// order is pushed to its owner; the assigned driver writes into the chat (driver/chat/send, and once at the departure).
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

public final class Orders {

    /** The states an order goes through; each state request moves a live order one step on. */
    private static final List<String> STEPS = Arrays.asList("new", "crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside", "finished");
    /** A live order keeps each state at least this long (ms) before a state request moves it on. */
    private static long stepMillis = 6000;
    /** The states in which the crew is still driving to the departure (its arrival time is shown). */
    private static final List<String> ARRIVING = Arrays.asList("new", "crew_assigned", "moving_to_source_address");

    private final StubServer server;
    private final JsonObject seed;
    private final JsonObject settings;
    private final JsonArray crews;
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Long, String> owners = new HashMap<>();
    private final Map<Long, JsonArray> chats = new HashMap<>();
    private final Map<Long, JsonObject> bundles = new LinkedHashMap<>();
    private final Map<String, Map<Integer, JsonObject>> pollAnswers = new HashMap<>();
    /** How each client keeps each crew after a ride ("favourite", "black"); "usual" when not named. */
    private final Map<String, Map<Long, String>> favoriteKinds = new HashMap<>();
    private long nextId = 1001;

    /** A slower day of the operator's crews: from now on a live order keeps each state at least the given ms. */
    public static void stepEvery(long millis) {
        stepMillis = millis;
    }

    Orders(StubServer server) {
        this.server = server;
        this.seed = server.seed;
        this.settings = seed.getAsJsonObject("order_settings");
        this.crews = seed.getAsJsonArray("crews");
    }

    void register() {
        server.on("GET", "vtm/list", r -> obj("vtms", seed.get("vtms"), "primary_delay", seed.get("primary_delay"),
                "secondary_delay", seed.get("secondary_delay")));
        server.on("GET", "crew_types", r -> obj("timestamp", seed.getAsJsonArray("vtms").get(0).getAsJsonObject()
                .get("crew_groups_timestamp"), "crew_types", seed.get("crew_types"), "crew_groups", seed.get("crew_types")));
        server.on("GET", "requirements", r -> requirements());
        server.on("GET", "routes", r -> obj("routes", inCity(seed.getAsJsonArray("routes"), r.q("city")),
                "stops", inCity(seed.getAsJsonArray("stops"), r.q("city")), "crew_type_id", seed.get("route_crew_type_id")));
        server.on("GET", "orders/settings", r -> settingsFor(r.group));
        server.on("POST", "orders/calc_cost", this::calcCost);
        server.on("POST", "orders/create", this::create);
        server.on("GET", "orders/state", r -> {
            JsonObject order = order(r, id(r, "order_id"));
            advance(order);
            return view(order, true, server.phoneOrAnonymous(r));
        });
        server.on("GET", "orders", this::list);
        server.on("GET", "orders/dates", this::dates);
        server.on("POST", "orders/update", this::update);
        server.on("POST", "orders/cancel", this::cancel);
        server.on("POST", "orders/reject", this::reject);
        server.on("POST", "orders/set_crew", this::setCrew);
        server.on("POST", "orders/connect_driver", r -> {
            JsonObject crew = assignedCrew(order(r, id(r, "order_id")));
            return obj("crew_id", crew.get("id"), "driver_phone", crew.get("driver_phone"));
        });
        server.on("POST", "orders/chat/send", this::chat);
        server.on("POST", "driver/chat/send", r -> {
            JsonObject order = orders.get(id(r, "order_id"));
            if (order == null || !order.has("crew_id")) {
                throw new ApiError(StubServer.NOT_FOUND, "no crew on order " + r.s("order_id"));
            }
            return obj("messages", driverSays(order, r.s("message")));
        });
        server.on("GET", "orders/chat", this::chatMessages);
        server.on("POST", "orders/chat/read", this::chatRead);
        server.on("POST", "orders/feedback", this::feedback);
        server.on("POST", "orders/photo", this::photo);
        server.on("GET", "orders/photo/{step}", this::photoFile);
        server.on("GET", "orders/image", r -> obj("image", routeImage(order(r, id(r, "order_id")))));
        server.on("POST", "orders/finish", r -> {
            JsonObject order = order(r, id(r, "order_id"));
            if (finished(order) || !order.has("crew_id")) {
                throw new ApiError(StubServer.REFUSED, "the order is not on its way");
            }
            finish(order, assignedCrew(order));
            return obj("order_id", order.get("order_id"), "state", order.get("state"));
        });
        server.on("POST", "orders/auction", this::auction);
        server.on("POST", "orders/call_back", this::callBack);
        server.on("POST", "crews/info", this::crewsInfo);
        server.on("GET", "crews/crew", r -> obj("crew", keptBy(server.phoneOrAnonymous(r), crew(r.ql("crew_id", -1)).deepCopy())));
        server.on("POST", "bundles/create", this::createBundle);
        server.on("POST", "bundles/confirm", this::confirmBundle);
        server.on("GET", "bundles", this::bundleList);
        server.on("GET", "bundles/history", this::bundleHistory);
        server.on("GET", "bundles/orders", this::bundleOrders);
        server.on("GET", "bundles/cars", r -> bundleCars());
        server.on("GET", "bundles/work_types", r -> obj("work_types", arr(seed.getAsJsonArray("work_types").asList().stream().map(w -> {
            JsonObject type = w.getAsJsonObject().deepCopy();
            type.add("requirements", arr(type.getAsJsonArray("requirements").asList().stream()
                    .map(id -> (JsonElement) server.byId("requirements", "id", id.getAsLong()).deepCopy()).toList()));
            return type;
        }).toList())));
        server.on("GET", "polls", r -> obj("polls", openPolls(server.phone(r))));
        server.on("POST", "polls/answers", this::answerPoll);
        server.on("GET", "polls/answers", r -> obj("answers", arr(new ArrayList<JsonElement>(pollAnswers.getOrDefault(server.phone(r), Map.of()).values()))));
    }

    // ---- the operator's lists ----

    /** The requirements, and per crew type the ids of those its crews offer. */
    private JsonObject requirements() {
        List<JsonElement> requirements = seed.getAsJsonArray("requirements").asList();
        return obj("requirements", seed.get("requirements"), "crew_types", arr(seed.getAsJsonArray("crew_types").asList().stream()
                .map(type -> obj("crew_type_id", type.getAsJsonObject().get("id"), "requirement_ids", arr(requirements.stream()
                        .map(JsonElement::getAsJsonObject).filter(q -> q.has("crew_groups")
                                && q.getAsJsonArray("crew_groups").contains(type.getAsJsonObject().get("id")))
                        .map(q -> q.get("id")).toList()))).toList()));
    }

    private static JsonArray inCity(JsonArray items, String city) {
        return arr(items.asList().stream().filter(item -> city == null
                || city.equalsIgnoreCase(item.getAsJsonObject().get("city").getAsString())).toList());
    }

    /** The order settings of the operator named by the group key: the common ones with that operator's own on top. */
    private JsonObject settingsFor(String vtmKey) {
        JsonObject own = seed.getAsJsonObject("order_settings_by_vtm").getAsJsonObject(vtmKey == null ? "" : vtmKey);
        JsonObject merged = settings.deepCopy();
        if (own != null) {
            own.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        }
        return merged;
    }

    // ---- cost ----

    /** The points of an order's route: its addresses that carry coordinates. */
    private static List<JsonObject> points(JsonObject order) {
        JsonElement addresses = order.get("addresses");
        return addresses == null || !addresses.isJsonArray() ? List.of() : addresses.getAsJsonArray().asList().stream()
                .filter(a -> a.isJsonObject() && StubServer.hasPoint(a.getAsJsonObject())).map(JsonElement::getAsJsonObject).toList();
    }

    /** base + per_km x route length + per_hour x duration + the chosen requirements' prices (the app's value.current_value, or bool_value / num_value), at least min_cost. */
    private double cost(JsonObject order, int crewTypeId) throws ApiError {
        JsonObject tariff = server.byId("tariffs", "crew_type_id", crewTypeId);
        JsonObject type = server.byId("crew_types", "id", crewTypeId);
        if (tariff == null || type == null) {
            throw new ApiError(StubServer.NOT_FOUND, "unknown crew type " + crewTypeId);
        }
        List<JsonObject> points = points(order);
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += StubServer.km(points.get(i - 1), points.get(i));
        }
        double minutes = order.has("duration_minutes") ? order.get("duration_minutes").getAsDouble() : 0;
        double cost = tariff.get("base").getAsDouble() + tariff.get("per_km").getAsDouble() * km
                + tariff.get("per_hour").getAsDouble() * minutes / 60;
        for (String key : new String[]{"requirements", "attribute_values"}) {
            for (JsonElement element : order.has(key) && order.get(key).isJsonArray() ? order.getAsJsonArray(key) : new JsonArray()) {
                JsonObject chosen = element.getAsJsonObject();
                JsonObject requirement = server.byId("requirements", "id", chosen.get("id").getAsLong());
                double price = requirement == null ? 0 : requirement.get("price").getAsDouble();
                JsonElement value = chosen.has("value") ? chosen.getAsJsonObject("value").get("current_value")
                        : chosen.has("bool_value") ? chosen.get("bool_value") : chosen.get("num_value");
                if (value != null && "true".equals(value.getAsString())) {
                    cost += price;
                } else if (value != null && value.getAsString().matches("[0-9.]+")) {
                    cost += price * value.getAsDouble();
                }
            }
        }
        return Math.round(Math.max(cost, type.get("min_cost").getAsDouble()));
    }

    /** The cost per crew type offered (a special one when chosen), less the gate's discount when the client's card pays. */
    private JsonObject calcCost(Req r) throws ApiError {
        List<JsonObject> points = points(r.body);
        if (points.isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no departure address");
        }
        boolean card = r.s("card_id") != null && server.payments.owns(server.phoneOrAnonymous(r), r.s("card_id"));
        double discount = card ? seed.getAsJsonArray("card_discounts").get(0).getAsJsonObject().get("value").getAsDouble() : 0;
        JsonArray route = new JsonArray();
        points.forEach(p -> route.add(obj("lat", StubServer.lat(p), "lon", StubServer.lon(p))));
        JsonArray costs = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("crew_types")) {
            JsonObject type = element.getAsJsonObject();
            int id = type.get("id").getAsInt();
            if ((type.has("is_jalda_to") || type.has("no_destination"))
                    && !(r.body.has("crew_group_id") && r.body.get("crew_group_id").getAsInt() == id)) {
                continue;
            }
            double full = cost(r.body, id);
            JsonObject nearest = nearestFreeCrew(id, points.get(0), null);
            costs.add(obj("crew_group_id", id, "cost", Math.round(full * (100 - discount) / 100),
                    "crossed_sum", card ? full : null, "route", route,
                    "estimated_source_time", nearest == null ? null : new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
                            .format(new java.util.Date(System.currentTimeMillis() + minutesAway(nearest, points.get(0)) * 60000))));
        }
        return obj("costs", costs, "is_prize", false);
    }

    // ---- crews ----

    private JsonObject crew(long id) throws ApiError {
        return crews.asList().stream().map(JsonElement::getAsJsonObject).filter(c -> c.get("id").getAsLong() == id)
                .findFirst().orElseThrow(() -> new ApiError(StubServer.NOT_FOUND, "no crew " + id));
    }

    private JsonObject assignedCrew(JsonObject order) throws ApiError {
        if (!order.has("crew_id")) {
            throw new ApiError(StubServer.REFUSED, "no crew assigned yet");
        }
        return crew(order.get("crew_id").getAsLong());
    }

    private static boolean busy(JsonObject crew) {
        return crew.has("busy") && crew.get("busy").getAsBoolean();
    }

    /** Minutes for the crew to reach the point at 30 km/h. */
    private static long minutesAway(JsonObject crew, JsonObject point) {
        return 1 + Math.round(StubServer.km(crew, point) / 30 * 60);
    }

    private JsonObject nearestFreeCrew(int group, JsonObject point, JsonArray skip) {
        return crews.asList().stream().map(JsonElement::getAsJsonObject).filter(c -> !busy(c)
                && c.get("crew_group_id").getAsInt() == group && (skip == null || !skip.contains(c.get("id"))))
                .min(java.util.Comparator.comparingLong(c -> minutesAway(c, point))).orElse(null);
    }

    /** The free crews of a crew type (or of an order's) near a point, each with its minutes away. */
    private JsonObject crewsInfo(Req r) throws ApiError {
        int group = r.body.has("crew_group_id") ? r.body.get("crew_group_id").getAsInt() : -1;
        JsonObject point = StubServer.hasPoint(r.body) ? r.body : points(r.body).isEmpty() ? null : points(r.body).get(0);
        if (r.body.has("order_id")) {
            JsonObject order = order(r, r.body.get("order_id").getAsLong());
            group = order.get("crew_group_id").getAsInt();
            point = points(order).get(0);
        }
        double radiusKm = r.d("radius", 0) / 1000;
        JsonArray found = new JsonArray();
        for (JsonElement element : crews) {
            JsonObject crew = element.getAsJsonObject().deepCopy();
            if (busy(crew) || (group != -1 && crew.get("crew_group_id").getAsInt() != group)
                    || (point != null && radiusKm > 0 && StubServer.km(crew, point) > radiusKm)) {
                continue;
            }
            if (point != null) {
                crew.addProperty("source_time_minutes", minutesAway(crew, point));
            }
            found.add(keptBy(server.phoneOrAnonymous(r), crew));
        }
        return obj("crews", found, "crews_info", found, "settings", seed.get("crew_settings"));
    }

    private void assign(JsonObject order, JsonObject crew) throws ApiError {
        release(order);
        crew.addProperty("busy", true);
        order.add("crew_id", crew.get("id"));
        order.add("order_track", arr(List.of(obj("lat", StubServer.lat(crew), "lon", StubServer.lon(crew)))));
        moveTo(order, "crew_assigned");
    }

    /** The order takes the state: kept with its time, and pushed to the owner's devices. */
    private void moveTo(JsonObject order, String state) {
        long id = order.get("order_id").getAsLong();
        order.addProperty("state", state);
        order.addProperty("state_time", System.currentTimeMillis());
        JsonObject push = obj("type", "orderState", "order_id", id, "state", state, "title", "Order " + id,
                "body", state.replace('_', ' '));
        if (order.has("vtm_key")) {
            push.add("vtm_key", order.get("vtm_key"));
        }
        if (order.has("bundle_id")) {
            push.add("order_bundle_id", order.get("bundle_id"));
            push.addProperty("special_transport", "true");
        }
        server.push.send(owners.get(id), push);
    }

    /** The assigned crew's driver writes into the order's chat; the owner's devices get a push. */
    private JsonArray driverSays(JsonObject order, String message) throws ApiError {
        if (message == null || message.trim().isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "empty message");
        }
        long id = order.get("order_id").getAsLong();
        JsonArray messages = chats.get(id);
        messages.add(obj("id", messages.size() + 1, "text", message, "time", StubServer.now(),
                "sender_type", "driver", "receiver_type", "client", "status", "sent"));
        server.push.send(owners.get(id), obj("type", "chat_message", "order_id", id,
                "title", assignedCrew(order).get("driver_name"), "body", message));
        return messages;
    }

    /** The crew as the client keeps it: favorite_kind "usual", "favourite" or "black". */
    private JsonObject keptBy(String phone, JsonObject crew) {
        crew.addProperty("favorite_kind", favoriteKinds.getOrDefault(phone, Map.of())
                .getOrDefault(crew.get("id").getAsLong(), "usual"));
        return crew;
    }

    private void release(JsonObject order) throws ApiError {
        if (order.has("crew_id")) {
            crew(order.get("crew_id").getAsLong()).addProperty("busy", false);
            order.remove("crew_id");
        }
    }

    // ---- orders ----

    /** The caller's order with that id. */
    private JsonObject order(Req r, long id) throws ApiError {
        JsonObject order = orders.get(id);
        if (order == null || !owners.get(id).equals(server.phoneOrAnonymous(r))) {
            throw new ApiError(StubServer.NOT_FOUND, "no order " + id);
        }
        return order;
    }

    /** The caller's order with that id, or null (for the payment gate). */
    JsonObject ownOrder(String phone, long id) {
        return orders.containsKey(id) && owners.get(id).equals(phone) ? orders.get(id) : null;
    }

    private static long id(Req r, String name) throws ApiError {
        String value = r.s(name) != null ? r.s(name) : r.q(name);
        if (value == null) {
            throw new ApiError(StubServer.BAD_REQUEST, name + " is missing");
        }
        return Long.parseLong(value);
    }

    private static boolean finished(JsonObject order) {
        return Arrays.asList("finished", "aborted").contains(order.get("state").getAsString());
    }

    private static String text(JsonObject body, String key, String fallback) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : fallback;
    }

    private JsonObject create(Req r) throws ApiError {
        String phone = server.phoneOrAnonymous(r);
        if (points(r.body).isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no departure address");
        }
        if (orders.keySet().stream().filter(id -> owners.get(id).equals(phone) && !finished(orders.get(id))).count()
                >= settings.get("max_active_orders").getAsInt()) {
            throw new ApiError(StubServer.REFUSED, "too many active orders");
        }
        JsonObject order = newOrder(phone, r.body, Integer.parseInt(text(r.body, "crew_group_id", text(r.body, "crew_group", "1"))));
        if (r.group != null) {
            order.addProperty("vtm_key", r.group);
        }
        JsonElement chosen = r.body.has("crew") && r.body.get("crew").isJsonObject() ? r.body.getAsJsonObject("crew").get("id") : null;
        if (chosen != null && !busy(crew(chosen.getAsLong()))) {
            assign(order, crew(chosen.getAsLong()));
        }
        if (!phone.isEmpty()) {
            // The ride's addresses without the order's names for them (the entrances', applyEntrancePoints): no favourites.
            server.clients.addHistory(phone, points(r.body).stream().map(address -> {
                JsonObject ride = address.deepCopy();
                ride.remove("name");
                return ride;
            }).toList());
        }
        return obj("order_id", order.get("order_id"), "can_create_order", true, "message", "");
    }

    private JsonObject newOrder(String phone, JsonObject body, int group) throws ApiError {
        long id = nextId++;
        JsonElement requirements = body.has("requirements") ? body.get("requirements") : body.get("attribute_values");
        boolean prior = body.has("is_prior") ? body.get("is_prior").getAsBoolean()
                : body.has("departureTimeNow") && !body.get("departureTimeNow").getAsBoolean();
        JsonObject client = phone.isEmpty() ? obj("id", 0, "name", "") : server.clients.account(phone);
        JsonObject order = obj("order_id", id, "state", "new", "state_time", System.currentTimeMillis(), "crew_group_id", group, "crew_group", group,
                "addresses", body.get("addresses").deepCopy(), "is_prior", prior,
                "source_time", text(body, "source_time", StubServer.now()), "create_time", StubServer.now(),
                "comment", text(body, "comment", ""),
                "attribute_values", requirements == null ? new JsonArray() : requirements.deepCopy(),
                "pay_system", text(body, "pay_system", body.has("card_id") ? "card" : "cash"), "card_id", body.get("card_id"),
                "duration_minutes", body.get("duration_minutes"), "client_id", client.get("id"),
                "client_name", client.get("name"), "is_order_owner", true);
        order.addProperty("total_sum", cost(order, group));
        if (body.has("auction_cost") && body.get("auction_cost").getAsDouble() > 0) {
            order.add("auction_default_cost", order.get("total_sum"));
            order.add("total_sum", body.get("auction_cost"));
            order.addProperty("is_auction", true);
            order.addProperty("in_auction_mode", true);
        }
        orders.put(id, order);
        owners.put(id, phone);
        chats.put(id, new JsonArray());
        return order;
    }

    /**
     * Moves a live order on, one state for each stepMillis it has been kept since its last change: a crew is
     * assigned, drives to the client, waits, rides, finishes. Where the crew goes once assigned is the order's track.
     */
    private void advance(JsonObject order) throws ApiError {
        for (long due; !finished(order) && (due = order.get("state_time").getAsLong() + stepMillis) <= System.currentTimeMillis(); ) {
            step(order);
            if (order.get("state").getAsString().equals("new")) {
                return;
            }
            order.addProperty("state_time", due);
        }
    }

    private void step(JsonObject order) throws ApiError {
        List<JsonObject> points = points(order);
        String state = order.get("state").getAsString();
        int step = STEPS.indexOf(state.equals("calc_completed") ? "client_inside" : state);
        if (step == 0) {
            JsonObject crew = nearestFreeCrew(order.get("crew_group_id").getAsInt(), points.get(0),
                    order.getAsJsonArray("rejected_crews"));
            if (crew != null) {
                assign(order, crew);
            }
            return;
        }
        JsonObject crew = assignedCrew(order);
        String next = STEPS.get(step + 1);
        // A card-paid ride ends with its cost calculated (calc_completed, the bill's card part): it finishes once the card paid it.
        if (next.equals("finished") && order.get("pay_system").getAsString().equals("card")
                && !(order.has("paid_sum") && order.get("paid_sum").getAsDouble() >= order.get("total_sum").getAsDouble())) {
            if (!state.equals("calc_completed")) {
                order.addProperty("bill", obj("card_sum", order.get("total_sum"), "cash_sum", 0).toString());
                moveTo(order, "calc_completed");
            }
            return;
        }
        moveTo(order, next);
        JsonObject at = next.equals("finished") ? points.get(points.size() - 1) : points.get(0);
        boolean halfway = next.equals("moving_to_source_address");
        crew.addProperty("lat", halfway ? (StubServer.lat(crew) + StubServer.lat(at)) / 2 : StubServer.lat(at));
        crew.addProperty("lon", halfway ? (StubServer.lon(crew) + StubServer.lon(at)) / 2 : StubServer.lon(at));
        order.getAsJsonArray("order_track").add(obj("lat", StubServer.lat(crew), "lon", StubServer.lon(crew)));
        if (next.equals("finished")) {
            finish(order, crew);
        } else if (next.equals("crew_at_place")) {
            driverSays(order, "I am here: " + crew.get("car_mark").getAsString() + " " + crew.get("car_model").getAsString()
                    + ", " + crew.get("car_number").getAsString());
        }
    }

    /** The ride ends where the route ends: the crew is free again and the client pays. */
    private void finish(JsonObject order, JsonObject crew) {
        List<JsonObject> points = points(order);
        if (!order.get("state").getAsString().equals("finished")) {
            moveTo(order, "finished");
        }
        crew.addProperty("lat", StubServer.lat(points.get(points.size() - 1)));
        crew.addProperty("lon", StubServer.lon(points.get(points.size() - 1)));
        crew.addProperty("busy", false);
        order.addProperty("finish_time", StubServer.now());
        String phone = owners.get(order.get("order_id").getAsLong());
        if (!phone.isEmpty()) {
            server.clients.rideFinished(phone, order);
        }
    }

    private int cancelCost(JsonObject order) {
        return order.has("crew_id") && !order.get("state").getAsString().equals("new")
                ? settings.get("cancel_cost_after_assign").getAsInt() : 0;
    }

    /** The order as the app reads it, with its crew when asked and its feedback's photos. */
    private JsonObject view(JsonObject order, boolean withCrew, String phone) throws ApiError {
        JsonObject view = order.deepCopy();
        view.addProperty("client_can_cancel_order", settings.getAsJsonArray("cancelable_states").contains(order.get("state")));
        if (!order.has("cancel_cost")) {
            view.addProperty("cancel_cost", cancelCost(order));
        }
        if (withCrew && order.has("crew_id")) {
            JsonObject crew = keptBy(phone, assignedCrew(order).deepCopy());
            if (ARRIVING.contains(order.get("state").getAsString())) {
                crew.addProperty("source_time_minutes", minutesAway(crew, points(order).get(0)));
            }
            view.add("crew_info", crew);
        }
        view.addProperty("need_pass_polls", order.get("state").getAsString().equals("finished") && !phone.isEmpty()
                && openPolls(phone).size() > 0);
        view.add("chat_messages", chats.get(order.get("order_id").getAsLong()));
        if (order.has("feedback") && order.has("photos")) {
            // The feedback's photos in their photo_order, each at its address (GET orders/photo/<order>_<photo_order>.jpg).
            JsonObject photos = order.getAsJsonObject("photos");
            view.getAsJsonObject("feedback").add("photos", arr(photos.keySet().stream().sorted(java.util.Comparator.comparingInt(Integer::parseInt))
                    .map(n -> (JsonElement) new JsonPrimitive(StubServer.baseUrl() + "orders/photo/" + order.get("order_id").getAsLong() + "_" + n + ".jpg")).toList()));
        }
        // The caller's live orders, which the crew screen's Orders badge counts.
        view.addProperty("orders_count", orders.keySet().stream().filter(id -> owners.get(id).equals(phone) && !finished(orders.get(id))).count());
        return view;
    }

    /** The caller's live orders, or with type=history the finished ones (each moved on first); order_id and date (yyyyMMdd) narrow it. */
    private JsonObject list(Req r) throws ApiError {
        String phone = server.phoneOrAnonymous(r);
        boolean history = "history".equals(r.q("type"));
        JsonArray found = new JsonArray();
        for (Map.Entry<Long, JsonObject> entry : orders.entrySet()) {
            JsonObject order = entry.getValue();
            if (owners.get(entry.getKey()).equals(phone)) {
                advance(order);
            }
            if (owners.get(entry.getKey()).equals(phone) && finished(order) == history
                    && (r.q("order_id") == null || r.q("order_id").equals(entry.getKey().toString()))
                    && (r.q("date") == null || order.get("create_time").getAsString().startsWith(r.q("date")))) {
                found.add(view(order, true, phone));
            }
        }
        return obj("orders", found, "need_pass_polls", r.qb("need_polls") && !phone.isEmpty() && openPolls(phone).size() > 0);
    }

    private JsonObject dates(Req r) throws ApiError {
        String phone = server.phoneOrAnonymous(r);
        return obj("dates", arr(orders.keySet().stream().filter(id -> owners.get(id).equals(phone))
                .map(id -> new JsonPrimitive(orders.get(id).get("create_time").getAsString().substring(0, 8))).distinct().toList()));
    }

    /** Changes the fields the body brings (a finished order takes only its feedback); the cost is computed again. */
    private JsonObject update(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        if (finished(order) && !r.body.has("feedback")) {
            throw new ApiError(StubServer.REFUSED, "the order is over");
        }
        for (Map.Entry<String, JsonElement> field : r.body.entrySet()) {
            if (!Arrays.asList("order_id", "state", "crew_id").contains(field.getKey())) {
                order.add(field.getKey().equals("requirements") ? "attribute_values" : field.getKey(), field.getValue().deepCopy());
            }
        }
        if (!finished(order)) {
            order.addProperty("total_sum", cost(order, order.get("crew_group_id").getAsInt()));
        }
        return obj("order_id", order.get("order_id"), "can_create_order", true, "message", "");
    }

    private JsonObject cancel(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        if (!settings.getAsJsonArray("cancelable_states").contains(order.get("state"))) {
            throw new ApiError(StubServer.REFUSED, "the order can't be cancelled in state " + order.get("state").getAsString());
        }
        String reason = r.s("reason") != null ? r.s("reason") : r.s("client_comment");
        for (JsonElement item : settings.getAsJsonArray("cancel_reasons")) {
            if (reason == null && item.getAsJsonObject().get("id").equals(r.body.get("order_cancel_reason_id"))) {
                reason = item.getAsJsonObject().get("name").getAsString();
            }
        }
        order.addProperty("cancel_cost", cancelCost(order));
        order.addProperty("abort_reason", reason == null ? "" : reason);
        moveTo(order, "aborted");
        order.addProperty("finish_time", StubServer.now());
        release(order);
        return obj("cancel_cost", order.get("cancel_cost"));
    }

    /** The client refuses the assigned crew: the order waits for another one. */
    private JsonObject reject(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        JsonObject crew = assignedCrew(order);
        JsonArray rejected = order.has("rejected_crews") ? order.getAsJsonArray("rejected_crews") : new JsonArray();
        rejected.add(crew.get("id"));
        order.add("rejected_crews", rejected);
        release(order);
        moveTo(order, "new");
        return obj();
    }

    private JsonObject setCrew(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        JsonObject crew = crew(id(r, "crew_id"));
        if (finished(order) || (busy(crew) && !crew.get("id").equals(order.get("crew_id")))) {
            throw new ApiError(StubServer.REFUSED, "the crew is busy");
        }
        assign(order, crew);
        return obj();
    }

    private JsonObject chat(Req r) throws ApiError {
        long id = id(r, "order_id");
        order(r, id);
        if (r.s("message") == null || r.s("message").trim().isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "empty message");
        }
        JsonArray messages = chats.get(id);
        messages.add(obj("id", messages.size() + 1, "text", r.s("message"), "time", StubServer.now(),
                "sender_type", "client", "receiver_type", "driver", "status", "sent"));
        return obj("messages", messages);
    }

    /**
     * The order's messages newer than since_id, and read_id: the last client message the driver has read (the
     * assigned crew's driver reads each one once it is sent; none without a crew).
     */
    private JsonObject chatMessages(Req r) throws ApiError {
        long id = id(r, "order_id");
        JsonObject order = order(r, id);
        long since = r.ql("since_id", -1);
        JsonArray newer = arr(chats.get(id).asList().stream().filter(m -> m.getAsJsonObject().get("id").getAsLong() > since).toList());
        long readId = !order.has("crew_id") ? 0 : chats.get(id).asList().stream().map(JsonElement::getAsJsonObject)
                .filter(m -> m.get("sender_type").getAsString().equals("client")).mapToLong(m -> m.get("id").getAsLong()).max().orElse(0);
        return obj("messages", newer, "read_id", readId);
    }

    /** The client has read the order's messages up to message_id. */
    private JsonObject chatRead(Req r) throws ApiError {
        long id = id(r, "order_id");
        JsonObject order = order(r, id);
        long messageId = id(r, "message_id");
        if (messageId > chats.get(id).size()) {
            throw new ApiError(StubServer.NOT_FOUND, "no message " + messageId);
        }
        order.addProperty("client_read_id", Math.max(messageId, order.has("client_read_id") ? order.get("client_read_id").getAsLong() : 0));
        return obj("read_id", order.get("client_read_id"));
    }

    /** The rating (1 to 5) of a finished order with its comment, answers, rated requirements and how the client keeps the crew. */
    private JsonObject feedback(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        int rating = (int) r.d("rating", 0);
        if (!order.get("state").getAsString().equals("finished")) {
            throw new ApiError(StubServer.REFUSED, "the order can't be rated");
        }
        if (rating < 1 || rating > 5) {
            throw new ApiError(StubServer.BAD_REQUEST, "the rating is 1 to 5");
        }
        JsonObject feedback = r.body.deepCopy();
        feedback.remove("order_id");
        feedback.addProperty("time", StubServer.now());
        order.add("feedback", feedback);
        if (Arrays.asList("usual", "favourite", "black").contains(r.s("favorite_kind")) && order.has("crew_id")) {
            favoriteKinds.computeIfAbsent(server.phoneOrAnonymous(r), k -> new HashMap<>())
                    .put(order.get("crew_id").getAsLong(), r.s("favorite_kind"));
        }
        return obj("order_id", order.get("order_id"), "rating", rating);
    }

    /** A photo for the order's feedback, kept at its place (photo_order). */
    private JsonObject photo(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        if (r.s("image") == null || r.s("image").isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no image");
        }
        JsonObject photos = order.has("photos") ? order.getAsJsonObject("photos") : new JsonObject();
        photos.addProperty(String.valueOf((int) r.d("photo_order", photos.size())), r.s("image"));
        order.add("photos", photos);
        return obj("order_id", order.get("order_id"), "photos", photos.size());
    }

    /** A feedback photo at its address: the JPEG the client sent, answered as the file itself. */
    private JsonElement photoFile(Req r) throws ApiError {
        String[] name = r.param.replace(".jpg", "").split("_");
        JsonObject order = orders.get(Long.parseLong(name[0]));
        if (order == null || !order.has("photos") || !order.getAsJsonObject("photos").has(name[1])) {
            throw new ApiError(StubServer.NOT_FOUND, "no photo " + r.param);
        }
        return new JsonPrimitive("data:image/jpeg;base64," + order.getAsJsonObject("photos").get(name[1]).getAsString());
    }

    /** A PNG (base64) of the order's route: its points joined by lines on a white square, the first one marked. */
    private static String routeImage(JsonObject order) throws ApiError {
        List<JsonObject> points = points(order);
        if (points.isEmpty()) {
            throw new ApiError(StubServer.NOT_FOUND, "the order has no route");
        }
        int size = 200;
        double minLat = points.stream().mapToDouble(StubServer::lat).min().getAsDouble();
        double maxLat = points.stream().mapToDouble(StubServer::lat).max().getAsDouble();
        double minLon = points.stream().mapToDouble(StubServer::lon).min().getAsDouble();
        double maxLon = points.stream().mapToDouble(StubServer::lon).max().getAsDouble();
        double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-4);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(new java.awt.Color(0x2E7D32));
        g.setStroke(new java.awt.BasicStroke(3));
        int[] xs = points.stream().mapToInt(p -> (int) (20 + (StubServer.lon(p) - minLon) / span * (size - 40))).toArray();
        int[] ys = points.stream().mapToInt(p -> (int) (size - 20 - (StubServer.lat(p) - minLat) / span * (size - 40))).toArray();
        g.drawPolyline(xs, ys, xs.length);
        g.fillOval(xs[0] - 5, ys[0] - 5, 10, 10);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            throw new ApiError(StubServer.BAD_REQUEST, "no image: " + e.getMessage());
        }
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The client's price for the order, at least the crew type's minimum; a named free crew takes it. */
    private JsonObject auction(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        if (r.d("amount", 0) < server.byId("crew_types", "id", order.get("crew_group_id").getAsLong()).get("min_cost").getAsDouble()) {
            throw new ApiError(StubServer.REFUSED, "the offer is below the crew type's minimum");
        }
        order.add("auction_default_cost", order.get("total_sum"));
        order.addProperty("total_sum", r.d("amount", 0));
        order.addProperty("in_auction_mode", true);
        if (r.d("crew_id", 0) > 0 && !busy(crew((long) r.d("crew_id", 0)))) {
            assign(order, crew((long) r.d("crew_id", 0)));
        }
        return obj();
    }

    /** The driver or the dispatcher is asked to call the client back; answers the phone that will call. */
    private JsonObject callBack(Req r) throws ApiError {
        JsonObject order = order(r, id(r, "order_id"));
        String to = r.s("to") == null ? "dispatcher" : r.s("to");
        JsonElement phone = to.equals("driver") ? assignedCrew(order).get("driver_phone") : settings.get("dispatcher_phone");
        order.addProperty("call_back_requested", to);
        return obj("to", to, "phone", phone);
    }

    // ---- special-transport bundles: a bundle holds one order per transport item ----

    private JsonObject bundle(Req r, long id) throws ApiError {
        JsonObject bundle = bundles.get(id);
        if (bundle == null || !bundle.get("owner").getAsString().equals(server.phone(r))) {
            throw new ApiError(StubServer.NOT_FOUND, "no bundle " + id);
        }
        return bundle;
    }

    private JsonObject createBundle(Req r) throws ApiError {
        String phone = server.phone(r);
        if (points(r.body).isEmpty()) {
            throw new ApiError(StubServer.BAD_REQUEST, "no address");
        }
        if (!r.body.has("type_id")) {
            throw new ApiError(StubServer.BAD_REQUEST, "no work type");
        }
        long id = nextId++;
        JsonArray orderIds = new JsonArray();
        for (JsonElement item : r.body.has("transport_items") ? r.body.getAsJsonArray("transport_items") : new JsonArray()) {
            JsonObject body = r.body.deepCopy();
            body.addProperty("duration_minutes", 60 * (r.body.has("duration") ? r.body.get("duration").getAsInt() : 1));
            JsonObject order = newOrder(phone, body, item.getAsJsonObject().getAsJsonObject("crew_type").get("id").getAsInt());
            order.addProperty("bundle_id", id);
            order.addProperty("type", "jalda_to");
            order.addProperty("locked", false);
            orderIds.add(order.get("order_id"));
        }
        JsonObject bundle = obj("id", id, "type_id", r.body.get("type_id").getAsInt(), "state", "new",
                "addresses", r.body.get("addresses").deepCopy(),
                "attribute_values", r.body.has("requirements") ? r.body.get("requirements").deepCopy() : new JsonArray(),
                "start_time", text(r.body, "start_time", StubServer.now()), "order_ids", orderIds,
                "duration", r.body.has("duration") ? r.body.get("duration").getAsInt() : 1, "comment", text(r.body, "comment", null),
                "owner", phone, "history", new JsonArray());
        bundles.put(id, bundle);
        setState(bundle, "new");
        return obj("code", 0, "order_bundle_id", id);
    }

    private static void setState(JsonObject bundle, String state) {
        JsonArray history = bundle.getAsJsonArray("history");
        bundle.addProperty("state", state);
        history.add(obj("id", history.size() + 1, "bundle_id", bundle.get("id"), "state", state, "time", StubServer.now()));
    }

    /** Confirms a bundle (order_id is the bundle's id): it goes to work and its orders get free crews. */
    private JsonObject confirmBundle(Req r) throws ApiError {
        JsonObject bundle = bundles.get(r.ql("order_id", -1));
        if (bundle == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no bundle " + r.q("order_id"));
        }
        for (JsonElement orderId : bundle.getAsJsonArray("order_ids")) {
            JsonObject order = orders.get(orderId.getAsLong());
            JsonObject crew = nearestFreeCrew(order.get("crew_group_id").getAsInt(), points(order).get(0), null);
            if (crew != null && !order.has("crew_id")) {
                assign(order, crew);
            }
        }
        setState(bundle, "in_work");
        return obj("result", true, "code", 0);
    }

    private JsonObject bundleList(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonArray found = new JsonArray();
        for (JsonObject bundle : bundles.values()) {
            if (bundle.get("owner").getAsString().equals(phone)) {
                if (!bundle.get("state").getAsString().equals("finished") && bundle.getAsJsonArray("order_ids").size() > 0
                        && bundle.getAsJsonArray("order_ids").asList().stream().allMatch(id -> finished(orders.get(id.getAsLong())))) {
                    setState(bundle, "finished");
                }
                JsonObject copy = bundle.deepCopy();
                copy.remove("owner");
                copy.remove("history");
                found.add(copy);
            }
        }
        return obj("order_bundles", found, "need_pass_polls", openPolls(phone).size() > 0);
    }

    /** The phone's bundles, newest first, as the bundles history lists them (bundle_id only numbers the request). */
    private JsonObject bundleHistory(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonArray found = new JsonArray();
        for (JsonObject bundle : bundles.values()) {
            if (bundle.get("owner").getAsString().equals(phone)) {
                String start = bundle.get("start_time").getAsString();
                JsonObject type = server.byId("work_types", "id", bundle.get("type_id").getAsLong());
                found.add(obj("id", bundle.get("id"), "start_time_iso8601", start.substring(0, 4) + "-" + start.substring(4, 6) + "-"
                                + start.substring(6, 8) + "T" + start.substring(8, 10) + ":" + start.substring(10, 12) + ":" + start.substring(12, 14),
                        "order_bundle_type", obj("id", type.get("id"), "name", type.get("name")),
                        "duration", bundle.get("duration"), "comment", bundle.get("comment"), "state", bundle.get("state"),
                        "addresses", bundle.get("addresses").deepCopy(), "attributes", bundle.get("attribute_values").deepCopy()));
            }
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            newestFirst.add(found.get(i));
        }
        return obj("order_bundles", newestFirst);
    }

    private JsonObject bundleOrders(Req r) throws ApiError {
        JsonArray found = new JsonArray();
        for (JsonElement orderId : bundle(r, r.ql("order_id", -1)).getAsJsonArray("order_ids")) {
            JsonObject view = view(orders.get(orderId.getAsLong()), r.qb("need_crew"), r.token);
            view.add("id", view.get("order_id"));
            found.add(view);
        }
        return obj("orders", found, "need_pass_polls", false);
    }

    /** The special-transport cars and whether each is free now. */
    private JsonObject bundleCars() {
        JsonArray items = arr(crews.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(c -> server.byId("crew_types", "id", c.get("crew_group_id").getAsLong()).has("is_jalda_to"))
                .map(c -> obj("crew_type", server.byId("crew_types", "id", c.get("crew_group_id").getAsLong()).deepCopy(), "status", !busy(c)))
                .toList());
        return obj("success", true, "transport_items", items, "can_use_manual_select_mode", true,
                "start_time", StubServer.now(), "duration", 60, "incorrect_data", items.size() == 0,
                "nearest_available_time", StubServer.now());
    }

    // ---- polls ----

    private JsonArray openPolls(String phone) {
        Map<Integer, JsonObject> answered = pollAnswers.getOrDefault(phone, Map.of());
        return arr(seed.getAsJsonArray("polls").asList().stream().map(p -> p.getAsJsonObject().deepCopy())
                .filter(p -> !answered.containsKey(p.get("poll_id").getAsInt()))
                .peek(p -> p.add("client_id", server.clients.account(phone).get("id"))).toList());
    }

    private JsonObject answerPoll(Req r) throws ApiError {
        long pollId = r.body.has("poll_id") ? r.body.get("poll_id").getAsLong() : id(r, "id");
        if (server.byId("polls", "poll_id", pollId) == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no poll " + pollId);
        }
        pollAnswers.computeIfAbsent(server.phone(r), k -> new HashMap<>()).put((int) pollId, r.body.deepCopy());
        return obj();
    }

    /** True while the phone has an order that is not finished. */
    boolean hasActiveOrder(String phone) {
        return owners.entrySet().stream().anyMatch(e -> e.getValue().equals(phone) && !finished(orders.get(e.getKey())));
    }

    /** How many rides the phone finished (for achievements). */
    int finishedRides(String phone) {
        return (int) orders.keySet().stream().filter(id -> owners.get(id).equals(phone)
                && orders.get(id).get("state").getAsString().equals("finished")).count();
    }
}
