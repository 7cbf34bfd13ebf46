/*
 * Restarts the whole application process from its launcher entry and, separately, sends the user
 * back to the initial screen when the driver provider asks for it. Both restart methods build a
 * fresh task from the package's launch intent, start it, then end the process.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import logging.ErrorLogger;

import providers.DriverProvider;

/**
 * Has methods to restart app
 */


public class AppRestoringActivity extends DialogsActivity {

    /**
     * Restart app
     *
     * @param address if not empty, put it for further processing
     */
    protected void restartApp(String address) {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent = Intent.makeRestartActivityTask(intent.getComponent());
                // A null or empty address adds no extra, so the relaunched screen gets the plain
                // launch intent.
                if (!TextUtils.isEmpty(address)) {
                    intent.putExtra("DEPARTURE_STRING", address);
                }
                startActivity(intent);
                // The exit comes after startActivity so the new task is queued before the process
                // ends; if the package manager or launch intent is null, nothing happens and the
                // app keeps running.
                Runtime.getRuntime().exit(0);
            }
        }
    }

    protected void returnToInitialScreen() {
        DriverProvider driverProvider = DriverProvider.getInstance();
        if (driverProvider.shouldReturnToInitialScreen()) {
            try {
                InitialActivity.startInitialActivity(this);
            } catch (IllegalArgumentException e) {
                ErrorLogger.getInstance().log(e);
            }
            // Runs even when starting the initial activity throws, so the current screen still
            // closes.
            finish();
        }
    }

    @Override
    protected void restartApp() {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent = Intent.makeRestartActivityTask(intent.getComponent());
                startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
