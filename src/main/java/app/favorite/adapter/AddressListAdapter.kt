/*
 * Keeps the list it was last given and reads it on every bind. setItems calls no notify method, so
 * the list on screen changes only when something else refreshes the adapter. Each row is built in
 * code by AddressHolder and filled in onBindViewHolder, which also hooks the delete icon to the
 * delete listener.
 */
package app.favorite.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating

/**
 * The client's favourite addresses: the name (or title) and the address under it, with a delete
 * button. A tap on the row reports its position to the item listener, a tap on delete to the
 * delete listener.
 */
class AddressListAdapter(private val context: Context) : BaseRecyclerAdapter<AddressListAdapter.AddressHolder>() {

    interface DeleteListener {
        fun onDelete(position: Int)
    }

    private var items: List<AddressBeforeCreating> = emptyList()
    private var deleteListener: DeleteListener? = null

    fun setItems(items: List<AddressBeforeCreating>?) {
        // A null list becomes empty, so the adapter reports zero rows.
        this.items = items ?: emptyList()
    }

    fun setDeleteListener(listener: DeleteListener?) {
        deleteListener = listener
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type is ignored because every row uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressHolder = AddressHolder(context)

    override fun onBindViewHolder(holder: AddressHolder, position: Int) {
        val address = items[position]
        // The name is used only when it is non-null and non-empty. For example, a name of "" with
        // the title "Home" shows "Home".
        holder.titleView.text = address.name?.takeIf { it.isNotEmpty() } ?: address.title
        // The favourite subtitle wins whenever it is non-null, even if it is empty, unlike the
        // name above.
        holder.subtitleView.text = address.subtitleForFavorite ?: address.subtitle
        setupItemView(holder.itemView, position)
        holder.deleteView.setOnClickListener {
            // The position is read at click time because the bound position can be stale after
            // rows move. NO_POSITION, as for a row being removed, sends nothing.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) {
                deleteListener?.onDelete(current)
            }
        }
    }

    class AddressHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        val titleView = TextView(context)
        val subtitleView = TextView(context)
        val deleteView = ImageView(context)

        init {
            // The root LinearLayout is created in the superclass call, so init casts itemView back
            // to reach it.
            val root = itemView as LinearLayout
            root.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            val padding = context.resources.getDimensionPixelSize(R.dimen.small_margin)
            root.setPadding(padding, padding, padding, padding)
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            subtitleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color))
            texts.addView(titleView)
            texts.addView(subtitleView)
            // A width of zero with weight 1 lets the texts fill the space left over, which keeps
            // the delete icon at the row's end.
            root.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            deleteView.setImageResource(R.drawable.ic_delete_addr)
            deleteView.visibility = View.VISIBLE
            root.addView(deleteView)
        }
    }
}
