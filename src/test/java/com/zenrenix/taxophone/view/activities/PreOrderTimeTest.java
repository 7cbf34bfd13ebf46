package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import java.util.Calendar;

/**
 * A pre-order with a comment: the time row of the order's tabs opens the date and time picker; a time already past is
 * raised to the earliest, then tomorrow's picked again; the tab shows the time picked last, the panel shows the comment
 * field, and the footer's order, tapped on the pre-order page, reaches the server with that time and the
 * comment typed, with no auction warning at a user's pace; Back from the crew screen shows the address boxes.
 */
@RunWith(TaxophoneTestRunner.class)
public class PreOrderTimeTest {

    private static final String PHONE = "79001112255";

    @Test
    public void aTimePickedAndACommentReachTheServer() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.leavePreScreen(main);
        route(main, R.id.departure_address_container, "Lenina", "Lenina, 1");
        route(main, R.id.arrival_address_container, "Mira", "Mira, 5");
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        AppDriver.wait(1000);
        // The requirements page shows; two swipes to the left bring the pre-order page.
        ViewPager pager = PaymentScreens.find(main.findViewById(R.id.main_view_container), ViewPager.class);
        swipe(pager);
        swipe(pager);
        View page = (View) main.findViewById(R.id.pre_order_now).getParent();
        TextView tab = ((View) main.findViewById(R.id.select_requirements_tab_view).getParent()).findViewById(R.id.pre_order_time);

        // A time already past (today 00:00) is raised to the earliest pre-order time, which the tab shows.
        String earliestBefore = earliest();
        pick(page, Calendar.getInstance(), 0, 0);
        String earliestAfter = earliest();
        assertTrue(tab.getText().toString(), tab.isShown()
                && (tab.getText().toString().equals(earliestBefore) || tab.getText().toString().equals(earliestAfter)));

        // Picked again: tomorrow 11:05; the tab shows it instead.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pick(page, tomorrow, 11, 5);
        String shown = String.format("%1$td.%1$tm 11:05", tomorrow);
        assertEquals(shown, tab.getText().toString());
        assertTrue(tab.isShown());

        // The comment field shows on the time's step; the client types and orders from the page.
        TextView comment = main.findViewById(R.id.menu_comment);
        assertTrue(comment.isShown());
        comment.requestFocus();
        comment.setText("Gate 2, ring twice");
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        // The checks ask: the client keeps cash and the bonuses, each about 1.5 s after the last closed, as a user does;
        // the departure's zone is the phone's, so the time needs no confirming. A client without auctions is not told that
        // the price can't be offered for a pre-order.
        for (Dialog question; (question = ShadowDialog.getLatestDialog()) != null && question.isShowing(); ) {
            View shownQuestion = question.getWindow().getDecorView();
            assertNull(AppDriver.findText(shownQuestion, main.getString(R.string.auction_pre_order_error)));
            assertTrue(AppDriver.findText(shownQuestion, "Pay for the trip from the personal account ?") != null
                    || AppDriver.findText(shownQuestion, "You have 0 bonuses") != null);
            AppDriver.findText(shownQuestion, main.getString(R.string.app_no)).performClick();
            AppDriver.wait(1500);
        }

        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        assertTrue(main.findViewById(R.id.departure_address_container).isShown());

        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(String.format("%1$tY%1$tm%1$td110500", tomorrow), order.get("source_time").getAsString());
        assertEquals("Gate 2, ring twice", order.get("comment").getAsString());
    }

    /** The time row opens the picker: the day and time set, then OK. */
    private static void pick(View page, Calendar day, int hour, int minute) {
        page.findViewById(R.id.pre_order_time).performClick();
        AppDriver.settle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        PaymentScreens.find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = PaymentScreens.find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.wait(500);
    }

    /** A finger's swipe from right to left across the pager. */
    private static void swipe(ViewPager pager) {
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            AppDriver.wait(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    pager.getWidth() * (0.9f - 0.08f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        AppDriver.wait(1000);
    }

    /** The earliest pre-order time as the tab reads it: 30 minutes from now, on the 5 minutes' grid. */
    private static String earliest() {
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.MINUTE, 30 + (5 - earliest.get(Calendar.MINUTE) % 5) % 5);
        return String.format("%1$td.%1$tm %1$tH:%1$tM", earliest);
    }

    /** Types into the address box, as the keyboard does, and chooses the found house's first entrance. */
    public static void route(Activity main, int container, String typed, String house) {
        if (container == R.id.departure_address_container) {
            AppDriver.tap(main.findViewById(container).findViewById(R.id.compound_simple_clickable));
        }
        TextView input = main.findViewById(container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText(typed);
        AppDriver.wait(2000);
        assertTrue(AppDriver.tapText(main, house));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
    }
}
