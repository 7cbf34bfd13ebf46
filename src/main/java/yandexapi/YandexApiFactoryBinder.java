package yandexapi;

import okhttp3.OkHttpClient;
import yandex.YandexApiFactory;

/**
 * Assigns the factory's HTTP client builder directly. A later call replaces the earlier value.
 */
public abstract class YandexApiFactoryBinder {
    public static void setHttpClient(YandexApiFactory factory, OkHttpClient.Builder httpClient) {
        factory.httpClient = httpClient;
    }
}
