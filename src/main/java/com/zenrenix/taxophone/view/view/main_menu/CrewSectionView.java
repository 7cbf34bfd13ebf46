package com.zenrenix.taxophone.view.view.main_menu;

/**
 * A part of the main menu that redraws itself once the application's data has arrived (first run
 * checked, provider ready, customization loaded).
 */
public interface CrewSectionView {

    void refresh();
}
