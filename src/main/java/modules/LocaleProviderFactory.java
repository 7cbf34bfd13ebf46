package modules;

import app.di2.LocaleModule;
import locale.LocaleProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the LocaleProvider held by LocaleModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class LocaleProviderFactory implements Factory<LocaleProvider> {
    private final LocaleModule module;

    public LocaleProviderFactory(LocaleModule module) {
        this.module = module;
    }

    @Override
    public LocaleProvider get() {
        return provideLocaleProvider(module);
    }

    public static LocaleProviderFactory create(LocaleModule module) {
        return new LocaleProviderFactory(module);
    }

    public static LocaleProvider provideLocaleProvider(LocaleModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideLocaleProvider());
    }
}
