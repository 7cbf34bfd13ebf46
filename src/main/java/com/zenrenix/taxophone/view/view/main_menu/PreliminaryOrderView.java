package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * The preliminary order (its cost before it is made), which the panel opens to its full height
 * or folds away.
 */
public class PreliminaryOrderView extends OverScrollBaseView {

    private boolean expanded;

    public PreliminaryOrderView(Context context) {
        super(context);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        setVisibility(VISIBLE);
        ViewLayoutUtils.setWrapContentHeight(this);
    }

    public void collapse() {
        expanded = false;
        ViewLayoutUtils.collapseHeight(this);
    }
}
