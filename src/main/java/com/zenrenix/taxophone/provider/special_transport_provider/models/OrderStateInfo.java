package com.zenrenix.taxophone.provider.special_transport_provider.models;

/** A special-transport order's id with the state a push message reported for it. */
public class OrderStateInfo {

    private final long orderId;
    private final JaldaToOrderStatus status;

    public OrderStateInfo(long orderId, JaldaToOrderStatus status) {
        this.orderId = orderId;
        this.status = status;
    }

    public long getOrderId() {
        return orderId;
    }

    public JaldaToOrderStatus getStatus() {
        return status;
    }
}
