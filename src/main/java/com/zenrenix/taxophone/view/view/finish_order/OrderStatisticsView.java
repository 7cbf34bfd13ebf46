package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

/**
 * The order statistics block of the finish-order payment screen: NewOrderStatisticsView with a
 * display type. In the "payment" type the detail rows stay collapsed under the header, the
 * payment options list below shows the split.
 */
public class OrderStatisticsView extends NewOrderStatisticsView {

    public static final String DISPLAY_TYPE_PAYMENT = "payment";

    private String currentDisplayType;

    public OrderStatisticsView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCurrentDisplayType() {
        return currentDisplayType;
    }

    public void setCurrentDisplayType(String displayType) {
        this.currentDisplayType = displayType;
        setCollapsed(DISPLAY_TYPE_PAYMENT.equals(displayType));
    }

    /** Binds the header and the detail rows again from the current order. */
    public void updateView() {
        refreshData();
    }
}
