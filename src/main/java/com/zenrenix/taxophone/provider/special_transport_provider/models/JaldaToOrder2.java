package com.zenrenix.taxophone.provider.special_transport_provider.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import requirements.RequirementsManager;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A created special-transport order as the app follows it: the server's state plus what the app
 * keeps beside it (the client's edits not sent yet, the route shown, the locations used).
 */
@Keep
public class JaldaToOrder2 extends CreatedBundleStateResponse {

    /** The part of the order an edit changes. */
    public enum OrderAttributeSection {
        ADDRESSES,
        ATTRIBUTES,
        COMMENT,
        CREW_TYPE,
        DATE_TIME,
        DURATION
    }

    private transient List<AddressBeforeCreating> savedAddresses;
    private transient Location requestedLocation;
    private transient Location currentLocation;
    private transient MapGeoPosition[] shownRoute;
    private transient boolean routeReset;
    private transient boolean recreateNeeded;
    private transient boolean sourcePointUpdated;
    private transient OrderDetails cachedDetails;
    private transient String localState;
    private transient OrderAttributeSection changedSection;
    private transient int selectedArrivalIndex;
    private transient OrderCancelReason cancelReason;
    private transient List<RequirementState> addedRequirementStates = new ArrayList<>();
    private transient List<RequirementState> removedRequirementStates = new ArrayList<>();

    public JaldaToOrder2(long orderId) {
        super();
        this.orderId = orderId;
    }

    public JaldaToOrder2(CreatedBundleStateResponse response) {
        super(response);
    }

    /** A copy to edit without touching the followed order (null for null). */
    public static JaldaToOrder2 copyOrder(JaldaToOrder2 order) {
        if (order == null) {
            return null;
        }
        JaldaToOrder2 copy = new JaldaToOrder2(order);
        copy.savedAddresses = order.savedAddresses == null ? null : new ArrayList<>(order.savedAddresses);
        copy.requestedLocation = order.requestedLocation;
        copy.currentLocation = order.currentLocation;
        copy.shownRoute = order.shownRoute;
        copy.routeReset = order.routeReset;
        copy.recreateNeeded = order.recreateNeeded;
        copy.sourcePointUpdated = order.sourcePointUpdated;
        copy.cachedDetails = order.cachedDetails;
        copy.localState = order.localState;
        copy.changedSection = order.changedSection;
        copy.selectedArrivalIndex = order.selectedArrivalIndex;
        copy.cancelReason = order.cancelReason;
        copy.addedRequirementStates = new ArrayList<>(order.addedRequirementStates);
        copy.removedRequirementStates = new ArrayList<>(order.removedRequirementStates);
        copy.chosenCrewId = order.chosenCrewId;
        copy.chosenDriverId = order.chosenDriverId;
        copy.chosenCarId = order.chosenCarId;
        return copy;
    }

    /** The same copy under the names the bundle state screen calls it by. */
    public static JaldaToOrder2 copyOf(JaldaToOrder2 order) {
        return copyOrder(order);
    }

    public static JaldaToOrder2 copy(JaldaToOrder2 order) {
        return copyOrder(order);
    }

    /** Whether the chosen order is another one or in another state than this one. */
    public boolean isChangedBy(JaldaToOrder order) {
        return order != null && (order.getId() != getId() || !java.util.Objects.equals(order.getState(), getState()));
    }

    /** The server's id of the order (null while it is a draft). */
    public Long getServerId() {
        return orderId;
    }

    public boolean isDraft() {
        return draft;
    }

    /** The order's version on the server; grows with every change. */
    public long getVersion() {
        return version;
    }

    public double getPrice() {
        return price;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setPassengersCount(int passengersCount) {
        this.passengersCount = passengersCount;
        changedSection = OrderAttributeSection.ATTRIBUTES;
    }

    /** How many the order carries: its passengers count. */
    public int getCount() {
        return passengersCount;
    }

    /** The kind of the order as the server names it (null when the server sent none). */
    public String getType() {
        return type;
    }

    /** Why the order was aborted, as the server wrote it. */
    public String getAbortMessage() {
        return abortMessage;
    }

    /** The text told to the client about the order's end: its abort message. */
    public String getDescription() {
        return abortMessage;
    }

    /** A poll about the order is waiting for the client. */
    public boolean isPollAvailable() {
        return pollAvailable;
    }

    /** Minutes until the crew arrives. */
    public int getArrivalMinutes() {
        return arrivalMinutes;
    }

    /** Minutes the crew is late by, added to the arrival time. */
    public int getDelayMinutes() {
        return delayMinutes;
    }

    /** Whether the order edited here is another one or differs from the followed one. */
    public boolean isChangedBy(JaldaToOrder2 order) {
        return order != null && (order.getId() != getId() || !java.util.Objects.equals(order.getState(), getState())
                || order.getChangedSection() != null);
    }

    /** The departure address as text. */
    public String getAddress() {
        AddressAfterCreating departure = getDepartureAddress();
        return departure != null ? departure.getTitle() : null;
    }

    /** The date the work is ordered for (yyyyMMdd). */
    public String getDate() {
        return date;
    }

    /** The time the work is ordered for (HHmmss). */
    public String getTime() {
        return time;
    }

    public String getOrderDate() {
        return date;
    }

    /** The ordered start as a date, or null when it cannot be read. */
    public java.util.Date getOrderTime() {
        return parse(sourceTimeIso, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public boolean isScheduled() {
        return scheduledDate != null && !scheduledDate.isEmpty();
    }

    public java.util.Date getScheduledDate() {
        return parse(scheduledDate, "yyyyMMddHHmmss");
    }

    public String getTechWorkDate() {
        return techWorkDate;
    }

    public int getWorkDuration() {
        return durationMinutes;
    }

    public com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone getTimeZone() {
        return departureTimezone;
    }

    public void setTimeZone(com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone timeZone) {
        this.departureTimezone = timeZone;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewGroup = crewTypeId;
        changedSection = OrderAttributeSection.CREW_TYPE;
    }

    /** The client may cancel until the crew has the client on board or the work is over. */
    public boolean isCancelable() {
        JaldaToOrderStatus status = getStatus();
        return status == null || status == JaldaToOrderStatus.NEW || status == JaldaToOrderStatus.CREW_IN_QUEUE
                || status == JaldaToOrderStatus.CREW_ASSIGNED || status == JaldaToOrderStatus.MOVING_TO_SOURCE
                || status == JaldaToOrderStatus.WAITING_CONFIRM || status == JaldaToOrderStatus.CREW_AT_PLACE
                || status == JaldaToOrderStatus.DRIVER_REFUSED;
    }

    public boolean canCancel() {
        return isCancelable();
    }

    /** Trims the texts the client typed. */
    public void normalize() {
        if (comment != null) {
            comment = comment.trim();
        }
    }

    private static java.util.Date parse(String text, String format) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(format, java.util.Locale.ENGLISH).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public long getId() {
        return orderId == null ? 0L : orderId;
    }

    /** The order's number as the server knows it. */
    public long getNumber() {
        return getId();
    }

    public JaldaToOrderStatus getStatus() {
        return JaldaToOrderStatus.fromValue(state);
    }

    public int getCrewTypeId() {
        return crewGroup;
    }

    public int getCrewGroupId() {
        return crewGroup;
    }

    public CrewInfo getCrew() {
        return crewInfo;
    }

    public CrewInfo getAssignedCrew() {
        return crewInfo;
    }

    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public int getCrewId() {
        if (chosenCrewId != 0) {
            return chosenCrewId;
        }
        return crewInfo != null ? crewInfo.getCrewId() : 0;
    }

    public long getCarId() {
        if (chosenCarId != 0L) {
            return chosenCarId;
        }
        return crewInfo != null ? crewInfo.getCarId() : 0L;
    }

    public int getDriverId() {
        if (chosenDriverId != 0) {
            return chosenDriverId;
        }
        return crewInfo != null ? crewInfo.getDriverId() : 0;
    }

    // The crew the client picked for the order; sent with the order's next update.
    private transient int chosenCrewId;
    private transient int chosenDriverId;
    private transient long chosenCarId;

    public void setCrewId(int crewId) {
        this.chosenCrewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.chosenDriverId = driverId;
    }

    public void setCarId(long carId) {
        this.chosenCarId = carId;
    }

    /** The crew's driver, or null while no driver is known for the order. */
    public CrewInfo getDriver() {
        return getDriverId() != 0 ? crewInfo : null;
    }

    /** Where the crew is now, or null without a crew position. */
    public MapGeoPosition getCrewPosition() {
        if (crewInfo == null || !crewInfo.withCoordinates()) {
            return null;
        }
        return new MapGeoPosition(crewInfo.getLatitude(), crewInfo.getLongitude());
    }

    public MapGeoPosition getSourceCrewPosition() {
        return sourceCrewPosition;
    }

    // --- route addresses: the departure first, then the destinations ---

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses == null ? null : new ArrayList<>(addresses);
    }

    public AddressAfterCreating getDepartureAddress() {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    public AddressAfterCreating getSourceAddress() {
        return getDepartureAddress();
    }

    public AddressAfterCreating getDeparture() {
        return getDepartureAddress();
    }

    /** The last address of the route, when there is more than the departure. */
    public AddressAfterCreating getDestinationAddress() {
        return addresses == null || addresses.size() < 2 ? null : addresses.get(addresses.size() - 1);
    }

    public AddressAfterCreating getArrivalAddress() {
        return getDestinationAddress();
    }

    public AddressAfterCreating getDestination() {
        return getDestinationAddress();
    }

    /** The departure's point, or null when it has none. */
    public MapGeoPosition getSourcePoint() {
        AddressAfterCreating departure = getDepartureAddress();
        return departure != null && departure.withCoordinates()
                ? new MapGeoPosition(departure.getLatitude(), departure.getLongitude()) : null;
    }

    /** The destination at index (0 is the first after the departure), or null. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int position = index + 1;
        if (addresses == null || index < 0 || position >= addresses.size() || addresses.get(position) == null) {
            return null;
        }
        return new AddressBeforeCreating(addresses.get(position));
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        AddressAfterCreating after = address == null ? null : new AddressAfterCreating(address, true);
        if (addresses.isEmpty()) {
            addresses.add(after);
        } else {
            addresses.set(0, after);
        }
        changedSection = OrderAttributeSection.ADDRESSES;
    }

    public void setDepAddress(AddressBeforeCreating address) {
        setDepartureAddress(address);
    }

    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        if (index < 0) {
            return;
        }
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        int position = index + 1;
        while (addresses.size() <= position) {
            addresses.add(null);
        }
        addresses.set(position, address == null ? null : new AddressAfterCreating(address, true));
        changedSection = OrderAttributeSection.ADDRESSES;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public List<AddressBeforeCreating> getSavedAddresses() {
        return savedAddresses;
    }

    public void setSavedAddresses(List<AddressBeforeCreating> savedAddresses) {
        this.savedAddresses = savedAddresses;
    }

    // --- route and tracks ---

    public MapGeoPosition[] getRouteToTrack() {
        return routeToTrack;
    }

    public MapGeoPosition[] getWaypoints() {
        return waypoints;
    }

    public MapGeoPosition[] getWaypointsToSource() {
        return waypointsToSource;
    }

    public void setRouteToReleasePoint(MapGeoPosition[] route) {
        this.routeToReleasePoint = route;
    }

    public void setRouteToSourceAddress(MapGeoPosition[] route) {
        this.routeToSourceAddress = route;
    }

    public void setReleasePoint(MapGeoPosition releasePoint) {
        this.releasePoint = releasePoint;
    }

    public MapGeoPosition[] getShownRoute() {
        return shownRoute;
    }

    public void setShownRoute(MapGeoPosition[] shownRoute) {
        this.shownRoute = shownRoute;
    }

    public void setRouteReset(boolean routeReset) {
        this.routeReset = routeReset;
    }

    public void setRecreateNeeded(boolean recreateNeeded) {
        this.recreateNeeded = recreateNeeded;
    }

    public void setSourcePointUpdated(boolean sourcePointUpdated) {
        this.sourcePointUpdated = sourcePointUpdated;
    }

    public boolean isTrackingStopped() {
        return trackingStopped;
    }

    public boolean isRouteRequired() {
        return routeRequired;
    }

    public boolean isRouteByAddresses() {
        return routeByAddresses;
    }

    public Location getRequestedLocation() {
        return requestedLocation;
    }

    public void setRequestedLocation(Location requestedLocation) {
        this.requestedLocation = requestedLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    // --- the work asked for and its edits ---

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public String getComment() {
        return comment != null ? comment : "";
    }

    public void setComment(String comment) {
        this.comment = comment;
        changedSection = OrderAttributeSection.COMMENT;
    }

    public List<RequirementState> getRequirementStates() {
        return requirementStates;
    }

    /**
     * The requirements the order's states refer to, taken from the loaded requirement list.
     */
    public List<Requirement> getRequirements() {
        List<Requirement> result = new ArrayList<>();
        ListRequirements known = RequirementsManager.getInstance().getListRequirements();

        if (requirementStates == null || known == null || known.getRequirements() == null)
            return result;

        for (RequirementState state : requirementStates) {
            for (Requirement requirement : known.getRequirements()) {
                if (state != null && requirement != null && state.isTheSameRequirement(requirement)) {
                    result.add(requirement);
                    break;
                }
            }
        }

        return result;
    }

    public List<RequirementState> getAddedRequirementStates() {
        return addedRequirementStates;
    }

    public List<RequirementState> getRemovedRequirementStates() {
        return removedRequirementStates;
    }

    public OrderAttributeSection getChangedSection() {
        return changedSection;
    }

    public OrderAttributeSection getSection() {
        return changedSection;
    }

    public void setSection(OrderAttributeSection section) {
        this.changedSection = section;
    }

    public void setEditSection(OrderAttributeSection section) {
        this.changedSection = section;
    }

    public OrderCancelReason getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(OrderCancelReason cancelReason) {
        this.cancelReason = cancelReason;
    }

    public OrderDetails getCachedDetails() {
        return cachedDetails;
    }

    public void setCachedDetails(OrderDetails cachedDetails) {
        this.cachedDetails = cachedDetails;
    }

    /** The state the app shows while the server's answer to an action is awaited. */
    public String getLocalState() {
        return localState;
    }

    public void setLocalState(String localState) {
        this.localState = localState;
    }

    // What the bundle state screen edits on the order.
    public enum DurationType { DURATION }

    public enum TimeType { DATE_TIME }

    private transient DurationType durationType;
    private transient TimeType timeType;

    public void setCrew(CrewInfo crew) {
        this.crewInfo = crew;
    }

    /** The work duration in seconds; the order keeps whole minutes. */
    public void setDuration(int seconds) {
        this.durationMinutes = seconds / 60;
        changedSection = OrderAttributeSection.DURATION;
    }

    public void setDurationType(DurationType durationType) {
        this.durationType = durationType;
    }

    public void setTime(String time) {
        this.time = time;
        changedSection = OrderAttributeSection.DATE_TIME;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    /** Takes the requirement states added and removed in the edit into the order's own, ending the edit. */
    public void commit() {
        if (requirementStates == null) {
            requirementStates = new ArrayList<>();
        }
        requirementStates.removeAll(removedRequirementStates);
        for (RequirementState state : addedRequirementStates) {
            if (!requirementStates.contains(state)) {
                requirementStates.add(state);
            }
        }
        addedRequirementStates.clear();
        removedRequirementStates.clear();
        changedSection = null;
    }

    /** The server no longer lets the client change the order's attributes. */
    public boolean isLocked() {
        return locked;
    }

    public com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType getCrewType() {
        return app.settings.CrewTypeRepository.getInstance().getCrewTypeById(getCrewTypeId());
    }

    /** An attribute value set in the edit; sent with the order's next update. */
    public void addRequirementState(RequirementState state) {
        removedRequirementStates.remove(state);
        if (!addedRequirementStates.contains(state)) {
            addedRequirementStates.add(state);
        }
        changedSection = OrderAttributeSection.ATTRIBUTES;
    }

    /** An attribute value taken off in the edit. */
    public void removeRequirementState(RequirementState state) {
        addedRequirementStates.remove(state);
        if (!removedRequirementStates.contains(state)) {
            removedRequirementStates.add(state);
        }
        changedSection = OrderAttributeSection.ATTRIBUTES;
    }

    /** Drops the held value of the same attribute, so the given one replaces it. */
    public void markChanged(RequirementState state) {
        if (state == null || requirementStates == null) {
            return;
        }
        for (RequirementState held : new ArrayList<>(requirementStates)) {
            if (held != null && held != state && held.getId() == state.getId()) {
                removeRequirementState(held);
            }
        }
    }

    /** The work is over: finished or aborted. */
    public boolean isCompleted() {
        JaldaToOrderStatus status = getStatus();
        return status == JaldaToOrderStatus.FINISHED || status == JaldaToOrderStatus.ABORTED;
    }
}
