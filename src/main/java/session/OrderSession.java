package session;

/**
 * Marks an order the client started while the crew screen was away (from a push or another
 * screen) as still to be picked up by the crew screen; cleared once the screen has taken it.
 */
public class OrderSession {

    private static OrderSession instance;

    private boolean pending;

    public static synchronized OrderSession getInstance() {
        if (instance == null) {
            instance = new OrderSession();
        }
        return instance;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void clear() {
        pending = false;
    }
}
