package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the bundles the client has created in this session. */
public final class JaldaToCache {

    private static final Set<Long> KEYS = Collections.synchronizedSet(new LinkedHashSet<>());

    private JaldaToCache() {
    }

    public static Set<Long> getKeys() {
        synchronized (KEYS) {
            return new LinkedHashSet<>(KEYS);
        }
    }

    public static void add(long key) {
        KEYS.add(key);
    }

    public static void clear() {
        KEYS.clear();
    }
}
