/*
 * Shows a two-tab pager of crews, available and busy, with a title, a work-time line and a counter
 * badge on each tab. Construction inflates the layout, injects the providers, builds the tab
 * adapter and wires the pager to the tabs. setCrews later stores a crews map keyed by tab index
 * and hands it to the adapter. Each page change or new map restyles the tabs through
 * setPageChange, while refresh only rewrites the work-time text. The disposables container is
 * shared with the adapter, cleared on detach and disposed by releaseDisposables.
 */
package app.bundle.views

import adapters.CrewTabsAdapter
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.injection.OrderBaseView
import app.melmeza.JaldaToOrderManager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.view.view.SmoothScrollableViewPager
import com.zenrenix.taxophone.view.fragments.CrewListFragment
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView
import javax.inject.Inject
import time.TimeProvider
import androidx.transition.Fade
import androidx.transition.TransitionManager
import io.reactivex.rxjava3.disposables.CompositeDisposable

class BundleCrewsView : OrderBaseView {
    constructor(context: Context) : super(context) {
        init()
    }

    private var tabLayout: TabLayout? = null
    private var pager: SmoothScrollableViewPager? = null
    private var adapter: CrewTabsAdapter? = null
    /**
     * These four are set by setupTab from each tab's custom view and restyled by setPageChange;
     * they stay null until the tabs exist.
     */
    private var availableCounter: TextView? = null
    private var busyCounter: TextView? = null
    private var availableTitle: TextView? = null
    private var busyTitle: TextView? = null
    private var titleView: TextView? = null
    private var workTimeView: TextView? = null

    @Inject
    lateinit var spProvider: JaldaToOrderManager

    @Inject
    lateinit var timeProvider: TimeProvider

    /**
     * Created in init and handed to the adapter by setCrews; cleared on detach, then disposed and
     * nulled by releaseDisposables, after which setCrews passes null instead.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * Crew lists keyed by tab index, 0 for available and 1 for busy; null until setCrews runs.
     */
    private var crewsByTab: HashMap<Int, List<CrewInfo>>? = null

    interface Listener

    // Only the two crew tabs update the tab highlighting
    private val pageChangeListener: ViewPager.OnPageChangeListener
        get() = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageSelected(position: Int) {
                if (position <= 1) {
                    setPageChange(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        }

    /**
     * Returns an empty string when no departure date is set. The zone label is the time zone's
     * offset divided by 60 with a forced sign, so 180 gives UTC+3 and -120 gives UTC-2; without a
     * time zone it falls back to the priority value's text.
     */
    private val dateTimeString: String
        get() {
            val departureDate = spProvider.departureDate ?: return ""
            val tzId = spProvider.priority
            val timeZone = spProvider.timezone
            val stringDate = DateUtils.getFormattedAvailabilityStr(
                timeProvider.toZonedCalendar(departureDate, timeZone).time,
                timeZone?.let { "UTC%+d".format(it.offset / 60) } ?: tzId.toString(),
                true
            )
            return stringDate
        }

    /**
     * Each getter returns an empty list when the map is null or lacks that tab's key.
     */
    private val availableCrews: List<CrewInfo>
        get() = crewsByTab?.get(0) ?: emptyList()

    private val busyCrews: List<CrewInfo>
        get() = crewsByTab?.get(1) ?: emptyList()

    private val adapterTabNames: List<String>
        get() = listOf(
            context.getText(R.string.sp_transpoort_select_available_tab).toString(),
            context.getText(R.string.sp_transpoort_select_busy_tab).toString()
        )

    /**
     * Builds a new adapter on every read, so initContent reads it once. Page 0 holds the NEAREST
     * fragment and page 1 the FEATURED one, in the same order as the tab names. The cast throws
     * unless the view's context is an AppCompatActivity.
     */
    private val createAdapter: CrewTabsAdapter
        get() = CrewTabsAdapter(
            adapterTabNames,
            hashMapOf(
                0 to CrewListFragment.newInstance(SelectCrewPagerView.FragmentType.NEAREST, null),
                1 to CrewListFragment.newInstance(SelectCrewPagerView.FragmentType.FEATURED, null)
            ),
            (context as AppCompatActivity).supportFragmentManager
        )

    /**
     * The layout must be added as a child before bindViews, because findViewById only searches
     * this view's own hierarchy. initContent runs last since it needs the bound pager and tabs.
     */
    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_bundle_select_view, this, false).apply {
            injectDependencies()
            disposables = CompositeDisposable()
            addView(this)
            bindViews()
        }
        initContent()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.view_title)
        workTimeView = findViewById(R.id.work_time)
        tabLayout = findViewById(R.id.bundle_crews_list_tabs)
        pager = findViewById(R.id.bundle_crews_list_pager)
        configureOverScroll(pager)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundleCrewsView(this)
    }

    private fun initContent() {
        titleView?.setText(R.string.special_transport_create_order_header_title)
        adapter = createAdapter
        setupPagerAndTabs()
    }

    private fun updateWorkTime() {
        workTimeView?.text = DateUtils.formatWorkTime(dateTimeString)
    }

    /**
     * Gives the tab a custom layout with a title and a counter and keeps both views for positions
     * 0 and 1. A count is written only when positive; tab 0 shows its counter only then, while tab
     * 1's counter always starts hidden. Returns early if the tab does not exist.
     */
    private fun setupTab(position: Int, tabName: String, counter: Int) {
        val tab = tabLayout?.getTabAt(position) ?: return
        tab.setCustomView(R.layout.layout_news_cutsom_tab_with_counter)
        val tabTitleTextView = tab.getCustomView()?.findViewById<TextView>(R.id.tab_title)
        val ordersCounter = tab.getCustomView()?.findViewById<TextView>(R.id.order_counter)
        tabTitleTextView?.text = tabName
        if (counter > 0 && ordersCounter != null) ordersCounter.text = counter.toString()
        when (position) {
            0 -> {
                ordersCounter?.visibility = if (counter > 0) View.VISIBLE else View.GONE
                availableTitle = tabTitleTextView
                availableCounter = ordersCounter
            }
            1 -> {
                ordersCounter?.visibility = View.GONE
                busyTitle = tabTitleTextView
                busyCounter = ordersCounter
            }
        }
    }

    /**
     * setupWithViewPager creates the tabs from the pager's adapter, so setupTab can only find them
     * afterwards. Every tab starts with a count of 0, then setPageChange(0) applies the first
     * styling.
     */
    private fun setupPagerAndTabs() {
        pager?.apply {
            setAdapter(this@BundleCrewsView.adapter)
        }
        tabLayout?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(
            pageChangeListener
        )
        val tabTitles = adapterTabNames
        tabTitles.forEachIndexed { index, tab -> setupTab(index, tab, 0) }
        pager?.currentItem = 0
        setPageChange(0)
    }

    /**
     * Fades the restyle on the root view. The selected tab's title takes the accent color and the
     * other tab's title the plain color. Only the selected counter can show, with its list size: 4
     * busy crews on page 1 shows 4 on the busy tab, while an empty list clears and hides it. Other
     * positions start the fade but change nothing.
     */
    private fun setPageChange(position: Int) {
        val animator = Fade()
        TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.root_view), animator)
        when (position) {
            0 -> {
                availableTitle?.setTypeface(null, Typeface.BOLD)
                availableTitle?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
                busyTitle?.setTypeface(null, Typeface.BOLD)
                busyTitle?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.custom_tab_color
                    )
                )
                availableCounter?.setBackgroundResource(R.drawable.orders_count_background)
                busyCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
                if (availableCrews.isNotEmpty()) {
                    availableCounter?.text = availableCrews.size.toString()
                    availableCounter?.visibility = View.VISIBLE
                } else {
                    availableCounter?.text = null
                    availableCounter?.visibility = View.INVISIBLE
                }
                busyCounter?.visibility = View.INVISIBLE
            }
            1 -> {
                availableTitle?.setTypeface(null, Typeface.BOLD)
                availableTitle?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.custom_tab_color
                    )
                )
                busyTitle?.setTypeface(null, Typeface.BOLD)
                busyTitle?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
                busyCounter?.setBackgroundResource(R.drawable.orders_count_background)
                availableCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
                if (busyCrews.isNotEmpty()) {
                    busyCounter?.text = busyCrews.size.toString()
                    busyCounter?.visibility = View.VISIBLE
                } else {
                    busyCounter?.text = null
                    busyCounter?.visibility = View.INVISIBLE
                }
                availableCounter?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A disposed container rejects new work, so it is also dropped.
     */
    override fun releaseDisposables() {
        disposables?.dispose()
        disposables = null
    }

    override fun refresh() {
        updateWorkTime()
    }

    /**
     * clear disposes the held subscriptions but keeps the container usable after a later reattach.
     */
    override fun onDetachedFromWindow() {
        disposables?.clear()
        super.onDetachedFromWindow()
    }

    /**
     * The counters are recomputed from the new map and the highlighting follows the pager's
     * current page. A null map leaves both counters hidden.
     */
    fun setCrews(crewsMap: HashMap<Int, List<CrewInfo>>?) {
        crewsByTab = crewsMap
        adapter?.updateCrews(crewsMap, disposables)
        setPageChange(pager?.currentItem ?: 0)
    }

    fun setListener(listener: Listener?) {
    }

    fun getListener(): Listener? = null

    fun setCrewSelectHandlers(crewSelectHandler: (tabId: Int, crew: CrewInfo) -> Unit) {
        adapter?.setOnCrewSelected(crewSelectHandler)
    }
}
