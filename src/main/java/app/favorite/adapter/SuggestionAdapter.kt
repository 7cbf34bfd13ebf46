/*
 * Shows address suggestions in the platform's two-line list row, with the address title on the
 * first line and its subtitle on the second. setItems swaps in a new list.
 * BaseRecyclerAdapter.setupItemView wires each bound row with its position.
 */
package app.favorite.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating

/** Addresses found for the text typed: title and subtitle; a tap reports the row's position. */
class SuggestionAdapter : BaseRecyclerAdapter<SuggestionAdapter.SuggestionHolder>() {

    /**
     * Never null: setItems stores an empty list in place of null, so getItemCount and
     * onBindViewHolder need no null check.
     */
    private var items: List<AddressBeforeCreating> = emptyList()

    fun setItems(items: List<AddressBeforeCreating>?) {
        // Only the list is swapped here; no notify call is made, so the rows change when the
        // adapter is next redrawn.
        this.items = items ?: emptyList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return SuggestionHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
        val address = items[position]
        holder.titleView.text = address.title
        holder.subtitleView.text = address.subtitle
        // The position passed is the adapter position at bind time.
        setupItemView(holder.itemView, position)
    }

    class SuggestionHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if the row has no such view; simple_list_item_2 provides both
         * text1 and text2.
         */
        val titleView: TextView = view.requireViewById<TextView>(android.R.id.text1)
        val subtitleView: TextView = view.requireViewById<TextView>(android.R.id.text2)
    }
}
