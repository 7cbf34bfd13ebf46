package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * Calling the driver: the call button waits while the driver's call back is asked of the server after the operator's delay;
 * a network lost meanwhile is told on the crew screen.
 */
@RunWith(TaxophoneTestRunner.class)
public class CallDriverTest {

    @Test
    public void asksTheDriverToCallBack() {
        String phone = "79001112204";
        Activity screen = FollowSteps.crewScreen(phone);
        assertNotNull(FollowSteps.waitForText(screen, "Chat", 15));
        View call = screen.findViewById(R.id.driver_call_button);
        call.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.settle();
        assertFalse("calling waits for the call back", call.findViewById(R.id.order_button_clickable_back).isEnabled());

        for (int i = 0; i < 6; i++) {
            AppDriver.wait(1000);
        }
        assertEquals("driver", FollowSteps.order(phone).get("call_back_requested").getAsString());

        // The phone then loses its network, as the platform tells it: the crew screen says so.
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : manager.getAllNetworkInfo()) {
            Shadows.shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull("no internet told of", FollowSteps.waitForText(screen, screen.getString(R.string.no_internet_connection), 5));
    }
}
