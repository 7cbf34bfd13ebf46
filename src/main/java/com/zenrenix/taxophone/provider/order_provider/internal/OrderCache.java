package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

/**
 * The order the client was making when the app last left the order screens: restored to retry a
 * creation that failed.
 */
public class OrderCache implements OrderUpdateCheck {

    protected UncreatedOrder savedOrder;
    protected boolean delivery;
    protected int retries;

    public UncreatedOrder getSavedOrder() {
        return savedOrder;
    }

    public void setSavedOrder(UncreatedOrder savedOrder) {
        this.savedOrder = savedOrder;
    }

    public boolean isEmpty() {
        return savedOrder == null;
    }

    /** A saved order can be sent again while there is one. */
    public boolean canRetry() {
        return savedOrder != null;
    }

    /** A cached order stands: the client confirmed it before it was sent. */
    @Override
    public boolean isConfirmed() {
        return !isEmpty();
    }

    public boolean isDelivery() {
        return delivery;
    }
}
