package com.zenrenix.taxophone.provider.order_provider.internal;

/** The cost check before an order is sent. */
public final class CostValidator {

    private CostValidator() {
    }

    /** The cost the server computes now differs from the one the client confirmed. */
    public static class CostChangedException extends RuntimeException {
        public CostChangedException() {
            super("the cost changed");
        }
    }
}
