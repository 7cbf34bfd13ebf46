package com.zenrenix.taxophone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Listens to location provider changes (android.location.PROVIDERS_CHANGED) and tells its
 * listener whether GPS is on. The listener is told before the new state is stored, so during
 * the call isEnabled() still gives the state known before the change.
 */
public class GpsStateChangeReceiver extends BroadcastReceiver {

    public interface GpsStateListener {
        void onStateChanged(boolean isEnabled);
    }

    private GpsStateListener listener;
    private boolean enabled;

    public void setListener(GpsStateListener listener) {
        this.listener = listener;
    }

    /** The GPS state last reported; false until the first change arrives. */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isGpsEnabled() {
        return enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (listener != null) {
            listener.onStateChanged(gpsEnabled);
        }
        enabled = gpsEnabled;
    }
}
