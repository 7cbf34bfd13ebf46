/*
 * Builds a PinCodeInjector that sets a PinCodeActivity's presenter and view, with both factories
 * taking a NotificationsModule. The module is set via module(), then build() is called. Each
 * inject call provides both values again.
 */
package app.di;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;
import dagger.internal.Preconditions;
import app.di2.NotificationsModule;
import modules.PinCodePresenterFactory;
import modules.PinCodeViewFactory;
import pincode.PinCodeActivityBinder;

public abstract class PinCodeActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class PinCodeActivityComponentImpl implements PinCodeInjector {
        private final PinCodeActivityComponentImpl self = this;
        private final NotificationsModule module;

        private PinCodeActivityComponentImpl(NotificationsModule notificationsModule) {
            this.module = notificationsModule;
        }

        private PinCodeActivity injectPinCodeActivity(PinCodeActivity pinCodeActivity) {
            // The presenter is set first, then the view, both from the module fixed at build time.
            PinCodeActivityBinder.setPresenter(pinCodeActivity, PinCodePresenterFactory.provide(this.module));
            PinCodeActivityBinder.setView(pinCodeActivity, PinCodeViewFactory.provide(this.module));
            return pinCodeActivity;
        }

        @Override
        public void inject(PinCodeActivity pinCodeActivity) {
            injectPinCodeActivity(pinCodeActivity);
        }
    }

    public static final class Builder {
        private NotificationsModule module;

        private Builder() {
        }

        public PinCodeInjector build() {
            // Throws if module() was never called; otherwise each call returns a new impl.
            Preconditions.checkBuilderRequirement(this.module, NotificationsModule.class);
            return new PinCodeActivityComponentImpl(this.module);
        }

        public Builder module(NotificationsModule notificationsModule) {
            // A null module throws here, and a repeat call replaces it for later builds.
            this.module = (NotificationsModule) Preconditions.checkNotNull(notificationsModule);
            return this;
        }
    }
}
