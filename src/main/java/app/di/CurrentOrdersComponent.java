/*
 * Creates the injector for CurrentOrdersActivity. The Builder takes a CurrentOrdersModule, and
 * build() refuses to go on without it. The private Impl overrides the abstract inject to fill the
 * activity's presenter and view. The class declares inject itself rather than inheriting it from
 * an injector interface.
 */
package app.di;

import app.di2.CurrentOrdersModule;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;
import dagger.internal.Preconditions;

/**
 * Entry point for the CurrentOrdersActivity injector; the only path to a Builder is builder().
 */
public abstract class CurrentOrdersComponent {
    public static Builder builder() {
        return new Builder();
    }

    public abstract void inject(CurrentOrdersActivity currentOrdersActivity);

    private static final class CurrentOrdersComponentImpl extends CurrentOrdersComponent {
        private final CurrentOrdersModule module;

        private CurrentOrdersComponentImpl(CurrentOrdersModule currentOrdersModule) {
            this.module = currentOrdersModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void inject(CurrentOrdersActivity currentOrdersActivity) {
            // The module's router is cast to CurrentOrdersPresenter, so a module returning any
            // other type makes inject throw ClassCastException.
            currentOrdersActivity.presenter = (CurrentOrdersPresenter) module.createCurrentOrdersRouter();
            currentOrdersActivity.view = module.createOrdersService();
        }
    }

    public static final class Builder {
        private CurrentOrdersModule module;

        private Builder() {
        }

        public Builder currentOrdersModule(CurrentOrdersModule currentOrdersModule) {
            // A null module is rejected immediately.
            this.module = Preconditions.checkNotNull(currentOrdersModule);
            return this;
        }

        public CurrentOrdersComponent build() {
            // Throws if currentOrdersModule() was not called first.
            Preconditions.checkBuilderRequirement(this.module, CurrentOrdersModule.class);
            return new CurrentOrdersComponentImpl(this.module);
        }
    }
}
