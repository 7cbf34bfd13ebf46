/*
 * Base activity that obtains one location fix per request from up to three sources: the
 * LocationObservableSource stream, the Android LocationManager and the Play services fused client.
 * It hands that fix to whichever LocationConsumer is pending. A request clears locationObtained
 * and stores its consumer; requestLocationWithCallback also runs a permission request first.
 * checkLocationSettings then asks the settings client, and on success or after an accepted
 * resolution dialog, updateLocationSources picks the sources from AppPreferences. A source that
 * delivers while locationObtained is false passes the fix to the pending consumers, clears them
 * and stops its own updates; the device and fused paths also store the fix in AppPreferences. A
 * failure of the stream sets locationFailed, which switches on device and fused tracking through
 * restartLocationTracking.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.zenrenix.taxophone.provider.location_provider.internal.YandexLocatorHelper;

import app.prefs.AppPreferences;
import geolocation.FusedLocationCallbackWrapper;
import geolocation.LocationObservableSource;
import bundles.BundleRequest;
import rating.AppRatingManager;
import logging.ErrorLogger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * <pre>
 * Базовая активити для handling location updates
 * Логика в целом такова:
 * Сначала вызывается проверка на пермишны
 * Потом создаются необходимые handlers и providers location приложения
 * В случае ошибки yandex location запрос идет к устройству и в google
 * </pre>
 */
public class LocationActivity extends ConnectivityActivity {
    /**
     * Есть ли location, используется как вспомогательное поле
     * True - есть, false - нет
     */
    private boolean locationObtained;

    /**
     * Subscription to LocationObservableSource.observeLocation(), made in subscribeYandexLocation.
     * It is disposed when that stream yields a usable fix, in onPause, in stopLocationUpdates and
     * in onDestroy.
     */
    private Disposable googleLocationSubscription;
    /**
     * Таймер, по истечении которого берется location от google
     */
    private Disposable fallbackTimer;
    /**
     * Каллбек из {@link LocationActivity#requestDeviceLocation}
     */
    private LocationConsumer pendingLocationCallback;
    /**
     * Каллбек из {@link LocationActivity#requestLocationWithCallback}
     */
    private LocationConsumer pendingResultCallback;

    /**
     * Holds the permission-request subscriptions from requestLocationWithCallback. It is created
     * in onCreate, so requests must come after it, and cleared in onDestroy.
     */
    private CompositeDisposable subscriptions;
    /**
     * Shared by the fused client's updates and the settings check. createFusedClient builds it
     * when fused or fallback tracking is needed; otherwise checkLocationSettings builds it lazily
     * through createLocationRequest.
     */
    private LocationRequest locationRequest;

    /**
     * Helper Fused Location Provider
     */
    private FusedLocationProviderClient fusedClient;
    /**
     * Wrapper handed to the fused client instead of the raw LocationCallback. onPause and
     * stopLocationUpdates release it, and once it reports isReleased(), startFusedUpdates rebuilds
     * it through restartLocationTracking.
     */
    private FusedLocationCallbackWrapper fusedCallback;
    /**
     * Ссылка на {@link LocationManager}
     */
    private LocationManager locationManager;
    /**
     * Stays null unless initLocationManager set locationManager; each createDeviceLocationListener
     * call replaces it.
     */
    private LocationListener deviceLocationListener;
    /**
     * Флаг ошибки запроса yandex location
     * True - была ошибка, false - ошибки не было
     */
    private boolean locationFailed;

    /**
     * Получатель location
     */
    public interface LocationConsumer {
        /**
         * Each pending consumer is called with the first accepted fix, and the field holding it is
         * then set to null, so one registration gets at most one call.
         */
        void onLocationReceived(Location location);
    }


    /**
     * Routes pipeline errors to ErrorLogger: failures of the stream, the timer, the permission
     * request and the settings resolution.
     */
    private static void logError(Throwable t) {
        ErrorLogger.getInstance().logError(t);
    }

    /**
     * Метод, вызываемый при получении location от yandex api
     * @param location Полученный location
     */
    private void onYandexLocation(Location location) { //статические поля обновляем синхронизировано
        // A fix is taken only while no other source has delivered and both coordinates are
        // non-zero. For example, (0.0, 37.6) is dropped although only latitude is zero; the
        // subscription stays open, so the stream may emit again.
        if (!locationObtained
                && location.getLatitude() != 0
                && location.getLongitude() != 0) {
            locationObtained = true;
            // Once a fix is accepted, the stream subscription is disposed so it stops emitting.
            if (googleLocationSubscription != null) {
                googleLocationSubscription.dispose();
                googleLocationSubscription = null;
            }
            if (pendingLocationCallback != null) {
                pendingLocationCallback.onLocationReceived(location);
                pendingLocationCallback = null;
            }
            if (pendingResultCallback != null) {
                pendingResultCallback.onLocationReceived(location);
                pendingResultCallback = null;
            }
            // Storing and logging run under the class lock, the same lock the other sources hold
            // while they log or store a fix.
            synchronized (LocationActivity.class) {
                AppPreferences.getInstance().setLocation(location);
                String logMessage = String.format(
                        "Location obtained from yandex api %1$s",
                        "GPS not used"
                );
                ErrorLogger.getInstance().log(LocationActivity.class, logMessage);
            }
            // When combined mode, an unreachable stream or an earlier failure calls for device
            // data, a 2 s timer is armed that replays this same fix through onGoogleLocation.
            if(shouldRequestDeviceLocation()) {
                scheduleGoogleFallback(location);
            }
        }
    }

    /**
     * Метод в случае ошибки при получении
     * @param throwable Ошибка
     */
    private void onYandexError(Throwable throwable) {
        // locationFailed must be set before restarting. It makes shouldRequestDeviceLocation true,
        // which is what lets createFusedClient, initLocationManager and the listener factories
        // build their objects inside restartLocationTracking.
        locationObtained = false;
        locationFailed = true;

        logError(throwable);

        restartLocationTracking();
    }

    /**
     * Аналог {@link LocationActivity#onYandexLocation} только для google
     * @param location Пришедший от google location
     */
    private void onGoogleLocation(Location location) {
        // Runs when the fallback timer fires, and acts only if locationObtained is still false at
        // that moment. It delivers the captured fix to the pending consumers and disposes the
        // timer, but unlike the other sources it does not write the fix to AppPreferences.
        if (!locationObtained) {
            synchronized (LocationActivity.class) {
                locationObtained = true;
                if (pendingLocationCallback != null) {
                    pendingLocationCallback.onLocationReceived(location);
                    pendingLocationCallback = null;
                }
                if (pendingResultCallback != null) {
                    pendingResultCallback.onLocationReceived(location);
                    pendingResultCallback = null;
                }
                String logMessage = String.format(
                        "Location obtained from google api %1$s",
                        getLocationStatusText()
                );
                ErrorLogger.getInstance().log(LocationActivity.class, logMessage);
                fallbackTimer.dispose();
            }
        }
    }

    /**
     * Аналог {@link LocationActivity#onYandexError} только для google
     * @param throwable Ошибка
     */
    private void onGoogleError(Throwable throwable) {
        // Logs the timer's error and disposes the timer.
        logError(throwable);
        fallbackTimer.dispose();
    }

    /**
     * Нужно ли делать запрос location с устройства
     * @return true - да, иначе - нет
     */
    private boolean shouldRequestDeviceLocation() {
        // True if any of three holds: combined location is enabled in preferences; the stream
        // source is configured but neither Wi-Fi nor a SIM is available; or the stream has failed.
        // For example, stream enabled with a key, Wi-Fi off and SIM absent gives true. Most
        // factories and listeners check this, so its value decides which objects exist.
        return    AppPreferences.getInstance().isCombinedLocationEnabled()
                || (isYandexAvailable() && !hasYandexNetwork())
                || locationFailed;
    }

    /**
     * Установлено ли в настройках использовать location устройства
     * @return true - да, иначе - нет
     */
    private boolean isDeviceLocationPreferred() {
        return AppPreferences.getInstance().isDeviceLocationEnabled();
    }

    /**
     * Read from preferences on every call, so a change takes effect at the next source selection.
     */
    private boolean isFusedLocationPreferred() {
        return AppPreferences.getInstance().isFusedLocationEnabled();
    }


    /**
     * Нужно ли использовать yandex location
     * @return True - включен в настройках и есть ключ, иначе - false
     */
    private boolean isYandexAvailable() {
        // Requires both the preference and a non-empty YandexLocatorHelper.apiKey.
        return AppPreferences.getInstance().isYandexLocationEnabled() && ! TextUtils.isEmpty(YandexLocatorHelper.apiKey);
    }

    /**
     * Метод, заново запускающий location tracking
     */
    private void restartLocationTracking() {
        // Client and manager are created only if still null, so ones kept from onCreate are
        // reused. If permissions are missing, nothing further runs and no updates start.
        if (fusedClient == null) {
            createFusedClient();
        }

        if (locationManager == null) {
            initLocationManager();
        }

        if (! hasLocationPermissionsCompat()) {
            return;
        }

        // The listener and callback are rebuilt on each call; createDeviceLocationListener first
        // unregisters the old listener from the manager.
        createDeviceLocationListener();
        createFusedCallback();
        startDeviceUpdates();
        startFusedUpdates();
    }

    /**
     * Подписка на получение location с yandex
     */
    private void subscribeYandexLocation() {
        // Subscribed on the io scheduler and observed on the main thread, so onYandexLocation and
        // onYandexError touch the activity's fields on the UI thread.
        googleLocationSubscription = LocationObservableSource.observeLocation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        location -> onYandexLocation(location),
                        throwable -> onYandexError(throwable)
        );
    }

    /**
     * Метод, управляющий запросами location
     */
    private void startDeviceUpdates() {
        // Registers the device listener only when permissions are granted, the manager and
        // listener exist and the GPS provider is on, even if getLocationProvider picks NETWORK.
        // minTime 0 and minDistance 0 ask for every fix the provider produces.
        if (hasLocationPermissionsCompat()
                && locationManager != null
                && deviceLocationListener != null
                && isGpsProviderEnabled()) {
            if (deviceLocationListener != null) {
                locationManager.requestLocationUpdates(
                        getLocationProvider(),
                        0L,
                        0.0f,
                        deviceLocationListener
                );
            } else {
                restartLocationTracking();
            }
        }
    }

    private void startFusedUpdates() {
        // Nothing happens without permissions or a client. With a live callback, updates start on
        // the shared locationRequest, and the null Looper makes Play services call back on the
        // calling thread. A missing or released callback sends control to restartLocationTracking,
        // which rebuilds the callback and calls back here.
        if (hasLocationPermissionsCompat()
                && fusedClient != null) {
            if (fusedCallback != null
                    && ! fusedCallback.isReleased()) {
                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, null);
            } else {
                restartLocationTracking();
            }
        }
    }

    private void updateLocationSources() {    //перезапускаем получение местоположения соответственно заданным настройкам
        // Sources are chosen in priority order and the first match wins: fused only; device only;
        // the stream when it is configured and Wi-Fi or a SIM is present; otherwise, if device
        // data is called for, device and fused together, plus the stream when it is reachable and
        // GPS is off in preferences. For example, with both fused and device preferred, only fused
        // updates start; with nothing preferred and no fallback need, nothing starts.
        if (isFusedLocationPreferred()) {
            startFusedUpdates();
        } else if (isDeviceLocationPreferred()) {
            startDeviceUpdates();
        } else if (isYandexAvailable() && hasYandexNetwork()) {
            subscribeYandexLocation();
        } else if (shouldRequestDeviceLocation()) {
            startDeviceUpdates();
            startFusedUpdates();
            if (hasYandexNetwork() && ! AppPreferences.getInstance().isGpsEnabled()) {
                subscribeYandexLocation();
            }
        }
    }

    private void scheduleGoogleFallback(Location location) {
        // Two-second delay, after which the given fix goes to onGoogleLocation. It replaces any
        // earlier timer held in the field.
        fallbackTimer = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onGoogleLocation(location),
                        throwable -> onGoogleError(throwable)
                );
    }

    /**
     * Проверяет, есть ли ключ yandex и Wi-Fi или симка
     * @return true - симка или Wi-Fi есть, иначе - false
     */
    private boolean hasYandexNetwork() {
        // Wi-Fi counts when it is merely enabled, not connected. A SIM counts unless its state is
        // ABSENT or UNKNOWN. Both also need a non-empty YandexLocatorHelper.apiKey.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiAvailable = wifiManager != null && wifiManager.isWifiEnabled();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isSimAvailable = telephonyManager != null
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        return ! TextUtils.isEmpty(YandexLocatorHelper.apiKey) && (isWifiAvailable || isSimAvailable);
    }

    /**
     * Получение метода обновления location
     * @return GPS или NETWORK в зависимости от настроек
     */
    private String getLocationProvider() {
        // NETWORK is chosen only when preferences turn GPS off and the network provider is
        // enabled; otherwise GPS. For example, GPS off in preferences with the network provider
        // disabled still gives GPS.
        return (! AppPreferences.getInstance().isGpsEnabled() && isNetworkProviderEnabled()) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    private int getLocationPriority() {
        // GPS preference on gives high accuracy; off gives balanced power accuracy.
        return AppPreferences.getInstance().isGpsEnabled() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    //  ============================ ЭКЗЭМПЛЯРНЫЕ МЕТОДЫ ===============================
    protected void onResolutionRequired() {}

    /**
     * Создание запроса location. {@link LocationRequest} описывает, насколько часто запрашивать location с устройства
     * @return Собранный request
     */
    protected LocationRequest createLocationRequest() {
        // Same interval, fastest interval and priority as the request built in createFusedClient.
        // In this class it is called only from checkLocationSettings, when locationRequest is
        // still null.
        return LocationRequest.create()
                .setInterval(1000) //ожидаемая интенсивность обновления в ms
                .setFastestInterval(500)//самая быстрая интенсивность обновления в ms
                .setPriority(getLocationPriority());
    }

    /**
     * Остановка location
     */
    protected void stopLocationUpdates() {
        // Fused updates are removed and the wrapper released and nulled, so the next
        // startFusedUpdates rebuilds tracking. The device listener is removed and nulled together
        // with pendingLocationCallback, while pendingResultCallback stays set; the timer and the
        // stream are disposed.
        if (fusedCallback != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
            fusedCallback.release();
            fusedCallback = null;
        }
        if (locationManager != null && deviceLocationListener != null) {
            locationManager.removeUpdates(deviceLocationListener);
            this.pendingLocationCallback = null;
            deviceLocationListener = null;
        }

        if (fallbackTimer != null) {
            fallbackTimer.dispose();
            fallbackTimer = null;
        }

        if (googleLocationSubscription != null) {
            googleLocationSubscription.dispose();
            googleLocationSubscription = null;
        }
    }

    /**
     * Получение Location с предварительным запросом разрешений
     * @param handler Каллбек, получающий location
     * @param showUi Показывает ли пользователю UI ошибки
     */
    protected void requestLocationWithCallback(LocationConsumer handler, boolean showUi) {
        // Clearing the stored location and the flag makes this a fresh request: the next source
        // that delivers is accepted.
        AppPreferences.getInstance().setLocation(null);
        locationObtained = false;
        pendingResultCallback = handler;

        // The permission request runs on io and is observed on the main thread. A granted result
        // continues into checkLocationSettings, a denied one does nothing, and an error is only
        // logged.
        Disposable subscription = createLocationPermissionRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bundleRequest -> onPermissionChecked(showUi, (BundleRequest) bundleRequest),
                        throwable -> logError((Throwable) throwable)
                );
        subscriptions.add(subscription);
    }

    /**
     * Запрос получения location с устройства с проверкой настроек location
     * @param handler Каллбек, получающий location
     * @param showUi Показывает ли пользователю UI ошибки
     */
    protected void requestDeviceLocation(LocationConsumer handler, boolean showUi) {
        locationObtained = false;
        this.pendingLocationCallback = handler;
        // The settings dialog may appear only if the caller allows UI and preferences enable it.
        // If either is false, a failed settings check ends without starting any source.
        checkLocationSettings(showUi && AppPreferences.getInstance().isSettingsDialogEnabled());
    }

    /**
     * Проверка разрешений на получение location
     * @return True, если есть и на coarse и на fine, false остальных случаях
     */
    protected boolean hasLocationPermissions() { //имеет ли пользователь на них разрешение
        // Uses Activity.checkSelfPermission; fine and coarse must both be granted.
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4240 is the request code passed to startResolutionForResult in onSettingsFailed. After
        // the user accepts the settings change, sources are selected again; a cancelled dialog
        // leaves tracking off.
        if (requestCode == 4240 && resultCode == RESULT_OK) {
            updateLocationSources();
        }
    }

    @Override
    @Keep
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before the device listener, and the client before the fused
        // callback, because each factory does nothing while its owner is null. Every step also
        // depends on preferences and permissions at this moment.
        initLocationManager();
        createFusedClient();
        createFusedCallback();
        createDeviceLocationListener();
        // Created last; requestLocationWithCallback adds its subscriptions here.
        subscriptions = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before the client and manager references are dropped. Both pending
        // consumers are nulled, so no fix reaches the destroyed screen.
        if (fusedClient != null) {
            if (fusedCallback != null) {
                fusedClient.removeLocationUpdates(fusedCallback);
                fusedCallback.release();
            }
            fusedClient = null;
        }
        if (fallbackTimer != null) {
            fallbackTimer.dispose();
            fallbackTimer = null;
        }
        if (googleLocationSubscription != null) {
            googleLocationSubscription.dispose();
            googleLocationSubscription = null;
        }
        if (fusedCallback != null) {
            fusedCallback.release();
        }
        fusedCallback = null;
        pendingLocationCallback = null;
        pendingResultCallback = null;
        if (locationManager != null) {
            if (deviceLocationListener != null) {
                locationManager.removeUpdates(deviceLocationListener);
            }
            locationManager = null;
        }
        deviceLocationListener = null;
        // clear() disposes outstanding permission requests before the parent teardown runs.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused, device and fused updates are removed and the stream is disposed. The
        // fields stay set, and the released fused wrapper makes the next startFusedUpdates rebuild
        // tracking.
        if (locationManager != null && deviceLocationListener != null) {
            locationManager.removeUpdates(deviceLocationListener);
        }
        if (fusedClient != null && fusedCallback != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
            fusedCallback.release();
        }
        if (googleLocationSubscription != null && ! googleLocationSubscription.isDisposed()) {
            googleLocationSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sources restart on resume only when no location is stored and AppRatingManager is not
        // active; a fix stored by an earlier request skips this.
        if (AppPreferences.getInstance().getLocation() == null && ! AppRatingManager.getInstance().isActive()) {
            updateLocationSources();
        }
    }

    public boolean isGpsProviderEnabled() { //проверяет, что провайдер включен
        // Returns false rather than failing when the manager was never created. That happens when
        // preferences do not call for device data or permissions were missing in
        // initLocationManager.
        if(locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * Проверяет, что с сохраненного времени прошло не более 30 минут
     */
    protected boolean isLocationFresh() {
        // True until 30 minutes after the saved time: a fix saved at T passes at T+29 min and
        // fails at T+31 min. A saved time in the future also counts as fresh.
        Calendar expiryTime = getLocationExpiryTime();
        return Calendar.getInstance().compareTo(expiryTime) <= 0;
    }

    /**
     * Проверка, что есть разрешения на location. Запрос происходит каждый раз!
     * @return {@code True} в случае если есть, иначе - {@code false}
     */
    protected boolean hasLocationPermissionsCompat() {
        // ContextCompat variant, checked before every start of updates; fine and coarse must both
        // be granted.
        boolean result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        result = result && coarseGranted;
        return result;
    }

    protected boolean isPreferredProviderEnabled() { //можно ли получить доступ к провайдеру данных
        // Queries the system service directly, so it works even while locationManager is null; the
        // provider choice matches getLocationProvider.
        return ((LocationManager)getSystemService(LOCATION_SERVICE))
                .isProviderEnabled(! AppPreferences.getInstance().isGpsEnabled() && isNetworkProviderEnabled()
                        ? LocationManager.NETWORK_PROVIDER
                        : LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled() { //проверяет, что провайдер включен
        // False while locationManager is null, which makes getLocationProvider fall back to GPS.
        if(locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /*
    ПРИВАТНЫЕ МЕТОДЫ
      Нужны как вспомогательные методы при работе с экземплярными методами
     */

    /**
     * Инициализация location manager
     * Выполняется только при нужных настройках и при наличии разрешений на location
     */
    private void initLocationManager() {
        // Leaves locationManager null unless device-only or device-fallback mode is on and
        // permissions are granted at call time; later callers check for null.
        if ((isDeviceLocationPreferred() || shouldRequestDeviceLocation()) && hasLocationPermissions()) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Создание location listener, слушателя обновлений location с устройства
     */
    private void createDeviceLocationListener() {
        // Builds nothing without a manager or when neither device mode nor device fallback is on.
        // An existing listener is unregistered first so the old one stops receiving fixes.
        if ((isDeviceLocationPreferred() || shouldRequestDeviceLocation())
                && locationManager != null) {
            if (deviceLocationListener != null) {
                locationManager.removeUpdates(deviceLocationListener);
                deviceLocationListener = null;
            }
            deviceLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) { //записывает location
                    // Only the first fix is used. In device-preferred mode it is delivered, the
                    // listener unregisters itself and the fix is stored; in fallback mode the
                    // pending timer is cancelled first, then the same happens. If neither mode
                    // holds now, the fix is dropped and the listener stays registered.
                    if (! locationObtained) {
                        if (isDeviceLocationPreferred()) {
                            locationObtained = true;
                            if (pendingLocationCallback != null) {
                                pendingLocationCallback.onLocationReceived(location);
                                pendingLocationCallback = null;
                            }
                            if (pendingResultCallback != null) {
                                pendingResultCallback.onLocationReceived(location);
                                pendingResultCallback = null;
                            }
                            if (locationManager != null) {
                                locationManager.removeUpdates(this);
                            }
                            synchronized (LocationActivity.class) {
                                AppPreferences.getInstance().setLocation(location);
                                String logMessage = String.format("Location obtained from device api %1$s", getLocationStatusText());
                                ErrorLogger.getInstance().log(LocationActivity.class, logMessage);
                            }
                        } else if (shouldRequestDeviceLocation()) {
                            locationObtained = true;
                            if (fallbackTimer != null) {
                                fallbackTimer.dispose();
                                fallbackTimer = null;
                            }
                            if (pendingLocationCallback != null) {
                                pendingLocationCallback.onLocationReceived(location);
                                pendingLocationCallback = null;
                            }
                            if (pendingResultCallback != null) {
                                pendingResultCallback.onLocationReceived(location);
                                pendingResultCallback = null;
                            }
                            if (locationManager != null) {
                                locationManager.removeUpdates(this);
                            }
                            synchronized (LocationActivity.class) {
                                AppPreferences.getInstance().setLocation(location);
                                String logMessage = String.format("Location obtained from device api %1$s", getLocationStatusText());
                                ErrorLogger.getInstance().log(LocationActivity.class, logMessage);
                            }
                        }
                    } else {
                        // A fix arriving after another source delivered only detaches this
                        // listener.
                        if (locationManager != null) {
                            locationManager.removeUpdates(this);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
        }
    }

    private void createFusedClient() {
        if (isFusedLocationPreferred() || shouldRequestDeviceLocation()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationRequest = LocationRequest.create()
                    .setInterval(1000)
                    .setFastestInterval(500)
                    .setPriority(getLocationPriority());
        }
    }

    /**
     * Создание fused callback, слушателя обновлений location от google
     */
    private void createFusedCallback() {
        if ((isFusedLocationPreferred() || shouldRequestDeviceLocation())
                && fusedClient != null) {
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // locationObtained becomes true here only in fused mode or after a stream
                    // failure. In combined or no-network fallback the flag stays false, so the
                    // timer armed below can still run onGoogleLocation.
                    if (! locationObtained) {
                        if (isFusedLocationPreferred() || locationFailed) {
                            locationObtained = true;
                        }
                        // getLastLocation() is the newest fix in this batch.
                        Location location = locationResult.getLastLocation();
                        // Consumers are served only while fused mode or device fallback applies,
                        // and serving either one also cancels the fallback timer.
                        if (pendingLocationCallback != null && (isFusedLocationPreferred() || shouldRequestDeviceLocation())) {
                            pendingLocationCallback.onLocationReceived(location);
                            pendingLocationCallback = null;
                            if (fallbackTimer != null) {
                                fallbackTimer.dispose();
                                fallbackTimer = null;
                            }
                        }
                        if (pendingResultCallback != null && (isFusedLocationPreferred() || shouldRequestDeviceLocation())) {
                            pendingResultCallback.onLocationReceived(location);
                            pendingResultCallback = null;
                            if (fallbackTimer != null) {
                                fallbackTimer.dispose();
                                fallbackTimer = null;
                            }
                        }
                        // Fused and device updates are both stopped after the first result,
                        // whether or not a consumer was served.
                        if (fusedClient != null && fusedCallback != null) {
                            fusedClient.removeLocationUpdates(fusedCallback);
                        }
                        if (locationManager != null && deviceLocationListener != null) {
                            locationManager.removeUpdates(deviceLocationListener);
                        }
                        synchronized (LocationActivity.class) {
                            if (isFusedLocationPreferred() || shouldRequestDeviceLocation()) {
                                String logMessage = String.format(
                                        "Location obtained from google api %1$s",
                                        getLocationStatusText()
                                );
                                ErrorLogger.getInstance().log(LocationActivity.class, logMessage);
                                AppPreferences.getInstance().setLocation(location);
                            }
                        }
                        // A new 2 s timer is armed with this fix whenever device data is called
                        // for.
                        if (shouldRequestDeviceLocation()) {
                            scheduleGoogleFallback(location);
                        }
                    } else {
                        // Later results only detach the fused and device listeners.
                        if (fusedClient != null && fusedCallback != null) {
                            fusedClient.removeLocationUpdates(fusedCallback);
                        }
                        if (locationManager != null && deviceLocationListener != null) {
                            locationManager.removeUpdates(deviceLocationListener);
                        }
                    }
                }
            };

            // The wrapper, not the raw callback, is what the client registers and what release()
            // disables.
            fusedCallback = new FusedLocationCallbackWrapper(callback);
        }
    }

    /**
     * Логика успешной проверки настроек location
     * @param result Вернувшиеся настройки с устройства
     */
    private void onSettingsResolved(LocationSettingsResponse result) {
        // Settings are satisfied, so sources are selected right away; the response is not
        // inspected.
        updateLocationSources();
    }

    /**
     * Действие в случае проблемы с location
     * @param showUi Показывать ли UI ошибки
     * @param exception Ошибка
     */
    private void onSettingsFailed(boolean showUi, java.lang.Exception exception) {
        // Only a resolvable failure with UI allowed leads anywhere. The hook runs, the request
        // time is saved to preferences and the system dialog opens with code 4240, answered in
        // onActivityResult. If the intent cannot be sent, sources are selected anyway.
        if (showUi && exception instanceof ResolvableApiException) {
            onResolutionRequired();

            try {
                AppPreferences.getInstance().setSettingsRequestTime(System.currentTimeMillis());
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                resolvable.startResolutionForResult(this, 4240);
            } catch (IntentSender.SendIntentException e) {
                logError(e);
                updateLocationSources();
            }
        }
    }

    private void onPermissionChecked(boolean showUi, BundleRequest bundle) { //обработка отмены
        // A denied permission result ends the request silently.
        if (bundle.granted) {
            checkLocationSettings(showUi);
        }
    }

    /**
     * Проверка настроек location в появившемся диалоговом окне
     */
    private void checkLocationSettings(boolean showUi) {
        // Without permissions the check is skipped and no source starts.
        if (! hasLocationPermissions()) {
            return;
        }

        if (locationRequest == null) {
            locationRequest = createLocationRequest();
        }
        LocationSettingsRequest.Builder requestBuilder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(requestBuilder.build());

        // Both listeners are bound to this activity, so Play services removes them when the
        // activity stops; a result arriving after that is not delivered.
        task.addOnSuccessListener(this, LocationActivity.this::onSettingsResolved);
        task.addOnFailureListener(this, ex -> onSettingsFailed(showUi, ex));
    }

    /**
     * Внутренний метод; возвращает текущий статус location
     * @return "using GPS" в случае настройки на GPS, "GPS not used" в остальных случаях настроек
     */
    private String getLocationStatusText() {
        return AppPreferences.getInstance().isGpsEnabled() ? "using GPS" : "GPS not used";
    }

    /**
     * Сохраненное в настройках время плюс 30 минут
     * @return Время окончания срока
     */
    private Calendar getLocationExpiryTime() {
        Calendar validityTime = Calendar.getInstance();
        validityTime.setTimeInMillis(AppPreferences.getInstance().getSavedTime());
        // Expiry is the saved millisecond timestamp plus 30 minutes, computed in the default
        // calendar and time zone.
        int MINUTES = 30;
        validityTime.add(Calendar.MINUTE, MINUTES);
        return validityTime;
    }
}
