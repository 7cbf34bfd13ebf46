package modules;

import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

/**
 * Hands out what YandexHttpClientModule.provideHttpClientBuilder builds; nothing is cached, each call asks the module again.
 */
public final class YandexHttpClientFactory {
    private YandexHttpClientFactory() {
    }

    public static OkHttpClient.Builder provide(YandexHttpClientModule module) {
        return Preconditions.checkNotNullFromProvides(module.provideHttpClientBuilder());
    }
}
