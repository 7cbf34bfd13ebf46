package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.FrameLayout;

import app.melmeza.JaldaToOrderManager;

/**
 * The menu panel's control for the special-transport order on the map: it is shown while such an
 * order is being made, and back from it either cancels the order or, when a page of it is still
 * incomplete, lets the listener return there.
 */
public class MapController extends FrameLayout {

    public interface Listener {
        /** True when no page of the order is left incomplete; otherwise the listener returns to it. */
        boolean isJaldaToActive();

        void cancelJaldaTo();
    }

    private Listener listener;

    public MapController(Context context) {
        super(context);
        update();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onBackClick() {
        if (listener != null && listener.isJaldaToActive()) {
            listener.cancelJaldaTo();
        }
    }

    /** Handles back while shown; returns whether it was used. */
    public boolean refresh() {
        if (getVisibility() != VISIBLE || !isShown()) {
            return false;
        }
        onBackClick();
        return true;
    }

    /** Shown only while a special-transport order is being made. */
    public void update() {
        setVisibility(JaldaToOrderManager.getInstance().isActive() ? VISIBLE : GONE);
    }
}
