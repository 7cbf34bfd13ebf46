package geosearch;

import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;

/**
 * Holds the DoubleGisApiService that the app component injects through ViewInjectorRegistry.injectGeoSearchClient.
 */
public class GeoSearchClient {
    public DoubleGisApiService doubleGisApiService;
}
