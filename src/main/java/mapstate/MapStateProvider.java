package mapstate;

import routes.RouteManager;

/**
 * The main map's state as the screens see it: whether it is ready for the crews and addresses,
 * and whether it shows route transport.
 */
public class MapStateProvider {

    private static MapStateProvider instance;

    private boolean ready;

    public static synchronized MapStateProvider getInstance() {
        if (instance == null) {
            instance = new MapStateProvider();
        }
        return instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRouteMode() {
        return RouteManager.getInstance().isRouteMode();
    }
}
