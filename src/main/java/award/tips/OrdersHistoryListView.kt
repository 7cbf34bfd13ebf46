/*
 * Builds the orders history list screen: a tab row for finished and canceled orders, a row of
 * three filter chips, and a pull-to-refresh RecyclerView. Views are inflated and bound at
 * construction. The owner then wires callbacks through setupOrdersAdapter, setupStateFilterTabs,
 * showFilterChips and the listener property. It pushes data with setOrdersListContent, which also
 * ends the refresh spinner started by a pull.
 */
package award.tips

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.crew.MessagesAdapter.MessageSpacingDecoration
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.CustomTabLayout
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import history.OrdersHistoryAdapter
import java.util.Collections

@SuppressLint("ViewConstructor")
class OrdersHistoryListView(context: Context) : OverScrollBaseView(context) {

    lateinit var filterTabs: CustomTabLayout
    lateinit var filterChips: CustomChips
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    var listener: OnRefreshListener? = null

    /**
     * Initialized once from the itemDecoration getter during construction and kept, since each
     * read of the getter builds a new decoration.
     */
    private val spacingDecoration: MessageSpacingDecoration = itemDecoration
    private val ordersAdapter = OrdersHistoryAdapter()


    interface OnRefreshListener {
        fun onRefresh()
    }

    companion object


    private val itemDecoration: MessageSpacingDecoration
        get() {
            // The same padding is passed as both constructor arguments.
            val padding = resources.getDimension(R.dimen.octa_1_margin).toInt()
            return MessageSpacingDecoration(padding, padding)
        }

    /**
     * Marks a chip selected when its index equals selected. For example, selected = 1 marks only
     * the owners chip, and a value outside 0..2 marks none.
     */
    private fun buildChipList(selected: Int): List<CustomChips.Chip> {
        return Collections.unmodifiableList<CustomChips.Chip>(object : ArrayList<CustomChips.Chip>() {
            init {
                val allText = resources.getString(R.string.family_filter_all)
                add(CustomChips.Chip(allText, 0, selected == 0))
                val ownersText = resources.getString(R.string.family_filter_owners)
                add(CustomChips.Chip(ownersText, 1, selected == 1))
                val membersText = resources.getString(R.string.family_filter_members)
                add(CustomChips.Chip(membersText, 2, selected == 2))
            }
        })
    }

    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view_old, this, true)
        bindViews()
        // Needs bindViews to have run first, since ordersRecyclerView is lateinit.
        configureOverScroll(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // When listener is null, a pull still shows the spinner, and it stays until
        // setOrdersListContent sets isRefreshing to false.
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    private fun bindViews() {
        this.filterTabs = this.findViewById(R.id.history_filter_tab)
        this.filterChips = this.findViewById(R.id.history_filter_chips)
        this.ordersRecyclerView = this.findViewById(R.id.history_recycler)
        this.swipeRefreshLayout = this.findViewById(R.id.swipe_to_refresh)
    }

    /**
     * Replaces the chip list with one where only index is selected, then calls onViewReady, the
     * same sequence showFilterChips uses.
     */
    fun updateFilterChips(index: Int) {
        filterChips.list = buildChipList(index)
        filterChips.onViewReady()
    }

    fun showFilterChips(visible: Boolean, onSelect: ((Int) -> Unit)?) {
        filterChips.visibility = if (visible) VISIBLE else GONE
        // Keeps the currently selected chip rather than resetting to index 0.
        filterChips.list = buildChipList(filterChips.selectedChip)
        // A null onSelect still installs a listener, and chip taps then do nothing.
        filterChips.setListener(ChipSelectListener({ index -> onSelect?.invoke(index) }))
        this.filterChips.onViewReady()
    }

    override fun onViewReady() {
    }


    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.setItems(orders)
        // Whole-list refresh: every row is rebound after setItems.
        ordersAdapter.notifyDataSetChanged()
    }

    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setOnItemClickListener { position -> itemClickHandler(position) }
        ordersRecyclerView.adapter = ordersAdapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(spacingDecoration)
    }

    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        this.filterTabs.setListener(CustomTabLayout.ClickListener { index -> tabSelectHandler(index) })
        // Titles are listed finished first, canceled second.
        this.filterTabs.setTabTitles(arrayOf<String?>(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        ))
        this.filterTabs.onViewReady()
    }

    class ChipSelectListener(private val onSelect: ((Int) -> Unit)?) : CustomChips.ChipListener {
        override fun onChipSelected(index: Int) {
            // The callback runs on the main thread 100 ms after the selection, whichever thread
            // reported it. A null onSelect makes the posted task do nothing.
            Handler(Looper.getMainLooper()).postDelayed({ onSelect?.invoke(index) }, 100)
        }
    }
}
