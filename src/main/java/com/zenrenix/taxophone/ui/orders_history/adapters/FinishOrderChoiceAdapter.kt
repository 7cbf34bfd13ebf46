package com.zenrenix.taxophone.ui.orders_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.BitmapUtils

/**
 * The answers a client can pick when rating a finished trip, each an icon over its title; picked
 * answers are coloured. In neutral mode (a middle rating) the picked colour is the secondary
 * accent, as the answers are neither praise nor complaint. A tap reports the row's position.
 */
class FinishOrderChoiceAdapter @JvmOverloads constructor(
    @JvmField var context: Context? = null
) : BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceHolder>() {

    /**
     * One answer: its icon and its title, given as a string resource (a fixed answer) or as text
     * (an attribute's name), and whether it is picked.
     */
    class ChoiceItem {

        companion object {
            /** The title resource of an item whose title is text. */
            const val NO_RES = -1
        }

        val icon: Int
        val title: Int
        val titleText: String?
        var isSelected: Boolean = false

        constructor(icon: Int, titleRes: Int) {
            this.icon = icon
            this.title = titleRes
            this.titleText = null
        }

        constructor(icon: Int, titleText: String?) {
            this.icon = icon
            this.title = NO_RES
            this.titleText = titleText
        }
    }

    private var items: List<ChoiceItem>? = null
    private var neutralMode = false

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectFinishOrderChoiceAdapter(this)
    }

    fun setItems(items: List<ChoiceItem>?) {
        this.items = items
    }

    fun getItems(): List<ChoiceItem>? = items

    fun setNeutralMode(neutral: Boolean) {
        neutralMode = neutral
    }

    fun setNeutral(neutral: Boolean) = setNeutralMode(neutral)

    fun setOnChoiceClickListener(listener: BaseRecyclerAdapter.ItemClickListener) = setOnItemClickListener(listener)

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceHolder {
        if (context == null) {
            context = parent.context
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false)
        return ChoiceHolder(view)
    }

    override fun onBindViewHolder(holder: ChoiceHolder, position: Int) {
        val item = items?.getOrNull(position) ?: return
        val context = holder.itemView.context
        val color = when {
            !item.isSelected -> R.color.finish_order_choice_icon_color
            neutralMode -> R.color.secondary_accent_color
            else -> R.color.accent
        }
        if (item.title != ChoiceItem.NO_RES) {
            holder.titleView.setText(item.title)
        } else {
            holder.titleView.text = item.titleText
        }
        holder.titleView.setTextColor(ContextCompat.getColor(context, color))
        holder.iconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, item.icon, color))
        setupItemView(holder.rootView, position)
        setItemAnimation(holder.rootView, position)
    }

    class ChoiceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view.requireViewById<View>(R.id.root)
        val iconView: ImageView = view.requireViewById<ImageView>(R.id.icon)
        val titleView: TextView = view.requireViewById<TextView>(R.id.choice)
    }
}
