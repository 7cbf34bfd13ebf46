/*
 * Exposes ProfileInterceptor.provideJaldaToOrderManager as a Factory of JaldaToOrderManager; the
 * class name does not match the type it supplies, so look it up by type.
 */
package modules;

import app.di2.ProfileInterceptor;
import app.melmeza.JaldaToOrderManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the JaldaToOrderManager held by ProfileInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class SpecialTransportOrderManagerFactory implements Factory<JaldaToOrderManager> {
    private final ProfileInterceptor module;

    public SpecialTransportOrderManagerFactory(ProfileInterceptor module) {
        this.module = module;
    }

    @Override
    public JaldaToOrderManager get() {
        // No caching here: every get() asks ProfileInterceptor again.
        return provideJaldaToOrderManager(module);
    }

    public static SpecialTransportOrderManagerFactory create(ProfileInterceptor module) {
        return new SpecialTransportOrderManagerFactory(module);
    }

    public static JaldaToOrderManager provideJaldaToOrderManager(ProfileInterceptor instance) {
        // A null from ProfileInterceptor becomes a NullPointerException here.
        return Preconditions.checkNotNullFromProvides(instance.provideJaldaToOrderManager());
    }
}
