/*
 * Receives one end-of-transition call per panel state and builds the end listeners that deliver
 * those calls. Each static factory wraps a call to exactly one receiver method in a
 * PropertyAnimator.EndListener lambda. The receiver is captured when the listener is built but
 * checked for null only when the listener runs, so building a listener never fails.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import app.favorite.model.FavoriteScreenState;

/**
 * What the bottom panel does once one of its content transitions has played. The static methods
 * turn a (possibly missing) receiver into the end listener a transition runs; with no receiver the
 * listener does nothing.
 */
public interface TransitionCallbacks extends ListTransitionCallbacks {

    void onShown();

    void onHidden();

    void onMainScreenShown();

    void onCrewOrderShown();

    void onPageShown(FavoriteScreenState previousState, int currentPage);

    void onAddingEntranceShown();

    void onAuctionShown();

    void onPartnerOfferShown();

    void onBusSelectedShown();

    void onCombinedInfoShown();

    void onInvoiceAmountShown();

    /**
     * Nothing is called when the listener is built. onShown runs on each invocation of the
     * returned listener, so a listener reused for several transitions reports every one of them.
     */
    static PropertyAnimator.EndListener createShowListener(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onShown();
        };
    }

    static PropertyAnimator.EndListener createHideListener(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onHidden();
        };
    }

    static PropertyAnimator.EndListener forMainScreen(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onMainScreenShown();
        };
    }

    static PropertyAnimator.EndListener forCrewOrder(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onCrewOrderShown();
        };
    }

    /**
     * previousState and currentPage are captured here rather than read when the transition ends.
     * The receiver therefore gets the values from when the transition was set up, even if the page
     * changes while it plays.
     */
    static PropertyAnimator.EndListener forPage(TransitionCallbacks callbacks, FavoriteScreenState previousState, int currentPage) {
        return () -> {
            if (callbacks != null) callbacks.onPageShown(previousState, currentPage);
        };
    }

    static PropertyAnimator.EndListener forAddingEntrance(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onAddingEntranceShown();
        };
    }

    static PropertyAnimator.EndListener forAuction(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onAuctionShown();
        };
    }

    static PropertyAnimator.EndListener forPartnerOffer(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onPartnerOfferShown();
        };
    }

    static PropertyAnimator.EndListener forBusSelected(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onBusSelectedShown();
        };
    }

    static PropertyAnimator.EndListener forCombinedInfo(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onCombinedInfoShown();
        };
    }

    static PropertyAnimator.EndListener forInvoiceAmount(TransitionCallbacks callbacks) {
        return () -> {
            if (callbacks != null) callbacks.onInvoiceAmountShown();
        };
    }
}
