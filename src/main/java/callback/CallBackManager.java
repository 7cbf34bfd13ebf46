package callback;

/**
 * Keeps which phone callbacks (from the driver, from the dispatcher) the client is waiting for on
 * the crew screen. A cancelled callback is no longer waited for; restoreState drops the marks left
 * from an earlier screen so the screen starts from the server's state.
 */
public class CallBackManager {

    private static CallBackManager instance;

    private boolean driverCallBackPending;
    private boolean dispatcherCallBackPending;

    public static synchronized CallBackManager getInstance() {
        if (instance == null) {
            instance = new CallBackManager();
        }
        return instance;
    }

    public void restoreState() {
        driverCallBackPending = false;
        dispatcherCallBackPending = false;
    }

    public void cancelDriverCallBack() {
        driverCallBackPending = false;
    }

    public void cancelDispatcherCallBack() {
        dispatcherCallBackPending = false;
    }
}
