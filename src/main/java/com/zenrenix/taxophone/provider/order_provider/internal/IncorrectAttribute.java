package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/**
 * A value of the order the server refused: its message, and whether the client may change it and
 * send the order again.
 */
public class IncorrectAttribute {

    private final String message;
    private final boolean editable;

    public IncorrectAttribute(String message, boolean editable) {
        this.message = message;
        this.editable = editable;
    }

    /** Null when the response refused no value. */
    public static IncorrectAttribute from(OrderForCreatingResponse response) {
        if (response == null || !response.isIncorrectAttrValue()) {
            return null;
        }
        return new IncorrectAttribute(response.getIncorrectAttrMessage(),
                response.data != null && response.data.canCreateOrder);
    }

    public String getMessage() {
        return message;
    }

    public boolean isEditable() {
        return editable;
    }
}
