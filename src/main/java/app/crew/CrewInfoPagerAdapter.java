/*
 * Pager of crew detail pages, one CrewInfoFragment per work order, built from the order's id. Each
 * created fragment receives the current selection listener and is appended to a list that
 * getFragments() exposes and clearFragments() empties.
 */
package app.crew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

public class CrewInfoPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Must be set via setWorkOrders before getCount() or getItem() runs, since both dereference it without a
     * null check.
     */
    private List<JaldaToOrder>     workOrders;
    private CrewInfoView.SelectionListener  listener;
    /**
     * Appended on every getItem() call, so a page created again appears twice until
     * clearFragments() runs.
     */
    private final List<CrewInfoFragment>       fragments = new ArrayList<>();


    public CrewInfoPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    public void clearFragments()
    {
        fragments.clear();
    }

    @Override
    public int getCount()
    {
        return workOrders.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        CrewInfoFragment fragment = CrewInfoFragment.newInstance(workOrders.get(position).getId());
        // Only fragments created after setListener() get that listener; earlier ones keep the one
        // they were given.
        fragment.setListener(listener);
        fragments.add(fragment);
        return fragment;
    }

    public void setWorkOrders(List<JaldaToOrder> workOrders)
    {
        this.workOrders = workOrders;
    }

    public void setListener(CrewInfoView.SelectionListener listener)
    {
        this.listener = listener;
    }

    public List<CrewInfoFragment> getFragments()
    {
        // Returns the list itself, so changes made by the caller show up here.
        return fragments;
    }
}
