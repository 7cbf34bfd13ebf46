package app.geo;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.CommonNetworkManager;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingProvider;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingSettings;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.io.IOException;
import java.util.ArrayList;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import java.util.List;

import app.auth.AuthManager;
import app.order.OrderFacade;

import app.settings.CrewTypeRepository;

import app.favorite.model.RoutePointFocus;

import api.ApiClient;

import routes.RouteManager;

import retrofit2.Call;

import io.reactivex.rxjava3.core.Single;

/**
 * Фасад геокодирования.
 * Хранит состояние поиска адресов и делегирует запросы GeocodingProvider,
 * GeocodingSettings и CommonNetworkManager.
 */
public class FeatureFlags implements geocoding.GeocodeOptions {

    /**
     * Created lazily on the first getInstance call and never replaced, so all search state below
     * lives in this single object.
     */
    private static FeatureFlags instance;

    /**
     * Курсоры результатов поиска.
     */
    private List searchCursors;

    /**
     * Курсоры второго списка поиска.
     */
    private List reverseCursors;

    private Call reverseCall;

    private Call searchCall;

    private String cityName;

    private String countryCode;

    /**
     * Флаг разрешения на геолокацию.
     */
    private boolean hasLocationPermission;

    /**
     * Флаг активности поиска.
     */
    private boolean searchLoading;

    /**
     * Флаг C (включён по умолчанию).
     */
    private boolean enabledFlagC = true;

    /**
     * Флаг G (включён по умолчанию).
     */
    private boolean enabledFlagG = true;

    /**
     * Флаг E (false по умолчанию).
     */
    private boolean hasSearchResults = false;

    /**
     * Флаг B (false по умолчанию).
     */
    private boolean hasCityCode = false;

    /**
     * Each instance owns its own network manager, which serves coordinate-based searches.
     */
    private final CommonNetworkManager geocodingProvider = new CommonNetworkManager();

    /** The user's finger is on the map: the camera is not moved for them meanwhile. */
    private boolean mapTouched;

    /** A geocoding answer has arrived for the current map position. */
    private boolean geocoded;

    /** A delayed selection check is waiting to run. */
    private boolean checkScheduled;

    /** An address change waits to be applied. */
    private boolean pending;

    public static FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    /**
     * Получить код страны.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Значение из настроек геокодирования.
     */
    public String getLanguage() {
        return GeocodingSettings.getYandexSearchApiKey();
    }

    /**
     * Получить строку координат в формате "долгота,широта".
     */
    public String getCoordinatesString() {
        // Longitude comes first here, the reverse of getCurrentPositionString.
        return String.format("%1$s,%2$s",
                GeocodingSettings.getMapLongitude(),
                GeocodingSettings.getMapLatitude());
    }

    /**
     * Получить строку координат в формате "широта,долгота".
     */
    public String getCurrentPositionString() {
        // Latitude comes first. With %s, a double is printed through toString, so the decimal
        // separator is a dot whatever the locale, for example "55.75,37.62".
        return String.format("%1$s,%2$s", getLatitude(), getLongitude());
    }

    /**
     * Поиск по строке запроса.
     * Вызывает searchProviderAddress → GeocodingProvider.
     */
    public Single<ArrayList<SuggestedAddress>> searchAddress(String query, AddressForOnlyHousesSearch current, RoutePointFocus focus, String endRoutePoint) {
        // The provider is reached only through the lambda passed to Single.fromCallable, which captures the four
        // arguments as given.
        return Single.fromCallable(() -> searchProviderAddress(query, current, focus, endRoutePoint));
    }

    /**
     * Поиск по строке и координатам.
     * Вызывает fetchEntrancePoints из CommonNetworkManager.
     */
    public Single<List<EntrancePoint>> searchByCoordinates(String query, double latitude, double longitude) {
        FeatureFlags flags = this;
        // Unlike the other searches, this one goes through the instance's own
        // CommonNetworkManager, whose call can throw IOException.
        return Single.fromCallable(() -> flags.searchProviderByCoordinates(query, latitude, longitude));
    }

    /**
     * Поиск по позиции.
     * Вызывает GeocodingProvider.searchByPosition.
     */
    public Single searchByPosition(GeoPosition position) {
        return Single.fromCallable(() -> searchProviderByPosition(position));
    }

    /**
     * Текущий поставщик геокодирования из настроек.
     */
    public GeocodingFacade.GeocodingSource getGeocodingType() {
        return GeocodingProvider.getInstance().getSource();
    }

    public String getGeocodingKey() {
        return GeocodingUtils.formatPolygonPoint1();
    }

    /**
     * Радиус точек входа, не меньше нуля.
     */
    public int getSearchRadius() {
        // A negative configured radius becomes 0. For example, -50 gives 0 and 300 stays 300.
        return Math.max(0, EntrancePoints.getEntrancePointRadius());
    }

    /**
     * Радиус поиска из настроек геокодирования.
     */
    public int getSuggestionRadius() {
        return GeocodingSettings.getPinSearchRadius();
    }

    public String getGeocodingLanguage() {
        return GeocodingUtils.formatPolygonPoint2();
    }

    /**
     * Вызывает GeocodingUtils.isDifferentFromOrderPoint.
     */
    public boolean isInRegion(LatLng location) {
        return GeocodingUtils.isDifferentFromOrderPoint(location);
    }

    /**
     * Установить флаг G.
     */
    public void setEnabled(boolean enabled) {
        this.enabledFlagG = enabled;
    }

    /**
     * Текущий флаг G.
     */
    public boolean isEnabled() {
        return enabledFlagG;
    }

    /**
     * Текущий флаг разрешения на геолокацию.
     */
    public boolean hasLocationPermissionGranted() {
        return hasLocationPermission;
    }

    /**
     * Текущий флаг активности поиска.
     */
    public boolean isSearchLoading() {
        return searchLoading;
    }

    /**
     * Поиск по позиции со списком результатов.
     * Вызывает GeocodingProvider.searchByPosition.
     */
    public Single reverseGeocode(GeoPosition position) {
        return Single.fromCallable(() -> searchProviderPositionList(position));
    }

    /**
     * Текущий флаг C.
     */
    public boolean isFitBoundsEnabled() {
        return enabledFlagC;
    }

    /**
     * Установить флаг C.
     */
    public void setFlagC(boolean flagC) {
        this.enabledFlagC = flagC;
    }

    /**
     * Текущий флаг E.
     */
    public boolean isGeocodingSuspended() {
        return hasSearchResults;
    }

    /**
     * Установить флаг E.
     */
    public void setFlagE(boolean flagE) {
        this.hasSearchResults = flagE;
    }

    /**
     * Текущий флаг B.
     */
    public boolean isFlagB() {
        return hasCityCode;
    }

    /**
     * Установить флаг B.
     */
    public void setFlagB(boolean flagB) {
        this.hasCityCode = flagB;
    }

    /**
     * Доступны ли точки входа: включены в конфигурации и поддерживаются
     * текущим поставщиком геокодирования.
     */
    public boolean isEntrancesEnabled() {
        GeocodingFacade.GeocodingSource type = getGeocodingType();
        // The config switch and the source must both agree. Any source not listed, or a null
        // source, gives false.
        return EntrancePoints.useEntrancePoints()
                && (type == GeocodingFacade.GeocodingSource.TAXI_MASTER
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_YANDEX
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_YANDEX
                || type == GeocodingFacade.GeocodingSource.GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DA_DATA
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_MAP_MD);
    }

    /**
     * Назначить вызов, отменяемый в cancelSearch().
     */
    public void setReverseCall(Call call) {
        this.reverseCall = call;
    }

    /**
     * Назначить вызов, отменяемый в cancelReverse().
     */
    public void setSearchCall(Call call) {
        this.searchCall = call;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Установить код страны.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Установить разрешение на геолокацию.
     */
    public void setLocationPermission(boolean granted) {
        this.hasLocationPermission = granted;
    }

    /**
     * Установить флаг активности поиска.
     */
    public void setSearchLoading(boolean loading) {
        this.searchLoading = loading;
    }

    /**
     * Добавить курсор в список.
     */
    public void addSearchCursor(Cursor cursor) {
        // Null cursors are ignored. The list is created on the first non-null add, and the same
        // cursor can be added more than once.
        if (cursor != null) {
            if (searchCursors == null) {
                searchCursors = new ArrayList();
            }
            searchCursors.add(cursor);
        }
    }

    /**
     * Удалить курсор из списка.
     */
    public void removeSearchCursor(Cursor cursor) {
        if (cursor != null && searchCursors != null && !searchCursors.isEmpty()) {
            try {
                // Removes only the first matching entry and does not close the cursor. Any failure
                // during removal is swallowed.
                searchCursors.remove(cursor);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Добавить курсор во второй список.
     */
    public void addReverseCursor(Cursor cursor) {
        if (cursor != null) {
            if (reverseCursors == null) {
                reverseCursors = new ArrayList();
            }
            reverseCursors.add(cursor);
        }
    }

    /**
     * Удалить курсор из второго списка.
     */
    public void removeReverseCursor(Cursor cursor) {
        if (cursor != null && reverseCursors != null && !reverseCursors.isEmpty()) {
            try {
                reverseCursors.remove(cursor);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Очистить второй список курсоров (без закрытия).
     */
    public void clearCache() {
        if (reverseCursors != null) {
            reverseCursors.clear();
        }
    }

    /**
     * Доступность геокодирования: API не ниже 1.13 и поставщик с Google.
     */
    public boolean isGeocodingAvailable() {
        ApiVersion apiVersion = ApplicationProvider.getInstance().getApiVersion();
        // The negated lessThen means exactly 1.13 qualifies: 1.12 gives false, while 1.13 and
        // later give true if the source also uses Google.
        boolean hasFeature = !apiVersion.lessThen(new ApiVersion(1, 13));
        return hasFeature && usesGoogleProvider();
    }

    /**
     * Проверка, что поставщик использует Google.
     */
    private boolean usesGoogleProvider() {
        GeocodingFacade.GeocodingSource type = getGeocodingType();
        // Exactly these four sources count as Google-backed; a null source gives false.
        return type == GeocodingFacade.GeocodingSource.GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE;
    }

    /**
     * Отменяет reverseCall и закрывает курсоры результатов поиска.
     */
    public void cancelSearch() {
        if (reverseCall != null) {
            // Set to null after cancelling so that a repeated call does not cancel the same call
            // again.
            reverseCall.cancel();
            reverseCall = null;
        }
        if (searchCursors != null && !searchCursors.isEmpty()) {
            // Each close runs in its own try, so one failing cursor does not leave the rest open.
            // Cursors that are already closed are skipped.
            for (Cursor c : (List<Cursor>) searchCursors) {
                if (c != null) {
                    try {
                        if (!c.isClosed()) {
                            c.close();
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // The list is emptied after closing but stays allocated for later adds.
            searchCursors.clear();
        }
    }

    /**
     * Отменяет searchCall и закрывает курсоры второго списка.
     */
    public void cancelReverse() {
        if (searchCall != null) {
            searchCall.cancel();
            // Set to null after cancelling, as in cancelSearch.
            searchCall = null;
        }
        if (reverseCursors != null && !reverseCursors.isEmpty()) {
            for (Cursor c : (List<Cursor>) reverseCursors) {
                if (c != null) {
                    try {
                        if (!c.isClosed()) {
                            c.close();
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // The list is emptied after closing but stays allocated for later adds.
            reverseCursors.clear();
        }
    }

    /**
     * Поиск адреса.
     * Делегирует GeocodingProvider.searchAddress.
     */
    private static ArrayList searchProviderAddress(String query, AddressForOnlyHousesSearch current,
                                                      RoutePointFocus focus, String curLocation) {
        return GeocodingProvider.getInstance().searchAddress(query, current, focus, curLocation);
    }

    /**
     * Поиск по строке и координатам.
     * Делегирует CommonNetworkManager.fetchEntrancePoints.
     */
    private List searchProviderByCoordinates(String query, double latitude, double longitude) throws IOException {
        return geocodingProvider.fetchEntrancePoints(query, latitude, longitude);
    }

    /**
     * Поиск по позиции.
     * Делегирует GeocodingProvider.searchByPosition.
     */
    private static List searchProviderByPosition(GeoPosition pos) {
        return GeocodingProvider.getInstance().searchByPosition(pos);
    }

    /**
     * Поиск по позиции со списком результатов.
     * Делегирует GeocodingProvider.searchByPosition.
     */
    private static ArrayList searchProviderPositionList(GeoPosition pos) {
        return GeocodingProvider.getInstance().searchByPosition(pos);
    }

    /**
     * Нужно ли проверять адрес для создания заказа.
     */
    public boolean needsAddressCheck() {
        // With no uncreated order, the check is always needed.
        if (!OrderFacade.getInstance().hasUncreatedOrder()) return true;
        // An active route skips the check, even if addresses are missing.
        if (RouteManager.getInstance().isRouteActive()) return false;
        AddressBeforeCreating destinationAddress = OrderFacade.getInstance()
                .getUncreatedOrder().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderFacade.getInstance()
                .getUncreatedOrder().getDepartureAddress();
        // The check is skipped only when both destination and departure are present and non-empty.
        // One missing or empty address is enough to require it.
        return !(destinationAddress != null && !destinationAddress.isEmptyAddress()
                && departureAddress != null && !departureAddress.isEmptyAddress());
    }

    /**
     * Адрес не обязателен, если выбраны автобусы или группа партнёров.
     */
    public boolean isAddressRequired() {
        // Buses are checked first, and either condition alone makes the address optional.
        if (CrewTypeRepository.getInstance().isBusesSelected()) return false;
        if (CrewTypeRepository.getInstance().isPartnerGroup()) return false;
        return true;
    }

    /**
     * Доступен ли поиск адресов ZenreNix: адрес задан и либо поиск
     * принудительно включён, либо поставщик включает ZenreNix и настройка активна.
     */
    public boolean isSearchAvailable() {
        // TextUtils.isEmpty treats null and "" the same, so a missing city name blocks the search
        // even when it is forced.
        if (TextUtils.isEmpty(getCityName())) {
            return false;
        }
        // Forcing bypasses both the source list and the TM address search setting.
        if (ApiClient.getInstance().isZenreNixSearchForced()) {
            return true;
        }
        GeocodingFacade.GeocodingSource type = getGeocodingType();
        // Compared with isEntrancePointsAvailable, GOOGLE, TM_GEO_SERVICE_AND_GOOGLE,
        // TM_GEO_SERVICE_THEN_GOOGLE, TAXI_MASTER_AND_DA_DATA and TAXI_MASTER_AND_MAP_MD do not
        // qualify here. A listed source also needs the TM address search setting switched on.
        return (type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER)
                || type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_YANDEX)
                || type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_YANDEX)
                || type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_GOOGLE)
                || type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS)
                || type.equals(GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER)
                || type.equals(GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM))
                && GeocodingSettings.isTmAddressSearchEnabled();
    }

    /**
     * The taxi service's own server (ZenreNix) answers the searches of the current source, so the
     * details of its answers are kept for the order.
     */
    public boolean isZenreNixProvider() {
        GeocodingFacade.GeocodingSource type = getGeocodingType();
        return type == GeocodingFacade.GeocodingSource.TAXI_MASTER
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_YANDEX
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_YANDEX
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_MAP_MD
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DA_DATA
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER;
    }

    public boolean isGeocodingEnabled() {
        return GeocodingSettings.isGeocodingEnabled();
    }

    public double getLongitude() {
        return GeocodingSettings.getYandexSearchLatOffset();
    }

    public double getLatitude() {
        return GeocodingSettings.getYandexSearchLonOffset();
    }

    public double getMaxDistance() {
        // The setting is scaled by 1000, so a value of 5 returns 5000.0.
        return GeocodingSettings.getGeoserviceGeocodingRadius() * 1000.0;
    }

    public double getMinDistance() {
        return GeocodingSettings.getMaxSearchingMeters();
    }

    public String getCityName() {
        return GeocodingSettings.getTmAddress();
    }

    public int getRegionId() {
        return GeocodingSettings.getMinCharsForSearch();
    }

    public int getEntranceSnapRadius() {
        return getSearchRadius();
    }

    public boolean isEntrancePointsSupported() {
        return isEntrancesEnabled();
    }

    public Single findAddresses(GeoPosition position) {
        return reverseGeocode(position);
    }

    public boolean isGeocodingAllowed(LatLng location) {
        return isInRegion(location);
    }

    public boolean isInsideServiceZone(LatLng location) {
        return isInRegion(location);
    }

    /** The number the signed-in user ordered from. */
    public String getUserPhone() {
        return AuthManager.getInstance().getPhone();
    }

    public boolean isAutoZoomEnabled() {
        return isFitBoundsEnabled();
    }

    public boolean isAutoZoomSuppressed() {
        return mapTouched;
    }

    public boolean isFitBoundsSuppressed() {
        return mapTouched;
    }

    public void setMapTouched(boolean touched) {
        this.mapTouched = touched;
    }

    /** Route drawing follows the map only while flag G is on. */
    public boolean isAvailable() {
        return isEnabled();
    }

    /** The map follows the user's location until the user moves it. */
    public boolean isCurrentPositionMode() {
        return hasLocationPermission && enabledFlagG;
    }

    /** Only the taxi service's own search returns houses of a chosen street twice. */
    public boolean isDuplicateFilterDisabled() {
        return !isZenreNixProvider();
    }

    public boolean isPreScreenEnabled() {
        return OrderFacade.getInstance().isPreScreenEnabled();
    }

    /** While a route is being followed, order addresses come from that route. */
    public boolean isRouteRequired() {
        return RouteManager.getInstance().isRouteActive();
    }

    public static boolean isTaxophoneMode() {
        return OrderFacade.getInstance().isTaxiMode();
    }

    public void setSearching(boolean searching) {
        setSearchLoading(searching);
    }

    /** A found address is moved to the nearest entrance while entrances are in use. */
    @Override
    public boolean shouldRefineAddress() {
        return isEntrancesEnabled();
    }

    public void setSearchBlocked(boolean blocked) {
        setFlagE(blocked);
    }

    public void setGeocoding(boolean geocoded) {
        this.geocoded = geocoded;
    }

    public void setCheckScheduled(boolean scheduled) {
        this.checkScheduled = scheduled;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getMaxResults() {
        // A fixed cap that is not read from any setting.
        return 10;
    }
}
