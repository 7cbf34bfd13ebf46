package com.zenrenix.taxophone.utils;

import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Whether the device can check the user by biometrics (a sensor with an enrolled finger or face).
 */
public final class BiometricSupport {

    private BiometricSupport() {
    }

    public static boolean isAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager manager = TaxophoneApplication.instance().getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
