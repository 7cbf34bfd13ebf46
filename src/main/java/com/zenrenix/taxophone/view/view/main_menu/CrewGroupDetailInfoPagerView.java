package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

import java.util.ArrayList;
import java.util.List;

import app.settings.CrewTypeRepository;

/**
 * Pager of the crew group details on the main menu, one page per group. In USUAL mode it pages
 * through the crew type groups; in SPECIAL mode through the special transport types. A page can
 * switch to its price change (prize) info, which locks the pager on it until reset.
 */
public class CrewGroupDetailInfoPagerView extends CrewGroupPagerView {

    public enum WorkMode {
        USUAL,
        SPECIAL
    }

    private WorkMode workMode = WorkMode.USUAL;

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);

        initPager();
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode != null ? workMode : WorkMode.USUAL;
    }

    @Override
    public void updateView() {
        refreshPages();
    }

    /** Reloads the pages for the current work mode. */
    public void refreshPages() {
        if (adapter == null) {
            return;
        }
        List<CrewType> pages = loadPages();
        adapter.setCrewTypes(pages);
        if (indicator != null && !pages.isEmpty()) {
            indicator.setupWithViewPager(pager, true);
        }
        adapter.notifyDataSetChanged();
        styleIndicatorTabs();
    }

    /** Reloads the pages and redraws the ones already built. */
    public void refreshGroups() {
        refreshPages();
        if (adapter != null) {
            adapter.resumeFragments();
        }
    }

    /** Back to the first page, every page showing its common info, paging allowed. */
    public void resetPages() {
        currentPage = 0;
        if (adapter != null && adapter.getCount() > 0) {
            pager.setCurrentItem(0, false);
            setInPrizeChangeInfoState(false);
        }
        enablePaging();
    }

    /** Switches the current page to its price change info. */
    public void showPrizeInfo() {
        if (adapter == null || pager.getCurrentItem() >= adapter.getCount()) {
            return;
        }
        Fragment fragment = adapter.getItem(pager.getCurrentItem());
        if (fragment instanceof CrewGroupDetailInfoFragment && fragment.isAdded()) {
            CrewGroupDetailInfoFragment detail = (CrewGroupDetailInfoFragment) fragment;
            detail.setInfoType(CrewGroupDetailInfoFragment.InfoType.PRICE_CHANGE_INFO);
            detail.updateContent();
        }
    }

    /** The pager is on screen. */
    public boolean isDetailVisible() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    /** The groups can be paged through: the pager is on screen and not locked on prize info. */
    public boolean isSelectorOpen() {
        return isDetailVisible() && !isPrizeInfoVisible();
    }

    @SuppressWarnings("unchecked")
    private List<CrewType> loadPages() {
        CrewTypeRepository repository = CrewTypeRepository.getInstance();
        List<CrewType> pages = new ArrayList<>();
        if (workMode == WorkMode.SPECIAL) {
            List<CrewType> raw = repository.getRawCrewTypes(false);
            if (raw != null) {
                for (CrewType type : raw) {
                    if (type != null && type.isJaldaTo()) {
                        pages.add(type);
                    }
                }
            }
        } else {
            List<CrewType> groups = repository.getCrewTypeGroups();
            if (groups != null) {
                pages.addAll(groups);
            }
        }
        return pages;
    }

    public void reset() {
        resetPages();
    }

    public void setSelectedPage(int page) {
        pager.setCurrentItem(page, false);
    }

    /** Back to the first page. */
    public void resetPager() {
        pager.setCurrentItem(0, false);
    }
}
