package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import retrofit2.Response;

/**
 * Where the client is: the device's last location, the taxi operators (VTMs) the server lists with
 * their cities, the operator and city chosen, and the call-back waits started from the order
 * screens. Choices are kept in the "location" preferences.
 */
public class LocationProvider {

    private static final String PREFS = "location";
    private static final String KEY_VTM = "vtm_key";
    private static final String KEY_CITY = "city";
    private static final String KEY_LAST_CITY = "last_city";
    private static final String KEY_CITY_SELECTED = "city_selected";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_CACHE_TIMESTAMP = "cache_timestamp";
    private static final String KEY_PROGRAM_KEY = "LastProgramKey";

    private static volatile LocationProvider instance;

    private final Gson gson = new Gson();
    private final BehaviorSubject<VtmInfo> vtmInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<CityInfo> citySubject = BehaviorSubject.create();

    private List<VtmInfo> vtmList = new ArrayList<>();
    private CityInfo currentCity;
    private Location lastLocation;
    private String provider;
    private boolean cityChanged;
    private boolean cityOfferActive;

    private long driverCallUntil;
    private long dispatcherCallUntil;
    /** Seconds the server asks to wait before repeating a request; null when it sets none. */
    private Long primaryDelay;
    private Long secondaryDelay;

    public static LocationProvider getInstance() {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- operators (VTMs) and cities ----

    /** Loads the operators and their cities from the server; with force even when already loaded. */
    public Completable refresh(boolean force) {
        return Completable.fromAction(() -> {
            if (!force && !vtmList.isEmpty()) {
                return;
            }
            loadVtms();
        });
    }

    private void loadVtms() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getVtmList(getLogin());
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonObject data = body.getAsJsonObject("data");
        List<VtmInfo> list = new ArrayList<>();
        if (data != null && data.has("vtms") && data.get("vtms").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("vtms")) {
                list.add(gson.fromJson(element, VtmInfo.class));
            }
        }
        vtmList = list;
        primaryDelay = longOrNull(data, "primary_delay");
        secondaryDelay = longOrNull(data, "secondary_delay");
        VtmInfo vtm = getVtmInfo();
        if (vtm != null) {
            vtmInfoSubject.onNext(vtm);
        }
        String savedCity = prefs().getString(KEY_CITY, null);
        CityInfo city = findCity(savedCity);
        if (city != null) {
            currentCity = city;
        }
    }

    private static Long longOrNull(JsonObject data, String name) {
        if (data == null || !data.has(name) || data.get(name).isJsonNull()) {
            return null;
        }
        return data.get(name).getAsLong();
    }

    public List<VtmInfo> getVtmList() {
        return new ArrayList<>(vtmList);
    }

    /** The operators that serve the city. */
    public List<VtmInfo> getVtmsInCity(CityInfo city) {
        List<VtmInfo> result = new ArrayList<>();
        if (city == null) {
            return result;
        }
        for (VtmInfo vtm : vtmList) {
            if (vtm.getCities() != null && vtm.getCities().contains(city)) {
                result.add(vtm);
            }
        }
        return result;
    }

    /** The chosen operator's key; a city with one operator has that one, and so has a list of one. */
    public String getVtmKey() {
        String key = prefs().getString(KEY_VTM, null);
        List<VtmInfo> inCity = getVtmsInCity(getCurrentCity());
        if (inCity.size() == 1) {
            key = inCity.get(0).getKey();
        } else if (TextUtils.isEmpty(key) && vtmList.size() == 1) {
            key = vtmList.get(0).getKey();
        }
        return key;
    }

    public void setVtmKey(String key) {
        prefs().edit().putString(KEY_VTM, key).apply();
        VtmInfo vtm = getVtmInfo();
        if (vtm != null) {
            vtmInfoSubject.onNext(vtm);
        }
    }

    /** The chosen operator, or null while none is chosen or the list is not loaded. */
    public VtmInfo getVtmInfo() {
        String key = getVtmKey();
        for (VtmInfo vtm : vtmList) {
            if (vtm != null && TextUtils.equals(vtm.getKey(), key)) {
                return vtm;
            }
        }
        return null;
    }

    public VtmInfo getCurrentVtm() {
        return getVtmInfo();
    }

    public void cancelDriverCallBack() {
        callback.CallBackManager.getInstance().cancelDriverCallBack();
    }

    public void cancelDispatcherCallBack() {
        callback.CallBackManager.getInstance().cancelDispatcherCallBack();
    }

    public VtmInfo getCurrentVtmInfo() {
        return getVtmInfo();
    }

    public VtmInfo getSelectedVtm() {
        return getVtmInfo();
    }

    public Observable<VtmInfo> getVtmInfoObservable() {
        return vtmInfoSubject;
    }

    public Observable<VtmInfo> observeVtmInfo() {
        return vtmInfoSubject;
    }

    /** The program (operator) key the server's settings are stored under. */
    public String getProgramKey() {
        String key = getVtmKey();
        if (!TextUtils.isEmpty(key)) {
            prefs().edit().putString(KEY_PROGRAM_KEY, key).apply();
        }
        return key;
    }

    public String getSelectedGroupId() {
        return getVtmKey();
    }

    public boolean isVtmMissing() {
        return getVtmInfo() == null;
    }

    /** The chosen city has several operators and none of them is chosen. */
    public boolean isVtmSelectionRequired() {
        List<VtmInfo> inCity = getVtmsInCity(getCurrentCity());
        return inCity.size() > 1 && !inCity.contains(getVtmInfo());
    }

    /** The chosen city has one operator. */
    public boolean hasSingleCompany() {
        return getVtmsInCity(getCurrentCity()).size() == 1;
    }

    /** The cities of the chosen operator. */
    public List<CityInfo> getCities() {
        VtmInfo vtm = getVtmInfo();
        List<CityInfo> cities = new ArrayList<>();
        if (vtm != null && vtm.getCities() != null) {
            cities.addAll(vtm.getCities());
        }
        return cities;
    }

    /** The cities of the chosen operator; with allOperators, those of every operator. */
    public List<CityInfo> getCities(boolean allOperators) {
        return allOperators ? getAllCities(false) : getCities();
    }

    /** The cities of every operator; with visibleOnly, those shown in the city list. */
    public List<CityInfo> getAllCities(boolean visibleOnly) {
        List<CityInfo> cities = new ArrayList<>();
        for (VtmInfo vtm : vtmList) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city != null && (!visibleOnly || city.isVisible()) && !cities.contains(city)) {
                    cities.add(city);
                }
            }
        }
        return cities;
    }

    public List<CityInfo> getCityList(boolean visibleOnly) {
        return getAllCities(visibleOnly);
    }

    private CityInfo findCity(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (CityInfo city : getAllCities(false)) {
            if (name.equalsIgnoreCase(city.getName())) {
                return city;
            }
        }
        return null;
    }

    public boolean hasCity() {
        return getCurrentCity() != null;
    }

    public boolean isKnownCity(String name) {
        return findCity(name) != null;
    }

    public CityInfo getCurrentCity() {
        if (currentCity == null) {
            currentCity = findCity(prefs().getString(KEY_CITY, null));
        }
        return currentCity;
    }

    public CityInfo getSelectedCity() {
        return getCurrentCity();
    }

    /** The operator's first city, else the first city known. */
    public CityInfo getDefaultCity() {
        List<CityInfo> cities = getCities();
        if (cities.isEmpty()) {
            cities = getAllCities(false);
        }
        return cities.isEmpty() ? null : cities.get(0);
    }

    public CityInfo getCityInfo() {
        return getCurrentCity();
    }

    /** The chosen city's name, or null. */
    public String getCity() {
        CityInfo city = getCurrentCity();
        return city != null ? city.getName() : prefs().getString(KEY_CITY, null);
    }

    public String getCurrentCityId() {
        CityInfo city = getCurrentCity();
        return city != null ? String.valueOf(city.getGeoObjectId()) : null;
    }

    /** Key of the operator and city the client orders in; stored values are kept per key. */
    public String getCurrentId() {
        String vtm = getVtmKey();
        String city = getCurrentCityId();
        return (vtm == null ? "" : vtm) + ":" + (city == null ? "" : city);
    }

    public void setCurrentCity(CityInfo city) {
        setCity(city);
    }

    public void setCity(CityInfo city) {
        this.currentCity = city;
        if (city != null) {
            for (CityInfo other : getAllCities(false)) {
                other.setSelected(other == city);
            }
        }
    }

    public void setSelectedCity(CityInfo city) {
        setCity(city);
    }

    public void saveCity(CityInfo city) {
        if (city != null) {
            prefs().edit().putString(KEY_CITY, city.getName()).apply();
        }
    }

    public void setLastCity(CityInfo city) {
        if (city != null) {
            prefs().edit().putString(KEY_LAST_CITY, city.getName()).putString(KEY_CITY, city.getName()).apply();
        }
    }

    public void setCitySelected(boolean selected) {
        prefs().edit().putBoolean(KEY_CITY_SELECTED, selected).apply();
    }

    public boolean isManualCitySelection() {
        return prefs().getBoolean(KEY_CITY_SELECTED, false);
    }

    public void setCityChanged(boolean changed) {
        this.cityChanged = changed;
    }

    /** The city changed since resetChanged. */
    public boolean isChanged() {
        return cityChanged;
    }

    public void resetChanged() {
        cityChanged = false;
    }

    public void notifyCityChanged(CityInfo city) {
        if (city != null) {
            citySubject.onNext(city);
        }
        cityChanged = false;
    }

    /** The client confirmed the city: it becomes the current one and is stored. */
    public void setConfirmedCity(CityInfo city) {
        setCity(city);
        saveCity(city);
    }

    /** Tells the listeners that the confirmed city now applies. */
    public void applyCity() {
        CityInfo city = getCurrentCity();
        cityChanged = true;
        if (city != null) {
            citySubject.onNext(city);
        }
    }

    /** The city screen can be left only when some city is already chosen. */
    public boolean isBackAllowed() {
        return hasCity();
    }

    /** The provider's own instance of the city with the same name; the given one if none. */
    public CityInfo resolveCity(CityInfo city) {
        CityInfo known = city != null ? findCity(city.getName()) : null;
        return known != null ? known : city;
    }

    public void setCurrentVtm(VtmInfo vtm) {
        if (vtm != null) {
            setVtmKey(vtm.getKey());
        }
    }

    public void setConfirmedVtm(VtmInfo vtm) {
        setCurrentVtm(vtm);
    }

    public void setManualSelection(boolean manual) {
        setCitySelected(manual);
    }

    public boolean isCitySelectionRequired() {
        return getCurrentCity() == null && getAllCities(true).size() > 1;
    }

    /** A city is offered to the client while none is chosen and there are several to choose from. */
    public boolean isCityOfferEnabled() {
        return !isManualCitySelection() && getAllCities(true).size() > 1;
    }

    public boolean isCityOfferActive() {
        return cityOfferActive || cityChanged;
    }

    /** Loads the operators when needed and picks the city: the stored one, else the only one. */
    public Completable detectCity(boolean force) {
        return refresh(force).andThen(Completable.fromAction(() -> {
            CityInfo city = getCurrentCity();
            if (city == null) {
                List<CityInfo> cities = getCities();
                if (cities.size() == 1) {
                    city = cities.get(0);
                } else {
                    cityOfferActive = !cities.isEmpty();
                }
            }
            if (city != null) {
                setCity(city);
                saveCity(city);
                citySubject.onNext(city);
            }
        }));
    }

    /** Forgets the chosen operator and city. */
    public void reset() {
        prefs().edit().remove(KEY_VTM).remove(KEY_CITY).remove(KEY_CITY_SELECTED).apply();
        currentCity = null;
        cityChanged = false;
        cityOfferActive = false;
    }

    public boolean isFirstLaunchTimeSaved() {
        return prefs().contains(KEY_FIRST_LAUNCH);
    }

    public void setFirstLaunchTime(long time) {
        prefs().edit().putLong(KEY_FIRST_LAUNCH, time).apply();
    }

    public boolean hasCacheTimestamp() {
        return prefs().contains(KEY_CACHE_TIMESTAMP);
    }

    public void setCacheTimestamp(long time) {
        prefs().edit().putLong(KEY_CACHE_TIMESTAMP, time).apply();
    }

    // ---- the user ----

    public String getLogin() {
        return AuthManager.getInstance().getPhone();
    }

    public String getDeviceId() {
        return ApplicationProvider.getInstance().getDeviceId();
    }

    // ---- device location ----

    /** Reads the newest location the device's providers know (needs the location permission); none known is no error. */
    public Completable requestLocation(boolean anyProvider) {
        return Completable.fromAction(() -> {
            Location location = readLastKnownLocation(anyProvider);
            if (location != null) {
                lastLocation = location;
                provider = location.getProvider();
            }
        });
    }

    @SuppressLint("MissingPermission")
    private Location readLastKnownLocation(boolean anyProvider) {
        Context context = TaxophoneApplication.instance();
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String name : anyProvider ? manager.getAllProviders() : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(name);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public String getProvider() {
        return provider;
    }

    public Location getLastLocation() {
        if (lastLocation == null) {
            Location location = readLastKnownLocation(false);
            if (location != null) {
                lastLocation = location;
                provider = location.getProvider();
            }
        }
        return lastLocation;
    }

    public Location getLastPosition() {
        return getLastLocation();
    }

    public MapGeoPosition getCurrentPosition() {
        Location location = getLastLocation();
        return location != null ? new MapGeoPosition(location) : null;
    }

    public boolean hasLocation() {
        return getLastLocation() != null;
    }

    // ---- call-back waits (the driver or the dispatcher calls the client back) ----

    /** Asks the server to have the driver call the client back, and waits for the call. */
    public void callDriver() {
        driverCallUntil = SystemClock.elapsedRealtime() + waitMillis();
        requestCallBack("driver");
    }

    /** Asks the server to have the dispatcher call the client back, and waits for the call. */
    public void callDispatcher() {
        dispatcherCallUntil = SystemClock.elapsedRealtime() + waitMillis();
        requestCallBack("dispatcher");
    }

    private void clearWait(String to) {
        if ("driver".equals(to)) {
            driverCallUntil = 0;
        } else {
            dispatcherCallUntil = 0;
        }
    }

    private long waitMillis() {
        Long seconds = secondaryDelay != null ? secondaryDelay : primaryDelay;
        return (seconds != null ? seconds : 60L) * 1000L;
    }

    private void requestCallBack(String to) {
        com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder order =
                app.order.OrderFacade.getInstance().getCurrentOrder();
        if (order == null) {
            clearWait(to);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getOrderId());
        body.addProperty("to", to);
        Completable.fromAction(() -> ApiClient.getInstance().requestCallBack(getLogin(), body))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnError(error -> clearWait(to))
                .onErrorComplete()
                .subscribe();
    }

    public boolean isDriverCallActive() {
        return driverCallUntil > SystemClock.elapsedRealtime();
    }

    public boolean isDispatcherCallActive() {
        return dispatcherCallUntil > SystemClock.elapsedRealtime();
    }

    /** A new call-back can be asked while none is waited for. */
    public boolean isDriverPhoneAvailable() {
        return !isDriverCallActive();
    }

    public boolean isDispatcherPhoneAvailable() {
        return !isDispatcherCallActive();
    }

    public boolean isDriverCallAvailable() {
        return isDriverPhoneAvailable();
    }

    public boolean isDispatcherCallAvailable() {
        return isDispatcherPhoneAvailable();
    }

    /** Time left until the driver's call-back, as mm:ss; "" when none is waited for. */
    public String getDriverWaitTime() {
        return formatWait(driverCallUntil);
    }

    public String getDispatcherWaitTime() {
        return formatWait(dispatcherCallUntil);
    }

    /** Whole seconds left until the driver's call-back; null when none is waited for. */
    public Long getDriverCallRemainingSeconds() {
        return driverCallUntil == 0 ? null : Math.max(0L, (driverCallUntil - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    private static String formatWait(long until) {
        long left = until - SystemClock.elapsedRealtime();
        if (until == 0) {
            return "";
        }
        if (left <= 0) {
            return "00:00";
        }
        long seconds = (left + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public Long getPrimaryDelay() {
        return primaryDelay;
    }

    public Long getSecondaryDelay() {
        return secondaryDelay;
    }

    public void onDriverWaitFinished() {
        driverCallUntil = 0;
    }

    public void onDispatcherWaitFinished() {
        dispatcherCallUntil = 0;
    }

    public void stopDriverCall() {
        driverCallUntil = 0;
    }

    public void stopDispatcherCall() {
        dispatcherCallUntil = 0;
    }

    public void stopDriverTracking() {
        driverCallUntil = 0;
    }

    public void stopDispatcherTracking() {
        dispatcherCallUntil = 0;
    }

    public void resetCallState() {
        driverCallUntil = 0;
        dispatcherCallUntil = 0;
    }

    public static LocationProvider provide() {
        return getInstance();
    }
}
