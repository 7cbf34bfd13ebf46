package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A special-transport bundle in work: the push of its order's vehicle opens the bundle's status screen, which follows it. */
@RunWith(TaxophoneTestRunner.class)
public class BundlePushTest {

    @Test
    public void theBundleOrdersPushOpensTheBundleStatus() {
        // One listener instance is shared by signedInDevice and deliver, so both act on the same
        // service.
        FcmMsgListenerService fcm = Robolectric.setupService(FcmMsgListenerService.class);
        Activity main = PushTest.signedInDevice(fcm, PushTest.PHONE);
        // The client's bundle of one special vehicle, made and confirmed from another device of the client.
        long bundleId = ChatPushTest.post("bundles/create", PushTest.PHONE, "{\"type_id\": 1, \"duration\": 60, "
                + "\"transport_items\": [{\"crew_type\": {\"id\": 4}}], \"addresses\": [{\"lat\": 54.9885, \"lon\": 73.369, \"city\": \"Omsk\"}]}")
                .get("order_bundle_id").getAsLong();
        ChatPushTest.post("bundles/confirm?order_id=" + bundleId, PushTest.PHONE, "{}");
        PushTest.deliver(fcm);

        // Only the first shown notification is checked, so it must be the crew assignment.
        Notification assigned = PushTest.shown(main).get(0);
        assertEquals("crew assigned", Shadows.shadowOf(assigned).getContentText().toString());
        Activity status = AppDriver.next(PushTest.tap(main, assigned));
        assertTrue(String.valueOf(status), status instanceof BundlesStatusActivity);
        // This polls at most 10 × 500 ms, about 5 seconds, because the status screen loads the
        // bundle's state asynchronously.
        for (int i = 0; i < 10 && AppDriver.findText(status.getWindow().getDecorView(), "Vehicle assigned") == null; i++) {
            AppDriver.wait(500); // the bundle's state loads (later on a busy machine)
        }
        assertNotNull(AppDriver.findText(status.getWindow().getDecorView(), "Vehicle assigned"));

        // Index 0 must be the bundle created above, so this relies on the client having no other
        // bundle.
        JsonObject bundle = AppDriver.server("bundles", PushTest.PHONE).getAsJsonObject().getAsJsonArray("order_bundles").get(0).getAsJsonObject();
        assertEquals(bundleId, bundle.get("id").getAsLong());
        assertEquals("in_work", bundle.get("state").getAsString());
    }
}
