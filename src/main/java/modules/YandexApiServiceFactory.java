package modules;

import app.di2.YandexAdapter;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the YandexApiService held by YandexAdapter; the component wraps it in DoubleCheck so it is made once.
 */
public final class YandexApiServiceFactory implements Factory<YandexApiService> {
    private final YandexAdapter module;

    public YandexApiServiceFactory(YandexAdapter module) {
        this.module = module;
    }

    @Override
    public YandexApiService get() {
        return provideYandexApiService(module);
    }

    public static YandexApiServiceFactory create(YandexAdapter module) {
        return new YandexApiServiceFactory(module);
    }

    public static YandexApiService provideYandexApiService(YandexAdapter instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideYandexApiService());
    }
}
