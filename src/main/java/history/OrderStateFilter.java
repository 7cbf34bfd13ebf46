package history;

/** The filter of a history list by the state of its orders. */
public final class OrderStateFilter {

    private OrderStateFilter() {
    }

    /** Told when the client changes the state filter of the list. */
    public interface OrderStateFilterListener {
    }
}
