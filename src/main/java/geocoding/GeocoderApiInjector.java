/*
 * Assigns GeocoderApi's package-private service field from code outside that class.
 */
package geocoding;

import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public abstract class GeocoderApiInjector {
    public static void injectService(GeocoderApi geocoderApi, TMGeoserviceApiService service){
        geocoderApi.service = service;
    }
}
