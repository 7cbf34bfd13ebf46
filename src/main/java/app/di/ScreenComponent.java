/*
 * Builds a ScreenInjector that sets a YandexApiFactory's HTTP client from a
 * YandexHttpClientModule. The module must be set through the builder before build(), and each
 * injection calls the client factory again.
 */
package app.di;

import dagger.internal.Preconditions;
import modules.YandexHttpClientFactory;
import modules.YandexHttpClientModule;
import yandex.YandexApiFactory;
import yandexapi.YandexApiFactoryBinder;

public abstract class ScreenComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class ScreenComponentImpl implements ScreenInjector {
        private final ScreenComponentImpl self = this;
        private final YandexHttpClientModule module;

        private ScreenComponentImpl(YandexHttpClientModule yandexHttpClientModule) {
            this.module = yandexHttpClientModule;
        }

        private YandexApiFactory injectScreen(YandexApiFactory yandexApiFactory) {
            // Only the HTTP client is set. No client is kept here, so each injection triggers its
            // own provide call.
            YandexApiFactoryBinder.setHttpClient(yandexApiFactory, YandexHttpClientFactory.provide(this.module));
            return yandexApiFactory;
        }

        @Override
        public void injectMembers(YandexApiFactory yandexApiFactory) {
            injectScreen(yandexApiFactory);
        }
    }

    public static final class Builder {
        private YandexHttpClientModule module;

        private Builder() {
        }

        public ScreenInjector build() {
            // Throws if setModule was skipped; otherwise a new impl is made per call.
            Preconditions.checkBuilderRequirement(this.module, YandexHttpClientModule.class);
            return new ScreenComponentImpl(this.module);
        }

        public Builder setModule(YandexHttpClientModule yandexHttpClientModule) {
            // Null is rejected at once, and a repeat call replaces the module.
            this.module = (YandexHttpClientModule) Preconditions.checkNotNull(yandexHttpClientModule);
            return this;
        }
    }
}
