package modules;

import app.di2.ConfigModule;
import connectivity.ConnectivityMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ConnectivityMonitor held by ConfigModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class ConnectivityMonitorFactory implements Factory<ConnectivityMonitor> {
    private final ConfigModule module;

    public ConnectivityMonitorFactory(ConfigModule module) {
        this.module = module;
    }

    @Override
    public ConnectivityMonitor get() {
        return provideConfigProvider(module);
    }

    public static ConnectivityMonitorFactory create(ConfigModule module) {
        return new ConnectivityMonitorFactory(module);
    }

    public static ConnectivityMonitor provideConfigProvider(ConfigModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideConfigProvider());
    }
}
