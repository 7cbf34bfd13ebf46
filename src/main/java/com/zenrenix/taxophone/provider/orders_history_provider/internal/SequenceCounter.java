package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the history requests one after another, starting at 1.
 */
public class SequenceCounter {

    private final AtomicInteger value = new AtomicInteger();

    public int next() {
        return value.incrementAndGet();
    }
}
