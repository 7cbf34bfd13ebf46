/*
 * Builds an injector whose target is a PushApiProvider rather than an activity. The Builder takes
 * a PushHttpClientModule, and build() requires it. inject hands the provider a client builder from
 * that module through PushClientInjector.
 */
package app.di;

import app.di2.PushHttpClientModule;
import dagger.internal.Preconditions;
import push.api.PushApiProvider;
import push.api.PushClientInjector;

/**
 * Builds the injector that gives a PushApiProvider its HTTP client; its target is a provider, not
 * an activity.
 */
public abstract class DialogComponent2 {
    public static Builder builder() {
        return new Builder();
    }

    private static final class DialogComponent2Impl extends DialogComponent2 {
        private final PushHttpClientModule module;

        private DialogComponent2Impl(PushHttpClientModule pushHttpClientModule) {
            this.module = pushHttpClientModule;
        }

        @Override
        public void inject(PushApiProvider pushApiProvider) {
            // The module is asked on each call, and the component keeps nothing between
            // injections.
            PushClientInjector.injectClient(pushApiProvider, module.provideHttpClientBuilder());
        }
    }

    /**
     * The only injection method; callers use it on the component that build() returns.
     */
    public abstract void inject(PushApiProvider pushApiProvider);

    public static final class Builder {
        private PushHttpClientModule module;

        private Builder() {
        }

        public Builder pushHttpClientModule(PushHttpClientModule pushHttpClientModule) {
            this.module = Preconditions.checkNotNull(pushHttpClientModule);
            return this;
        }

        public DialogComponent2 build() {
            // Throws when pushHttpClientModule() was not called before build().
            Preconditions.checkBuilderRequirement(this.module, PushHttpClientModule.class);
            return new DialogComponent2Impl(this.module);
        }
    }
}
