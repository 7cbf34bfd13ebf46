/*
 * Builds position-based address lookups from the local database, the geocoding cache, stored
 * suggestions, the online AddressSearch and the discovery search, used alone or in pairs. "And"
 * methods always query both sources and concatenate the lists, first source first. "Then" methods
 * query the second source only when the first came back empty. Most single-source helpers already
 * filter their list, and each combination filters the joined list again, so most results pass
 * AddressFilter twice. Every AddressSearch call also saves the response info to OrderFacade when
 * the ZenreNix provider flag is on.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import android.os.SystemClock;


import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SearchResult;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import discovery.DiscoverySearch;

import app.geo.FeatureFlags;

import java.util.ArrayList;

import local.LocalAddressSearch;

import app.order.OrderFacade;

import geocoding.search.AddressSearch;

import suggested.SuggestedAddresses;

/**
 * Комбинированные стратегии поиска.
 *
 * Автоматически с каждым комбинированным поиском фильтрует адреса ({@link AddressFilter}) по
 * положению.
 */
class SearchCombiner {

    // methods for combined searching

    /**
     * Local and saved info
     */
    ArrayList searchLocalAndCached(GeoPosition searchPosition, double radiusMeters) {
        ArrayList allAddresses = searchLocal(searchPosition, radiusMeters);
        // The cache is read even when local results exist, so a cache miss still costs the
        // one-second wait in searchCached.
        allAddresses.addAll(searchCached(searchPosition));

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Local bd, then Discovery
     */
    ArrayList searchLocalThenDiscovery(GeoPosition searchPosition, double radiusMeters, double extraRadiusMeters) {
        ArrayList allAddresses = searchLocal(searchPosition, radiusMeters);
        // Discovery uses extraRadiusMeters rather than radiusMeters, so the fallback can cover a
        // different area than the local search.
        if (allAddresses.isEmpty()) {
            allAddresses.addAll(searchDiscovery(searchPosition, extraRadiusMeters));
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Local bd, then onCached
     */
    ArrayList searchLocalThenCached(GeoPosition searchPosition, double radiusMeters) {
        ArrayList allAddresses = searchLocal(searchPosition, radiusMeters);
        // Only an empty local result reaches the cache, and with it the possible one-second wait.
        if (allAddresses.isEmpty()) {
            allAddresses.addAll(searchCached(searchPosition));
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Online search (addresses and houses)
     */
    ArrayList searchRemoteAddressesAndHouses(GeoPosition searchPosition, double radiusMeters) {
        // Takes the same arguments as searchRemote except the seventh flag, which is true here;
        // comparing the flag patterns of the sibling methods shows which switch each one turns on.
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, false, true, false, false, true, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Online streets search
     */
    ArrayList searchRemoteStreets(GeoPosition searchPosition, double radiusMeters) {
        // Differs from searchRemote only in the first flag, which is also the one set in
        // searchRemoteCities.
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, true, true, false, false, false, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Online search (objects)
     */
    ArrayList searchRemoteObjects(GeoPosition searchPosition, double radiusMeters) {
        // Differs from searchRemote only in the sixth flag.
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, false, true
                , false, true, false, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Online search and saved
     */
    ArrayList searchRemoteAndCached(GeoPosition searchPosition, double radiusMeters) {
        ArrayList allAddresses = searchRemote(searchPosition, radiusMeters);
        // Online hits come first in the list, and cached ones follow.
        allAddresses.addAll(searchCached(searchPosition));

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Online, then Discovery
     */
    ArrayList searchRemoteThenDiscovery(GeoPosition searchPosition, double radiusMeters, double extraRadiusMeters) {
        ArrayList allAddresses = searchRemote(searchPosition, radiusMeters);
        if (allAddresses.isEmpty()) {
            allAddresses.addAll(searchDiscovery(searchPosition, extraRadiusMeters));
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Online then, cached
     */
    ArrayList searchRemoteThenCached(GeoPosition searchPosition, double radiusMeters) {
        ArrayList allAddresses = searchRemote(searchPosition, radiusMeters);
        if (allAddresses.isEmpty()) {
            allAddresses.addAll(searchCached(searchPosition));
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Both parts always run: the suggestion lookup within radiusMeters, then an online search
     * within extraRadiusMeters whose flags match searchRemoteCities. When no suggestion is stored,
     * searchSuggested makes its own online request first, so two AddressSearch calls happen.
     */
    ArrayList searchSuggestedAndOnlineWithRadius(GeoPosition searchPosition, double radiusMeters, double extraRadiusMeters) {
        ArrayList allAddresses = searchSuggested(searchPosition, radiusMeters);
        SearchResult results = AddressSearch.search(searchPosition, extraRadiusMeters, true, false, false, false, false, FeatureFlags.getInstance().getSearchRadius());
        // A null result is tolerated here and simply adds nothing.
        if (results != null) {
            if (FeatureFlags.getInstance().isZenreNixProvider()) {
                OrderFacade.getInstance().saveSearchInfo(results.getInfo());
            }
            if (!results.getAddresses().isEmpty()) {
                allAddresses.addAll(results.getAddresses());
            }
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Suggested addresses then online
     */
    ArrayList searchSuggestedAndRemote(GeoPosition searchPosition, double onCachedRadiusMeters, double radiusExtraMeters) {
        ArrayList allAddresses = searchSuggested(searchPosition, onCachedRadiusMeters);
        // When no stored suggestion exists, searchSuggested has already made an online request, so
        // this line issues a second one with the same flags at radiusExtraMeters.
        ArrayList onlineAddresses = searchRemote(searchPosition, radiusExtraMeters);
        if (onlineAddresses != null && !onlineAddresses.isEmpty()) {
            allAddresses.addAll(onlineAddresses);
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Suggested addresses and onCached
     */
    ArrayList searchSuggestedAndCached(GeoPosition searchPosition, double onCachedRadiusMeters) {
        ArrayList allAddresses = searchSuggested(searchPosition, onCachedRadiusMeters);
        ArrayList onCachedAddresses = searchCached(searchPosition);
        if (onCachedAddresses != null && !onCachedAddresses.isEmpty()) {
            allAddresses.addAll(onCachedAddresses);
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Suggested addresses then online search
     */
    ArrayList searchSuggestedThenRemoteIfEmpty(GeoPosition searchPosition, double onCachedRadiusMeters, double radiusExtraMeters) {
        ArrayList allAddresses = searchSuggested(searchPosition, onCachedRadiusMeters);
        SearchResult onlineAddresses;
        // The online search runs only when searchSuggested returned nothing, and it uses the flags
        // of searchRemoteCities rather than those of searchRemote.
        if (allAddresses.isEmpty()) {
            onlineAddresses = AddressSearch.search(searchPosition, radiusExtraMeters, true, false, false, false, false, FeatureFlags.getInstance().getSearchRadius());
            if (FeatureFlags.getInstance().isZenreNixProvider()) {
                OrderFacade.getInstance().saveSearchInfo(onlineAddresses.getInfo());
            }
            allAddresses.addAll(onlineAddresses.getAddresses());
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Suggested addresses then onCached
     */
    ArrayList searchSuggestedThenCached(GeoPosition searchPosition, double onCachedRadiusMeters) {
        // The cache is consulted only when searchSuggested returned nothing, meaning there was no
        // stored suggestion and no online hit.
        ArrayList allAddresses = searchSuggested(searchPosition, onCachedRadiusMeters);
        if (allAddresses.isEmpty()) {
            allAddresses.addAll(searchCached(searchPosition));
        }

        return AddressFilter.filter(searchPosition, allAddresses);
    }

    /**
     * Remote search with houses
     */
    ArrayList searchRemoteHouses(GeoPosition searchPosition, double radiusMeters) {
        // Differs from searchRemote only in the third flag.
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, false, true, true, false, false, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Discovery search.
     */
    ArrayList searchDiscovery(GeoPosition searchPosition, double radiusMeters) {
        // The position is sent as "longitude,latitude" and the radius is truncated to whole
        // meters, so 120.7 becomes 120. The other arguments are fixed, except the API key, which
        // is read from settings on every call.
        ArrayList allAddresses = DiscoverySearch.search(
                null,
                searchPosition.getLongitude() + "," + searchPosition.getLatitude(),
                (int) radiusMeters,
                "items.address,items.adm_div,items.point,items.full_address_name,items.geometry.selection",
                "attraction,building,street,gate,parking,adm_div.place",
                "discovery",
                "distance",
                "10",
                null,
                null,
                GeocodingSettings.getTwogisSearchApiKey(),
                null,
                null,
                null);

        // The discovery list gets no cache or fallback step here; it is only filtered.
        return AddressFilter.filter(searchPosition, allAddresses);
    }

    // network searching

    ArrayList searchRemoteCities(GeoPosition searchPosition, double radiusMeters) {
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, true, false, false, false, false, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Search in a geopoint.
     *
     * Ищем в локальной базе данных.
     */
    ArrayList searchLocal(GeoPosition searchPosition, double radiusMeters) {
        // Passes the application instance to the local database search.
        ArrayList addresses = LocalAddressSearch.search(searchPosition, radiusMeters, TaxophoneApplication.instance());

        return AddressFilter.filter(searchPosition, addresses);
    }

    /**
     * Search in a geopoint.
     *
     * Ищем только адреса.
     */
    ArrayList searchRemote(GeoPosition searchPosition, double radiusMeters) {
        // Search info is stored only under the ZenreNix provider flag, and before filtering, so
        // it reflects the whole response.
        SearchResult results = AddressSearch.search(searchPosition, radiusMeters, false, true, false, false, false, FeatureFlags.getInstance().getSearchRadius());
        if (FeatureFlags.getInstance().isZenreNixProvider()) {
            OrderFacade.getInstance().saveSearchInfo(results.getInfo());
        }

        return AddressFilter.filter(searchPosition, results.getAddresses());
    }

    /**
     * Ищем предложенные адреса.
     */
    ArrayList searchSuggested(GeoPosition searchPosition, double radiusMeters) {
        // The radius is truncated to an int for the suggestion lookup; for example, 250.5 becomes
        // 250.
        SuggestedAddress found = SuggestedAddresses.find(searchPosition, (int) radiusMeters);
        if (found != null) {
            // A stored suggestion wins outright, and no online request is made in that case.
            return new ArrayList() {{
                add(found);
            }};
        } else {
            // Without a suggestion, this falls back to an online search with searchRemote's flags
            // but keeps only its first address.
            SearchResult results = AddressSearch.search(searchPosition, radiusMeters, false, true, false, false, false, FeatureFlags.getInstance().getSearchRadius());
            if (results != null) {
                if (FeatureFlags.getInstance().isZenreNixProvider()) {
                    OrderFacade.getInstance().saveSearchInfo(results.getInfo());
                }
                if (!results.getAddresses().isEmpty()) {
                    return new ArrayList() {{
                        add(results.getAddresses().get(0));
                    }};
                }
            }
        }

        // Returns at most one address, and an empty list when neither source has
        // one. Unlike the other methods, this result is not passed through AddressFilter.
        return new ArrayList();
    }

    /**
     * Ищем адреса ранее сохраненные.
     */
    ArrayList searchCached(GeoPosition searchPosition) {
        ArrayList addresses;
        // Reads the cache only after hasCached confirms an entry, so get is reached only for a
        // position with an entry.
        if (GeocodingCache.hasCached(searchPosition)) {
            addresses = GeocodingCache.get(searchPosition);
            return AddressFilter.filter(searchPosition, addresses);
        }

        // A miss blocks the calling thread for one second via SystemClock.sleep before the empty
        // list is returned, and every combination that reaches this line inherits that delay.
        SystemClock.sleep(1000);
        return new ArrayList();
    }

}
