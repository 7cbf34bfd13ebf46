package ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout helpers for the views of the order panels.
 */
public final class TextViewHelper {

    private TextViewHelper() {
    }

    /**
     * Sets the same margin on all four sides of the view, when its layout parameters take margins.
     */
    public static void applyMargin(View view, int margin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
        }
    }
}
