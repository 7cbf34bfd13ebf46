package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.view.fragments.CrewListFragment
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Pages of the bundle crews view: one crew list per tab (0 available, 1 busy), titled by
 * tabNames. It keeps the crews of each tab and the crew-pick handler; when the crews change, the
 * lists already shown reload.
 */
class CrewTabsAdapter(
    private val tabNames: List<String>,
    private val fragments: Map<Int, Fragment>,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var crewsByTab: HashMap<Int, List<CrewInfo>>? = null
    private var disposables: CompositeDisposable? = null
    private var onCrewSelected: ((Int, CrewInfo) -> Unit)? = null

    override fun getCount(): Int = tabNames.size

    override fun getItem(position: Int): Fragment =
        fragments[position] ?: throw IndexOutOfBoundsException("no crew list for tab $position")

    override fun getPageTitle(position: Int): CharSequence = tabNames[position]

    /** A null map empties every tab. */
    fun updateCrews(crews: HashMap<Int, List<CrewInfo>>?, disposables: CompositeDisposable?) {
        crewsByTab = crews
        this.disposables = disposables
        fragments.values
            .filterIsInstance<CrewListFragment>()
            .filter { it.isAdded && it.view != null }
            .forEach { it.refreshCrews() }
        notifyDataSetChanged()
    }

    fun setOnCrewSelected(handler: (tabId: Int, crew: CrewInfo) -> Unit) {
        onCrewSelected = handler
    }
}
