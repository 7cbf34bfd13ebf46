package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A chat push: the driver's message is shown, and the reply typed into the notification reaches the order's chat. */
@RunWith(TaxophoneTestRunner.class)
public class ChatPushTest {

    /** A request to the stand-in server (with the client's session when a phone is given): its answer's data. */
    public static JsonObject post(String path, String phone, String json) {
        // Any IOException, including the one HttpURLConnection throws on an error status when the
        // answer is read, becomes an AssertionError that fails the calling test.
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(stubserver.StubServer.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (phone != null) {
                // The phone itself is sent as the session token. With a null phone no header is
                // sent, as for the driver's request below.
                connection.setRequestProperty("X-Auth-Token", phone);
            }
            connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            try (java.io.InputStream in = connection.getInputStream()) {
                // Only the answer's "data" member is returned; Gson gives null when it is missing.
                return JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("data");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The system starts the service the app asked for and hands it the intent. */
    static <T extends android.app.Service> T runService(Activity screen, Class<T> type) {
        // Each call removes one started intent, so intents for other services that come before the
        // match are dropped. If none matches, an AssertionError is thrown.
        for (Intent asked; (asked = Shadows.shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
            if (asked.getComponent().getClassName().equals(type.getName())) {
                T service = Robolectric.buildService(type, asked).create().startCommand(0, 1).get();
                // This waits at most 20 × 200 ms. The service is returned even if it never stopped
                // itself, so callers assert isStoppedBySelf.
                for (int i = 0; i < 20 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
                    AppDriver.wait(200);
                }
                AppDriver.settle();
                return service;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Types the reply into the notification's reply action and sends it, as the system's notification shade does. */
    static void reply(Activity screen, Notification notification, String text) throws Exception {
        // The first action is taken to be the reply action.
        Notification.Action action = notification.actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // addResultsToIntent copies only the keys the action's remote inputs declare, so this key
        // must equal one of theirs or the reply arrives empty.
        results.putCharSequence("MESSAGE_TO_DRIVER", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        // The typed intent is the fill-in intent: its remote input results are merged into the
        // pending intent's own intent when it is sent.
        action.actionIntent.send(screen, 0, typed);
        AppDriver.settle();
    }

    @Test
    public void theDriversMessageIsShownAndTheReplyReachesTheChat() throws Exception {
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        Activity main = PushTest.signedInDevice(fcm, PushTest.PHONE);
        // The client orders on the main screen, waits on the crew screen for the car, and goes back.
        MainScreenOrders.onMainScreen(main);
        Activity crew = MainScreenOrders.crewScreen(main);
        TextView info = crew.findViewById(R.id.order_content_info_text);
        // This waits at most 15 × 1 s for the crew screen to report the car on its way.
        for (int i = 0; i < 15 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        MainScreenOrders.back(crew);
        // The first order in the client's list is taken as the one just placed.
        long orderId = AppDriver.server("orders", PushTest.PHONE).getAsJsonObject().getAsJsonArray("orders").get(0)
                .getAsJsonObject().get("order_id").getAsLong();
        // The driver's app writes into the order's chat.
        post("driver/chat/send", null, "{\"order_id\": " + orderId + ", \"message\": \"I am downstairs\"}");
        PushTest.deliver(fcm);

        Notification chat = null;
        // The loop keeps the last notification on the chat_message channel. If there is none, chat
        // stays null and the next line throws.
        for (Notification shown : PushTest.shown(main)) {
            chat = "chat_message".equals(shown.getChannelId()) ? shown : chat;
        }
        assertEquals("I am downstairs", Shadows.shadowOf(chat).getContentText().toString());

        reply(main, chat, "Coming out");
        // The service must stop itself once the reply is handled, and only then is the chat read.
        assertTrue(Shadows.shadowOf(runService(main, ChatNotifyService.class)).isStoppedBySelf());
        JsonArray messages = AppDriver.server("orders/chat?order_id=" + orderId, PushTest.PHONE).getAsJsonObject().getAsJsonArray("messages");
        // The reply has to be the newest message, after the driver's.
        JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("Coming out", last.get("text").getAsString());
        assertEquals("client", last.get("sender_type").getAsString());
    }
}
