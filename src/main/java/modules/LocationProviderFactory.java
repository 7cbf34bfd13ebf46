/*
 * Supplies a LocationProvider obtained from a NetworkInterceptor. get delegates to the static
 * provideLocationProvider, so both paths share the same null check.
 */
package modules;

import app.di2.NetworkInterceptor;
import location.LocationProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the LocationProvider held by NetworkInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class LocationProviderFactory implements Factory<LocationProvider> {
    private final NetworkInterceptor module;

    public LocationProviderFactory(NetworkInterceptor module) {
        this.module = module;
    }

    @Override
    public LocationProvider get() {
        return provideLocationProvider(module);
    }

    public static LocationProviderFactory create(NetworkInterceptor module) {
        return new LocationProviderFactory(module);
    }

    public static LocationProvider provideLocationProvider(NetworkInterceptor instance) {
        // If provideLocationProvider on the interceptor returns null, Dagger's check throws
        // NullPointerException rather than letting a null provider reach the caller.
        return Preconditions.checkNotNullFromProvides(instance.provideLocationProvider());
    }
}
