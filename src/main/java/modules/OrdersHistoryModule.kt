/*
 * Builds the orders-history presenter and the order-details view. Each call makes a new object
 * around the same Context.
 */
package modules

import android.content.Context
import com.zenrenix.taxophone.ui.orders_history.OrderDetailsView
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryView

class OrdersHistoryModule(private val context: Context) {

    fun createOrdersHistoryRouter() : OrdersHistoryView {
        return OrdersHistoryPresenter(context)
    }

    /**
     * The return type is OrderDetailsView, built as the app.orders_history view.
     */
    fun createOrderDetailsView() : OrderDetailsView {
        // Fully qualified, because the simple name OrdersHistoryView here means the imported ui
        // type.
        return app.orders_history.OrdersHistoryView(context)
    }
}
