package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Order-state pushes while the client follows the order: the "client inside" one offers to finish the ride, and its action does. */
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

    private static RecyclerView list(View root) {
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return root instanceof RecyclerView && root.getVisibility() == View.VISIBLE ? (RecyclerView) root : null;
    }

    @Test
    public void theFinishActionOfTheClientInsidePushFinishesTheRide() throws Exception {
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        Activity main = PushTest.signedInDevice(fcm, PushTest.PHONE);
        long orderId = ChatPushTest.order(PushTest.PHONE);
        // The client follows the order: the main screen's orders, then the order.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            AppDriver.settle();
        }
        main.findViewById(R.id.orders_clickable).performClick();
        AppDriver.settle();
        Activity orders = AppDriver.next(main);
        AppDriver.tapItem(list(orders.getWindow().getDecorView()), 0);
        Activity order = AppDriver.next(orders);
        assertTrue(String.valueOf(order), order instanceof SelectCrewActivity);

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
