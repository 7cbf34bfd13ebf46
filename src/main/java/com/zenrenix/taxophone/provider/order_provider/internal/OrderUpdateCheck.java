package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * The order a refused update is checked against before it is sent again.
 */
public interface OrderUpdateCheck {

    /** The client confirmed the order, so a refused update may be re-validated and sent again. */
    boolean isConfirmed();
}
