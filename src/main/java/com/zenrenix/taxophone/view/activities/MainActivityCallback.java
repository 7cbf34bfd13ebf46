/*
 * Passes the order-cost error dialog's choices on to MainActivity. Retry resets the order. Cancel
 * re-enables the main menu, but only if MainActivity returns one.
 */
package com.zenrenix.taxophone.view.activities;

import app.dialogs2.OrderCostErrorDialog;

class MainActivityCallback implements OrderCostErrorDialog.OrderCostErrorListener {

    final MainActivity mainActivity;

    MainActivityCallback(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onRetry() {
        mainActivity.resetOrder();
    }

    @Override
    public void onCancelled(){
        if (MainActivity.getMainMenuView(mainActivity) != null) {
            MainActivity.getMainMenuView(mainActivity).setMenuEnabled(true);
        }
    }
}
