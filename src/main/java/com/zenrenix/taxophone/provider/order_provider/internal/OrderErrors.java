package com.zenrenix.taxophone.provider.order_provider.internal;

/** Why creating or changing an order stopped; the order screens tell them apart. */
public final class OrderErrors {

    private OrderErrors() {
    }

    /** The cost changed since the client saw it. */
    public static class CostChangedException extends RuntimeException {
        public CostChangedException() {
            super("the order's cost changed");
        }
    }

    /** No crew of the chosen group is available. */
    public static class UnavailableException extends RuntimeException {
        public UnavailableException() {
            super("no crew available");
        }
    }

    /** The preliminary cost could not be had or is not valid. */
    public static class OrderCostException extends RuntimeException {
        public OrderCostException() {
            super("the order's cost is not valid");
        }
    }

    /** The order lacks what it needs (addresses, crew group ...). */
    public static class OrderSetupException extends RuntimeException {
        public OrderSetupException() {
            super("the order is not set up");
        }
    }

    /** The request may be repeated. */
    public static class RetryException extends RuntimeException {
        public RetryException() {
            super("retry");
        }
    }
}
