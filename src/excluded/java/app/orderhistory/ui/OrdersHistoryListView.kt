/*
 * Inflates the history list layout and wires a filter tab strip, a date control, a pull-to-refresh
 * container and a recycler backed by an OrdersHistoryAdapter. A caller sets listener, then calls
 * setupOrdersAdapter and setupStateFilterTabs to pass in its click and tab handlers. A pull
 * gesture reaches listener.onRefresh, and the spinner keeps turning until setOrdersListContent
 * delivers rows, which switches it off and redraws the list. showDateFilter shows the date control
 * only when it is given a listener.
 */
package app.orderhistory.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.crew.MessagesAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView
import com.zenrenix.taxophone.view.view.CustomTabLayout
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import history.OrdersHistoryAdapter

/**
 * The only constructor takes a Context, so this view is built in code rather than inflated from
 * XML; the annotation silences the lint check about the missing standard constructors.
 */
@SuppressLint("ViewConstructor")
class OrdersHistoryListView(context: Context) : OverScrollBaseView(context) {

    /**
     * Called from onRefreshRequested on a pull gesture; setOrdersListContent is the only place
     * here that turns the spinner off again.
     */
    interface RefreshListener {
        fun onRefresh()
    }

    /**
     * All four are assigned in bindViews during init, so they are ready before any public method
     * can run.
     */
    private lateinit var filterTabs: CustomTabLayout
    private lateinit var ordersRecyclerView: RecyclerView
    private lateinit var dateControlsView: DateControlsView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Property initializers run before the init block, so the adapter and the decoration exist by
     * the time initViews and later setup calls use them.
     */
    private val adapter = OrdersHistoryAdapter()
    private val itemDecoration = getItemDecoration()

    /**
     * Left null, a pull gesture calls nothing.
     */
    var listener: RefreshListener? = null

    init {
        initViews()
    }

    /**
     * Both spacing arguments use the same dimension, and toInt truncates it, so 8.75 px becomes 8.
     */
    private fun getItemDecoration(): MessagesAdapter.MessageSpacingDecoration {
        val indent = resources.getDimension(R.dimen.octa_1_margin).toInt()

        return MessagesAdapter.MessageSpacingDecoration(indent, indent)
    }

    /**
     * Inflating with attachToRoot true makes the children findable by bindViews, and the two calls
     * after it depend on the fields bindViews sets.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()

        configureOverScroll(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this.context, R.color.accent))
        swipeRefreshLayout.setOnRefreshListener { onRefreshRequested() }
    }

    override fun refresh() {}

    private fun onRefreshRequested() {
        listener?.onRefresh()
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab) as CustomTabLayout
        ordersRecyclerView = findViewById(R.id.history_recycler) as RecyclerView

        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh) as SwipeRefreshLayout
        // Starts enabled, so the pull gesture calls onRefresh.
        swipeRefreshLayout.isEnabled = true


        dateControlsView = findViewById(R.id.filter_date) as DateControlsView
        // The type is set once here, before any showDateFilter call configures text and listener.
        dateControlsView.type = DateControlsView.DateControlsType.HISTORY
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // Turning off the spinner first ends the refresh that onRefreshRequested started, even
        // when the new list is empty.
        swipeRefreshLayout.isRefreshing = false

        adapter.setItems(orders)
        adapter.notifyDataSetChanged()
    }

    /**
     * Call once: each call adds the same decoration again, and RecyclerView applies every added
     * copy, which would double the spacing.
     */
    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        adapter.setItemClickListener{ position -> itemClickHandler(position)}
        ordersRecyclerView.adapter = adapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * The two titles are set after the listener, and refresh is called only once both are in
     * place.
     */
    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        filterTabs.setListener{ index -> tabSelectHandler(index)}

        val titles = arrayOf(
                context.getString(R.string.layout_custom_rounded_tab_finished),
                context.getString(R.string.layout_custom_rounded_tab_canceled)
        )

        filterTabs.setTabTitles(titles)
        filterTabs.refresh()
    }

    fun showDateFilter(text: String, dateListener: DateControlsView.DateControlsListener?) {
        dateControlsView.setListener(dateListener)
        dateControlsView.setDateTextString(text)
        // A null listener hides the control with GONE, so it takes no space, although the text is
        // still stored.
        dateControlsView.visibility = if (dateListener != null) View.VISIBLE else View.GONE
        dateControlsView.refresh()
    }

    fun scrollToTop() {
        ordersRecyclerView.smoothScrollToPosition(0)
    }

    /**
     * Listeners are added, never replaced, so repeated calls stack them.
     */
    fun setListScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        ordersRecyclerView.addOnScrollListener(scrollListener)
    }
}
