/*
 * Answers text searches by picking, per public method, one geocoding provider and a way to build
 * its query, then returning that provider's suggestions as a raw ArrayList. The "houses" methods
 * either join the chosen street with the typed house through houseQuery or pass street and house
 * apart to the TM search. Four private helpers (tm, yandex, geoservice, doubleGis) do the calls,
 * and each turns a null, failed or unreadable answer into an empty list, so callers can use
 * isEmpty and addAll without null checks. The combined methods append one provider's list to
 * another's, or fall back to Yandex on an empty TM answer. The only instance state is the Gson
 * used by geoservice; settings and map centre are read afresh on each call.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;
import java.util.List;

import app.geo.FeatureFlags;
import discovery.DiscoverySearch;
import geocoding.GeocoderApi;
import geocoding.search.AddressSearch;
import locale.LocaleProvider;
import logging.ErrorLogger;
import retrofit2.Response;
import yandex.YandexGeocodingClient;

/**
 * Text searches: addresses for a typed query, or the houses of an already chosen street. The
 * answers come from the taxi service's own server (TM), the Yandex geocoder, the TM geoservice or
 * 2GIS; the "houses" methods search within lastrequestData's street, the typed text being the house.
 */
class RemoteSearch {

    /**
     * Used only by geoservice to map each address object of the answer to a SuggestedAddress,
     * which is why geoservice is not static.
     */
    private final Gson gson = new Gson();

    // houses of a chosen street

    ArrayList searchHouses(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // With city "Kazan", street "Baumana" and typed "12" the geoservice gets "Kazan, Baumana
        // 12"; housesOnly true switches off three of its search flags.
        return geoservice(houseQuery(query, lastrequestData, lastRequestedCity), true);
    }

    /** Only the client's own addresses (favourites, pre-orders, its addresses), no global search. */
    ArrayList searchHousesOffline(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // The street and typed house go to the search as separate arguments with query null, and
        // split is false because nothing needs splitting; the city is passed both as search city
        // and as predefined city.
        return tm(null, street(lastrequestData), lastRequestedCity, query, false, false, lastRequestedCity);
    }

    ArrayList searchHousesWithDoubleGis(String query, AddressForOnlyHousesSearch lastrequestData, double radius, String lastRequestedCity) {
        // doubleGis truncates the radius to whole meters before sending it.
        return doubleGis(houseQuery(query, lastrequestData, lastRequestedCity), radius);
    }

    ArrayList searchHousesRemote(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // Same call as searchHousesOffline except that global is true, which turns on both global
        // flags in tm.
        return tm(null, street(lastrequestData), lastRequestedCity, query, true, false, lastRequestedCity);
    }

    /** The street and house are sent as one string for the server to split. */
    ArrayList searchHousesByStreet(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // houseQuery gets a null city here, so the string is only "street house"; the city travels
        // separately as search and predefined city.
        return tm(houseQuery(query, lastrequestData, null), null, lastRequestedCity, null, true, true, lastRequestedCity);
    }

    /** Buildings and objects (points of interest) of the street as well. */
    ArrayList searchHousesByObject(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        ArrayList found = AddressSearch.search(null, street(lastrequestData), lastRequestedCity, query,
                true, true, true, true, true, false, lastRequestedCity);
        // A null answer becomes an empty list, the same guard tm applies.
        return found != null ? found : new ArrayList();
    }

    ArrayList searchHousesByCity(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // Yandex receives the whole "city, street house" phrase as one free-text query.
        return yandex(houseQuery(query, lastrequestData, lastRequestedCity));
    }

    /** The region configured for 2GIS narrows the Yandex query when the city is not known. */
    ArrayList searchHousesByRegion(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // The region fallback is used only for the Yandex phrase; the TM call below still gets
        // lastRequestedCity as given, possibly null.
        String city = lastRequestedCity != null ? lastRequestedCity : GeocodingSettings.getTwogisRegionName();
        ArrayList found = tm(null, street(lastrequestData), lastRequestedCity, query, true, false, lastRequestedCity);
        // Yandex's houses are appended after TM's in the list tm returned, with no removal of
        // duplicates.
        found.addAll(yandex(houseQuery(query, lastrequestData, city)));
        return found;
    }

    /** TM first; Yandex only when TM finds nothing. */
    ArrayList searchHousesFallback(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        ArrayList found = searchHousesRemote(query, lastrequestData, lastRequestedCity);
        // tm maps a failed TM call to an empty list as well, so a failure also leads to the Yandex
        // search.
        return found.isEmpty() ? searchHousesByCity(query, lastrequestData, lastRequestedCity) : found;
    }

    // addresses for a typed query

    ArrayList searchAddressesNearby(String query, AddressForOnlyHousesSearch lastRequestData) {
        // lastRequestData is not used; the query goes as typed with housesOnly false, so the
        // geoservice's wider search flags are on.
        return geoservice(query, false);
    }

    /** Yandex, with the city put in front of the query when known. */
    ArrayList searchByPhrase(String query, String lastRequestedCity) {
        // City "Kazan" and query "Lenina 5" give "Kazan, Lenina 5"; a null or empty city sends the
        // query alone.
        return yandex(lastRequestedCity != null && !lastRequestedCity.isEmpty() ? lastRequestedCity + ", " + query : query);
    }

    ArrayList searchAddressesByQuery(String query, AddressForOnlyHousesSearch lastrequestData) {
        // Unlike searchByPhrase no city is put in front, so Yandex searches the query as typed.
        return yandex(query);
    }

    /** TM; with addPhraseResults set, Yandex's answers are added after TM's. */
    ArrayList searchAddressesWithFlag(String query, AddressForOnlyHousesSearch lastrequestData, boolean addPhraseResults, String lastRequestedCity) {
        ArrayList found = searchAddressesRemote(query, lastrequestData, lastRequestedCity);
        if (addPhraseResults) {
            found.addAll(searchByPhrase(query, lastRequestedCity));
        }
        return found;
    }

    /** TM, keeping only the addresses of the requested city when the config asks for it. */
    ArrayList searchAddressesFiltered(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        ArrayList found = searchAddressesRemote(query, lastrequestData, lastRequestedCity);
        // The filter is skipped when the setting is off or no city is known, returning TM's list
        // unchanged.
        if (!GeocodingSettings.isFilterAddressesBySelectedCity() || lastRequestedCity == null || lastRequestedCity.isEmpty()) {
            return found;
        }
        ArrayList inCity = new ArrayList();
        for (Object item : found) {
            // Items that are not SuggestedAddress get a null city and so pass the filter.
            String city = item instanceof SuggestedAddress ? ((SuggestedAddress) item).getCity() : null;
            // Addresses without a city are kept; the compare ignores case, so "kazan" matches a
            // requested "Kazan".
            if (city == null || city.isEmpty() || city.equalsIgnoreCase(lastRequestedCity)) {
                inCity.add(item);
            }
        }
        return inCity;
    }

    ArrayList searchAddressesOffline(String query, AddressForOnlyHousesSearch lastRequestData) {
        // global false limits TM to the client's own addresses, while split true lets the server
        // split the query; no city is given.
        return tm(query, null, null, null, false, true, null);
    }

    ArrayList searchAddressesSimple(String query, AddressForOnlyHousesSearch lastrequestData) {
        // The same TM call as searchAddressesOffline, but with global search on.
        return tm(query, null, null, null, true, true, null);
    }

    ArrayList searchAddressesWithDoubleGis(String query, AddressForOnlyHousesSearch lastrequestData, double radius) {
        return doubleGis(query, radius);
    }

    /** TM within the city set in the app's settings. */
    ArrayList searchAddressesByCity(String query, AddressForOnlyHousesSearch lastrequestData) {
        // The city comes from the app's settings, not from the last request, and serves as search
        // and predefined city.
        String city = FeatureFlags.getInstance().getCityName();
        return tm(query, null, city, null, true, true, city);
    }

    ArrayList searchAddressesRemote(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // The last requested city is passed only as predefined city, not as a search restriction.
        return tm(query, null, null, null, true, true, lastRequestedCity);
    }

    /** TM first; Yandex only when TM finds nothing. */
    ArrayList searchAddressesFallback(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        ArrayList found = searchAddressesRemote(query, lastrequestData, lastRequestedCity);
        // An empty TM answer, failed calls included, turns to Yandex with the city put in front of
        // the query.
        return found.isEmpty() ? searchByPhrase(query, lastRequestedCity) : found;
    }

    // the providers

    private static String street(AddressForOnlyHousesSearch lastrequestData) {
        // A null lastrequestData gives a null street, which houseQuery skips and tm receives as no
        // street.
        return lastrequestData != null ? lastrequestData.getOriginalStreetName() : null;
    }

    /** "city, street house" without the parts that are missing. */
    private static String houseQuery(String house, AddressForOnlyHousesSearch lastrequestData, String city) {
        // Parts are added in the order city, street, house, each only when present.
        StringBuilder text = new StringBuilder();
        if (city != null && !city.isEmpty()) {
            text.append(city).append(", ");
        }
        String street = street(lastrequestData);
        if (street != null && !street.isEmpty()) {
            text.append(street).append(' ');
        }
        if (house != null) {
            text.append(house);
        }
        // trim drops the trailing separator of a missing part: street "Lenina" with a null house
        // gives "Lenina", and a city alone "Kazan, " gives "Kazan,".
        return text.toString().trim();
    }

    /**
     * The taxi service's server. Without global search only the client's favourites, pre-orders
     * and own addresses are looked through.
     */
    private static ArrayList tm(String query, String street, String city, String house, boolean global, boolean split, String predefinedCity) {
        // global fills the third and fifth flags, split the sixth; the first, second and fourth
        // are always true.
        ArrayList found = AddressSearch.search(query, street, city, house,
                true, true, global, true, global, split, predefinedCity);
        return found != null ? found : new ArrayList();
    }

    /** The Yandex geocoder's GeoObjectCollection, one address per feature member. */
    private static ArrayList yandex(String text) {
        ArrayList found = new ArrayList();
        Response response = YandexGeocodingClient.getInstance().forwardGeocode(text);
        // A null response, an unsuccessful status or a body that is not a JSON object all give an
        // empty list.
        if (response == null || !response.isSuccessful() || !(response.body() instanceof JsonObject)) {
            return found;
        }
        try {
            // The path read is response, GeoObjectCollection, featureMember; a missing level makes
            // a later call throw, which the catch below handles.
            JsonArray members = ((JsonObject) response.body()).getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember");
            for (JsonElement member : members) {
                SuggestedAddress address = fromYandex(member.getAsJsonObject().getAsJsonObject("GeoObject"));
                if (address != null) {
                    found.add(address);
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing, including one from fromYandex, is logged and the
            // members parsed before it are still returned.
            ErrorLogger.getInstance().logException(e);
        }
        return found;
    }

    private static SuggestedAddress fromYandex(JsonObject geoObject) {
        // Geo objects without a Point are skipped, since no position could be given.
        if (geoObject == null || !geoObject.has("Point")) {
            return null;
        }
        // pos holds longitude then latitude, so "37.6 55.7" becomes latitude 55.7 and longitude
        // 37.6 below.
        String[] pos = geoObject.getAsJsonObject("Point").get("pos").getAsString().trim().split("\\s+");
        GeoPosition position = new GeoPosition(Double.parseDouble(pos[1]), Double.parseDouble(pos[0]));
        JsonObject meta = geoObject.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData");
        // A missing kind becomes "", which maps to POINT further down.
        String kind = meta.has("kind") ? meta.get("kind").getAsString() : "";
        String street = null;
        String house = null;
        String city = null;
        String point = null;
        if (meta.has("Address") && meta.getAsJsonObject("Address").has("Components")) {
            // When a component kind repeats, the last one read wins.
            for (JsonElement element : meta.getAsJsonObject("Address").getAsJsonArray("Components")) {
                JsonObject component = element.getAsJsonObject();
                String componentKind = component.get("kind").getAsString();
                String name = component.get("name").getAsString();
                if ("locality".equals(componentKind)) {
                    city = name;
                } else if ("street".equals(componentKind)) {
                    street = name;
                } else if ("house".equals(componentKind)) {
                    house = name;
                }
            }
        }
        // The object's name is kept as point only when neither street nor house was found, and
        // then becomes the title.
        if (street == null && house == null) {
            point = geoObject.has("name") ? geoObject.get("name").getAsString() : null;
        }
        // Only "house" and "street" are told apart; any other kind, such as "locality" or "",
        // becomes POINT.
        SuggestedAddress.AddressKind addressKind = "house".equals(kind) ? SuggestedAddress.AddressKind.HOUSE
                : "street".equals(kind) ? SuggestedAddress.AddressKind.STREET : SuggestedAddress.AddressKind.POINT;
        return new SuggestedAddressZenreNix(street, house, city, point, position, addressKind,
                GeocodingFacade.GeocodingSource.YANDEX, null);
    }

    /**
     * The TM geoservice's text search around the map's centre; its answer holds the addresses as
     * an "addresses" array of address objects.
     */
    private ArrayList geoservice(String text, boolean housesOnly) {
        ArrayList found = new ArrayList();
        FeatureFlags flags = FeatureFlags.getInstance();
        // The locale's language is sent only when the setting asks for it; otherwise null.
        String language = GeocodingSettings.isSendGeocodingPreferredLanguage()
                ? LocaleProvider.getInstance().getCurrentLocale().getLanguage() : null;
        // housesOnly false turns on the first, third and fourth flags; the result count, map
        // centre and maximum distance come from the app's feature flags.
        Response response = GeocoderApi.getInstance().reverseGeocode(language, flags.getCountryCode(), text,
                !housesOnly, true, !housesOnly, !housesOnly, flags.getMaxResults(),
                flags.getLongitude(), flags.getLatitude(), flags.getMaxDistance(), false, null);
        if (response == null || !response.isSuccessful() || !(response.body() instanceof JsonObject)) {
            return found;
        }
        JsonObject body = (JsonObject) response.body();
        // A missing "addresses" key, or one that is not an array, leaves the list empty.
        if (body.has("addresses") && body.get("addresses").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("addresses")) {
                found.add(gson.fromJson(element, SuggestedAddress.class));
            }
        }
        return found;
    }

    /** 2GIS search of the query around the map's centre. */
    private static ArrayList doubleGis(String text, double radius) {
        FeatureFlags flags = FeatureFlags.getInstance();
        List found = DiscoverySearch.search(
                text,
                flags.getLongitude() + "," + flags.getLatitude(),
                (int) radius,
                "items.address,items.adm_div,items.point,items.full_address_name,items.geometry.selection",
                "attraction,building,street,gate,parking,adm_div.place",
                "discovery",
                "relevance",
                "10",
                GeocodingSettings.getTwogisRegionId() > 0 ? String.valueOf(GeocodingSettings.getTwogisRegionId()) : null,
                null,
                GeocodingSettings.getTwogisSearchApiKey(),
                null,
                GeocodingUtils.formatPolygonPoint1(),
                GeocodingUtils.formatPolygonPoint2());
        // The answer is copied into a new ArrayList; a null answer gives an empty one.
        return found != null ? new ArrayList(found) : new ArrayList();
    }
}
