package com.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.service.AgreementsLoadService;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import stubserver.Clients;

/**
 * The operator asks for its agreements; a client signed in at Tara chooses Omsk in the settings: the agreements service
 * loads them, and the main screen of Omsk's taxi service, at the next start, asks the client to accept those not yet accepted: the client
 * opens each document's page, ticks it and accepts; the server keeps the acceptance for the client.
 */
@RunWith(TaxophoneTestRunner.class)
public class AgreementsLoadTest {

    @Test
    public void aSignedInClientsCityChoiceLoadsTheAgreements() throws IOException {
        Clients.askForAgreements();
        Activity city = AppDriver.next(AppDriver.launch());
        AppDriver.tapItem(city.findViewById(R.id.select_city_recycler), 1);
        AppDriver.wait(300);
        Activity main = AppDriver.next(AppDriver.next(city));
        Activity auth = AppDriver.openSignIn(main);
        // The sign-in screen opens on the phone step, with no error shown.
        assertNotNull(auth.findViewById(R.id.user_phone));
        assertNull(AppDriver.findText(auth.getWindow().getDecorView(), auth.getString(R.string.dialog_about_unable_to_cancel_order_title)));
        AppDriver.askCode(auth, PushTest.PHONE);
        AppDriver.typeCode(auth, stubserver.StubServer.codeFor(PushTest.PHONE));
        AppDriver.grantPermissions(main);

        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_settings).performClick();
        AppDriver.wait(200);
        Activity settings = AppDriver.next(main);
        settings.findViewById(R.id.layout_settings_change_city_clickable).performClick();
        AppDriver.wait(200);
        Activity cities = AppDriver.next(settings);
        AppDriver.tapItem(cities.findViewById(R.id.select_city_recycler), 0);
        AppDriver.wait(300);
        assertTrue(Shadows.shadowOf(ChatPushTest.runService(cities, AgreementsLoadService.class)).isStoppedBySelf());

        Activity services = AppDriver.next(cities);
        AppDriver.tapItem(services.findViewById(R.id.select_city_recycler), 0);
        services.findViewById(R.id.select_city_button).performClick();
        AppDriver.settle();
        // The main screen that stands takes the choice; the loaded agreements are asked at the next start.
        assertSame(main, AppDriver.next(services));
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        Activity newMain = AppDriver.next(start);
        Activity policy = AppDriver.next(newMain);
        // The poll the server holds may open first (PollTest): the client closes it for now.
        while (policy instanceof com.zenrenix.taxophone.ui.polls.PollsActivity) {
            com.zenrenix.taxophone.ui.polls.PollTest.goThrough(newMain, policy);
            policy = AppDriver.next(newMain);
        }
        assertTrue(String.valueOf(policy), policy instanceof PrivacyPolicyActivity);
        int asked = 0;
        for (JsonElement agreement : ChatPushTest.post("auth/agreements", PushTest.PHONE, "{}").getAsJsonArray("agreements")) {
            assertEquals(false, agreement.getAsJsonObject().get("accepted").getAsBoolean());
            String title = agreement.getAsJsonObject().get("title").getAsString();
            TextView link = AppDriver.findText(policy.getWindow().getDecorView(), title);
            // The document's link opens its page, which the server serves; the client ticks it.
            link.performClick();
            Intent page = Shadows.shadowOf(policy).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(read(page.getDataString()).contains(title));
            ((ViewGroup) link.getParent()).getChildAt(0).performClick();
            asked++;
        }
        assertEquals(2, asked);
        policy.findViewById(R.id.privacy_accept).performClick();
        AppDriver.settle();
        assertTrue(policy.isFinishing());
        // The server keeps the acceptance for the client.
        for (JsonElement agreement : ChatPushTest.post("auth/agreements", PushTest.PHONE, "{}").getAsJsonArray("agreements")) {
            assertEquals(true, agreement.getAsJsonObject().get("accepted").getAsBoolean());
        }
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
