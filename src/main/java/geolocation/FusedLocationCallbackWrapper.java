package geolocation;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * A fused location callback that passes results on to the callback it wraps until released.
 * After release() nothing more reaches the wrapped callback, so a late result from the fused
 * client cannot touch a paused screen; isReleased() tells the owner to build a new one.
 */
public class FusedLocationCallbackWrapper extends LocationCallback {

    private LocationCallback callback;

    public FusedLocationCallbackWrapper(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        LocationCallback current = callback;
        if (current != null) {
            current.onLocationResult(locationResult);
        }
    }

    @Override
    public void onLocationAvailability(@NonNull LocationAvailability availability) {
        LocationCallback current = callback;
        if (current != null) {
            current.onLocationAvailability(availability);
        }
    }

    public void release() {
        callback = null;
    }

    public boolean isReleased() {
        return callback == null;
    }
}
