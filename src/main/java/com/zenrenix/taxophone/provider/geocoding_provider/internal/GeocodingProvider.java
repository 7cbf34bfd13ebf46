/*
 * A single shared instance routes every search to one method of GeocodingFacade, chosen by the
 * geocoding source that GeocodingSettings holds at the time of the call. Text searches branch
 * first on whether a street is already chosen (houses) or not (addresses), and then on the source.
 * Point searches check GeocodingCache first and store fresh non-empty answers there. Both public
 * searches turn a null answer from the facade into an empty list.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;

import app.favorite.model.RoutePointFocus;

/**
 * Chooses, by the configured geocoding source, which search of GeocodingFacade answers a text
 * query or a point, and keeps what was found for a point in GeocodingCache.
 */
public class GeocodingProvider {

    /**
     * Created lazily by getInstance, whose synchronized lock keeps two threads from each building
     * their own instance.
     */
    private static GeocodingProvider instance;

    /**
     * Taken once, when the instance is built, so every search goes through the same facade.
     */
    private final GeocodingFacade facade = GeocodingFacade.getInstance();

    public static synchronized GeocodingProvider getInstance() {
        if (instance == null) {
            instance = new GeocodingProvider();
        }
        return instance;
    }

    /**
     * The source set in the config ("geocoding_source"); UNKNOWN for an unknown code.
     */
    public GeocodingFacade.GeocodingSource getSource() {
        // Read again on each call rather than kept, so a changed source applies to the next
        // search.
        return GeocodingFacade.GeocodingSource.fromCode(GeocodingSettings.getGeocodingSource());
    }

    /**
     * Text search. With current set, the houses of the street it names are searched for (query is
     * the house typed); otherwise addresses. lastRequestedCity narrows the search to that city.
     * The route point being edited does not change which provider answers.
     */
    public ArrayList searchAddress(String query, AddressForOnlyHousesSearch current, RoutePointFocus focus, String lastRequestedCity) {
        // Each branch reads the source for itself. The focus argument plays no part in the result.
        ArrayList found = current != null
                ? searchHouses(getSource(), query, current, lastRequestedCity)
                : searchAddresses(getSource(), query, lastRequestedCity);
        // Callers never get null back: a null from the facade becomes an empty list.
        return found != null ? found : new ArrayList();
    }

    private ArrayList searchHouses(GeocodingFacade.GeocodingSource source, String query, AddressForOnlyHousesSearch current, String city) {
        // Sources that share a case share one search; for example, LOCAL_THEN_YANDEX and
        // TAXI_MASTER_THEN_YANDEX both use the fallback house search. UNKNOWN is answered like
        // TAXI_MASTER.
        switch (source) {
            case YANDEX:
                return facade.searchHousesByCity(query, current, city);
            case LOCAL:
                return facade.searchHousesOffline(query, current, city);
            case TAXI_MASTER:
                return facade.searchHousesRemote(query, current, city);
            case LOCAL_THEN_YANDEX:
            case TAXI_MASTER_THEN_YANDEX:
                return facade.searchHousesFallback(query, current, city);
            case LOCAL_AND_YANDEX:
            case TAXI_MASTER_AND_YANDEX:
                return facade.searchHousesByRegion(query, current, city);
            case DOUBLE_GIS:
            case LOCAL_THEN_DOUBLE_GIS:
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                return facade.searchHousesWithDoubleGis(query, current, city);
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                // For houses this source has its own street-based search, while its address search
                // at 810 is the shared DoubleGis one.
                return facade.searchHousesByStreet(query, current, city);
            case TAXI_MASTER_AND_MAP_MD:
            case TAXI_MASTER_AND_DA_DATA:
                return facade.searchHousesByObject(query, current, city);
            case UNKNOWN:
                return facade.searchHousesRemote(query, current, city);
            default:
                // GOOGLE and the TM geoservice sources
                return facade.searchHouses(query, current, city);
        }
    }

    private ArrayList searchAddresses(GeocodingFacade.GeocodingSource source, String query, String city) {
        switch (source) {
            case YANDEX:
                return facade.searchByPhrase(query, city);
            case LOCAL:
                // The second argument is always null here. The city narrows only some address
                // searches (phrase, remote, fallback, flagged and filtered). The DoubleGis,
                // by-city, simple and nearby searches ignore it.
                return facade.searchAddressesOffline(query, null);
            case TAXI_MASTER:
                return facade.searchAddressesRemote(query, null, city);
            case LOCAL_THEN_YANDEX:
            case TAXI_MASTER_THEN_YANDEX:
                return facade.searchAddressesFallback(query, null, city);
            case LOCAL_AND_YANDEX:
            case TAXI_MASTER_AND_YANDEX:
                return facade.searchAddressesWithFlag(query, null, true, city);
            case DOUBLE_GIS:
            case LOCAL_THEN_DOUBLE_GIS:
            case TAXI_MASTER_THEN_DOUBLE_GIS:
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                return facade.searchAddressesWithDoubleGis(query, null);
            // This source has its own filtered address search, but in searchHouses it has no case
            // and falls to the default.
            case TAXI_MASTER_AND_GOOGLE:
                return facade.searchAddressesFiltered(query, null, city);
            case TAXI_MASTER_AND_MAP_MD:
            case TAXI_MASTER_AND_DA_DATA:
                return facade.searchAddressesByCity(query, null);
            case UNKNOWN:
                return facade.searchAddressesSimple(query, null);
            default:
                // GOOGLE and the TM geoservice sources
                return facade.searchAddressesNearby(query, null);
        }
    }

    /**
     * Addresses at a point. A point already answered for the current city is answered from
     * GeocodingCache; a new answer is stored there.
     */
    public ArrayList searchByPosition(GeoPosition position) {
        // On a hit the facade is never asked, and the caller gets a copy it may change. An empty
        // answer is never stored, so a point with no addresses is searched again on every call.
        if (GeocodingCache.hasCached(position)) {
            return GeocodingCache.get(position);
        }
        ArrayList found = searchPosition(getSource(), position);
        if (found == null) {
            found = new ArrayList();
        }
        // The cache keeps its own copy, so later changes the caller makes to the returned list do
        // not reach it.
        GeocodingCache.put(position, found);
        return found;
    }

    private ArrayList searchPosition(GeocodingFacade.GeocodingSource source, GeoPosition position) {
        // The minimum radius from the settings goes to most searches. The source's own radius is
        // fetched on every call, though only the DoubleGis, TM geoservice and Google branches use
        // it.
        double radius = GeocodingSettings.getMinSearchingMeters();
        double extraRadius = facade.getProviderRadius(source);
        switch (source) {
            case LOCAL:
                return facade.searchLocal(position, radius);
            case TAXI_MASTER:
                return facade.searchRemote(position, radius);
            case LOCAL_THEN_YANDEX:
                return facade.searchLocalThenCached(position, radius);
            case TAXI_MASTER_THEN_YANDEX:
                return facade.searchRemoteThenCached(position, radius);
            case LOCAL_AND_YANDEX:
                return facade.searchLocalAndCached(position, radius);
            case TAXI_MASTER_AND_YANDEX:
                return facade.searchRemoteAndCached(position, radius);
            case DOUBLE_GIS:
                // Plain DOUBLE_GIS searches with the source's radius alone and ignores the
                // configured minimum.
                return facade.searchDiscovery(position, extraRadius);
            case LOCAL_THEN_DOUBLE_GIS:
                return facade.searchLocalThenDiscovery(position, radius, extraRadius);
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                return facade.searchRemoteThenDiscovery(position, radius, extraRadius);
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                return facade.searchRemoteAddressesAndHouses(position, radius);
            case TM_GEO_SERVICE:
                return facade.searchSuggestedThenRemoteIfEmpty(position, radius, extraRadius);
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                return facade.searchSuggestedAndOnlineWithRadius(position, radius, extraRadius);
            case TM_GEO_SERVICE_THEN_YANDEX:
                return facade.searchSuggestedThenCached(position, radius);
            case TM_GEO_SERVICE_AND_YANDEX:
                return facade.searchSuggestedAndCached(position, radius);
            case GOOGLE:
            case TM_GEO_SERVICE_AND_GOOGLE:
            case TM_GEO_SERVICE_THEN_GOOGLE:
            case TAXI_MASTER_AND_GOOGLE:
                return facade.searchSuggestedAndRemote(position, radius, extraRadius);
            case TAXI_MASTER_AND_MAP_MD:
            case TAXI_MASTER_AND_DA_DATA:
                return facade.searchRemoteHouses(position, radius);
            case YANDEX:
                return facade.searchRemoteStreets(position, radius);
            // Any source not listed above lands here, UNKNOWN included, because this switch has no
            // case for it, unlike the two text searches.
            default:
                return facade.searchRemoteObjects(position, radius);
        }
    }
}
