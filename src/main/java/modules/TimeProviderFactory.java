package modules;

import app.di2.TimeModule;
import time.TimeProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TimeProvider held by TimeModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class TimeProviderFactory implements Factory<TimeProvider> {
    private final TimeModule module;

    public TimeProviderFactory(TimeModule module) {
        this.module = module;
    }

    @Override
    public TimeProvider get() {
        return provideTimeProvider(module);
    }

    public static TimeProviderFactory create(TimeModule module) {
        return new TimeProviderFactory(module);
    }

    public static TimeProvider provideTimeProvider(TimeModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideTimeProvider());
    }
}
