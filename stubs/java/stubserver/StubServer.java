// Stand-in for the app's servers, which cannot be had here: the main API (TaxophoneApiService), the payment gate
// (PaymentGateService), the push server (PushApiService), the geo service (TMGeoserviceApiService), the 2GIS catalog
// (DoubleGisApiService, path 3.0/items) and the map maker's geocoder and locator (YandexApiService, paths
// geocode/1.x/ and locator/1.x/). One plain HTTP server on 127.0.0.1 answers every path; it keeps its state in memory
// and computes each answer from the requests. Answers are {"code", "descr", "data"}, code 0 meaning success (the
// agreements' documents and the operator's other pages, docs/, are plain pages); the signed-in phone comes in the
// X-Auth-Token header, the operator key in X-Group-Key.
//
// Run: mvn -q -o compile && mvn -q -o exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.args=<port>
// (0 = any free port; it prints the bound port, then each sign-in code it "sends"). Tests: String url =
// StubServer.start(0); HttpConfig.setServerUrl(context, url); StubServer.codeFor(phone) is the code to type in;
// StubServer.stop(). Each start begins with fresh state from Seed.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class StubServer {

    /** The error codes the app maps (see the app's sign-in helper). */
    static final int OK = 0, WRONG_CODE = 101, CODE_EXPIRED = 103, BAD_LOGIN = 104, NO_PERMISSION = 122, NOT_FOUND = 170,
            UNAUTHORIZED = 187, BAD_REQUEST = 400, REFUSED = 409;

    private static HttpServer server;
    private static StubServer instance;

    final JsonObject seed = Seed.load();
    /** phone -> the sign-in code last issued to it. */
    final Map<String, String> codes = new HashMap<>();
    /** The phones signed in; each is accepted as X-Auth-Token. */
    final Set<String> sessions = new HashSet<>();
    final Map<String, Set<Integer>> acceptedAgreements = new HashMap<>();
    final Random random = new Random();
    final Clients clients = new Clients(this);
    final Orders orders = new Orders(this);
    final Payments payments = new Payments(this);
    final Geo geo = new Geo(this);
    final Push push = new Push(this);
    final Companies companies = new Companies(this);

    private final Map<String, Handler> routes = new HashMap<>();
    /** path -> the headers of the last request to it (names in lower case, first values). */
    final Map<String, JsonObject> lastHeaders = new HashMap<>();

    interface Handler {
        JsonElement handle(Req request) throws ApiError;
    }

    /** An answer with a non-zero code. */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String descr) {
            super(descr);
            this.code = code;
        }
    }

    private StubServer() {
        seed.getAsJsonObject("order_settings").asMap().putAll(authSettings().asMap());
        on("POST", "auth/{step}", this::auth);
        on("GET", "requests/headers", r -> lastHeaders.getOrDefault(r.q("path"), new JsonObject()));
        orders.register();
        clients.register();
        payments.register();
        geo.register();
        push.register();
        companies.register();
    }

    void on(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    // ---- start and stop ----

    /** Starts a fresh server (new state) on 127.0.0.1:port (0 = any free port); answers its base URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        instance = new StubServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", instance::serve);
        server.createContext("/docs/", instance::document);
        server.start();
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            instance = null;
        }
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + port() + "/";
    }

    /** The sign-in code the server "sent" to the phone (null when none was asked for): what a test types in. */
    public static synchronized String codeFor(String phone) {
        return instance == null ? null : instance.codes.get(phone);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        start(port);
        System.out.println(port());
        System.out.println("Stand-in server at " + baseUrl());
    }

    // ---- HTTP ----

    /** A document of the operator's agreements or another page of its own (its url in the seed): a plain page with its title. */
    private void document(HttpExchange exchange) throws IOException {
        String title = null;
        JsonArray documents = seed.getAsJsonArray("agreements").deepCopy();
        documents.addAll(seed.getAsJsonArray("pages"));
        for (JsonElement element : documents) {
            if (exchange.getRequestURI().getPath().equals("/" + element.getAsJsonObject().get("url").getAsString())) {
                title = element.getAsJsonObject().get("title").getAsString();
            }
        }
        byte[] bytes = ("<html><body><h1>" + (title == null ? "No such document" : title) + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(title == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Finds the handler (a path's last part may be its {step}) and wraps what it answers. */
    private void serve(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int status = 200;
        try {
            Req request = new Req(exchange);
            if (!request.path.equals("requests/headers")) {
                JsonObject headers = new JsonObject();
                exchange.getRequestHeaders().forEach((name, values) -> headers.addProperty(name.toLowerCase(), values.get(0)));
                synchronized (this) {
                    lastHeaders.put(request.path, headers);
                }
            }
            int slash = request.path.lastIndexOf('/');
            Handler handler = routes.get(request.method + " " + request.path);
            if (handler == null && slash > 0) {
                handler = routes.get(request.method + " " + request.path.substring(0, slash) + "/{step}");
                request.param = request.path.substring(slash + 1);
            }
            if (handler == null) {
                status = 404;
                throw new ApiError(404, "no such endpoint: " + request.method + " /" + request.path);
            }
            JsonElement data;
            synchronized (this) {
                data = handler.handle(request);
            }
            if (data.isJsonPrimitive() && data.getAsString().startsWith("data:")) {
                // A file the server keeps (a feedback photo), sent as itself: the data URL's type and bytes.
                String file = data.getAsString();
                byte[] bytes = java.util.Base64.getDecoder().decode(file.substring(file.indexOf(',') + 1));
                exchange.getResponseHeaders().set("Content-Type", file.substring(5, file.indexOf(';')));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            answer = request.raw ? data.getAsJsonObject() : obj("code", OK, "descr", "OK", "data", data);
        } catch (ApiError e) {
            answer = obj("code", e.code, "descr", e.getMessage());
        } catch (RuntimeException e) {
            answer = obj("code", BAD_REQUEST, "descr", "bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: method, path without the slashes around it, query, the headers and the JSON body. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String token;
        final String group;
        final String deviceId;
        final JsonObject body;
        String param;
        /** Set by a handler whose answer is the outside service's own JSON, not {"code", "descr", "data"}. */
        boolean raw;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            group = exchange.getRequestHeaders().getFirst("X-Group-Key");
            deviceId = exchange.getRequestHeaders().getFirst("X-Device-Id");
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                JsonElement element = text.isEmpty() ? null : JsonParser.parseString(text);
                body = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            }
        }

        String q(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        boolean qb(String name) {
            return "true".equals(query.get(name));
        }

        double qd(String name, double fallback) {
            String value = q(name);
            return value == null ? fallback : Double.parseDouble(value);
        }

        long ql(String name, long fallback) {
            String value = q(name);
            return value == null ? fallback : Long.parseLong(value);
        }

        String s(String name) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        double d(String name, double fallback) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? fallback : value.getAsDouble();
        }
    }

    // ---- sign-in ----

    /** The phone of a signed-in session, from X-Auth-Token; any other token is refused. */
    String phone(Req request) throws ApiError {
        if (request.token == null || !sessions.contains(request.token)) {
            throw new ApiError(UNAUTHORIZED, "not signed in");
        }
        return request.token;
    }

    /** The signed-in phone, or "" for a request made without a token (anonymous orders, lists). */
    String phoneOrAnonymous(Req request) throws ApiError {
        return request.token == null || request.token.isEmpty() ? "" : phone(request);
    }

    private JsonElement auth(Req request) throws ApiError {
        String phone = request.s("phone");
        if (!Set.of("status", "agreements", "accept_agreements").contains(request.param)
                && (phone == null || phone.replaceAll("\\D", "").length() < 10)) {
            throw new ApiError(BAD_LOGIN, "a phone number is needed");
        }
        switch (request.param) {
            case "check":
                return obj();
            case "sign_up":
                if (request.body.has("is_active") && !request.body.get("is_active").getAsBoolean()) {
                    return deleteAccount(phone);
                }
                codes.put(phone, String.format("%0" + CODE_LENGTH + "d", random.nextInt((int) Math.pow(10, CODE_LENGTH))));
                System.out.println("sign-in code for " + phone + ": " + codes.get(phone));
                clients.account(phone);
                signIn(null, request);
                return obj();
            case "login":
            case "verify_phone":
                if (codes.get(phone) == null) {
                    throw new ApiError(CODE_EXPIRED, "no code was sent to this phone");
                }
                if (!codes.get(phone).equals(request.s("code"))) {
                    throw new ApiError(WRONG_CODE, "wrong code");
                }
                signIn(phone, request);
                return obj("login", phone, "password", Integer.toHexString((phone + codes.get(phone)).hashCode()));
            case "social":
                if (request.s("token") == null || request.s("token").isEmpty()) {
                    throw new ApiError(BAD_LOGIN, "no provider token");
                }
                signIn(phone, request);
                return obj();
            case "check_phone":
                return obj("exists", clients.known(phone));
            case "status":
                return obj("signed_out", request.token != null && !sessions.contains(request.token));
            case "agreements": {
                Set<Integer> accepted = acceptedAgreements.getOrDefault(phoneOrAnonymous(request), Set.of());
                JsonArray list = new JsonArray();
                for (JsonElement element : seed.getAsJsonArray("agreements")) {
                    JsonObject agreement = element.getAsJsonObject().deepCopy();
                    agreement.addProperty("accepted", accepted.contains(agreement.get("id").getAsInt()));
                    agreement.addProperty("url", baseUrl() + agreement.get("url").getAsString());
                    list.add(agreement);
                }
                return obj("agreements", list);
            }
            case "accept_agreements":
                Set<Integer> accepted = acceptedAgreements.computeIfAbsent(phone(request), k -> new HashSet<>());
                for (JsonElement element : request.body.has("agreements") ? request.body.getAsJsonArray("agreements") : new JsonArray()) {
                    JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : obj("id", element);
                    if (!item.has("accepted") || item.get("accepted").getAsBoolean()) {
                        accepted.add(item.get("id").getAsInt());
                    }
                }
                return obj();
            default:
                throw new ApiError(NOT_FOUND, "no sign-in step " + request.param);
        }
    }

    /** The digits of the sign-in codes the server sends. */
    static final int CODE_LENGTH = 4;

    /**
     * The operator's sign-in settings, part of the taxi service's configuration (orders/settings): sign-in by phone
     * and a code sent by SMS, the code's length and resend delay, the phone formats of the operator's country, the
     * version of the agreements it keeps; no mail is needed.
     */
    private JsonObject authSettings() {
        JsonArray phones = new JsonArray();
        phones.add(obj("country_code", "RU", "phone_prefix", "7", "phone_mask", "+7 (XXX) XXX-XX-XX",
                "phone_regexp", "+7 (XXX) XXX-XX-XX"));
        return obj("auth_login_type", "phone_code", "auth_code_delivery_type", "sms", "auth_code_length", CODE_LENGTH,
                "auth_code_resend_delay", 60, "auth_phone_params", phones, "auth_secure_mode", true,
                "auth_mail_input_enabled", true, "auth_name_editable", true,
                "auth_agreements_version", seed.getAsJsonArray("agreements").size());
    }

    /**
     * A signed-in client no longer active: its account goes with all it keeps, and its session ends. Only an individual
     * client deletes its own account.
     */
    private JsonObject deleteAccount(String phone) throws ApiError {
        if (!sessions.contains(phone)) {
            throw new ApiError(UNAUTHORIZED, "not signed in");
        }
        if (!"individual".equals(clients.account(phone).get("client_type").getAsString())) {
            throw new ApiError(NO_PERMISSION, "only an individual client deletes its account");
        }
        clients.delete(phone);
        sessions.remove(phone);
        codes.remove(phone);
        return obj();
    }

    /** Opens the phone's session (when phone is given) and keeps the names the request brings. */
    private void signIn(String phone, Req request) {
        if (phone != null) {
            sessions.add(phone);
        }
        JsonObject client = clients.account(request.s("phone"));
        for (String key : new String[]{"name", "surname", "email"}) {
            if (request.s(key) != null && !request.s(key).isEmpty()) {
                client.addProperty(key, request.s(key));
            }
        }
    }

    // ---- shared helpers ----

    /** Distance in km between two points (great circle). */
    static double km(JsonObject from, JsonObject to) {
        double dLat = Math.toRadians(lat(to) - lat(from));
        double dLon = Math.toRadians(lon(to) - lon(from));
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat(from))) * Math.cos(Math.toRadians(lat(to))) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double lat(JsonObject point) {
        return point.get("lat").getAsDouble();
    }

    static double lon(JsonObject point) {
        return point.get("lon").getAsDouble();
    }

    static boolean hasPoint(JsonObject point) {
        return point.has("lat") && point.has("lon") && !point.get("lat").isJsonNull() && !point.get("lon").isJsonNull();
    }

    /** The time as the app's orders write it. */
    static String now() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date());
    }

    /** A JSON object of key, value pairs (values: JsonElement, Number, Boolean, else their text; null is left out). */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                        : value instanceof Number ? new JsonPrimitive((Number) value)
                        : value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive(value.toString()));
            }
        }
        return object;
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /** The item of a seed list whose key has that value, or null. */
    JsonObject byId(String list, String key, long id) {
        for (JsonElement element : seed.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
