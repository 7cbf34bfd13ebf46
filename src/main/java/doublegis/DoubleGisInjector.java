package doublegis;

import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;
import geosearch.GeoSearchClient;

/**
 * Field setters for GeoSearchClient, one per dependency; AppComponent calls them when it injects a GeoSearchClient.
 */
public final class DoubleGisInjector {
    private DoubleGisInjector() {
    }

    public static void injectDoubleGisApiService(GeoSearchClient instance, DoubleGisApiService doubleGisApiService) { instance.doubleGisApiService = doubleGisApiService; }
}
