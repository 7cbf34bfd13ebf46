/*
 * Runs the server's requests on the caller's thread and returns the raw Retrofit response. The one
 * lazily made instance gets its two services from the app component's injectApiClient in the
 * constructor. Each public method picks one of the two services, builds the call and passes it to
 * execute, which reports every answer and every failure to ConnectivityMonitor. The networkError
 * flag, together with the device's connection state, decides canUseCache. Most methods throw
 * failures on to the caller, but reverseGeocode and searchAddresses turn them into null.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import java.io.IOException;

import connectivity.ConnectivityMonitor;
import http.HttpConfig;
import location.LocationProvider;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs the main server's requests synchronously (callers are on background threads) and reports
 * every answer and failure to ConnectivityMonitor. The two services are injected by the app
 * component (ApiClientInjector) when the client is made.
 */
public class ApiClient {

    /** Preference (in HttpConfig's file) that forces the server's own address search. */
    public static final String FORCE_SERVER_SEARCH = "force_server_search";

    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * reference to an instance that is not fully built.
     */
    private static volatile ApiClient instance;

    /**
     * Left package-private and not final so the injector can set them from outside after
     * construction; both stay null until injectApiClient has run.
     */
    TaxophoneApiService taxophoneApiService;
    TaxophoneApiService taxophoneDataApiService;

    /**
     * Written by request threads in execute and by ConnectivityMonitor, and read by canUseCache on
     * any thread, hence volatile.
     */
    private volatile boolean networkError;

    /**
     * The first null check skips the lock once the instance exists. The second, taken under the
     * class lock, stops two threads that both saw null from each making a client.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public static ApiClient instance() {
        return getInstance();
    }

    /**
     * Construction needs the application object and its component, so the first getInstance call
     * must come after the application has been created.
     */
    private ApiClient() {
        TaxophoneApplication.getInstance().getAppComponent().injectApiClient(this);
    }

    private TaxophoneApiService service() {
        return taxophoneApiService;
    }

    private TaxophoneApiService dataService() {
        return taxophoneDataApiService;
    }

    /**
     * call.execute() blocks until the server answers or the request fails, so this must not run on
     * the main thread.
     */
    private Response<JsonObject> execute(Call<JsonObject> call) throws IOException {
        try {
            Response<JsonObject> response = call.execute();
            // Any HTTP answer, even an error status, means the server was reached, so the flag is
            // cleared first. ConnectivityMonitor handles the response after that and can set the
            // flag again, so its verdict is the one that holds.
            networkError = false;
            ConnectivityMonitor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ConnectivityMonitor.getInstance().onRequestFailure(e);
            throw e;
        }
    }

    // ---- state ----

    /** True when the device has no network connection at all. */
    public boolean isOfflineMode() {
        // With no context to ask, the device counts as online, so canUseCache then depends on
        // networkError alone.
        Context context = appContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // No active network at all (null) counts as offline, as does a network that exists but is
        // not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /** Set by ConnectivityMonitor when a signed-in request failed on the network. */
    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
    }

    /** Stored data may stand in for the server's while it can't be reached. */
    public boolean canUseCache() {
        // Either cause is enough. For example, after a failed request has set networkError, this
        // is true even when the device reports a working connection, until a later request gets an
        // answer and clears the flag.
        return networkError || isOfflineMode();
    }

    public boolean isZenreNixSearchForced() {
        Context context = appContext();
        if (context == null) {
            return false;
        }
        // The flag is read from the same private preferences file that HttpConfig names. It is
        // false when the key was never written or no context is available.
        SharedPreferences prefs = context.getSharedPreferences(HttpConfig.PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(FORCE_SERVER_SEARCH, false);
    }

    private static Context appContext() {
        return HttpConfig.appContext();
    }

    // ---- sign-in ----

    public Response<JsonObject> authRequest(String authToken, String step, JsonObject body) throws IOException {
        return execute(service().auth(authToken, step, body));
    }

    // ---- orders ----

    public Response<JsonObject> getOrderState(String authToken, String orderId, boolean isTaxophoneOrder, String tag,
                                              boolean needBill, boolean needRequirements, boolean needCrew,
                                              boolean isAuthRequest, String lang, String vtmKey, boolean needTrack,
                                              boolean needPolls) throws IOException {
        // Unlike the order list, the state of a single order goes through the main service. The
        // flags choose which parts (bill, requirements, crew, track, polls) the answer includes.
        return execute(service().getOrderState(authToken, orderId, isTaxophoneOrder, tag, needBill, needRequirements,
                needCrew, isAuthRequest, lang, vtmKey, needTrack, needPolls));
    }

    /**
     * AnalyticsProvider.loadOrdersHistory calls this with the phone as authToken and type
     * "history". It reads the body's "code" itself and treats a missing or non-zero code as a
     * failure.
     */
    public Response<JsonObject> getOrders(String authToken, boolean isAuthRequest, String type, String vtmKey,
                                          boolean needPolls, String orderId, String date) throws IOException {
        return execute(dataService().getOrders(authToken, isAuthRequest, type, vtmKey, needPolls, orderId, date));
    }

    public Response<JsonObject> getDates(String authToken, boolean isAuthRequest, String vtmKey, String orderId) throws IOException {
        return execute(dataService().getDates(authToken, isAuthRequest, vtmKey, orderId));
    }

    public Response<JsonObject> createOrder(String authToken, String uuid, JsonObject request) throws IOException {
        // The only method here that fills in the operator key itself, from LocationProvider at the
        // moment of the call, instead of taking it from the caller.
        return execute(service().createOrder(authToken, uuid, LocationProvider.getInstance().getVtmKey(), request));
    }

    public Response<JsonObject> updateOrder(String authToken, JsonObject request) throws IOException {
        return execute(service().updateOrder(authToken, request));
    }

    public Response<JsonObject> cancelOrder(String authToken, JsonObject request) throws IOException {
        return execute(service().cancelOrder(authToken, request));
    }

    public Response<JsonObject> cancelOrderById(String authToken, JsonObject request) throws IOException {
        // Goes to the same cancelOrder endpoint as cancelOrder, so the request body alone says
        // which order is cancelled.
        return execute(service().cancelOrder(authToken, request));
    }

    public Response<JsonObject> rejectOrder(String authToken, JsonObject request) throws IOException {
        return execute(service().rejectOrder(authToken, request));
    }

    public Response<JsonObject> setCrew(String authToken, JsonObject request) throws IOException {
        return execute(service().setCrew(authToken, request));
    }

    public Response<JsonObject> connectToDriver(String authToken, JsonObject request) throws IOException {
        return execute(service().connectToDriver(authToken, request));
    }

    public Response<JsonObject> getOrderSettings(String authToken, String vtmKey) throws IOException {
        // Order settings are read through the data service, like the other lookups of operator
        // data below.
        return execute(dataService().getOrderSettings(authToken, vtmKey));
    }

    public Response<JsonObject> calculateCost(String authToken, JsonObject order) throws IOException {
        return execute(service().calculateCost(authToken, order));
    }

    public Response<JsonObject> sendChatMessage(String authToken, String vtmKey, JsonObject message) throws IOException {
        return execute(service().sendChatMessage(authToken, vtmKey, message));
    }

    public Response<JsonObject> sendAuctionRequest(String authToken, JsonObject offer) throws IOException {
        return execute(service().sendAuctionRequest(authToken, offer));
    }

    public Response<JsonObject> getChatMessages(String authToken, String vtmKey, long orderId, long sinceId) throws IOException {
        // sinceId lets the caller ask only for messages after the last one it already holds.
        return execute(service().getChatMessages(authToken, vtmKey, orderId, sinceId));
    }

    public Response<JsonObject> markChatRead(String authToken, String vtmKey, JsonObject body) throws IOException {
        return execute(service().markChatRead(authToken, vtmKey, body));
    }

    public Response<JsonObject> sendFeedback(String authToken, JsonObject body) throws IOException {
        return execute(service().sendFeedback(authToken, body));
    }

    public Response<JsonObject> uploadOrderPhoto(String authToken, JsonObject body) throws IOException {
        return execute(service().uploadOrderPhoto(authToken, body));
    }

    public Response<JsonObject> getOrderImage(String authToken, long orderId) throws IOException {
        // The order is named by its numeric id here, while getOrderState takes a string id.
        return execute(service().getOrderImage(authToken, orderId));
    }

    public Response<JsonObject> finishOrder(String authToken, String vtmKey, JsonObject body) throws IOException {
        return execute(service().finishOrder(authToken, vtmKey, body));
    }

    public Response<JsonObject> requestCallBack(String authToken, JsonObject body) throws IOException {
        return execute(service().requestCallBack(authToken, body));
    }

    public Response<JsonObject> getCrewsInfo(String authToken, JsonObject request) throws IOException {
        return execute(service().getCrewsInfo(authToken, request));
    }

    public Response<JsonObject> getCrew(String authToken, int crewId) throws IOException {
        // Crew details come from the data service by a numeric crew id, whereas getCrewsInfo posts
        // a request body to the main service.
        return execute(dataService().getCrew(authToken, crewId));
    }

    // ---- special transport bundles ----

    public Response<JsonObject> createOrderBundle(String authToken, String uuid, JsonObject request) throws IOException {
        return execute(service().createOrderBundle(authToken, uuid, request));
    }

    public Response<JsonObject> confirmBundle(String uuid, String orderId, JsonObject body) throws IOException {
        // Sent without an auth token: the bundle's uuid and the order id are the only identifiers
        // passed.
        return execute(service().confirmBundle(uuid, orderId, body));
    }

    public Response<JsonObject> getOrderBundles(String authToken, String vtmKey, boolean withCrew) throws IOException {
        return execute(dataService().getOrderBundles(authToken, vtmKey, withCrew));
    }

    public Response<JsonObject> getBundlesHistory(int bundleId, String authToken, String vtmKey) throws IOException {
        return execute(dataService().getBundlesHistory(bundleId, authToken, vtmKey));
    }

    public Response<JsonObject> getSpecialOrders(long orderId, String authToken, String vtmKey, boolean withCrew) throws IOException {
        return execute(dataService().getSpecialOrders(orderId, authToken, vtmKey, withCrew));
    }

    public Response<JsonObject> getBundleCars(String phone, String login, String vtmKey) throws IOException {
        // The bundle cars and work type lookups take the phone and a login instead of an auth
        // token.
        return execute(dataService().getBundleCars(phone, login, vtmKey));
    }

    public Response<JsonObject> getWorkTypes(String phone, String login, String vtmKey) throws IOException {
        return execute(dataService().getWorkTypes(phone, login, vtmKey));
    }

    // ---- polls ----

    public Response<JsonObject> getNews(String authToken, String vtmKey, String city) throws IOException {
        return execute(dataService().getNews(authToken, vtmKey, city));
    }

    public Response<JsonObject> getNewsTimeouts(String authToken, String vtmKey) throws IOException {
        return execute(dataService().getNewsTimeouts(authToken, vtmKey));
    }

    public Response<JsonObject> markNewsReceived(String authToken, JsonObject body) throws IOException {
        return execute(service().markNewsReceived(authToken, body));
    }

    public Response<JsonObject> getPolls(String authToken) throws IOException {
        return execute(dataService().getPolls(authToken));
    }

    public Response<JsonObject> sendPollAnswers(String authToken, JsonObject answers) throws IOException {
        return execute(service().sendPollAnswers(authToken, answers));
    }

    // ---- addresses ----

    public Response<JsonObject> getEntrancePoints(String phone, String query, double lat, double lon) throws IOException {
        return execute(service().getEntrancePoints(phone, query, lat, lon));
    }

    /** Returns null when the request could not be made; the caller treats that as no result. */
    public Response<JsonObject> reverseGeocode(double lat, double lon, double radius, boolean streets,
                                               boolean addresses, boolean houses, boolean objects,
                                               boolean withHouses, int entranceRadius) {
        // The try also covers building the call, so an exception thrown there also ends as null,
        // not only one from execute. Failures inside execute have already been reported to
        // ConnectivityMonitor before they get here.
        try {
            return execute(service().reverseGeocode(lat, lon, radius, streets, addresses, houses, objects,
                    withHouses, entranceRadius));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Returns null when the request could not be made; the caller treats that as no result. */
    public Response<JsonObject> searchAddresses(boolean getStreets, boolean getPoints, boolean split, String query,
                                                String street, String city, String house, boolean fromFavorites,
                                                boolean fromPreOrders, boolean fromBuildings,
                                                boolean fromClientAddresses, boolean fromGlobal, Double lat,
                                                Double lon, Double radius, String predefinedCity) {
        try {
            // The Double parameters may be null, which lets a search be made without a point and
            // radius. Any exception thrown while building or running the call gives null instead
            // of being thrown on.
            return execute(service().searchAddresses(getStreets, getPoints, split, query, street, city, house,
                    fromFavorites, fromPreOrders, fromBuildings, fromClientAddresses, fromGlobal, lat, lon, radius,
                    predefinedCity));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- operators (VTMs) ----

    public Response<JsonObject> getVtmList(String phone) throws IOException {
        // Only the phone is sent, since the list of operators is what later provides a vtmKey.
        return execute(dataService().getVtmList(phone));
    }

    // ---- crew types ----

    public Response<JsonObject> getCrewTypes(String phone, String vtmKey) throws IOException {
        return execute(dataService().getCrewTypes(phone, vtmKey));
    }

    // ---- route transport ----

    public Response<JsonObject> getRoutes(String phone, String vtmKey, String city) throws IOException {
        return execute(dataService().getRoutes(phone, vtmKey, city));
    }

    // ---- requirements ----

    public Response<JsonObject> getRequirements(String phone, String vtmKey) throws IOException {
        return execute(dataService().getRequirements(phone, vtmKey));
    }

    // ---- client info ----

    public Response<JsonObject> getClients(String phone, boolean all) throws IOException {
        return execute(dataService().getClients(phone, all));
    }

    public Response<JsonObject> getAchievements(String phone, int clientId) throws IOException {
        // The client id picks which of the phone's client accounts is asked about. The history
        // variant pages by count and by the id of the last entry already held.
        return execute(dataService().getAchievements(phone, clientId));
    }

    public Response<JsonObject> getAchievementsHistory(String phone, int clientId, int count, int lastId) throws IOException {
        return execute(dataService().getAchievementsHistory(phone, clientId, count, lastId));
    }

    public Response<JsonObject> getAccountHistory(String phone, String kind, int clientId, int page, int pageSize) throws IOException {
        // This history is paged by page number and size, not by last id like the achievements
        // history.
        return execute(dataService().getAccountHistory(phone, kind, clientId, page, pageSize));
    }

    public Response<JsonObject> getClientPhoto(String phone, int clientId) throws IOException {
        return execute(dataService().getClientPhoto(phone, clientId));
    }

    public Response<JsonObject> uploadClientPhoto(String phone, JsonObject photo) throws IOException {
        return execute(dataService().uploadClientPhoto(phone, photo));
    }

    public Response<JsonObject> updateProfile(String phone, String deviceId, JsonObject profile) throws IOException {
        // Profile and account changes go to the main service and send the phone, not an auth
        // token.
        return execute(service().updateProfile(phone, deviceId, profile));
    }

    public Response<JsonObject> changeEmployee(String phone, JsonObject request) throws IOException {
        return execute(service().changeEmployee(phone, request));
    }

    public Response<JsonObject> changeFamilyAccount(String phone, JsonObject request) throws IOException {
        return execute(service().changeFamilyAccount(phone, request));
    }

    // ---- saved and history addresses ----

    public Response<JsonObject> getAddresses(String phone) throws IOException {
        return execute(dataService().getAddresses(phone));
    }

    public Response<JsonObject> saveAddresses(String phone, JsonObject body) throws IOException {
        return execute(service().saveAddresses(phone, body));
    }

    public Response<JsonObject> addHistoryAddresses(String phone, JsonObject body) throws IOException {
        return execute(service().addHistoryAddresses(phone, body));
    }

    // ---- promotions ----

    public Response<JsonObject> getPromo(String phone, int clientId) throws IOException {
        return execute(dataService().getPromo(phone, clientId));
    }

    public Response<JsonObject> promoRequest(String phone, String action, JsonObject body) throws IOException {
        // One endpoint serves several promotion actions; the action string picks which one.
        return execute(service().promo(phone, action, body));
    }

    // ---- client settings ----

    public Response<JsonObject> sendRequest(String sessionKey, JsonObject options) throws IOException {
        // Sent to the sendOptions endpoint under the session key, not under a phone or auth token.
        return execute(service().sendOptions(sessionKey, options));
    }
}
