/*
 * Builds a DialogInjector that gives a GeoApiFactory its HTTP client from a GeoHttpClientModule.
 * The module must be set through the builder before build(), and each injection calls the client
 * factory again.
 */
package app.di;

import dagger.internal.Preconditions;
import geoapi.GeoApiFactory;
import geoapi.GeoApiFactoryBinder;
import modules.GeoHttpClientFactory;
import modules.GeoHttpClientModule;

public abstract class DialogComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class DialogComponentImpl implements DialogInjector {
        private final DialogComponentImpl self = this;
        private final GeoHttpClientModule module;

        private DialogComponentImpl(GeoHttpClientModule geoHttpClientModule) {
            this.module = geoHttpClientModule;
        }

        private GeoApiFactory injectDialog(GeoApiFactory geoApiFactory) {
            // Only the HTTP client is set. The factory is called on every injection, so no client
            // is kept here.
            GeoApiFactoryBinder.setHttpClient(geoApiFactory, GeoHttpClientFactory.provide(this.module));
            return geoApiFactory;
        }

        @Override
        public void injectMembers(GeoApiFactory geoApiFactory) {
            injectDialog(geoApiFactory);
        }
    }

    public static final class Builder {
        private GeoHttpClientModule module;

        private Builder() {
        }

        public DialogInjector build() {
            // Throws if setModule was skipped, so a built injector always holds a module.
            Preconditions.checkBuilderRequirement(this.module, GeoHttpClientModule.class);
            return new DialogComponentImpl(this.module);
        }

        public Builder setModule(GeoHttpClientModule geoHttpClientModule) {
            // Rejects null immediately and returns the builder for chaining.
            this.module = (GeoHttpClientModule) Preconditions.checkNotNull(geoHttpClientModule);
            return this;
        }
    }
}
