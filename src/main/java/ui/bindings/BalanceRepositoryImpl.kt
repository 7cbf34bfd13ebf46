/*
 * Builds the balance screen once as a vertical stack and then fills it through the FamilyChipsView
 * callbacks. From the top, the stack holds the chips, the two progress bars, the accounts list,
 * the chip-items list and a pager that takes the remaining height. Both progress bars and the
 * pager start hidden and appear only through their setters. The pager also appears when setupPager
 * receives at least one page. Each list call replaces the whole content and refreshes the full
 * data set.
 */
package ui.bindings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.backpress.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The balance screen's content built in code: chips on top, then the list of accounts (one
 * AccountItemView each), the chip items list and the pager, with a progress bar for a running request and one for the first load.
 * The pager's pages are fragments, so the context must be a FragmentActivity.
 */
class BalanceRepositoryImpl(context: Context) : LinearLayout(context), FamilyChipsView {

    private val chips = CustomChips(context, null)
    private val progress = ProgressBar(context)
    private val commonLoadProgress = ProgressBar(context)
    private val itemsList = RecyclerView(context)
    private val chipItemsList = RecyclerView(context)
    private val pager = ViewPager(context)
    private val itemsAdapter = BalanceDetailAdapter()
    private val chipItemsAdapter = RowsAdapter()

    init {
        orientation = VERTICAL
        // A fragment pager adapter attaches its pages to the pager by view id, so the pager needs
        // an id before setupPager runs.
        pager.id = View.generateViewId()
        itemsList.layoutManager = LinearLayoutManager(context)
        itemsList.adapter = itemsAdapter
        chipItemsList.layoutManager = LinearLayoutManager(context)
        chipItemsList.adapter = chipItemsAdapter
        progress.visibility = GONE
        commonLoadProgress.visibility = GONE
        pager.visibility = GONE
        addView(chips, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(commonLoadProgress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(itemsList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(chipItemsList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 gives the pager whatever space the wrap-content views above it
        // leave.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    @Suppress("UNCHECKED_CAST")
    override fun showItems(members: List<*>?, animateNow: Boolean) {
        // The cast is not checked at run time; an element of another type fails only when the
        // adapter reads it.
        itemsAdapter.setItems(members as List<AccountModel>?)
        itemsAdapter.notifyDataSetChanged()
        if (animateNow) {
            // Runs the list's layout animation on its next layout, and only when animateNow is
            // set.
            itemsList.scheduleLayoutAnimation()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setChips(chipsList: List<*>?, chipListener: CustomChips.ChipListener?) {
        // A null listener keeps the one already set; refresh runs after the list is assigned so
        // the chips are redrawn from it.
        chips.list = chipsList as List<CustomChips.Chip>?
        if (chipListener != null) {
            chips.setListener(chipListener)
        }
        chips.refresh()
    }

    override fun setChipsVisible(visible: Boolean) {
        chips.visibility = if (visible) VISIBLE else GONE
    }

    override fun showMessage(message: String?) {
        // A null or empty message shows no snackbar.
        if (!message.isNullOrEmpty()) {
            Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun setProgressVisible(visible: Boolean) {
        progress.visibility = if (visible) VISIBLE else GONE
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun setupPager(
        fragmentList: java.util.ArrayList<*>?,
        defaultPagePosition: Int,
        pageChangeListener: ViewPager.OnPageChangeListener?
    ) {
        // A null list counts as empty, which hides the pager below.
        val pages = (fragmentList ?: ArrayList<Fragment>()) as List<Fragment>
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        // A new adapter is built on every call; with this behaviour only the page on screen is
        // resumed and the others stay started.
        pager.adapter = object : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = pages.size

            override fun getItem(position: Int): Fragment = pages[position]
        }
        pager.visibility = if (pages.isEmpty()) GONE else VISIBLE
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener)
        }
        // An out-of-range position is ignored, e.g. 3 with two pages keeps the pager's current
        // item.
        if (defaultPagePosition in pages.indices) {
            pager.currentItem = defaultPagePosition
        }
    }

    override fun showChipItems(verifiedMembers: List<*>?, viewPool: RecyclerView.RecycledViewPool?) {
        // Without a given pool the list keeps its own.
        if (viewPool != null) {
            chipItemsList.setRecycledViewPool(viewPool)
        }
        chipItemsAdapter.setRows(verifiedMembers)
    }

    override fun setTopBar(topBarView: TopBarView, onBackListener: Callback?) {
        topBarView.setButtonsVisibility(true, false)
        // With no back callback, a click on the bar does nothing.
        topBarView.setClickListener { onBackListener?.call() }
    }

    override fun setCommonLoadProgress(visible: Boolean) {
        commonLoadProgress.visibility = if (visible) VISIBLE else GONE
    }

    override fun getSelectedChip(): Int = chips.selectedChip

    /** One text row per item. */
    private class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rows = ArrayList<Any?>()

        fun setRows(items: List<*>?) {
            rows.clear()
            if (items != null) {
                rows.addAll(items)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context)
            // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
            val padding = (16 * parent.resources.displayMetrics.density).toInt()
            row.setPadding(padding, padding, padding, padding)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return object : RecyclerView.ViewHolder(row) {}
        }

        /**
         * A null row shows empty text; any other row shows its toString.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]?.toString() ?: ""
        }

        override fun getItemCount(): Int = rows.size
    }
}
