/*
 * Supplies a pager with one detail fragment for each crew type in the list given to setCrewTypes.
 * Each fragment made in getItem is kept in a cache and handed back whenever a later call asks for
 * a type with the same crew type id. pauseFragments, resumeFragments and resetFragments pass their
 * call to every cached fragment. The listener reaches a fragment only when that fragment is
 * created, so setListener has to run before the pager asks for pages.
 */
package app.crew;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

import java.util.ArrayList;
import java.util.List;

public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Raw list whose elements are cast to CrewType in getItem. It stays null until setCrewTypes, and
   * the page count is zero while it is null.
   */
  private List crewTypes;
  /**
   * Fragments are only ever added to this cache, in getItem, so a fragment stays cached after its
   * type leaves the list.
   */
  private final List<CrewGroupDetailInfoFragment> fragments;

  private CrewGroupPagerView.CrewGroupPagerListener listener;

  public CrewGroupPagerAdapter(FragmentManager fm) {
    // behavior 1: only the current fragment is resumed
    super(fm, 1);
    fragments = new ArrayList<>();
  }

  @Override
  public int getCount() {
    return crewTypes != null ? crewTypes.size() : 0;
  }

  @Override
  public Fragment getItem(int position) {
    CrewType type = (CrewType) crewTypes.get(position);
    // Reuse is matched by crew type id, not by position. If setCrewTypes moves the type with id 5
    // from page 0 to page 2, page 2 gets the same fragment instance back.
    CrewGroupDetailInfoFragment existedFragment = findFragment(type);
    if (existedFragment != null) {
      return existedFragment;
    } else {
      CrewGroupDetailInfoFragment fragment = CrewGroupDetailInfoFragment.newInstance(type);
      // The listener is copied in only at creation, so later setListener calls do not reach
      // fragments that are already cached.
      fragment.setListener(listener);
      fragments.add(fragment);

      return fragment;
    }
  }

  @Nullable
  private CrewGroupDetailInfoFragment findFragment(CrewType type) {
    if (type == null) {
      return null;
    }

    for (CrewGroupDetailInfoFragment fragment : fragments) {
      if (fragment != null && fragment.getCrewType() != null) {
        if (fragment.getCrewType().getCrewTypeId().equals(type.getCrewTypeId())) {
          return fragment;
        }
      }
    }
    return null;
  }

  public void pauseFragments() {
    // Every cached non-null fragment is asked to refresh, including fragments that are not
    // currently shown.
    if (!CollectionUtils.isEmpty(fragments)) {
      for (CrewGroupDetailInfoFragment fr : fragments) {
        if (fr != null) {
          fr.refresh();
        }
      }
    }
  }

  public void resumeFragments() {
    if (!CollectionUtils.isEmpty(fragments)) {
      for (CrewGroupDetailInfoFragment fr : fragments) {
        if (fr != null) {
          fr.updateContent();
        }
      }
    }
  }

  public void resetFragments() {
    if (!CollectionUtils.isEmpty(fragments)) {
      for (CrewGroupDetailInfoFragment fr : fragments) {
        // Fragments not attached to an activity (isAdded false) are skipped. Each attached one is
        // switched back to the common type info and then redrawn.
        if (fr != null && fr.isAdded()) {
          fr.setInfoType(CrewGroupDetailInfoFragment.InfoType.COMMON_TYPE_INFO);
          fr.updateContent();
        }
      }
    }
  }

  /**
   * No notifyDataSetChanged is called here, so the pager sees the new list and count only after
   * the caller notifies it.
   */
  public void setCrewTypes(List crewTypes) {
    this.crewTypes = crewTypes;
  }

  public void setListener(CrewGroupPagerView.CrewGroupPagerListener listener) {
    this.listener = listener;
  }
}
