package modules;

import app.di2.AddressInterceptor;
import app.geo.FeatureFlags;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the FeatureFlags held by AddressInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class FeatureFlagsFactory implements Factory<FeatureFlags> {
    private final AddressInterceptor module;

    public FeatureFlagsFactory(AddressInterceptor module) {
        this.module = module;
    }

    @Override
    public FeatureFlags get() {
        return provideFeatureFlags(module);
    }

    public static FeatureFlagsFactory create(AddressInterceptor module) {
        return new FeatureFlagsFactory(module);
    }

    public static FeatureFlags provideFeatureFlags(AddressInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideFeatureFlags());
    }
}
