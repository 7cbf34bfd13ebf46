package app.crew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m0_2;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ui.a_2;

public class AvailableCrewPagerAdapter extends m0_2
{
    /**
     * Passed unchanged to every fragment created in t().
     */
    private final a_2            listener;
    private       List<CrewInfo> crews;

    /**
     * Keyed by crew id, not position, so a crew's newest fragment replaces its earlier one.
     */
    private final HashMap<Integer, AvailableCrewFragment> fragments = new HashMap<>();


    // Constructor
    public AvailableCrewPagerAdapter(FragmentManager fm,
                                     a_2 listener)
    {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.listener = listener;
    }


    // Override
    @Override
    public int d()
    {
        return crews != null ? crews.size() : 0;
    }

    @Override
    public Fragment t(int position)
    {
        // crews must be set before this runs. d() tolerates null, but this line does not.
        CrewInfo crew = crews.get(position);
        AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(crew, listener);
        fragments.put(crew.getId(), fragment);
        return fragment;
    }


    // Other
    public void setCrews(List<CrewInfo> crews)
    {
        this.crews = crews;
    }

    public void clearFragments()
    {
        // Every cached fragment confirms its selection before the map is emptied.
        refreshFragments();
        fragments.clear();
    }

    public void refreshFragments()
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
