package com.zenrenix.taxophone.ui.bundles_history;

import android.app.Activity;
import android.view.ViewGroup;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The bundles history screen, opened from the start as the menu opens it; back on its list closes it. */
@RunWith(TaxophoneTestRunner.class)
public class BundlesHistoryTest {

    @Test
    public void opensWithItsListAndBackCloses() {
        Activity start = AppDriver.launch();
        BundlesSimpleHistoryActivity.start(start, false, null);
        Activity history = AppDriver.next(start);
        assertTrue(history instanceof BundlesSimpleHistoryActivity);
        assertFalse(history.isFinishing());

        ViewGroup container = history.findViewById(R.id.content_container);
        assertEquals(1, container.getChildCount());
        assertNotNull(container.getChildAt(0).findViewById(R.id.orders_history_view_content));

        history.onBackPressed();
        assertTrue(history.isFinishing());
    }
}
