/*
 * Loads the client's saved addresses, then their history addresses, waiting on each. It keeps the
 * ones within the radius of the point, each once, as suggestions. Then it orders them by distance
 * to the point.
 */
package local;

import android.content.Context;

import com.zenrenix.taxophone.provider.geocoding_provider.internal.DistanceUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.List;

import app.favorite.model.DisplayingAddress;
import logging.ErrorLogger;

/**
 * Search of a point among the addresses kept for the client (its saved and history addresses),
 * without the geocoders. Blocks while the lists load the first time: call it off the main thread.
 */
public final class LocalAddressSearch {

    private LocalAddressSearch() {
    }

    /** The client's addresses within radiusMeters of the point, nearest first. */
    public static ArrayList search(GeoPosition position, double radiusMeters, Context context) {
        ArrayList<SuggestedAddress> found = new ArrayList<>();
        // With no point there is nothing to measure against, so the result is an empty list rather
        // than null.
        if (position == null) {
            return found;
        }
        List<HistoryAddress> addresses = new ArrayList<>();
        // Both loads share one try block. If the saved list fails, the history list is never
        // loaded, and the search goes on with whatever was gathered.
        try {
            addresses.addAll(SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet());
            addresses.addAll(SavedAddressesProvider.getInstance().getHistoryAddresses().blockingGet());
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
        }
        for (HistoryAddress address : addresses) {
            if (address != null && distance(position, address) <= radiusMeters) {
                SuggestedAddress suggested = new SuggestedAddress(new DisplayingAddress(address));
                // Duplicates are judged by SuggestedAddress equality, so an address that is both
                // saved and in history is dropped the second time only when the two are equal.
                if (!found.contains(suggested)) {
                    found.add(suggested);
                }
            }
        }
        // List.sort is stable, so at equal distance saved addresses stay ahead of history ones.
        found.sort((a, b) -> Double.compare(
                DistanceUtils.distance(position.getLatitude(), position.getLongitude(), a.getLatitude(), a.getLongitude()),
                DistanceUtils.distance(position.getLatitude(), position.getLongitude(), b.getLatitude(), b.getLongitude())));
        return found;
    }

    static double distance(GeoPosition position, HistoryAddress address) {
        return DistanceUtils.distance(position.getLatitude(), position.getLongitude(),
                address.getLatitude(), address.getLongitude());
    }
}
