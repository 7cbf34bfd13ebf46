package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import app.order.OrderFacade;

/** Ordering a taxi: from the start, the main screen opens with its order panel and the operator's order settings. */
@RunWith(TaxophoneTestRunner.class)
public class OrderTaxiTest {

    @Test
    public void mainScreenOpensWithTheOrderPanel() {
        Activity main = AppDriver.chooseCity();

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        ViewGroup panel = main.findViewById(R.id.main_activity_view_container);
        assertTrue(panel.getChildCount() > 0);
        assertNotNull(main.findViewById(R.id.footer_button));
        // The server's order settings reached the screen: it offers a pre-order.
        assertTrue(OrderFacade.getInstance().isPreOrderEnabled());
    }
}
