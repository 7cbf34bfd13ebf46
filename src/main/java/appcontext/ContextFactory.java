/*
 * Dagger factory that hands out the Context held by the given HttpConfig.
 */
package appcontext;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import http.HttpConfig;

/**
 * Provides the application Context that the HttpConfig was built from.
 */
public final class ContextFactory implements Factory<Context> {
    private final HttpConfig httpConfig;

    public ContextFactory(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    @Override
    public Context get() {
        return provideContext(httpConfig);
    }

    public static ContextFactory create(HttpConfig httpConfig) {
        return new ContextFactory(httpConfig);
    }

    public static Context provideContext(HttpConfig instance) {
        // Throws if getContext() returns null, so nothing downstream receives a null Context.
        return Preconditions.checkNotNullFromProvides(instance.getContext());
    }
}
