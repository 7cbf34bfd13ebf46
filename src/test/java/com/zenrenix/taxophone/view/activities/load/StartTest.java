package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import location.LocationProvider;

/** The first start: the launcher offers the server's cities, then its taxi services, and opens the main screen. */
@RunWith(TaxophoneTestRunner.class)
public class StartTest {

    @Test
    public void firstStartChoosesCityAndServiceThenOpensMainScreen() {
        Activity city = AppDriver.next(AppDriver.launch());
        assertTrue(city instanceof SelectCityActivity);
        RecyclerView cities = city.findViewById(R.id.select_city_recycler);
        assertEquals(2, cities.getAdapter().getItemCount());

        AppDriver.tapItem(cities, 0);
        AppDriver.wait(300);
        Activity service = AppDriver.next(city);
        assertTrue(service instanceof SelectVtmActivity);
        assertEquals("Omsk", LocationProvider.getInstance().getCurrentCity().getName());

        AppDriver.tapItem(service.findViewById(R.id.select_city_recycler), 0);
        service.findViewById(R.id.select_city_button).performClick();
        AppDriver.settle();
        Activity loading = AppDriver.next(service);
        assertTrue(loading instanceof InitialActivity);
        assertEquals("city-taxi", LocationProvider.getInstance().getVtmKey());

        Intent opened = Shadows.shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
