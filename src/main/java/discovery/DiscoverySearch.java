/*
 * Runs a blocking place search against the 2GIS catalog and turns each returned item into a
 * SuggestedAddress. search sends its parameters through a lazily built DoubleGisApiService, checks
 * the answer, walks result.items and keeps what toAddress converts. text reads the optional string
 * fields that toAddress needs.
 */
package discovery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;

import geosearch.GeoSearchClient;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * The 2GIS catalog's search of places by text (query) and/or around a point; the parameters are
 * those of the catalog's "items" request, null ones are left out.
 */
public final class DiscoverySearch {

    /**
     * Volatile, so a thread that sees it non-null also sees it fully set; the double-checked lock
     * in service() relies on this.
     */
    private static volatile DoubleGisApiService service;

    private DiscoverySearch() {
    }

    private static DoubleGisApiService service() {
        if (service == null) {
            synchronized (DiscoverySearch.class) {
                if (service == null) {
                    // Takes the service from the doubleGisApiService field of a new
                    // GeoSearchClient. Only the first caller to pass both null checks gets here.
                    service = new GeoSearchClient().doubleGisApiService;
                }
            }
        }
        return service;
    }

    /** The places found, as addresses from 2GIS; empty when the request fails. */
    public static ArrayList search(String query, String point, int radius, String fields, String type,
                                   String searchType, String sort, String pageSize, String regionId,
                                   String locale, String key, String location, String viewpoint1,
                                   String viewpoint2) {
        ArrayList found = new ArrayList();
        try {
            // execute() runs the call synchronously, so search blocks the calling thread until the
            // answer arrives.
            Response<JsonObject> response = service().searchItems(query, point, radius, fields, type, searchType,
                    sort, pageSize, regionId, locale, key, location, viewpoint1, viewpoint2).execute();
            JsonObject body = response.body();
            // A failed status, a missing body or a body without "result" returns the empty list,
            // and nothing is logged.
            if (!response.isSuccessful() || body == null || !body.has("result")) {
                return found;
            }
            JsonArray items = body.getAsJsonObject("result").getAsJsonArray("items");
            if (items == null) {
                return found;
            }
            for (JsonElement item : items) {
                SuggestedAddress address = toAddress(item.getAsJsonObject());
                if (address != null) {
                    found.add(address);
                }
            }
        } catch (Exception e) {
            // Any exception, from the call or from converting an item, is logged and ends the
            // search. Items converted before it stay in the returned list.
            ErrorLogger.getInstance().logException(e);
        }
        return found;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Missing fields and JSON nulls both come back as null.
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /** Null for an item without a point. */
    private static SuggestedAddress toAddress(JsonObject item) {
        if (!item.has("point")) {
            return null;
        }
        JsonObject point = item.getAsJsonObject("point");
        GeoPosition position = new GeoPosition(point.get("lat").getAsDouble(), point.get("lon").getAsDouble());
        String city = null;
        if (item.has("adm_div")) {
            // Each city-type division overwrites city, so with several of them the last one wins.
            for (JsonElement division : item.getAsJsonArray("adm_div")) {
                if ("city".equals(text(division.getAsJsonObject(), "type"))) {
                    city = text(division.getAsJsonObject(), "name");
                }
            }
        }
        String street = null;
        String house = null;
        if (item.has("address") && item.getAsJsonObject("address").has("components")) {
            JsonArray components = item.getAsJsonObject("address").getAsJsonArray("components");
            // Only the first address component is read for street and house.
            if (components.size() > 0) {
                street = text(components.get(0).getAsJsonObject(), "street");
                house = text(components.get(0).getAsJsonObject(), "number");
            }
        }
        String kindName = text(item, "type");
        // The kind is chosen in this order: item type "street" gives STREET, else a house number
        // gives HOUSE, else POINT. For example, a non-street item with component number "5" is
        // HOUSE. The same item without a number is POINT and takes the item's name as placeName.
        SuggestedAddress.AddressKind kind = "street".equals(kindName) ? SuggestedAddress.AddressKind.STREET
                : house != null ? SuggestedAddress.AddressKind.HOUSE : SuggestedAddress.AddressKind.POINT;
        String placeName = kind == SuggestedAddress.AddressKind.POINT ? text(item, "name") : null;
        // A street item with no street component takes its street name from the item's own name.
        if (street == null && kind == SuggestedAddress.AddressKind.STREET) {
            street = text(item, "name");
        }
        return new SuggestedAddressZenreNix(street, house, city, placeName, position, kind,
                GeocodingFacade.GeocodingSource.DOUBLE_GIS, text(item, "id"));
    }
}
