/*
 * Started service that loads the current client's employee page once and then stops itself. The
 * request runs on the IO scheduler and its results arrive on the main thread. The loaded list is
 * not used here; only completion matters. onDestroy disposes the pending subscription so that no
 * callback runs after the service has stopped.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.client.ClientInfoRepository;

import java.util.List;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AchievementsService extends ResettableService {

    private Disposable subscription;

    private void onAchievementsLoaded(List result) {
        stopSelf();
    }

    private void loadAchievements() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // With no current client, no request is made and the service is not stopped here.
        if (clientInfo == null) {
            return;
        }

        // The Single is raw-typed, so the callbacks below cast the result and the error
        // themselves.
        Single request = ClientInfoRepository.getInstance().loadEmployeePage(clientInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // An error is logged and the service stops itself on that path as well.
        subscription = request
                .subscribe(
                        result -> onAchievementsLoaded((List) result),
                        throwable -> {
                            ErrorLogger.getInstance().logException((Throwable) throwable);
                            stopSelf();
                        }
                );
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, AchievementsService.class);
        context.startService(starter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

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
        loadAchievements();
        // START_NOT_STICKY: if the process is killed before the load finishes, the system does not
        // restart the service to retry.
        return START_NOT_STICKY;
    }

}
