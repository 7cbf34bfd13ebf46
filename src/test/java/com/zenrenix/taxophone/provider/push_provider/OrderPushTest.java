package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Order-state pushes: a tapped one opens the crew screen on the pushed order, which then follows it; the "client inside" one
 * offers to finish the ride, and its action does.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrderPushTest {

    /** The shown notification of the order's state, or null. */
    private static Notification stateShown(Activity screen, String body) {
        for (Notification shown : PushTest.shown(screen)) {
            if (body.equals(String.valueOf(Shadows.shadowOf(shown).getContentText()))) {
                return shown;
            }
        }
        return null;
    }

    @Test
    public void aTappedPushOpensTheOrderAndTheClientInsideActionFinishesIt() throws Exception {
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        Activity main = PushTest.signedInDevice(fcm, PushTest.PHONE);
        MainScreenOrders.order(main);
        long orderId = AppDriver.server("orders", PushTest.PHONE).getAsJsonObject().getAsJsonArray("orders").get(0)
                .getAsJsonObject().get("order_id").getAsLong();
        // The crew's push, tapped: the crew screen opens on the pushed order and shows its crew and state.
        Notification assigned = null;
        for (int i = 0; i < 60 && assigned == null; i++) {
            AppDriver.wait(300);
            PushTest.deliver(fcm);
            assigned = stateShown(main, "crew assigned");
        }
        Activity order = AppDriver.next(PushTest.tap(main, assigned));
        assertTrue(String.valueOf(order), order instanceof SelectCrewActivity);
        JsonObject crew = AppDriver.server("orders", PushTest.PHONE).getAsJsonObject().getAsJsonArray("orders").get(0)
                .getAsJsonObject().getAsJsonObject("crew_info");
        assertNotNull(AppDriver.findText(order.getWindow().getDecorView(), crew.get("driver_name").getAsString()));
        assertNotNull(AppDriver.findText(order.getWindow().getDecorView(), crew.get("car_number").getAsString()));
        String state = ((TextView) order.findViewById(R.id.order_content_info_text)).getText().toString();
        assertTrue(state, state.startsWith("A car is on its way"));

        Notification inside = null;
        for (int i = 0; i < 60 && inside == null; i++) {
            AppDriver.wait(300);
            PushTest.deliver(fcm);
            inside = stateShown(order, "client inside");
        }
        assertNotNull(inside);
        assertEquals("Order " + orderId, Shadows.shadowOf(inside).getContentTitle().toString());
        inside.actions[0].actionIntent.send();
        AppDriver.settle();
        assertTrue(Shadows.shadowOf(ChatPushTest.runService(order, SendRequestFromNotifyService.class)).isStoppedBySelf());

        // Finished by the action, before the server's ride would end by itself (each state holds 6 s).
        assertEquals("finished", AppDriver.server("orders?type=history", PushTest.PHONE).getAsJsonObject()
                .getAsJsonArray("orders").get(0).getAsJsonObject().get("state").getAsString());
        assertNull(stateShown(order, "client inside"));
    }
}
