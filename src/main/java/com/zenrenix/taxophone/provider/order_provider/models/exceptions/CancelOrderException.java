package com.zenrenix.taxophone.provider.order_provider.models.exceptions;

import java.io.IOException;

/** The server refused to cancel the order (it can no longer be cancelled). */
public class CancelOrderException extends IOException {

    public CancelOrderException() {
        super("order cannot be cancelled");
    }
}
