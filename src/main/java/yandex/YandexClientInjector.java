/*
 * Writes a YandexApiService into a YandexGeocodingClient's package-private apiService field from
 * outside that class.
 */
package yandex;

import com.zenrenix.taxophone.api.yandex.YandexApiService;

public abstract class YandexClientInjector {
    public static void injectApiService(YandexGeocodingClient geocodingClient, YandexApiService apiService) {
        geocodingClient.apiService = apiService;
    }
}
