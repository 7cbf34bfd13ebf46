package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

/**
 * The order pager in one of the two work modes of the order: fast (the order is made from its main
 * page) or full (it goes through the pages from the requirements on).
 */
public class WorkModePagerView extends CrewTypesPager {

    public enum WorkMode {
        FAST,
        FULL
    }

    private WorkMode workMode = WorkMode.FULL;

    public WorkModePagerView(Context context) {
        super(context);
    }

    /** The pager moves to the first page of the mode. */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        Pages pages = getPagerAdapter();
        setSelectedPage(workMode == WorkMode.FAST ? pages.mainPage : pages.requirementsPage);
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /** The pages are built again from the current order settings. */
    public void clearPages() {
        releaseSubscriptions();
        initAdapter();
    }
}
