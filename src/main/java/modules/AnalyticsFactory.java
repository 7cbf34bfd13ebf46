package modules;

import app.di2.AppAnalyticsModule;
import app.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the Analytics held by AppAnalyticsModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class AnalyticsFactory implements Factory<Analytics> {
    private final AppAnalyticsModule module;

    public AnalyticsFactory(AppAnalyticsModule module) {
        this.module = module;
    }

    @Override
    public Analytics get() {
        return provideAnalytics(module);
    }

    public static AnalyticsFactory create(AppAnalyticsModule module) {
        return new AnalyticsFactory(module);
    }

    public static Analytics provideAnalytics(AppAnalyticsModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAnalytics());
    }
}
