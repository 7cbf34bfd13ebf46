/*
 * Walks a first start into a one-service city. The test taps one row of the city list twice in
 * quick succession and takes the first screen that tap started. It checks that any second queued
 * start is not another loading screen, then starts the loading screen itself and follows it to the
 * main screen.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The first start in a city with one taxi service (Tara): no service choice, the main screen with that service. */
@RunWith(TaxophoneTestRunner.class)
public class SelectCityTest {

    @Test
    public void cityWithOneServiceOpensMainScreenWithIt() {
        Activity city = AppDriver.next(AppDriver.launch());
        RecyclerView cities = city.findViewById(R.id.select_city_recycler);
        assertEquals("Tara", ((TextView) AppDriver.findText(cities, "Tara")).getText().toString());

        // The row at position 1 is tapped; the check above proves only that Tara is listed, not
        // where, so a reordered city list would change the city picked.
        AppDriver.tapItem(cities, 1);
        AppDriver.tapItem(cities, 1); // a quick second tap, before the pick is confirmed: it still opens one loading
        AppDriver.wait(300);
        Intent started = Shadows.shadowOf(city).getNextStartedActivity();
        Intent before = Shadows.shadowOf(city).peekNextStartedActivity();
        // getNextStartedActivity already removed the first start from the queue, so this peek sees
        // only a second one, which must not be another InitialActivity.
        assertTrue(String.valueOf(before), before == null || !InitialActivity.class.getName().equals(before.getComponent().getClassName()));
        Activity loading = AppDriver.start(started, city);
        assertTrue(String.valueOf(loading), loading instanceof InitialActivity);
        Activity main = AppDriver.next(loading);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The drawer naming a service proves one was picked although no service screen was shown.
        assertEquals("City Taxi", ((TextView) main.findViewById(R.id.nav_item_about_company_name)).getText().toString());
    }
}
