package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/**
 * Where the creation of an order stands after the server's answer: the code, the new order's id
 * (when created) and the server's message.
 */
public class OrderCreationState {

    private final int code;
    private final Long orderId;
    private final String message;

    public OrderCreationState(int code, Long orderId, String message) {
        this.code = code;
        this.orderId = orderId;
        this.message = message;
    }

    public static OrderCreationState from(OrderForCreatingResponse response) {
        if (response == null) {
            return null;
        }
        return new OrderCreationState(response.code, response.getOrderId(),
                response.data != null ? response.data.message : null);
    }

    public boolean isCreated() {
        return code == OrderForCreatingResponse.CODE_OK && orderId != null;
    }

    public int getCode() {
        return code;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getMessage() {
        return message;
    }
}
