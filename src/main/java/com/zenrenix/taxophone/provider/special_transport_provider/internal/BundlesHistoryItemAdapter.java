/*
 * Gson deserializer that builds a BundlesHistoryItem field by field from a JSON object, reading
 * each key only when it is present and not JSON null. Absent number and nested keys leave their
 * setters uncalled, while absent string keys are set as null. Nested values go back through the
 * Gson context: the bundle type as a WorkType, and the address and attribute arrays as typed
 * lists. The timezone is read by OrderBundleAdapter.readTimeZone.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads a bundle of the special-transport history as the server writes it (snake_case keys) into
 * a BundlesHistoryItem.
 */
public class BundlesHistoryItemAdapter implements JsonDeserializer<BundlesHistoryItem> {

    /**
     * Captured generic types, so the context builds List<AddressAfterCreating> and
     * List<Requirement> rather than raw lists.
     */
    private static final Type ADDRESSES = new TypeToken<List<AddressAfterCreating>>() {
    }.getType();
    private static final Type REQUIREMENTS = new TypeToken<List<Requirement>>() {
    }.getType();

    @Override
    public BundlesHistoryItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Anything but an object, JSON null included, yields null instead of an exception.
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        BundlesHistoryItem item = new BundlesHistoryItem();
        if (has(object, "id")) {
            item.setId(object.get("id").getAsLong());
        }
        // Both times are kept as raw ISO 8601 strings; no parsing happens here.
        item.setStartTimeIso8601Str(text(object, "start_time_iso8601"));
        item.setFinishTimeIso8601Str(text(object, "finish_time_iso8601"));
        if (has(object, "duration")) {
            item.setDuration(object.get("duration").getAsInt());
        }
        item.setComment(text(object, "comment"));
        if (has(object, "order_bundle_type")) {
            item.setOrderBundleType(context.deserialize(object.get("order_bundle_type"), WorkType.class));
        }
        // Called even when the key is missing, in which case readTimeZone receives null.
        item.setDepartureTimezone(OrderBundleAdapter.readTimeZone(object.get("departure_timezone")));
        if (has(object, "addresses")) {
            item.setAddresses(context.deserialize(object.get("addresses"), ADDRESSES));
        }
        if (has(object, "attributes")) {
            // The server's attributes array becomes the item's requirements.
            item.setRequirements(context.deserialize(object.get("attributes"), REQUIREMENTS));
        }
        return item;
    }

    /**
     * Treats JSON null like a missing key, so getAsLong and getAsInt are never called on JsonNull.
     */
    private static boolean has(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static String text(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : null;
    }
}
