/*
 * Shows one tab of achievements in a RecyclerView whose rows come from toItems: a header row per
 * named category, then that category's achievements with progress, lock state and a completion
 * date parsed from the server text. setAchievements may arrive before onCreateView has built the
 * adapter. In that case the rows wait in pending and are shown once the view exists. In the
 * achieved tab, scrolling down to the bottom calls the onLoadMore callback given to newInstance,
 * so the caller can append the next page.
 */
package achievements

import achievements.models.AchievementItem
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement
import com.zenrenix.taxophone.ui.achievement.adapters.AchievementListAdapter
import com.zenrenix.taxophone.view.view.MessagesDecoration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One tab of the achievements screen: the achievements grouped under their category headers.
 * The achieved tab is paged; reaching its end asks for the next page through onLoadMore.
 */
class AchievementListFragment : Fragment() {

    /**
     * Filled only by newInstance; a fragment made with the plain constructor keeps null here and
     * false in achieved.
     */
    private var onLoadMore: (() -> Unit)? = null
    private var achieved = false
    private var adapter: AchievementListAdapter? = null
    /**
     * Rows waiting for the adapter; show clears this once they are displayed.
     */
    private var pending: List<AchievementItem>? = null

    companion object {
        fun newInstance(onLoadMore: () -> Unit, achieved: Boolean): AchievementListFragment {
            val fragment = AchievementListFragment()
            fragment.onLoadMore = onLoadMore
            fragment.achieved = achieved
            return fragment
        }

        /**
         * The pattern has no zone part, so dates are read in the device's default zone; Locale.US
         * keeps parsing independent of the user's locale.
         */
        private val serverDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        private fun parseDate(date: String?): Calendar? {
            // Null, empty or unparseable text yields null, so that one achievement just lacks a
            // date instead of failing the whole list.
            if (date.isNullOrEmpty()) return null
            return try {
                val parsed = serverDateFormat.parse(date) ?: return null
                Calendar.getInstance().apply { time = parsed }
            } catch (e: ParseException) {
                null
            }
        }

        /** Rows for the list: a header for each category, then its achievements. */
        fun toItems(achievements: List<Achievement>): MutableList<AchievementItem> {
            val items = mutableListOf<AchievementItem>()
            // groupBy keeps groups in the order each category first appears, and achievements with
            // no category share one group listed without a header. For input A(X), B(none), C(X)
            // the rows are header X, A, C, then B.
            achievements.groupBy { it.category ?: "" }.forEach { (category, inCategory) ->
                if (category.isNotEmpty()) {
                    items.add(AchievementItem(AchievementListAdapter.ViewType.HEADER, title = category))
                }
                inCategory.forEach {
                    items.add(
                        AchievementItem(
                            AchievementListAdapter.ViewType.CONTENT,
                            title = it.title,
                            awardTitle = it.reward,
                            openedAfter = it.description,
                            stepsDone = it.progress,
                            stepsTotal = it.target,
                            isCompleted = it.isAchieved,
                            isLocked = !it.isAvailable,
                            closedAt = parseDate(it.date)
                        )
                    )
                }
            }
            return items
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recycler = RecyclerView(inflater.context)
        recycler.layoutManager = LinearLayoutManager(inflater.context)
        val listAdapter = AchievementListAdapter(inflater.context)
        adapter = listAdapter
        recycler.adapter = listAdapter
        recycler.addItemDecoration(MessagesDecoration(listAdapter))
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 restricts this to downward scrolls, and canScrollVertically(1) being
                // false means the end is reached; each further scroll event there calls onLoadMore
                // again.
                if (achieved && dy > 0 && !recyclerView.canScrollVertically(1)) {
                    onLoadMore?.invoke()
                }
            }
        })
        // Rows handed over before the view existed are shown now.
        pending?.let { show(it) }
        return recycler
    }

    /** Shows the achievements; before the list exists they wait for it. */
    fun setAchievements(achievements: List<Achievement>) {
        val items = toItems(achievements)
        // Before onCreateView the adapter is null, and only the latest list is kept.
        if (adapter == null) pending = items else show(items)
    }

    private fun show(items: List<AchievementItem>) {
        // toMutableList gives the adapter its own copy; the whole list is redrawn since any row
        // may have changed.
        adapter?.items = items.toMutableList()
        adapter?.notifyDataSetChanged()
        pending = null
    }
}
