/*
 * Base for services that wipe the signed-in user's data and relaunch the app. restoreSession
 * checks state for the saved phone and waits for saved addresses to load. It then clears auth,
 * push, analytics, client and rating data and profile.jpg before restarting the task and exiting
 * the process. Errors are logged and the service stops.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import app.analytics.Analytics;

import app.auth.AuthManager;

import app.client.ClientInfoRepository;

import rating.AppRatingManager;

import logging.ErrorLogger;

import push.PushMessageHandler;

import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class ResettableService extends Service {

    /**
     * Subclasses add their own chains here as well and dispose of the collection in onDestroy.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    protected void restoreSession() {

        String login = AuthManager.getInstance().getPhone();
        if (login != null && !login.isEmpty()) {
            // Runs only when a phone number is present. clearAppData runs only after both the
            // state check and the address load succeed, so addresses finish loading before any
            // data is cleared.
            disposables.add(PushMessageHandler.getInstance().checkStateAsync(login, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(isAvailable -> loadSavedAddresses(isAvailable))
                .subscribe(this::clearAppData, this::stopOnError)
            );
        } else {
            stopSelf();
        }
    }

    /**
     * Waits for the addresses to load, discards them, and passes the boolean through unchanged.
     */
    private static SingleSource<Boolean> loadSavedAddresses(Boolean aBoolean) {
        return SavedAddressesProvider.getInstance().loadAddresses().map(addresses -> aBoolean);
    }

    private void stopOnError(Throwable e) {
        ErrorLogger.getInstance().log(e);
        stopSelf();
    }

    /**
     * The availability flag is not used; any successful check leads to the full wipe.
     */
    private void clearAppData(boolean isAvailable) {
        AuthManager.getInstance().clearAll();
        PushMessageHandler.getInstance().muteSound();
        AuthManager.getInstance().clearAuthToken();
        AuthManager.getInstance().clearSecret();
        AuthManager.getInstance().clearUserData();
        Analytics.getInstance().resetSession();
        ClientInfoRepository.getInstance().clearClients();
        AppRatingManager.getInstance().resetRating();
        deleteProfileFile();
        restartApp();
    }

    private void deleteProfileFile() {
        File profileFile = new File(TaxophoneApplication.getApplication().getFilesDir(), "profile.jpg");
        if (profileFile.exists()) {
            profileFile.delete();
        }
    }

    /**
     * Relaunches the launcher activity in a new, cleared task, then exits the process with code 0.
     * If the package manager or the launch intent is null, nothing is started and the process is
     * not exited.
     */
    protected void restartApp() {
        final PackageManager packageManager = this.getPackageManager();
        if (packageManager != null) {
            final Intent mainIntent = packageManager.getLaunchIntentForPackage(this.getPackageName());
            if (mainIntent != null) {
                final Intent intentWithClearedTask = Intent.makeRestartActivityTask(mainIntent.getComponent());
                startActivity(intentWithClearedTask);
                // The exit comes after startActivity, so the restart request is issued before the
                // process ends.
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
