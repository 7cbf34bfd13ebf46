package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.order.OrderFacade;

@RunWith(TaxophoneTestRunner.class)
public class CurrentOrdersTest {

    private static AddressBeforeCreating place(double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating("Omsk");
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setCity("Omsk");
        return address;
    }

    @Test
    public void listsTheLiveOrderMadeThroughTheApp() {
        Activity start = AppDriver.launch();
        OrderFacade facade = OrderFacade.getInstance();
        facade.getOrder().setDepartureAddress(place(54.9885, 73.369));
        facade.getOrder().addDestinationAddress(place(54.975, 73.395));
        facade.setSelectedCrewGroup(1);
        facade.createOrder();
        AppDriver.settle();

        CurrentOrdersActivity.start(start, app.currentorders.binding.CurrentOrdersTab.ORDERS);
        Activity screen = AppDriver.next(start);
        assertEquals(1, ((CurrentOrdersActivity) screen).view.getCurrentOrders().size());
    }
}
