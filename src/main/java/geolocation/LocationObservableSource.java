/*
 * Turns the Wi-Fi access points the device currently sees into a single position. buildRadioCells
 * gathers them into a JSON body, observeLocation sends that body through the shared
 * YandexGeocodingClient once subscribed, and parseLocation reads location.point from the answer
 * into a Location. A missing or malformed answer ends the stream with an error instead of
 * producing an empty or zero position.
 */
package geolocation;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.Response;
import yandex.YandexGeocodingClient;

/**
 * The client's location by the networks around it: the Wi-Fi access points the device sees are
 * sent to the Yandex locator and its answer becomes a Location of provider "yandex".
 */
public final class LocationObservableSource {

    private static final String PROVIDER = "yandex";

    private LocationObservableSource() {
    }

    /** One location, or an error when the locator gives no answer; runs on the subscribing thread. */
    public static Observable<Location> observeLocation() {
        // fromCallable waits until subscription before scanning and sending, and each new
        // subscription repeats both; an exception thrown inside reaches the subscriber as onError.
        return Observable.fromCallable(() -> {
            Response response = YandexGeocodingClient.getInstance().locateWithYandexLocator(buildRadioCells());
            // A null response, a non-2xx status and a body without the expected shape all end up
            // as null, which then triggers the exception below.
            Location location = response != null && response.isSuccessful()
                    ? parseLocation((JsonObject) response.body()) : null;
            if (location == null) {
                throw new IllegalStateException("Yandex locator gave no location");
            }
            return location;
        });
    }

    private static JsonObject buildRadioCells() {
        JsonObject body = new JsonObject();
        JsonArray wifi = new JsonArray();
        WifiManager wifiManager = (WifiManager) TaxophoneApplication.instance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = null;
        try {
            // With no Wi-Fi service or no permission, results stays null and the request still
            // goes out with an empty wifi array.
            results = wifiManager != null ? wifiManager.getScanResults() : null;
        } catch (SecurityException e) {
            // Without the location permission the scan results are not readable.
        }
        if (results != null) {
            for (ScanResult result : results) {
                JsonObject point = new JsonObject();
                point.addProperty("bssid", result.BSSID);
                point.addProperty("signal_strength", result.level);
                wifi.add(point);
            }
        }
        body.add("wifi", wifi);
        return body;
    }

    private static Location parseLocation(JsonObject body) {
        // Each missing or non-object step of location.point.lat/lon returns null, so a partial
        // answer never becomes a position at 0,0.
        if (body == null || !body.has("location") || !body.get("location").isJsonObject()) {
            return null;
        }
        JsonObject location = body.getAsJsonObject("location");
        if (!location.has("point") || !location.get("point").isJsonObject()) {
            return null;
        }
        JsonObject point = location.getAsJsonObject("point");
        if (!point.has("lat") || !point.has("lon")) {
            return null;
        }
        Location result = new Location(PROVIDER);
        result.setLatitude(point.get("lat").getAsDouble());
        result.setLongitude(point.get("lon").getAsDouble());
        // Accuracy is optional; without it the Location reports no accuracy.
        if (location.has("accuracy")) {
            result.setAccuracy(location.get("accuracy").getAsFloat());
        }
        // The time is the moment the answer was parsed, not the moment of the scan.
        result.setTime(System.currentTimeMillis());
        return result;
    }
}
