/*
 * Runs blocking Retrofit calls against the Yandex geocoder, for forward and reverse lookups, and
 * the Yandex locator. Each method returns the raw Response, or null. The service arrives by field
 * injection in the private constructor; while apiService is null, every method returns null
 * without sending anything. Geocoder calls pass the current locale's language code and the
 * FeatureFlags language, and hand their Call to FeatureFlags before it runs. Every request and
 * response is logged. Both URLs are read from app resources once, when the class loads.
 */
package yandex;

import locale.LocaleProvider;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.yandex.YandexApiService;
import com.zenrenix.taxophone.provider.location_provider.internal.YandexLocatorHelper;

import logging.ErrorLogger;

import app.geo.FeatureFlags;

import retrofit2.Call;
import retrofit2.Response;

import language.LanguageCodes;

public class YandexGeocodingClient {

    private static final String geocodeUrl = TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    private static final String locatorUrl = TaxophoneApplication.instance().getString(R.string.yandex_locator_url);
    private static YandexGeocodingClient instance;

    /**
     * Package-private, so YandexClientInjector can set it; null until injection.
     */
    YandexApiService apiService;

    private YandexGeocodingClient() {
        injectDependencies();
    }

    public static YandexGeocodingClient getInstance() {
        if (instance == null) {
            instance = new YandexGeocodingClient();
        }
        return instance;
    }

    private void injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectYandexGeocodingClient(this);
    }

    /**
     * call.execute blocks the calling thread, so on Android this must run off the main thread. An
     * HTTP error still returns a Response; only a thrown exception is logged and becomes null.
     */
    public Response forwardGeocode(String source) {
        if (apiService != null) {
            Call<JsonObject> call = apiService.forwardGeocodeWithYandex(geocodeUrl, source, "json",
                    LanguageCodes.fromLocale(LocaleProvider.getInstance().getCurrentLocale()),
                    FeatureFlags.getInstance().getLanguage());

            // FeatureFlags holds the latest search call, handed over before it runs.
            FeatureFlags.getInstance().setSearchCall(call);
            ErrorLogger.getInstance().logRequest(call.request(), "YANDEX_API");
            try {
                Response<JsonObject> response = call.execute();
                ErrorLogger.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return null;
    }

    /**
     * Метод делает запрос на эндпоинт геолокации Яндекс
     *
     * @param radioCells информация о сетях
     * @return результат геолокации
     */
    public Response locateWithYandexLocator(JsonObject radioCells) {
        // No language parameters and no FeatureFlags hand-over here; the key comes from
        // YandexLocatorHelper.apiKey.
        if (apiService != null) {

            Call<JsonObject> call = apiService.getLocationWithYandexLocator(
                    locatorUrl,
                    "application/json",
                    YandexLocatorHelper.apiKey,
                    radioCells);

            ErrorLogger.getInstance().logRequest(call.request(), "YANDEX_API");

            try {
                Response<JsonObject> response = call.execute();
                ErrorLogger.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return null;
    }

    /**
     * point, kind and geocode go to the service as given; the reverse call is handed to
     * FeatureFlags before it runs.
     */
    public Response reverseGeocode(String point, String kind, String geocode) {
        if (apiService != null) {
            Call<JsonObject> call = apiService.reverseGeocodeWithYandex(
                    geocodeUrl, point, kind,
                    geocode, "1", "json",
                    LanguageCodes.fromLocale(LocaleProvider.getInstance().getCurrentLocale()),
                    FeatureFlags.getInstance().getLanguage());
            FeatureFlags.getInstance().setReverseCall(call);

            ErrorLogger.getInstance().logRequest(call.request(), "YANDEX_API");
            try {
                Response<JsonObject> response = call.execute();
                ErrorLogger.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return null;
    }
}
