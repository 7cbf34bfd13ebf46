package history

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import locale.LocaleProvider
import time.TimeProvider

/**
 * The client's past orders, each as the order's address view shows it in a list: the date, the
 * route and the cost. A tap reports the row's position.
 */
class OrdersHistoryAdapter : BaseRecyclerAdapter<OrdersHistoryAdapter.OrderHolder>() {

    @JvmField var localeProvider: LocaleProvider? = null
    @JvmField var jaldaToOrderManager: JaldaToOrderManager? = null
    @JvmField var timeProvider: TimeProvider? = null

    private var items: List<OrdersHistoryItem> = emptyList()

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectOrdersHistoryAdapter(this)
    }

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items ?: emptyList()
        resetItemAnimation()
    }

    fun getItems(): List<OrdersHistoryItem> = items

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHolder {
        val view = OrdersHistoryAddressView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
        return OrderHolder(view)
    }

    override fun onBindViewHolder(holder: OrderHolder, position: Int) {
        holder.addressView.setOrdersHistoryItem(items[position])
        holder.addressView.updateView()
        setupItemView(holder.itemView, position)
        setItemAnimation(holder.itemView, position)
    }

    /** The row draws its order once it is on screen (the view fills itself only while attached). */
    override fun onViewAttachedToWindow(holder: OrderHolder) {
        holder.addressView.updateView()
    }

    class OrderHolder(val addressView: OrdersHistoryAddressView) : RecyclerView.ViewHolder(addressView)
}
