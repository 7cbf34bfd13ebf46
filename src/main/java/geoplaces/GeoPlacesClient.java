package geoplaces;

import com.zenrenix.taxophone.api.push.PushApiService;

/**
 * Holds the PushApiService that the app component injects through ViewInjectorRegistry.injectGeoPlacesClient.
 */
public class GeoPlacesClient {
    public PushApiService pushApiService;
}
