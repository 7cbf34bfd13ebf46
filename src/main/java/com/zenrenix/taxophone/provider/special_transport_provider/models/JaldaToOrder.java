/*
 * Gson fills one order of a bundle, and every status question converts the raw state through
 * JaldaToOrderStatus.fromValue on each call. The two copyOf overloads hand the screens a
 * JaldaToOrder2: a full copy of one already followed, or a new one that carries only this order's
 * id. Attribute edits work in place on the requirement-state list and set the transient changed
 * flag, which, like section, Gson neither reads nor writes.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.settings.CrewTypeRepository;

/**
 * One order of a special-transport bundle (one machine): its state, crew, track and the attribute
 * values it was ordered with, which the client may edit.
 */
@Keep
public class JaldaToOrder {

    /** The part of the order an edit changes. */
    public enum OrderAttributeSection {
        /**
         * The only constant; JaldaToOrder2 has its own, wider enum with the same name.
         */
        ATTRIBUTES
    }

    @SerializedName("id")
    private long id;
    @SerializedName("state")
    private String state;
    @SerializedName("crew_group")
    private int crewTypeId;
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    @SerializedName("track")
    private MapGeoPosition[] track;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("attribute_values")
    private List<RequirementState> requirementStates;
    @SerializedName("type")
    private String type;
    @SerializedName("locked")
    private boolean locked;
    private transient OrderAttributeSection section;
    private transient boolean changed;

    /** A copy of a followed order to show or edit (null for null). */
    public static JaldaToOrder2 copyOf(JaldaToOrder2 order) {
        // Delegates to JaldaToOrder2.copyOrder, so the edit state kept beside the server data is
        // copied too.
        return JaldaToOrder2.copyOrder(order);
    }

    /** The followed order for a chosen one: the same id, its details loaded by the screen. */
    public static JaldaToOrder2 copyOf(JaldaToOrder order) {
        return order == null ? null : new JaldaToOrder2(order.getId());
    }

    /** The text shown for a state. */
    public static String getStatusString(String state) {
        JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(state);
        // When fromValue gives no status the text is empty.
        if (status == null) {
            return "";
        }
        int res;
        switch (status) {
            case NEW:
                res = R.string.sp_transport_state_new_no_prior;
                break;
            case WAITING_CONFIRM:
                res = R.string.sp_transport_state_waiting_confirm;
                break;
            case CREW_AT_PLACE:
                res = R.string.sp_transport_state_crew_at_place;
                break;
            case CLIENT_INSIDE:
                res = R.string.sp_transport_state_client_inside;
                break;
            // These four states share one text, so a refused driver still reads as an assigned
            // crew.
            case CREW_ASSIGNED:
            case CREW_IN_QUEUE:
            case MOVING_TO_SOURCE:
            case DRIVER_REFUSED:
                res = R.string.sp_transport_state_crew_assigned;
                break;
            // Both billing states read as finished.
            case CALC_COMPLETED:
            case PAY_TYPE_DEFINED:
            case FINISHED:
                res = R.string.special_transport_work_status_client_finished;
                break;
            case ABORTED:
                res = R.string.special_transport_work_status_client_aborted;
                break;
            // Any status not listed above also shows as empty text.
            default:
                return "";
        }
        // Read from the application's resources, so the text follows the device language and the
        // application instance must already exist.
        return TaxophoneApplication.instance().getString(res);
    }

    /** The kind of the order; null for an order the server sent without one. */
    public String getType() {
        return type;
    }

    /** The client may cancel until the work has started. */
    public boolean isCancelable() {
        JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(state);
        // No status (null from fromValue) counts as cancelable; CLIENT_INSIDE, the billing states,
        // FINISHED and ABORTED do not.
        return status == null || status == JaldaToOrderStatus.NEW || status == JaldaToOrderStatus.CREW_IN_QUEUE
                || status == JaldaToOrderStatus.CREW_ASSIGNED || status == JaldaToOrderStatus.MOVING_TO_SOURCE
                || status == JaldaToOrderStatus.WAITING_CONFIRM || status == JaldaToOrderStatus.CREW_AT_PLACE
                || status == JaldaToOrderStatus.DRIVER_REFUSED;
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isOrderCanceled() {
        return JaldaToOrderStatus.fromValue(state) == JaldaToOrderStatus.ABORTED;
    }

    public boolean isOrderFinished() {
        // Only FINISHED; isOrderCompleted also accepts the billing states.
        return JaldaToOrderStatus.fromValue(state) == JaldaToOrderStatus.FINISHED;
    }

    /** Finished, or with the work done and paid for. */
    public boolean isOrderCompleted() {
        JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(state);
        // ABORTED is not completed here; isOrderCanceled covers it.
        return status == JaldaToOrderStatus.FINISHED || status == JaldaToOrderStatus.CALC_COMPLETED
                || status == JaldaToOrderStatus.PAY_TYPE_DEFINED;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public CrewType getCrewType() {
        // Looked up in the repository on each call by the crew_group id.
        return CrewTypeRepository.getInstance().getCrewTypeById(crewTypeId);
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public AddressAfterCreating getDepartureAddress() {
        // The route's first address is the departure; a null or empty list gives null.
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    public boolean isLocked() {
        return locked;
    }

    public List<RequirementState> getRequirementStates() {
        // Created on first use so the edit methods never meet null; callers get the order's own
        // list, so their changes edit the order.
        if (requirementStates == null) {
            requirementStates = new ArrayList<>();
        }
        return requirementStates;
    }

    public void addRequirementState(RequirementState state) {
        getRequirementStates().add(state);
        // Adding keeps duplicates, and changed is set even when a removal finds nothing.
        changed = true;
    }

    public void removeRequirementState(RequirementState state) {
        getRequirementStates().remove(state);
        changed = true;
    }

    /** Drops the held state of the same attribute, so the given one replaces it. */
    public void markChanged(RequirementState state) {
        List<RequirementState> states = getRequirementStates();
        // Walks backwards so removing by index does not skip the next item; held != state compares
        // identity, so the given object stays even if it is already in the list. Example: [A id 5,
        // B id 7, C id 5] with markChanged(C) removes A only, leaving [B, C].
        for (int i = states.size() - 1; i >= 0; i--) {
            RequirementState held = states.get(i);
            if (held != null && state != null && held != state && held.getId() == state.getId()) {
                states.remove(i);
            }
        }
        // Set even when nothing was removed, including for a null state.
        changed = true;
    }

    public void setSection(OrderAttributeSection section) {
        this.section = section;
    }
}
