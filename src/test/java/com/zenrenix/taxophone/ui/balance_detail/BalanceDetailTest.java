/*
 * Binds a card and tops the balance up by 300, then hands the app's messaging service a
 * balance_changed push built with the client's id read from the server. The notification titled
 * Balance is picked from those shown, and its content intent starts the loading screen. After the
 * PIN offer is skipped, the push screen opens and then the balance detail, in that order. The
 * detail must list the individual account, the bonus title and 300.00.
 */
package com.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.view.activities.PaymentScreens;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.activities.load.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;

/** After a top-up the server tells of the new balance by push; its tap opens the balance detail with the accounts. */
@RunWith(TaxophoneTestRunner.class)
public class BalanceDetailTest {

    private static final String PHONE = "79001230006";

    @Test
    public void theBalancePushOpensTheAccountsWithTheirBalances() throws Exception {
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        // The top-up screen is reached from the payment options once a card is bound.
        Activity funds = PaymentScreens.openTopUp(options);
        ((EditText) funds.findViewById(R.id.bonus_selected_value)).setText("300");
        funds.findViewById(R.id.action_button).performClick();
        // Lets the top-up reach the server before the push tells of it.
        AppDriver.settle();

        HashMap<String, String> data = new HashMap<>();
        data.put("type", "balance_changed");
        data.put("account_kind", "0");
        // The client's id comes from the server, so the push names the client signed in on this
        // phone.
        data.put("client_id", AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("id").getAsString());
        data.put("title", "Balance");
        data.put("body", "The account was topped up");
        // The push goes straight to a new service instance; no platform delivery is involved.
        new FcmMsgListenerService().onMessageReceived(new RemoteMessage.Builder("taxophone@fcm").setData(data).build());
        Notification shown = null;
        // The last notification titled Balance is kept; if none is shown, shown stays null and the
        // next step fails on it.
        for (Notification notification : Shadows.shadowOf((NotificationManager) funds.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if ("Balance".contentEquals(Shadows.shadowOf(notification).getContentTitle())) {
                shown = notification;
            }
        }
        // The intent saved in the notification's pending intent starts the loading screen, as a
        // tap would.
        Activity screen = Robolectric.buildActivity(InitialActivity.class,
                Shadows.shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        AppDriver.settle();
        // A signed-in client is offered a PIN code at the start first.
        AppDriver.tapText(screen, screen.getString(R.string.pin_intro_skip_button));
        // Each nextWhenStarted call takes the screen of the given class, so the push screen must
        // come before the balance detail.
        screen = PaymentScreens.nextWhenStarted(screen, PushActivity.class);
        screen = PaymentScreens.nextWhenStarted(screen, BalanceDetailActivity.class);

        assertTrue(String.valueOf(screen), screen instanceof BalanceDetailActivity);
        AppDriver.frames(screen);
        View accounts = screen.getWindow().getDecorView();
        assertNotNull(AppDriver.findText(accounts, screen.getString(R.string.activity_balance_item_client_type_individual)));
        assertNotNull(AppDriver.findText(accounts, screen.getString(R.string.activity_balance_bonus_title)));
        // The 300 topped up is shown with two decimals.
        assertNotNull(AppDriver.findText(accounts, "300.00"));
    }
}
