/*
 * Drives the profile screen through two views: screen, the activity side, handles the menu,
 * navigation and closing, and view draws the content. onViewCreated draws the client from the
 * cached data and the four action rows; start reloads the client from the server, redraws it and
 * then fetches the photo, whose decoded bitmap is kept in photo for every later showClient. The
 * presenter serves as its own Settings. detachView clears subscriptions and both views; open
 * checks screen, and the photo callback checks view, before touching them.
 */
package com.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientPhoto;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.backpress.Callback;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import app.userinfo.UserInfoView;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;
import rating.AppRatingManager;

/**
 * The user info screen: the client's photo, name and phone, links to the profile's screens, and
 * the menu that signs out or deletes the account.
 */
public class UserInfoPresenter2 implements UserInfoPresenter, UserInfoPresenter.Settings {

    /**
     * Left public for the app component, which the constructor hands this presenter.
     */
    public Analytics analytics;
    public ApplicationProvider applicationProvider;
    public AuthManager authManager;
    public ClientInfoRepository clientInfoRepository;
    public ErrorLogger errorLogger;
    public PaymentManager paymentManager;
    public AppRatingManager appRatingManager;
    public PushMessageHandler pushMessageHandler;
    public SavedAddressesProvider savedAddresses;
    public LocationProvider locationProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View screen;
    private UserInfoView view;
    /**
     * Null until a photo loads, so the avatar is drawn without one until then.
     */
    private Bitmap photo;

    public UserInfoPresenter2(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectUserInfoBinder(this);
    }

    @Override
    public Settings getSettings() {
        // Returns itself, so each check reads the current sign-in and client.
        return this;
    }

    /** Only a signed-in individual client deletes its own account; family and company members cannot. */
    @Override
    public boolean isAccountDeletionAvailable() {
        ClientInfo client = clientInfoRepository.getCurrentClient();
        // A null client or a signed-out session gives false.
        return authManager.isAuthorized() && client != null && client.isIndividualClientType();
    }

    @Override
    public Analytics getRouter() {
        return analytics;
    }

    @Override
    public void attachView(View view) {
        this.screen = view;
    }

    @Override
    public void setUserInfoView(UserInfoView view) {
        this.view = view;
    }

    @Override
    public void setupTopBar(TopBarView topBar, Callback callback) {
        // The top bar's extra action opens the menu while the screen is attached.
        view.setTopBar(topBar, callback, () -> {
            if (screen != null) {
                screen.showMenu();
            }
        });
    }

    @Override
    public void onViewCreated() {
        // Drawn from the cached client first; start refreshes it.
        showClient();
        view.showPrimaryAction(true, context.getString(R.string.nav_item_payments_methods), null,
                context.getString(R.string.nav_item_payments_methods), () -> open(PaymentOptionsActivity.class));
        view.showSecondaryAction(true, context.getString(R.string.favorite_address_label), null,
                context.getString(R.string.favorite_address_label), () -> open(FavoriteActivity.class));
        // Only the family row depends on a check; the other three are always shown.
        boolean family = paymentManager.canCreateFamilyAccount();
        view.showTertiaryAction(family, context.getString(R.string.nav_item_favorites_family_msg), null,
                context.getString(R.string.nav_item_favorites_family_msg), () -> open(FamilyActivity.class));
        view.showQuaternaryAction(true, context.getString(R.string.nav_item_settings), null,
                context.getString(R.string.nav_item_settings), () -> open(SettingsActivity.class));
    }

    /** Reloads the client from the server, then its photo. */
    @Override
    public void start() {
        // Both outcomes turn the progress off; a failure shows the app_settings_error message.
        view.setCommonLoadProgress(true);
        disposables.add(clientInfoRepository.loadClientsFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    view.setCommonLoadProgress(false);
                    showClient();
                    // The photo is loaded after the refresh, so it is fetched for the refreshed
                    // current client.
                    loadPhoto();
                }, e -> {
                    view.setCommonLoadProgress(false);
                    errorLogger.onError((Throwable) e);
                    view.showError(context.getString(R.string.app_settings_error));
                }));
    }

    /** Signs out: the session ends and what the sign-in stored (the phone, token, credentials, profile, clients) is cleared, with the client's cards. */
    @Override
    public void logout() {
        // The menu is shown during the clearing steps and hidden again before the screen closes;
        // the screen must be attached.
        screen.setMenuVisible(true);
        authManager.logout();
        authManager.clearAll();
        clientInfoRepository.clearClients();
        paymentManager.clearCache();
        screen.setMenuVisible(false);
        screen.closeScreen();
    }

    @Override
    public void deleteAccount() {
        // Only the menu closes here; the deletion is left to AccountDeleteActivity.
        screen.dismissMenu();
        screen.startIntent(new Intent(context, AccountDeleteActivity.class));
    }

    @Override
    public void detachView() {
        // Subscriptions are cleared before the views are dropped.
        disposables.clear();
        screen = null;
        view = null;
    }

    private void showClient() {
        ClientInfo client = clientInfoRepository.getCurrentClient();
        // Without a client or a client name, the name the auth manager keeps is shown.
        String name = client != null && client.getName() != null ? client.getName() : authManager.getUserName();
        // The avatar leads to the profile: the sign-in screen of a signed-in client edits its name, mail and photo.
        view.showAvatar(photo, name, authManager.getPhone(), () -> open(AuthActivity.class));
    }

    private void loadPhoto() {
        ClientInfo client = clientInfoRepository.getCurrentClient();
        if (client == null) {
            return;
        }
        disposables.add(clientInfoRepository.loadPhoto(client.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // An answer that is not a ClientPhoto, or an empty one, leaves the photo as it
                    // was; data that BitmapFactory cannot decode sets photo to null.
                    String encoded = result instanceof ClientPhoto ? ((ClientPhoto) result).getClientPhoto() : null;
                    if (encoded != null && !encoded.isEmpty() && view != null) {
                        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                        photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        showClient();
                    }
                }, e -> errorLogger.onError((Throwable) e)));
    }

    private Unit open(Class<?> screenClass) {
        // Nothing opens without an attached screen; returning Unit lets the view's Kotlin lambdas
        // call it.
        if (screen != null) {
            screen.startIntent(new Intent(context, screenClass));
        }
        return Unit.INSTANCE;
    }
}
