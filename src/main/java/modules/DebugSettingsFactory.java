package modules;

import app.di2.DebugSettingsModule;
import debug.DebugSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the DebugSettings held by DebugSettingsModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class DebugSettingsFactory implements Factory<DebugSettings> {
    private final DebugSettingsModule module;

    public DebugSettingsFactory(DebugSettingsModule module) {
        this.module = module;
    }

    @Override
    public DebugSettings get() {
        return provideDebugSettings(module);
    }

    public static DebugSettingsFactory create(DebugSettingsModule module) {
        return new DebugSettingsFactory(module);
    }

    public static DebugSettings provideDebugSettings(DebugSettingsModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideDebugSettings());
    }
}
