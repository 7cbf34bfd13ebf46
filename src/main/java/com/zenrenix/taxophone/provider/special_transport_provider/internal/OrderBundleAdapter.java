package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Reads an order bundle as the server writes it. The departure time zone comes either as an
 * object ({"offset": minutes}) or as the bare offset in minutes.
 */
public class OrderBundleAdapter implements JsonDeserializer<OrderBundle> {

    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    @Override
    public OrderBundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject().deepCopy();
        JsonElement zone = object.remove("departure_timezone");
        OrderBundle bundle = gson.fromJson(object, OrderBundle.class);
        bundle.setDepartureTimezone(readTimeZone(zone));
        return bundle;
    }

    /** The zone of either form, or null when the server gave none. */
    static TaxophoneTimeZone readTimeZone(JsonElement zone) {
        if (zone == null || zone.isJsonNull()) {
            return null;
        }
        if (zone.isJsonPrimitive()) {
            return new TaxophoneTimeZone(zone.getAsInt());
        }
        JsonElement offset = zone.isJsonObject() ? zone.getAsJsonObject().get("offset") : null;
        return offset != null && !offset.isJsonNull() ? new TaxophoneTimeZone(offset.getAsInt()) : null;
    }
}
