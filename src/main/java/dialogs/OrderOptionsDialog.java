package dialogs;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import jg.PagingState;

/**
 * The options of an order from the history list. The screen looks it up by its tag to hand it
 * the paging state.
 */
public class OrderOptionsDialog extends BaseDialogFragment {

    public interface Listener {
    }

    private OrdersHistoryItem item;
    private boolean enabled;
    private PagingState.Status pagingState;
    private Listener listener;

    public void setItem(OrdersHistoryItem item) {
        this.item = item;
    }

    public void setOrder(OrdersHistoryItem item) {
        setItem(item);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPagingState(PagingState.Status pagingState) {
        this.pagingState = pagingState;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
