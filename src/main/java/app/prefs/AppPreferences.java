package app.prefs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import preferences.PrefsStorage;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import java.util.List;
import java.util.UUID;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.ConfigStore;
import location.LocationProvider;

/**
 * Static accessors over PrefsStorage, each value stored under one of the keys below.
 */
public class AppPreferences {

    private static final String kFirstLoadDone = "FirstLoadDone";
    private static final String kAppId = "AppId";
    private static final String kWord = "Word";
    private static final String kUserPin = "UserPin";
    private static final String kUseFingerprint = "UseFingerPrint";
    private static final String kNeedToRestart = "needToRestart";
    private static final String kDarkModePreference = "useDarkMode";

    public static void clearWord() {
        PrefsStorage.remove(kWord);
    }

    public static void clearUserPin() {
        PrefsStorage.remove(kUserPin);
    }

    public static void clearAppId() {
        PrefsStorage.delete(kAppId);
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A missing or empty id is replaced by a random UUID and saved, so later calls and getAppId
     * return the same value.
     */
    public static String loadOrCreateAppId() {
        String id = PrefsStorage.getString(kAppId);

        if (TextUtils.isEmpty(id)) {
            id = generateUuid();
            saveAppId(id);
        }
        return id;
    }

    public static boolean isFirstLoadDone() {
        return PrefsStorage.getBoolean(kFirstLoadDone);
    }

    public static String getUserPin() {
        return PrefsStorage.getString(kUserPin);
    }

    public static int getDarkModePreference() {
        // Stored as an enum ordinal, defaulting to SYSTEM. Reordering DarkMode would change what
        // saved values mean.
        return PrefsStorage.getInt(kDarkModePreference, DarkMode.SYSTEM.ordinal());
    }

    public static boolean isUseFingerprint() {
        return PrefsStorage.getBoolean(kUseFingerprint);
    }

    public static boolean isNeedToRestart() { return PrefsStorage.getBoolean(kNeedToRestart); }

    public static String getAppId() {
        return PrefsStorage.getString(kAppId);
    }

    /**
     * Defaults to true when unset, so after clearWord this reads true again.
     */
    public static boolean isWord() {
        return PrefsStorage.getBoolean(kWord, true);
    }

    public static void clearUseFingerprint() {
        PrefsStorage.remove(kUseFingerprint);
    }

    public static void setAppId(String appId) {
        PrefsStorage.putString(kAppId, appId);
    }

    private static void saveAppId(String appId) {
        PrefsStorage.putString(kAppId, appId);
    }

    public static void markFirstLoadDone() {
        PrefsStorage.putBoolean(kFirstLoadDone, true);
    }

    public static void setNeedToRestart(boolean needToRestart) {
        PrefsStorage.setBoolean(kNeedToRestart, needToRestart);
    }

    public static void setWord(boolean isWord) {
        PrefsStorage.setBoolean(kWord, isWord);
    }

    /**
     * Null or empty input is ignored rather than clearing the PIN. Use clearUserPin to remove it.
     */
    public static void setUserPin(String value) {
        if (value == null || value.isEmpty())
            return;
        PrefsStorage.putEncryptedString(kUserPin, value);
    }

    public static void setDarkModePreference(int value) {
        PrefsStorage.putInt(kDarkModePreference, value);
    }

    public static void setUseFingerprint(boolean isUseFingerprint) {
        PrefsStorage.setBoolean(kUseFingerprint, isUseFingerprint);
    }

    // --- PIN and biometrics ---

    private static final String kPinEnabled = "PinEnabled";

    public static boolean isPinEnabled() {
        return PrefsStorage.getBoolean(kPinEnabled);
    }

    public static void setPinEnabled(boolean enabled) {
        PrefsStorage.putBoolean(kPinEnabled, enabled);
    }

    /** Biometrics stand under the fingerprint key, so clearUseFingerprint turns them off too. */
    public static boolean isBiometricEnabled() {
        return isUseFingerprint();
    }

    public static void setBiometricEnabled(boolean enabled) {
        setUseFingerprint(enabled);
    }

    // =========================================================================
    // The user's location: the instance holds the one detected in this run, the preferences the
    // last one saved (with its time) for the next start.
    // =========================================================================

    private static final String kLastLatitude = "LastLocationLatitude";
    private static final String kLastLongitude = "LastLocationLongitude";
    private static final String kLastLocationTime = "LastLocationTime";
    private static final String kCityChosen = "CityChosen";
    private static final String kAutoCentering = "AutoCentering";
    private static final String kNeedToCenterMap = "NeedToCenterMap";
    private static final String kLocationRequested = "LocationRequested";
    private static final String kVibrated = "PinVibrated";
    private static final String kSettingsRequestTime = "LocationSettingsRequestTime";
    private static final String kLastOrderTag = "LastOrderTag";

    /** The location settings dialog is offered again a day after it was last asked for. */
    private static final long SETTINGS_DIALOG_PAUSE_MS = 24L * 60 * 60 * 1000;

    private static AppPreferences instance;

    private Location location;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /** The location detected in this run; a non-null one is also saved as the last location. */
    public void setLocation(Location location) {
        this.location = location;
        if (location != null) {
            saveLastLocation(location);
        }
    }

    public Location getLocation() {
        return location;
    }

    public boolean isLocationDetected() {
        return location != null;
    }

    public void saveLastLocation(Location location) {
        if (location == null) {
            return;
        }
        PrefsStorage.putString(kLastLatitude, String.valueOf(location.getLatitude()));
        PrefsStorage.putString(kLastLongitude, String.valueOf(location.getLongitude()));
        PrefsStorage.putLong(kLastLocationTime, location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
    }

    /** The last saved location; null when none was saved. */
    public Location getLastLocation() {
        String lat = PrefsStorage.getString(kLastLatitude);
        String lon = PrefsStorage.getString(kLastLongitude);
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
            return null;
        }
        try {
            Location saved = new Location("saved");
            saved.setLatitude(Double.parseDouble(lat));
            saved.setLongitude(Double.parseDouble(lon));
            saved.setTime(getSavedTime());
            return saved;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** When the last location was saved (0 when none was). */
    public long getSavedTime() {
        return PrefsStorage.getLong(kLastLocationTime);
    }

    public MapGeoPosition getLastPosition() {
        Location last = getLastLocation();
        return last == null ? null : new MapGeoPosition(last.getLatitude(), last.getLongitude());
    }

    public MapGeoPosition getLastMapPosition() {
        return getLastPosition();
    }

    /** Forgets the last saved location. */
    public void resetPosition() {
        PrefsStorage.remove(kLastLatitude);
        PrefsStorage.remove(kLastLongitude);
        PrefsStorage.remove(kLastLocationTime);
    }

    public void clearLocation() {
        location = null;
        resetPosition();
    }

    /** Drops the location of this run; the saved one stays for the next start. */
    public void resetCache() {
        location = null;
    }

    public void resetState() {
        location = null;
    }

    public void release() {
        location = null;
    }

    /** Forgets the location and the choices made about it. */
    public void reset() {
        clearLocation();
        clearLocationFlags();
    }

    public void setCityChosen(boolean chosen) {
        PrefsStorage.putBoolean(kCityChosen, chosen);
    }

    public void setAutoCentering(boolean autoCentering) {
        PrefsStorage.putBoolean(kAutoCentering, autoCentering);
    }

    /** The map still centres on the city's centre when it opens (until it has been centred once). */
    public boolean isCityCenterPreferred() {
        return PrefsStorage.getBoolean(kNeedToCenterMap, true);
    }

    public void setNeedToCenterMap(boolean needToCenterMap) {
        PrefsStorage.putBoolean(kNeedToCenterMap, needToCenterMap);
    }

    /** The device's location has been asked for and not come yet. */
    public boolean isLocationRequested() {
        return PrefsStorage.getBoolean(kLocationRequested, false);
    }

    public void setLocationRequested(boolean requested) {
        PrefsStorage.putBoolean(kLocationRequested, requested);
    }

    /** A location came in this run. */
    public boolean hasLocation() {
        return isLocationDetected();
    }

    /** A location was saved in an earlier run. */
    public boolean hasLastLocation() {
        return getLastLocation() != null;
    }

    public void markVibrated() {
        PrefsStorage.putBoolean(kVibrated, true);
    }

    public void clearLocationFlags() {
        PrefsStorage.remove(kCityChosen);
        PrefsStorage.remove(kAutoCentering);
        PrefsStorage.remove(kVibrated);
    }

    // --- Where the location comes from ---

    private static LocationManager locationManager() {
        return (LocationManager) TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the device's GPS is switched on. */
    public boolean isGpsEnabled() {
        LocationManager manager = locationManager();
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Whether any of the device's own location providers is switched on. */
    public boolean isDeviceLocationEnabled() {
        LocationManager manager = locationManager();
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Whether Google's fused location can be used (Play services present). */
    public boolean isFusedLocationEnabled() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TaxophoneApplication.instance())
                == ConnectionResult.SUCCESS;
    }

    public boolean isCombinedLocationEnabled() {
        return isFusedLocationEnabled() && isDeviceLocationEnabled();
    }

    /** Whether the operator switched on the Yandex locator. */
    public boolean isYandexLocationEnabled() {
        return ConfigStore.getInstance().getBoolean("use_yandex_locator");
    }

    public void setSettingsRequestTime(long time) {
        PrefsStorage.putLong(kSettingsRequestTime, time);
    }

    public boolean isSettingsDialogEnabled() {
        return System.currentTimeMillis() - PrefsStorage.getLong(kSettingsRequestTime) > SETTINGS_DIALOG_PAUSE_MS;
    }

    // --- The last order ---

    public void setLastOrderTag(String tag) {
        if (tag == null) {
            PrefsStorage.remove(kLastOrderTag);
        } else {
            PrefsStorage.putString(kLastOrderTag, tag);
        }
    }

    /** The tag of the order last made in this installation; null when there is none. */
    public String getSession() {
        String tag = PrefsStorage.getString(kLastOrderTag);
        return TextUtils.isEmpty(tag) ? null : tag;
    }

    // --- The city of a place ---

    /**
     * The city whose circle holds the point, the nearest centre winning; null when none does.
     */
    public CityInfo findCityByLocation(double latitude, double longitude, List<CityInfo> cities) {
        if (cities == null) {
            return null;
        }
        CityInfo best = null;
        float bestDistance = Float.MAX_VALUE;
        float[] result = new float[1];
        for (CityInfo city : cities) {
            CityInfo.CityCircle circle = city == null ? null : city.getCityCircle();
            if (circle == null || !circle.centerExists()) {
                continue;
            }
            Location.distanceBetween(latitude, longitude, circle.getLatitude(), circle.getLongitude(), result);
            if (result[0] <= circle.getRadius() && result[0] < bestDistance) {
                bestDistance = result[0];
                best = city;
            }
        }
        return best;
    }

    /**
     * The city of an address: the one named by the address, else the one whose circle holds its
     * point. visibleOnly limits the choice to the cities shown to the user.
     */
    public CityInfo findCityInfo(Address address, boolean visibleOnly) {
        if (address == null) {
            return null;
        }
        List<CityInfo> cities = LocationProvider.getInstance().getCityList(visibleOnly);
        String name = address.getCity();
        if (!TextUtils.isEmpty(name) && cities != null) {
            for (CityInfo city : cities) {
                if (city != null && name.equalsIgnoreCase(city.getName())) {
                    return city;
                }
            }
        }
        if (address.getLatitude() == 0 && address.getLongitude() == 0) {
            return null;
        }
        return findCityByLocation(address.getLatitude(), address.getLongitude(), cities);
    }

    public CityInfo findCityForAddress(Address address, boolean visibleOnly) {
        return findCityInfo(address, visibleOnly);
    }

    public CityInfo resolveCity(Address address, boolean visibleOnly) {
        return findCityInfo(address, visibleOnly);
    }

    public CityInfo getCityInfo(Address address, boolean visibleOnly) {
        return findCityInfo(address, visibleOnly);
    }
}
