/*
 * Pager of crew cards: getItem builds one AvailableCrewFragment per crew in the list given to
 * setItems and passes each the same CompositeDisposable. Created fragments are remembered by crew
 * id, so refresh() can call confirmSelection() on all of them, and clear() does that before
 * forgetting them.
 */
package app.crew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class AvailableCrewPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Passed unchanged to every fragment created in getItem().
     */
    private final CompositeDisposable            listener;
    private       List<CrewInfo> crews;

    /**
     * Keyed by crew id, so a crew whose id repeats, or a page that is created again, replaces the
     * earlier entry.
     */
    private final HashMap<Integer, AvailableCrewFragment> fragments = new HashMap<>();


    // Constructor
    public AvailableCrewPagerAdapter(FragmentManager fm,
                                     CompositeDisposable listener)
    {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.listener = listener;
    }


    // Override
    @Override
    public int getCount()
    {
        return crews != null ? crews.size() : 0;
    }

    @Override
    public Fragment getItem(int position)
    {
        // crews must be set before this runs. getCount() tolerates null, but this line does not.
        CrewInfo crew = crews.get(position);
        AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(crew, listener);
        // The entry stays when the pager destroys the page; only clear() empties the map.
        fragments.put(crew.getId(), fragment);
        return fragment;
    }


    // Other
    public void setItems(List<CrewInfo> crews)
    {
        // Only stores the list; the pager must be notified separately for the pages to change.
        this.crews = crews;
    }

    public void clear()
    {
        refresh();
        fragments.clear();
    }

    public void refresh()
    {
        if (!fragments.isEmpty()) {
            Collection<AvailableCrewFragment> resultFragments = fragments.values();

            if (!resultFragments.isEmpty()) {
                for (AvailableCrewFragment resultFragment : resultFragments) {
                    if (resultFragment != null) {
                        resultFragment.confirmSelection();
                    }
                }
            }
        }
    }
}
