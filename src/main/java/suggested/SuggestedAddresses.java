package suggested;

import com.zenrenix.taxophone.provider.geocoding_provider.internal.DistanceUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.List;

import app.favorite.model.DisplayingAddress;
import logging.ErrorLogger;

/**
 * The address offered for a point before any geocoder is asked: the client's own saved
 * (favourite) address nearest to it. Blocks while the list loads the first time.
 */
public final class SuggestedAddresses {

    private SuggestedAddresses() {
    }

    /** The saved address nearest the point within radiusMeters; null when there is none. */
    public static SuggestedAddress find(GeoPosition position, int radiusMeters) {
        if (position == null) {
            return null;
        }
        List<HistoryAddress> saved;
        try {
            saved = SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet();
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
        HistoryAddress nearest = null;
        double nearestDistance = radiusMeters;
        for (HistoryAddress address : saved) {
            if (address == null) {
                continue;
            }
            double distance = DistanceUtils.distance(position.getLatitude(), position.getLongitude(),
                    address.getLatitude(), address.getLongitude());
            if (distance <= nearestDistance) {
                nearest = address;
                nearestDistance = distance;
            }
        }
        return nearest != null ? new SuggestedAddress(new DisplayingAddress(nearest)) : null;
    }
}
