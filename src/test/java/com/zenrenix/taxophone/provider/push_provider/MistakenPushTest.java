package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/**
 * Mistaken pushes: an empty one and one of an unknown kind show nothing; a chat push whose order id is not a number is
 * shown, and a reply to it sends nothing and goes away.
 */
@RunWith(TaxophoneTestRunner.class)
public class MistakenPushTest {

    @Test
    public void aReplyToAPushWithoutAnOrderNumberIsIgnored() throws Exception {
        Activity main = AppDriver.chooseCity();
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // An empty push and one of a kind the app doesn't know, with nothing to show: no notification.
        fcm.onMessageReceived(new RemoteMessage.Builder("device-1").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("device-1").setData(Map.of("type", "tariff_changed", "id", "7")).build());
        AppDriver.settle();
        assertEquals(0, notifications.size());

        fcm.onMessageReceived(new RemoteMessage.Builder("device-1")
                .setData(Map.of("type", "chat_message", "order_id", "12a", "title", "Driver", "body", "Hello")).build());
        assertEquals(1, notifications.size());

        // The reply typed into the notification goes to the chat service the system starts.
        Notification.Action reply = notifications.getAllNotifications().get(0).actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("MESSAGE_TO_DRIVER", "Coming out");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(main, 0, typed);
        Intent started = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(ChatNotifyService.class.getName())) {
            started = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        }
        ChatNotifyService service = Robolectric.buildService(ChatNotifyService.class, started).create().startCommand(0, 1).get();
        AppDriver.settle();

        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.size());
    }
}
