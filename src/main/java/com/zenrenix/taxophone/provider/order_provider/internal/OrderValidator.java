package com.zenrenix.taxophone.provider.order_provider.internal;

/** The check of an order before it is sent. */
public final class OrderValidator {

    private OrderValidator() {
    }

    /** The order is not complete or not consistent. */
    public static class ValidationException extends RuntimeException {
        public ValidationException() {
            super("the order is not valid");
        }

        public ValidationException(String message) {
            super(message);
        }
    }
}
