package dialogs;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The rating dialog of an order from the history, shown when the order is rated. Its listener
 * belongs to whoever asked for the rating.
 */
public class FiscalOperationsDialog extends BaseDialogFragment {

    public interface Listener {
    }

    public interface RatingListener extends Listener {
    }

    private final Listener listener;
    private final OrdersHistoryItem item;

    public FiscalOperationsDialog() {
        this(null, null);
    }

    public FiscalOperationsDialog(Listener listener, OrdersHistoryItem item) {
        this.listener = listener;
        this.item = item;
    }
}
