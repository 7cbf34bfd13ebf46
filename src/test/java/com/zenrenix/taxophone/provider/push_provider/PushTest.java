package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;

@RunWith(TaxophoneTestRunner.class)
public class PushTest {

    @Test
    public void aPushMessageIsShownAndItsTapCarriesItsDataToTheLoadingScreen() throws Exception {
        Activity main = AppDriver.launch();
        HashMap<String, String> data = new HashMap<>();
        data.put("type", "news");
        data.put("title", "Hello");
        data.put("body", "A new tariff");
        new FcmMsgListenerService().onMessageReceived(new RemoteMessage.Builder("taxophone@fcm").setData(data).build());

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Hello", Shadows.shadowOf(shown.get(0)).getContentTitle().toString());

        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(InitialActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(data, tap.getSerializableExtra("com.zenrenix.taxophone.push_extra"));
    }
}
