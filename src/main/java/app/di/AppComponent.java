/*
 * Assembles one object graph for the app's screens, adapters, routers and API clients, and fills
 * their fields on request. Builder collects thirty-seven module and interceptor objects, and
 * build() rejects any slot that was never set before passing all of them to AppComponentImpl. Its
 * initialize step turns each input into a factory wrapped by DoubleCheck, so each binding is built
 * lazily on its first get() and then reused for the life of that component. Each public inject
 * override forwards to a private helper that reads the singletons it needs and hands them, one by
 * one, to static setters on an injector class for the target.
 */
package app.di;

import android.content.Context;

import app.about.AboutScreenInjector;
import accountdelete.AccountDeleteDependencies;
import achievementlist.AchievementListAdapterInjector;
import achievements.AchievementsInjector;
import achievements.AchievementsPresenter;
import addcard.AddCardInjector;
import app.analytics.Analytics;
import store.AnalyticsStore;
import api.ApiClient;
import api.ApiClientInjector;
import appcontext.ContextFactory;
import http.HttpConfig;
import app.auth.AuthManager;
import app.auth2.AuthPresenterInjector;
import ui.bindings.BalanceDetailFieldsBinder;
import balanceadapter.BalanceDetailAdapterInjector;
import app.bundles.BundleHistoryInjector;
import bundles.BundleCrewsInjector;
import app.bundle.views.BundleCrewsView;
import bundles.BundleDetailInjector;
import app.bundle.views.BundleDetailView;
import bundles.BundleStateInjector;
import app.bundle.views.BundleStateView;
import bundleshistory.BundlesHistoryInjector;
import bundleshistoryviews.BundlesHistoryAttrsInjector;
import pelrifen.BundlesHistoryAttrsView;
import bundleshistoryviews.BundlesHistoryItemInjector;
import bundlestate.BundleSimpleStateInjector;
import app.client.ClientInfoRepository;
import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;
import com.zenrenix.taxophone.api.payment.PaymentGateService;
import com.zenrenix.taxophone.api.push.PushApiService;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import com.zenrenix.taxophone.api.yandex.YandexApiService;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.about.AboutPresenter;
import com.zenrenix.taxophone.ui.account_delete.AccountDeletePresenter;
import com.zenrenix.taxophone.ui.achievement.adapters.AchievementListAdapter;
import com.zenrenix.taxophone.ui.add_card.AddCardPresenter;
import com.zenrenix.taxophone.ui.auth.AuthPresenter;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouterImpl;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryPresenter;
import com.zenrenix.taxophone.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter;
import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryAddressesView;
import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryCrewTypeView;
import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryTimeStartView;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStatePresenter;
import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryPresenter;
import com.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryItemView;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;
import com.zenrenix.taxophone.ui.family.FamilyRouterImpl;
import com.zenrenix.taxophone.ui.favorite.FavoritePresenter;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingPresenter;
import com.zenrenix.taxophone.ui.guides.GuidesRouterImpl;
import com.zenrenix.taxophone.ui.news.NewsAdapter;
import com.zenrenix.taxophone.ui.news.NewsItemPresenter;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerPresenter;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl;
import com.zenrenix.taxophone.ui.select_lang.LanguageSelectPresenter;
import com.zenrenix.taxophone.ui.settings.SettingsPresenter;
import com.zenrenix.taxophone.ui.sharing.SharingPresenterImpl;
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter2;
import connectivity.ConnectivityMonitor;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import app.currentorders.binding.CurrentOrdersFragmentBinder;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import debug.DebugSettings;
import doublegis.DoubleGisInjector;
import geosearch.GeoSearchClient;
import app.di.FamilyInjector;
import app.favorite.inject.FavoriteScreenInjector;
import app.geo.FeatureFlags;
import feedback.FeedbacksFieldInjector;
import finishorder.FinishOrderChoiceAdapterInjector;
import app.solrevio.FundsFillingFieldInjector;
import geocoding.GeocoderApi;
import geocoding.GeocoderApiInjector;
import guides.GuidesState;
import guidesscreen.GuidesInjector;
import history.HistoryAdapterInjector;
import history.HistoryFieldInjector;
import history.OrdersHistoryAdapter;
import imagecache.ImageCache;
import locale.LocaleProvider;
import location.LocationProvider;
import logging.ErrorLogger;
import analytics.AnalyticsProvider;
import app.di2.AddressInterceptor;
import modules.AnalyticsFactory;
import app.di2.AnalyticsInterceptor;
import app.di2.AnalyticsModule;
import modules.AnalyticsProviderFactory;
import modules.AnalyticsStoreFactory;
import modules.AppPreferencesFactory;
import modules.AppRatingManagerFactory;
import app.di2.ApplicationModule;
import modules.ApplicationProviderFactory;
import modules.AuthManagerFactory;
import app.di2.AuthManagerModule;
import modules.ClientInfoRepositoryFactory;
import app.di2.ConfigModule;
import modules.ConnectivityMonitorFactory;
import app.di2.CrewModule;
import modules.CrewRepositoryFactory;
import app.di2.CrewTypeModule;
import modules.CrewTypeRepositoryFactory;
import modules.DebugSettingsFactory;
import app.di2.DebugSettingsModule;
import modules.DoubleGisApiServiceFactory;
import app.di2.DoubleGisModule;
import modules.ErrorLoggerFactory;
import app.di2.ErrorLoggerModule;
import modules.FeatureFlagsFactory;
import app.di2.GeoserviceAdapter;
import app.di2.GuidesStateModule;
import modules.GuidesStateFactory;
import modules.ImageCacheFactory;
import app.di2.ImageCacheModule;
import app.di2.LocaleModule;
import modules.LocaleProviderFactory;
import app.di2.LocationInterceptor;
import modules.LocationProviderFactory;
import app.di2.NetworkInterceptor;
import modules.OrderFacadeFactory;
import modules.PaymentGateServiceFactory;
import modules.PaymentManagerFactory;
import app.di2.PaymentManagerModule;
import app.di2.PaymentModule;
import modules.PollsRepositoryFactory;
import app.di2.PreferencesModule;
import app.di2.ProfileInterceptor;
import modules.PushApiServiceFactory;
import modules.PushMessageHandlerFactory;
import app.di2.PushMessageModule;
import app.di2.PushModule;
import modules.RequirementsManagerFactory;
import app.di2.RequirementsModule;
import modules.RouteManagerFactory;
import app.di2.RouteModule;
import app.di2.SavedAddressesModule;
import modules.SavedAddressesProviderFactory;
import app.di2.SessionInterceptor;
import app.di2.SettingsInterceptor;
import modules.SpecialTransportOrderManagerFactory;
import modules.TMGeoserviceApiServiceFactory;
import app.di2.TaxiCompanyModule;
import modules.TaxiCompanyRepositoryFactory;
import app.di2.TaxophoneApiModule;
import modules.TaxophoneApiServiceFactory;
import app.di2.TaxophoneModule;
import modules.TaxophoneServiceFactory;
import app.di2.TimeModule;
import modules.TimeProviderFactory;
import app.di2.TimeoutInterceptor;
import modules.TimeoutPolicyFactory;
import app.di2.AppAnalyticsModule;
import app.di2.TripInterceptor;
import app.di2.YandexAdapter;
import modules.YandexApiServiceFactory;
import news.NewsAdapterInjector;
import news.NewsItemInjector;
import notifications.NotificationsInjector;
import notifications.NotificationsRouterImpl;
import app.order.OrderFacade;
import ordershistory.OrdersHistoryInjector;
import paymentgate.PaymentGateInjector;
import georoute.GeoRouteClient;
import app.payments.PaymentManager;
import app.photo.PhotoPresenterInjector;
import app.polls.PollsRepository;
import app.di.PollsInjector;
import polls.PollsPresenter;
import app.prefs.AppPreferences;
import app.di.PrivacyPolicyInjector;
import profile.ProfileRouterImpl;
import profile.ProfileRouterInjector;
import push.PushMessageHandler;
import pushapi.PushApiInjector;
import geoplaces.GeoPlacesClient;
import rating.AppRatingManager;
import requirements.RequirementsManager;
import routes.RouteManager;
import ui.lang.SelectLangFieldsBinder;
import settings.SettingsInjector;
import sharing.SharingInjector;
import simplehistory.BundlesSimpleHistoryAddressesInjector;
import simplehistory.BundlesSimpleHistoryCrewTypeInjector;
import simplehistory.BundlesSimpleHistoryTimeStartInjector;
import app.injection.ResourceInjector;
import app.injection.SpecialOrderView;
import app.melmeza.JaldaToOrderManager;
import jaldato.orders.JaldaToOrdersAdapter;
import specialtransportorders.JaldaToOrdersInjector;
import tariffs.TariffsInjector;
import app.radius.TaxiCompanyRepository;
import time.TimeProvider;
import timeout.TimeoutPolicy;
import app.userinfo.UserInfoFieldInjector;
import yandex.YandexClientInjector;
import yandex.YandexGeocodingClient;

/**
 * Entry point for building the application's object graph. It declares no abstract members.
 * Callers obtain the graph only through builder(), and they see it only as ViewInjectorRegistry
 * because the implementing class is private.
 */
public abstract class AppComponent {

    /**
     * Each call returns a new, empty Builder. Components built from different builders each wrap
     * their own providers, so a singleton cached in one component is never seen by another, even
     * when both were given the same module objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector for the component's inputs. Setters may be called in any order, and
     * calling one again replaces the earlier value, so the last value wins. Nothing here is
     * synchronized, so the builder is meant to be filled and built on one thread. Each setter
     * returns this, so calls can be chained.
     */
    public static final class Builder {
        /**
         * Every slot starts null and stays null until its setter runs. build() treats a null slot
         * as missing, so no slot has a default value and all thirty-seven must be supplied,
         * including ones that feed bindings read by a single target.
         */
        private HttpConfig httpConfig;
        private NetworkInterceptor networkInterceptor;
        private TaxiCompanyModule taxiCompanyModule;
        private LocaleModule localeModule;
        private ErrorLoggerModule errorLoggerModule;
        private AuthManagerModule authModule;
        private LocationInterceptor locationInterceptor;
        private PushMessageModule pushMessageModule;
        private GuidesStateModule guidesModule;
        private AppAnalyticsModule trackingModule;
        private TimeoutInterceptor timeoutInterceptor;
        private PreferencesModule preferencesModule;
        private SessionInterceptor sessionInterceptor;
        private ApplicationModule applicationModule;
        private PaymentManagerModule paymentManagerModule;
        private SettingsInterceptor settingsInterceptor;
        private TaxophoneApiModule taxophoneApiModule;
        private TaxophoneModule taxophoneModule;
        private ImageCacheModule imageCacheModule;
        private ProfileInterceptor profileInterceptor;
        private CrewTypeModule crewTypeModule;
        private TimeModule timeModule;
        private RequirementsModule requirementsModule;
        private SavedAddressesModule savedAddressesModule;
        private AddressInterceptor addressInterceptor;
        private GeoserviceAdapter geoserviceAdapter;
        private PaymentModule paymentModule;
        private PushModule pushModule;
        private YandexAdapter yandexAdapter;
        private DoubleGisModule doubleGisModule;
        private AnalyticsModule analyticsModule;
        private CrewModule crewModule;
        private ConfigModule configModule;
        private RouteModule routeModule;
        private TripInterceptor tripInterceptor;
        private DebugSettingsModule debugSettingsModule;
        private AnalyticsInterceptor analyticsInterceptor;

        /**
         * Private, so builder() is the only way to get an instance.
         */
        private Builder() {
        }

        /**
         * Preconditions.checkNotNull throws NullPointerException on a null argument, so a null
         * module fails here at the setter rather than later at build(). This slot is handed to the
         * RequirementsManager factory. That singleton is read by the bundles-history attributes
         * view, the orders-history screen, the simple bundle state presenter and the
         * current-orders presenter.
         */
        public Builder requirementsModule(RequirementsModule requirementsModule) {
            this.requirementsModule = Preconditions.checkNotNull(requirementsModule);
            return this;
        }

        /**
         * Feeds the DebugSettings binding, which only BundleSimpleStatePresenter reads. build()
         * still rejects a builder without it, so a caller that never shows that screen must pass
         * it anyway.
         */
        public Builder debugSettingsModule(DebugSettingsModule debugSettingsModule) {
            this.debugSettingsModule = Preconditions.checkNotNull(debugSettingsModule);
            return this;
        }

        /**
         * Feeds the RouteManager binding. build() still requires it, even though the binding is
         * built only when a current-orders presenter is first injected.
         */
        public Builder routeModule(RouteModule routeModule) {
            this.routeModule = Preconditions.checkNotNull(routeModule);
            return this;
        }

        /**
         * Feeds the SavedAddressesProvider singleton. It is read when the orders-history,
         * user-info, account-delete, simple bundle history and favorites targets are injected.
         */
        public Builder savedAddressesModule(SavedAddressesModule savedAddressesModule) {
            this.savedAddressesModule = Preconditions.checkNotNull(savedAddressesModule);
            return this;
        }

        /**
         * Feeds the JaldaToOrderManager singleton, which is the most widely shared order binding.
         * It is read by eleven helpers, covering bundle views, history screens and adapters, the
         * current-orders presenter and the favorites screen.
         */
        public Builder profileInterceptor(ProfileInterceptor profileInterceptor) {
            this.profileInterceptor = Preconditions.checkNotNull(profileInterceptor);
            return this;
        }

        /**
         * Feeds the TMGeoserviceApiService binding, whose only consumer is GeocoderApi. Until a
         * GeocoderApi is injected, the service is never built.
         */
        public Builder geoserviceAdapter(GeoserviceAdapter geoserviceAdapter) {
            this.geoserviceAdapter = Preconditions.checkNotNull(geoserviceAdapter);
            return this;
        }

        /**
         * Feeds the TaxiCompanyRepository singleton. It is read by the privacy policy, settings,
         * tariffs, about, auth, simple bundle state and feedbacks targets.
         */
        public Builder taxiCompanyModule(TaxiCompanyModule taxiCompanyModule) {
            this.taxiCompanyModule = Preconditions.checkNotNull(taxiCompanyModule);
            return this;
        }

        /**
         * Feeds the second TaxophoneApiService binding, held in the taxophoneDataApiService field.
         * Only ApiClient receives it, alongside the first binding from TaxophoneApiModule.
         */
        public Builder taxophoneModule(TaxophoneModule taxophoneModule) {
            this.taxophoneModule = Preconditions.checkNotNull(taxophoneModule);
            return this;
        }

        /**
         * Feeds the first TaxophoneApiService binding. It is kept apart from the TaxophoneModule
         * one only by which provider field holds it, because both share the same type.
         */
        public Builder taxophoneApiModule(TaxophoneApiModule taxophoneApiModule) {
            this.taxophoneApiModule = Preconditions.checkNotNull(taxophoneApiModule);
            return this;
        }

        /**
         * Feeds the TimeProvider singleton. It is one of the most read bindings, used by the
         * history, bundle, polls, auth and current-orders targets and by several small views.
         */
        public Builder timeModule(TimeModule timeModule) {
            this.timeModule = Preconditions.checkNotNull(timeModule);
            return this;
        }

        /**
         * Feeds the LocationProvider singleton. That binding is built from this interceptor object
         * rather than from a module named for location.
         */
        public Builder networkInterceptor(NetworkInterceptor networkInterceptor) {
            this.networkInterceptor = Preconditions.checkNotNull(networkInterceptor);
            return this;
        }

        /**
         * Feeds the YandexApiService binding. Only YandexGeocodingClient reads it.
         */
        public Builder yandexAdapter(YandexAdapter yandexAdapter) {
            this.yandexAdapter = Preconditions.checkNotNull(yandexAdapter);
            return this;
        }

        /**
         * Feeds the Analytics singleton, which most presenters, routers and screens here receive.
         * AnalyticsModule is a separate input for a different binding.
         */
        public Builder trackingModule(AppAnalyticsModule trackingModule) {
            this.trackingModule = Preconditions.checkNotNull(trackingModule);
            return this;
        }

        /**
         * Feeds the Context binding through ContextFactory. Only three adapters read it: the
         * balance detail adapter and the two finish-order choice adapters.
         */
        public Builder httpConfig(HttpConfig httpConfig) {
            this.httpConfig = Preconditions.checkNotNull(httpConfig);
            return this;
        }

        /**
         * Feeds the ApplicationProvider singleton. It is read by the notifications, settings,
         * user-info, account-delete, auth, simple bundle state, current-orders and family targets.
         */
        public Builder applicationModule(ApplicationModule applicationModule) {
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        /**
         * Feeds the AuthManager singleton. It is read by the auth, settings, account-delete,
         * privacy policy, feedbacks, family, about and notifications targets, among others.
         */
        public Builder authModule(AuthManagerModule authModule) {
            this.authModule = Preconditions.checkNotNull(authModule);
            return this;
        }

        /**
         * Checks the slots in field order and throws IllegalStateException naming the class of the
         * first one still null. For example, if only localeModule was skipped, the first three
         * checks pass and the fourth names LocaleModule. Nothing is constructed until all
         * thirty-seven checks pass. No module method is invoked during build, because the
         * component only wraps the inputs in lazy providers. A failing module therefore shows up
         * at the first injection that needs its binding, not here. Calling build() twice yields
         * two independent components.
         */
        public ViewInjectorRegistry build() {
            Preconditions.checkBuilderRequirement(httpConfig, HttpConfig.class);
            Preconditions.checkBuilderRequirement(networkInterceptor, NetworkInterceptor.class);
            Preconditions.checkBuilderRequirement(taxiCompanyModule, TaxiCompanyModule.class);
            Preconditions.checkBuilderRequirement(localeModule, LocaleModule.class);
            Preconditions.checkBuilderRequirement(errorLoggerModule, ErrorLoggerModule.class);
            Preconditions.checkBuilderRequirement(authModule, AuthManagerModule.class);
            Preconditions.checkBuilderRequirement(locationInterceptor, LocationInterceptor.class);
            Preconditions.checkBuilderRequirement(pushMessageModule, PushMessageModule.class);
            Preconditions.checkBuilderRequirement(guidesModule, GuidesStateModule.class);
            Preconditions.checkBuilderRequirement(trackingModule, AppAnalyticsModule.class);
            Preconditions.checkBuilderRequirement(timeoutInterceptor, TimeoutInterceptor.class);
            Preconditions.checkBuilderRequirement(preferencesModule, PreferencesModule.class);
            Preconditions.checkBuilderRequirement(sessionInterceptor, SessionInterceptor.class);
            Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
            Preconditions.checkBuilderRequirement(paymentManagerModule, PaymentManagerModule.class);
            Preconditions.checkBuilderRequirement(settingsInterceptor, SettingsInterceptor.class);
            Preconditions.checkBuilderRequirement(taxophoneApiModule, TaxophoneApiModule.class);
            Preconditions.checkBuilderRequirement(taxophoneModule, TaxophoneModule.class);
            Preconditions.checkBuilderRequirement(imageCacheModule, ImageCacheModule.class);
            Preconditions.checkBuilderRequirement(profileInterceptor, ProfileInterceptor.class);
            Preconditions.checkBuilderRequirement(crewTypeModule, CrewTypeModule.class);
            Preconditions.checkBuilderRequirement(timeModule, TimeModule.class);
            Preconditions.checkBuilderRequirement(requirementsModule, RequirementsModule.class);
            Preconditions.checkBuilderRequirement(savedAddressesModule, SavedAddressesModule.class);
            Preconditions.checkBuilderRequirement(addressInterceptor, AddressInterceptor.class);
            Preconditions.checkBuilderRequirement(geoserviceAdapter, GeoserviceAdapter.class);
            Preconditions.checkBuilderRequirement(paymentModule, PaymentModule.class);
            Preconditions.checkBuilderRequirement(pushModule, PushModule.class);
            Preconditions.checkBuilderRequirement(yandexAdapter, YandexAdapter.class);
            Preconditions.checkBuilderRequirement(doubleGisModule, DoubleGisModule.class);
            Preconditions.checkBuilderRequirement(analyticsModule, AnalyticsModule.class);
            Preconditions.checkBuilderRequirement(crewModule, CrewModule.class);
            Preconditions.checkBuilderRequirement(configModule, ConfigModule.class);
            Preconditions.checkBuilderRequirement(routeModule, RouteModule.class);
            Preconditions.checkBuilderRequirement(tripInterceptor, TripInterceptor.class);
            Preconditions.checkBuilderRequirement(debugSettingsModule, DebugSettingsModule.class);
            Preconditions.checkBuilderRequirement(analyticsInterceptor, AnalyticsInterceptor.class);
            // Every constructor parameter has a distinct type, so reordering this long argument
            // list fails to compile instead of silently wiring one module into another slot. The
            // result is returned as ViewInjectorRegistry.
            return new AppComponentImpl(httpConfig, networkInterceptor, taxiCompanyModule, localeModule, errorLoggerModule, authModule, locationInterceptor, pushMessageModule, guidesModule, trackingModule, timeoutInterceptor, preferencesModule, sessionInterceptor, applicationModule, paymentManagerModule, settingsInterceptor, taxophoneApiModule, taxophoneModule, imageCacheModule, profileInterceptor, crewTypeModule, timeModule, requirementsModule, savedAddressesModule, addressInterceptor, geoserviceAdapter, paymentModule, pushModule, yandexAdapter, doubleGisModule, analyticsModule, crewModule, configModule, routeModule, tripInterceptor, debugSettingsModule, analyticsInterceptor);
        }

        /**
         * Feeds the ClientInfoRepository singleton, which is built from this interceptor object.
         * That repository is read by the auth, account-delete, polls, history and current-orders
         * targets and others.
         */
        public Builder locationInterceptor(LocationInterceptor locationInterceptor) {
            this.locationInterceptor = Preconditions.checkNotNull(locationInterceptor);
            return this;
        }

        /**
         * Feeds the ConnectivityMonitor singleton, whose only reader is AboutPresenter.
         */
        public Builder configModule(ConfigModule configModule) {
            this.configModule = Preconditions.checkNotNull(configModule);
            return this;
        }

        /**
         * Feeds the CrewTypeRepository singleton. It is read by the order-list adapter, bundle
         * detail, history, simple bundle state and current-orders targets.
         */
        public Builder crewTypeModule(CrewTypeModule crewTypeModule) {
            this.crewTypeModule = Preconditions.checkNotNull(crewTypeModule);
            return this;
        }

        /**
         * Feeds the CrewRepository binding. Only the orders-history and simple bundle history
         * screens read it.
         */
        public Builder crewModule(CrewModule crewModule) {
            this.crewModule = Preconditions.checkNotNull(crewModule);
            return this;
        }

        /**
         * Feeds the DoubleGisApiService binding. Only GeoSearchClient reads it.
         */
        public Builder doubleGisModule(DoubleGisModule doubleGisModule) {
            this.doubleGisModule = Preconditions.checkNotNull(doubleGisModule);
            return this;
        }

        /**
         * Feeds the FeatureFlags binding, which is built from this interceptor object.
         */
        public Builder addressInterceptor(AddressInterceptor addressInterceptor) {
            this.addressInterceptor = Preconditions.checkNotNull(addressInterceptor);
            return this;
        }

        /**
         * Feeds the GuidesState singleton. It is read by the guides router, the news item
         * presenter and the about presenter.
         */
        public Builder guidesModule(GuidesStateModule guidesModule) {
            this.guidesModule = Preconditions.checkNotNull(guidesModule);
            return this;
        }

        /**
         * Feeds the LocaleProvider singleton. It is read by the news adapter, language select,
         * settings, auth, balance detail adapter and several history and bundle views.
         */
        public Builder localeModule(LocaleModule localeModule) {
            this.localeModule = Preconditions.checkNotNull(localeModule);
            return this;
        }

        /**
         * Feeds the AppPreferences binding. Only the news item presenter reads it, yet build()
         * rejects a builder without it.
         */
        public Builder preferencesModule(PreferencesModule preferencesModule) {
            this.preferencesModule = Preconditions.checkNotNull(preferencesModule);
            return this;
        }

        /**
         * Feeds the ErrorLogger singleton. More injection helpers read it than any other binding,
         * so a failure in its creation would break the first injection of nearly any screen.
         */
        public Builder errorLoggerModule(ErrorLoggerModule errorLoggerModule) {
            this.errorLoggerModule = Preconditions.checkNotNull(errorLoggerModule);
            return this;
        }

        /**
         * Feeds the ImageCache singleton. It is read by the orders-history, auth and simple bundle
         * history targets.
         */
        public Builder imageCacheModule(ImageCacheModule imageCacheModule) {
            this.imageCacheModule = Preconditions.checkNotNull(imageCacheModule);
            return this;
        }

        /**
         * Feeds the TimeoutPolicy binding, which is built from this interceptor object.
         */
        public Builder timeoutInterceptor(TimeoutInterceptor timeoutInterceptor) {
            this.timeoutInterceptor = Preconditions.checkNotNull(timeoutInterceptor);
            return this;
        }

        /**
         * Feeds the AnalyticsStore binding. Only BundleSimpleStatePresenter reads it.
         */
        public Builder analyticsInterceptor(AnalyticsInterceptor analyticsInterceptor) {
            this.analyticsInterceptor = Preconditions.checkNotNull(analyticsInterceptor);
            return this;
        }

        /**
         * Feeds the OrderFacade singleton, which is built from this interceptor object. It is read
         * by settings, profile, bundle, history, favorites, family, funds filling and
         * current-orders targets.
         */
        public Builder settingsInterceptor(SettingsInterceptor settingsInterceptor) {
            this.settingsInterceptor = Preconditions.checkNotNull(settingsInterceptor);
            return this;
        }

        /**
         * Feeds the AnalyticsProvider binding, which is separate from the Analytics binding fed by
         * trackingModule. Only the two order and bundle history presenters read it.
         */
        public Builder analyticsModule(AnalyticsModule analyticsModule) {
            this.analyticsModule = Preconditions.checkNotNull(analyticsModule);
            return this;
        }

        /**
         * Feeds the PaymentManager singleton. It is read by the payment-related screens and by
         * auth, user-info, notifications, sharing, orders history and current orders.
         */
        public Builder paymentManagerModule(PaymentManagerModule paymentManagerModule) {
            this.paymentManagerModule = Preconditions.checkNotNull(paymentManagerModule);
            return this;
        }

        /**
         * Feeds the PaymentGateService binding.
         */
        public Builder paymentModule(PaymentModule paymentModule) {
            this.paymentModule = Preconditions.checkNotNull(paymentModule);
            return this;
        }

        /**
         * Feeds the PollsRepository binding, which is built from this interceptor object. Only
         * PollsPresenter reads it.
         */
        public Builder tripInterceptor(TripInterceptor tripInterceptor) {
            this.tripInterceptor = Preconditions.checkNotNull(tripInterceptor);
            return this;
        }

        /**
         * Feeds the AppRatingManager singleton, which is built from this interceptor object. It is
         * read by the sharing, user-info, account-delete and auth targets.
         */
        public Builder sessionInterceptor(SessionInterceptor sessionInterceptor) {
            this.sessionInterceptor = Preconditions.checkNotNull(sessionInterceptor);
            return this;
        }

        /**
         * Feeds the PushApiService binding.
         */
        public Builder pushModule(PushModule pushModule) {
            this.pushModule = Preconditions.checkNotNull(pushModule);
            return this;
        }

        /**
         * Feeds the PushMessageHandler singleton. It is read by the news item, notifications,
         * polls, settings, user-info, account-delete, auth, balance detail router and simple
         * bundle state targets.
         */
        public Builder pushMessageModule(PushMessageModule pushMessageModule) {
            this.pushMessageModule = Preconditions.checkNotNull(pushMessageModule);
            return this;
        }
    }

    /**
     * Holds one lazily built singleton per binding and implements each ViewInjectorRegistry method
     * by forwarding to a private helper. The provider fields are assigned once in initialize,
     * which the constructor calls, and are never reassigned afterwards. All injections through one
     * component therefore share the same instances.
     */
    private static final class AppComponentImpl implements ViewInjectorRegistry {
        /**
         * Each provider field is non-null after construction. Calling get() on one builds its
         * value on the first call and returns that same value on later calls.
         */
        private Provider<Context> context;
        private Provider<LocationProvider> locationProvider;
        private Provider<TaxiCompanyRepository> taxiCompanyRepository;
        private Provider<Analytics> analytics;
        private Provider<ErrorLogger> errorLogger;
        private Provider<ClientInfoRepository> clientInfoRepository;
        private Provider<AuthManager> authManager;
        private Provider<LocaleProvider> localeProvider;
        private Provider<PushMessageHandler> pushMessageHandler;
        private Provider<OrderFacade> orderFacade;
        private Provider<ApplicationProvider> applicationProvider;
        private Provider<GuidesState> guidesState;
        private Provider<ConnectivityMonitor> connectivityMonitor;
        private Provider<TimeoutPolicy> timeoutPolicy;
        private Provider<AppPreferences> appPreferences;
        private Provider<PaymentManager> paymentManager;
        private Provider<AppRatingManager> appRatingManager;
        private Provider<SavedAddressesProvider> savedAddressesProvider;
        /**
         * This field and the next hold the same type from two different factories. Swapping them
         * at their single use in injectApiClientFields would hand ApiClient the wrong service
         * without any compile error.
         */
        private Provider<TaxophoneApiService> taxophoneApiService;
        private Provider<TaxophoneApiService> taxophoneDataApiService;
        private Provider<JaldaToOrderManager> jaldaToOrderManager;
        private Provider<CrewTypeRepository> crewTypeRepository;
        private Provider<TimeProvider> timeProvider;
        private Provider<RequirementsManager> requirementsManager;
        private Provider<RouteManager> routeManager;
        private Provider<FeatureFlags> featureFlags;
        private Provider<TMGeoserviceApiService> tmGeoserviceApiService;
        private Provider<PaymentGateService> paymentGateService;
        private Provider<PushApiService> pushApiService;
        private Provider<YandexApiService> yandexApiService;
        private Provider<DoubleGisApiService> doubleGisApiService;
        private Provider<AnalyticsProvider> analyticsProvider;
        private Provider<CrewRepository> crewRepository;
        private Provider<ImageCache> imageCache;
        private Provider<PollsRepository> pollsRepository;
        private Provider<DebugSettings> debugSettings;
        private Provider<AnalyticsStore> analyticsStore;
        private final AppComponentImpl appComponentImpl = this;

        /**
         * Builds only the providers. No binding instance exists until some inject method calls
         * get().
         */
        private AppComponentImpl(HttpConfig httpConfig, NetworkInterceptor networkInterceptor, TaxiCompanyModule taxiCompanyModule, LocaleModule localeModule, ErrorLoggerModule errorLoggerModule, AuthManagerModule authModule, LocationInterceptor locationInterceptor, PushMessageModule pushMessageModule, GuidesStateModule guidesModule, AppAnalyticsModule trackingModule, TimeoutInterceptor timeoutInterceptor, PreferencesModule preferencesModule, SessionInterceptor sessionInterceptor, ApplicationModule applicationModule, PaymentManagerModule paymentManagerModule, SettingsInterceptor settingsInterceptor, TaxophoneApiModule taxophoneApiModule, TaxophoneModule taxophoneModule, ImageCacheModule imageCacheModule, ProfileInterceptor profileInterceptor, CrewTypeModule crewTypeModule, TimeModule timeModule, RequirementsModule requirementsModule, SavedAddressesModule savedAddressesModule, AddressInterceptor addressInterceptor, GeoserviceAdapter geoserviceAdapter, PaymentModule paymentModule, PushModule pushModule, YandexAdapter yandexAdapter, DoubleGisModule doubleGisModule, AnalyticsModule analyticsModule, CrewModule crewModule, ConfigModule configModule, RouteModule routeModule, TripInterceptor tripInterceptor, DebugSettingsModule debugSettingsModule, AnalyticsInterceptor analyticsInterceptor) {

            initialize(httpConfig, networkInterceptor, taxiCompanyModule, localeModule, errorLoggerModule, authModule, locationInterceptor, pushMessageModule, guidesModule, trackingModule, timeoutInterceptor, preferencesModule, sessionInterceptor, applicationModule, paymentManagerModule, settingsInterceptor, taxophoneApiModule, taxophoneModule, imageCacheModule, profileInterceptor, crewTypeModule, timeModule, requirementsModule, savedAddressesModule, addressInterceptor, geoserviceAdapter, paymentModule, pushModule, yandexAdapter, doubleGisModule, analyticsModule, crewModule, configModule, routeModule, tripInterceptor, debugSettingsModule, analyticsInterceptor);
        }

        /**
         * This shows the pattern each helper follows. Each get() returns the cached singleton or,
         * on first use, builds it, and the value goes to a static setter on the injector class.
         * Because setters run in order, a get() that throws leaves the earlier fields already set
         * and the later ones unset. The instance is returned only for chaining, and the public
         * overrides discard it.
         */
        private GuidesRouterImpl injectGuidesRouterImpl(GuidesRouterImpl instance) {
            GuidesInjector.injectGuidesState(instance, guidesState.get());
            GuidesInjector.injectAnalytics(instance, analytics.get());
            GuidesInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Shares the JaldaToOrderManager singleton with the other bundle, history and
         * current-order targets, so any state held there is seen by all of them.
         */
        private BundlesHistoryAttrsView injectBundlesHistoryAttrsViewFields(BundlesHistoryAttrsView instance) {
            BundlesHistoryAttrsInjector.injectRequirementsManager(instance, requirementsManager.get());
            BundlesHistoryAttrsInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            return instance;
        }

        /**
         * Gives the news adapter its locale and error logger. It is injected through
         * injectNewsBinder, a name that differs from the adapter's type name.
         */
        private NewsAdapter injectNewsAdapter(NewsAdapter instance) {
            NewsAdapterInjector.injectLocaleProvider(instance, localeProvider.get());
            NewsAdapterInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * This is the only method in the component that reads the TimeoutPolicy binding. That
         * singleton is created only when a NewsItemPresenter is injected.
         */
        private NewsItemPresenter injectNewsItemView(NewsItemPresenter instance) {
            // Eight bindings go to this presenter. Because timeout policy and AppPreferences are
            // first read here, they are only constructed when this presenter is injected.
            NewsItemInjector.injectErrorLogger(instance, errorLogger.get());
            NewsItemInjector.injectTimeoutPolicy(instance, timeoutPolicy.get());
            NewsItemInjector.injectLocationProvider(instance, locationProvider.get());
            NewsItemInjector.injectAnalytics(instance, analytics.get());
            NewsItemInjector.injectGuidesState(instance, guidesState.get());
            NewsItemInjector.injectPushMessageHandler(instance, pushMessageHandler.get());
            // AppPreferences is read only here, so the PreferencesModule binding is first built
            // when a NewsItemPresenter is injected.
            NewsItemInjector.injectAppPreferences(instance, appPreferences.get());
            NewsItemInjector.injectOrderFacade(instance, orderFacade.get());
            return instance;
        }

        /**
         * Receives the same bindings, in the same order, as BundlesSimpleHistoryPresenter, plus
         * RequirementsManager and PaymentManager at the end. A dependency added to one of the two
         * screens is not added to the other.
         */
        private OrdersHistoryPresenter injectOrdersHistoryScreen(OrdersHistoryPresenter instance) {
            OrdersHistoryInjector.injectAnalytics(instance, analytics.get());
            // This screen and BundlesSimpleHistoryPresenter are the only readers of
            // AnalyticsProvider and CrewRepository. Dropping those two lines from both would leave
            // the AnalyticsModule and CrewModule bindings unused, though build() would still
            // require their modules.
            OrdersHistoryInjector.injectAnalyticsProvider(instance, analyticsProvider.get());
            OrdersHistoryInjector.injectErrorLogger(instance, errorLogger.get());
            OrdersHistoryInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            OrdersHistoryInjector.injectCrewRepository(instance, crewRepository.get());
            OrdersHistoryInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            OrdersHistoryInjector.injectSavedAddressesProvider(instance, savedAddressesProvider.get());
            OrdersHistoryInjector.injectTimeProvider(instance, timeProvider.get());
            OrdersHistoryInjector.injectImageCache(instance, imageCache.get());
            OrdersHistoryInjector.injectOrderFacade(instance, orderFacade.get());
            OrdersHistoryInjector.injectCrewTypeRepository(instance, crewTypeRepository.get());
            OrdersHistoryInjector.injectRequirementsManager(instance, requirementsManager.get());
            OrdersHistoryInjector.injectPaymentManager(instance, paymentManager.get());
            return instance;
        }

        /**
         * PaymentGateService is read only here. It is created when the first GeoRouteClient is
         * injected.
         */
        private GeoRouteClient injectPaymentGateScreen(GeoRouteClient instance) {
            PaymentGateInjector.injectPaymentGateService(instance, paymentGateService.get());
            return instance;
        }

        /**
         * Passes the shared Analytics and ErrorLogger instances through setter-style methods on
         * PhotoPresenterInjector rather than inject-prefixed ones.
         */
        private PhotoViewerPresenter injectPhotoViewerPresenter(PhotoViewerPresenter instance) {
            PhotoPresenterInjector.setAnalytics(instance, analytics.get());
            PhotoPresenterInjector.setErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Supplies seven bindings to the notifications router, including PushMessageHandler and
         * PaymentManager. The public entry is injectNotificationsRouter.
         */
        private NotificationsRouterImpl injectNotificationsRouterImpl(
                NotificationsRouterImpl instance) {
            NotificationsInjector.injectApplicationProvider(instance, applicationProvider.get());
            NotificationsInjector.injectAuthManager(instance, authManager.get());
            NotificationsInjector.injectPushMessageHandler(instance, pushMessageHandler.get());
            NotificationsInjector.injectErrorLogger(instance, errorLogger.get());
            NotificationsInjector.injectPaymentManager(instance, paymentManager.get());
            NotificationsInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            NotificationsInjector.injectAnalytics(instance, analytics.get());
            return instance;
        }

        /**
         * PollsPresenter is the only reader of PollsRepository. Injecting a PollsPresenter is
         * therefore what first constructs that repository from the TripInterceptor input.
         */
        private PollsPresenter injectPollsPresenterFields(PollsPresenter instance) {
            PollsInjector.injectAnalytics(instance, analytics.get());
            PollsInjector.injectPollsRepository(instance, pollsRepository.get());
            PollsInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            PollsInjector.injectTimeProvider(instance, timeProvider.get());
            PollsInjector.injectErrorLogger(instance, errorLogger.get());
            PollsInjector.injectPushMessageHandler(instance, pushMessageHandler.get());
            return instance;
        }

        /**
         * Supplies analytics, company, auth and logging bindings to the privacy policy presenter.
         * The order here sets the first-build order when this is the first screen injected.
         */
        private PrivacyPolicyPresenterImpl injectPrivacyPolicyPresenterImpl(
                PrivacyPolicyPresenterImpl instance) {
            PrivacyPolicyInjector.injectAnalytics(instance, analytics.get());
            PrivacyPolicyInjector.injectTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            PrivacyPolicyInjector.injectAuthManager(instance, authManager.get());
            PrivacyPolicyInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * PushApiService is read only here. It is created when the first GeoPlacesClient is injected.
         */
        private GeoPlacesClient injectPushScreen(GeoPlacesClient instance) {
            PushApiInjector.injectPushApiService(instance, pushApiService.get());
            return instance;
        }

        /**
         * The binder's setter names differ from the values passed. setLanguageRepository receives
         * the Analytics singleton, setLanguageSelector receives LocaleProvider, and setLogger
         * receives ErrorLogger. Change the values by type, not by setter name.
         */
        private LanguageSelectPresenter injectLanguageSelectPresenterFields(LanguageSelectPresenter instance) {
            SelectLangFieldsBinder.setLanguageRepository(instance, analytics.get());
            SelectLangFieldsBinder.setLanguageSelector(instance, localeProvider.get());
            SelectLangFieldsBinder.setLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Supplies ten bindings to the settings presenter. LocationProvider is requested first, so
         * on a cold component it is the first singleton this helper builds.
         */
        private SettingsPresenter injectSettingsScreen(SettingsPresenter instance) {
            SettingsInjector.injectLocationProvider(instance, locationProvider.get());
            SettingsInjector.injectLocaleProvider(instance, localeProvider.get());
            SettingsInjector.injectErrorLogger(instance, errorLogger.get());
            SettingsInjector.injectTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            SettingsInjector.injectAuthManager(instance, authManager.get());
            SettingsInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            SettingsInjector.injectPushMessageHandler(instance, pushMessageHandler.get());
            SettingsInjector.injectAnalytics(instance, analytics.get());
            SettingsInjector.injectOrderFacade(instance, orderFacade.get());
            SettingsInjector.injectApplicationProvider(instance, applicationProvider.get());
            return instance;
        }

        /**
         * Supplies AppRatingManager and PaymentManager along with analytics and logging to the
         * sharing presenter.
         */
        private SharingPresenterImpl injectSharingPresenterImpl(SharingPresenterImpl instance) {
            SharingInjector.injectAnalytics(instance, analytics.get());
            SharingInjector.injectAppRatingManager(instance, appRatingManager.get());
            SharingInjector.injectPaymentManager(instance, paymentManager.get());
            SharingInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Gives the order-list adapter the shared JaldaToOrderManager together with time, locale
         * and crew-type bindings. Each adapter instance sees the same manager as the history and
         * bundle screens.
         */
        private JaldaToOrdersAdapter injectJaldaToOrdersAdapterFields(JaldaToOrdersAdapter instance) {
            JaldaToOrdersInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            JaldaToOrdersInjector.injectTimeProvider(instance, timeProvider.get());
            JaldaToOrdersInjector.injectLocaleProvider(instance, localeProvider.get());
            JaldaToOrdersInjector.injectCrewTypeRepository(instance, crewTypeRepository.get());
            return instance;
        }

        /**
         * Gives the bundles history item view only the time and locale bindings.
         */
        private BundlesHistoryItemView injectBundlesHistoryItemViewFields(BundlesHistoryItemView instance) {
            BundlesHistoryItemInjector.injectTimeProvider(instance, timeProvider.get());
            BundlesHistoryItemInjector.injectLocaleProvider(instance, localeProvider.get());
            return instance;
        }

        /**
         * The only reader of the TMGeoserviceApiService binding. That service is built when the
         * first GeocoderApi is injected.
         */
        private GeocoderApi injectGeocoderApiFields(GeocoderApi instance) {
            GeocoderApiInjector.injectService(instance, tmGeoserviceApiService.get());
            return instance;
        }

        /**
         * Supplies location, company, analytics and logging bindings to the tariffs presenter.
         */
        private TariffsPresenterImpl injectTariffsPresenterImpl(TariffsPresenterImpl instance) {
            TariffsInjector.injectLocationProvider(instance, locationProvider.get());
            TariffsInjector.injectTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            TariffsInjector.injectAnalytics(instance, analytics.get());
            TariffsInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Passes both TaxophoneApiService bindings. The first comes from TaxophoneApiModule and
         * the second from TaxophoneModule, and each is held in its own provider and cached
         * separately.
         */
        private ApiClient injectApiClientFields(ApiClient instance) {
            ApiClientInjector.injectTaxophoneApiService(instance, taxophoneApiService.get());
            ApiClientInjector.injectTaxophoneDataApiService(instance, taxophoneDataApiService.get());
            return instance;
        }

        /**
         * Supplies ten bindings to the second user-info presenter. applicationProvider goes
         * through setApplication and the saved-addresses binding through setSavedAddresses.
         */
        private UserInfoPresenter2 injectUserInfoPresenter(UserInfoPresenter2 instance) {
            UserInfoFieldInjector.setAuthManager(instance, authManager.get());
            UserInfoFieldInjector.setClientInfoRepository(instance, clientInfoRepository.get());
            UserInfoFieldInjector.setAnalytics(instance, analytics.get());
            UserInfoFieldInjector.setErrorLogger(instance, errorLogger.get());
            UserInfoFieldInjector.setPaymentManager(instance, paymentManager.get());
            UserInfoFieldInjector.setAppRatingManager(instance, appRatingManager.get());
            UserInfoFieldInjector.setPushMessageHandler(instance, pushMessageHandler.get());
            UserInfoFieldInjector.setLocationProvider(instance, locationProvider.get());
            UserInfoFieldInjector.setApplication(instance, applicationProvider.get());
            UserInfoFieldInjector.setSavedAddresses(instance, savedAddressesProvider.get());
            return instance;
        }

        /**
         * The only reader of YandexApiService, which is built when the first YandexGeocodingClient
         * is injected.
         */
        private YandexGeocodingClient injectYandexGeocodingClientFields(YandexGeocodingClient instance) {
            YandexClientInjector.injectApiService(instance, yandexApiService.get());
            return instance;
        }

        // Each binding is wrapped so that it is created once and then reused.
        private void initialize(final HttpConfig httpConfig, final NetworkInterceptor networkInterceptor, final TaxiCompanyModule taxiCompanyModule, final LocaleModule localeModule, final ErrorLoggerModule errorLoggerModule, final AuthManagerModule authModule, final LocationInterceptor locationInterceptor, final PushMessageModule pushMessageModule, final GuidesStateModule guidesModule, final AppAnalyticsModule trackingModule, final TimeoutInterceptor timeoutInterceptor, final PreferencesModule preferencesModule, final SessionInterceptor sessionInterceptor, final ApplicationModule applicationModule, final PaymentManagerModule paymentManagerModule, final SettingsInterceptor settingsInterceptor, final TaxophoneApiModule taxophoneApiModule, final TaxophoneModule taxophoneModule, final ImageCacheModule imageCacheModule, final ProfileInterceptor profileInterceptor, final CrewTypeModule crewTypeModule, final TimeModule timeModule, final RequirementsModule requirementsModule, final SavedAddressesModule savedAddressesModule, final AddressInterceptor addressInterceptor, final GeoserviceAdapter geoserviceAdapter, final PaymentModule paymentModule, final PushModule pushModule, final YandexAdapter yandexAdapter, final DoubleGisModule doubleGisModule, final AnalyticsModule analyticsModule, final CrewModule crewModule, final ConfigModule configModule, final RouteModule routeModule, final TripInterceptor tripInterceptor, final DebugSettingsModule debugSettingsModule, final AnalyticsInterceptor analyticsInterceptor) {
            // Each factory here takes a single input and is wrapped as-is, and no get() is called,
            // so statement order does not matter and nothing is constructed yet. The Context
            // binding is derived from HttpConfig.
            this.context = DoubleCheck.provider(ContextFactory.create(httpConfig));
            this.locationProvider = DoubleCheck.provider(LocationProviderFactory.create(networkInterceptor));
            this.taxiCompanyRepository = DoubleCheck.provider(TaxiCompanyRepositoryFactory.create(taxiCompanyModule));
            // Analytics comes from AppAnalyticsModule. AnalyticsModule feeds the separate
            // AnalyticsProvider binding further down.
            this.analytics = DoubleCheck.provider(AnalyticsFactory.create(trackingModule));
            this.errorLogger = DoubleCheck.provider(ErrorLoggerFactory.create(errorLoggerModule));
            // ClientInfoRepository is built from LocationInterceptor rather than from a module of
            // its own.
            this.clientInfoRepository = DoubleCheck.provider(ClientInfoRepositoryFactory.create(locationInterceptor));
            this.authManager = DoubleCheck.provider(AuthManagerFactory.create(authModule));
            this.localeProvider = DoubleCheck.provider(LocaleProviderFactory.create(localeModule));
            this.pushMessageHandler = DoubleCheck.provider(PushMessageHandlerFactory.create(pushMessageModule));
            // OrderFacade is built from SettingsInterceptor.
            this.orderFacade = DoubleCheck.provider(OrderFacadeFactory.create(settingsInterceptor));
            this.applicationProvider = DoubleCheck.provider(ApplicationProviderFactory.create(applicationModule));
            this.guidesState = DoubleCheck.provider(GuidesStateFactory.create(guidesModule));
            this.connectivityMonitor = DoubleCheck.provider(ConnectivityMonitorFactory.create(configModule));
            this.timeoutPolicy = DoubleCheck.provider(TimeoutPolicyFactory.create(timeoutInterceptor));
            this.appPreferences = DoubleCheck.provider(AppPreferencesFactory.create(preferencesModule));
            this.paymentManager = DoubleCheck.provider(PaymentManagerFactory.create(paymentManagerModule));
            // AppRatingManager is built from SessionInterceptor.
            this.appRatingManager = DoubleCheck.provider(AppRatingManagerFactory.create(sessionInterceptor));
            this.savedAddressesProvider = DoubleCheck.provider(SavedAddressesProviderFactory.create(savedAddressesModule));
            // Both TaxophoneApiService providers are set up here from different inputs. Their
            // factory names differ even though the bound type is the same.
            this.taxophoneApiService = DoubleCheck.provider(TaxophoneApiServiceFactory.create(taxophoneApiModule));
            this.taxophoneDataApiService = DoubleCheck.provider(TaxophoneServiceFactory.create(taxophoneModule));
            // JaldaToOrderManager is derived from ProfileInterceptor. It is the binding
            // shared by most bundle, history and current-order targets.
            this.jaldaToOrderManager = DoubleCheck.provider(SpecialTransportOrderManagerFactory.create(profileInterceptor));
            this.crewTypeRepository = DoubleCheck.provider(CrewTypeRepositoryFactory.create(crewTypeModule));
            this.timeProvider = DoubleCheck.provider(TimeProviderFactory.create(timeModule));
            this.requirementsManager = DoubleCheck.provider(RequirementsManagerFactory.create(requirementsModule));
            this.routeManager = DoubleCheck.provider(RouteManagerFactory.create(routeModule));
            // FeatureFlags is derived from AddressInterceptor and is read only by FavoritePresenter.
            this.featureFlags = DoubleCheck.provider(FeatureFlagsFactory.create(addressInterceptor));
            this.tmGeoserviceApiService = DoubleCheck.provider(TMGeoserviceApiServiceFactory.create(geoserviceAdapter));
            this.paymentGateService = DoubleCheck.provider(PaymentGateServiceFactory.create(paymentModule));
            this.pushApiService = DoubleCheck.provider(PushApiServiceFactory.create(pushModule));
            this.yandexApiService = DoubleCheck.provider(YandexApiServiceFactory.create(yandexAdapter));
            this.doubleGisApiService = DoubleCheck.provider(DoubleGisApiServiceFactory.create(doubleGisModule));
            this.analyticsProvider = DoubleCheck.provider(AnalyticsProviderFactory.create(analyticsModule));
            this.crewRepository = DoubleCheck.provider(CrewRepositoryFactory.create(crewModule));
            this.imageCache = DoubleCheck.provider(ImageCacheFactory.create(imageCacheModule));
            // PollsRepository is built from TripInterceptor.
            this.pollsRepository = DoubleCheck.provider(PollsRepositoryFactory.create(tripInterceptor));
            this.debugSettings = DoubleCheck.provider(DebugSettingsFactory.create(debugSettingsModule));
            // AnalyticsStore is built from AnalyticsInterceptor and is read only by
            // BundleSimpleStatePresenter.
            this.analyticsStore = DoubleCheck.provider(AnalyticsStoreFactory.create(analyticsInterceptor));
        }

        /**
         * The only reader of ConnectivityMonitor. The about screen is thus the first place that
         * binding is built from ConfigModule.
         */
        private AboutPresenter injectAboutPresenter(AboutPresenter instance) {
            AboutScreenInjector.setLocationProvider(instance, locationProvider.get());
            AboutScreenInjector.setTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            AboutScreenInjector.setGuidesState(instance, guidesState.get());
            AboutScreenInjector.setErrorLogger(instance, errorLogger.get());
            AboutScreenInjector.setAnalytics(instance, analytics.get());
            AboutScreenInjector.setConnectivityMonitor(instance, connectivityMonitor.get());
            AboutScreenInjector.setAuthManager(instance, authManager.get());
            return instance;
        }

        /**
         * Supplies nine bindings to the account-delete presenter, including PaymentManager,
         * AppRatingManager and SavedAddressesProvider. ClientInfoRepository goes through
         * injectClientsRepository.
         */
        private AccountDeletePresenter injectAccountDeleteScreen(AccountDeletePresenter instance) {
            AccountDeleteDependencies.injectAnalytics(instance, analytics.get());
            AccountDeleteDependencies.injectAuthManager(instance, authManager.get());
            AccountDeleteDependencies.injectErrorLogger(instance, errorLogger.get());
            AccountDeleteDependencies.injectClientsRepository(instance, clientInfoRepository.get());
            AccountDeleteDependencies.injectApplicationProvider(instance, applicationProvider.get());
            AccountDeleteDependencies.injectPaymentManager(instance, paymentManager.get());
            AccountDeleteDependencies.injectAppRatingManager(instance, appRatingManager.get());
            AccountDeleteDependencies.injectSavedAddresses(instance, savedAddressesProvider.get());
            AccountDeleteDependencies.injectPushMessageHandler(instance, pushMessageHandler.get());
            return instance;
        }

        /**
         * Gives the achievement list adapter only the error logger.
         */
        private AchievementListAdapter injectAchievementListAdapterFields(AchievementListAdapter instance) {
            AchievementListAdapterInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Supplies analytics, logging and client info to the achievements presenter.
         */
        private AchievementsPresenter injectAchievementsPresenterFields(AchievementsPresenter instance) {
            AchievementsInjector.injectAnalytics(instance, analytics.get());
            AchievementsInjector.injectErrorLogger(instance, errorLogger.get());
            AchievementsInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            return instance;
        }

        /**
         * Supplies analytics, PaymentManager and the error logger to the add-card presenter.
         */
        private AddCardPresenter injectAddCardScreen(AddCardPresenter instance) {
            AddCardInjector.injectAnalytics(instance, analytics.get());
            AddCardInjector.injectPaymentManager(instance, paymentManager.get());
            AddCardInjector.injectErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Supplies analytics, logging and OrderFacade to the profile router. The public entry is
         * injectProfileRouter.
         */
        private ProfileRouterImpl injectProfileRouterImpl(ProfileRouterImpl instance) {
            ProfileRouterInjector.injectAnalytics(instance, analytics.get());
            ProfileRouterInjector.injectErrorLogger(instance, errorLogger.get());
            ProfileRouterInjector.injectOrderFacade(instance, orderFacade.get());
            return instance;
        }

        /**
         * Supplies thirteen bindings, the second-largest set after BundleSimpleStatePresenter. On
         * a fresh component this helper alone can trigger construction of most core singletons, in
         * the order listed.
         */
        private AuthPresenter injectAuthPresenter(AuthPresenter instance) {
            AuthPresenterInjector.setAuthManager(instance, authManager.get());
            AuthPresenterInjector.setAnalytics(instance, analytics.get());
            AuthPresenterInjector.setErrorLogger(instance, errorLogger.get());
            AuthPresenterInjector.setClientInfoRepository(instance, clientInfoRepository.get());
            AuthPresenterInjector.setLocaleProvider(instance, localeProvider.get());
            AuthPresenterInjector.setLocationProvider(instance, locationProvider.get());
            AuthPresenterInjector.setPushMessageHandler(instance, pushMessageHandler.get());
            AuthPresenterInjector.setApplicationProvider(instance, applicationProvider.get());
            AuthPresenterInjector.setTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            AuthPresenterInjector.setPaymentManager(instance, paymentManager.get());
            AuthPresenterInjector.setAppRatingManager(instance, appRatingManager.get());
            AuthPresenterInjector.setImageCache(instance, imageCache.get());
            AuthPresenterInjector.setTimeProvider(instance, timeProvider.get());
            return instance;
        }

        /**
         * Includes the Context binding built from HttpConfig. This is one of three helpers that
         * request it, so the first of them to run creates the Context instance.
         */
        private BalanceDetailAdapter injectBalanceDetailAdapterFields(BalanceDetailAdapter instance) {
            BalanceDetailAdapterInjector.injectLocaleProvider(instance, localeProvider.get());
            BalanceDetailAdapterInjector.injectErrorLogger(instance, errorLogger.get());
            BalanceDetailAdapterInjector.injectPaymentManager(instance, paymentManager.get());
            BalanceDetailAdapterInjector.injectContext(instance, context.get());
            return instance;
        }

        /**
         * The binder's setter names differ from the values passed. setDataProvider receives
         * Analytics, setSettingsStore receives AuthManager, setDialogs receives
         * ClientInfoRepository, setLogger receives ErrorLogger, and setResources receives
         * PushMessageHandler.
         */
        private BalanceDetailRouterImpl injectBalanceDetailRouterImpl(
                BalanceDetailRouterImpl instance) {
            BalanceDetailFieldsBinder.setDataProvider(instance, analytics.get());
            BalanceDetailFieldsBinder.setSettingsStore(instance, authManager.get());
            BalanceDetailFieldsBinder.setDialogs(instance, clientInfoRepository.get());
            BalanceDetailFieldsBinder.setLogger(instance, errorLogger.get());
            BalanceDetailFieldsBinder.setResources(instance, pushMessageHandler.get());
            return instance;
        }

        /**
         * Gives SpecialOrderView only the error logger, through ResourceInjector.
         */
        private SpecialOrderView injectSpecialOrderViewFields(SpecialOrderView instance) {
            ResourceInjector.setErrorLogger(instance, errorLogger.get());
            return instance;
        }

        /**
         * Gives the bundle detail view the shared JaldaToOrderManager and OrderFacade, along with
         * time, locale and crew-type bindings.
         */
        private BundleDetailView injectBundleDetailViewFields(BundleDetailView instance) {
            BundleDetailInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            BundleDetailInjector.injectTimeProvider(instance, timeProvider.get());
            BundleDetailInjector.injectLocaleProvider(instance, localeProvider.get());
            BundleDetailInjector.injectOrderFacade(instance, orderFacade.get());
            BundleDetailInjector.injectCrewTypeRepository(instance, crewTypeRepository.get());
            return instance;
        }

        /**
         * Gives the bundle crews view the shared JaldaToOrderManager and TimeProvider.
         */
        private BundleCrewsView injectBundleCrewsViewFields(BundleCrewsView instance) {
            BundleCrewsInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            BundleCrewsInjector.injectTimeProvider(instance, timeProvider.get());
            return instance;
        }

        /**
         * Supplies fourteen bindings, the largest set in the component. It is the only reader of
         * DebugSettings and AnalyticsStore, so injecting this presenter is what first builds those
         * two bindings.
         */
        private BundleSimpleStatePresenter injectBundleSimpleStatePresenter(
                BundleSimpleStatePresenter instance) {
            BundleSimpleStateInjector.injectApplicationProvider(instance, applicationProvider.get());
            BundleSimpleStateInjector.injectAnalytics(instance, analytics.get());
            BundleSimpleStateInjector.injectDebugSettings(instance, debugSettings.get());
            BundleSimpleStateInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            BundleSimpleStateInjector.injectOrderFacade(instance, orderFacade.get());
            BundleSimpleStateInjector.injectLocationProvider(instance, locationProvider.get());
            BundleSimpleStateInjector.injectTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            BundleSimpleStateInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            BundleSimpleStateInjector.injectErrorLogger(instance, errorLogger.get());
            BundleSimpleStateInjector.injectTimeProvider(instance, timeProvider.get());
            BundleSimpleStateInjector.injectAnalyticsStore(instance, analyticsStore.get());
            BundleSimpleStateInjector.injectCrewTypeRepository(instance, crewTypeRepository.get());
            BundleSimpleStateInjector.injectPushMessageHandler(instance, pushMessageHandler.get());
            BundleSimpleStateInjector.injectRequirementsManager(instance, requirementsManager.get());
            return instance;
        }

        /**
         * Gives the bundle state view only time and locale.
         */
        private BundleStateView injectBundleStateViewFields(BundleStateView instance) {
            BundleStateInjector.injectTimeProvider(instance, timeProvider.get());
            BundleStateInjector.injectLocaleProvider(instance, localeProvider.get());
            return instance;
        }

        /**
         * Supplies JaldaToOrderManager first, so on a cold component that manager is built before
         * analytics, logging, OrderFacade and time.
         */
        private BundlesHistoryPresenter injectBundlesHistoryScreen(BundlesHistoryPresenter instance) {
            BundlesHistoryInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            BundlesHistoryInjector.injectAnalytics(instance, analytics.get());
            BundlesHistoryInjector.injectErrorLogger(instance, errorLogger.get());
            BundlesHistoryInjector.injectOrderFacade(instance, orderFacade.get());
            BundlesHistoryInjector.injectTimeProvider(instance, timeProvider.get());
            return instance;
        }

        /**
         * Gives the orders history adapter the shared JaldaToOrderManager, time and locale. It
         * uses HistoryFieldInjector, not the injector used by the orders-history screen.
         */
        private OrdersHistoryAdapter injectOrdersHistoryAdapterFields(OrdersHistoryAdapter instance) {
            HistoryFieldInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            HistoryFieldInjector.injectTimeProvider(instance, timeProvider.get());
            HistoryFieldInjector.injectLocaleProvider(instance, localeProvider.get());
            return instance;
        }

        /**
         * Gives the simple history addresses view only TimeProvider.
         */
        private BundlesSimpleHistoryAddressesView injectBundlesSimpleHistoryAddressesViewFields(BundlesSimpleHistoryAddressesView instance) {
            BundlesSimpleHistoryAddressesInjector.injectTimeProvider(instance, timeProvider.get());
            return instance;
        }

        /**
         * Gives the simple history crew type view only CrewTypeRepository.
         */
        private BundlesSimpleHistoryCrewTypeView injectBundlesSimpleHistoryCrewTypeViewFields(BundlesSimpleHistoryCrewTypeView instance) {
            BundlesSimpleHistoryCrewTypeInjector.injectCrewTypeRepository(instance, crewTypeRepository.get());
            return instance;
        }

        /**
         * Gives this adapter only the Context binding, through HistoryAdapterInjector.
         */
        private BundlesSimpleHistoryFinishOrderChoiceAdapter injectBundlesSimpleHistoryFinishOrderChoiceAdapterFields(BundlesSimpleHistoryFinishOrderChoiceAdapter instance) {
            HistoryAdapterInjector.injectContext(instance, context.get());
            return instance;
        }

        /**
         * Supplies the eleven bindings that OrdersHistoryPresenter also receives first, through
         * setter-style methods on BundleHistoryInjector.
         */
        private BundlesSimpleHistoryPresenter injectBundleSimpleHistoryScreen(
                BundlesSimpleHistoryPresenter instance) {
            BundleHistoryInjector.setAnalytics(instance, analytics.get());
            BundleHistoryInjector.setAnalyticsProvider(instance, analyticsProvider.get());
            BundleHistoryInjector.setErrorLogger(instance, errorLogger.get());
            BundleHistoryInjector.setClientInfoRepository(instance, clientInfoRepository.get());
            BundleHistoryInjector.setCrewRepository(instance, crewRepository.get());
            BundleHistoryInjector.setJaldaToOrderManager(instance, jaldaToOrderManager.get());
            BundleHistoryInjector.setSavedAddresses(instance, savedAddressesProvider.get());
            BundleHistoryInjector.setTimeProvider(instance, timeProvider.get());
            BundleHistoryInjector.setImageCache(instance, imageCache.get());
            BundleHistoryInjector.setOrderFacade(instance, orderFacade.get());
            BundleHistoryInjector.setCrewTypeRepository(instance, crewTypeRepository.get());
            return instance;
        }

        /**
         * Gives the simple history start-time view only TimeProvider.
         */
        private BundlesSimpleHistoryTimeStartView injectBundlesSimpleHistoryTimeStartViewFields(BundlesSimpleHistoryTimeStartView instance) {
            BundlesSimpleHistoryTimeStartInjector.injectTimeProvider(instance, timeProvider.get());
            return instance;
        }

        /**
         * The only reader of RouteManager. It also shares JaldaToOrderManager and
         * OrderFacade with the bundle screens.
         */
        private CurrentOrdersPresenter injectCurrentOrdersPresenter(
                CurrentOrdersPresenter instance) {
            CurrentOrdersFragmentBinder.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            CurrentOrdersFragmentBinder.injectCrewTypeRepository(instance, crewTypeRepository.get());
            CurrentOrdersFragmentBinder.injectClientInfoRepository(instance, clientInfoRepository.get());
            CurrentOrdersFragmentBinder.injectOrderFacade(instance, orderFacade.get());
            CurrentOrdersFragmentBinder.injectErrorLogger(instance, errorLogger.get());
            CurrentOrdersFragmentBinder.injectTimeProvider(instance, timeProvider.get());
            CurrentOrdersFragmentBinder.injectAnalytics(instance, analytics.get());
            CurrentOrdersFragmentBinder.injectPaymentManager(instance, paymentManager.get());
            CurrentOrdersFragmentBinder.injectRequirementsManager(instance, requirementsManager.get());
            CurrentOrdersFragmentBinder.injectApplicationProvider(instance, applicationProvider.get());
            CurrentOrdersFragmentBinder.injectRouteManager(instance, routeManager.get());
            return instance;
        }

        /**
         * The only reader of DoubleGisApiService. That service is built when the first
         * GeoSearchClient is injected.
         */
        private GeoSearchClient injectDoubleGisScreen(GeoSearchClient instance) {
            DoubleGisInjector.injectDoubleGisApiService(instance, doubleGisApiService.get());
            return instance;
        }

        /**
         * Supplies seven bindings to the family router, including AuthManager, PaymentManager and
         * OrderFacade.
         */
        private FamilyRouterImpl injectFamilyRouterImpl(FamilyRouterImpl instance) {
            FamilyInjector.injectAnalytics(instance, analytics.get());
            FamilyInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            FamilyInjector.injectAuthManager(instance, authManager.get());
            FamilyInjector.injectErrorLogger(instance, errorLogger.get());
            FamilyInjector.injectApplicationProvider(instance, applicationProvider.get());
            FamilyInjector.injectPaymentManager(instance, paymentManager.get());
            FamilyInjector.injectOrderFacade(instance, orderFacade.get());
            return instance;
        }

        /**
         * Only this helper reads FeatureFlags. It also passes the shared JaldaToOrderManager and
         * OrderFacade, so the favorites screen sees the same order state as the bundle and history
         * screens.
         */
        private FavoritePresenter injectFavoriteScreen(FavoritePresenter instance) {
            FavoriteScreenInjector.injectErrorLogger(instance, errorLogger.get());
            FavoriteScreenInjector.injectAnalytics(instance, analytics.get());
            FavoriteScreenInjector.injectSavedAddressesProvider(instance, savedAddressesProvider.get());
            FavoriteScreenInjector.injectOrderFacade(instance, orderFacade.get());
            FavoriteScreenInjector.injectFeatureFlags(instance, featureFlags.get());
            FavoriteScreenInjector.injectJaldaToOrderManager(instance, jaldaToOrderManager.get());
            FavoriteScreenInjector.injectLocationProvider(instance, locationProvider.get());
            return instance;
        }

        /**
         * Supplies location, company, analytics, client info, logging and auth bindings to the
         * feedbacks presenter.
         */
        private FeedbacksPresenter injectFeedbacksScreen(FeedbacksPresenter instance) {
            FeedbacksFieldInjector.injectLocationProvider(instance, locationProvider.get());
            FeedbacksFieldInjector.injectTaxiCompanyRepository(instance, taxiCompanyRepository.get());
            FeedbacksFieldInjector.injectAnalytics(instance, analytics.get());
            FeedbacksFieldInjector.injectClientInfoRepository(instance, clientInfoRepository.get());
            FeedbacksFieldInjector.injectErrorLogger(instance, errorLogger.get());
            FeedbacksFieldInjector.injectAuthManager(instance, authManager.get());
            return instance;
        }

        /**
         * Gives this adapter only the Context binding.
         */
        private FinishOrderChoiceAdapter injectFinishOrderChoiceAdapterFields(FinishOrderChoiceAdapter instance) {
            FinishOrderChoiceAdapterInjector.injectContext(instance, context.get());
            return instance;
        }

        /**
         * Supplies analytics, client info, logging, PaymentManager and OrderFacade to the funds
         * filling presenter. ClientInfoRepository goes through injectClientsRepository.
         */
        private FundsFillingPresenter injectFundsFillingScreen(FundsFillingPresenter instance) {
            FundsFillingFieldInjector.injectAnalytics(instance, analytics.get());
            FundsFillingFieldInjector.injectClientsRepository(instance, clientInfoRepository.get());
            FundsFillingFieldInjector.injectErrorLogger(instance, errorLogger.get());
            FundsFillingFieldInjector.injectPaymentManager(instance, paymentManager.get());
            FundsFillingFieldInjector.injectOrderFacade(instance, orderFacade.get());
            return instance;
        }

        /**
         * Each public override only forwards to its private helper and ignores the returned
         * instance. Injecting the same object twice passes the same cached singletons again.
         */
        @Override
        public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter object) {
            injectFinishOrderChoiceAdapterFields(object);
        }

        @Override
        public void injectAchievementsPresenter(AchievementsPresenter object) {
            injectAchievementsPresenterFields(object);
        }

        /**
         * Several public names end in Binder while the helper they call ends in Screen or
         * Presenter. The parameter type, not the name, decides which helper runs.
         */
        @Override
        public void injectFavoriteBinder(FavoritePresenter object) {
            injectFavoriteScreen(object);
        }

        @Override
        public void injectBundleCrewsView(BundleCrewsView object) {
            injectBundleCrewsViewFields(object);
        }

        @Override
        public void injectPhotoViewerBinder(PhotoViewerPresenter object) {
            injectPhotoViewerPresenter(object);
        }

        @Override
        public void injectBundlesHistoryBinder(BundlesHistoryPresenter object) {
            injectBundlesHistoryScreen(object);
        }

        @Override
        public void injectAccountDeleteBinder(AccountDeletePresenter object) {
            injectAccountDeleteScreen(object);
        }

        @Override
        public void injectJaldaToOrdersAdapter(JaldaToOrdersAdapter object) {
            injectJaldaToOrdersAdapterFields(object);
        }

        @Override
        public void injectFundsFillingBinder(FundsFillingPresenter object) {
            injectFundsFillingScreen(object);
        }

        @Override
        public void injectBundlesSimpleHistoryFinishOrderChoiceAdapter(BundlesSimpleHistoryFinishOrderChoiceAdapter object) {
            injectBundlesSimpleHistoryFinishOrderChoiceAdapterFields(object);
        }

        @Override
        public void injectFeedbacksBinder(FeedbacksPresenter object) {
            injectFeedbacksScreen(object);
        }

        @Override
        public void injectBundlesHistoryItemView(BundlesHistoryItemView object) {
            injectBundlesHistoryItemViewFields(object);
        }

        @Override
        public void injectBundlesHistoryAttrsView(BundlesHistoryAttrsView object) {
            injectBundlesHistoryAttrsViewFields(object);
        }

        /**
         * Routes GeoSearchClient to the helper that supplies DoubleGisApiService.
         */
        @Override
        public void injectGeoSearchClient(GeoSearchClient object) {
            injectDoubleGisScreen(object);
        }

        @Override
        public void injectOrdersHistoryAdapter(OrdersHistoryAdapter object) {
            injectOrdersHistoryAdapterFields(object);
        }

        @Override
        public void injectBundlesSimpleHistoryCrewTypeView(BundlesSimpleHistoryCrewTypeView object) {
            injectBundlesSimpleHistoryCrewTypeViewFields(object);
        }

        @Override
        public void injectAddCardBinder(AddCardPresenter object) {
            injectAddCardScreen(object);
        }

        @Override
        public void injectLanguageSelectPresenter(LanguageSelectPresenter object) {
            injectLanguageSelectPresenterFields(object);
        }

        @Override
        public void injectAchievementListAdapter(AchievementListAdapter object) {
            injectAchievementListAdapterFields(object);
        }

        /**
         * Routes ApiClient to the helper that passes both TaxophoneApiService bindings.
         */
        @Override
        public void injectApiClient(ApiClient object) {
            injectApiClientFields(object);
        }

        @Override
        public void injectAuthBinder(AuthPresenter object) {
            injectAuthPresenter(object);
        }

        @Override
        public void injectSettingsBinder(SettingsPresenter object) {
            injectSettingsScreen(object);
        }

        @Override
        public void injectUserInfoBinder(UserInfoPresenter2 object) {
            injectUserInfoPresenter(object);
        }

        @Override
        public void injectAboutBinder(AboutPresenter object) {
            injectAboutPresenter(object);
        }

        @Override
        public void injectPrivacyPolicyBinder(PrivacyPolicyPresenterImpl object) {
            injectPrivacyPolicyPresenterImpl(object);
        }

        /**
         * Routes NewsAdapter to injectNewsAdapter, which passes locale and logging.
         */
        @Override
        public void injectNewsBinder(NewsAdapter object) {
            injectNewsAdapter(object);
        }

        @Override
        public void injectSharingBinder(SharingPresenterImpl object) {
            injectSharingPresenterImpl(object);
        }

        @Override
        public void injectBundleSimpleStateBinder(BundleSimpleStatePresenter object) {
            injectBundleSimpleStatePresenter(object);
        }

        @Override
        public void injectGuidesBinder(GuidesRouterImpl object) {
            injectGuidesRouterImpl(object);
        }

        @Override
        public void injectSpecialOrderView(SpecialOrderView object) {
            injectSpecialOrderViewFields(object);
        }

        @Override
        public void injectBundleStateView(BundleStateView object) {
            injectBundleStateViewFields(object);
        }

        @Override
        public void injectFamilyBinder(FamilyRouterImpl object) {
            injectFamilyRouterImpl(object);
        }

        @Override
        public void injectNotificationsRouter(NotificationsRouterImpl object) {
            injectNotificationsRouterImpl(object);
        }

        @Override
        public void injectYandexGeocodingClient(YandexGeocodingClient object) {
            injectYandexGeocodingClientFields(object);
        }

        @Override
        public void injectBalanceDetailBinder(BalanceDetailRouterImpl object) {
            injectBalanceDetailRouterImpl(object);
        }

        @Override
        public void injectBundlesSimpleHistoryTimeStartView(BundlesSimpleHistoryTimeStartView object) {
            injectBundlesSimpleHistoryTimeStartViewFields(object);
        }

        @Override
        public void injectGeocoderApi(GeocoderApi object) {
            injectGeocoderApiFields(object);
        }

        /**
         * Routes GeoRouteClient to the helper that supplies PaymentGateService.
         */
        @Override
        public void injectGeoRouteClient(GeoRouteClient object) {
            injectPaymentGateScreen(object);
        }

        @Override
        public void injectPollsPresenter(PollsPresenter object) {
            injectPollsPresenterFields(object);
        }

        @Override
        public void injectProfileRouter(ProfileRouterImpl object) {
            injectProfileRouterImpl(object);
        }

        @Override
        public void injectBundlesSimpleHistoryAddressesView(BundlesSimpleHistoryAddressesView object) {
            injectBundlesSimpleHistoryAddressesViewFields(object);
        }

        @Override
        public void injectTariffsBinder(TariffsPresenterImpl object) {
            injectTariffsPresenterImpl(object);
        }

        /**
         * Routes GeoPlacesClient to the helper that supplies PushApiService.
         */
        @Override
        public void injectGeoPlacesClient(GeoPlacesClient object) {
            injectPushScreen(object);
        }

        /**
         * Routes NewsItemPresenter to injectNewsItemView, which is where the TimeoutPolicy and
         * AppPreferences bindings are first requested.
         */
        @Override
        public void injectNewsItemBinder(NewsItemPresenter object) {
            injectNewsItemView(object);
        }

        @Override
        public void injectBundleSimpleHistoryBinder(BundlesSimpleHistoryPresenter object) {
            injectBundleSimpleHistoryScreen(object);
        }

        /**
         * Routes CurrentOrdersPresenter to the helper that passes eleven bindings, RouteManager
         * among them.
         */
        @Override
        public void injectCurrentOrdersBinder(CurrentOrdersPresenter object) {
            injectCurrentOrdersPresenter(object);
        }

        @Override
        public void injectBundleDetailView(BundleDetailView object) {
            injectBundleDetailViewFields(object);
        }

        @Override
        public void injectBalanceDetailAdapter(BalanceDetailAdapter object) {
            injectBalanceDetailAdapterFields(object);
        }

        /**
         * Routes OrdersHistoryPresenter to the helper that passes thirteen bindings, ending with
         * RequirementsManager and PaymentManager.
         */
        @Override
        public void injectOrdersHistoryBinder(OrdersHistoryPresenter object) {
            injectOrdersHistoryScreen(object);
        }
    }
}
