package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * With the operator offering its free crews (Clients.offerAvailableCrews), the crew screen lists them; the client picks
 * Oleg Sidorov's car and the order is made in cash with that crew; the same screen follows it to the finish screen. The
 * client has a card bound but keeps cash: the order stays cash, no card pays it.
 */
@RunWith(TaxophoneTestRunner.class)
public class AvailableCrewsOrderTest {

    @Test
    public void picksAFreeCrewAndOrdersInCash() {
        String phone = "79001112301";
        stubserver.Clients.offerAvailableCrews();
        Activity main = AppDriver.signIn(phone);
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        PaymentScreens.back(main, options);
        assertEquals(main.getString(R.string.statistics_cash_text), ((TextView) main.findViewById(R.id.payment_type)).getText().toString());
        Activity crew = orderWith(main, phone, "Oleg Sidorov");
        JsonObject order = FollowSteps.order(phone);
        assertEquals(102, order.get("crew_id").getAsInt());
        assertEquals("cash", order.get("pay_system").getAsString());

        // The same screen follows the order to its end.
        assertNotNull(FollowSteps.waitForText(crew, "The car is waiting for you", 20));
        assertNotNull(FollowSteps.waitForText(crew, "On the way", 20));
        assertNotNull("the finish screen opens", FollowSteps.finishScreen(crew));
        JsonObject finished = FollowSteps.order(phone);
        assertEquals("finished", finished.get("state").getAsString());
        assertEquals("cash", finished.get("pay_system").getAsString());
        assertFalse("no card payment: " + finished, finished.has("paid_by"));
    }

    /**
     * Lermontova, 20 to Gagarina, 3, the footer's Order: the crew screen lists the free economy cars and the client taps
     * the driver's; the same screen shows the order made with that crew on its way. Answers that screen.
     */
    static Activity orderWith(Activity main, String phone, String driver) {
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Lermontova", "Lermontova, 20");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Gagarina", "Gagarina, 3");
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.declineChecks(main);
        Activity crew = FollowSteps.open(main, "SelectCrewActivity");
        View screen = crew.getWindow().getDecorView();
        assertNotNull(AppDriver.findText(screen, "Choose a car"));
        assertNotNull(AppDriver.findText(screen, "Ivan Petrov"));
        assertNotNull(AppDriver.findText(screen, "Oleg Sidorov"));
        assertEquals(0, AppDriver.server("orders", phone).getAsJsonObject().getAsJsonArray("orders").size());

        assertTrue(AppDriver.tapText(crew, driver));
        TextView info = crew.findViewById(R.id.order_content_info_text);
        for (int i = 0; i < 20 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(info.getText().toString(), info.isShown() && info.getText().toString().startsWith("A car is on its way"));
        assertNotNull(AppDriver.findText(screen, driver));
        assertNull(AppDriver.findText(screen, "Choose a car"));
        assertFalse(crew.isFinishing());
        assertEquals(1, AppDriver.server("orders", phone).getAsJsonObject().getAsJsonArray("orders").size());
        return crew;
    }
}
