package com.zenrenix.taxophone.provider.order_provider.internal;

/** The check of the preliminary cost against the one shown. */
public final class PreliminaryCostChecker {

    private PreliminaryCostChecker() {
    }

    /** The preliminary cost differs from the one shown to the client. */
    public static class CostDifferenceException extends RuntimeException {
        public CostDifferenceException() {
            super("the preliminary cost differs");
        }
    }
}
