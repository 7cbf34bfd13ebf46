/*
 * Binds a list of special-transport history bundles to Android's built-in two-line row. The first
 * line joins the bundle type name and the formatted start time, and the second shows the address
 * subtitle. Each bound row is then passed to the base class's setupItemView and setItemAnimation.
 */
package bundleadapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The special-transport bundles of the history list: the work type and start time of each, with
 * its first address under it. A tap reports the row's position.
 */
class BundlesAdapter : BaseRecyclerAdapter<BundlesAdapter.BundleHolder>() {

    /**
     * Day.month.year and 24-hour hours:minutes, in the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    private var items: List<BundlesHistoryItem> = emptyList()

    fun setItems(items: List<BundlesHistoryItem>?) {
        // Null becomes an empty list, so getItemCount and binding never meet null. The given list
        // is stored by reference, not copied.
        this.items = items ?: emptyList()
        resetItemAnimation()
    }

    fun getItems(): List<BundlesHistoryItem> = items

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return BundleHolder(view)
    }

    override fun onBindViewHolder(holder: BundleHolder, position: Int) {
        val item = items[position]
        // The start time is formatted only when present. listOfNotNull then drops a missing type
        // or time, so a row with only a type name shows no stray comma.
        val start = item.startTime?.let { dateFormat.format(it.time) }
        holder.titleView.text = listOfNotNull(item.orderBundleType?.name, start).joinToString(", ")
        // Always sets text, even an empty one, so a recycled row never keeps a previous bundle's
        // address.
        holder.subtitleView.text = item.address?.addressSubtitle ?: ""
        setupItemView(holder.itemView, position)
        setItemAnimation(holder.itemView, position)
    }

    class BundleHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when the id is absent; simple_list_item_2 provides both text1 and
         * text2.
         */
        val titleView: TextView = view.requireViewById<TextView>(android.R.id.text1)
        val subtitleView: TextView = view.requireViewById<TextView>(android.R.id.text2)
    }
}
