package com.zenrenix.taxophone.ui.current_orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in client's orders from Lenina, 1 to Mira, 5, made on the main screen as a user makes them. */
public final class MainScreenOrders {

    private MainScreenOrders() {
    }

    /** Orders on the main screen (see onMainScreen and crewScreen), then goes back from the crew screen to the main screen. */
    public static void order(Activity main) {
        onMainScreen(main);
        back(crewScreen(main));
    }

    /** Another order of the client on its first order's route, made as from another phone of the client. */
    public static void orderElsewhere(String phone) {
        com.google.gson.JsonObject first = AppDriver.server("orders", phone).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.add("addresses", first.get("addresses"));
        body.add("crew_group_id", first.get("crew_group_id"));
        com.zenrenix.taxophone.view.activities.FollowSteps.post("orders/create", phone, body.toString());
    }

    /** The footer's order in cash (the client declines paying from the account and using bonuses): the crew screen it opens. */
    public static Activity crewScreen(Activity main) {
        declineChecks(main);
        Activity crew = AppDriver.next(main);
        if (!(crew instanceof SelectCrewActivity)) {
            throw new AssertionError("no crew screen: " + crew);
        }
        return crew;
    }

    /**
     * The footer's questions (pay from the account, use the bonuses) as they show, each answered No as a user does: the
     * first after a crews refresh (every 10 s) has passed, the next after a second; a question must not close by itself.
     */
    public static void declineChecks(Activity main) {
        for (int seconds = 10; ; seconds = 1) {
            Dialog question = ShadowDialog.getLatestDialog();
            TextView no = question == null || !question.isShowing() ? null
                    : AppDriver.findText(question.getWindow().getDecorView(), main.getString(R.string.app_no));
            if (no == null) {
                return;
            }
            AppDriver.wait(seconds * 1000);
            if (!question.isShowing()) {
                throw new AssertionError("the question closed by itself");
            }
            no.performClick();
            AppDriver.wait(1000);
        }
    }

    /** The question shows (after the seconds given: 10 let a crews refresh pass) and the client answers No. */
    public static void decline(Activity main, String question, int seconds) {
        AppDriver.wait(seconds * 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || AppDriver.findText(dialog.getWindow().getDecorView(), question) == null) {
            throw new AssertionError("not on screen: " + question);
        }
        AppDriver.findText(dialog.getWindow().getDecorView(), main.getString(R.string.app_no)).performClick();
        AppDriver.wait(1000);
    }

    /** The system's Back on the screen: one closes it, and the screen below it comes back. */
    public static void back(Activity screen) {
        screen.onBackPressed();
        if (!screen.isFinishing()) {
            throw new AssertionError("one Back left the screen open: " + screen);
        }
        AppDriver.close(screen);
    }

    /** Orders on the main screen: Lenina, 1 (its second entrance) to Mira, 5, then the footer's order button; answers the crew screen. */
    public static Activity onMainScreen(Activity main) {
        return onMainScreen(main, 0);
    }

    /** As onMainScreen, at the crew type of the row given (1: Comfort), picked once the route is in; 0 keeps the one chosen. */
    public static Activity onMainScreen(Activity main, int crewType) {
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        route(main, new String[][] {{"Lenina", "Lenina, 1"}, {"Mira", "Mira, 5"}});
        if (crewType > 0) {
            crewType(main, crewType);
        }
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        AppDriver.tapText(main, main.getString(R.string.create_order_btn_text));
        AppDriver.wait(1000);
        return AppDriver.next(main);
    }

    /** Taps the crew-type row of the position given (1: Comfort, 2: Minivan). */
    public static void crewType(Activity main, int position) {
        RecyclerView crewTypes = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        crewTypes.scrollToPosition(position);
        AppDriver.tapItem(crewTypes, position);
        AppDriver.wait(1000);
    }

    /**
     * Types the departure, then the destination (each its search and the place it finds) into their boxes and takes the
     * address's row: the departure's second entrance, the destination itself.
     */
    public static void route(Activity main, String[][] places) {
        int[] boxes = {R.id.departure_address_container, R.id.arrival_address_container};
        for (int i = 0; i < 2; i++) {
            type(main, boxes[i], places[i][0]);
            if (!AppDriver.tapText(main, places[i][1])) {
                throw new AssertionError("not found: " + places[i][1]);
            }
            AppDriver.wait(1000);
            AppDriver.tapItem(main.findViewById(R.id.address_recycler), 1 - i);
            AppDriver.wait(1000);
        }
    }

    /** The departure box opened: its list's rows, each its first line over its second ("Mira, 5 | Omsk"). */
    public static List<String> departureRows(Activity main) {
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        AppDriver.wait(1000);
        RecyclerView recent = main.findViewById(R.id.address_recycler);
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recent.getAdapter().getItemCount(); i++) {
            View row = recent.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Types into the address box of the container, as the keyboard does, and lets the search answer. */
    public static void type(Activity main, int container, String text) {
        TextView input = main.findViewById(container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText(text);
        AppDriver.wait(2000);
    }
}
