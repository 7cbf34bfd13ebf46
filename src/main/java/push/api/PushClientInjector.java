/*
 * Replaces a provider's package-visible OkHttp builder with the given one.
 */
package push.api;

import okhttp3.OkHttpClient;

public abstract class PushClientInjector {
    public static void injectClient(PushApiProvider provider, OkHttpClient.Builder client) {
        provider.client = client;
    }
}
