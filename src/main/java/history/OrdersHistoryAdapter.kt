package history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import locale.LocaleProvider
import time.TimeProvider

/**
 * The client's past orders: when each was made and its state, with the route from the departure
 * to the arrival address under it. A tap reports the row's position.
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
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return OrderHolder(view)
    }

    override fun onBindViewHolder(holder: OrderHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = listOfNotNull(item.createTime, item.state)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        holder.routeView.text = listOfNotNull(
            item.departureAddress?.addressSubtitle,
            item.arrivalAddress?.addressSubtitle
        ).filter { it.isNotEmpty() }.joinToString(" → ")
        setupItemView(holder.itemView, position)
        setItemAnimation(holder.itemView, position)
    }

    class OrderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.requireViewById<TextView>(android.R.id.text1)
        val routeView: TextView = view.requireViewById<TextView>(android.R.id.text2)
    }
}
