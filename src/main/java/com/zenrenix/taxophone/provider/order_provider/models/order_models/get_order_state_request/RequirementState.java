/*
 * Holds one order attribute's value in the three slots the server's JSON uses (boolean, number,
 * string), filled either by Gson or from a Requirement's current value. The Requirement
 * constructor sets at most one slot and leaves the others null. isValueChanged compares two states
 * slot by slot, so callers can tell when an attribute's value differs from the one stored.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.Objects;

/** The value an order holds for one attribute, as the server sends and takes it. */
@Keep
public class RequirementState {

    /**
     * Matched against Requirement.getRequirementId() in isTheSameRequirement.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("bool_value")
    private Boolean booleanValue;
    @SerializedName("num_value")
    private Double numberValue;
    @SerializedName("str_value")
    private String stringValue;

    /**
     * Leaves id at 0 and every value null; Gson can fill the fields from JSON through it.
     */
    public RequirementState() {
    }

    /** The state of the requirement's current value. */
    public RequirementState(Requirement requirement) {
        id = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        // A missing value or value type leaves all three slots null, so the state carries only the
        // id.
        if (value != null && value.getValueType() != null) {
            switch (value.getValueType()) {
                case BOOL:
                    booleanValue = value.getBooleanValue();
                    break;
                case STR:
                    stringValue = value.getStringValue();
                    break;
                // An enum value is sent as a number: whatever getValueByName returns, cast to
                // double, so 3 becomes 3.0.
                case ENUM:
                    numberValue = (double) value.getValueByName();
                    break;
                // Every other value type goes into the number slot through its decimal value.
                default:
                    numberValue = value.getDecimalValue();
                    break;
            }
        }
    }

    public int getId() {
        return id;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Matches by id only and gives false for a null requirement.
     */
    public boolean isTheSameRequirement(Requirement requirement) {
        return requirement != null && requirement.getRequirementId() == id;
    }

    /** True when other holds a different value (or is another attribute). */
    public boolean isValueChanged(RequirementState other) {
        // Objects.equals counts two nulls as equal, so slots unset on both sides are no change.
        // For example, both states with numberValue 2.0 and the other slots null give false. A
        // null other gives true.
        return other == null || other.id != id
                || !Objects.equals(booleanValue, other.booleanValue)
                || !Objects.equals(numberValue, other.numberValue)
                || !Objects.equals(stringValue, other.stringValue);
    }
}
