// Stand-in server (see StubServer), the main API's client part: the client's profile, family and employee links,
// photo, balance and bonus ledger, achievements, saved and history addresses, promo codes, options and news.
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

public final class Clients {

    private static final int HISTORY_SIZE = 20;
    private static Clients current;

    private final StubServer server;
    private final JsonObject seed;
    /** phone -> the client (ClientInfo fields). */
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** phone -> the movements of its cashless and bonus accounts, oldest first. */
    private final Map<String, List<JsonObject>> ledger = new HashMap<>();
    private final Map<String, JsonObject> photos = new HashMap<>();
    private final Map<String, JsonArray> saved = new HashMap<>();
    private final Map<String, JsonArray> history = new HashMap<>();
    /** phone -> the promo codes it activated (PromoCode fields). */
    private final Map<String, JsonArray> codes = new HashMap<>();
    /** phone -> achievement id -> when it was reached. */
    private final Map<String, Map<Integer, String>> achieved = new HashMap<>();
    /** phone -> the news items that reached its device. */
    private final Map<String, java.util.Set<Long>> newsRead = new HashMap<>();
    /** token -> the options sent under a token that is no signed-in phone (the app's session key). */
    private final Map<String, JsonObject> deviceOptions = new HashMap<>();
    private int nextAddressId = 1;
    /** Whether the operator lets its clients order at their own price (allowAuctions). */
    private boolean auctions;
    /** The page of its own where the operator offers to become its driver (offerBecomeDriver); null: no offer. */
    private String becomeDriverPage;

    Clients(StubServer server) {
        this.server = server;
        this.seed = server.seed;
        current = this;
    }

    /**
     * The operator's own step: from now on its sign-in settings (orders/settings) ask clients with a complete profile to
     * accept its agreements (auth_profile_complete).
     */
    public static void askForAgreements() {
        synchronized (current.server) {
            current.seed.getAsJsonObject("order_settings").addProperty("auth_profile_complete", true);
            current.settingsChanged();
        }
    }

    /**
     * The operator's own step: its privacy policy (privacy_policy_html) changes to the given text, under the next version
     * of its agreements (auth_agreements_version).
     */
    public static void changePolicy(String html) {
        synchronized (current.server) {
            JsonObject settings = current.seed.getAsJsonObject("order_settings");
            settings.addProperty("privacy_policy_html", html);
            settings.addProperty("auth_agreements_version", settings.get("auth_agreements_version").getAsInt() + 1);
            current.settingsChanged();
        }
    }

    /** The service's configuration changed: its timestamp moves, in orders/settings and in each service's info (vtm/list). */
    private void settingsChanged() {
        JsonObject settings = seed.getAsJsonObject("order_settings");
        settings.addProperty("timestamp", settings.get("timestamp").getAsLong() + 1);
        seed.getAsJsonArray("vtms").forEach(vtm -> vtm.getAsJsonObject().add("settings_timestamp", settings.get("timestamp")));
    }

    /** The operator's own step: from now on its clients may order at a price of their own (can_use_auction_orders). */
    public static void allowAuctions() {
        synchronized (current.server) {
            current.auctions = true;
            current.accounts.values().forEach(c -> c.addProperty("can_use_auction_orders", true));
        }
    }

    /**
     * The operator's own step: from now on the crew screen offers the free crews to choose from (available_crews_enabled,
     * a crews setting) and makes the order itself (pre_screen_enabled off).
     */
    public static void offerAvailableCrews() {
        synchronized (current.server) {
            current.seed.getAsJsonObject("crew_settings").addProperty("available_crews_enabled", true);
            current.seed.getAsJsonObject("order_settings").addProperty("pre_screen_enabled", false);
            current.settingsChanged();
        }
    }

    /**
     * The operator's own step: from now on its promotions (promo) offer its clients to become its drivers
     * (become_driver_enabled) on its page at the given path (become_driver_url; an empty path: no link).
     */
    public static void offerBecomeDriver(String page) {
        synchronized (current.server) {
            current.becomeDriverPage = page;
        }
    }

    /**
     * The operator's own step: from now on its crew types include its partners' (the seed's partner_crew_types, with their
     * tariffs): their partner's info shown as a page (partner_info), or a partner's page of its own address in a frame
     * (link_to_partner_frame). Both stamps move: the crew types' (crew_groups_timestamp) and the operator's page with its
     * tariffs (taxi_info_timestamp).
     */
    public static void offerPartnerCrewTypes() {
        synchronized (current.server) {
            for (JsonElement element : current.seed.getAsJsonArray("partner_crew_types")) {
                JsonObject type = element.getAsJsonObject().deepCopy();
                if (type.has("link_to_partner_frame")) {
                    type.addProperty("link_to_partner_frame", StubServer.baseUrl() + type.get("link_to_partner_frame").getAsString());
                }
                current.seed.getAsJsonArray("crew_types").add(type);
            }
            current.seed.getAsJsonArray("tariffs").addAll(current.seed.getAsJsonArray("partner_tariffs"));
            for (String stamp : new String[] {"crew_groups_timestamp", "taxi_info_timestamp"}) {
                current.seed.getAsJsonArray("vtms").forEach(vtm -> vtm.getAsJsonObject().addProperty(stamp,
                        vtm.getAsJsonObject().get(stamp).getAsLong() + 1));
            }
        }
    }

    void register() {
        server.on("GET", "client/clients", this::clients);
        server.on("GET", "client/achievements", r -> obj("achievements", achievements(server.phone(r), false, 0, 0)));
        server.on("GET", "client/achievements/history", r -> obj("achievements",
                achievements(server.phone(r), true, (int) r.ql("count", 100), (int) r.ql("last_id", 0))));
        server.on("GET", "client/account_history", this::accountHistory);
        server.on("GET", "client/photo", r -> {
            if (!photos.containsKey(server.phone(r))) {
                throw new ApiError(StubServer.NOT_FOUND, "no photo");
            }
            return photos.get(r.token);
        });
        server.on("POST", "client/photo", this::uploadPhoto);
        server.on("POST", "client/profile", r -> {
            JsonObject client = account(server.phone(r));
            r.body.entrySet().stream().filter(f -> !f.getKey().equals("phone") && !f.getKey().equals("id"))
                    .forEach(f -> client.add(f.getKey(), f.getValue().deepCopy()));
            if (r.deviceId != null) {
                client.addProperty("device_id", r.deviceId);
            }
            return client;
        });
        server.on("POST", "client/change_employee", r -> {
            account(server.phone(r)).add("employee_id", r.body.get("employee_id"));
            return obj("employee_id", r.body.get("employee_id"));
        });
        server.on("POST", "client/family", this::family);
        server.on("GET", "addresses", r -> addresses(server.phone(r)));
        server.on("POST", "addresses/saved", this::saveAddresses);
        server.on("POST", "addresses/history", r -> {
            List<JsonObject> added = new ArrayList<>();
            list(r, "addresses").forEach(a -> added.add(a.getAsJsonObject()));
            addHistory(server.phone(r), added);
            return addresses(r.token);
        });
        server.on("GET", "promo", this::promo);
        server.on("POST", "promo/{step}", this::promoCode);
        server.on("GET", "news", this::news);
        server.on("GET", "news/timeouts", r -> obj("enabled", seed.getAsJsonObject("news_settings").get("timeouts_enabled"),
                "timeouts", seed.getAsJsonObject("news_settings").get("timeouts")));
        server.on("POST", "news/received", r -> {
            long id = (long) r.d("id", -1);
            if (seed.getAsJsonArray("news").asList().stream().map(JsonElement::getAsJsonObject).noneMatch(n ->
                    n.get("id").getAsLong() == id && (r.s("vtm_key") == null || n.get("vtm_key").getAsString().equals(r.s("vtm_key"))))) {
                throw new ApiError(StubServer.NOT_FOUND, "no news " + id);
            }
            newsRead.computeIfAbsent(server.phoneOrAnonymous(r), p -> new java.util.HashSet<>()).add(id);
            return obj("id", id);
        });
        server.on("POST", "client/options", r -> {
            JsonObject options = options(r.token);
            JsonObject sent = r.body.has("options") && r.body.get("options").isJsonObject() ? r.body.getAsJsonObject("options") : r.body;
            sent.entrySet().forEach(f -> options.add(f.getKey(), f.getValue().deepCopy()));
            return options;
        });
        server.on("GET", "client/options", r -> options(r.token));
    }

    // ---- accounts ----

    /** The options kept for a token: a signed-in phone's in its account, any other token's (the app's session key) apart. */
    private JsonObject options(String token) {
        if (token != null && server.sessions.contains(token)) {
            JsonObject client = account(token);
            if (!client.has("options")) {
                client.add("options", new JsonObject());
            }
            return client.getAsJsonObject("options");
        }
        return deviceOptions.computeIfAbsent(String.valueOf(token), t -> new JsonObject());
    }

    boolean known(String phone) {
        return accounts.containsKey(phone);
    }

    /** The phone's client, made on its first sign-up or sign-in. */
    JsonObject account(String phone) {
        return accounts.computeIfAbsent(phone, p -> obj("id", accounts.size() + 1, "employee_id", accounts.size() + 1,
                "phone", p, "name", "", "email", "",
                "client_type", "individual", "personal_account", true, "rating", 5, "use_bonus", true, "bonus_value", 0,
                "use_cashless_account", true, "cashless_value", 0, "taxophone_can_view_balance", true,
                "can_refill_balance_by_bank_card", true, "use_cashless_account_history", true,
                "use_bonus_account_history", true, "can_use_jalda_to", true, "can_use_referral_codes", true,
                "can_use_tips", true, "crew_order_bundle_type_filter", arr(seed.getAsJsonArray("work_types").asList().stream()
                        .map(w -> w.getAsJsonObject().get("id")).toList()), "family_account_for_super_user", true,
                "family_account_use_bonus", true, "family_account_use_cashless", true, "family_account_use_bank_card", true,
                "can_use_auction_orders", auctions));
    }

    /** Forgets the phone's client and all it keeps (movements, photo, addresses, promo codes, achievements). */
    void delete(String phone) {
        for (Map<String, ?> kept : List.of(accounts, ledger, photos, saved, history, codes, achieved, newsRead)) {
            kept.remove(phone);
        }
    }

    /** The phone of the client with that id, or null. */
    String phoneOfClient(int id) {
        return accounts.keySet().stream().filter(p -> accounts.get(p).get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** Adds a movement to the phone's cashless or bonus account (kind "cashless" or "bonus"). */
    void book(String phone, String kind, double sum, String descr, Long orderId) {
        JsonObject client = account(phone);
        String field = kind.equals("bonus") ? "bonus_value" : "cashless_value";
        double balance = client.get(field).getAsDouble() + sum;
        client.addProperty(field, balance);
        List<JsonObject> entries = ledger.computeIfAbsent(phone, p -> new ArrayList<>());
        entries.add(obj("id", entries.size() + 1, "kind", kind, "sum", sum, "balance", balance, "descr", descr,
                "time", StubServer.now(), "order_id", orderId));
    }

    /** A ride ended: a cashless ride is paid from the account, and achievements reached pay their bonus. */
    void rideFinished(String phone, JsonObject order) {
        if (order.get("pay_system").getAsString().equals("cashless")) {
            book(phone, "cashless", -order.get("total_sum").getAsDouble(), "ride", order.get("order_id").getAsLong());
        }
        int rides = server.orders.finishedRides(phone);
        Map<Integer, String> reached = achieved.computeIfAbsent(phone, p -> new HashMap<>());
        for (JsonElement element : seed.getAsJsonArray("achievements")) {
            JsonObject achievement = element.getAsJsonObject();
            if (rides >= achievement.get("target").getAsInt() && !reached.containsKey(achievement.get("id").getAsInt())) {
                reached.put(achievement.get("id").getAsInt(), StubServer.now());
                book(phone, "bonus", achievement.get("bonus").getAsDouble(), achievement.get("title").getAsString(), null);
            }
        }
    }

    /** The caller's client (its employees: the members of its family account), and with all=true those members too. */
    private JsonObject clients(Req r) throws ApiError {
        JsonObject own = account(server.phone(r));
        List<JsonElement> list = new ArrayList<>(List.of(own));
        JsonArray employees = new JsonArray();
        accounts.values().stream().filter(c -> c != own && own.get("id").equals(c.get("family_client_id"))).forEach(c -> {
            employees.add(obj("id", c.get("id").getAsString(), "name", c.get("name"), "phone", c.get("phone")));
            if (r.qb("all")) {
                list.add(c);
            }
        });
        own.add("employees", employees);
        return obj("clients", arr(list), "settings", obj("restricted", false, "balance", own.get("cashless_value"),
                "sync_enabled", true, "family_enabled", true, "payment_methods_enabled", true, "achievements_enabled", true,
                "destination_text", ""));
    }

    /** The achievements with the client's progress (finished rides); reachedOnly after lastId, at most count of them. */
    private JsonArray achievements(String phone, boolean reachedOnly, int count, int lastId) {
        int rides = server.orders.finishedRides(phone);
        Map<Integer, String> reached = achieved.getOrDefault(phone, Map.of());
        JsonArray list = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("achievements")) {
            JsonObject achievement = element.getAsJsonObject().deepCopy();
            int id = achievement.get("id").getAsInt();
            if (!reachedOnly || (reached.containsKey(id) && id > lastId && list.size() < count)) {
                achievement.addProperty("progress", Math.min(rides, achievement.get("target").getAsInt()));
                achievement.addProperty("achieved", reached.containsKey(id));
                achievement.addProperty("available", true);
                achievement.addProperty("date", reached.get(id));
                list.add(achievement);
            }
        }
        return list;
    }

    /** One page of the movements of the account kind (CASHLESS or BONUS), newest first. */
    private JsonObject accountHistory(Req r) throws ApiError {
        String kind = r.q("kind") == null ? "cashless" : r.q("kind").toLowerCase(Locale.US);
        List<JsonElement> entries = new ArrayList<>();
        ledger.getOrDefault(server.phone(r), List.of()).stream().filter(e -> e.get("kind").getAsString().equals(kind))
                .forEach(e -> entries.add(0, e));
        int size = (int) r.ql("page_size", 20);
        int from = Math.min(entries.size(), (int) r.ql("page", 0) * size);
        return obj("items", arr(entries.subList(from, Math.min(entries.size(), from + size))));
    }

    /** Keeps the photo (an empty one deletes it); one older than the photo kept replaces it only when the body says so. */
    private JsonObject uploadPhoto(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonObject client = account(phone);
        if (photos.containsKey(phone) && r.body.has("replace") && !r.body.get("replace").getAsBoolean()
                && (r.s("time") != null ? r.s("time") : StubServer.now()).compareTo(photos.get(phone).get("time").getAsString()) < 0) {
            throw new ApiError(StubServer.REFUSED, "a newer photo is there already");
        }
        client.addProperty("profile_photo_deleted", r.s("photo") == null || r.s("photo").isEmpty());
        if (client.get("profile_photo_deleted").getAsBoolean()) {
            photos.remove(phone);
            return obj();
        }
        JsonObject photo = obj("client_id", client.get("id"), "photo", r.s("photo"),
                "hash", r.s("hash") != null ? r.s("hash") : Integer.toHexString(r.s("photo").hashCode()),
                "time", r.s("time") != null ? r.s("time") : StubServer.now());
        photos.put(phone, photo);
        client.add("photo_hash", photo.get("hash"));
        client.add("photo_time", photo.get("time"));
        return photo;
    }

    /**
     * Joins the family account of another client (family_client_id), or leaves it (none or 0); the owner invites a
     * person by phone (and name), or takes its member client_id out (family_client_id 0).
     */
    private JsonObject family(Req r) throws ApiError {
        String caller = server.phone(r);
        if (r.s("phone") != null) {
            String phone = r.s("phone").replaceAll("\\D", "");
            if (phone.length() < 11 || phone.equals(caller) || (known(phone) && account(phone).has("family_client_id")
                    && !account(phone).get("family_client_id").equals(account(caller).get("id")))) {
                throw new ApiError(StubServer.REFUSED, "the phone can't join this family");
            }
            JsonObject member = account(phone);
            member.add("family_client_id", account(caller).get("id"));
            member.addProperty("family_account_for_simple_user", true);
            if (member.get("name").getAsString().isEmpty() && r.s("name") != null) {
                member.addProperty("name", r.s("name"));
            }
            return obj("client_id", member.get("id"));
        }
        JsonObject client = account(caller);
        if (r.body.has("client_id")) {
            String member = phoneOfClient(r.body.get("client_id").getAsInt());
            if (member == null || !client.get("id").equals(account(member).get("family_client_id"))) {
                throw new ApiError(StubServer.NOT_FOUND, "no member " + r.body.get("client_id"));
            }
            client = account(member);
        }
        JsonElement owner = r.body.get("family_client_id");
        boolean join = owner != null && !owner.isJsonNull() && owner.getAsInt() > 0;
        if (join && phoneOfClient(owner.getAsInt()) == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no client " + owner);
        }
        client.remove("family_client_id");
        if (join) {
            client.add("family_client_id", owner);
        }
        client.addProperty("family_account_for_simple_user", join);
        return obj();
    }

    /** The news of the city (all cities when none is named), each marked read once it reached the caller's device. */
    private JsonObject news(Req r) throws ApiError {
        java.util.Set<Long> read = newsRead.getOrDefault(server.phoneOrAnonymous(r), java.util.Set.of());
        JsonArray list = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("news")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (r.q("city") == null || r.q("city").equalsIgnoreCase(item.get("city").getAsString())) {
                item.addProperty("was_read", read.contains(item.get("id").getAsLong()));
                list.add(item);
            }
        }
        JsonObject settings = seed.getAsJsonObject("news_settings");
        return obj("news", list, "news_enabled", settings.get("news_enabled"), "actions_enabled", settings.get("actions_enabled"),
                "show_on_start", settings.get("show_on_start"));
    }

    // ---- addresses ----

    private JsonObject addresses(String phone) {
        return obj("saved", saved.getOrDefault(phone, new JsonArray()), "history", history.getOrDefault(phone, new JsonArray()),
                "favorites_limit", seed.get("favorites_limit"));
    }

    private static JsonArray list(Req r, String key) throws ApiError {
        if (!r.body.has(key) || !r.body.get(key).isJsonArray()) {
            throw new ApiError(StubServer.BAD_REQUEST, key + " is missing");
        }
        return r.body.getAsJsonArray(key);
    }

    private JsonObject saveAddresses(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonArray addresses = list(r, "addresses");
        if (addresses.size() > seed.get("favorites_limit").getAsInt()) {
            throw new ApiError(StubServer.REFUSED, "more than " + seed.get("favorites_limit") + " saved addresses");
        }
        JsonArray kept = new JsonArray();
        addresses.forEach(a -> kept.add(historyAddress(a.getAsJsonObject())));
        saved.put(phone, kept);
        return addresses(phone);
    }

    private JsonObject historyAddress(JsonObject address) {
        JsonObject copy = address.deepCopy();
        if (!copy.has("id") || copy.get("id").isJsonNull()) {
            copy.addProperty("id", nextAddressId++);
        }
        if (!copy.has("title") && copy.has("name")) {
            copy.add("title", copy.get("name"));
        }
        return copy;
    }

    /** The addresses of a ride go to the top of the phone's history, one entry per place (within 20 m). */
    void addHistory(String phone, List<JsonObject> addresses) {
        List<JsonElement> list = new ArrayList<>(history.getOrDefault(phone, new JsonArray()).asList());
        for (JsonObject address : addresses) {
            if (StubServer.hasPoint(address)) {
                list.removeIf(old -> StubServer.km(old.getAsJsonObject(), address) < 0.02);
                JsonObject entry = historyAddress(address);
                entry.addProperty("lat", StubServer.lat(address));
                entry.addProperty("lon", StubServer.lon(address));
                list.add(0, entry);
            }
        }
        history.put(phone, arr(list.subList(0, Math.min(list.size(), HISTORY_SIZE))));
    }

    // ---- promotions ----

    private String referralCode(String phone) {
        return "REF" + account(phone).get("id").getAsInt();
    }

    private JsonObject promo(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonArray own = codes.getOrDefault(phone, new JsonArray());
        JsonObject last = own.size() == 0 ? new JsonObject() : own.get(own.size() - 1).getAsJsonObject();
        return obj("codes", own, "promo_code", last.get("c"), "promo_value", last.get("v"),
                "promo_status", own.size() == 0 ? null : "active", "promo_enabled", true,
                "referral_code", referralCode(phone), "referral_bonus", seed.get("referral_bonus"),
                "referral_enabled", true, "invite_friends_enabled", true, "become_driver_enabled", becomeDriverPage != null,
                "become_driver_url", becomeDriverPage == null || becomeDriverPage.isEmpty() ? becomeDriverPage
                        : StubServer.baseUrl() + becomeDriverPage,
                "share_message", "Your first ride with code " + referralCode(phone) + " gives you "
                        + seed.get("referral_bonus") + " bonus");
    }

    /** promo/check tells what a code (a seed code or another client's referral code) gives; promo/activate applies it once. */
    private JsonObject promoCode(Req r) throws ApiError {
        String phone = server.phone(r);
        String code = r.s("code") == null ? "" : r.s("code").trim().toUpperCase(Locale.US);
        JsonObject found = seed.getAsJsonArray("promo_codes").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(c -> c.get("code").getAsString().equals(code)).findFirst()
                .orElse(accounts.keySet().stream().anyMatch(other -> !other.equals(phone) && referralCode(other).equals(code))
                        ? obj("code", code, "bonus", seed.get("referral_bonus"), "kind", "referral", "trips", 1, "valid_days", 30)
                        : null);
        if (found == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no such code");
        }
        JsonArray own = codes.computeIfAbsent(phone, p -> new JsonArray());
        if (own.asList().stream().anyMatch(c -> c.getAsJsonObject().get("c").getAsString().equals(code))) {
            throw new ApiError(StubServer.REFUSED, "the code was used already");
        }
        String until = new SimpleDateFormat("yyyyMMdd", Locale.US).format(
                new Date(System.currentTimeMillis() + found.get("valid_days").getAsLong() * 86_400_000L));
        if ("activate".equals(r.param)) {
            own.add(obj("c", code, "v", found.get("bonus").getAsString(), "u", Long.parseLong(until), "co", found.get("trips"),
                    "i", own.size(), "ki", found.get("kind")));
            if (!found.get("kind").getAsString().equals("discount")) {
                book(phone, "bonus", found.get("bonus").getAsDouble(), "code " + code, null);
            }
        } else if (!"check".equals(r.param)) {
            throw new ApiError(StubServer.NOT_FOUND, "no promo action " + r.param);
        }
        return obj("code", code, "bonus", found.get("bonus"), "valid_date", until, "trips_left", found.get("trips"),
                "kind", found.get("kind"));
    }
}
