package com.zenrenix.taxophone.provider.application_provider.models;

/** The version of the server's API the app talks to: server part and client part. */
public class ApiVersion {

    private static final ApiVersion UNKNOWN = new ApiVersion(0, 0);

    private final int server;
    private final int client;

    public ApiVersion(int server, int client) {
        this.server = server;
        this.client = client;
    }

    /** The version used when the server's is not known: below every real one. */
    public static ApiVersion getUnknown() {
        return UNKNOWN;
    }

    /** True when this version is older than other. */
    public boolean lessThen(ApiVersion other) {
        if (server != other.server) {
            return server < other.server;
        }
        return client < other.client;
    }
}
