/*
 * Tracks network state for a screen by pairing a broadcast receiver with a subscription to the
 * connectivity monitor's observable. Each state change updates the connected flag and calls the
 * onConnected or onDisconnected hook that subclasses override. registerConnectivityReceiver must
 * run before updates arrive, and unregisterConnectivityReceiver undoes both the receiver and the
 * subscription. isOnline checks both the last reported state and the system's network list.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import connectivity.ConnectivityMonitor;

import receivers.ConnectivityReceiver;

import logging.ErrorLogger;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ConnectivityActivity extends AppRestoringActivity {

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Starts true, so isOnline relies only on the system check until the first state arrives.
     */
    private boolean connected = true;

    private Disposable networkSubscription;

    private void subscribeToConnectivity() {

        // Emissions are delivered on the main thread, and distinctUntilChanged drops repeats so
        // the hooks fire only on an actual change. An error is logged and ends the subscription.
        networkSubscription = ConnectivityMonitor.getInstance()
                .getStateObservable()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(State -> onConnectivityChanged(State),
                        throwable -> logError(throwable)
                );
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobAvailable = false;
        // Types are matched by name: any connected WIFI or MOBILE entry makes the result true, and
        // other types are ignored.
        for (NetworkInfo anInfo : info) {
            if (anInfo.getTypeName()
                    .equalsIgnoreCase("WIFI")) {
                if (anInfo.isConnected()) {
                    wifiAvailable = true;
                }
            }
            if (anInfo.getTypeName()
                    .equalsIgnoreCase("MOBILE")) {
                if (anInfo.isConnected()) {
                    mobAvailable = true;
                }
            }
        }
        return (wifiAvailable || mobAvailable);
    }

    protected void onDisconnected() {
    }


    private void onConnectivityChanged(Boolean isOnline) {
        connected = isOnline;
        if (isOnline) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance()
                .log(throwable);
    }


    protected void registerConnectivityReceiver() {
        // The null check makes repeated calls no-ops, so only one receiver and one subscription
        // exist at a time.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Android 13 (API 33) and later require an export flag when registering; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(connectivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(connectivityReceiver, intentFilter);
            }
            subscribeToConnectivity();
        }
    }

    protected void onConnected() {
    }

    /** A page of the screen asked to close it. */
    public void onFinishRequested() {
        finish();
    }

    protected void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (networkSubscription != null) {
            networkSubscription.dispose();
        }
    }

    public boolean isOnline() {
        return connected && isNetworkConnected();
    }

}
