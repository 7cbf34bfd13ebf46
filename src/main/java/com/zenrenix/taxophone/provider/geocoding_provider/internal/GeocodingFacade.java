/*
 * Gives the geocoding package one shared entry point for address searches. Text-query searches go
 * unchanged to a RemoteSearch instance, and position-based ones go to a SearchCombiner instance;
 * both are built once with the singleton. The two DoubleGis methods first look up the DOUBLE_GIS
 * radius through ProviderRadius and add it to the call. GeocodingSource pairs each source constant
 * with a fixed integer code and maps codes back to constants.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;

public class GeocodingFacade {
    /**
     * Created on the first getInstance call and reused after that, so all callers share the same
     * RemoteSearch and SearchCombiner.
     */
    private static GeocodingFacade instance;

    private final RemoteSearch remoteSearch;
    private final SearchCombiner searchCombiner;

    /**
     * Private, so getInstance is the only way to obtain the facade.
     */
    private GeocodingFacade() {
        remoteSearch = new RemoteSearch();
        searchCombiner = new SearchCombiner();
    }

    public static GeocodingFacade getInstance() {
        if (instance == null) {
            instance = new GeocodingFacade();
        }
        return instance;
    }

    // RemoteSearch
    ArrayList searchHouses(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // Like the other RemoteSearch forwarders except the two DoubleGis ones, this adds no
        // logic: the arguments pass through unchanged and the RemoteSearch list comes back as is.
        return remoteSearch.searchHouses(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesOffline(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesOffline(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesWithDoubleGis(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        // The radius is not a parameter here. It is read through getProviderRadius for DOUBLE_GIS
        // on every call and placed before lastRequestedCity.
        return remoteSearch.searchHousesWithDoubleGis(query, lastrequestData, getProviderRadius(GeocodingSource.DOUBLE_GIS), lastRequestedCity);
    }

    ArrayList searchHousesRemote(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesRemote(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesByStreet(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesByStreet(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesByObject(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesByObject(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesByCity(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesByCity(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesByRegion(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesByRegion(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchHousesFallback(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchHousesFallback(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchAddressesNearby(String query, AddressForOnlyHousesSearch lastRequestData) {
        // This search and several address searches below take no city argument, so RemoteSearch
        // gets only the query and the last request data.
        return remoteSearch.searchAddressesNearby(query, lastRequestData);
    }

    ArrayList searchByPhrase(String query, String lastRequestedCity) {
        return remoteSearch.searchByPhrase(query, lastRequestedCity);
    }

    ArrayList searchAddressesByQuery(String query, AddressForOnlyHousesSearch lastrequestData) {
        return remoteSearch.searchAddressesByQuery(query, lastrequestData);
    }

    ArrayList searchAddressesWithFlag(String query, AddressForOnlyHousesSearch lastrequestData, boolean addPhraseResults, String lastRequestedCity) {
        // addPhraseResults passes through untouched; its effect is decided inside RemoteSearch.
        return remoteSearch.searchAddressesWithFlag(query, lastrequestData, addPhraseResults, lastRequestedCity);
    }

    ArrayList searchAddressesFiltered(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchAddressesFiltered(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchAddressesOffline(String query, AddressForOnlyHousesSearch lastRequestData) {
        return remoteSearch.searchAddressesOffline(query, lastRequestData);
    }

    //ProviderRadius
    double getProviderRadius(GeocodingSource source) {
        // Thin wrapper over the static ProviderRadius.getRadius, used by both DoubleGis searches.
        return ProviderRadius.getRadius(source);
    }

    // SearchCombiner
    ArrayList searchLocalThenDiscovery(GeoPosition searchPosition, double radiusMeters, double extraRadiusMeters) {
        // This and the following position-based methods forward to SearchCombiner, which filters
        // most of its results itself. Here local results come first, and discovery with
        // extraRadiusMeters runs only when the local search found nothing.
        return searchCombiner.searchLocalThenDiscovery(searchPosition, radiusMeters, extraRadiusMeters);
    }

    ArrayList searchRemoteAddressesAndHouses(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteAddressesAndHouses(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteHouses(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteHouses(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteObjects(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteObjects(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteThenDiscovery(GeoPosition searchPosition, double radiusMeters, double extraRadiusMeters) {
        // Online search first; discovery at extraRadiusMeters is queried only when the online
        // search returned nothing.
        return searchCombiner.searchRemoteThenDiscovery(searchPosition, radiusMeters, extraRadiusMeters);
    }

    ArrayList searchLocalAndCached(GeoPosition searchPosition,  double radiusMeters) {
        // Concatenates local and cached results, so the cache is read even when local results
        // exist.
        return searchCombiner.searchLocalAndCached(searchPosition, radiusMeters);
    }

    ArrayList searchLocalThenCached(GeoPosition searchPosition, double radiusMeters) {
        // The cache is read only when the local search is empty.
        return searchCombiner.searchLocalThenCached(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteStreets(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteStreets(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteThenCached(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteThenCached(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteAndCached(GeoPosition searchPosition, double radiusMeters) {
        // Online and cached results are joined, and the combined list is filtered once more.
        return searchCombiner.searchRemoteAndCached(searchPosition, radiusMeters);
    }

    ArrayList searchSuggestedAndOnlineWithRadius(GeoPosition searchPosition, double radiusSuggested, double radiusRemote) {
        // radiusSuggested bounds the suggested-address lookup and radiusRemote bounds the online
        // search that always follows it; the combiner names these radiusMeters and
        // extraRadiusMeters.
        return searchCombiner.searchSuggestedAndOnlineWithRadius(searchPosition, radiusSuggested, radiusRemote);
    }

    ArrayList searchSuggestedAndRemote(GeoPosition searchPosition, double onCachedRadiusMeters, double radiusExtraMeters) {
        // Both searches always run: onCachedRadiusMeters applies to the suggested lookup and
        // radiusExtraMeters to the online one.
        return searchCombiner.searchSuggestedAndRemote(searchPosition, onCachedRadiusMeters, radiusExtraMeters);
    }

    ArrayList searchSuggestedAndCached(GeoPosition searchPosition, double onCachedRadiusMeters) {
        return searchCombiner.searchSuggestedAndCached(searchPosition, onCachedRadiusMeters);
    }

    ArrayList searchSuggestedThenRemoteIfEmpty(GeoPosition searchPosition, double onCachedRadiusMeters, double radiusExtraMeters) {
        // A stored suggestion within onCachedRadiusMeters ends the search with no network call.
        // Otherwise the lookup's own online fallback runs, and if that is also empty, a second
        // online search runs at radiusExtraMeters.
        return searchCombiner.searchSuggestedThenRemoteIfEmpty(searchPosition, onCachedRadiusMeters, radiusExtraMeters);
    }

    ArrayList searchSuggestedThenCached(GeoPosition searchPosition, double onCachedRadiusMeters) {
        return searchCombiner.searchSuggestedThenCached(searchPosition, onCachedRadiusMeters);
    }

    ArrayList searchDiscovery(GeoPosition searchPosition, double radiusMeters) {
        // radiusMeters is truncated to an int before the discovery request; for example, 99.9
        // becomes 99.
        return searchCombiner.searchDiscovery(searchPosition, radiusMeters);
    }

    ArrayList searchRemoteCities(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemoteCities(searchPosition, radiusMeters);
    }

    ArrayList searchLocal(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchLocal(searchPosition, radiusMeters);
    }

    ArrayList searchRemote(GeoPosition searchPosition, double radiusMeters) {
        return searchCombiner.searchRemote(searchPosition, radiusMeters);
    }

    ArrayList searchSuggested(GeoPosition searchPosition, double radiusMeters) {
        // Yields a stored suggestion within radiusMeters or, failing that, the first online hit at
        // the same radius.
        return searchCombiner.searchSuggested(searchPosition, radiusMeters);
    }

    ArrayList searchCached(GeoPosition searchPosition) {
        // Takes no radius. On a cache miss, the combiner blocks the calling thread for one second
        // before it returns an empty list.
        return searchCombiner.searchCached(searchPosition);
    }

    ArrayList searchAddressesSimple(String query, AddressForOnlyHousesSearch lastrequestData) {
        // These are RemoteSearch forwarders again; as above, only the DoubleGis variant adds a
        // parameter of its own.
        return remoteSearch.searchAddressesSimple(query, lastrequestData);
    }

    ArrayList searchAddressesWithDoubleGis(String query, AddressForOnlyHousesSearch lastrequestData) {
        // Uses the same DOUBLE_GIS radius lookup as the house search, passed here as the last
        // argument.
        return remoteSearch.searchAddressesWithDoubleGis(query, lastrequestData, getProviderRadius(GeocodingSource.DOUBLE_GIS));
    }

    ArrayList searchAddressesByCity(String query, AddressForOnlyHousesSearch lastrequestData) {
        return remoteSearch.searchAddressesByCity(query, lastrequestData);
    }

    ArrayList searchAddressesRemote(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchAddressesRemote(query, lastrequestData, lastRequestedCity);
    }

    ArrayList searchAddressesFallback(String query, AddressForOnlyHousesSearch lastrequestData, String lastRequestedCity) {
        return remoteSearch.searchAddressesFallback(query, lastrequestData, lastRequestedCity);
    }


    /**
     * Codes run from 0 to 20, with UNKNOWN at -1. They must stay unique because fromCode returns
     * the first constant whose code matches.
     */
    public enum GeocodingSource {
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        TAXI_MASTER_THEN_DOUBLE_GIS(17),
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM(18),
        TAXI_MASTER_AND_MAP_MD(19),
        TAXI_MASTER_AND_DA_DATA(20)
        ;

        /**
         * Numeric form of the source, readable inside the package through getCode.
         */
        private final int code;

        GeocodingSource(int code) {
            this.code = code;
        }

        /**
         * Scans values() in order, and any unlisted code falls back to UNKNOWN: 7 gives
         * DOUBLE_GIS, while 42 gives UNKNOWN, as does -1.
         */
        public static GeocodingSource fromCode(int code) {
            for (GeocodingSource source : GeocodingSource.values()) {
                if (source.getCode() == code) {
                    return source;
                }
            }
            return UNKNOWN;
        }

        int getCode() {
            return code;
        }
    }

}
