package geoplaces;

import com.zenrenix.taxophone.api.push.PushApiService;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Holds the PushApiService that the app component injects through ViewInjectorRegistry.injectGeoPlacesClient.
 */
public class GeoPlacesClient {
    public PushApiService pushApiService;

    /** Takes the push server's service the app's graph built. */
    public GeoPlacesClient() {
        TaxophoneApplication.getInstance().getAppComponent().injectGeoPlacesClient(this);
    }
}
