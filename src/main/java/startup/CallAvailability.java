package startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.zenrenix.taxophone.TaxophoneApplication;

/** Whether this device can place phone calls: it has telephony and a SIM that is ready. */
public final class CallAvailability {

    private CallAvailability() {
    }

    public static boolean isAvailable() {
        Context context = TaxophoneApplication.instance();
        if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
