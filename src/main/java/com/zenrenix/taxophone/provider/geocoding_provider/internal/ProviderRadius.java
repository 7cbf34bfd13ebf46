package com.zenrenix.taxophone.provider.geocoding_provider.internal;

/**
 * How far from a point each geocoding provider is asked to look, in meters.
 */
abstract class ProviderRadius {

    /**
     * The TM geoservice sources use the geoservice radius (configured in kilometers); every other
     * source uses max_searching_meters, or min_searching_meters when that is not set.
     */
    static double getRadius(GeocodingFacade.GeocodingSource source) {
        if (source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE
                || source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER
                || source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_THEN_YANDEX
                || source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_YANDEX
                || source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE
                || source == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE) {
            double geoserviceRadius = GeocodingSettings.getGeoserviceGeocodingRadius() * 1000.0;
            if (geoserviceRadius > 0) {
                return geoserviceRadius;
            }
        }
        double maxMeters = GeocodingSettings.getMaxSearchingMeters();
        return maxMeters > 0 ? maxMeters : GeocodingSettings.getMinSearchingMeters();
    }
}
