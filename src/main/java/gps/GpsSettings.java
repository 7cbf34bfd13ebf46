package gps;

import android.location.Location;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Locale;

import app.prefs.AppPreferences;
import config.ConfigStore;
import location.LocationProvider;

/**
 * The map and location settings: which map the operator chose and its zoom limits (from the
 * service configuration, ConfigStore), how the location is asked for, and the places the map
 * starts from (the current position, the chosen city's centre, the last saved position).
 */
public class GpsSettings {

    public enum MapProviderType {
        GOOGLE,
        GOOGLE_SATELLITE,
        YANDEX,
        OSM,
        DOUBLE_GIS,
        DOUBLE_GIS_VECTOR,
        CUSTOM,
        /** No map is shown. */
        NONE
    }

    private static final float DEFAULT_ZOOM = 15f;
    private static final float DETAIL_ZOOM = 17f;
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;
    private static final int DEFAULT_ACCURACY_METERS = 100;
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private static GpsSettings instance;

    private boolean apiKeySet;

    public static synchronized GpsSettings getInstance() {
        if (instance == null) {
            instance = new GpsSettings();
        }
        return instance;
    }

    private static ConfigStore config() {
        return ConfigStore.getInstance();
    }

    // --- The map ---

    /** The map the operator chose ("map_type"); OpenStreetMap, which needs no key, when none is set. */
    public MapProviderType getMapProviderType() {
        String type = config().getString("map_type");
        if (type != null && !type.isEmpty()) {
            try {
                return MapProviderType.valueOf(type.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // an unknown map type falls back below
            }
        }
        return MapProviderType.OSM;
    }

    public MapProviderType getMapProvider() {
        return getMapProviderType();
    }

    public boolean isNewMapSdk() {
        return config().getBoolean("new_map_sdk");
    }

    /** A custom map needs the address of its tiles. */
    public boolean isCustomMapUnavailable() {
        String url = config().getString("custom_map_url");
        return url == null || url.trim().isEmpty();
    }

    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    // --- Zoom ---

    public float getDefaultZoom() {
        double zoom = config().getDouble("default_zoom");
        return zoom > 0 ? (float) zoom : DEFAULT_ZOOM;
    }

    public float getZoom() {
        return getDefaultZoom();
    }

    public float getDetailZoom() {
        double zoom = config().getDouble("detail_zoom");
        return zoom > 0 ? (float) zoom : DETAIL_ZOOM;
    }

    public int getMinZoom() {
        int zoom = config().getInt("min_zoom");
        return zoom > 0 ? zoom : MIN_ZOOM;
    }

    public int getMaxZoom() {
        int zoom = config().getInt("max_zoom");
        return zoom > 0 ? zoom : MAX_ZOOM;
    }

    /** Whether the operator limits the zoom (min_zoom or max_zoom set). */
    public boolean isZoomLimited() {
        return config().getInt("min_zoom") > 0 || config().getInt("max_zoom") > 0;
    }

    public boolean isCustomZoomEnabled() {
        return config().getBoolean("custom_zoom");
    }

    public boolean isExpandBoundsDisabled() {
        return config().getBoolean("disable_expand_bounds");
    }

    // --- Asking for the location ---

    public int getAccuracy() {
        int accuracy = config().getInt("gps_accuracy");
        return accuracy > 0 ? accuracy : DEFAULT_ACCURACY_METERS;
    }

    public int getTimeoutSeconds() {
        int timeout = config().getInt("gps_timeout");
        return timeout > 0 ? timeout : DEFAULT_TIMEOUT_SECONDS;
    }

    public int getLocationTimeoutSeconds() {
        return getTimeoutSeconds();
    }

    public boolean isGpsEnabled() {
        return AppPreferences.getInstance().isGpsEnabled();
    }

    // --- Places ---

    public MapGeoPosition getCurrentPosition() {
        return LocationProvider.getInstance().getCurrentPosition();
    }

    public MapGeoPosition getLastPosition() {
        return AppPreferences.getInstance().getLastPosition();
    }

    public double getLatitude() {
        Location last = AppPreferences.getInstance().getLastLocation();
        return last == null ? 0 : last.getLatitude();
    }

    public double getLongitude() {
        Location last = AppPreferences.getInstance().getLastLocation();
        return last == null ? 0 : last.getLongitude();
    }

    /** The centre of the chosen city, else the last saved position (null when neither is known). */
    public MapGeoPosition getDefaultPosition() {
        MapGeoPosition center = getCenter();
        return center != null ? center : getLastPosition();
    }

    public MapGeoPosition getMapPosition() {
        return getDefaultPosition();
    }

    /** The centre of the chosen city's circle; null without one. */
    public MapGeoPosition getCenter() {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        CityInfo.CityCircle circle = city == null ? null : city.getCityCircle();
        if (circle == null || !circle.centerExists()) {
            return null;
        }
        return new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
    }

    /** The radius of the chosen city's circle in km (0 without one). */
    public double getRadiusKm() {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        CityInfo.CityCircle circle = city == null ? null : city.getCityCircle();
        return circle == null ? 0 : circle.getRadius() / 1000.0;
    }

    /** The pin drawn for the departure (true) or the destination (false). */
    public int getPinIcon(boolean departure) {
        return departure ? R.drawable.ic_departure_for_pin : R.drawable.ic_arrival_for_pin;
    }

    public int getMarkerOptions(boolean departure) {
        return getPinIcon(departure);
    }

    /** Crews are looked for within the chosen city's circle. */
    public double getSearchRadiusKm() {
        return getRadiusKm();
    }

    /** Around a position, the location accuracy in metres counts as the same place. */
    public int getBaseRadius() {
        return getAccuracy();
    }

    /** The map's centre: the last saved position (0 when none is known). */
    public double getCenterLatitude() {
        MapGeoPosition last = getLastPosition();
        return last == null ? 0 : last.getLatitude();
    }

    public double getCenterLongitude() {
        MapGeoPosition last = getLastPosition();
        return last == null ? 0 : last.getLongitude();
    }

    private tiles.VtmGroupManager groupManager;
    private tiles.VtmGroupManager overlayGroupManager;

    /** The tiles of the OpenStreetMap map ("osm_map_url" of the service configuration). */
    public synchronized tiles.VtmGroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = new tiles.VtmGroupManager("osm");
        }
        return groupManager;
    }

    /** The tiles drawn over the OpenStreetMap map ("custom_map_url"). */
    public synchronized tiles.VtmGroupManager getOverlayGroupManager() {
        if (overlayGroupManager == null) {
            overlayGroupManager = new tiles.VtmGroupManager("custom");
        }
        return overlayGroupManager;
    }
}
