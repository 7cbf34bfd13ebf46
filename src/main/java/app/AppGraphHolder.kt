/*
 * Assembles the app-wide dependency graph once, when the holder is constructed, and hands out that
 * same graph afterwards. buildGraph gathers existing singletons through their getInstance
 * accessors and remote service clients from their factories. It wraps each one in its module or
 * interceptor and feeds them all into AppComponent's builder, whose build result is stored in
 * graph. Every singleton and service must already be non-null when the holder is created, because
 * each one is asserted with !! and the first null aborts construction with a NullPointerException.
 */
package app

import app.analytics.Analytics
import android.content.Context
import app.auth.AuthManager
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import connectivity.ConnectivityMonitor
import app.settings.CrewTypeRepository
import debug.DebugSettings
import app.di.AppComponent
import app.di.ViewInjectorRegistry
import doublegis.DoubleGisApiFactory
import app.geo.FeatureFlags
import geoapi.GeoApiFactory
import guides.GuidesState
import http.HttpConfig
import imagecache.ImageCache
import locale.LocaleProvider
import location.LocationProvider
import logging.ErrorLogger
import app.di2.AddressInterceptor
import app.di2.AppAnalyticsModule
import app.di2.AnalyticsInterceptor
import app.di2.AnalyticsModule
import app.di2.PreferencesModule
import app.di2.ApplicationModule
import app.di2.AuthManagerModule
import app.di2.ConfigModule
import app.di2.CrewTypeModule
import app.di2.DebugSettingsModule
import app.di2.DoubleGisModule
import app.di2.ErrorLoggerModule
import app.di2.GeoserviceAdapter
import app.di2.GuidesStateModule
import app.di2.ImageCacheModule
import app.di2.LocaleModule
import app.di2.LocationInterceptor
import app.di2.NetworkInterceptor
import app.di2.PaymentManagerModule
import app.di2.PaymentModule
import app.di2.CrewModule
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
import crews.CrewRepository
import app.radius.TaxiCompanyRepository
import taxophoneapi.TaxophoneApiFactory
import time.TimeProvider
import timeout.TimeoutPolicy
import analytics.AnalyticsProvider
import yandex.YandexApiFactory

/** Builds the application's dependency graph and keeps it. */
open class AppGraphHolder(private val context: Context) {
    /**
     * Built eagerly in the property initializer, so constructing an AppGraphHolder runs buildGraph
     * immediately. Any exception thrown there propagates out of the constructor, and no holder is
     * produced. Inside this class the field is only read, by getGraph.
     */
    private var graph: ViewInjectorRegistry = buildGraph()

    /**
     * The statements run top to bottom, so the singletons are looked up in this order. The first
     * getInstance that returns null throws before any later lookup runs or the builder is reached.
     * Each call produces a new component, but the class calls this method only once, from the
     * graph initializer.
     */
    private fun buildGraph(): ViewInjectorRegistry {
        // This is the only dependency taken from the holder's own Context; every other input comes
        // from a global accessor or a factory.
        val httpConfig = HttpConfig(context)
        // Each getInstance()!! turns a null singleton into a NullPointerException at this point,
        // so these objects have to be set up before this holder is constructed.
        val networkInterceptor = NetworkInterceptor(LocationProvider.getInstance()!!)
        val taxiCompanyModule = TaxiCompanyModule(TaxiCompanyRepository.getInstance()!!)
        val localeModule = LocaleModule(LocaleProvider.getInstance()!!)
        val errorLoggerModule = ErrorLoggerModule(ErrorLogger.getInstance()!!)
        val authModule = AuthManagerModule(AuthManager.getInstance()!!)
        val locationInterceptor = LocationInterceptor(ClientInfoRepository.getInstance()!!)
        val pushMessageModule = PushMessageModule(PushMessageHandler.getInstance()!!)
        val guidesModule = GuidesStateModule(GuidesState.getInstance()!!)
        val analyticsCoreModule = AppAnalyticsModule(Analytics.getInstance()!!)
        val timeoutInterceptor = TimeoutInterceptor(TimeoutPolicy.getInstance()!!)
        val appPreferencesModule = PreferencesModule(AppPreferences.getInstance()!!)
        val sessionInterceptor = SessionInterceptor(AppRatingManager.getInstance()!!)
        val applicationModule = ApplicationModule(ApplicationProvider.getInstance()!!)
        val paymentManagerModule = PaymentManagerModule(PaymentManager.getInstance()!!)
        val settingsInterceptor = SettingsInterceptor(OrderFacade.getInstance()!!)
        // A separate TaxophoneApiFactory is constructed for each of the two services, one yielding
        // createPrimaryService and the other createSecondaryService. Each result is asserted
        // non-null just like the singletons above.
        val taxophoneApiModule = TaxophoneApiModule(TaxophoneApiFactory().createPrimaryService()!!)
        val taxophoneModule = TaxophoneModule(TaxophoneApiFactory().createSecondaryService()!!)
        val geoserviceAdapter = GeoserviceAdapter(GeoApiFactory().create()!!)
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
        // Unlike the neighbouring lookups, this one has no !! here. The non-null assertion is
        // applied where the value is first passed to ProfileInterceptor in the builder chain, and
        // the smart cast from that assertion lets the later use go without one.
        val jaldaToOrderManager = JaldaToOrderManager.getInstance()
        val analyticsModule = AnalyticsModule(AnalyticsProvider.getInstance()!!)
        val crewModule = CrewModule(CrewRepository.getInstance()!!)
        val configModule = ConfigModule(ConnectivityMonitor.getInstance()!!)
        val routeModule = RouteModule(RouteManager.getInstance()!!)
        val tripInterceptor = TripInterceptor(PollsRepository.getInstance()!!)
        val debugSettingsModule = DebugSettingsModule(DebugSettings.getInstance()!!)
        val analyticsInterceptor = AnalyticsInterceptor(AnalyticsStore.getInstance()!!)

        // Hands every prepared module and interceptor to AppComponent's builder and returns
        // whatever build produces as the graph. The ProfileInterceptor instances are created
        // inline in this chain rather than above, so a null JaldaToOrderManager surfaces only
        // here, after all the other lookups have already succeeded.
        return AppComponent.builder()
            .httpConfig(httpConfig)
            .networkInterceptor(networkInterceptor)
            .taxiCompanyModule(taxiCompanyModule)
            .localeModule(localeModule)
            .errorLoggerModule(errorLoggerModule)
            .authModule(authModule)
            .locationInterceptor(locationInterceptor)
            .pushMessageModule(pushMessageModule)
            .guidesModule(guidesModule)
            .trackingModule(analyticsCoreModule)
            .timeoutInterceptor(timeoutInterceptor)
            .preferencesModule(appPreferencesModule)
            .sessionInterceptor(sessionInterceptor)
            .applicationModule(applicationModule)
            .paymentManagerModule(paymentManagerModule)
            .settingsInterceptor(settingsInterceptor)
            .taxophoneApiModule(taxophoneApiModule)
            .taxophoneModule(taxophoneModule)
            .geoserviceAdapter(geoserviceAdapter)
            .paymentModule(paymentModule)
            .pushModule(pushModule)
            .yandexAdapter(yandexAdapter)
            .doubleGisModule(doubleGisModule)
            .imageCacheModule(imageCacheModule)
            .profileInterceptor(ProfileInterceptor(jaldaToOrderManager!!))
            .crewTypeModule(crewTypeModule)
            .timeModule(timeModule)
            .requirementsModule(requirementsModule)
            .savedAddressesModule(savedAddressesModule)
            .addressInterceptor(addressInterceptor)
            .profileInterceptor(ProfileInterceptor(jaldaToOrderManager))
            .analyticsModule(analyticsModule)
            .crewModule(crewModule)
            .configModule(configModule)
            .routeModule(routeModule)
            .tripInterceptor(tripInterceptor)
            .debugSettingsModule(debugSettingsModule)
            .analyticsInterceptor(analyticsInterceptor)
            .build()
    }

    /**
     * Returns the graph held since construction; every call yields the same instance because the
     * class never reassigns the field.
     */
    fun getGraph(): ViewInjectorRegistry = graph
}
