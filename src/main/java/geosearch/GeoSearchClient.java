package geosearch;

import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Holds the DoubleGisApiService that the app component injects through ViewInjectorRegistry.injectGeoSearchClient.
 */
public class GeoSearchClient {
    public DoubleGisApiService doubleGisApiService;

    /** Takes the 2GIS catalog's service the app's graph built. */
    public GeoSearchClient() {
        TaxophoneApplication.getInstance().getAppComponent().injectGeoSearchClient(this);
    }
}
