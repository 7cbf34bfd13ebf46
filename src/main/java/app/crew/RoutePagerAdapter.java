/*
 * Supplies one StopListFragment per route to a ViewPager. getItem reuses a cached fragment whose
 * route has the same id, otherwise it creates a new one with the current stop listener and caches
 * it. The listener is passed only at creation, so setStopListener must be called before pages are
 * built.
 */
package app.crew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.List;

public class RoutePagerAdapter extends FragmentStatePagerAdapter {

    private final List fragments = new ArrayList();
    private StopListFragment.StopSelectListener stopListener;
    private List routes;

    private StopListFragment findFragmentForRoute(Route route) {
        if (route == null) {
            return null;
        }
        for (StopListFragment stopFragment : (List<StopListFragment>) this.fragments) {
            // Matching is by route id, not position, so a reordered route list still finds the
            // fragment built for each route.
            if (stopFragment != null && stopFragment.getRoute() != null && stopFragment.getRoute().getId() == route.getId()) {
                return stopFragment;
            }
        }
        return null;
    }

    public int getCount() {
        if (this.routes != null) {
            return this.routes.size();
        }
        return 0;
    }

    public Fragment getItem(int position) {
        Route route = (Route) this.routes.get(position);
        StopListFragment stopFragment = findFragmentForRoute(route);
        if (stopFragment != null) {
            return stopFragment;
        }
        StopListFragment fragment = StopListFragment.newInstance(route, this.stopListener);
        // Cached fragments are never removed from this list here.
        this.fragments.add(fragment);
        return fragment;
    }

    public List getRoutes() {
        return this.routes;
    }

    public void setStopListener(StopListFragment.StopSelectListener stopSelectListener) {
        this.stopListener = stopSelectListener;
    }

    public void setRoutes(List list) {
        List arrayList;
        if (list == null) {
            // A null list becomes an empty one, so getCount returns 0 and getItem sees no null
            // list after this call.
            arrayList = new ArrayList();
        } else {
            arrayList = list;
        }
        this.routes = arrayList;
    }

    public RoutePagerAdapter(FragmentManager fragmentManager) {
        // With this behavior only the visible fragment is resumed; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
