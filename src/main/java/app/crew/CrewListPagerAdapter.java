/*
 * Pager with a fixed number of crew-list tabs whose titles come from the array given to the
 * constructor. getItem creates a CrewListFragment the first time a position is requested, with the
 * tab type from getFragmentType, and caches it; later calls return the cached one. The bulk
 * methods walk that cache: getFirstCrewCount reads item counts, refreshFragments and
 * resetFragments forward notifyDataChanged and refreshCrews, and release empties it.
 */
package app.crew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.view.fragments.CrewListFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.Collection;
import java.util.HashMap;

import crews.CrewRepository;

public class CrewListPagerAdapter extends FragmentStatePagerAdapter
{
    private final CrewListFragment.CrewListListener listener;
    /**
     * Indexed by position in getPageTitle(), so it needs at least count entries.
     */
    private final String[]                          titles;
    /**
     * Fixed at construction; the pager shows this many pages even if titles holds more entries.
     */
    private final int                               count;
    /**
     * Caches by position, so getItem() returns the same fragment instance for a position on later calls.
     */
    private final HashMap<Integer, CrewListFragment> fragments = new HashMap<>();


    public CrewListPagerAdapter(FragmentManager fm,
                                String[] titles,
                                CrewListFragment.CrewListListener listener,
                                int count)
    {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.count = count;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position)
    {
        CrewListFragment fragment = fragments.get(position);

        if (fragment == null) {
            // The type is fixed when the fragment is first created; later changes to the
            // repository's tab flags do not reach a cached fragment.
            SelectCrewPagerView.FragmentType type = getFragmentType(position);
            fragment = CrewListFragment.newInstance(type,
                                                    listener);
            fragments.put(position, fragment);
        }

        return fragment;
    }

    /**
     * Position 0 is always NEAREST and position 2 always FAVORITE. Position 1 is FEATURED whenever
     * the featured tab is enabled, FAVORITE when only the favorite tab is, and NEAREST when
     * neither is. Example: featured off and favorite on gives FAVORITE for both 1 and 2. Positions
     * past 2 fall back to NEAREST.
     */
    public SelectCrewPagerView.FragmentType getFragmentType(int position)
    {
        SelectCrewPagerView.FragmentType type;
        // Both flags are read from CrewRepository on every call, so the answer can change between
        // calls.
        boolean                             isFeaturedEnabled  = CrewRepository.getInstance().isMostRatedTabEnabled();
        boolean                             isFavoriteEnabled  = CrewRepository.getInstance().isFavoriteTabEnabled();

        switch (position) {
            case 0:
                type = SelectCrewPagerView.FragmentType.NEAREST;
                break;
            case 1:
                if (isFeaturedEnabled && isFavoriteEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                }
                else if (isFeaturedEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                }
                else if (isFavoriteEnabled) {
                    type = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                else {
                    type = SelectCrewPagerView.FragmentType.NEAREST;
                }
                break;
            case 2:
                type = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
            default:
                type = SelectCrewPagerView.FragmentType.NEAREST;
                break;
        }
        return type;
    }

    /**
     * Returns count of objects in first filled fragment
     */
    public int getFirstCrewCount()
    {
        // Walks the cache in HashMap order, which is not guaranteed to follow position, and
        // returns the first non-zero count; the result is 0 when nothing is cached or every cached
        // list is empty.
        if (!fragments.isEmpty()) {
            Collection<CrewListFragment> resultFragments = fragments.values();

            if (!resultFragments.isEmpty()) {
                for (CrewListFragment resultFragment : resultFragments) {
                    if (resultFragment != null && resultFragment.getItemCount() != 0) {
                        return resultFragment.getItemCount();
                    }
                }
            }
        }

        return 0;
    }

    public void refreshFragments()
    {
        if (!fragments.isEmpty()) {
            Collection<CrewListFragment> resultFragments = fragments.values();

            if (!resultFragments.isEmpty()) {
                for (CrewListFragment resultFragment : resultFragments) {
                    if (resultFragment != null) {
                        // Only fragments already created and cached are notified; positions never
                        // requested through getItem() are skipped.
                        resultFragment.notifyDataChanged();
                    }
                }
            }
        }
    }

    /** Drops the cached fragments, and with them their hold on the listener. */
    public void release()
    {
        fragments.clear();
    }

    public void resetFragments()
    {
        if (!fragments.isEmpty()) {
            Collection<CrewListFragment> resultFragments = fragments.values();

            if (!resultFragments.isEmpty()) {
                for (CrewListFragment resultFragment : resultFragments) {
                    if (resultFragment != null) {
                        // Unlike refreshFragments, which calls notifyDataChanged, this asks each
                        // cached fragment to refreshCrews.
                        resultFragment.refreshCrews();
                    }
                }
            }
        }
    }
}
