/*
 * Started service that loads the user's agreements through AuthManager once, then stops itself on
 * success or after logging an error. Loading is skipped when there is no current client or the
 * profile is not complete. Work runs on the IO scheduler and callbacks run on the main thread.
 * onDestroy disposes the subscription so a late result cannot reach a stopped service.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.auth.AuthManager;

import app.client.ClientInfoRepository;

import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AgreementsLoadService extends Service {

    private Disposable subscription;

    private void onAgreementsLoaded(List result) {
        stopSelf();
    }

    private void onAgreementsLoadError(Throwable throwable) {
        ErrorLogger.getInstance().logException(throwable);
        stopSelf();
    }

    private void loadAgreements() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Both early returns leave the service running with nothing pending, since neither calls
        // stopSelf.
        if (clientInfo == null) {
            return;
        }

        if (!AuthManager.getInstance().isProfileComplete()) {
            return;
        }

        subscription = AuthManager.getInstance().loadAgreements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onAgreementsLoaded((List) result),
                        throwable -> onAgreementsLoadError((Throwable) throwable)
                );
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, AgreementsLoadService.class);
        context.startService(starter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Disposing here also cancels a load still in flight when the system destroys the service
     * first.
     */
    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        loadAgreements();
        // The system does not restart the service if the process dies before loading completes.
        return START_NOT_STICKY;
    }

}
