/*
 * Shows a row of selectable choice items, each an icon with a title, tinted with the accent color
 * when selected. Assigning `items` recalculates the horizontal gap between items for lists of four
 * or eight, and each bind gives that gap to every item but the last. `setRightMarginEnabled` only
 * switches whether binds use the gap. The injected `context` must be set before `items` is
 * assigned, so injection runs in `init`.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ScreenUtils
import javax.inject.Inject
import adapter.BaseRecyclerAdapter

class BundlesSimpleHistoryFinishOrderChoiceAdapter : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {
    /**
     * The initializer writes the backing field without calling the setter, so the margin is first
     * calculated when a list is assigned. Replacing the list does not call any notify method here.
     */
    var items: List<ChoiceItem>? = null
        set(value) {
            field = value
            calculateItemRightMargin()
        }

    /**
     * Stays 0 until a four or eight item list is assigned; other sizes keep the value from the
     * previous list.
     */
    private var itemRightMargin: Int = 0
    private var useRightMargin: Boolean = false

    /**
     * Filled by `injectDependencies` during construction and read with `!!` in the margin
     * calculation and in each bind.
     */
    @Inject
    @JvmField
    var context: Context? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_choice, parent, false)
        return ChoiceViewHolder(itemView = itemView)
    }

    /**
     * The cast holds because `onCreateViewHolder` only creates `ChoiceViewHolder` instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindChoice(holder = holder as ChoiceViewHolder, position = position)
    }

    /**
     * Nothing is bound while `items` is null.
     */
    fun bindChoice(holder: ChoiceViewHolder, position: Int) {
        items?.let {
            holder.bind(item = it[position], position = position)
        }
    }

    /**
     * Only read in `bind`, so rows already on screen keep their margin until they are bound again.
     */
    fun setRightMarginEnabled(enabled: Boolean) {
        useRightMargin = enabled
    }

    /**
     * Inner, so binds read the adapter's current `items`, `context`, `itemRightMargin` and
     * `useRightMargin`.
     */
    inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootLayout: LinearLayout = itemView.findViewById(R.id.root)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private val titleView: TextView = itemView.findViewById(R.id.choice)

        /**
         * Returns a color resource id, not a color, so callers resolve it through the context; it
         * tints both the title and the icon.
         */
        private fun getItemColor(item: ChoiceItem): Int =
                if (item.selected) R.color.accent else R.color.finish_order_choice_icon_color

        private fun resetRightMargin(view: View?) {
            if (view != null) {
                val layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams)
                // Assigning the params back through the setter makes the view lay itself out again
                // with the new margin.
                layoutParams.rightMargin = 0
                view.layoutParams = layoutParams
            }
        }

        private fun applyRightMargin(view: View?) {
            // A gap of 0 leaves the view's current margin untouched.
            if (view != null && itemRightMargin > 0) {
                val layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams)
                layoutParams.rightMargin = itemRightMargin
                view.layoutParams = layoutParams
            }
        }

        fun bind(item: ChoiceItem, position: Int) {
            // `NO_RES` marks items built from a plain string, whose text is in `titleStr`.
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title)
            }
            else item.titleStr?.let {
                // Titles may carry an escaped line break that is shown as a real one
                if (it.contains("\\n")) {
                    System.getProperty("line.separator")?.let { lineSeparator ->
                        titleView.text = it.replace("\\n", lineSeparator)
                    }
                } else {
                    titleView.text = it
                }
            }
            titleView.setTextColor(ContextCompat.getColor(context!!, getItemColor(item)))
            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, item.icon, getItemColor(item)))
            setItemAnimation(rootLayout, position)
            val newItemsOrder = items
            if (newItemsOrder != null) {
                // The last item always gets no right margin, so no gap is left after it.
                if (position < newItemsOrder.size - 1) {
                    if (useRightMargin) {
                        applyRightMargin(view = rootLayout)
                    }
                    else {
                        resetRightMargin(view = rootLayout)
                    }
                }
                else {
                    resetRightMargin(view = rootLayout)
                }
            }
        }
    }

    private fun calculateItemRightMargin() {
        // Derives the gap from dimension resources converted to whole pixels.
        val space = context!!.resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = ScreenUtils.getScreenWidth()

        // Subtracts a small margin on each side of the screen.
        val availableScreenWidth = (screenWidth - 2 * space).toInt()
        val itemWidth = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()
        val minItemRightMargin = context!!.resources.getDimension(R.dimen.normal_margin).toInt()

        if (items?.size == 4) {
            // Spreads the leftover width over the three gaps between four items, using integer
            // division; for example 1048 px available and 200 px items give (1048 − 800) / 3 = 82
            // px.
            val maxItemRightMargin = (availableScreenWidth - itemWidth * 4) / 3
            itemRightMargin = maxItemRightMargin
        } else if (items?.size == 8) {
            // With eight items a fixed normal margin is used instead of filling the width.
            itemRightMargin = minItemRightMargin
        }
    }

    @Keep
    class ChoiceItem {

        companion object {
            const val NO_RES = -1
        }

        val icon: Int
        val title: Int
        val titleStr: String?
        var selected: Boolean = false

        /**
         * Title given as a string resource; `titleStr` stays null.
         */
        constructor(@DrawableRes icon: Int, @StringRes titleRes: Int) {
            this.icon = icon
            this.title = titleRes
            this.titleStr = null
        }

        /**
         * Title given as text; `title` is set to `NO_RES` so binds use `titleStr`.
         */
        constructor(@DrawableRes icon: Int, titleText: String?) {
            this.icon = icon
            this.title = NO_RES
            this.titleStr = titleText
        }
    }

    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesSimpleHistoryFinishOrderChoiceAdapter(this)
    }
}
