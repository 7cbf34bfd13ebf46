package orderdata;

/**
 * Per-panel holder the bottom panel creates with its helpers (BottomPanelView.createViews). The
 * panel reads nothing from it; it carries no state of its own.
 */
public final class OrderDataHolder {

    public OrderDataHolder() {
    }
}
