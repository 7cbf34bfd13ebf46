package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Locale;

/**
 * An address known only by its point, used where geocoding gave nothing: the title is the
 * coordinates.
 */
@Keep
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {

    public AddressBeforeCreatingByCoordinate(MapGeoPosition position) {
        super();
        this.byLocation = true;
        if (position != null) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
            this.title = String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
            this.obtainedFrom = "map";
        }
    }
}
