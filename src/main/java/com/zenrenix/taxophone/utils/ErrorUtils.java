package com.zenrenix.taxophone.utils;

/** The server error code an error message carries (0 when it carries none). */
public final class ErrorUtils {

    private ErrorUtils() {
    }

    public static int getErrorCode(String message) {
        return NumberUtils.parseErrorCode(message);
    }
}
