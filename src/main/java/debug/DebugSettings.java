package debug;

import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's debug and road event state: whether it is on (which allows the long press that creates
 * a road event and shows the debug markers), the road events and debug points and crews shown,
 * the road event being created, and the one-shot refresh flags the map views consume.
 */
public class DebugSettings {

    private static DebugSettings instance;

    private boolean enabled;
    private boolean crewsLoaded;
    private boolean forceRefresh;
    private boolean refreshRequired;
    private boolean markersResetRequested;

    private final List<Object> roadEvents = new ArrayList<>();
    private final List<Object> positions = new ArrayList<>();
    private final List<Object> crews = new ArrayList<>();
    private RoadEventCreateRequest createRequest;

    public static synchronized DebugSettings getInstance() {
        if (instance == null) {
            instance = new DebugSettings();
        }
        return instance;
    }

    // --- On/off ---

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLongPressEnabled() {
        return enabled;
    }

    public boolean isMapLongPressEnabled() {
        return enabled;
    }

    public boolean isRoadEventsEnabled() {
        return enabled;
    }

    public boolean isDebugMarkersEnabled() {
        return enabled;
    }

    public boolean isCrewsTrackingEnabled() {
        return enabled;
    }

    public boolean isDebugCrewsEnabled() {
        return enabled && crewsLoaded;
    }

    public boolean isTransportEnabled() {
        return enabled;
    }

    public boolean isAutoPayPending() {
        return enabled;
    }

    public void setCrewsLoaded(boolean crewsLoaded) {
        this.crewsLoaded = crewsLoaded;
    }

    // --- What the map shows ---

    @SuppressWarnings("unchecked")
    public <T> List<T> getRoadEvents() {
        return (List<T>) roadEvents;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getPositions() {
        return (List<T>) positions;
    }

    public <T> List<T> getPoints() {
        return getPositions();
    }

    public <T> List<T> getItems() {
        return getPositions();
    }

    public <T> List<T> getDebugPoints() {
        return getPositions();
    }

    /** The debug points are drawn on the map while debug markers are on. */
    public boolean isRoutesDisplayed() {
        return isDebugMarkersEnabled();
    }

    public <T> List<T> getRoutes() {
        return getPositions();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getCrews() {
        return (List<T>) crews;
    }

    public <T> List<T> getDebugCrews() {
        return getCrews();
    }

    /** The settings as they stand when subscribed, for a screen that follows them. */
    public io.reactivex.rxjava3.core.Single<DebugSettings> observeChanges() {
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> this);
    }

    /** The debug crews to show, read when subscribed. */
    public <T> io.reactivex.rxjava3.core.Single<List<T>> getTransformer() {
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> this.<T>getDebugCrews());
    }

    /** The bundle status screen's names for observeChanges and getTransformer. */
    public io.reactivex.rxjava3.core.Single<DebugSettings> getStateStream() {
        return observeChanges();
    }

    public <T> io.reactivex.rxjava3.core.Single<List<T>> getDebounceMillis() {
        return getTransformer();
    }

    public RoadEventCreateRequest getCreateRequest() {
        return createRequest;
    }

    // --- One-shot flags of the map views ---

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public boolean isMarkersResetRequested() {
        return markersResetRequested;
    }

    public void setMarkersResetRequested(boolean markersResetRequested) {
        this.markersResetRequested = markersResetRequested;
    }
}
