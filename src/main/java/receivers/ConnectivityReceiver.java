package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import connectivity.ConnectivityMonitor;

/**
 * Receives the system's connectivity changes (CONNECTIVITY_ACTION) and passes them on to
 * ConnectivityMonitor: a lost connection makes it inactive at once, a connection back reactivates
 * it after its delay.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            ConnectivityMonitor.getInstance().scheduleActivate();
        } else {
            ConnectivityMonitor.getInstance().deactivate();
        }
    }
}
