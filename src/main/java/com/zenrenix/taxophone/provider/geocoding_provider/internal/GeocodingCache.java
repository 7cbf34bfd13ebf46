package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Addresses already found for a point, kept for the current city (cleared when it changes). Points
 * are matched to about a meter: coordinates rounded to 5 decimal places.
 */
public final class GeocodingCache {

    private static final Map<String, ArrayList> addresses = new HashMap<>();

    private GeocodingCache() {
    }

    private static String key(GeoPosition position) {
        return Math.round(position.getLatitude() * 1e5) + ":" + Math.round(position.getLongitude() * 1e5);
    }

    public static synchronized boolean hasCached(GeoPosition position) {
        return position != null && addresses.containsKey(key(position));
    }

    /**
     * A copy of the stored list, so callers may add to it; an empty list when nothing is stored.
     */
    public static synchronized ArrayList get(GeoPosition position) {
        ArrayList stored = position != null ? addresses.get(key(position)) : null;
        return stored != null ? new ArrayList(stored) : new ArrayList();
    }

    /**
     * Stores a non-empty result; an empty or null one leaves the cache as it was.
     */
    public static synchronized void put(GeoPosition position, ArrayList found) {
        if (position != null && found != null && !found.isEmpty()) {
            addresses.put(key(position), new ArrayList(found));
        }
    }

    public static synchronized void clear() {
        addresses.clear();
    }
}
