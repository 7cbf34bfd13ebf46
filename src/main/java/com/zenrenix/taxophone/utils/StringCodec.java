package com.zenrenix.taxophone.utils;

/**
 * The project's codec for the strings it hides from a reader is not rebuilt here: no hidden string
 * is decoded. {@link #decode} hands back its argument as text, unchanged, so the callers run (the
 * osmdroid user agent is that text).
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(int value) {
        return String.valueOf(value);
    }
}
