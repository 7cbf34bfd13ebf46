/*
 * Runs a ride to its finish screen and applies it. It then searches the services the application
 * started for AchievementsService and runs that start by hand through Robolectric. Once the
 * service stops itself, the first achievement the server returns for the phone must be achieved
 * and match, by title, the first entry ClientInfoRepository holds.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement;
import com.zenrenix.taxophone.provider.push_provider.internal.service.AchievementsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.client.ClientInfoRepository;

/** Once the finished ride's screen closes, the achievements service loads the client's achievements, the ride's one reached. */
@RunWith(TaxophoneTestRunner.class)
public class AchievementsAfterRideTest {

    @Test
    public void theClosedFinishScreenLoadsTheAchievementTheRideReached() {
        String phone = "79001112261";
        Activity finish = FollowSteps.finishScreen(FollowSteps.crewScreen(phone));
        assertNotNull(finish);
        assertTrue(AppDriver.tapText(finish, "Apply"));

        // The system runs the service the closed screen started.
        Intent started = Shadows.shadowOf(finish.getApplication()).getNextStartedService();
        // Drops the other started services in order; started becomes null if the queue runs out
        // without the achievements service.
        while (started != null && !started.getComponent().getClassName().equals(AchievementsService.class.getName())) {
            started = Shadows.shadowOf(finish.getApplication()).getNextStartedService();
        }
        assertNotNull("the achievements service is started", started);
        // The recorded intent is passed on, so the service receives the same extras; startCommand
        // is called with flags 0 and start id 1.
        Service service = Robolectric.buildService(AchievementsService.class, started).create().startCommand(0, 1).get();
        // Waits at most 20 × 200 ms = 4 s for the service to stop itself, which marks its loading
        // done.
        for (int i = 0; i < 20 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
            AppDriver.wait(200);
        }
        assertTrue("loaded", Shadows.shadowOf(service).isStoppedBySelf());

        JsonObject first = AppDriver.server("client/achievements", phone).getAsJsonObject()
                .getAsJsonArray("achievements").get(0).getAsJsonObject();
        assertTrue(first.get("achieved").getAsBoolean());
        // The repository's first entry in getOtherClients is cast to Achievement and compared with
        // the server's first achievement.
        Achievement loaded = (Achievement) ClientInfoRepository.getInstance().getOtherClients().get(0);
        assertEquals(first.get("title").getAsString(), loaded.getTitle());
        assertTrue(loaded.isAchieved());
    }
}
