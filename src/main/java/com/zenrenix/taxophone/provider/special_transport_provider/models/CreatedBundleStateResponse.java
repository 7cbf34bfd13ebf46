/*
 * Gson fills every field from the server's order-state answer; the fields are protected so
 * JaldaToOrder2 can read and change them directly and keep its own edit state on top. The copy
 * constructor is how JaldaToOrder2 builds a separate copy to edit: the two lists get new list
 * objects, while arrays and nested objects stay shared. isFinished derives the end of the work
 * from the raw state string; the other members hand fields out or set them unchanged.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a special-transport order as the server answers it: state, crew, route, tracks,
 * times, the work asked for (duration, comment, attributes).
 */
@Keep
public class CreatedBundleStateResponse {

    /**
     * Boxed so a missing id stays null; JaldaToOrder2.getId turns null into 0.
     */
    @SerializedName("order_id")
    protected Long orderId;
    @SerializedName("state")
    protected String state;
    @SerializedName("vtm_key")
    protected String vtmKey;
    /**
     * Stays true when the answer omits the key, because Gson builds the object through the
     * no-argument constructor, which runs this initializer.
     */
    @SerializedName("is_taxophone_order")
    protected boolean taxophoneOrder = true;
    @SerializedName("crew_group")
    protected int crewGroup;
    @SerializedName("crew_info")
    protected CrewInfo crewInfo;
    @SerializedName("suggested_crew")
    protected CrewInfo suggestedCrew;
    @SerializedName("crew_tracks")
    protected CrewTracksResponse crewTracks;
    @SerializedName("addresses")
    protected List<AddressAfterCreating> addresses;
    /**
     * Routes are arrays of points; an absent key leaves the field null, not an empty array.
     */
    @SerializedName("route")
    protected MapGeoPosition[] route;
    @SerializedName("route_to_release_point")
    protected MapGeoPosition[] routeToReleasePoint;
    @SerializedName("route_to_source_address")
    protected MapGeoPosition[] routeToSourceAddress;
    @SerializedName("route_to_track")
    protected MapGeoPosition[] routeToTrack;
    @SerializedName("waypoints")
    protected MapGeoPosition[] waypoints;
    @SerializedName("waypoints_to_source")
    protected MapGeoPosition[] waypointsToSource;
    @SerializedName("release_point")
    protected MapGeoPosition releasePoint;
    @SerializedName("source_crew_position")
    protected MapGeoPosition sourceCrewPosition;
    @SerializedName("create_time")
    protected String createTime;
    @SerializedName("finish_time")
    protected String finishTime;
    /**
     * JaldaToOrder2.getOrderTime reads this with the pattern yyyy-MM-dd'T'HH:mm:ss; text in any
     * other form gives null there.
     */
    @SerializedName("source_time_iso8601")
    protected String sourceTimeIso;
    @SerializedName("is_prior")
    protected boolean prior;
    @SerializedName("departure_timezone")
    protected TaxophoneTimeZone departureTimezone;
    /**
     * Whole minutes; JaldaToOrder2.setDuration stores seconds / 60, so 5400 seconds become 90 and
     * 59 seconds become 0.
     */
    @SerializedName("duration_minutes")
    protected int durationMinutes;
    @SerializedName("comment")
    protected String comment;
    @SerializedName("attribute_values")
    protected List<RequirementState> requirementStates;
    @SerializedName("tracking_stopped")
    protected boolean trackingStopped;
    @SerializedName("route_required")
    protected boolean routeRequired;
    @SerializedName("route_by_addresses")
    protected boolean routeByAddresses;
    @SerializedName("is_draft")
    protected boolean draft;
    @SerializedName("version")
    protected long version;
    @SerializedName("price")
    protected double price;
    @SerializedName("passengers_count")
    protected int passengersCount;
    @SerializedName("date")
    protected String date;
    @SerializedName("time")
    protected String time;
    @SerializedName("scheduled_date")
    protected String scheduledDate;
    @SerializedName("tech_work_date")
    protected String techWorkDate;
    @SerializedName("type")
    protected String type;
    @SerializedName("abort_message")
    protected String abortMessage;
    @SerializedName("is_poll_available")
    protected boolean pollAvailable;
    @SerializedName("arrival_minutes")
    protected int arrivalMinutes;
    @SerializedName("delay_minutes")
    protected int delayMinutes;
    @SerializedName("locked")
    protected boolean locked;

    /**
     * Used by Gson and by JaldaToOrder2(long), which then sets only the order id.
     */
    public CreatedBundleStateResponse() {
    }

    /** A copy of other's server data (lists are new lists with the same items). */
    protected CreatedBundleStateResponse(CreatedBundleStateResponse other) {
        orderId = other.orderId;
        state = other.state;
        vtmKey = other.vtmKey;
        taxophoneOrder = other.taxophoneOrder;
        crewGroup = other.crewGroup;
        // Nested objects such as the crews and tracks are shared, not copied, so a change made
        // inside one shows in both orders.
        crewInfo = other.crewInfo;
        suggestedCrew = other.suggestedCrew;
        crewTracks = other.crewTracks;
        // A new list, so adding, removing or replacing addresses in the copy, as JaldaToOrder2's
        // address setters do, leaves the original's list as it was; the address objects themselves
        // are shared.
        addresses = other.addresses == null ? null : new ArrayList<>(other.addresses);
        // Arrays are shared: assigning a new route to either order stays separate, but writing
        // into an element shows in both.
        route = other.route;
        routeToReleasePoint = other.routeToReleasePoint;
        routeToSourceAddress = other.routeToSourceAddress;
        routeToTrack = other.routeToTrack;
        waypoints = other.waypoints;
        waypointsToSource = other.waypointsToSource;
        releasePoint = other.releasePoint;
        sourceCrewPosition = other.sourceCrewPosition;
        createTime = other.createTime;
        finishTime = other.finishTime;
        sourceTimeIso = other.sourceTimeIso;
        prior = other.prior;
        departureTimezone = other.departureTimezone;
        durationMinutes = other.durationMinutes;
        comment = other.comment;
        // A new list for the same reason, so committing attribute edits on a copy does not change
        // the followed order's list.
        requirementStates = other.requirementStates == null ? null : new ArrayList<>(other.requirementStates);
        trackingStopped = other.trackingStopped;
        routeRequired = other.routeRequired;
        routeByAddresses = other.routeByAddresses;
        draft = other.draft;
        version = other.version;
        price = other.price;
        passengersCount = other.passengersCount;
        date = other.date;
        time = other.time;
        scheduledDate = other.scheduledDate;
        techWorkDate = other.techWorkDate;
        type = other.type;
        abortMessage = other.abortMessage;
        pollAvailable = other.pollAvailable;
        arrivalMinutes = other.arrivalMinutes;
        delayMinutes = other.delayMinutes;
        // A field added to the class must also be copied here, or copies made through this
        // constructor lose it.
        locked = other.locked;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public boolean isFinished() {
        // Aborted counts as finished here, unlike JaldaToOrder.isOrderFinished.
        JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(state);
        return status == JaldaToOrderStatus.FINISHED || status == JaldaToOrderStatus.ABORTED;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * One of the few setters; most fields change only through Gson or a subclass.
     */
    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public boolean isTaxophoneOrder() {
        return taxophoneOrder;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public MapGeoPosition[] getRoute() {
        return route;
    }

    public MapGeoPosition[] getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public MapGeoPosition[] getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public boolean isPrior() {
        return prior;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        // Replaces the zone read from the answer; JaldaToOrder2.setTimeZone writes the same field.
        this.departureTimezone = departureTimezone;
    }
}
