package orders;

import routes.RouteManager;

/**
 * The stops of a route order being put together on the main menu: the stop picked on the route
 * and the route whose bus stops come next. Both are kept by RouteManager; this is the main menu's
 * view of them.
 */
public class AcceptingOrderListManager {

    private static AcceptingOrderListManager instance;

    public static synchronized AcceptingOrderListManager getInstance() {
        if (instance == null) {
            instance = new AcceptingOrderListManager();
        }
        return instance;
    }

    /** A stop of the route is picked and being worked on. */
    public boolean isEditing() {
        return RouteManager.getInstance().getSelectedStop() != null;
    }

    /** No stop is picked any more. */
    public void resetSelectionState() {
        RouteManager.getInstance().setSelectedStop(null);
    }

    /** The upcoming stops of the bus are dropped with its route. */
    public void resetNextStopsBus() {
        RouteManager.getInstance().clearSelectedRoute();
    }
}
