/*
 * Plain holder for the last motion event, the touch view, and the center, left, right, top and
 * bottom containers. New instances start with every field null.
 */
package touch2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchTargetHolder {
    public MotionEvent lastEvent;
    public ViewGroup centerContainer;
    public ViewGroup leftContainer;
    public ViewGroup rightContainer;
    public ViewGroup topContainer;
    public ViewGroup bottomContainer;
    public View touchView;
}
