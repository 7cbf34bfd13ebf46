package network;

/**
 * Whether the app treats the network as usable. It starts enabled; ConnectivityMonitor turns it
 * off when API traffic fails.
 */
public class NetworkStatus {
    private static volatile NetworkStatus _instance = null;

    private volatile boolean enabled = true;

    public static NetworkStatus getInstance() {
        if (_instance == null) {
            synchronized (NetworkStatus.class) {
                if (_instance == null) {
                    _instance = new NetworkStatus();
                }
            }
        }
        return _instance;
    }

    private NetworkStatus() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
