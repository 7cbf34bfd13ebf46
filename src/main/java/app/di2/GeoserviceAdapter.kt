package app.di2

import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService

/**
 * Every call returns the same TMGeoserviceApiService passed in at construction.
 */
class GeoserviceAdapter(private val geoserviceService : TMGeoserviceApiService) {

    fun provideTMGeoserviceApiService() : TMGeoserviceApiService {
        return geoserviceService
    }
}
