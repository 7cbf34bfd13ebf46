package com.zenrenix.taxophone.view.view.main_menu;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import app.favorite.model.FavoriteScreenState;

/**
 * What the bottom panel does once a transition of its list mode has played; the static methods
 * make the end listeners (doing nothing without a receiver).
 */
public interface ListTransitionCallbacks {

    void onCrewOrderShown();

    void onPageShown(FavoriteScreenState previousState, int currentPage);

    static PropertyAnimator.EndListener forCrewOrder(ListTransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onCrewOrderShown();
        };
    }

    static PropertyAnimator.EndListener forPage(ListTransitionCallbacks callbacks, FavoriteScreenState previousState, int currentPage) {
        return () -> {
            if (callbacks != null) callbacks.onPageShown(previousState, currentPage);
        };
    }
}
