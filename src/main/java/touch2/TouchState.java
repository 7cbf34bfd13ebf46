package touch2;

import android.view.MotionEvent;
import android.view.View;

import app.favorite.model.FavoriteScreenState;

/**
 * TouchStateFactory leaves handled, lastEvent and the view fields at their defaults.
 */
public class TouchState {
    public FavoriteScreenState mode;
    public boolean active;
    public boolean suggestionsShown;
    public boolean mapTouchEnabled;
    public boolean crewTypesAvailable;
    public boolean handled;
    public MotionEvent lastEvent;
    public View touchedView;
    public View targetView;
    public View parentView;
    // Set by the main menu for its drag animator: the crew types panel, the menu (bottom buttons)
    // panel, the pre-screen view, and whether the bottom buttons are left out (buses selected).
    public View contentMain;
    public View backLayout;
    public View auxiliaryView;
    public boolean withoutButtons;
}
