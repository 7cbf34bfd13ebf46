package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Cleans up a list of found addresses for one point.
 */
abstract class AddressFilter {

    /**
     * Keeps the order of the list and drops: nulls, repeats (same title at the same coordinates),
     * addresses farther from the point than max_searching_meters (when set and both have
     * coordinates); then keeps at most max_searched_items_count of them (when set). A null list
     * gives an empty one.
     */
    static ArrayList filter(GeoPosition position, List addresses) {
        ArrayList result = new ArrayList();
        if (addresses == null) {
            return result;
        }
        double maxMeters = GeocodingSettings.getMaxSearchingMeters();
        int maxCount = GeocodingSettings.getMaxSearchedItemsCount();
        for (Object item : addresses) {
            if (item == null || result.contains(item)) {
                continue;
            }
            if (item instanceof Address && maxMeters > 0 && position != null && position.withCoordinates()) {
                Address address = (Address) item;
                if (address.withCoordinates() && DistanceUtils.distance(position.getLatitude(), position.getLongitude(),
                        address.getLatitude(), address.getLongitude()) > maxMeters) {
                    continue;
                }
            }
            result.add(item);
            if (maxCount > 0 && result.size() >= maxCount) {
                break;
            }
        }
        return result;
    }
}
