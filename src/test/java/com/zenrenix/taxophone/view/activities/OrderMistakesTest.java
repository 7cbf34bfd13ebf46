package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

/** A mistake on the main screen: a destination searched that the city does not have. */
@RunWith(TaxophoneTestRunner.class)
public class OrderMistakesTest {

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        Activity main = AppDriver.signIn("79001112244");
        TextView input = main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText("Nowhere");
        AppDriver.wait(1000);
        AppDriver.wait(1000);

        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.suggested_nothing_found_msg)));
        assertEquals("Nowhere", input.getText().toString());
    }
}
