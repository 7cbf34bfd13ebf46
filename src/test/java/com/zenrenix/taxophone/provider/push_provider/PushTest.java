package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.polls.PollTest;
import com.zenrenix.taxophone.ui.polls.PollsActivity;
import com.zenrenix.taxophone.view.activities.load.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import stubserver.Push;

/** A news push: the server's message is shown under the news channel, and its tap opens the news on the loading screens. */
@RunWith(TaxophoneTestRunner.class)
public class PushTest {

    static final String PHONE = "79001112233";
    static final String TOKEN = "device-1";

    /**
     * The platform gives the device its push token; the client signs in, and the app's next start (no PIN asked for)
     * binds the token to the phone at the push server (waited for). Answers the main screen.
     */
    static Activity signedInDevice(FcmMsgListenerService fcm, String phone) {
        fcm.onNewToken(TOKEN);
        AppDriver.signIn(phone);
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, start.getString(R.string.pin_intro_skip_button));
        Activity main = AppDriver.next(start);
        for (int i = 0; i < 25 && !AppDriver.server("api/v1/tokens/check?token=" + TOKEN + "&phone=" + phone, null)
                .getAsJsonObject().get("valid").getAsBoolean(); i++) {
            AppDriver.wait(200);
        }
        // The poll the server holds opens over the main screen (PollTest): the client stops it for now, and goes on on the
        // main screen it opens, whose pre-screen (shown while the order being made has its departure) opens the route boxes.
        for (int i = 0; i < 60 && Shadows.shadowOf(main).peekNextStartedActivity() == null; i++) {
            AppDriver.wait(500);
        }
        Activity polls = AppDriver.next(main);
        assertTrue(String.valueOf(polls), polls instanceof PollsActivity);
        main = PollTest.goThrough(main, polls);
        if (main.findViewById(R.id.pre_screen_open_main_screen) != null && main.findViewById(R.id.pre_screen_open_main_screen).isShown()) {
            main.findViewById(R.id.pre_screen_open_main_screen).performClick();
            AppDriver.wait(1000);
        }
        return main;
    }

    /** The platform's part: the push messages the server made for the device reach the app's messaging service. */
    static void deliver(FcmMsgListenerService fcm) {
        for (Map<String, String> data : Push.take(TOKEN)) {
            fcm.onMessageReceived(new RemoteMessage.Builder(TOKEN).setData(data).build());
        }
    }

    static List<Notification> shown(Context context) {
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Taps the notification: the loading screen opens with its intent and hands the push on to PushActivity (what the
     * screens behind started before, e.g. the main screen's poll, is left behind).
     */
    static Activity tap(Activity behind, Notification notification) {
        while (Shadows.shadowOf(behind).getNextStartedActivity() != null) {
            AppDriver.settle();
        }
        Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        Activity loading = Robolectric.buildActivity(
                com.zenrenix.taxophone.view.activities.load.InitialActivity.class, intent).setup().get();
        AppDriver.settle();
        AppDriver.tapText(loading, loading.getString(R.string.pin_intro_skip_button));
        Activity push = AppDriver.next(loading);
        assertTrue(String.valueOf(push), push instanceof PushActivity);
        return push;
    }

    @Test
    public void aNewsPushIsShownAndItsTapOpensTheNews() {
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        Activity main = signedInDevice(fcm, PHONE);

        Push.publishNews(1);
        deliver(fcm);

        List<Notification> notifications = shown(main);
        assertEquals(1, notifications.size());
        assertEquals("Night rides", Shadows.shadowOf(notifications.get(0)).getContentTitle().toString());
        assertEquals("news", notifications.get(0).getChannelId());

        Activity news = AppDriver.next(tap(main, notifications.get(0)));
        assertTrue(String.valueOf(news), news instanceof NewsActivity);
        assertNotNull(AppDriver.findText(news.getWindow().getDecorView(), "Night rides"));
        for (JsonElement item : AppDriver.server("news", PHONE).getAsJsonObject().getAsJsonArray("news")) {
            assertEquals(item.getAsJsonObject().get("id").getAsInt() == 1, item.getAsJsonObject().get("was_read").getAsBoolean());
        }
    }
}
