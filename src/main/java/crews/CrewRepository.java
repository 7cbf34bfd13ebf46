package crews;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import app.auth.AuthManager;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import location.LocationProvider;
import retrofit2.Response;

/**
 * The crews around the departure address (or those offered for the active order), loaded from the
 * server, with the crew settings the server sends beside them (favourites, black list, photos,
 * rating, auction, tracking ...). Screens observe the list; updates repeat while started.
 */
public class CrewRepository {

    /** getState(): a crew was assigned to the pending order while the screens were away. */
    public static final int STATE_CREW_ASSIGNED = 1;

    private static final long UPDATE_PERIOD_SECONDS = 10;

    private static volatile CrewRepository instance;

    private final Gson gson = new Gson();
    private final BehaviorSubject<List<CrewInfo>> crewsSubject = BehaviorSubject.create();
    private final HashMap<Object, Object> markersCache = new HashMap<>();

    private List<CrewInfo> crews = new ArrayList<>();
    private JsonObject settings = new JsonObject();
    private boolean loaded;
    private boolean loading;
    private boolean needRefresh;
    private int state;
    private int crewGroupId = -1;
    private boolean crewMenuRequested;
    private boolean restored;
    private boolean selectionActive;
    private boolean crewSelectedFromList;
    private Disposable updates;
    private Disposable tracking;

    public static CrewRepository getInstance() {
        if (instance == null) {
            synchronized (CrewRepository.class) {
                if (instance == null) {
                    instance = new CrewRepository();
                }
            }
        }
        return instance;
    }

    // ---- loading ----

    private synchronized List<CrewInfo> fetch(boolean useRadius, int radius, String orderId) throws IOException {
        JsonObject body = new JsonObject();
        if (crewGroupId != -1) {
            body.addProperty("crew_group_id", crewGroupId);
        }
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        if (departure != null && departure.withCoordinates()) {
            body.addProperty("lat", departure.getLatitude());
            body.addProperty("lon", departure.getLongitude());
        }
        if (useRadius) {
            body.addProperty("radius", radius);
        }
        if (orderId != null) {
            body.addProperty("order_id", orderId);
        }
        loading = true;
        try {
            JsonObject data = data(ApiClient.getInstance().getCrewsInfo(AuthManager.getInstance().getPhone(), body));
            List<CrewInfo> list = new ArrayList<>();
            if (data.has("crews") && data.get("crews").isJsonArray()) {
                for (JsonElement element : data.getAsJsonArray("crews")) {
                    list.add(gson.fromJson(element, CrewInfo.class));
                }
            }
            if (data.has("settings") && data.get("settings").isJsonObject()) {
                settings = data.getAsJsonObject("settings");
            }
            boolean hadAssigned = hasAssignedCrew(crews);
            crews = list;
            loaded = true;
            needRefresh = false;
            if (!hadAssigned && hasAssignedCrew(list)) {
                state = STATE_CREW_ASSIGNED;
            }
            crewsSubject.onNext(list);
            return list;
        } finally {
            loading = false;
        }
    }

    private static boolean hasAssignedCrew(List<CrewInfo> list) {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null && order.getAssignedCrew() != null && !list.isEmpty();
    }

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

    private String activeOrderId() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order == null ? null : String.valueOf(order.getOrderId());
    }

    /** Loads the crews once; for a special order (isJaldaTo) only the special-transport crews. */
    public Single<List<CrewInfo>> loadCrews(Boolean isJaldaTo) {
        return Single.fromCallable(() -> special(fetch(false, 0, null), isJaldaTo));
    }

    /** The crews of special-transport crew types among the list when isJaldaTo, else the list. */
    private static List<CrewInfo> special(List<CrewInfo> list, Boolean isJaldaTo) {
        if (!Boolean.TRUE.equals(isJaldaTo)) {
            return list;
        }
        List<CrewInfo> found = new ArrayList<>();
        for (CrewInfo crew : list) {
            CrewType type = CrewTypeRepository.getInstance().getCrewTypeById(crew.getCrewGroupId());
            if (type != null && type.isJaldaTo()) {
                found.add(crew);
            }
        }
        return found;
    }

    public void load() {
        loadCrews(Boolean.FALSE).subscribeOn(Schedulers.io()).onErrorReturnItem(new ArrayList<>()).subscribe();
    }

    /** Forgets the crews and the crew settings. */
    public void clear() {
        crews = new ArrayList<>();
        settings = new JsonObject();
        loaded = false;
        markersCache.clear();
        crewsSubject.onNext(crews);
    }

    public void refresh() {
        load();
    }

    /** One search around the departure address, within radius metres when useRadius. */
    public Flowable<List<CrewInfo>> searchCrews(boolean useRadius, int radius) {
        return Single.fromCallable(() -> fetch(useRadius, radius, null)).toFlowable();
    }

    /**
     * The crews as they are loaded, starting with the current list when there is one; for a special
     * order (isJaldaTo) only the special-transport crews.
     */
    public Flowable<List<CrewInfo>> observeCrews(Boolean isJaldaTo) {
        return crewsSubject.toFlowable(BackpressureStrategy.LATEST).map(list -> special(list, isJaldaTo));
    }

    /** Loads the crews offered for the active order. */
    public Flowable<List<CrewInfo>> observeOrderCrews() {
        return Single.fromCallable(() -> fetch(false, 0, activeOrderId())).toFlowable();
    }

    public Flowable<List<CrewInfo>> observeAvailableCrews() {
        return Single.fromCallable(() -> fetch(false, 0, null)).toFlowable();
    }

    /** Refreshes the crews for the active order. */
    public Completable requestCrewState() {
        return Completable.fromAction(() -> fetch(false, 0, activeOrderId()));
    }

    /** Keeps loading the crews every few seconds until stopUpdates. */
    public void startUpdates() {
        if (updates != null && !updates.isDisposed()) {
            return;
        }
        updates = Observable.interval(0, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .flatMapCompletable(tick -> Completable.fromAction(() -> fetch(false, 0, null)).onErrorComplete())
                .subscribe();
    }

    public void stopUpdates() {
        if (updates != null) {
            updates.dispose();
            updates = null;
        }
    }

    /** Follows the active order's crews until stopTracking. */
    public void startTracking() {
        if (isTrackingActive()) {
            return;
        }
        tracking = Observable.interval(0, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .flatMapCompletable(tick -> requestCrewState().onErrorComplete())
                .subscribe();
    }

    public void stopTracking() {
        if (tracking != null) {
            tracking.dispose();
            tracking = null;
        }
    }

    public boolean isTrackingActive() {
        return tracking != null && !tracking.isDisposed();
    }

    // ---- one crew ----

    /** The crew's full info, photos included. */
    public Single<CrewInfo> loadCrewInfo(CrewInfo crew) {
        return Single.fromCallable(() -> {
            JsonObject data = data(ApiClient.getInstance().getCrew(AuthManager.getInstance().getPhone(), crew.getId()));
            return gson.fromJson(data.get("crew"), CrewInfo.class);
        });
    }

    public Single<CrewInfo> requestCarPhoto(CrewInfo crew) {
        return loadCrewInfo(crew);
    }

    public Single<CrewInfo> requestCrewCarPhoto(CrewInfo crew) {
        return loadCrewInfo(crew);
    }

    public Single<CrewInfo> requestDriverPhoto(CrewInfo crew) {
        return loadCrewInfo(crew);
    }

    /** The crew's car photo (base64); "No photo" when the crew has none. */
    public Single<String> requestForCrew(int crewId) {
        return Single.fromCallable(() -> photoOrNone(fetchCrew(crewId).getCarPhoto()));
    }

    /**
     * The driver's photo (base64); "No photo" when the driver has none. The driver's crew is the
     * listed crew with that driver, else the crew assigned to the active order.
     */
    public Single<String> requestForDriver(int driverId) {
        return Single.fromCallable(() -> {
            CrewInfo crew = null;
            for (CrewInfo listed : crews) {
                if (listed != null && listed.getDriverId() == driverId) {
                    crew = listed;
                    break;
                }
            }
            if (crew == null) {
                crew = OrderFacade.getInstance().getAssignedCrewInfo();
            }
            if (crew == null) {
                throw new IOException("no crew with driver " + driverId);
            }
            return photoOrNone(fetchCrew(crew.getId()).getDriverPhoto());
        });
    }

    /** Crew details and photos are asked for a signed-in client only. */
    public boolean canLoadCrewInfo() {
        return AuthManager.getInstance().isAuthorized();
    }

    public boolean canLoadCrewPhoto() {
        return canLoadCrewInfo();
    }

    /** The photo of the driver, as requestForDriver gives it. */
    public Single<String> loadCrewPhoto(int driverId) {
        return requestForDriver(driverId);
    }

    private CrewInfo fetchCrew(int crewId) throws IOException {
        JsonObject data = data(ApiClient.getInstance().getCrew(AuthManager.getInstance().getPhone(), crewId));
        CrewInfo crew = gson.fromJson(data.get("crew"), CrewInfo.class);
        if (crew == null) {
            throw new IOException("crew " + crewId + " not found");
        }
        return crew;
    }

    private static String photoOrNone(String photo) {
        return photo == null || photo.isEmpty() ? "No photo" : photo;
    }

    // ---- the list ----

    public List<CrewInfo> getCrews() {
        return new ArrayList<>(crews);
    }

    public int getCrewsCount() {
        return crews.size();
    }

    public int getCrewCount() {
        return getCrewsCount();
    }

    public List<CrewInfo> filterCrews(List<CrewInfo> list, boolean withoutCoordinates, int crewGroup) {
        return selectCrews(list, withoutCoordinates, crewGroup);
    }

    public List<CrewInfo> getMostRatedCrews() {
        return getFeaturedCrews();
    }

    public List<CrewInfo> getFavouriteCrews() {
        return getFavoriteCrews();
    }

    /** Keeps the crews loaded elsewhere (a null list keeps none). */
    public void setCrews(List<CrewInfo> loaded) {
        crews = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
    }

    /** The crews of the crew group (all when crewGroup is -1); withoutCoordinates keeps those not on the map. */
    public List<CrewInfo> selectCrews(List<CrewInfo> list, boolean withoutCoordinates, int crewGroup) {
        List<CrewInfo> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (CrewInfo crew : list) {
            if (crew == null || (!withoutCoordinates && !crew.withCoordinates())) {
                continue;
            }
            if (crewGroup == -1 || crew.getCrewGroupId() == crewGroup) {
                result.add(crew);
            }
        }
        return result;
    }

    private List<CrewInfo> ofSelectedGroup() {
        return selectCrews(crews, false, crewGroupId);
    }

    public List<CrewInfo> getAvailableCrews() {
        return ofSelectedGroup();
    }

    public List<CrewInfo> getNearbyCrews() {
        return ofSelectedGroup();
    }

    public List<CrewInfo> getNearestCrews() {
        return ofSelectedGroup();
    }

    /** The crews of the selected group, best rated first; crews without a rating are left out. */
    public List<CrewInfo> getFeaturedCrews() {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : ofSelectedGroup()) {
            if (crew.shouldShowRating()) {
                result.add(crew);
            }
        }
        result.sort((a, b) -> Double.compare(b.getRating(), a.getRating()));
        return result;
    }

    /** The crews of the selected group whose driver the client marked as favourite. */
    public List<CrewInfo> getFavoriteCrews() {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : ofSelectedGroup()) {
            if ("favourite".equals(crew.getFavoriteKind())) {
                result.add(crew);
            }
        }
        return result;
    }

    /** Set when the crew was picked in the crew list rather than on the map. */
    public void setCrewSelectedFromList(boolean fromList) {
        this.crewSelectedFromList = fromList;
    }

    public List<CrewInfo> getShownCrews() {
        return isCrewsHidden() ? new ArrayList<>() : ofSelectedGroup();
    }

    public boolean hasCrews() {
        return !crews.isEmpty();
    }

    public boolean hasAvailableCrews() {
        return !ofSelectedGroup().isEmpty();
    }

    public boolean hasNearestCrews() {
        return !ofSelectedGroup().isEmpty();
    }

    public boolean isAvailable() {
        return loaded && !crews.isEmpty();
    }

    /** A crew chosen for the order stays fixed while the order is made. */
    public boolean hasFixedCrew() {
        return OrderFacade.getInstance().getSelectedCrew() != null;
    }

    public CrewInfo findCrewById(int crewId) {
        for (CrewInfo crew : crews) {
            if (crew != null && crew.getId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    public CrewInfo getCrewById(int crewId) {
        return findCrewById(crewId);
    }

    public HashMap<Object, Object> getMarkersCache() {
        return markersCache;
    }

    /** Marks the list stale: it counts as not loaded until the next load. */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isLoaded() {
        return loaded && !needRefresh;
    }

    public boolean isCrewsLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getState() {
        return state;
    }

    public void resetState() {
        state = 0;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewMenuRequested(boolean requested) {
        this.crewMenuRequested = requested;
    }

    public boolean isCrewMenuRequested() {
        return crewMenuRequested;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public void setSelectionActive(boolean active) {
        this.selectionActive = active;
    }

    // ---- the server's crew settings ----

    private boolean setting(String name) {
        JsonElement value = settings.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    public boolean isFavoritesEnabled() {
        return setting("favorites_enabled");
    }

    public boolean isBlackListEnabled() {
        return setting("black_list_enabled");
    }

    public boolean isDriverPhotoEnabled() {
        return setting("driver_photo_enabled");
    }

    public boolean isRatingEnabled() {
        return setting("rating_enabled");
    }

    public boolean isAutoSelectEnabled() {
        return setting("auto_select_enabled");
    }

    public boolean isAvailableCrewsEnabled() {
        return setting("available_crews_enabled");
    }

    public boolean isAuctionEnabled() {
        return setting("auction_enabled");
    }

    public boolean isTrackingEnabled() {
        return setting("tracking_enabled");
    }

    public boolean isCrewRequestAvailable() {
        return setting("crew_request_enabled");
    }

    public boolean isDriverRequestAvailable() {
        return setting("driver_request_enabled");
    }

    public boolean isCrewsListEnabled() {
        return setting("crews_list_enabled");
    }

    public boolean isCrewListHidden() {
        return !isCrewsListEnabled();
    }

    public boolean isCrewsHidden() {
        return setting("crews_hidden");
    }

    // The crew list tabs follow the features they show: ratings and favourites.
    public boolean isMostRatedTabEnabled() {
        return isRatingEnabled();
    }

    public boolean isFavoriteTabEnabled() {
        return isFavoritesEnabled();
    }
}
