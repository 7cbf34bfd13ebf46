/*
 * Holds an order as the server reports it, filled by Gson from the JSON keys named on each field.
 * The state string drives the isState checks, isOrderEnds and the chat states list, and each of
 * those checks compares by equals, so a null state answers false. Route addresses, map tracks,
 * crew, auction, payment and finishing data are exposed as read. Only the state, the assigned crew
 * and the track have setters, so a caller can overwrite them without a fresh server answer.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An order the server holds, as its state request answers: the state, the route and the tracks
 * for the map, the crew, the payment and the finishing details.
 */
@Keep
public class CreatedOrder extends Order {

    /**
     * These are values of the server's state field, and a state outside this set fails every
     * isState check below.
     */
    public static final String STATE_NEW = "new";
    public static final String STATE_CREW_ASSIGNED = "crew_assigned";
    public static final String STATE_MOVING_TO_SOURCE = "moving_to_source_address";
    public static final String STATE_CREW_AT_PLACE = "crew_at_place";
    public static final String STATE_CLIENT_INSIDE = "client_inside";
    public static final String STATE_CALC_COMPLETED = "calc_completed";
    public static final String STATE_PAY_TYPE_DEFINED = "pay_type_defined";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_ABORTED = "aborted";

    /**
     * Built once and wrapped as unmodifiable, so the shared list handed out by
     * userCanUseChatStates cannot be changed; adding to it throws UnsupportedOperationException.
     * New, calc_completed and the later states are left out.
     */
    private static final List<String> CHAT_STATES = Collections.unmodifiableList(Arrays.asList(
            STATE_CREW_ASSIGNED, STATE_MOVING_TO_SOURCE, STATE_CREW_AT_PLACE, STATE_CLIENT_INSIDE));

    @SerializedName("state")
    private String state;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("customer")
    private String customer;
    @SerializedName("employee_name")
    private String employeeName;
    /**
     * CreatedOrder keeps the implicit no-argument constructor, so this initializer runs before
     * Gson fills the fields. An answer without is_order_owner therefore leaves the order marked as
     * the client's own.
     */
    @SerializedName("is_order_owner")
    private boolean orderOwner = true;
    @SerializedName("is_family_owner_order")
    private boolean familyOwnerOrder;
    @SerializedName("is_family_member_order")
    private boolean familyMemberOrder;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    /**
     * Null until the server reports a crew. isCrewAssigned looks only at this field, not at the
     * state.
     */
    @SerializedName("crew_info")
    private CrewInfo assignedCrew;
    @SerializedName("suggested_crew")
    private CrewInfo suggestedCrew;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
    /**
     * Missing keys leave both fields at 0.0, which getSpecifiedLocation reads as no point.
     */
    @SerializedName("specified_lat")
    private double specifiedLatitude;
    @SerializedName("specified_lon")
    private double specifiedLongitude;
    /**
     * Each route array is null when the answer omits it, so callers check before iterating.
     */
    @SerializedName("route_to_source_address")
    private MapGeoPosition[] routeToSourceAddress;
    @SerializedName("route_to_release_point")
    private MapGeoPosition[] routeToReleasePoint;
    @SerializedName("route_to_dest_address")
    private MapGeoPosition[] routeToDestAddress;
    @SerializedName("route_to_combined_combo_track")
    private MapGeoPosition[] routeToCombinedComboTrack;
    @SerializedName("track")
    private MapGeoPosition[] track;
    @SerializedName("combined_order_source_addresses_points")
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;
    @SerializedName("combined_order_dest_addresses_points")
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;
    @SerializedName("can_be_combined")
    private boolean canBeCombined;
    @SerializedName("addresses_changed")
    private boolean addressesChanged;
    @SerializedName("release_point_changed")
    private boolean releasePointChanged;
    @SerializedName("is_auction")
    private boolean auction;
    @SerializedName("in_auction_mode")
    private boolean inAuctionMode;
    @SerializedName("auction_default_cost")
    private double auctionDefaultCost;
    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;
    @SerializedName("card_pay_used")
    private boolean cardPayUsed;
    @SerializedName("google_pay_used")
    private boolean googlePayUsed;
    @SerializedName("total_sum")
    private double totalSum;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("abort_reason")
    private String abortReason;
    @SerializedName("attribute_values")
    private List<RequirementState> requirements;
    @SerializedName("feedback")
    private Feedback feedback;
    @SerializedName("finish_order_answers")
    private List<FinishOrderAnswer> finishOrderAnswers;
    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("sp_orders_count")
    private int spOrdersCount;

    @Override
    public Type getType() {
        return Type.CREATED;
    }

    /** The states in which the client may chat with the driver. */
    public static List<String> userCanUseChatStates() {
        return CHAT_STATES;
    }

    @Override
    public String getState() {
        return state;
    }

    /**
     * Writes the same field that getState reads, letting a caller move the order to a new state
     * without a fresh answer.
     */
    public void setStage(String state) {
        this.state = state;
    }

    public boolean isStateCancelled() {
        // The constant comes first, so a null state gives false rather than throwing.
        return STATE_ABORTED.equals(state);
    }

    public boolean isStateFinished() {
        return STATE_FINISHED.equals(state);
    }

    public boolean isStateCalcCompleted() {
        return STATE_CALC_COMPLETED.equals(state);
    }

    public boolean isStatePayTypeDefined() {
        return STATE_PAY_TYPE_DEFINED.equals(state);
    }

    /** True once the order is finished or cancelled. */
    public boolean isOrderEnds() {
        // Calc_completed and pay_type_defined still count as running; only finished or aborted end
        // the order.
        return isStateFinished() || isStateCancelled();
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCustomer() {
        return customer;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public boolean isOrderOwner() {
        return orderOwner;
    }

    public boolean isFamilyOwnerOrder() {
        return familyOwnerOrder;
    }

    public boolean isFamilyMemberOrder() {
        return familyMemberOrder;
    }

    /** An order of the client's own, outside any family account. */
    public boolean isNormalOrder() {
        // True only when both family flags are false; either one set makes the order a family one.
        return !familyOwnerOrder && !familyMemberOrder;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public CrewInfo getAssignedCrew() {
        return assignedCrew;
    }

    public void setAssignedCrew(CrewInfo assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    public boolean isCrewAssigned() {
        return assignedCrew != null;
    }

    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /** The route's addresses that carry something (a point or a text). */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        // Always returns a fresh list, empty when addresses is null, so callers can change the
        // list without touching the order's route.
        List<AddressAfterCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                // Null entries are dropped here rather than passed to isEmptyAddress.
                if (address != null && !address.isEmptyAddress()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    public AddressAfterCreating getDepartureAddress() {
        // Returns the first entry even if it is null or empty, and null only when the list is
        // missing or empty.
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    /** The last address of the route, when there is more than the departure. */
    public AddressAfterCreating getDestinationAddress() {
        // With one address, the departure is not also returned as the destination. With three
        // addresses the result is the entry at index 2, and the stop in between is skipped.
        return addresses == null || addresses.size() < 2 ? null : addresses.get(addresses.size() - 1);
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    /** The point the client specified for the pick-up, or null when none was. */
    public Location getSpecifiedLocation() {
        // Both coordinates exactly zero are taken as unset, because a server answer without the
        // keys leaves the fields at 0.0. A point with only one coordinate at zero, such as
        // latitude 0.0 with longitude 30.5, still yields a Location.
        if (specifiedLatitude == 0.0 && specifiedLongitude == 0.0) {
            return null;
        }
        // The provider name order only labels the Location object; its other fields keep their
        // defaults.
        Location location = new Location("order");
        location.setLatitude(specifiedLatitude);
        location.setLongitude(specifiedLongitude);
        return location;
    }

    public MapGeoPosition[] getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    /**
     * The route to the release point; withSource puts the source route in front when the release
     * route is missing.
     */
    public MapGeoPosition[] getRouteToReleasePoint(boolean withSource) {
        // When withSource is true and the release route is null or has no points, the
        // source-address route is returned in its place, not joined in front. With withSource
        // false, a missing release route comes back as null or empty, as stored. For example, a
        // release route of zero points and a source route of five points gives the five-point
        // source route.
        if (withSource && (routeToReleasePoint == null || routeToReleasePoint.length == 0)) {
            return routeToSourceAddress;
        }
        return routeToReleasePoint;
    }

    public MapGeoPosition[] getRouteToDestAddress() {
        return routeToDestAddress;
    }

    public MapGeoPosition[] getRouteToCombinedComboTrack() {
        return routeToCombinedComboTrack;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        // Stores the caller's array reference as given, without copying it.
        this.track = track;
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isAddressesChanged() {
        return addressesChanged;
    }

    public boolean isReleasePointChanged() {
        return releasePointChanged;
    }

    public boolean isAuction() {
        return auction;
    }

    public boolean isInAuctionMode() {
        return inAuctionMode;
    }

    public double getAuctionDefaultCost() {
        return auctionDefaultCost;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public boolean isCardPayUsed() {
        return cardPayUsed;
    }

    public boolean isGooglePayUsed() {
        return googlePayUsed;
    }

    public double getTotalSum() {
        // Kept as the double the server sends, with no rounding done here.
        return totalSum;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public int getSpOrdersCount() {
        return spOrdersCount;
    }
}
