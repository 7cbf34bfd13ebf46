package com.zenrenix.taxophone.provider.order_provider.internal;

/** The source the errors of order requests are logged under. */
public final class OrderErrorMapper {

    private OrderErrorMapper() {
    }
}
