package modules;

import app.di2.PreferencesModule;
import app.prefs.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the AppPreferences held by PreferencesModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class AppPreferencesFactory implements Factory<AppPreferences> {
    private final PreferencesModule module;

    public AppPreferencesFactory(PreferencesModule module) {
        this.module = module;
    }

    @Override
    public AppPreferences get() {
        return provideAppPreferences(module);
    }

    public static AppPreferencesFactory create(PreferencesModule module) {
        return new AppPreferencesFactory(module);
    }

    public static AppPreferences provideAppPreferences(PreferencesModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAppPreferences());
    }
}
