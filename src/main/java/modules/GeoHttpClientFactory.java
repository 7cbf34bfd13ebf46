package modules;

import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

/**
 * Hands out what GeoHttpClientModule.provideHttpClientBuilder builds; nothing is cached, each call asks the module again.
 */
public final class GeoHttpClientFactory {
    private GeoHttpClientFactory() {
    }

    public static OkHttpClient.Builder provide(GeoHttpClientModule module) {
        return Preconditions.checkNotNullFromProvides(module.provideHttpClientBuilder());
    }
}
