package modules;

import app.di2.AnalyticsInterceptor;
import store.AnalyticsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the AnalyticsStore held by AnalyticsInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class AnalyticsStoreFactory implements Factory<AnalyticsStore> {
    private final AnalyticsInterceptor module;

    public AnalyticsStoreFactory(AnalyticsInterceptor module) {
        this.module = module;
    }

    @Override
    public AnalyticsStore get() {
        return provideAnalyticsStore(module);
    }

    public static AnalyticsStoreFactory create(AnalyticsInterceptor module) {
        return new AnalyticsStoreFactory(module);
    }

    public static AnalyticsStore provideAnalyticsStore(AnalyticsInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAnalyticsStore());
    }
}
