/*
 * Shows a pull-to-refresh list of bundles backed by a BundlesAdapter that is set up once at
 * construction. A refresh gesture is forwarded to listener, and item taps reach the caller through
 * setItemSelectionListener after a short delay.
 */
package pelrifen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bundleadapters.BundlesAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.BaseCustomView

class BundlesHistoryListView(context: Context) : BaseCustomView(context) {
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var bundlesRecyclerView: RecyclerView

    /**
     * Created along with the view and exposed publicly, so callers supply the data directly;
     * onBindData does nothing with it.
     */
    val adapter = BundlesAdapter()
    var listener: Listener? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list_view, this, true)

        bindViews()
        configureOverScroll(bundlesRecyclerView)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // If no listener is set, the refresh gesture is ignored.
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    private fun setupRecyclerView() {
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
    }

    private fun bindViews() {
        bundlesRecyclerView = findViewById(R.id.recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    override fun onBindData() {
    }

    /**
     * Wraps the callback so that each tap is invoked on the main looper 250 ms later. Passing null
     * removes the adapter's click listener.
     */
    fun setItemSelectionListener(listener: ((Int) -> Unit)?) {
        if (listener != null)
        {
            val onSelect: (Int) -> Unit = { position ->
                Handler(Looper.getMainLooper()).postDelayed({ listener.invoke(position) }, 250)
            }

            adapter.setOnItemClickListener(onSelect)
        }
        else
            adapter.setOnItemClickListener(null);
    }

    interface Listener {
        fun onRefresh()
    }
}
