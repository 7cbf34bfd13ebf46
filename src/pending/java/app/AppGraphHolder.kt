package app

import app.analytics.Analytics
import android.content.Context
import app.auth.AuthManager
import app.client.ClientsRepository
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import connectivity.ConnectivityMonitor
import app.settings.CrewTypeRepository
import debug.DebugSettings
import app.di.AppComponent
import app.di.ViewInjectorRegistry
import doublegis.DoubleGisApiFactory
import app.geo.FeatureFlags
import geoservice.TMGeoApiFactory
import guides.GuidesState
import http.HttpConfig
import imagecache.ImageCache
import locale.LocaleProvider
import location.LocationProvider
import logging.ErrorLogger
import app.di2.AddressInterceptor
import modules.AnalyticsCoreModule
import app.di2.AnalyticsInterceptor
import app.di2.AnalyticsModule
import modules.AppPreferencesModule
import app.di2.ApplicationModule
import modules.AuthModule
import app.di2.ConfigModule
import app.di2.CrewTypeModule
import app.di2.DebugSettingsModule
import app.di2.DoubleGisModule
import app.di2.ErrorLoggerModule
import app.di2.GeoserviceAdapter
import modules.GuidesModule
import app.di2.ImageCacheModule
import app.di2.LocaleModule
import app.di2.LocationInterceptor
import app.di2.NetworkInterceptor
import app.di2.PaymentManagerModule
import app.di2.PaymentModule
import modules.PreferencesStoreModule
import app.di2.ProfileInterceptor
import app.di2.PushMessageModule
import app.di2.PushModule
import app.di2.RequirementsModule
import app.di2.RouteModule
import app.di2.SavedAddressesModule
import app.di2.SessionInterceptor
import app.di2.SettingsInterceptor
import app.di2.TaxiCompanyModule
import app.di2.TaxophoneApiModule
import app.di2.TaxophoneModule
import app.di2.TimeModule
import app.di2.TimeoutInterceptor
import app.di2.TripInterceptor
import app.di2.YandexAdapter
import app.order.OrderFacade
import paymentapi.PaymentApiFactory
import app.payments.PaymentManager
import app.polls.PollsRepository
import app.prefs.AppPreferences
import push.PushMessageHandler
import push.api.PushApiProvider
import rating.AppRatingManager
import requirements.RequirementsManager
import routes.RouteManager
import app.melmeza.JaldaToOrderManager
import store.AnalyticsStore
import storage.PreferencesStore
import app.radius.TaxiCompanyRepository
import taxophoneapi.TaxophoneApiFactory
import time.TimeProvider
import timeout.TimeoutPolicy
import analytics.AnalyticsProvider
import yandex.YandexApiFactory

/** Builds the application's dependency graph and keeps it. */
open class AppGraphHolder(private val context: Context) {
    /**
     * Built eagerly while the holder is being constructed. Every singleton read in buildGraph must
     * already be initialised before this object is created, otherwise the constructor throws.
     */
    private var graph: ViewInjectorRegistry = buildGraph()

    /**
     * Each getInstance()!! throws NullPointerException when that singleton is not set up yet. The
     * lookups run top to bottom, so the first missing one is the one reported. Factory calls that
     * return null fail the same way.
     */
    private fun buildGraph(): ViewInjectorRegistry {
        // HttpConfig is the only dependency built from the holder's context. Everything else comes
        // from process-wide singletons or freshly constructed factories.
        val httpConfig = HttpConfig(context)
        val networkInterceptor = NetworkInterceptor(LocationProvider.getInstance()!!)
        val taxiCompanyModule = TaxiCompanyModule(TaxiCompanyRepository.getInstance()!!)
        val localeModule = LocaleModule(LocaleProvider.getInstance()!!)
        val errorLoggerModule = ErrorLoggerModule(ErrorLogger.getInstance()!!)
        val authModule = AuthModule(AuthManager.getInstance()!!)
        val locationInterceptor = LocationInterceptor(ClientsRepository.getInstance()!!)
        val pushMessageModule = PushMessageModule(PushMessageHandler.getInstance()!!)
        val guidesModule = GuidesModule(GuidesState.getInstance()!!)
        val analyticsCoreModule = AnalyticsCoreModule(Analytics.getInstance()!!)
        val timeoutInterceptor = TimeoutInterceptor(TimeoutPolicy.getInstance()!!)
        val appPreferencesModule = AppPreferencesModule(AppPreferences.getInstance()!!)
        val sessionInterceptor = SessionInterceptor(AppRatingManager.getInstance()!!)
        val applicationModule = ApplicationModule(ApplicationProvider.getInstance()!!)
        val paymentManagerModule = PaymentManagerModule(PaymentManager.getInstance()!!)
        val settingsInterceptor = SettingsInterceptor(OrderFacade.getInstance()!!)
        // The primary and secondary services each come from their own TaxophoneApiFactory instance
        // and feed different modules.
        val taxophoneApiModule = TaxophoneApiModule(TaxophoneApiFactory().createPrimaryService()!!)
        val taxophoneModule = TaxophoneModule(TaxophoneApiFactory().createSecondaryService()!!)
        val geoserviceAdapter = GeoserviceAdapter(TMGeoApiFactory().create()!!)
        val paymentModule = PaymentModule(PaymentApiFactory().create()!!)
        val pushModule = PushModule(PushApiProvider().createService()!!)
        val yandexAdapter = YandexAdapter(YandexApiFactory().create()!!)
        val doubleGisModule = DoubleGisModule(DoubleGisApiFactory().create()!!)
        val imageCacheModule = ImageCacheModule(ImageCache.getInstance()!!)
        val crewTypeModule = CrewTypeModule(CrewTypeRepository.getInstance()!!)
        val timeModule = TimeModule(TimeProvider.getInstance()!!)
        val requirementsModule = RequirementsModule(RequirementsManager.getInstance()!!)
        val savedAddressesModule = SavedAddressesModule(SavedAddressesProvider.getInstance()!!)
        val addressInterceptor = AddressInterceptor(FeatureFlags.getInstance()!!)
        // Kept nullable here on purpose. The !! at its first use in the builder chain throws if it
        // is absent. After that check, Kotlin smart-casts the val to non-null, so its later use
        // needs no !!. Dropping the first !! would stop the second use from compiling.
        val jaldaToOrderManager = JaldaToOrderManager.getInstance()
        val analyticsModule = AnalyticsModule(AnalyticsProvider.getInstance()!!)
        val preferencesStoreModule = PreferencesStoreModule(PreferencesStore.getInstance()!!)
        val configModule = ConfigModule(ConnectivityMonitor.getInstance()!!)
        val routeModule = RouteModule(RouteManager.getInstance()!!)
        val tripInterceptor = TripInterceptor(PollsRepository.getInstance()!!)
        val debugSettingsModule = DebugSettingsModule(DebugSettings.getInstance()!!)
        val analyticsInterceptor = AnalyticsInterceptor(AnalyticsStore.getInstance()!!)

        // All lookups and factory calls above finish before the builder is touched, so a missing
        // dependency fails before any module is set.
        return AppComponent.builder()
            .setAppModule(httpConfig)
            .setContextModule(networkInterceptor)
            .setCacheModule(taxiCompanyModule)
            .setPrefsModule(localeModule)
            .setCardModule(errorLoggerModule)
            .setDispatcherModule(authModule)
            .setDatabaseModule(locationInterceptor)
            .setCacheDataModule(pushMessageModule)
            .setProviderModule(guidesModule)
            .setApiModule(analyticsCoreModule)
            .setCrewModule(timeoutInterceptor)
            .setNetworkModule(appPreferencesModule)
            .setStorageModule(sessionInterceptor)
            .setRouteModule(applicationModule)
            .setBundleModule(paymentManagerModule)
            .setBalanceModule(settingsInterceptor)
            .setUserModule(taxophoneApiModule)
            .setFavoriteModule(taxophoneModule)
            .setTariffModule(geoserviceAdapter)
            .setPaymentGateModule(paymentModule)
            .setPushModule(pushModule)
            .setYandexModule(yandexAdapter)
            .setMapModule(doubleGisModule)
            .setAddressModule(imageCacheModule)
            .setTaxophoneApiModule(ProfileInterceptor(jaldaToOrderManager!!))
            .setSessionModule(crewTypeModule)
            .setPaymentModule(timeModule)
            .setNewsModule(requirementsModule)
            .setFamilyModule(savedAddressesModule)
            .setOrderModule(addressInterceptor)
            .setTaxophoneApiModule(ProfileInterceptor(jaldaToOrderManager))
            .setSavedModule(analyticsModule)
            .setLocationModule(preferencesStoreModule)
            .setGeoModule(configModule)
            .setHistoryModule(routeModule)
            .setMapDataModule(tripInterceptor)
            .setBundleHistoryModule(debugSettingsModule)
            .setYandexDataModule(analyticsInterceptor)
            .build()
    }

    /**
     * Returns the same graph on every call. Only this class can assign the private field, and it
     * does so once, at construction.
     */
    fun getGraph(): ViewInjectorRegistry = graph
}
