/*
 * Lists crew types in a vertical RecyclerView under a title, records the chosen type on the order
 * and tells an optional listener whether the list is at its top or bottom. setCrewTypes stores the
 * types, but they reach the adapter only when refresh runs, which pushes the list and the
 * selection and rebinds every row. A click stores the type's id, writes it to the order and
 * refreshes.
 */
package app.bundle.views

import adapters.CrewTypeAdapter
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import app.injection.OrderBaseView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import io.reactivex.rxjava3.disposables.CompositeDisposable

class CrewTypeSelectView : OrderBaseView {
    /**
     * Property initializers run before the constructor body, so initView can already configure
     * this adapter.
     */
    private val adapter: CrewTypeAdapter = CrewTypeAdapter(context)
    private var crewTypes = ArrayList<CrewType>()

    private var titleView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var disposables: CompositeDisposable? = null
    private var scrollListener: ScrollListener? = null
    /**
     * Stays -1 until a selection is made; after a click it holds a crew type id.
     */
    private var selected: Int = -1

    interface ScrollListener {
        fun onScrollStateChanged(isEndTheList: Boolean, isTopList: Boolean)
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun addScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollState()
            }
        })
    }

    private fun initView() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_crew_type_select_view, this, false)
                .apply {
                    addView(this)
                    bindViews()
                    setupAdapter()
                }
    }

    private fun bindViews() {
        titleView = findViewById(R.id.view_title)
        recyclerView = findViewById(R.id.bundle_recycler)
    }

    /**
     * A false canScrollVertically(1) means the bottom is reached, and a false (-1) means the top
     * is reached. A missing RecyclerView reports both as reached, and nothing is reported while
     * detached.
     */
    private fun updateScrollState() {
        if (isAttachedToWindow) {
            val isBottom =
                !(recyclerView?.canScrollVertically(1) ?: false)
            val isTop =
                !(recyclerView?.canScrollVertically(-1)
                    ?: false)

            if (isAttachedToWindow) {
                // A list that cannot scroll either way counts as scrolled to its end
                scrollListener?.onScrollStateChanged(isBottom, isTop)
            }
        }
    }

    private fun setupAdapter() {
        titleView?.text = context.getText(R.string.sp_transport_detail_crew_type_hint)
        disposables = CompositeDisposable()
        adapter.setDisposables(disposables)
        adapter.setOnItemClick { onCrewTypeClicked(it) }
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.run {
            adapter = this@CrewTypeSelectView.adapter
        }
        configureOverScroll(recyclerView)
    }

    /**
     * Ignores positions outside the list, such as 3 when there are three types. For position 1,
     * the second type's id becomes the selection and the order's crew type.
     */
    private fun onCrewTypeClicked(position: Int) {
        if (!crewTypes.isEmpty() && (position >= 0 && position < crewTypes.size)) {
            selected = crewTypes[position].crewTypeId.toInt()
            order?.setCrewTypeId(selected)
            refresh()
        }
    }

    override fun releaseDisposables() {
        disposables?.dispose()
        disposables = null
    }

    fun getCrewTypes(): ArrayList<CrewType> {
        return crewTypes
    }

    fun setCrewTypes(items: ArrayList<CrewType>) {
        crewTypes = items
    }

    fun setSelected(position: Int) {
        selected = position
    }

    fun getSelected(): Int {
        return selected
    }

    /**
     * Reports the current state at once, then again on every scroll.
     */
    fun setScrollListener(listener: ScrollListener?) {
        this.scrollListener = listener
        updateScrollState()
        addScrollListener()
    }

    override fun refresh() {
        adapter.updateCrewTypes(crewTypes)
        adapter.setSelectedPosition(selected)
        adapter.notifyDataSetChanged()
    }
}
