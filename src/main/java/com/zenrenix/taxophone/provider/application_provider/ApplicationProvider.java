/*
 * Holds app-wide startup state in a lazily created singleton and drives the loading that follows
 * the choice of a VtmInfo group. loadVtmData merges cache checks for requirements, customization,
 * taxi company, locale and map tiles with initVtmData. When a phone is stored, initVtmData starts
 * auth, and an authorized result leads to loadStartupData, which fans out client, order, bundle
 * and agreement loads plus a long sequential chain that ends in finishInitialization. Progress is
 * published through BehaviorSubjects and a BehaviorProcessor. Most subscriptions sit in one
 * CompositeDisposable that logout clears through clearSessionData, and many small methods wrap
 * stored preferences.
 */
package com.zenrenix.taxophone.provider.application_provider;

import app.analytics.Analytics;

import android.content.Context;
import io.reactivex.rxjava3.core.Flowable;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.auth.AuthManager;

import cache.DataCache;

import app.client.ClientInfoRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.application_provider.models.TaxophoneVideo;
import com.zenrenix.taxophone.provider.application_provider.models.VideoContainer;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.Util;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import config.ConfigStore;

import app.settings.CrewTypeRepository;

import crews.CrewRepository;

import imagecache.ImageCache;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import locale.LocaleProvider;

import location.LocationProvider;

import logging.ErrorLogger;

import gps.GpsSettings;

import analytics.AnalyticsProvider;

import app.order.OrderFacade;
import api.ApiClient;

import app.payments.PaymentManager;

import app.polls.PollsRepository;

import app.prefs.AppPreferences;
import prefs.DeviceInfoProvider;
import app.prefs.SecuritySettings;

import push.PushMessageHandler;

import rating.AppRatingManager;

import requirements.RequirementsManager;

import app.melmeza.JaldaToOrderManager;

import store.AnalyticsStore;

import preferences.PrefsStorage;

import app.radius.TaxiCompanyRepository;

import time.TimeProvider;

import timeout.TimeoutPolicy;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.processors.BehaviorProcessor;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class ApplicationProvider {
    /** Kotlin callers read this as ApplicationProvider.instance; the start sets it through getInstance. */
    public static ApplicationProvider instance;
    /**
     * Set only through setAppReady; nothing in this class reads it except isAppReady.
     */
    private boolean appReady;
    /**
     * Emits true when the timeout list loads (onListLoaded) and can end with an error once. Every
     * onError call first checks hasThrowable, because a BehaviorSubject accepts only one terminal
     * event. After that, onNext calls are ignored.
     */
    private final BehaviorSubject<Boolean> authErrorSubject = BehaviorSubject.create();
    /**
     * Emits true each time the order load in loadStartupData completes.
     */
    private final BehaviorSubject dataReadySubject = BehaviorSubject.create();
    /**
     * Starts at false and mirrors firstRunDone through setFirstRunDone, so late subscribers get
     * the current value at once.
     */
    private final BehaviorSubject firstRunSubject;
    /**
     * Starts at false and mirrors secondRunDone through setSecondRunDone.
     */
    private final BehaviorSubject readySubject;
    /**
     * Emits true from finishInitialization, which runs when the long startup chain ends for any
     * reason.
     */
    private final BehaviorSubject settingsSubject = BehaviorSubject.create();
    /**
     * Emits true when the bundle preparation from prepareJaldaTo completes in loadStartupData.
     */
    private final BehaviorSubject loadedSubject = BehaviorSubject.create();
    /**
     * Fixed for the life of this object and returned as text by getInstanceId.
     */
    private final UUID instanceId;
    /**
     * Receives true when the server time loads and false when that load fails, so subscribers see
     * the outcome but never the time itself.
     */
    private final BehaviorProcessor updateSubject;
    /**
     * Backs nextRequestId, whose first result is "1".
     */
    private final AtomicInteger counter;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until a setter runs; isSplashShown treats null as false, while getSplashShown returns
     * the null as is.
     */
    private Boolean splashShown;

    /** Numbers the payment gate requests of this run. */
    private final java.util.concurrent.atomic.AtomicLong platformRequestNumber = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Set from outside; clearUserCaches and clearSessionData reset it to false when they finish.
     */
    private boolean resetInProgress;
    /**
     * The disk cache clear started by startScheduledTasks. It is kept out of disposables, so
     * disposeAll leaves it alone, but clearUserCaches disposes it through disposeIfActive.
     */
    private Disposable scheduledTask;
    /**
     * Set together with secondRunDone, either in the no-phone branch of initVtmData or in
     * finishInitialization.
     */
    private boolean firstRunDone;
    private boolean secondRunDone;
    private final DeviceInfoProvider deviceInfo;


    /**
     * Subjects that need a starting value get it here, so getFirstRunSubject and getReadySubject
     * replay false before any run finishes.
     */
    public ApplicationProvider() {
        this.firstRunSubject = BehaviorSubject.createDefault(false);
        this.readySubject = BehaviorSubject.createDefault(false);
        this.updateSubject = BehaviorProcessor.create();
        this.counter = new AtomicInteger();
        this.instanceId = UUID.randomUUID();
        this.firstRunDone = false;
        this.secondRunDone = false;
        // Each construction runs AuthManager's logout, which with getInstance happens whenever the
        // static field is still null.
        AuthManager.getInstance().logout();
        this.deviceInfo = new DeviceInfoProvider();
    }

    /**
     * Checks the push state for the phone, passing false, on the io scheduler. The Boolean
     * argument is not read; it only fits the step in loadInitialData.
     */
    private static SingleSource loadCustomData(PushMessageHandler pushHandler, String phone, Boolean flag) {
        return pushHandler.checkStateAsync(phone, false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns the first client that is an entity client, a family account for a super user, or a
     * personal account that is not a family account for a simple user. Null, empty or non-matching
     * lists give null. For [null, personal simple-family account, entity client], the third entry
     * is returned.
     */
    private ClientInfo findActiveClientInfo() {
        List<ClientInfo> clients =
                ClientInfoRepository.getInstance().getCurrentClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client : clients) {
                if (client != null && (client.isEntityClientType()
                        || client.isFamilyAccountForSuperUser()
                        || (client.isPersonalAccount() && !client.isFamilyAccountForSimpleUser()))) {
                    return client;
                }
            }
        }
        return null;
    }

    /**
     * firstOrError fails with NoSuchElementException if the polls stream completes without an
     * item, which ends loadInitialData's chain in logError.
     */
    private static SingleSource loadPrimaryData(PushMessageHandler pushHandler, Boolean flag) {
        return pushHandler.getPollsStream().firstOrError().subscribeOn(Schedulers.io());
    }

    /**
     * Bundle creation runs only when the current client may use it and the manager reports it
     * available. Otherwise the Completable finishes at once, so merges that include it never wait
     * on it.
     */
    private Completable prepareJaldaTo() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null && clientInfo.isCanUseJaldaTo()
                && JaldaToOrderManager.getInstance().isJaldaToAvailable()) {
            return JaldaToOrderManager.getInstance().createOrderBundleAsync();
        }
        return Completable.complete();
    }

    /**
     * Same as loadPrimaryData but takes the first item of the orders stream.
     */
    private static SingleSource loadSecondaryData(PushMessageHandler pushHandler, Boolean flag) {
        return pushHandler.getOrdersStream().firstOrError().subscribeOn(Schedulers.io());
    }

    /**
     * The key is not read; this builds a state stream with false on the io scheduler.
     */
    private static SingleSource loadByKey(PushMessageHandler pushHandler, String key) {
        return pushHandler.createStateStream(false).subscribeOn(Schedulers.io());
    }

    private static void ignoreResult(Boolean flag) { }

    /**
     * Builds a state stream with true only when a phone is stored and the ringtone string is
     * non-null and non-empty; otherwise it succeeds with true at once.
     */
    private Single loadUserDataIfLogged() {
        PushMessageHandler pushHandler = PushMessageHandler.getInstance();
        if (AuthManager.getInstance().hasPhone() && pushHandler.getRingtone() != null
                && !pushHandler.getRingtone().isEmpty()) {
            return pushHandler.createStateStream(true);
        }
        return Single.just(Boolean.TRUE);
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private SingleSource reloadUserData(Boolean flag) {
        return loadUserDataIfLogged();
    }

    private static void ignoreFlag(Boolean flag) { }

    /**
     * Creates the instance on the first call and stores it in the public field that later calls,
     * and Kotlin readers of instance, see.
     */
    public static ApplicationProvider getInstance() {
        if (instance == null) {
            instance = new ApplicationProvider();
        }
        return instance;
    }

    private static void ignoreError(Throwable e) { }

    /**
     * Compares the version code from PrefsStorage with the configured minimum. If the package
     * lookup throws, the current code is set equal to the minimum, so the check passes. For
     * example, minimum 120 and code 118 gives false, and a failed lookup gives 120 >= 120, which
     * is true.
     */
    public boolean isAppVersionSupported(Context context) {
        int minAndroidVersion = getMinAndroidVersion();
        int currentVersionCode;
        try {
            currentVersionCode = PrefsStorage.getVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.getInstance().log(e);
            currentVersionCode = minAndroidVersion;
        }

        return (currentVersionCode >= minAndroidVersion);
    }

    /**
     * Agreements are loaded only for a complete profile; the loaded value is dropped and only
     * completion matters to the merge in loadStartupData.
     */
    private Completable prepareAppSettings() {
        if (AuthManager.getInstance().isProfileComplete()) {
            return AuthManager.getInstance().loadAgreements().ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    public boolean isFirstRunDone() {
        return firstRunDone;
    }

    public boolean isSecondRunDone() {
        return secondRunDone;
    }

    public void clearUserSettings() {
        AppPreferences.clearUseFingerprint();
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * Null or empty ids are ignored, so the stored id stays as it was.
     */
    public void savePaymentGateOwnerId(String ownerId) {
        if (ownerId != null && !ownerId.isEmpty()) {
            AppPreferences.setAppId(ownerId);
        }
    }

    /**
     * The returned Completable follows a local subject that the callbacks below finish. Without a
     * stored phone, both run flags are set and the subject completes before return. This works
     * because a BehaviorSubject replays its terminal event to the later subscriber in loadVtmData.
     */
    private Completable initVtmData(VtmInfo vtmInfo) {
        BehaviorSubject result = BehaviorSubject.create();
        if (!AuthManager.getInstance().hasPhone()) {
            Completable loadingSettings = updateCrewTypesIfNeeded(vtmInfo);
            // Subscribed here rather than returned, so result does not wait for the crew type
            // check.
            Disposable adapter = loadingSettings.subscribe(
                    ApplicationProvider::onCleanup,
                    ErrorLogger.getInstance()::log
            );
            disposables.add(adapter);
            // Second run is flagged before first run, so readySubject observers see true before
            // firstRunSubject ones.
            setSecondRunDone(true);
            setFirstRunDone(true);
            result.onComplete();
            return result.ignoreElements();
        }
        // A false auth result completes result in checkAndComplete and is filtered out. A true one
        // goes to loadStartupData, which completes result later. An error fails result through
        // failAndNotify.
        Disposable d =
                AuthManager.getInstance().startAuth().subscribeOn(Schedulers.io())
                        .filter(isAuthorized -> checkAndComplete(result, (Boolean) isAuthorized))
                        .doOnSuccess(isAuthorized -> loadStartupData(result, vtmInfo, (Boolean) isAuthorized)).subscribe(
                        isAuthorized -> ignoreDataFlag((Boolean) isAuthorized),
                        error -> failAndNotify(result, (Throwable) error)
                );

        disposables.add(d);
        return result.ignoreElements();
    }

    private static void ignoreDataFlag(Boolean isAuthorized) { }

    public boolean isLightMode() {
        return (getDarkMode() == DarkMode.WHITE);
    }

    public void clearPin() {
        AppPreferences.clearUserPin();
    }

    public boolean isDarkMode() {
        return (getDarkMode() == DarkMode.DARK);
    }

    /**
     * Continues only if the startup gate yields true, then validates the phone, and continues only
     * if that yields false. Then it checks state, takes the first poll, the first order, and a
     * state stream. A dropped value makes toSingle fail with NoSuchElementException, and that
     * failure, like any other, only reaches logError.
     */
    private void loadInitialData() {

        PushMessageHandler pushHandler = PushMessageHandler.getInstance();
        String phone = AuthManager.getInstance().getPhone();
        Disposable disposable1 = loadStartupGate().filter(isAuthorized -> identity((Boolean) isAuthorized))
                .flatMapSingle(isAuthorized -> loadByToken(pushHandler, phone, (Boolean) isAuthorized))
                .filter(isAuthorized -> negate((Boolean) isAuthorized))
                .flatMapSingle(isAuthorized -> loadCustomData(pushHandler, phone, (Boolean) isAuthorized)).toSingle()
                .flatMap(isAuthorized -> loadPrimaryData(pushHandler, (Boolean) isAuthorized))
                .flatMap(isAuthorized -> loadSecondaryData(pushHandler, (Boolean) isAuthorized))
                .flatMap(key -> loadByKey(pushHandler, (String) key))
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe(
                        result -> ignoreResult((Boolean) result),
                        error -> logError((Throwable) error)
                );

        disposables.add(disposable1);
    }

    public Boolean getSplashShown() {
        return splashShown;
    }

    /**
     * Null counts as not shown.
     */
    public boolean isSplashShown() {
        return Boolean.TRUE.equals(splashShown);
    }

    // The screens set the night theme flag under these names.
    public void setNightModeEnabled(boolean enabled) {
        setSplashShown(enabled);
    }

    public void setDarkThemeEnabled(boolean enabled) {
        setSplashShown(enabled);
    }

    public void setisSplashShown(boolean shown) {
        setSplashShown(shown);
    }

    public boolean isPinCodeEnabled() {
        return isPinEnabled();
    }

    /** The stored PIN code, kept hashed as setPin stores it. */
    public String getPinCode() {
        return AppPreferences.getUserPin();
    }

    public VideoContainer getVideoContainer() {
        return getVideos();
    }

    /**
     * Parses the stored video settings again on each call through getVideos.
     */
    public boolean isVideoEnabled() {
        VideoContainer container = getVideos();
        return container != null && !CollectionUtils.isEmpty(container.getUsedVideos());
    }

    public boolean isUpdateRequired(Context context) {
        return !isAppVersionSupported(context);
    }

    /** Payment options come with the client's info. */
    public boolean isPaymentDataLoaded() {
        return ClientInfoRepository.getInstance().isClientInfoLoaded();
    }

    public boolean isPaymentEnabled() {
        return PaymentManager.getInstance().isEnabled();
    }

    /** Whether the app talks to its server, for the screens that change with it. */
    public Flowable<Boolean> getOnlineState() {
        // fromCallable reads the offline flag when a subscriber subscribes, so each subscription
        // gets one fresh value rather than updates.
        return Flowable.fromCallable(() -> !ApiClient.getInstance().isOfflineMode());
    }

    public String getPlatformSessionId() {
        return getSessionKey();
    }

    /**
     * Has its own counter, separate from nextRequestId, and starts at "1" for the first request of
     * each run.
     */
    public String getPlatformRequestNumber() {
        return String.valueOf(platformRequestNumber.incrementAndGet());
    }

    /** Drops the finished order and the draft it was made from. */
    public void clearOrderData() {
        OrderFacade.getInstance().clearCurrentOrder();
        OrderFacade.getInstance().clearOrderDraft();
    }

    /**
     * Updates are stopped before the order and draft are cleared.
     */
    public void onOrderClosed() {
        OrderFacade.getInstance().stopOrderUpdates();
        clearOrderData();
    }

    public void resetOrderState() {
        OrderFacade.getInstance().resetOrderState();
        JaldaToOrderManager.getInstance().resetOrderState();
    }

    public void resetCachedState() {
        OrderFacade.getInstance().clearOrderCache();
    }

    public void resetSession() {
        clearOrderData();
    }

    public void clearTempData() {
        clearOrderData();
    }

    /** Another phone signs in: what the previous user left is dropped. */
    public void clearLoginData() {
        clearUserData();
    }

    /**
     * Without a stored phone, it completes at once. Otherwise it applies the system locale only
     * when LocaleProvider says so. A failed setLanguage is logged and still completes the subject,
     * so language never fails the merge in loadVtmData.
     */
    private Completable updateLanguage() {
        BehaviorSubject subscriptionResult = BehaviorSubject.create();

        if (!AuthManager.getInstance().hasPhone()) {

            subscriptionResult.onComplete();

            return subscriptionResult.ignoreElements();
        }

        String localeCode = LocaleProvider.getInstance().getSystemLocaleCode(TaxophoneApplication.instance());

        if (LocaleProvider.getInstance().shouldApplyLocale(localeCode)) {

            Language newLanguage = new Language(localeCode, Language.LanguageType.SYSTEM);

            Disposable subscription = LocaleProvider.getInstance()
                    .setLanguage(newLanguage)
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriptionResult::onComplete,
                            error -> {
                                ErrorLogger.getInstance().log(error);
                                subscriptionResult.onComplete();
                            }
                    );

            disposables.add(subscription);
        } else {
            subscriptionResult.onComplete();
        }

        return subscriptionResult.ignoreElements();
    }

    /**
     * TextUtils.isEmpty treats both null and "" as no PIN.
     */
    public boolean isPinSet() {
        return !TextUtils.isEmpty(AppPreferences.getUserPin());
    }

    /**
     * Runs when the server's payment gate owner id differs from the stored one: it checks state
     * with true, then reloads user data, with results discarded.
     */
    private void loadPaymentGate() {
        String phone = AuthManager.getInstance().getPhone();
        PushMessageHandler pushHandler = PushMessageHandler.getInstance();
        Disposable paymentGateLoad = pushHandler.checkStateAsync(phone, true)
                .flatMap(flag -> reloadUserData((Boolean) flag))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        flag -> ignoreFlag((Boolean) flag),
                        error -> ignoreError((Throwable) error)
                );

        disposables.add(paymentGateLoad);
    }

    public boolean isResetInProgress() {
        return resetInProgress;
    }

    /**
     * Emits on each call, even when the value does not change.
     */
    private void setFirstRunDone(boolean firstRunDone) {
        this.firstRunDone = firstRunDone;
        this.firstRunSubject.onNext(firstRunDone);
    }

    private void setSecondRunDone(boolean secondRunDone) {
        this.secondRunDone = secondRunDone;
        this.readySubject.onNext(secondRunDone);
    }

    public boolean isAuthRequired() {
        return SecuritySettings.isAuthRequired();
    }

    /**
     * An outdated crew type cache triggers a load. A failed load is logged and still completes the
     * subject, so callers chained after it go on. A fresh cache is marked CACHE_CHECKED and
     * completes at once.
     */
    private Completable updateCrewTypesIfNeeded(VtmInfo vtmInfo) {
        BehaviorSubject subscriptionResult = BehaviorSubject.create();
        CrewTypeRepository typeRepository = CrewTypeRepository.getInstance();
        boolean shouldUpdate = CrewTypeRepository.isOutdated(
                typeRepository.getRawCache(), vtmInfo);

        if (shouldUpdate) {
            ErrorLogger.getInstance().debug(ApplicationProvider.class, "shouldUpdateListCrewTypes == true");
            Disposable loader = typeRepository.loadCrewTypes().ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            subscriptionResult::onComplete,
                            error -> {
                                logCrewError(error);
                                subscriptionResult.onComplete();
                            }
                    );

            disposables.add(loader);
        } else {
            typeRepository.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subscriptionResult.onComplete();
        }

        return subscriptionResult.ignoreElements();
    }

    private static void logCrewError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * Unlike the crew type and taxi company checks, a failed customization load errors the
     * subject, which fails the merge in loadVtmData and reaches handleDataError. The image disk
     * cache is cleared only after a successful load.
     */
    private Completable updateCustomizationIfNeeded(VtmInfo vtmInfo) {
        BehaviorSubject subscriptionResult = BehaviorSubject.create();
        ConfigStore store = ConfigStore.getInstance();
        boolean needsUpdate = ConfigStore.isOutdated(
                store.getCache(), vtmInfo);
        if (needsUpdate) {
            ErrorLogger.getInstance().debug(ApplicationProvider.class, "shouldUpdateCustomization == true");
            Disposable apiWorker = store.loadCustomization()
                    .doOnComplete(ApplicationProvider::clearImageCache)
                    .subscribeOn(Schedulers.io())
                    .subscribe(

                            subscriptionResult::onComplete,
                            subscriptionResult::onError
                    );
            disposables.add(apiWorker);
        } else {
            store.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subscriptionResult.onComplete();
        }

        return subscriptionResult.ignoreElements();
    }

    /**
     * With no active client, nothing happens. An empty owner id, or one equal to the stored id
     * ignoring case, leads to loadInitialData; a different id is saved first and then
     * loadPaymentGate runs. For example, server "AB12" and stored "ab12" count as equal.
     */
    private void checkPaymentGate() {
        ClientInfo clientInfo = findActiveClientInfo();
        String localPaymentGate = AppPreferences.getAppId();

        if (clientInfo != null) {
            String paymentGate = clientInfo.getPaymentGateOwnerId();

            if (paymentGate == null || paymentGate.isEmpty()) {
                loadInitialData();
            } else if (!paymentGate.equalsIgnoreCase(localPaymentGate)) {
                savePaymentGateOwnerId(paymentGate);
                loadPaymentGate();
            } else {
                loadInitialData();
            }
        }
    }

    /**
     * Builds a state stream only when a phone is stored, the state is not yet loaded and the
     * ringtone is non-empty; any other case passes true straight through.
     */
    private Single loadStartupGate() {
        if (AuthManager.getInstance().hasPhone()) {
            PushMessageHandler pushHandler = PushMessageHandler.getInstance();
            if (!pushHandler.isStateLoaded() && pushHandler.getRingtone() != null
                    && !pushHandler.getRingtone().isEmpty()) {
                return PushMessageHandler.getInstance().createStateStream(true);
            }
        }

        return Single.just(Boolean.TRUE);
    }

    private static void clearImageCache() {
        Glide.get(TaxophoneApplication.instance()).clearDiskCache();
    }

    /**
     * The local referral code is applied only when the server has none and a non-empty one exists
     * locally.
     */
    private void applyReferralCode() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null) {
            String localRef = AppRatingManager.getInstance().getReferralCode();
            String serverRef = currentClient.getRefCodeFromUsers();
            boolean needsApply = (serverRef == null || serverRef.isEmpty()) && (localRef != null
                    && !localRef.isEmpty());

            if (needsApply) {
                AppRatingManager.getInstance().applyReferralCode();
            }
        }
    }

    private static void logCustomizationError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * Errors from the load go to the subject, so a failed requirements load fails the merge in
     * loadVtmData.
     */
    private Completable updateRequirementsIfNeeded(VtmInfo vtmInfo) {
        BehaviorSubject subscriptionResult = BehaviorSubject.create();
        RequirementsManager requirementsManager =
                RequirementsManager.getInstance();
        boolean needsUpdate = RequirementsManager.isOutdated(requirementsManager.getCache(), vtmInfo);
        if (needsUpdate) {
            ErrorLogger.getInstance().debug(ApplicationProvider.class, "shouldUpdateListRequirements == true");
            Disposable loader = requirementsManager.loadRequirements()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            subscriptionResult::onComplete,
                            subscriptionResult::onError
                    );
            disposables.add(loader);
        } else {
            requirementsManager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subscriptionResult.onComplete();
        }

        return subscriptionResult.ignoreElements();
    }

    private static void logRequirementsError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * A failed load is logged and completion is still signalled. The image disk cache clear is
     * scheduled on io as soon as the load starts, without waiting for it and outside disposables.
     */
    private Completable updateTaxiCompanyIfNeeded(VtmInfo vtmInfo) {
        BehaviorSubject subscriptionResult = BehaviorSubject.create();
        TaxiCompanyRepository repo = TaxiCompanyRepository.getInstance();
        TaxiCompanyTimestamped companyData = repo.getCached(vtmInfo);
        boolean shouldUpdate = TaxiCompanyRepository.isOutdated(companyData, vtmInfo);
        if (shouldUpdate) {
            ErrorLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            Disposable worker = repo.loadTaxiCompany(vtmInfo.getKey())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            data -> subscriptionResult.onComplete(),
                            error -> {
                                logTaxiCompanyError((Throwable) error);
                                subscriptionResult.onComplete();
                            }
                    );

            disposables.add(worker);
            Schedulers.io().scheduleDirect(ApplicationProvider::clearImageCache);
        } else {
            repo.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED, vtmInfo);
            subscriptionResult.onComplete();
        }

        return subscriptionResult.ignoreElements();
    }

    private static void logTaxiCompanyError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    private static void clearImageCacheAsync() {
        Glide.get(TaxophoneApplication.instance()).clearDiskCache();
    }

    /**
     * Used as the completion callback of the very task it disposes.
     */
    private void disposeScheduledTask() {
        Disposable task = scheduledTask;
        if (task != null) {
            task.dispose();
        }
    }

    /**
     * For an active client without a payment gate owner id, it sends only the session key through
     * updateFavourites; otherwise it succeeds with true.
     */
    private Single loadPaymentSettings() {
        ClientInfo client = findActiveClientInfo();
        if (client != null && TextUtils.isEmpty(client.getPaymentGateOwnerId())) {
            return ClientInfoRepository.getInstance().updateFavourites(null, null, null, null,
                    getSessionKey(), null);
        } else {
            return Single.just(Boolean.TRUE);
        }
    }

    /**
     * Resets the user-bound singletons and the scheduled task but leaves disposables alone, so
     * tracked loads keep running; clearSessionData is what cancels them.
     */
    private void clearUserCaches() {
        CrewTypeRepository.getInstance().resetInstance();
        RequirementsManager.getInstance().clear();
        PaymentManager.getInstance().resetOptions();
        CrewRepository.getInstance().clear();
        OrderFacade.getInstance().resetOrderState();
        PollsRepository.getInstance().clear();
        DataCache.getInstance().clear();
        DataCache.getInstance().setData(null);
        AnalyticsStore.getInstance().clear();
        AnalyticsProvider.getInstance().reset();
        AppRatingManager.getInstance().setLoaded(false);
        JaldaToOrderManager.getInstance().resetOrderState();
        disposeIfActive();
        resetInProgress = false;
    }

    private static void ignoreCompletion() { }

    /**
     * Local favourites count as empty or not from the client's list, but uploads use the
     * repository's favourite addresses, and nothing is uploaded if that list is empty. Local only
     * means upload local; server only means filter the server list and store it. Otherwise
     * hasChanges decides, and on a change the local list wins.
     */
    private Completable syncFavourites(List serverAddresses) {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        ClientInfo activeClient = repository.getCurrentClient();

        if (activeClient == null) {
            return Completable.complete();
        }

        List localAddresses = activeClient.getFavourites();
        boolean serverEmpty = serverAddresses == null || serverAddresses.isEmpty();
        boolean localEmpty = localAddresses == null || localAddresses.isEmpty();

        if (!localEmpty && serverEmpty) {
            List localAddrList =
                    repository.getFavouriteAddresses();
            if (localAddrList != null && !localAddrList.isEmpty()) {
                return SavedAddressesProvider.getInstance().saveAddresses(localAddrList);
            }
            return Completable.complete();
        }
        if (!serverEmpty && localEmpty) {
            List filteredClients = repository.filterClients(serverAddresses);
            return ClientInfoRepository.getInstance()
                    .updateFavourites(null, null, null, null,
                            null, filteredClients)
                    .ignoreElement();
        }

        if (SavedAddressesProvider.getInstance().hasChanges(serverAddresses, localAddresses)) {
            List localAddrList =
                    repository.getFavouriteAddresses();
            if (localAddrList != null && !localAddrList.isEmpty()) {
                return SavedAddressesProvider.getInstance().saveAddresses(localAddrList);
            }
            return Completable.complete();
        }

        return Completable.complete();
    }

    /**
     * disposeAll cancels every tracked subscription, including startup loads still in flight.
     */
    private void clearSessionData() {
        LocaleProvider.getInstance().clear();
        TimeoutPolicy.getInstance().clear();
        ClientInfoRepository.getInstance().disposeLoads();
        AuthManager.getInstance().closeScreen();
        OrderFacade.getInstance().clearOrders();
        disposeAll();
        resetInProgress = false;
    }

    /**
     * Any error, not only UnauthorizedException, ends authErrorSubject here, so its observers also
     * see failures from the loadVtmData merge.
     */
    private void handleDataError(Throwable throwable) {
        if (!authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(throwable);
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Built when loadStartupData assembles its chain, so it uses the client that is current at
     * that moment.
     */
    private Completable loadClientPreferences() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return AppRatingManager.getInstance()
                    .loadForClient(clientInfo.getId())
                    .ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * Clears the image disk cache on io. On success the task disposes its own handle, and errors
     * are logged.
     */
    public void startScheduledTasks() {
        Completable clearCacheOperation = Completable.fromAction(ApplicationProvider::clearImageCacheAsync)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        Disposable subscription = clearCacheOperation.subscribe(
                this::disposeScheduledTask,
                ErrorLogger.getInstance()::log
        );

        scheduledTask = subscription;
    }

    /**
     * The date is not passed on; subscribers of updateSubject only learn that the load succeeded.
     */
    private void onDateUpdated(Date date) {
        updateSubject.onNext(Boolean.TRUE);
    }

    private void disposeAll() {
        disposables.clear();
    }

    /**
     * Unlike disposeScheduledTask, it skips a task that is already disposed.
     */
    private void disposeIfActive() {
        Disposable task = scheduledTask;
        if (task != null && !task.isDisposed()) {
            scheduledTask.dispose();
        }
    }

    private void onDateUpdateFailed(Throwable throwable) {
        updateSubject.onNext(Boolean.FALSE);
    }

    private void onListLoaded(List timeoutList) {
        authErrorSubject.onNext(Boolean.TRUE);
    }

    private static void logKeyError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Four loads run together, and their merge completes initResult, which finishes initVtmData. A
     * merge error is logged and may end authErrorSubject, but it leaves initResult open. The same
     * Completables also feed the separate chains below.
     */
    private void loadStartupData(BehaviorSubject initResult, VtmInfo vtmInfo, Boolean isAuthorized) {
        Completable loadClientData = ClientInfoRepository.getInstance().loadClientsWithSync()
                .ignoreElement();

        Completable loadOrders = OrderFacade.getInstance().loadOrders();

        Completable jaldaTo = prepareJaldaTo();

        Completable prepareSettings = prepareAppSettings();

        Completable combinedOperation = Completable.mergeArray(
                loadClientData,
                loadOrders,
                jaldaTo,
                prepareSettings
        );

        BehaviorSubject finishLoad = BehaviorSubject.create();
        BehaviorSubject firstRunLoad = BehaviorSubject.create();
        // Completed by both the order chain and the bundle chain; the second onComplete on a
        // finished subject is ignored.
        BehaviorSubject sync = BehaviorSubject.create();

        Disposable fullDisposable = combinedOperation.subscribe(
                initResult::onComplete,
                error -> handleAuthErrorAndLog(error)
        );

        disposables.add(fullDisposable);
        // Arguments to andThen are evaluated now, not when the chain reaches them. So
        // updateCrewTypesIfNeeded starts its check and load at once, and andThen only waits on its
        // subject. The delay is 1000 ms for an active client without a gate owner id and 1 ms
        // otherwise, as getRetryDelay returns. doFinally runs finishInitialization on success, on
        // error and on dispose, which includes disposeAll during logout.
        Disposable fastSyncDisposable = loadClientData.andThen(loadPaymentSettings().ignoreElement())
                .delay(
                        getRetryDelay(),
                        TimeUnit.MILLISECONDS
                )
                .andThen(ClientInfoRepository.getInstance().loadClientsFromServer().ignoreElement())
                .andThen(ClientInfoRepository.getInstance().loadEmployeePage(ClientInfoRepository.getInstance().getSelectedClientId())
                        .ignoreElement()).subscribeOn(Schedulers.io()).doOnComplete(this::checkPaymentGate).andThen(updateCrewTypesIfNeeded(vtmInfo)).andThen(PaymentManager.getInstance().loadCardsSingle(true)
                        .ignoreElement()).andThen(PaymentManager.getInstance().loadFamilyCardsObservable(true)
                        .ignoreElements()).andThen(SavedAddressesProvider.getInstance().loadAddresses()).flatMapCompletable(addresses -> syncFavourites((List) addresses)).andThen(loadClientPreferences()).andThen(PollsRepository.getInstance().loadPolls()
                        .ignoreElement()).andThen(JaldaToOrderManager.getInstance().loadBundleListAsync().ignoreElement()).doFinally(() -> finishInitialization(firstRunLoad, finishLoad)).subscribe(
                        ApplicationProvider::onInitComplete,
                        error -> propagateAuthError(error)
                );

        disposables.add(fastSyncDisposable);

        // notifyDataReady fires only when orders load without error, while doFinally completes
        // sync in every case.
        Disposable serverSyncDisposable = loadOrders.subscribeOn(
                        Schedulers.io())
                .doFinally(sync::onComplete)
                .doOnComplete(this::notifyDataReady)
                .subscribe(
                        ApplicationProvider::onSyncComplete,
                        error -> forwardAuthError(error)
                );

        disposables.add(serverSyncDisposable);

        // notifyLoaded fires only on success; errors are passed only if unauthorized.
        Disposable completionDisposable = jaldaTo.subscribeOn(
                        Schedulers.io())
                .doFinally(() -> sync.onComplete())
                .doOnComplete(this::notifyLoaded)
                .subscribe(
                        ApplicationProvider::onAllComplete,
                        error -> notifyAuthError(error)
                );

        disposables.add(completionDisposable);
    }

    /**
     * initResult is errored first, so the merge in loadVtmData may already have passed this error
     * to authErrorSubject through handleDataError. The hasThrowable check prevents a second
     * terminal event.
     */
    private void failAndNotify(BehaviorSubject initResult, Throwable error) {
        initResult.onError(error);

        if (error instanceof AuthErrors.UnauthorizedException && !authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(error);
        }

        ErrorLogger.getInstance().log(error);
    }

    private static void onInitComplete() { }

    private static void onSyncComplete() { }

    private static void onAllComplete() { }

    private static void onCleanup() { }

    /**
     * Passes on only UnauthorizedException, and only while the subject has not ended; other errors
     * stop here. forwardAuthError and notifyAuthError do the same for their chains.
     */
    private void propagateAuthError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException && !authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(error);
        }
    }

    private void forwardAuthError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException && !authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(error);
        }
    }

    private void notifyDataReady() {
        dataReadySubject.onNext(Boolean.TRUE);
    }

    private void notifyLoaded() {
        loadedSubject.onNext(Boolean.TRUE);
    }

    private void notifyAuthError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException && !authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(error);
        }
    }

    /**
     * Used as a filter, so only a true gate result continues in loadInitialData.
     */
    private static boolean identity(Boolean shouldContinue) { return shouldContinue; }

    /**
     * Lets the chain go on only when code validation yields false.
     */
    private static boolean negate(Boolean shouldContinue) { return !shouldContinue; }

    /**
     * The Boolean is not read; this validates the code for the phone on the io scheduler.
     */
    private static SingleSource loadByToken(PushMessageHandler pushHandler, String phone,
                                      Boolean shouldContinue) {
        return pushHandler.validateCodeAsync(phone)
                .subscribeOn(Schedulers.io());
    }

    public BehaviorSubject<Boolean> getFirstRunSubject() {
        return firstRunSubject;
    }

    public BehaviorSubject<Boolean> getReadySubject() {
        return readySubject;
    }

    public BehaviorSubject getSettingsSubject() {
        return settingsSubject;
    }

    public BehaviorSubject getDataReadySubject() {
        return dataReadySubject;
    }

    public BehaviorSubject<Boolean> getAuthErrorSubject() {
        return authErrorSubject;
    }

    public BehaviorProcessor getUpdateSubject() {
        return updateSubject;
    }

    /**
     * Gives 1000 ms when the active client has no payment gate owner id and 1 ms in every other
     * case, including when there is no active client.
     */
    private long getRetryDelay() {
        ClientInfo clientInfo = findActiveClientInfo();

        if (clientInfo != null && TextUtils.isEmpty(clientInfo.getPaymentGateOwnerId())) {
            return 1000L;
        }
        return 1L;
    }

    /**
     * Called with the local firstRunLoad and finishLoad subjects. The first run flag and its
     * subject go before the payment reset, and the second run flag, settingsSubject and the cache
     * and gate updates come after. Observers of firstRunSubject can therefore run while the
     * payment state is still being reset.
     */
    private void finishInitialization(BehaviorSubject initResult, BehaviorSubject finishLoad) {
        applyReferralCode();

        setFirstRunDone(true);
        initResult.onComplete();

        PaymentManager.getInstance().resetAllState();

        setSecondRunDone(true);
        finishLoad.onComplete();
        settingsSubject.onNext(Boolean.TRUE);
        CrewTypeRepository.getInstance().clearAllCaches();
        ClientInfoRepository.getInstance().updatePaymentGate();
        PaymentManager.getInstance().reInitAuction();
    }

    /**
     * Also passed as the session key to updateFavourites in loadPaymentSettings and returned by
     * getPlatformSessionId.
     */
    public String getSessionKey() {
        return AppPreferences.loadOrCreateAppId();
    }

    public String getDeviceId() {
        return deviceInfo.getDeviceId(TaxophoneApplication.instance());
    }

    public String getDeviceModel() {
        return deviceInfo.getDeviceModel(TaxophoneApplication.instance());
    }

    public String getUserLogin() {
        return AppPreferences.getUserPin();
    }

    public String getInstanceId() {
        return instanceId.toString();
    }

    /**
     * Yields "1", "2", "3" and so on for the life of this instance.
     */
    public synchronized String nextRequestId() {
        int count = counter.addAndGet(1);
        return String.valueOf(count);
    }

    /**
     * Compared against the app's version code in isAppVersionSupported.
     */
    public int getMinAndroidVersion() {
        return ConfigStore.getInstance().getInt("min_android_version");
    }

    /**
     * The resource must split on a literal dot into exactly two integers. For example, "3.7" gives
     * ApiVersion(3, 7). "3.7.1" has three parts and gives the unknown version, and "3.x" throws in
     * parseInt, is logged, and also gives unknown.
     */
    public ApiVersion getApiVersion() {
        String wholeApiVersion =
                TaxophoneApplication.instance().getString(R.string.api_version);
        String[] apiVersions = wholeApiVersion.split("\\.");

        if (apiVersions.length == 2) {
            try {
                int serverVersion = Integer.parseInt(apiVersions[0]);
                int clientVersion = Integer.parseInt(apiVersions[1]);

                return new ApiVersion(serverVersion, clientVersion);
            } catch (Throwable throwable) {
                ErrorLogger.getInstance().log(throwable);
            }
        }

        return ApiVersion.getUnknown();
    }

    /**
     * Never returns null. Null entries and null parse results are skipped, and if parsing throws,
     * the exception is logged and the videos parsed so far are returned.
     */
    public VideoContainer getVideos() {
        ArrayList<TaxophoneVideo> videos = new ArrayList<>();

        try {
            ArrayList<JsonObject> jsonArray = SecuritySettings.getVideoSettings();

            if (!CollectionUtils.isEmpty(jsonArray)) {
                // Setting the excluded modifiers replaces Gson's default of transient and static,
                // so final fields are now skipped as well.
                Gson videoSerializerWithoutModifiers =
                        new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL,
                                Modifier.TRANSIENT, Modifier.STATIC)
                                .create();

                Type videoEntryType = new TypeToken<TaxophoneVideo>() {
                }.getType();

                for (int index = 0; index < jsonArray.size(); index++) {
                    JsonObject jsonObj = jsonArray.get(index);

                    if (jsonObj != null) {
                        TaxophoneVideo videoItem =
                                videoSerializerWithoutModifiers.fromJson(jsonObj, videoEntryType);

                        if (videoItem != null) {
                            videos.add(videoItem);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            ErrorLogger.getInstance().log(exception);
        }

        return new VideoContainer(videos);
    }

    /**
     * The preference holds an enum ordinal, as setDarkMode writes it, so reordering DarkMode
     * constants changes what stored values mean. Any value that matches neither DARK nor WHITE
     * gives SYSTEM.
     */
    public DarkMode getDarkMode() {
        int storedMode = AppPreferences.getDarkModePreference();
        if (DarkMode.DARK.ordinal() == storedMode) {
            return DarkMode.DARK;
        }
        else if (DarkMode.WHITE.ordinal() == storedMode) {
            return DarkMode.WHITE;
        }

        return DarkMode.SYSTEM;
    }

    /**
     * Resets config, payments, crew type and order settings, then the user caches, and finally
     * clearSessionData cancels all tracked subscriptions. That cancellation triggers the doFinally
     * of an unfinished startup chain.
     */
    public void logout() {
        ClientInfoRepository.getInstance().markNeedsRefresh();
        ConfigStore.getInstance().clear();
        PaymentManager.getInstance().clearCache();
        CrewTypeRepository.getInstance().setCombinedOrdersEnabled(false);
        OrderFacade.getInstance().resetOrderSettings();
        AuthManager.getInstance().resetCompletion();
        clearUserCaches();
        clearSessionData();
    }

    /**
     * Reads the first-load-done preference rather than any stored credentials.
     */
    public boolean isLoggedIn() {
        return AppPreferences.isFirstLoadDone();
    }

    public boolean isPinEnabled() {
        return AppPreferences.isPinEnabled();
    }

    public boolean isBiometricEnabled() {
        return AppPreferences.isBiometricEnabled();
    }

    public void setSplashShown(Boolean shown) {
        this.splashShown = shown;
    }

    public void setAppReady(boolean ready) {
        this.appReady = ready;
    }

    public void setPinEnabled(boolean enabled) {
        AppPreferences.setPinEnabled(enabled);
    }

    public void setResetInProgress(boolean resetInProgress) {
        this.resetInProgress = resetInProgress;
    }

    public void setBiometricEnabled(boolean enabled) {
        AppPreferences.setBiometricEnabled(enabled);
    }

    public void setDarkMode(DarkMode mode) {
        AppPreferences.setDarkModePreference(mode.ordinal());
    }

    /**
     * Unlike logout, it skips clearSessionData, so tracked subscriptions keep running and
     * ConfigStore keeps its data.
     */
    public void softLogout() {
        OrderFacade.getInstance().clearCurrentOrder();
        OrderFacade.getInstance().clearOrderDraft();
        OrderFacade.getInstance().stopOrderUpdates();
        PaymentManager.getInstance().resetAllState();
        ImageCache.getInstance().clearItems();
        AppRatingManager.getInstance().clear();
        clearUserCaches();
    }

    public void setNeedToRestart(boolean needToRestart) {
        AppPreferences.setNeedToRestart(needToRestart);
    }

    public void clearUserData() {
        OrderFacade.getInstance().clearOrderCache();
        PaymentManager.getInstance().resetSelection();
        AppRatingManager.getInstance().clear();
        ImageCache.getInstance().clearItems();
        clearUserCaches();
    }

    public void clearSession() {
        AppPreferences.clearWord();
    }

    public void clearCache() {
        AppPreferences.clearUserPin();
    }

    public void resetUserSettings() {
        AppPreferences.clearUseFingerprint();
    }

    public void clearAppId() {
        AppPreferences.clearAppId();
    }

    /**
     * All six Completables start at once. The first error ends the merge and goes to
     * handleDataError. The loaders behind the subjects keep running, since they hold their own
     * subscriptions in disposables. Language, crew type and taxi company failures never reach that
     * handler.
     */
    public void loadVtmData(VtmInfo vtmInfo) {
        CityInfo cityInfo = LocationProvider.getInstance().getCurrentCity();
        if (cityInfo != null) {
            Analytics
                    .getInstance().logPairEvent(cityInfo.getName(), vtmInfo.getTitle());
        }

        Completable orderList = updateRequirementsIfNeeded(vtmInfo);


        Completable rulesList = updateCustomizationIfNeeded(vtmInfo);

        Completable taxiData = updateTaxiCompanyIfNeeded(vtmInfo);


        Completable syncProcess = initVtmData(vtmInfo);


        Completable localeUpdate = updateLanguage();


        // The tile prefetch is built with the map provider name from getMapProviderName.
        Completable cacheBuilder = new CacheableTileProvider(getMapProviderName(), 512,
                512).prefetch();

        Disposable dataLoader = Completable.mergeArray(orderList, rulesList, taxiData, syncProcess,
                localeUpdate, cacheBuilder).subscribe(ApplicationProvider::ignoreCompletion,
                this::handleDataError);
        disposables.add(dataLoader);
        // The operator's order settings (pre-order, destination, chat ... switches) the main screen reads.
        disposables.add(OrderFacade.getInstance().loadSettings().subscribeOn(Schedulers.io())
                .subscribe(ApplicationProvider::ignoreCompletion, ErrorLogger.getInstance()::log));

        // The result is delivered on the Android main thread and only reported as success or
        // failure on updateSubject.
        Disposable timeSub = TimeProvider.getInstance().loadServerTime().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(date -> onDateUpdated((Date) date), error -> onDateUpdateFailed((Throwable) error));
        disposables.add(timeSub);

        // A loaded timeout list pushes true into authErrorSubject, which is ignored once that
        // subject has ended with an error.
        Disposable timeoutSub = TimeoutPolicy.getInstance().loadTimeouts().subscribeOn(Schedulers.io()).subscribe(

                list -> onListLoaded((List) list), error -> logKeyError((Throwable) error));
        disposables.add(timeoutSub);
    }

    /**
     * A null or unknown provider type falls back to "gis", the same as DOUBLE_GIS.
     */
    private String getMapProviderName() {
        GpsSettings.MapProviderType mapProviderType =
                GpsSettings.getInstance().getMapProviderType();
        if (mapProviderType == GpsSettings.MapProviderType.DOUBLE_GIS) {
            return "gis";
        }
        else if (mapProviderType == GpsSettings.MapProviderType.OSM) {
            return "osm";
        }
        else if (mapProviderType == GpsSettings.MapProviderType.CUSTOM) {
            return "custom";
        }
        return "gis";
    }

    /**
     * Null or empty input throws instead of clearing the stored PIN; clearPin removes it.
     */
    public void setPin(String pinText) {
        if (pinText != null && !pinText.isEmpty()) {
            pinText = Util.hash(pinText);
            AppPreferences.setUserPin(pinText);
        }
        else {
            throw new IllegalArgumentException("PIN cannot be empty");
        }
    }

    private void handleAuthErrorAndLog(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException && !authErrorSubject.hasThrowable()) {
            authErrorSubject.onError(throwable);
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Completes the callback when the value is false and returns it, so the filter drops the item
     * and the success lambda never runs. For false, initVtmData's result completes without startup
     * loading, while true passes on to loadStartupData.
     */
    private static boolean checkAndComplete(BehaviorSubject callback, Boolean shouldComplete) {
        if (!shouldComplete) {
            callback.onComplete();
        }
        return shouldComplete;
    }

}
