package layout;

import android.content.Context;

import com.zenrenix.taxophone.utils.ScreenUtils;

/** Sizes the panels of a screen take from what the screen has. */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * The height left for a panel: the screen height without the status bar and the given height
     * of the controls kept on screen. Never below zero.
     */
    public static int getAvailableHeight(int controlsHeight, Context context) {
        int available = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context) - controlsHeight;
        return Math.max(available, 0);
    }
}
