package com.zenrenix.taxophone.ui.orders_history;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

/** Steps the orders history tests share: the client's rides driven to their end, the history from the drawer, an order opened. */
final class HistorySteps {

    private HistorySteps() {
    }

    /** Signs in, orders a ride on the main screen (see MainScreenOrders), the others from another phone of the client, lets the server move them to their end; opens the history. */
    static Activity historyAfterRides(String phone, int rides) throws InterruptedException {
        Activity main = AppDriver.signIn(phone);
        MainScreenOrders.order(main);
        for (int i = 1; i < rides; i++) {
            MainScreenOrders.orderElsewhere(phone);
        }
        Thread.sleep(30500); // each of the order's five steps holds 6 s at the stand-in server
        return openHistory(main);
    }

    /** The drawer's orders history item, as a user taps it. */
    static Activity openHistory(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_orders_history).performClick();
        AppDriver.wait(300);
        return AppDriver.next(main);
    }

    /** The client's n-th finished order as the server keeps it. */
    static JsonObject finished(String phone, int n) {
        return AppDriver.server("orders?type=history", phone).getAsJsonObject().getAsJsonArray("orders").get(n).getAsJsonObject();
    }

    /** Taps the history's first row: the order's detail opens. */
    static void openFirst(Activity history) {
        AppDriver.tapItem(history.findViewById(R.id.history_recycler), 0);
        AppDriver.settle();
    }

    /** The list's row at the position, laid out on a phone's screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
