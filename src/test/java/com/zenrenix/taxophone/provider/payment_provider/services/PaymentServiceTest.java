package com.zenrenix.taxophone.provider.payment_provider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;

/**
 * A balance push makes the app load the client's cards again; with a card stored, opening it starts PaymentService,
 * which asks the payment gate for the card's details.
 */
@RunWith(TaxophoneTestRunner.class)
public class PaymentServiceTest {

    private static final String PHONE = "79001230008";

    @Test
    public void aPushOpenedWithACardStoredStartsTheServiceThatLoadsTheCardsDetails() {
        // One phone number is used for every step, so the screens and the server act for the same
        // client.
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        // Before the push the server has recorded no discounts request, so the header checked at
        // the end can only come from the service the push started.
        assertEquals(0, discountsAsked().size());

        HashMap<String, String> data = new HashMap<>();
        data.put("type", "balance_changed");
        data.put("account_kind", "0");
        data.put("title", "Balance");
        data.put("body", "The account was topped up");
        // The listener is created directly and called synchronously, so the notification is posted
        // by the time the loop below runs.
        new FcmMsgListenerService().onMessageReceived(new RemoteMessage.Builder("taxophone@fcm").setData(data).build());
        Notification shown = null;
        // The loop keeps the last notification titled "Balance". If none matches, shown stays null
        // and the next step throws.
        for (Notification notification : Shadows.shadowOf((NotificationManager) options.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if ("Balance".contentEquals(Shadows.shadowOf(notification).getContentTitle())) {
                shown = notification;
            }
        }
        // Building the activity from the pending intent's saved intent replays what a tap on the
        // notification would deliver.
        Activity screen = Robolectric.buildActivity(InitialActivity.class,
                Shadows.shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        AppDriver.settle();
        AppDriver.tapText(screen, screen.getString(R.string.pin_intro_skip_button));
        PaymentScreens.nextWhenStarted(screen, PushActivity.class);

        // Each getNextStartedService call removes one intent, so this loop drains the queue and
        // keeps the last PaymentService intent.
        Intent started = null;
        for (Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (PaymentService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        // Robolectric runs no started service on its own; startCommand(0, 1) calls onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(PaymentService.class, started).create().startCommand(0, 1);
        // This waits at most 20 × 500 ms, about 10 seconds.
        for (int i = 0; i < 20 && !discountsAsked().has("x-auth-token"); i++) {
            AppDriver.wait(500); // the service loads on its own threads
        }

        assertTrue(discountsAsked().toString(), discountsAsked().has("x-auth-token"));
    }

    /** The headers of the gate's last request for a card's details (discounts); empty when none came. */
    private static JsonObject discountsAsked() {
        return AppDriver.server("requests/headers?path=cards/discounts", null).getAsJsonObject();
    }
}
