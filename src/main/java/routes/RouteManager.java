/*
 * Keeps one shared state for route transport: the routes, stops and route-transport crew type id
 * loaded from the server, the route and stops the client picked, and flags that the map screens
 * read to choose what to draw. loadRoutes fills the loaded lists, which the lookups,
 * selectDefaultRoute, loadCrews and getCrewTypesSource then read. Choices go through
 * setSelectedRoute, setRoute and selectStop, and route changes are announced on a PublishSubject.
 * clear drops only the client's choices and reset drops the loaded data and modes as well.
 */
package routes;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;
import location.LocationProvider;
import retrofit2.Response;

/**
 * Route transport (buses on fixed routes): the operator's routes and stops loaded from the server,
 * the route and stops the client chose, and the map's route mode.
 */
public class RouteManager {

    /**
     * Name of the SharedPreferences file whose entries clearCache removes, keyed by city.
     */
    private static final String PREFS = "routes";

    private static volatile RouteManager instance;

    private final Gson gson = new Gson();
    private final PublishSubject<Boolean> routeChanges = PublishSubject.create();

    private List<Route> routes = new ArrayList<>();
    private List<Stop> stops = new ArrayList<>();
    private List<RouteTransportSuggest> suggests = new ArrayList<>();
    /**
     * -1 until a load returns a crew_type_id, and also after a load whose data has none.
     */
    private int routeTransportCrewTypeId = -1;
    private boolean loaded;
    private boolean loading;

    private Route route;
    private Route selectedRoute;
    private Stop selectedStop;
    private Stop sourceStop;
    private Stop destStop;

    private boolean routeMode;
    private boolean routeTransportMode;
    private boolean routeActive;
    /**
     * Starts true and is changed only by setRouteEnabled; reset leaves it as it is.
     */
    private boolean routeEnabled = true;
    private boolean routeBuilt;
    private boolean tracking;

    public static RouteManager getInstance() {
        if (instance == null) {
            synchronized (RouteManager.class) {
                if (instance == null) {
                    instance = new RouteManager();
                }
            }
        }
        return instance;
    }

    /**
     * Compares string forms, so an id held as Integer 42, Long 42L or the String "42" all match
     * 42.
     */
    private static boolean sameId(Object id, long other) {
        return id != null && String.valueOf(id).equals(String.valueOf(other));
    }

    // ---- loading ----

    /** Loads the routes and stops of the chosen operator and city. */
    public Single<List<Route>> loadRoutes() {
        // Lazy: nothing is requested until subscription, and each subscription sends a new
        // request.
        return Single.fromCallable(() -> {
            loading = true;
            try {
                Response<JsonObject> response = ApiClient.getInstance().getRoutes(
                        AuthManager.getInstance().getPhone(), LocationProvider.getInstance().getVtmKey(),
                        LocationProvider.getInstance().getCity());
                if (response == null || !response.isSuccessful() || response.body() == null) {
                    // -1000 marks a failed HTTP call or an empty body; it is also used when the
                    // body has no code field.
                    throw new IOException(String.valueOf(-1000));
                }
                JsonObject body = response.body();
                int code = body.has("code") ? body.get("code").getAsInt() : -1000;
                if (code != 0) {
                    throw new IOException(String.valueOf(code));
                }
                JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
                List<Route> loadedRoutes = new ArrayList<>();
                if (data.has("routes") && data.get("routes").isJsonArray()) {
                    for (JsonElement element : data.getAsJsonArray("routes")) {
                        loadedRoutes.add(gson.fromJson(element, Route.class));
                    }
                }
                List<Stop> loadedStops = new ArrayList<>();
                if (data.has("stops") && data.get("stops").isJsonArray()) {
                    for (JsonElement element : data.getAsJsonArray("stops")) {
                        loadedStops.add(gson.fromJson(element, Stop.class));
                    }
                }
                // The stored lists are replaced only after the whole response parsed, so a failed
                // load keeps the previous routes and stops.
                routes = loadedRoutes;
                stops = loadedStops;
                routeTransportCrewTypeId = data.has("crew_type_id") ? data.get("crew_type_id").getAsInt() : -1;
                loaded = true;
                // A copy is returned so callers cannot change the stored list.
                return new ArrayList<>(loadedRoutes);
            } finally {
                // Runs on success and on failure, so isBusy does not stay true after an error.
                loading = false;
            }
        });
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void notifyRoutesReceived() {
        // Also clears the busy flag; only observers subscribed at this moment receive the emitted
        // change.
        loading = false;
        routeChanges.onNext(Boolean.TRUE);
    }

    public void notifyRouteChanged() {
        routeChanges.onNext(Boolean.TRUE);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isRouteLoaded() {
        return loaded && !routes.isEmpty();
    }

    public boolean isBusy() {
        return loading;
    }

    /** Forgets the routes stored for the city. */
    public void clearCache(String city) {
        // String.valueOf turns a null city into the key "null". clear() then drops the client's
        // choices but keeps the loaded routes, stops and modes.
        TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(String.valueOf(city)).apply();
        clear();
    }

    // ---- routes and stops ----

    public List<Route> getRoutes() {
        return new ArrayList<>(routes);
    }

    public List<Stop> getStops() {
        return new ArrayList<>(stops);
    }

    public int getRouteTransportCrewTypeId() {
        return routeTransportCrewTypeId;
    }

    /** The crews around that serve route transport. */
    public Single<List<com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo>> loadCrews() {
        // The crew type id is read when the crew list arrives, so it is -1 until loadRoutes has
        // succeeded, and only crews whose group id equals it are kept.
        return crews.CrewRepository.getInstance().loadCrews(Boolean.FALSE).map(all -> {
            List<com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo> routeCrews = new ArrayList<>();
            for (com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo crew : all) {
                if (crew != null && crew.getCrewGroupId() == routeTransportCrewTypeId) {
                    routeCrews.add(crew);
                }
            }
            return routeCrews;
        });
    }

    public Single<List<com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo>> getCrewsSource() {
        return loadCrews();
    }

    /** The crew type of route transport, as a list (empty when the operator has none). */
    public Single<List<com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType>> getCrewTypesSource() {
        // The id is read at subscription, so subscribing before routes load gives an empty list
        // unless the repository has a crew type with id -1.
        return Single.fromCallable(() -> {
            List<com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType> types = new ArrayList<>();
            com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType type =
                    app.settings.CrewTypeRepository.getInstance().getCrewTypeById(routeTransportCrewTypeId);
            if (type != null) {
                types.add(type);
            }
            return types;
        });
    }

    public Route getRouteById(long routeId) {
        for (Route candidate : routes) {
            if (candidate != null && sameId(candidate.getId(), routeId)) {
                return candidate;
            }
        }
        return null;
    }

    public Route getRoute(long routeId) {
        return getRouteById(routeId);
    }

    public Stop getStopById(long stopId) {
        for (Stop stop : stops) {
            if (stop != null && sameId(stop.getId(), stopId)) {
                return stop;
            }
        }
        return null;
    }

    public Stop findStopById(long stopId) {
        return getStopById(stopId);
    }

    // ---- the client's route ----

    public Route getRoute() {
        return route;
    }

    public Route getCurrentRoute() {
        // route is preferred; selectedRoute is the fallback after clearRoute has dropped route.
        return route != null ? route : selectedRoute;
    }

    public void setRoute(Route route) {
        this.route = route;
        // Only setRoute emits a change; setSelectedRoute updates route without emitting.
        routeChanges.onNext(Boolean.TRUE);
    }

    public boolean hasRoute() {
        return route != null;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Route route) {
        this.selectedRoute = route;
        // Sets route too, so both point at the same route until setRoute or clearRoute changes one
        // of them.
        this.route = route;
    }

    public void clearSelectedRoute() {
        selectedRoute = null;
    }

    public boolean hasSelectedRoute() {
        return selectedRoute != null;
    }

    public boolean isRouteSelected() {
        return selectedRoute != null;
    }

    /** Chooses the first route when none is chosen. */
    public void selectDefaultRoute() {
        // Takes the first loaded route; does nothing while the list is empty or a route is already
        // chosen.
        if (selectedRoute == null && !routes.isEmpty()) {
            setSelectedRoute(routes.get(0));
        }
    }

    public Stop getSelectedStop() {
        return selectedStop;
    }

    public void setSelectedStop(Stop stop) {
        this.selectedStop = stop;
    }

    public void selectStop(Stop stop) {
        // selectedStop always follows the latest tap. For taps A, A, B, C, the first A becomes the
        // start, the second A is skipped because it is the same object, B becomes the end, and C
        // only becomes selectedStop.
        this.selectedStop = stop;
        if (sourceStop == null) {
            sourceStop = stop;
        } else if (destStop == null && stop != sourceStop) {
            destStop = stop;
        }
    }

    public Stop getStartStop() {
        return sourceStop;
    }

    public Stop getEndStop() {
        return destStop;
    }

    public void setSourceStop(Stop stop) {
        this.sourceStop = stop;
    }

    public void setDestStop(Stop stop) {
        this.destStop = stop;
    }

    /** The trip on the chosen route: from the start stop to the end stop. */
    public List<Stop> getRoutePoints() {
        // Holds zero, one or two stops, with the start stop always first when both are set.
        List<Stop> points = new ArrayList<>();
        if (sourceStop != null) {
            points.add(sourceStop);
        }
        if (destStop != null) {
            points.add(destStop);
        }
        return points;
    }

    public List<RouteTransportSuggest> getSuggests() {
        return new ArrayList<>(suggests);
    }

    public List<RouteTransportSuggest> getTransportSuggests() {
        return getSuggests();
    }

    public void setRouteSuggests(List<RouteTransportSuggest> suggests) {
        // Stores a copy; null becomes an empty list, which makes isChoiceTaxiMode true while route
        // transport is on.
        this.suggests = suggests != null ? new ArrayList<>(suggests) : new ArrayList<>();
    }

    // ---- modes ----

    public void enterRouteMode() {
        routeMode = true;
    }

    public boolean isRouteMode() {
        return routeMode;
    }

    public boolean isRouteModeEnabled() {
        return routeMode && routeEnabled;
    }

    public boolean isRouteSelectionMode() {
        // True in route mode until a route is selected.
        return routeMode && selectedRoute == null;
    }

    public boolean isRouteTransportMode() {
        return routeTransportMode;
    }

    /** The route state of the screens: the manager itself. */
    public static RouteManager getState() {
        return getInstance();
    }

    /** Buses on fixed routes are ordered instead of a taxi. */
    public boolean isBusMode() {
        return routeTransportMode;
    }

    public void setRouteTransportMode(boolean routeTransportMode) {
        this.routeTransportMode = routeTransportMode;
        // Turning route transport off also leaves route mode; turning it on does not enter route
        // mode.
        if (!routeTransportMode) {
            routeMode = false;
        }
    }

    public boolean isActive() {
        return routeMode || routeTransportMode;
    }

    public boolean isRouteActive() {
        return routeActive;
    }

    public boolean hasActiveRoute() {
        return routeActive && route != null;
    }

    public void setRouteActive(boolean active) {
        this.routeActive = active;
    }

    public void setRouteEnabled(boolean enabled) {
        this.routeEnabled = enabled;
    }

    public void setRouteBuilt(boolean built) {
        this.routeBuilt = built;
    }

    public boolean isRouteBuilding() {
        // routeBuilt is reset only by clearRoute, so a route passed to setRoute without clearRoute
        // first keeps the previous built flag.
        return route != null && !routeBuilt;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setTrackingEnabled(boolean tracking) {
        this.tracking = tracking;
    }

    /** The map follows the route while tracking; the user may move it otherwise. */
    public boolean isCameraMovementAllowed() {
        return !tracking;
    }

    public boolean isRouteVisible() {
        return route != null && routeEnabled;
    }

    public boolean isBusStopsMode() {
        return routeTransportMode && selectedRoute == null;
    }

    public boolean isStopsShown() {
        return routeTransportMode && !stops.isEmpty();
    }

    public boolean isBusesShown() {
        return routeTransportMode && selectedRoute != null;
    }

    /** On route transport only the start and end stops are drawn. */
    public boolean hidesIntermediateAddresses() {
        return routeTransportMode;
    }

    /** A taxi may be called instead while the route offers no trip. */
    public boolean isChoiceTaxiMode() {
        // With route transport on and no suggested trip, the screens may offer a taxi instead.
        return routeTransportMode && suggests.isEmpty();
    }

    public void clearRoute() {
        route = null;
        routeBuilt = false;
    }

    public void clear() {
        clearRoute();
        selectedRoute = null;
        selectedStop = null;
        sourceStop = null;
        destStop = null;
        // Loaded routes, stops, the crew type id and all modes survive clear.
        suggests = new ArrayList<>();
    }

    public void reset() {
        clear();
        routes = new ArrayList<>();
        stops = new ArrayList<>();
        loaded = false;
        routeMode = false;
        routeTransportMode = false;
        routeActive = false;
        // routeEnabled, routeTransportCrewTypeId and the loading flag are not reset here.
        tracking = false;
    }
}
