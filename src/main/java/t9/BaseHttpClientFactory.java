package t9;

import okhttp3.OkHttpClient;

/**
 * Base of the HTTP client factories: each server's factory builds the OkHttp client its API uses.
 */
public abstract class BaseHttpClientFactory {
    public abstract OkHttpClient.Builder createHttpClient();

    /** The connect timeout of the clients, in milliseconds, as the other API factories use. */
    protected long getTimeout() {
        return 15_000L;
    }
}
