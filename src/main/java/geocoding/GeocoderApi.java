/*
 * Wraps three geoservice calls, two of them coordinate-based (a point with a radius, and a
 * timezone lookup) and one a text search with filters, and runs each synchronously on the caller's
 * thread. The service is injected by the application's component inside the constructor, so the
 * instance getInstance returns already has it. Each method logs the response under "geocoder_api"
 * and returns it. When the call throws, the method logs the exception and returns null. A non-2xx
 * response is still returned as is.
 */
package geocoding;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import java.io.IOException;

import app.geo.FeatureFlags;

import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;

public class GeocoderApi {
    private static volatile GeocoderApi _instance = null;

    /**
     * Package-private so GeocoderApiInjector in this package can assign it.
     */
    TMGeoserviceApiService service;

    public static GeocoderApi getInstance() {
        if (_instance == null) {
            synchronized (GeocoderApi.class) {
                if (_instance == null) {
                    _instance = new GeocoderApi();
                }
            }
        }
        return _instance;
    }

    private GeocoderApi() {
        register();
    }

    private void register() {
        TaxophoneApplication.getInstance().getAppComponent().injectGeocoderApi(this);
    }

    public Response forwardGeocode(double longitude, double latitude, int radiusMeters) {
        Response response = null;

        Call<JsonObject> tmGeoserviceCall = service.forwardGeocodeWithTMGeoservice(longitude, latitude, radiusMeters);
        // The call is handed to FeatureFlags before it runs, so it stays reachable from there
        // while this thread blocks in execute.
        FeatureFlags.getInstance().setSearchCall(tmGeoserviceCall);

        try {
            // Retrofit's execute is synchronous, so callers must be off the Android main thread.
            response = tmGeoserviceCall.execute();

            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
        }
        catch (IOException | RuntimeException e) {
            // Runtime exceptions are caught as well as I/O failures, so any failure ends in a null
            // result rather than propagating.
            ErrorLogger.getInstance().logException(e);
        }

        return response;
    }

    public Response getTimezone(double longitude, double latitude) {
        Response response = null;

        // Unlike the other two calls, this one is not registered with FeatureFlags.
        Call<JsonObject> tmGeoserviceCall = service.getTimezoneByCoords(longitude, latitude);

        try {
            response = tmGeoserviceCall.execute();

            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
        }
        catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return response;
    }

    public Response reverseGeocode(String userLang, String countryCode, String searchText, boolean includeStreets, boolean includeHouses, boolean includeCFLCategories, boolean includeCFLNames, int maxCount, double longitude, double latitude, double radius, boolean reverse, String token) {
        Response response = null;

        Call<JsonObject> tmGeoserviceCall = service.reverseGeocodeWithTMGeoservice(userLang, countryCode, searchText, includeStreets, includeHouses, includeCFLCategories, includeCFLNames, maxCount, longitude, latitude, radius, reverse, token);
        // Stored in FeatureFlags' reverse slot, separate from the search slot forwardGeocode uses.
        FeatureFlags.getInstance().setReverseCall(tmGeoserviceCall);

        try {
            response = tmGeoserviceCall.execute();

            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
        }
        catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return response;
    }
}
