package com.zenrenix.taxophone.view.view.main_menu;

/**
 * What the main menu's drag animator tells the panel it drags: a drag has started, and where the
 * panel settled once it was let go (moved up, moved down, or stopped at the pre-screen position).
 */
public interface MainMenuListener {

    void onMovedUp();

    void onMovedDown();

    void onPrePositionReached();

    void onDragStarted();
}
