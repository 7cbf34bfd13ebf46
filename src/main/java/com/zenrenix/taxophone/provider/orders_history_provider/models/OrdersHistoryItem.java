/*
 * Gson maps one entry of the client's order history from JSON onto these fields, and the getters
 * expose them with a few derived views. The state string is tested against "finished" and
 * "aborted", and the two family flags are combined into a normal-order check. The address list is
 * split into departure, stops and arrival. A static helper picks, from a list of attribute states,
 * the one that belongs to a given Requirement.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

/** A past (or draft) order of the client's history: route, crew, times, payment and feedback. */
@Keep
public class OrdersHistoryItem {

    /** How the order was paid. */
    public enum PaySystem {
        /**
         * Gson matches these lowercase strings; a pay_system value matching none of them leaves
         * paySystem null.
         */
        @SerializedName("cash")
        CASH,
        @SerializedName("card")
        CARD,
        @SerializedName("cashless")
        CASHLESS
    }

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("employee_id")
    private int employeeId;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("is_family_owner_order")
    private boolean familyOwnerOrder;
    @SerializedName("is_family_member_order")
    private boolean familyMemberOrder;
    @SerializedName("is_draft")
    private boolean draft;
    @SerializedName("is_jalda_to")
    private boolean jaldaTo;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;
    /**
     * Read by both getCrewGroup and getCrewTypeId.
     */
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("order_track")
    private List<MapGeoPosition> orderTrack;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("moving_source_address_time")
    private String movingSourceAddressTime;
    @SerializedName("client_inside_time")
    private String clientInsideTime;
    /**
     * Kept as the server's text; nothing here parses it.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;
    @SerializedName("work_duration")
    private int workDuration;
    @SerializedName("comment")
    private String comment;
    @SerializedName("total_sum")
    private double totalSum;
    @SerializedName("pay_system")
    private PaySystem paySystem;
    /**
     * Null when the JSON has no attribute_values; getTheSameRequirementForState looks up entries
     * of a list like this one.
     */
    @SerializedName("attribute_values")
    private List<RequirementState> requirements;
    @SerializedName("feedback")
    private Feedback feedback;
    @SerializedName("details")
    private OrderDetails historyItemDetails;

    /** The state among states that belongs to the requirement, or null. */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> states, Requirement requirement) {
        // Null input yields null rather than an exception, so callers can pass getRequirements()
        // unchecked.
        if (states == null || requirement == null) {
            return null;
        }
        // Null entries are skipped and the first entry with the requirement's id wins; later
        // duplicates are never reached.
        for (RequirementState state : states) {
            if (state != null && state.isTheSameRequirement(requirement)) {
                return state;
            }
        }
        return null;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    /**
     * Plain string comparison, so a null state gives false here and in isAborted.
     */
    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    public int getClientId() {
        return clientId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public boolean isFamilyOwnerOrder() {
        return familyOwnerOrder;
    }

    public boolean isFamilyMemberOrder() {
        return familyMemberOrder;
    }

    /**
     * True only when neither family flag is set; an order with both flags counts as not normal.
     */
    public boolean isNormalOrder() {
        return !familyOwnerOrder && !familyMemberOrder;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    /**
     * Returns the same crewGroup field as getCrewGroup.
     */
    public int getCrewTypeId() {
        return crewGroup;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    /**
     * Returns the same crewInfo as getCrewInfo.
     */
    public CrewInfo getAssignedCrew() {
        return crewInfo;
    }

    public AddressAfterCreating getDepartureAddress() {
        // The first address, or null when the list is missing or empty.
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    /** The last address of the route, when there is more than the departure. */
    public AddressAfterCreating getArrivalAddress() {
        // Needs at least two addresses so that a single address is not reported as both departure
        // and arrival. With three addresses this returns index 2.
        return addresses == null || addresses.size() < 2 ? null : addresses.get(addresses.size() - 1);
    }

    /** The addresses between the departure and the arrival. */
    public List<AddressAfterCreating> getStopsAddress() {
        List<AddressAfterCreating> stops = new ArrayList<>();
        if (addresses != null) {
            // Skips the first and last address. With four addresses it collects indices 1 and 2;
            // with fewer than three the loop never runs. An empty list, never null, comes back.
            for (int i = 1; i < addresses.size() - 1; i++) {
                stops.add(addresses.get(i));
            }
        }
        return stops;
    }

    public List<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public int getWorkDuration() {
        return workDuration;
    }

    public String getComment() {
        return comment;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public PaySystem getPaySystem() {
        return paySystem;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public OrderDetails getHistoryItemDetails() {
        return historyItemDetails;
    }
}
