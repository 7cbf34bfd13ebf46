/*
 * Declares 49 injection entry points. Each takes one existing object (a presenter, router,
 * adapter, view or network client) and returns nothing. The activity components in this package
 * take whole activities, while these methods take the objects that live inside a screen or the
 * network layer. Method names do not always match the parameter type, so callers must go by the
 * signature.
 */
package app.di;

import achievements.AchievementsPresenter;
import api.ApiClient;
import pelrifen.BundlesHistoryAttrsView;
import app.bundle.views.BundleCrewsView;
import app.bundle.views.BundleDetailView;
import app.bundle.views.BundleStateView;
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
import geocoding.GeocoderApi;
import geoplaces.GeoPlacesClient;
import georoute.GeoRouteClient;
import geosearch.GeoSearchClient;
import history.OrdersHistoryAdapter;
import notifications.NotificationsRouterImpl;
import polls.PollsPresenter;
import profile.ProfileRouterImpl;
import app.injection.SpecialOrderView;
import jaldato.orders.JaldaToOrdersAdapter;
import yandex.YandexGeocodingClient;

public interface ViewInjectorRegistry {
    /**
     * Takes the orders-history choice adapter. The bundle simple-history screen has its own
     * adapter type with a separate method further down.
     */
    void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter finishOrderChoiceAdapter);

    void injectAchievementsPresenter(AchievementsPresenter achievementsPresenter);

    /**
     * Named for a binder but takes FavoritePresenter; FavoriteActivityComponent separately injects
     * the FavoriteActivity itself.
     */
    void injectFavoriteBinder(FavoritePresenter favoritePresenter);

    void injectBundleCrewsView(BundleCrewsView bundleCrewsView);

    void injectPhotoViewerBinder(PhotoViewerPresenter photoViewerPresenter);

    void injectBundlesHistoryBinder(BundlesHistoryPresenter bundlesHistoryPresenter);

    void injectAccountDeleteBinder(AccountDeletePresenter accountDeletePresenter);

    void injectJaldaToOrdersAdapter(JaldaToOrdersAdapter jaldaToOrdersAdapter);

    void injectFundsFillingBinder(FundsFillingPresenter fundsFillingPresenter);

    /**
     * This is a distinct adapter type from FinishOrderChoiceAdapter, so neither can be passed to
     * the other's method.
     */
    void injectBundlesSimpleHistoryFinishOrderChoiceAdapter(BundlesSimpleHistoryFinishOrderChoiceAdapter bundlesSimpleHistoryFinishOrderChoiceAdapter);

    void injectFeedbacksBinder(FeedbacksPresenter feedbacksPresenter);

    void injectBundlesHistoryItemView(BundlesHistoryItemView bundlesHistoryItemView);

    void injectBundlesHistoryAttrsView(BundlesHistoryAttrsView bundlesHistoryAttrsView);

    /**
     * The geo search, routing and places clients, GeocoderApi and YandexGeocodingClient each get a
     * separate method, so each of these clients is injected on its own.
     */
    void injectGeoSearchClient(GeoSearchClient geoSearchClient);

    void injectOrdersHistoryAdapter(OrdersHistoryAdapter ordersHistoryAdapter);

    void injectBundlesSimpleHistoryCrewTypeView(BundlesSimpleHistoryCrewTypeView bundlesSimpleHistoryCrewTypeView);

    void injectAddCardBinder(AddCardPresenter addCardPresenter);

    void injectLanguageSelectPresenter(LanguageSelectPresenter languageSelectPresenter);

    void injectAchievementListAdapter(AchievementListAdapter achievementListAdapter);

    /**
     * ApiClient goes through the same registry as the screen objects.
     */
    void injectApiClient(ApiClient apiClient);

    void injectAuthBinder(AuthPresenter authPresenter);

    void injectSettingsBinder(SettingsPresenter settingsPresenter);

    /**
     * Takes UserInfoPresenter2, while UserInfoActivityComponent injects the UserInfoActivity; the
     * two paths are separate.
     */
    void injectUserInfoBinder(UserInfoPresenter2 userInfoPresenter2);

    void injectAboutBinder(AboutPresenter aboutPresenter);

    /**
     * Takes the concrete Impl class, as do the sharing, tariffs and router methods, so only that
     * class or its subclasses can be passed.
     */
    void injectPrivacyPolicyBinder(PrivacyPolicyPresenterImpl privacyPolicyPresenterImpl);

    void injectNewsBinder(NewsAdapter newsAdapter);

    void injectSharingBinder(SharingPresenterImpl sharingPresenterImpl);

    void injectBundleSimpleStateBinder(BundleSimpleStatePresenter bundleSimpleStatePresenter);

    /**
     * Several Binder-named methods take routers: guides, family and balance detail all pass
     * RouterImpl objects.
     */
    void injectGuidesBinder(GuidesRouterImpl guidesRouterImpl);

    void injectSpecialOrderView(SpecialOrderView specialOrderView);

    void injectBundleStateView(BundleStateView bundleStateView);

    void injectFamilyBinder(FamilyRouterImpl familyRouterImpl);

    void injectNotificationsRouter(NotificationsRouterImpl notificationsRouterImpl);

    void injectYandexGeocodingClient(YandexGeocodingClient yandexGeocodingClient);

    /**
     * Takes BalanceDetailRouterImpl, while BalanceDetailActivityComponent injects the activity's
     * presenter and view on its own path.
     */
    void injectBalanceDetailBinder(BalanceDetailRouterImpl balanceDetailRouterImpl);

    /**
     * The bundle simple-history screen has a presenter, a choice adapter and crew-type, time-start
     * and addresses views, each with its own method.
     */
    void injectBundlesSimpleHistoryTimeStartView(BundlesSimpleHistoryTimeStartView bundlesSimpleHistoryTimeStartView);

    void injectGeocoderApi(GeocoderApi geocoderApi);

    void injectGeoRouteClient(GeoRouteClient geoRouteClient);

    void injectPollsPresenter(PollsPresenter pollsPresenter);

    void injectProfileRouter(ProfileRouterImpl profileRouterImpl);

    void injectBundlesSimpleHistoryAddressesView(BundlesSimpleHistoryAddressesView bundlesSimpleHistoryAddressesView);

    void injectTariffsBinder(TariffsPresenterImpl tariffsPresenterImpl);

    void injectGeoPlacesClient(GeoPlacesClient geoPlacesClient);

    /**
     * News has two entries: the adapter goes through injectNewsBinder, and each item presenter
     * goes through this method.
     */
    void injectNewsItemBinder(NewsItemPresenter newsItemPresenter);

    void injectBundleSimpleHistoryBinder(BundlesSimpleHistoryPresenter bundlesSimpleHistoryPresenter);

    void injectCurrentOrdersBinder(CurrentOrdersPresenter currentOrdersPresenter);

    void injectBundleDetailView(BundleDetailView bundleDetailView);

    /**
     * Balance detail also appears here with its adapter, next to the router method above.
     */
    void injectBalanceDetailAdapter(BalanceDetailAdapter balanceDetailAdapter);

    /**
     * Orders history has three entries: this presenter, its adapter and the finish-order choice
     * adapter.
     */
    void injectOrdersHistoryBinder(OrdersHistoryPresenter ordersHistoryPresenter);
}
