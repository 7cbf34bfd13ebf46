/*
 * Supplies an ApplicationProvider by asking the ApplicationModule passed at construction. Both get
 * and the static provideApplicationProvider end at the module's own provide method, so every
 * request reaches the module again and no result is stored here.
 */
package modules;

import app.di2.ApplicationModule;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ApplicationProvider held by ApplicationModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class ApplicationProviderFactory implements Factory<ApplicationProvider> {
    private final ApplicationModule module;

    public ApplicationProviderFactory(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public ApplicationProvider get() {
        return provideApplicationProvider(module);
    }

    public static ApplicationProviderFactory create(ApplicationModule module) {
        return new ApplicationProviderFactory(module);
    }

    public static ApplicationProvider provideApplicationProvider(ApplicationModule instance) {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(instance.provideApplicationProvider());
    }
}
