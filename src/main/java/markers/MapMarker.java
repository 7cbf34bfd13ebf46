/*
 * Holds what a map view needs to draw and animate one marker: identity, position, heading, display
 * flags and, for crews, a queue of key points with animation bookkeeping. Each of the three
 * argument constructors fills one kind of marker: an order address, the user's location or a crew.
 * The no-argument constructor leaves id and position null for setters to fill. Animation code
 * reads and replaces the key-point queue, current point, opaque animation data and state, and the
 * timestamps; this class only stores them and never advances them.
 */
package markers;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One object on the map: a crew, an address of the order, the user's location, a stop or a road
 * event, with its position and, for a moving crew, the queue of key points it is animated through.
 *
 * The id tells the kind: a crew's id (above 0); ADDRESS_DEPARTURE, ADDRESS_DESTINATION and
 * ADDRESS_INTERMEDIATE for the order's addresses; CURRENT_LOCATION for the user. The map views
 * read it under several names (getId, getCrewId, getMarkerId, getTargetIndex, getCode).
 */
public class MapMarker {

    /**
     * Negative reserved ids. The address and location constructors store them in both id and kind,
     * so kind tells these markers apart from crews, whose kind is 1.
     */
    public static final int CURRENT_LOCATION = -99;
    public static final int ADDRESS_DEPARTURE = -100;
    public static final int ADDRESS_DESTINATION = -101;
    public static final int ADDRESS_INTERMEDIATE = -103;

    /**
     * Null for a marker built with the no-argument constructor until setId is called. getUniqueId
     * and getMarkerType guard against that null.
     */
    private Integer id;
    private LatLng position;
    /**
     * Starts as an empty LinkedList, so a marker with no key points still has a non-null queue
     * until setKeyPoints replaces it, possibly with null.
     */
    private Queue<KeyPoint> keyPoints = new LinkedList<>();
    private KeyPoint currentKeyPoint;
    private Object animationData;
    private Object animationState;
    /**
     * Set to construction time for crews; lastUpdate starts equal to it.
     */
    private long queueTimestamp;
    private long lastUpdate;
    private String markerKey;

    private int crewTypeId;
    private int kind;
    private int index;
    private int state;
    private int status;
    private float rotation;
    private boolean active;
    private boolean busy;
    private boolean compact;
    private boolean highlighted;
    private boolean selected;
    /**
     * Only visible and placemark start true. Many flags below have no setter, so they keep what
     * the field initializers or constructors give them.
     */
    private boolean visible = true;
    private boolean anchorTop;
    private boolean placemark = true;
    private boolean tapDisabled;
    private boolean positionLocked;
    private boolean positionDependent;
    private boolean tracked;
    private boolean animationCanceled;
    private boolean cancelRequested;
    private Integer debugLevel;

    /**
     * Starts at -1, not 0; getEventId returns this same value.
     */
    private long roadEventId = -1L;
    private String eventType;
    private long stopId;
    private String routeNumber;
    private Date workStart;
    private Date workEnd;

    private List<ImageView> imageViews;
    private int layoutResource;

    public MapMarker() {
    }

    /** An address of the order: the departure (isDeparture) or the destination. */
    public MapMarker(Address address, boolean isDeparture, Context context) {
        // The departure gets id -100 and the destination -101; kind copies the same value on the
        // next line.
        this.id = isDeparture ? ADDRESS_DEPARTURE : ADDRESS_DESTINATION;
        this.kind = this.id;
        // Departure is index 0 and destination index 1, and only the departure marker starts
        // active.
        this.index = isDeparture ? 0 : 1;
        this.active = isDeparture;
        this.anchorTop = true;
        if (address != null) {
            // Without an address the position stays null, so withCoordinates returns false and
            // latitude and longitude read as 0.
            this.position = new LatLng(address.getLatitude(), address.getLongitude());
        }
        // The key is built from the id, giving "address:-100" for the departure and "address:-101"
        // for the destination.
        this.markerKey = "address:" + this.id;
    }

    /** The user's location. */
    public MapMarker(Context context, Location location) {
        this.id = CURRENT_LOCATION;
        this.kind = CURRENT_LOCATION;
        // The user's own location marker ignores taps.
        this.tapDisabled = true;
        if (location != null) {
            this.position = new LatLng(location.getLatitude(), location.getLongitude());
            // The bearing is used only when the fix has one; otherwise the rotation is 0.
            this.rotation = location.hasBearing() ? location.getBearing() : 0f;
            // The fix time in milliseconds; with a null location, lastUpdate stays 0.
            this.lastUpdate = location.getTime();
        }
        this.markerKey = "location";
    }

    /** A crew at its last position, with the key points it is still to pass. */
    public MapMarker(CrewInfo crew, Context context) {
        this.id = crew.getId();
        // Every crew marker has kind 1, which never matches the negative kinds of addresses and
        // the user's location.
        this.kind = 1;
        this.crewTypeId = crew.getCrewGroupId();
        this.busy = crew.isBusy();
        // active is the inverse of busy, so a free crew is active and a busy one is not.
        this.active = !crew.isBusy();
        this.position = new LatLng(crew.getLatitude(), crew.getLongitude());
        if (crew.getCrewKeyPoints() != null) {
            // Copying into a new LinkedList means that polling the marker's queue leaves the
            // crew's own list untouched. With null key points the marker keeps its empty queue.
            this.keyPoints = new LinkedList<>(crew.getCrewKeyPoints());
        }
        // Queue timestamp and lastUpdate both take the same construction instant.
        this.queueTimestamp = System.currentTimeMillis();
        this.lastUpdate = this.queueTimestamp;
        // Crew 42 gets the key "crew:42", distinct from the "address:" and "location" keys.
        this.markerKey = "crew:" + crew.getId();
    }

    // --- Id, under the names the views use ---

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCrewId() {
        return getId();
    }

    public Integer getMarkerId() {
        return getId();
    }

    public Integer getTargetIndex() {
        return getId();
    }

    public Integer getCode() {
        return getId();
    }

    /** The id as a long; 0 without one. */
    public long getUniqueId() {
        // The Integer widens to long: ADDRESS_DEPARTURE gives -100, a crew with id 42 gives 42,
        // and a null id gives 0.
        return id == null ? 0L : id;
    }

    public String getMarkerKey() {
        return markerKey;
    }

    public void setMarkerKey(String markerKey) {
        this.markerKey = markerKey;
    }

    public int getKind() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    // --- Position ---

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getLatLng() {
        return getPosition();
    }

    public void setLatLng(LatLng latLng) {
        setPosition(latLng);
    }

    public double getLatitude() {
        // Reads 0 when there is no position, the same as a real coordinate of 0.
        return position == null ? 0 : position.latitude;
    }

    public double getLongitude() {
        return position == null ? 0 : position.longitude;
    }

    public boolean withCoordinates() {
        // A position at exactly (0, 0) returns false, as if the marker had none; (0, 0.5) still
        // counts as having coordinates.
        return position != null && (position.latitude != 0 || position.longitude != 0);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isPositionLocked() {
        return positionLocked;
    }

    public boolean isPositionDependent() {
        return positionDependent;
    }

    // --- Key points of the animation ---

    public Queue getKeyPoints() {
        // Returns the live queue, not a copy, so a caller that polls it consumes the marker's key
        // points. The raw type lets any element type through.
        return keyPoints;
    }

    public void setKeyPoints(Queue keyPoints) {
        // Replaces the whole queue, null included. After a null, callers of getKeyPoints must
        // check before polling.
        this.keyPoints = keyPoints;
    }

    public Queue getPointsQueue() {
        return getKeyPoints();
    }

    public void setPointsQueue(Queue pointsQueue) {
        setKeyPoints(pointsQueue);
    }

    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public KeyPoint getCurrentPoint() {
        return getCurrentKeyPoint();
    }

    public void setCurrentPoint(KeyPoint currentPoint) {
        setCurrentKeyPoint(currentPoint);
    }

    public Object getAnimationData() {
        return animationData;
    }

    public void setAnimationData(Object animationData) {
        this.animationData = animationData;
    }

    public Object getAnimationState() {
        return animationState;
    }

    public void setAnimationState(Object animationState) {
        this.animationState = animationState;
    }

    public long getQueueTimestamp() {
        return queueTimestamp;
    }

    public void setQueueTimestamp(long queueTimestamp) {
        this.queueTimestamp = queueTimestamp;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    /** 1 logs the animation steps; null for none. */
    public Integer getDebugLevel() {
        return debugLevel;
    }

    // --- State ---

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAnchorTop() {
        return anchorTop;
    }

    public boolean isPlacemark() {
        return placemark;
    }

    public boolean isTapDisabled() {
        return tapDisabled;
    }

    public boolean isTracked() {
        return tracked;
    }

    // --- Crew ---

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /** The marker picture of the crew: its crew type for this marker's crew, 0 for another one. */
    public int getMarkerType(int crewId) {
        // The id is checked for null before unboxing. With id 42 and crewTypeId 3,
        // getMarkerType(42) returns 3 and getMarkerType(7) returns 0.
        return id != null && id == crewId ? crewTypeId : 0;
    }

    // --- Road events and stops ---

    public long getRoadEventId() {
        // Set only by the field initializer, so it returns -1 for every marker built here.
        return roadEventId;
    }

    public long getEventId() {
        return getRoadEventId();
    }

    public String getEventType() {
        return eventType;
    }

    public long getStopId() {
        return stopId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public Date getWorkStart() {
        return workStart;
    }

    public Date getWorkEnd() {
        return workEnd;
    }

    // --- Drawing ---

    public List<ImageView> getImageViews() {
        return imageViews;
    }

    public void setImageViews(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    /** The layout the marker's view is built on; 0 for none. */
    public int getLayoutResource() {
        return layoutResource;
    }
}
