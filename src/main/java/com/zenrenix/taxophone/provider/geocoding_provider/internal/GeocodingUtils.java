/*
 * Formats the two configured polygon corners as "lon,lat" strings and checks whether a map
 * position differs from the address currently selected in the uncreated order.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.internal;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.NumberUtils;

import java.util.Locale;

import app.order.OrderFacade;

public abstract class GeocodingUtils {
    public static String formatPolygonPoint1() {
        double lon = GeocodingSettings.getTwogisPolygonPoint1Lon();
        double lat = GeocodingSettings.getTwogisPolygonPoint1Lat();
        // A zero in either coordinate counts as not configured and gives null; for example, lat
        // 55.75 with lon 0 returns null.
        if (lat != 0 && lon != 0) {
            // Longitude comes first, with six decimals, and Locale.US keeps the separator a dot:
            // lon 37.6173 and lat 55.7558 give "37.617300,55.755800".
            return String.format(Locale.US, "%1$.6f,%2$.6f", lon, lat);
        }
        return null;
    }

    public static String formatPolygonPoint2() {
        double lon = GeocodingSettings.getTwogisPolygonPoint2Lon();
        double lat = GeocodingSettings.getTwogisPolygonPoint2Lat();
        if (lat != 0 && lon != 0) {
            return String.format(Locale.US, "%1$.6f,%2$.6f", lon, lat);
        }
        return null;
    }

    /**
     * Returns false for a null position and true when there is no order or the selected address is
     * missing; otherwise it compares both sides after rounding.
     */
    public static boolean isDifferentFromOrderPoint(LatLng position) {
        if (position == null) {
            return false;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return true;
        }

        int crewUpdatePriority = OrderFacade.getInstance().getSelectedCrewGroup();
        // Both positions are rounded to seven decimals before the exact == test, so values that
        // differ only beyond that digit count as equal.
        double curPositionLat = NumberUtils.round(position.latitude, 7);
        double curPositionLon = NumberUtils.round(position.longitude, 7);

        double orderPositionLat;
        double orderPositionLon;

        // -1 stands for the departure address, any other value is a destination index
        if (crewUpdatePriority == -1) {
            AddressBeforeCreating departureAddress = order.getDepartureAddress();
            if (departureAddress == null) {
                return true;
            }

            orderPositionLat = NumberUtils.roundCoordinate(departureAddress.getLatitude(), 7);
            orderPositionLon = NumberUtils.roundCoordinate(departureAddress.getLongitude(), 7);
            return !((curPositionLat == orderPositionLat) && (curPositionLon == orderPositionLon));

        } else {
            // The selected crew group value is used directly as the destination index.
            AddressBeforeCreating destinationAddress = order
                    .getDestinationAddressAtIndex(crewUpdatePriority);
            if (destinationAddress == null) {
                return true;
            }

            orderPositionLat = NumberUtils.roundCoordinate(destinationAddress.getLatitude(), 7);
            orderPositionLon = NumberUtils.roundCoordinate(destinationAddress.getLongitude(), 7);
            return !((curPositionLat == orderPositionLat) && (curPositionLon == orderPositionLon));
        }


    }

}
