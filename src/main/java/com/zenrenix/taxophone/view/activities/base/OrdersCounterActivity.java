/*
 * Base screen that shows the client's order count in a TextView and swaps it for a plus sign when
 * JaldaToOrderManager allows a new order.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.AppFinishActivity;

import app.melmeza.JaldaToOrderManager;

public class OrdersCounterActivity extends AppFinishActivity {

    /** The client's orders count changed; a screen showing the counter redraws it with updateCounterView. */
    public void onOrdersCounterChanged() {
    }

    /**
     * With zero orders and canUseJaldaToNow() true, the view shows "＋" in
     * family_invite_comment_size; every other case shows the number in small_text_size.
     * getDimension returns pixels, hence COMPLEX_UNIT_PX.
     */
    protected void updateCounterView(int orderCount, TextView counterTextView) {
        String orderCountText = String.valueOf(orderCount);
        boolean shouldShowAddButton = orderCount == 0 && JaldaToOrderManager.getInstance().canUseJaldaToNow();
        if (shouldShowAddButton) {
            counterTextView.setText("＋");
            counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.family_invite_comment_size));
        } else {
            counterTextView.setText(orderCountText);
            counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
        }
    }
}
