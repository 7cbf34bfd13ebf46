/*
 * Constructs current-orders objects from the stored Context, creating a new instance on each call.
 */
package app.di2

import android.content.Context
import app.currentorders.binding.OrdersServiceImpl
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersView_Presenter

class CurrentOrdersModule(private val context: Context) {

    /**
     * A CurrentOrdersPresenter is built here and exposed as CurrentOrdersView_Presenter.
     */
    fun createCurrentOrdersRouter() : CurrentOrdersView_Presenter {
        return CurrentOrdersPresenter(context)
    }

    /**
     * Callers receive the OrdersServiceImpl through the fully qualified
     * app.currentorders.binding.CurrentOrdersView type.
     */
    fun createOrdersService() : app.currentorders.binding.CurrentOrdersView {
        return OrdersServiceImpl(context)
    }
}
