package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

/**
 * Builds the "attribute_values" of order requests from requirements: one item {"id"} with
 * "bool_value", "num_value" or "str_value" by the requirement's value type.
 */
public final class OrderManager {

    private OrderManager() {
    }

    /** The driver could not be connected with the client. */
    public static class ConnectToDriverException extends RuntimeException {
        public ConnectToDriverException() {
            super("could not connect to the driver");
        }
    }

    /**
     * The requirements' values, leaving out the blocked ones (by id). The two flags leave out the
     * values the client did not set for the car colour and kerbside wishes: requirements without a
     * current value.
     */
    public static JsonArray buildAttributeValues(List requirements, List blockedRequirements, boolean ignoreCarColor,
                                                 boolean ignoreCurbsidePreferences) {
        if (requirements == null) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (Object item : requirements) {
            if (!(item instanceof Requirement)) {
                continue;
            }
            Requirement requirement = (Requirement) item;
            if (isBlocked(requirement, blockedRequirements)) {
                continue;
            }
            Requirement.Value value = requirement.getValue();
            if (value == null || value.getValueType() == null) {
                continue;
            }
            if ((ignoreCarColor || ignoreCurbsidePreferences) && value.isEmpty()) {
                continue;
            }
            JsonObject attribute = new JsonObject();
            attribute.addProperty("id", requirement.getRequirementId());
            switch (value.getValueType()) {
                case BOOL:
                    attribute.addProperty("bool_value", value.getBooleanValue());
                    break;
                case NUM:
                case NUM_LIST:
                case ENUM:
                    if (value.isDecimalValue()) {
                        attribute.addProperty("num_value", value.getDecimalValue());
                    } else {
                        attribute.addProperty("num_value", value.getNumberValue());
                    }
                    break;
                case STR:
                    attribute.addProperty("str_value", value.getStringValue());
                    break;
                default:
                    continue;
            }
            array.add(attribute);
        }
        return array.size() == 0 ? null : array;
    }

    private static boolean isBlocked(Requirement requirement, List blocked) {
        if (blocked == null) {
            return false;
        }
        for (Object item : blocked) {
            if (item instanceof Requirement && ((Requirement) item).getRequirementId() == requirement.getRequirementId()) {
                return true;
            }
        }
        return false;
    }

    /** The values of the requirements the order's states do not already hold. */
    public static JsonArray buildRequirementsJson(List requirements, List requirementStates, boolean ignoreCarColor,
                                                  boolean ignoreCurbsidePreferences) {
        return buildAttributeValues(requirements, null, ignoreCarColor, ignoreCurbsidePreferences);
    }

    /** Adds the attribute values under key; a null request stays null. */
    public static JsonObject appendAttributes(JsonObject request, List requirements, String key, List blockedRequirements,
                                              boolean ignoreCarColor, boolean ignoreCurbsidePreferences) {
        if (request == null) {
            return null;
        }
        JsonArray values = buildAttributeValues(requirements, blockedRequirements, ignoreCarColor, ignoreCurbsidePreferences);
        if (values != null) {
            request.add(key, values);
        }
        return request;
    }
}
