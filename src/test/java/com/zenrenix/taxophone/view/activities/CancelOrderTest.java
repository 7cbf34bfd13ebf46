package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Cancelling the order with its car assigned, for one of the operator's reasons (after going Back from them twice while it
 * searched, then once with the car and its card shown): the server cancels it with that reason and its cost, the screen
 * shows one result, the penalty and the cancelled state, and its OK opens the main screen, which orders again in cash, as
 * the client paid; one Back closes that crew screen.
 */
@RunWith(TaxophoneTestRunner.class)
public class CancelOrderTest {

    @Test
    public void cancelsWithTheReasonChosen() {
        String phone = "79001112203";
        Activity first = AppDriver.signIn(phone);
        stubserver.Orders.stepEvery(30000); // each state 30 s: the reasons open and close while the order searches
        MainScreenOrders.onMainScreen(first);
        Activity screen = MainScreenOrders.crewScreen(first);
        TextView info = screen.findViewById(R.id.order_content_info_text);
        View cancel = screen.findViewById(R.id.order_cancel_button);
        // While it searches, the reasons closed with the system Back, then with their own Back: the order is followed on.
        for (int back = 0; back < 2; back++) {
            assertEquals("Looking for a car", info.getText().toString());
            cancel.findViewById(R.id.order_button_clickable_back).performClick();
            assertNotNull(FollowSteps.waitForText(screen, "Cancel the order?", 5));
            AppDriver.wait(1000);
            if (back == 0) {
                screen.onBackPressed();
            } else {
                assertTrue(AppDriver.tapText(screen, "Back"));
            }
            AppDriver.settle();
            assertNull(AppDriver.findText(screen.getWindow().getDecorView(), "Cancel the order?"));
        }
        for (int i = 0; i < 40 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("A car is on its way"));
        View card = screen.findViewById(R.id.order_content_crew_info);
        assertTrue("the car's card", card.isShown());
        assertEquals("Ivan Petrov | Lada Vesta | A101AA", ((TextView) card.findViewById(R.id.crew_info_name)).getText() + " | "
                + ((TextView) card.findViewById(R.id.crew_info_car)).getText() + " | " + ((TextView) card.findViewById(R.id.crew_info_number)).getText());
        for (int i = 0; i < 15 && !cancel.isShown(); i++) {
            AppDriver.wait(1000);
        }
        // The reasons' Back: the order is followed on, its crew and its cancel shown again.
        cancel.findViewById(R.id.order_button_clickable_back).performClick();
        assertNotNull(FollowSteps.waitForText(screen, "Cancel the order?", 5));
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(screen, "Back"));
        assertNull(AppDriver.findText(screen.getWindow().getDecorView(), "Cancel the order?"));
        assertTrue("the crew shown", screen.findViewById(R.id.order_content_crew_info).isShown());
        assertTrue("its cancel shown", cancel.isShown());
        cancel.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.settle();

        assertNotNull(FollowSteps.waitForText(screen, "Cancel the order?", 5));
        assertTrue(AppDriver.tapText(screen, "Found another car"));
        List<Dialog> shown = List.of();
        for (int i = 0; i < 10 && shown.isEmpty(); i++) {
            AppDriver.wait(1000);
            shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
        }
        assertEquals("one result shown", 1, shown.size());
        assertNull("the reasons closed", AppDriver.findText(screen.getWindow().getDecorView(), "Cancel the order?"));
        View result = shown.get(0).getWindow().getDecorView();
        assertNotNull(AppDriver.findText(result, "Reason: Found another car"));
        assertNotNull("its cost told of", AppDriver.findText(screen.getWindow().getDecorView(), screen.getString(R.string.penalty_snackbar_msg)));
        assertTrue(info.isShown());
        assertEquals("the state line", screen.getString(R.string.order_history_item_canceled_label), info.getText().toString());
        JsonObject order = FollowSteps.order(phone);
        assertEquals("aborted", order.get("state").getAsString());
        assertEquals("Found another car", order.get("abort_reason").getAsString());
        assertEquals(50, order.get("cancel_cost").getAsInt());

        TextView ok = AppDriver.findText(result, "OK");
        ok.performClick();
        AppDriver.settle();
        assertTrue(screen.isFinishing());
        Activity main = AppDriver.next(screen);
        assertTrue(main instanceof MainActivity);
        // Its departure box shows the departure the next order goes from: the device's place, as the map gave it.
        View departureBox = main.findViewById(R.id.departure_address_container);
        for (int i = 0; i < 5 && AppDriver.findText(departureBox, "Lenina, 1") == null; i++) {
            AppDriver.wait(1000);
        }
        assertNotNull("the departure box after the OK", AppDriver.findText(departureBox, "Lenina, 1"));
        // The finished crew screen goes once the main screen is idle (up to 10 s on a device): its order poll has stopped.
        AppDriver.wait(6000);
        AppDriver.close(screen);
        // The main screen it opens shows the client's payment and the footer's order, and orders again.
        assertEquals("Cash", ((TextView) main.findViewById(R.id.payment_type)).getText().toString());
        assertNotNull(AppDriver.findText(main.findViewById(R.id.footer_button), main.getString(R.string.create_order_btn_text)));
        MainScreenOrders.onMainScreen(main);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonObject second = FollowSteps.order(phone);
        assertNotEquals(order.get("order_id"), second.get("order_id"));
        assertEquals("cash", second.get("pay_system").getAsString());
    }
}
