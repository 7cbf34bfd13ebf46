/*
 * Shows each CountryItem in the platform's two-line list row, with the name above the prefix, and
 * reads the list only when RecyclerView asks for the count or binds a row.
 */
package app.auth.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.ui.auth.models.CountryItem

/**
 * The countries offered for the phone number: each row shows the country and its phone prefix,
 * and a tap reports the row's position.
 */
class CountryAdapter : BaseRecyclerAdapter<CountryAdapter.CountryHolder>() {

    private var items: List<CountryItem>? = null

    fun setItems(items: List<CountryItem>?) {
        this.items = items
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return CountryHolder(view)
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        // getOrNull leaves the row unbound when no list is set or the position is past the list's
        // end.
        val item = items?.getOrNull(position) ?: return
        holder.nameView.text = item.name
        // A null prefix clears the second line, so a recycled row does not keep its old text.
        holder.prefixView.text = item.phonePrefix ?: ""
        setupItemView(holder.itemView, position)
    }

    class CountryHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if the id is missing; simple_list_item_2 provides both text1 and
         * text2.
         */
        val nameView: TextView = view.requireViewById<TextView>(android.R.id.text1)
        val prefixView: TextView = view.requireViewById<TextView>(android.R.id.text2)
    }
}
