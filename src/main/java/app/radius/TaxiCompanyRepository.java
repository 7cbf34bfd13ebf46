/*
 * Serves taxi-company data for the current operator. A process-wide instance loads company records
 * over the network, or in offline mode takes the last cached one. It stores them in a CompanyCache
 * and answers phone, e-mail and settings lookups from that cache, keyed by VtmInfo. Contact
 * numbers and chat links come from CompanyConfig rather than from the cache. It also holds
 * location rules for orders: whether a point lies within a radius, and whether a departure picked
 * on the map may be trusted given the age and accuracy of the last device position. The
 * Completable, Single and Flowable wrappers defer their network work until subscription.
 */
package app.radius;

import android.text.TextUtils;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import api.ApiClient;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.utils.ThemeUtils;

import retrofit2.Response;

import java.io.IOException;
import java.util.Date;

import logging.ErrorLogger;

import settings.CompanySettings;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import company.CompanyApi;
import company.CompanyCache;
import company.CompanyConfig;
import company.CompanyFormatter;
import company.NetworkLoader;

import location.LocationProvider;

public class TaxiCompanyRepository {
    private final NetworkLoader networkLoader = new NetworkLoader();
    private final CompanyCache cacheStore = new CompanyCache();
    /**
     * Field initializers run in declaration order, so cacheStore must stay above this line or
     * getSettings would be called on null.
     */
    private final CompanySettings settings = cacheStore.getSettings();
    private final CompanyFormatter companyFormatter = new CompanyFormatter();

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed object.
     */
    private static volatile TaxiCompanyRepository instance;

    /**
     * True when nothing is cached or the cached timestamp differs from the one vtmInfo reports;
     * for example, cached 100 against reported 120 is outdated. vtmInfo is dereferenced whenever
     * data is non-null, so it must not be null then.
     */
    public static boolean isOutdated(TaxiCompanyTimestamped data, VtmInfo vtmInfo) {
        return data == null || data.getTimestamp() != vtmInfo.getTaxiInfoTimestamp();
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null. The second
     * check inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static TaxiCompanyRepository getInstance() {
        if (instance == null) {
            synchronized (TaxiCompanyRepository.class) {
                if (instance == null) {
                    instance = new TaxiCompanyRepository();
                }
            }
        }
        return instance;
    }

    private void loadPageFromNetwork(int offset) throws IOException {
        networkLoader.load(offset);
    }

    /**
     * Records the current time only when LocationProvider has no cache timestamp yet, so the first
     * successful load sets it and later loads leave it unchanged.
     */
    private static void initCacheTimestamp() {
        if (!LocationProvider.getInstance().hasCacheTimestamp()) {
            Date now = new Date();
            LocationProvider.getInstance().setCacheTimestamp(now.getTime());
        }
    }

    private static TaxiCompanyTimestamped fetchFromNetwork(String uri) throws IOException {
        return CompanyApi.fetch(uri);
    }

    /**
     * Marks a freshly fetched record as network-valid, tags it with the uri it came from and
     * writes it to the cache before handing it downstream; result must be non-null.
     */
    private TaxiCompanyTimestamped storeNetworkResult(String uri, TaxiCompanyTimestamped result) {
        result.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        CompanyCache.setSource(result, uri);
        cacheStore.put(result);
        return result;
    }

    /**
     * All three must hold: a known last location, a verified phone and a non-empty uri. Null and
     * "" both count as empty.
     */
    public boolean canRequestCompanyInfo(String uri) {
        return LocationProvider.getInstance().getLastLocation() != null
                && AuthManager.getInstance().isPhoneVerified()
                && !TextUtils.isEmpty(uri);
    }

    /**
     * The page load runs on subscription. initCacheTimestamp runs only after the load completes,
     * so an IOException skips the timestamp and reaches the subscriber as an error.
     */
    public Completable loadAsync(int offset) {
        return Completable.fromAction(() -> loadPageFromNetwork(offset))
                .doOnComplete(TaxiCompanyRepository::initCacheTimestamp);
    }

    public String getCallNumber() {
        return CompanyConfig.getCallNumber();
    }

    public String getSupportNumber() {
        return CompanyConfig.getSupportNumber();
    }

    public String getEmergencyNumber() {
        return CompanyConfig.getEmergencyNumber();
    }

    public ChatsLinks getChatsLinks() {
        return companyFormatter.parseChatsLinks(CompanyConfig.getChatsJson());
    }

    /**
     * The cached record is passed to the formatter together with the localized office-phone label,
     * even when no entry exists for vtmInfo.
     */
    public String getPhoneForDisplay(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        TaxiCompanyTimestamped companyTimestamp = getTimestampedCompany(vtmInfo);
        return companyFormatter.formatPhone(companyTimestamp, getOfficePhoneLabel());
    }

    public String getOfficePhoneLabel() {
        return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
    }

    /** The dispatcher answers on the company's phone; null when no record is cached for vtmInfo. */
    public String getDispatcherPhone(VtmInfo vtmInfo) {
        TaxiCompanyTimestamped data = vtmInfo == null ? null : getTimestampedCompany(vtmInfo);
        TaxiCompany company = data == null ? null : data.getTaxiCompany();
        return company == null ? null : company.getPhone();
    }

    /**
     * Null or empty input is rejected before the Android phone pattern is tried, and the whole
     * string must match, not just part of it.
     */
    public boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && android.util.Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Unlike getPhoneForDisplay, this stops at a missing record and returns null, so the formatter
     * only ever receives a non-null record here.
     */
    public String getCompanyPhone(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        TaxiCompanyTimestamped companyTimestamp = getTimestampedCompany(vtmInfo);
        if (companyTimestamp == null) return null;
        return companyFormatter.getPhone(companyTimestamp);
    }

    /**
     * Walks from vtmInfo to the cache entry to its TaxiCompany and returns null at the first
     * missing link.
     */
    public String getCompanyEmail(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        final TaxiCompanyTimestamped data = cacheStore.get(vtmInfo);
        if (data == null) {
            return null;
        }

        TaxiCompany taxiCompany = data.getTaxiCompany();
        if (taxiCompany == null) {
            return null;
        }

        return taxiCompany.getEmail();
    }

    public TaxiCompanyTimestamped getTimestampedCompany(VtmInfo vtmInfo) {
        return cacheStore.get(vtmInfo);
    }

    public CompanySettings getSettings() {
        return settings;
    }

    /**
     * Both the support number and the call number must be non-null and non-empty; either one alone
     * gives false.
     */
    public boolean hasContactNumbers() {
        String support = getSupportNumber();
        String call = getCallNumber();
        return support != null && !support.isEmpty()
                && call != null && !call.isEmpty();
    }

    /**
     * Whether the crews of the chosen taxi company (an id above 0) are highlighted: the order's
     * departure lies within the search radius, plus the base radius, of the given position.
     */
    public boolean findTaxiCompany(int companyId, MapGeoPosition position, int baseRadius, double searchRadius) {
        // Any missing piece gives false: a non-positive id, no position, or a position without
        // coordinates.
        if (companyId <= 0 || position == null || !position.withCoordinates()) {
            return false;
        }
        AddressBeforeCreating departure = app.order.OrderFacade.getInstance().getDepartureAddress();
        // The departure must exist and have coordinates. The radius passed on is the sum of the
        // two radii, rounded; for example, a search radius of 1500.4 plus a base of 200 gives
        // 1700. No CityInfo is passed.
        return departure != null && departure.withCoordinates()
                && checkAddressForOrder(departure, null, position, (int) Math.round(searchRadius + baseRadius));
    }

    /**
     * Delegates the whole test to CompanyFormatter.checkAddress; the findTaxiCompany path passes
     * cityInfo as null.
     */
    public boolean checkAddressForOrder(
            AddressBeforeCreating address,
            CityInfo cityInfo,
            MapGeoPosition geoPosition,
            int radius) {
        return companyFormatter.checkAddress(address, cityInfo, geoPosition, radius);
    }

    /**
     * The log line and the offline check run when this method is called, not on subscription; only
     * the network fetch is deferred by fromCallable.
     */
    public Single<TaxiCompanyTimestamped> loadCompany(String uri) {
        ErrorLogger.getInstance().log(TaxiCompanyRepository.class, "LOADING", "I started");
        // Offline with a cached record, the last record is re-marked CACHE_CHECKED, written back
        // and returned without a request. Offline with nothing cached falls through to the network
        // path.
        if (ApiClient.getInstance().isOfflineMode()) {
            TaxiCompanyTimestamped cached = cacheStore.getLast();
            if (cached != null) {
                cached.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                cacheStore.put(cached);
                return Single.just(cached);
            }
        }

        return Single.fromCallable(() -> fetchFromNetwork(uri))
                .map(result -> storeNetworkResult(uri, result));
    }

    public boolean isSupportAvailable() {
        return CompanyConfig.isSupportAvailable();
    }

    /**
     * A departure geocoded from the map counts only while the device's last position is fresh
     * (not older than timeoutMs) and accurate (within accuracy metres); one chosen otherwise
     * (search, history) always counts. An empty departure never does.
     */
    public boolean checkAddressForOrder(AddressBeforeCreating address, android.location.Location lastPosition,
                                        int accuracy, int timeoutMs) {
        if (address == null || address.isEmptyAddress()) {
            return false;
        }
        if (lastPosition == null || !"map".equals(address.getObtainedFrom())) {
            return true;
        }
        // Example: a position taken 45 000 ms ago with timeoutMs 60 000 is fresh, while one taken
        // 61 000 ms ago is not. A position without accuracy data passes the accuracy test.
        boolean fresh = System.currentTimeMillis() - lastPosition.getTime() <= timeoutMs;
        boolean accurate = !lastPosition.hasAccuracy() || lastPosition.getAccuracy() <= accuracy;
        return fresh && accurate;
    }

    /** As above, with the accuracy from the GPS settings; with GPS off the position is not used. */
    public boolean checkAddressForOrder(AddressBeforeCreating address, android.location.Location lastPosition,
                                        boolean gpsEnabled, int timeoutMs) {
        // Passing null when GPS is off makes the four-argument overload return true for any
        // non-empty address.
        return checkAddressForOrder(address, gpsEnabled ? lastPosition : null,
                gps.GpsSettings.getInstance().getAccuracy(), timeoutMs);
    }

    /** The company's tariffs page, which the tariffs screen shows; null when no record is cached for vtmInfo. */
    public String getTariffsUrl(VtmInfo vtmInfo) {
        // Returns whatever getCompanyPhone gives for vtmInfo, so the result is null for a null
        // vtmInfo or an uncached record.
        return getCompanyPhone(vtmInfo);
    }

    /** The office phone of the company the client orders from. */
    public String getOfficePhone() {
        return getDispatcherPhone(LocationProvider.getInstance().getCurrentVtm());
    }

    /** The current company's record, again each time the chosen operator changes. */
    public Flowable<TaxiCompanyTimestamped> getTaxiCompanyUpdates() {
        // LATEST keeps only the newest VtmInfo when the subscriber is slow. Operators without a
        // cached record are filtered out rather than mapped to null, which a Flowable cannot
        // carry.
        return LocationProvider.getInstance().observeVtmInfo()
                .toFlowable(BackpressureStrategy.LATEST)
                .filter(vtmInfo -> getTimestampedCompany(vtmInfo) != null)
                .map(this::getTimestampedCompany);
    }

    /**
     * Whether the departure (or, without one, the client's last location) lies within radius
     * metres of center. Without a center or a positive radius every place is in radius.
     */
    public boolean isInRadius(AddressBeforeCreating address, android.location.Location location,
                              MapGeoPosition center, double radius) {
        if (center == null || radius <= 0) {
            return true;
        }
        // The departure takes precedence over the device location. An empty departure falls back
        // to the location, and with neither the check passes.
        if (address != null && !address.isEmptyAddress()) {
            return com.zenrenix.taxophone.utils.GeoUtils.distance(address.getLatitude(), address.getLongitude(),
                    center.getLatitude(), center.getLongitude()) <= radius;
        }
        if (location != null) {
            return com.zenrenix.taxophone.utils.GeoUtils.distance(location.getLatitude(), location.getLongitude(),
                    center.getLatitude(), center.getLongitude()) <= radius;
        }
        return true;
    }

    /**
     * The changed type is written back with put so the cache keeps it; with no record for vtmInfo
     * nothing happens.
     */
    public void setCacheType(CacheableData.CacheDataType type, VtmInfo vtmInfo) {
        TaxiCompanyTimestamped data = getTimestampedCompany(vtmInfo);
        if (data != null) {
            data.setCacheType(type);
            cacheStore.put(data);
        }
    }

    public TaxiCompanyTimestamped getCached(VtmInfo vtmInfo) {
        return getTimestampedCompany(vtmInfo);
    }

    public Single<TaxiCompanyTimestamped> loadTaxiCompany(String uri) {
        return loadCompany(uri);
    }

    public boolean isDarkTheme() {
        return ThemeUtils.isDarkTheme();
    }

    /**
     * Asks the dispatcher to call the client back about cancelling the order. A reply other than
     * code 0 fails the Completable.
     */
    public Completable cancelOrder(int clientId) {
        // Runs only on subscription. The request goes out with the phone from AuthManager and a
        // body naming the client and the dispatcher as recipient.
        return Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("client_id", clientId);
            body.addProperty("to", "dispatcher");
            Response<JsonObject> response = ApiClient.getInstance().requestCallBack(AuthManager.getInstance().getPhone(), body);

            // A null response, a null body, a missing code or a non-zero code all throw, and
            // Completable turns the exception into onError.
            if (response == null || response.body() == null || !response.body().has("code")
                    || response.body().get("code").getAsInt() != 0) {
                throw new IOException("call back not requested");
            }
        });
    }
}
