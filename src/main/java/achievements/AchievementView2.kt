/*
 * Lays out a TabLayout above a ViewPager that fills the remaining height, and pages through
 * fragments the caller supplies in a map keyed by tab index. setupTabs builds the pager adapter
 * from that map and the titles, links the tabs to the pager and opens the requested tab. Later,
 * showAchievements hands a tab's list to that tab's AchievementListFragment and rewrites the tab
 * captions. bindTopBar styles the shared top bar on its own and does not depend on the tabs.
 */
package achievements

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The achievements screen body: tabs over a pager with one list per tab (0 available,
 * 1 achieved). The presenter sets up the tabs and hands each loaded list to its tab.
 */
class AchievementView2(context: Context) : LinearLayout(context) {

    private val tabLayout = TabLayout(context)
    private val pager = ViewPager(context)
    private var tabs: Map<Int, Any> = emptyMap()
    private var titles: List<String> = emptyList()

    init {
        orientation = VERTICAL
        // The fragment manager attaches page fragments to the pager by its view id, so it needs
        // one; a generated id avoids clashing with other views.
        pager.id = View.generateViewId()
        addView(tabLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the pager all the height left below the tabs.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun bindTopBar(topBarView: TopBarView, backpressCallback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.achievements_view_title))
        topBarView.resetButtons()
        topBarView.setClickListener { backpressCallback?.call() }
        topBarView.setButtonsVisible(true, false)
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.refreshAppearance()
    }

    /** Builds the pages from the tab map (key = tab index) and opens the given tab. */
    fun setupTabs(
        tab: Int,
        titles: MutableList<String>,
        tabs: HashMap<Int, Any>,
        pageChangeListener: ViewPager.OnPageChangeListener,
        fragmentManager: FragmentManager,
        offscreenPages: Int
    ) {
        this.tabs = tabs
        this.titles = titles
        // At least 1, so a value of 0 or below still keeps each neighbouring page alive.
        pager.offscreenPageLimit = maxOf(1, offscreenPages)
        pager.adapter = object : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = tabs.size

            // Each map value for positions 0 to size-1 has to be a Fragment, or this cast throws
            // when the page is created.
            override fun getItem(position: Int): Fragment = tabs[position] as Fragment

            // Reads the field, not the parameter, so titles replaced later by showAchievements are
            // what the pager reports.
            override fun getPageTitle(position: Int): CharSequence? = this@AchievementView2.titles.getOrNull(position)
        }
        tabLayout.setupWithViewPager(pager)
        pager.addOnPageChangeListener(pageChangeListener)
        pager.currentItem = tab
        // Besides moving the pager, the matching tab is selected directly.
        setPageChange(tab)
    }

    /** Marks the tab as the selected one. */
    fun setPageChange(position: Int) {
        val selected = tabLayout.getTabAt(position)
        // An out-of-range position gives null and is ignored; the isSelected check avoids firing
        // selection callbacks for a tab already selected.
        if (selected != null && !selected.isSelected) selected.select()
    }

    /** Shows the tab's achievements and refreshes the tab titles. */
    fun showAchievements(tab: Int, achievements: List<Achievement>, titles: MutableList<String>, unavailableCount: Int) {
        (tabs[tab] as? AchievementListFragment)?.setAchievements(achievements)
        this.titles = titles
        // Only tabs that exist get a caption; extra titles are skipped because getTabAt returns
        // null for them.
        titles.forEachIndexed { index, title -> tabLayout.getTabAt(index)?.text = title }
    }
}
