package geoapi;

import okhttp3.OkHttpClient;

/**
 * Assigns the factory's HTTP client builder directly. A later call replaces the earlier value.
 */
public abstract class GeoApiFactoryBinder {
    public static void setHttpClient(GeoApiFactory factory, OkHttpClient.Builder httpClient) {
        factory.httpClient = httpClient;
    }
}
