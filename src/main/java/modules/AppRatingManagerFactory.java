package modules;

import app.di2.SessionInterceptor;
import rating.AppRatingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the AppRatingManager held by SessionInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class AppRatingManagerFactory implements Factory<AppRatingManager> {
    private final SessionInterceptor module;

    public AppRatingManagerFactory(SessionInterceptor module) {
        this.module = module;
    }

    @Override
    public AppRatingManager get() {
        return provideAppRatingManager(module);
    }

    public static AppRatingManagerFactory create(SessionInterceptor module) {
        return new AppRatingManagerFactory(module);
    }

    public static AppRatingManager provideAppRatingManager(SessionInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAppRatingManager());
    }
}
