/*
 * Keeps one process-wide cache of the client's saved addresses and trip history, filled from the
 * server's address endpoint for the signed-in phone. Every server reply passes through data(),
 * which throws an IOException carrying the reply's code unless that code is 0. apply() then swaps
 * in whichever lists and limit the reply carries and marks the cache loaded. Saved-list reads
 * fetch only until the first successful load, while history reads fetch on every subscription;
 * both hand out copies taken under the instance lock. Plain fields also hold which route point and
 * which address the address screens are working on.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import api.ApiClient;
import app.auth.AuthManager;
import app.favorite.model.RoutePointFocus;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import location.LocationProvider;
import retrofit2.Response;

/**
 * The client's addresses kept on the server: the saved (favourite) ones and the history of trip
 * addresses. The last lists loaded are kept; the route point the address screens edit is kept too. The server adds
 * each ride's addresses to the history as the order is made, so the history is loaded again each time it is asked for.
 */
public class SavedAddressesProvider {

    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to threads
     * that skip the lock.
     */
    private static volatile SavedAddressesProvider instance;

    private final Gson gson = new Gson();

    /**
     * Both lists are replaced whole by apply() and never changed in place, so copies handed out
     * earlier stay as they were.
     */
    private List<HistoryAddress> saved = new ArrayList<>();
    private List<HistoryAddress> history = new ArrayList<>();
    /**
     * Stays 0 until a reply carries favorites_limit.
     */
    private int favoritesLimit;
    /**
     * Set after the first successful apply(); while it is true, saved-list reads skip the network.
     */
    private boolean loaded;
    private RoutePointFocus focus = RoutePointFocus.DEPARTURE;
    /**
     * Held as Object; getSelectedAddress answers it only when it is an AddressBeforeCreating.
     */
    private Object selectedAddress;
    private long pendingAddressId;

    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            synchronized (SavedAddressesProvider.class) {
                if (instance == null) {
                    instance = new SavedAddressesProvider();
                }
            }
        }
        return instance;
    }

    // ---- loading ----

    private static String phone() {
        return AuthManager.getInstance().getPhone();
    }

    /**
     * Turns a Retrofit reply into its data object. A failed HTTP status or an empty body throws
     * IOException("-1000"), and a body without code is treated as code -1000. Any nonzero code is
     * thrown as its text, so {"code":5} gives IOException("5"). A missing or non-object data
     * yields an empty JsonObject, so apply() then changes only the loaded flag.
     */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    /**
     * Deserialises each array item with Gson; a null or non-array element gives an empty list
     * rather than an error.
     */
    private List<HistoryAddress> parse(JsonElement element) {
        List<HistoryAddress> list = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(gson.fromJson(item, HistoryAddress.class));
            }
        }
        return list;
    }

    /**
     * Synchronized with getSaved and getHistory, so a copy is never taken while a list is being
     * swapped. Keys absent from the reply keep the old values, so a reply holding only history
     * leaves the saved list alone.
     */
    private synchronized void apply(JsonObject data) {
        if (data.has("saved")) {
            saved = parse(data.get("saved"));
        }
        if (data.has("history")) {
            history = parse(data.get("history"));
        }
        if (data.has("favorites_limit")) {
            favoritesLimit = data.get("favorites_limit").getAsInt();
        }
        loaded = true;
    }

    /**
     * Makes the network call on the caller's thread; the Singles below put it off until
     * subscription.
     */
    private void fetch() throws IOException {
        apply(data(ApiClient.getInstance().getAddresses(phone())));
    }

    /** Loads both lists from the server and answers the saved ones. */
    public Single<List<HistoryAddress>> loadAddresses() {
        // Fetches on every subscription, unlike getSavedAddresses, so the subscriber gets the
        // server's current list even after a first load.
        return Single.fromCallable(() -> {
            fetch();
            return getSaved();
        });
    }

    public Single<List<HistoryAddress>> loadHistoryAddresses() {
        return Single.fromCallable(() -> {
            fetch();
            return getHistory();
        });
    }

    /**
     * With historyList false the network is hit only while nothing has loaded yet, so a second
     * getSavedAddresses answers from the cache. With true it fetches every time and answers a copy
     * of the history.
     */
    private Single<List<HistoryAddress>> cachedOrLoaded(boolean historyList) {
        return Single.fromCallable(() -> {
            if (!loaded || historyList) {
                fetch();
            }
            return historyList ? getHistory() : getSaved();
        });
    }

    /**
     * Behaves the same as getSavedAddresses.
     */
    public Single<List<HistoryAddress>> getAddresses() {
        return cachedOrLoaded(false);
    }

    public Single<List<HistoryAddress>> getSavedAddresses() {
        return cachedOrLoaded(false);
    }

    public Single<List<HistoryAddress>> getHistoryAddresses() {
        return cachedOrLoaded(true);
    }

    public Single<List<HistoryAddress>> getCommonHistoryAddresses() {
        return cachedOrLoaded(true);
    }

    /** History addresses in the current city. */
    public Single<List<HistoryAddress>> getCityHistoryAddresses() {
        // Filters the fetched copy; a null current city keeps every address, as filterByCity
        // allows.
        return cachedOrLoaded(true).map(list -> filterByCity(list, LocationProvider.getInstance().getCurrentCity()));
    }

    /**
     * Looks in the freshly fetched history first, then in the cached saved list. No match ends the
     * Single with an IOException naming the id.
     */
    public Single<HistoryAddress> loadAddress(long id) {
        return cachedOrLoaded(true).map(list -> {
            for (HistoryAddress address : list) {
                if (address.getId() == id) {
                    return address;
                }
            }
            for (HistoryAddress address : getSaved()) {
                if (address.getId() == id) {
                    return address;
                }
            }
            throw new IOException("address " + id + " not found");
        });
    }

    /**
     * Copies under the lock, so callers can sort or change the list without touching the cache.
     */
    private synchronized List<HistoryAddress> getSaved() {
        return new ArrayList<>(saved);
    }

    private synchronized List<HistoryAddress> getHistory() {
        return new ArrayList<>(history);
    }

    // ---- counting and filtering ----

    public Single<Integer> selectCountAll() {
        // Counts saved addresses, not history.
        return cachedOrLoaded(false).map(List::size);
    }

    public Single<Integer> selectCountAllByCity(String city) {
        return cachedOrLoaded(false).map(list -> {
            int count = 0;
            for (HistoryAddress address : list) {
                // Compares the city name with each saved address's clean_city, ignoring case;
                // addresses without a clean_city never count.
                if (city.equalsIgnoreCase(address.getCleanCity())) {
                    count++;
                }
            }
            return count;
        });
    }

    /** The addresses of the city; all of them when no city is given. */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, CityInfo city) {
        List<HistoryAddress> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        for (HistoryAddress address : addresses) {
            // Null entries are dropped. With no city, or a city whose name is null, every other
            // address passes.
            if (address != null && (city == null || city.getName() == null
                    || city.getName().equalsIgnoreCase(address.getCleanCity()))) {
                result.add(address);
            }
        }
        return result;
    }

    public int getFavoritesLimit() {
        return favoritesLimit;
    }

    /** True when the two lists do not hold the same addresses in the same order. */
    public boolean hasChanges(List serverAddresses, List localAddresses) {
        // Compares the Gson JSON of both lists, so order and every serialised field count. A null
        // list is treated as empty, so null and an empty list compare equal.
        String server = gson.toJson(serverAddresses == null ? new ArrayList<>() : serverAddresses);
        String local = gson.toJson(localAddresses == null ? new ArrayList<>() : localAddresses);
        return !Objects.equals(server, local);
    }

    // ---- saving ----

    /** Replaces the saved (favourite) addresses on the server with these. */
    public Completable saveAddresses(List addresses) {
        return Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            body.add("addresses", gson.toJsonTree(addresses));
            // The reply is applied like a load, so the cache takes whatever lists the server sends
            // back.
            apply(data(ApiClient.getInstance().saveAddresses(phone(), body)));
        });
    }

    /** Adds one address (chosen on the map) to the saved ones. */
    public void saveAddress(Object address) {
        // Fire and forget: the work runs on the io scheduler and onErrorComplete drops any
        // failure, so the caller learns nothing of the outcome.
        Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            // Builds the body from the cached saved list plus this address, so it is only as
            // current as the last load.
            JsonArray addresses = gson.toJsonTree(getSaved()).getAsJsonArray();
            addresses.add(gson.toJsonTree(address));
            body.add("addresses", addresses);
            apply(data(ApiClient.getInstance().saveAddresses(phone(), body)));
        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).onErrorComplete().subscribe();
    }

    private Single<Boolean> addToHistory(List addresses) {
        return Single.fromCallable(() -> {
            // Null or empty input makes no request and answers false; true means the server
            // accepted the addresses.
            if (addresses == null || addresses.isEmpty()) {
                return Boolean.FALSE;
            }
            JsonObject body = new JsonObject();
            body.add("addresses", gson.toJsonTree(addresses));
            apply(data(ApiClient.getInstance().addHistoryAddresses(phone(), body)));
            return Boolean.TRUE;
        });
    }

    /** The order's addresses join the history once it is created. */
    public Single<Boolean> saveAddressesAfterCreate(List addresses, Object response) {
        // The response argument is not read; only the addresses are sent.
        return addToHistory(addresses);
    }

    public Single<Boolean> saveAddressesAfterUpdate(List addresses, Object updateResult) {
        return addToHistory(addresses);
    }

    /** The bundle's addresses join the history; the create response goes on to the caller. */
    public Single<Object> saveAddressesAfterBundleCreate(List addresses, Object response) {
        // The boolean from addToHistory is dropped and the create response is passed on unchanged,
        // even when no addresses were sent.
        return addToHistory(addresses).map(saved -> response);
    }

    // ---- what the address screens edit ----

    public void setRoutePointFocus(RoutePointFocus focus) {
        // The three focus setters write the same field that getFocus and getAddressSelectionMode
        // read.
        this.focus = focus;
    }

    public void setFocusedPoint(RoutePointFocus focus) {
        this.focus = focus;
    }

    public void setSelectedFocus(RoutePointFocus focus) {
        this.focus = focus;
    }

    public RoutePointFocus getFocus() {
        return focus;
    }

    public RoutePointFocus getAddressSelectionMode() {
        return focus;
    }

    public void setSelectedAddress(Object address) {
        this.selectedAddress = address;
    }

    /** The favourite address being edited, when one was set. */
    public AddressBeforeCreating getSelectedAddress() {
        return selectedAddress instanceof AddressBeforeCreating ? (AddressBeforeCreating) selectedAddress : null;
    }

    public long getPendingAddressId() {
        return pendingAddressId;
    }

    public void clearPendingAddressId() {
        pendingAddressId = 0;
    }
}
