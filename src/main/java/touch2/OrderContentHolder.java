/*
 * Holds public references to an order's status view, content view, and header, body and footer
 * views and containers, plus an expanded flag. It has no methods, so callers fill and read the
 * fields directly.
 */
package touch2;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

public abstract class OrderContentHolder {
    public OrderStatusView crewView;
    public OrderContentView contentView;
    public View headerView;
    public ViewGroup headerContainer;
    public ViewGroup bodyContainer;
    public View footerView;
    public ViewGroup footerContainer;
    public boolean expanded;
}
