package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderFacade;

/** Following an order: the crew screen keeps loading the order as the stand-in server moves it on, and opens the finish screen at the end. */
@RunWith(TaxophoneTestRunner.class)
public class TrackOrderTest {

    static AddressBeforeCreating place(double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating("Omsk");
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setCity("Omsk");
        return address;
    }

    /** Creates an order through the facade from the first screen and opens the crew screen on it (with its chat when asked). */
    static Activity openOrderScreen(boolean chat) {
        Activity start = AppDriver.launch();
        OrderFacade facade = OrderFacade.getInstance();
        facade.getOrder().setDepartureAddress(place(54.9885, 73.369));
        facade.getOrder().addDestinationAddress(place(54.975, 73.395));
        facade.setSelectedCrewGroup(1);
        facade.createOrder();
        AppDriver.settle();
        assertNotNull(facade.getActiveOrder());
        if (chat) {
            SelectCrewActivity.launch(start);
        } else {
            SelectCrewActivity.launch(start, null);
        }
        Activity screen = AppDriver.next(start);
        assertEquals(SelectCrewActivity.class, screen.getClass());
        return screen;
    }

    @Test
    public void followsTheOrderUntilItFinishes() {
        Activity screen = openOrderScreen(false);
        OrderFacade facade = OrderFacade.getInstance();
        List<String> states = new ArrayList<>();
        boolean finishShown = false;
        for (int i = 0; i < 40 && !finishShown; i++) {
            AppDriver.settle();
            if (facade.getActiveOrder() != null && !states.contains(facade.getActiveOrder().getState())) {
                states.add(facade.getActiveOrder().getState());
            }
            for (Intent intent; (intent = Shadows.shadowOf(screen).getNextStartedActivity()) != null; ) {
                finishShown |= intent.getComponent().getClassName().equals(FinishOrderActivity.class.getName());
            }
        }
        assertTrue(states.toString(), states.containsAll(List.of("crew_at_place", "client_inside")));
        assertTrue(finishShown);
    }
}
