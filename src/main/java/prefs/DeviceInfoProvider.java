package prefs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * What the app tells the server about the device: its model and its id (ANDROID_ID).
 */
public class DeviceInfoProvider {

    public String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
