package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import java.util.Calendar;

/** A pre-order: the time row of the order's tabs opens the date and time picker, and the time picked is the order's. */
@RunWith(TaxophoneTestRunner.class)
public class PreOrderTimeTest {

    @Test
    public void aTimePickedIsTheOrdersTime() {
        Activity main = AppDriver.signIn("79001112255");
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        AppDriver.wait(1000);
        View page = (View) main.findViewById(R.id.pre_order_now).getParent();
        page.findViewById(R.id.pre_order_time).performClick();
        AppDriver.settle();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        PaymentScreens.find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        TimePicker time = PaymentScreens.find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(10);
        time.setMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.wait(500);

        String shown = String.format("%1$td.%1$tm 10:30", tomorrow);
        assertNotNull(shown, AppDriver.findText(main.getWindow().getDecorView(), shown));
    }
}
