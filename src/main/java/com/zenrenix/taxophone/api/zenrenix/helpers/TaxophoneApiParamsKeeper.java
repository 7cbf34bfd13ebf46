package com.zenrenix.taxophone.api.zenrenix.helpers;

/**
 * Names of the headers the app's HTTP clients put on requests. The constants are used in the
 * Retrofit service annotations; the methods are read by the interceptors and client factories.
 */
public final class TaxophoneApiParamsKeeper {

    /** The signed-in client's token (the phone the session was opened with). */
    public static final String AUTH_HEADER = "X-Auth-Token";
    /** The operator (VTM) the request is meant for. */
    public static final String GROUP_KEY_HEADER = "X-Group-Key";
    public static final String KEY_HEADER = "X-Api-Key";
    public static final String REQUEST_ALG_HEADER = "X-Request-Alg";
    public static final String REQUEST_ALG_VALUE = "none";
    public static final String PLATFORM_SESSION_ID_HEADER = "X-Platform-Session-Id";
    public static final String PLATFORM_REQUEST_NUMBER_HEADER = "X-Platform-Request-Number";

    private TaxophoneApiParamsKeeper() {
    }

    public static String keyHeader() {
        return KEY_HEADER;
    }

    public static String requestAlgHeader() {
        return REQUEST_ALG_HEADER;
    }

    public static String requestAlgHeaderValue() {
        return REQUEST_ALG_VALUE;
    }

    public static String groupKeyHeader() {
        return GROUP_KEY_HEADER;
    }

    public static String platformSessionIdHeader() {
        return PLATFORM_SESSION_ID_HEADER;
    }

    public static String platformRequestNumber() {
        return PLATFORM_REQUEST_NUMBER_HEADER;
    }

}
