package modules;

import app.di2.AnalyticsModule;
import analytics.AnalyticsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the AnalyticsProvider held by AnalyticsModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class AnalyticsProviderFactory implements Factory<AnalyticsProvider> {
    private final AnalyticsModule module;

    public AnalyticsProviderFactory(AnalyticsModule module) {
        this.module = module;
    }

    @Override
    public AnalyticsProvider get() {
        return provideAnalyticsProvider(module);
    }

    public static AnalyticsProviderFactory create(AnalyticsModule module) {
        return new AnalyticsProviderFactory(module);
    }

    public static AnalyticsProvider provideAnalyticsProvider(AnalyticsModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAnalyticsProvider());
    }
}
