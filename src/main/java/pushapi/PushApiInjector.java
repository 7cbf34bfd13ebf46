package pushapi;

import com.zenrenix.taxophone.api.push.PushApiService;
import geoplaces.GeoPlacesClient;

/**
 * Field setters for GeoPlacesClient, one per dependency; AppComponent calls them when it injects a GeoPlacesClient.
 */
public final class PushApiInjector {
    private PushApiInjector() {
    }

    public static void injectPushApiService(GeoPlacesClient instance, PushApiService pushApiService) { instance.pushApiService = pushApiService; }
}
