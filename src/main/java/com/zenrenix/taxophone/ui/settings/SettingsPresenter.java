/*
 * Fills the settings screen from the location, locale and application providers and gives each row
 * its action: city, PIN and language open their screens, and the theme row opens a selector whose
 * pick is stored. fill() redraws every row; attachView and onResume call it, and showProgress
 * calls it only while a view is attached and the screen is not paused. The location, notification
 * and client switches act as soon as they change, and the client switches (mail, SMS, callback)
 * are sent through the client repository. modeSelectorShown is true from the theme row's tap until
 * showLogoutDialog clears it.
 */
package com.zenrenix.taxophone.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;

import java.util.Locale;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.radius.TaxiCompanyRepository;
import di.PermissionRequester;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import locale.LocaleProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import location.LocationProvider;
import logging.ErrorLogger;
import notifications.NotificationSettings;
import push.PushMessageHandler;

/**
 * Fills the settings screen from the stored city, language and theme, and opens the screens that
 * change them. While the theme selector is open, back closes it instead of the screen.
 */
public class SettingsPresenter implements SettingsView {

    /**
     * Left public for the app component, which the constructor hands this presenter; the methods
     * below use these fields without null checks.
     */
    public LocationProvider locationProvider;
    public LocaleProvider localeProvider;
    public ErrorLogger errorLogger;
    public TaxiCompanyRepository taxiCompanyRepository;
    public AuthManager authManager;
    public ClientInfoRepository clientInfoRepository;
    public PushMessageHandler pushMessageHandler;
    public Analytics analytics;
    public OrderFacade orderFacade;
    public ApplicationProvider applicationProvider;

    private final Context context;
    private SettingsScreenView view;
    private Callbacks callbacks;
    /**
     * Set by the theme row's action and cleared by showLogoutDialog; isDarkModeEnabled reports it
     * to the view.
     */
    private boolean modeSelectorShown;
    /**
     * Set by onPause and cleared by onResume; while it is set, showProgress does not redraw.
     */
    private boolean paused;

    public SettingsPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectSettingsBinder(this);
    }

    @Override
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public LocationProvider getSettingsData() {
        return locationProvider;
    }

    @Override
    public ApplicationProvider getApplicationProvider() {
        return applicationProvider;
    }

    @Override
    public ErrorLogger getSettingsPreferences() {
        return errorLogger;
    }

    /** True while the theme selector replaces the settings list. */
    @Override
    public boolean isDarkModeEnabled() {
        return modeSelectorShown;
    }

    @Override
    public void showProgress() {
        // Runs when the location permission request answers, so the location row shows the new
        // grant; a paused or detached screen is left alone.
        if (view != null && !paused) {
            fill();
        }
    }

    @Override
    public void hideProgress() {
    }

    /** Closes the theme selector and brings the settings list back. */
    @Override
    public void showLogoutDialog() {
        // Cleared first, so isDarkModeEnabled already reads false while the view brings the list
        // back.
        modeSelectorShown = false;
        if (view != null) {
            view.showLogoutDialog();
            // The listener may have stored a new mode while the selector was open, so the subtitle
            // is read again from the provider.
            view.setChangeDayNightSubtitle(applicationProvider.getDarkMode());
        }
    }

    @Override
    public void attachView(SettingsScreenView view) {
        this.view = view;
        view.setTitle(R.string.nav_item_settings);
        // The view's back action opens the language screen.
        view.setBackAction(() -> {
            SelectLangActivity.Companion.start(context);
            return Unit.INSTANCE;
        });
        view.setFirstItem(() -> {
            SelectCityActivity.startManualSelection(context);
            return Unit.INSTANCE;
        }, true);
        // The flag handed to the view is whether a PIN code is enabled now.
        view.setSecondItem(() -> {
            PinCodeActivity.Companion.start(context, null);
            return Unit.INSTANCE;
        }, applicationProvider.isPinCodeEnabled());
        // Opens the selector on the stored mode and marks it shown until showLogoutDialog.
        view.setLogoutItem(() -> {
            modeSelectorShown = true;
            view.setDarkMode(applicationProvider.getDarkMode());
            return Unit.INSTANCE;
        }, true);
        view.setColorModeListener(mode -> {
            // Picking the mode already stored changes nothing and sets no reset flag; for example,
            // with SYSTEM stored, a tap on SYSTEM only refreshes the subtitle.
            if (mode != applicationProvider.getDarkMode()) {
                applicationProvider.setDarkMode(mode);
                applicationProvider.setResetInProgress(true);
            }
            view.setChangeDayNightSubtitle(mode);
            return Unit.INSTANCE;
        });
        // Filled right away, so the screen shows values as soon as it is attached.
        fill();
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // Clears paused before redrawing, so a return from the system's app settings or permission
        // dialog shows the current permission on the location row.
        if (view != null) {
            fill();
        }
        hideProgress();
    }

    private boolean hasLocationPermission() {
        // Either grant counts, so the location switch is on even when only coarse location is
        // allowed.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The location row: switched on, the system asks for the location permission; switched off,
     * the app's system settings open, where the permission is withdrawn. The row then shows what
     * the system keeps.
     */
    private Unit onLocationSwitched(Boolean on) {
        if (on) {
            // The context must be an Activity, or switching on throws a ClassCastException; the
            // result itself is not read, only the row is redrawn.
            new PermissionRequester((Activity) context)
                    .requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(result -> showProgress(), errorLogger::onError);
        } else {
            // Code cannot take the permission back, so the app's own details page is opened and
            // onResume redraws the row afterwards.
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null)));
        }
        return Unit.INSTANCE;
    }

    /** The notifications row: the choice is kept and sent to the push server with the device's token. */
    private Unit onPushSwitched(Boolean on) {
        // Stored locally before the server call, so a failed send is only logged and the local
        // choice stays.
        NotificationSettings.setNotificationsEnabled(on);
        pushMessageHandler.sendPushToken(on)
                .subscribeOn(Schedulers.io())
                .subscribe(registered -> { }, errorLogger::onError);
        return Unit.INSTANCE;
    }

    /** Sends the switch changed (the others null stay as they are); the client is then loaded again. */
    private Unit sendClientSwitches(Boolean useEmailInforming, Boolean disableSms, Boolean disableCallback) {
        // Only the changed flag is non-null; after a successful update the client list is
        // refreshed.
        clientInfoRepository.updateClientInfo(null, null, null, useEmailInforming, null, disableSms, disableCallback, false, false)
                .subscribeOn(Schedulers.io())
                .subscribe(updated -> clientInfoRepository.refreshClients(), errorLogger::onError);
        return Unit.INSTANCE;
    }

    /** Shows the current city, language, theme and the switches. */
    private void fill() {
        // Any RuntimeException while filling is logged and reported as app_settings_error; rows
        // set before the failure keep their new values.
        try {
            view.setChangeCityTitle(R.string.activity_select_city_title);
            CityInfo city = locationProvider.getCurrentCity();
            // A missing city or city name leaves the subtitle empty.
            view.setChangeCitySubtitle(city == null || city.getName() == null ? "" : city.getName());
            view.setChangeLanguageTitle(R.string.settings_change_language_title);
            Locale locale = localeProvider.getCurrentLocale();
            // The language is named in its own language, so a German locale shows "Deutsch".
            view.setChangeLanguageSubtitle(locale == null ? "" : locale.getDisplayLanguage(locale));
            view.setChangeCodeResetTitle(R.string.code_reset_top_bar_title);
            DarkMode mode = applicationProvider.getDarkMode();
            // No stored mode is shown as SYSTEM.
            view.setChangeDayNightSubtitle(mode == null ? DarkMode.SYSTEM : mode);
            view.setCityItem(this::onLocationSwitched, hasLocationPermission());
            view.setNotifyItems(this::onPushSwitched, pushMessageHandler.isNotificationsEnabled(), true);
            // Mail, SMS and calls are the signed-in client's own switches, kept at the server.
            ClientInfo client = authManager.isAuthorized() ? clientInfoRepository.getCurrentClient() : null;
            boolean signedIn = client != null;
            // signedIn is checked before the client is read, so a null client never dereferences;
            // signed out, each of the three switches is off and both trailing flags are false.
            view.setDisplayItems(on -> sendClientSwitches(on, null, null), signedIn && client.isUseEmailInforming(), signedIn, signedIn);
            // The SMS and callback switches are inverted: turning the SMS switch on sends
            // disableSms=false.
            view.setThemeItems(on -> sendClientSwitches(null, !on, null), signedIn && !client.isSmsDisabled(), signedIn, signedIn);
            view.setMapItems(on -> sendClientSwitches(null, null, !on), signedIn && !client.isCallbackDisabled(), signedIn, signedIn);
            // Called after every setter, once the whole screen has been set.
            view.applyPendingUpdates();
        } catch (RuntimeException e) {
            errorLogger.onError(e);
            if (callbacks != null) {
                callbacks.onItemSelected(R.string.app_settings_error);
            }
        }
    }
}
