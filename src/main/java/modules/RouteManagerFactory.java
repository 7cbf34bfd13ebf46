package modules;

import app.di2.RouteModule;
import routes.RouteManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the RouteManager held by RouteModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class RouteManagerFactory implements Factory<RouteManager> {
    private final RouteModule module;

    public RouteManagerFactory(RouteModule module) {
        this.module = module;
    }

    @Override
    public RouteManager get() {
        return provideRouteManager(module);
    }

    public static RouteManagerFactory create(RouteModule module) {
        return new RouteManagerFactory(module);
    }

    public static RouteManager provideRouteManager(RouteModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideRouteManager());
    }
}
