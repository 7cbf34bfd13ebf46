/*
 * Builds a PollsInjector that gives a PollsActivity a presenter and a view from a PollsModule. The
 * module must be set through the builder before build(), and each injection reruns both factories.
 */
package app.di;

import com.zenrenix.taxophone.ui.polls.PollsActivity;
import dagger.internal.Preconditions;
import modules.PollsModule;
import modules.PollsPresenterFactory;
import modules.PollsViewFactory;
import polls.PollsActivityBinder;

public abstract class PollsActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class PollsActivityComponentImpl implements PollsInjector {
        private final PollsActivityComponentImpl self = this;
        private final PollsModule module;

        private PollsActivityComponentImpl(PollsModule pollsModule) {
            this.module = pollsModule;
        }

        private PollsActivity injectPollsActivity(PollsActivity pollsActivity) {
            // The presenter is set before the view. Only the module is stored, so this component
            // never reuses provided objects.
            PollsActivityBinder.setPresenter(pollsActivity, PollsPresenterFactory.provide(this.module));
            PollsActivityBinder.setView(pollsActivity, PollsViewFactory.provide(this.module));
            return pollsActivity;
        }

        @Override
        public void inject(PollsActivity pollsActivity) {
            injectPollsActivity(pollsActivity);
        }
    }

    public static final class Builder {
        private PollsModule module;

        private Builder() {
        }

        public PollsInjector build() {
            // Throws when module() was skipped; otherwise a new impl wraps the current module.
            Preconditions.checkBuilderRequirement(this.module, PollsModule.class);
            return new PollsActivityComponentImpl(this.module);
        }

        public Builder module(PollsModule pollsModule) {
            // Null is rejected at once, and the builder is returned for chaining.
            this.module = (PollsModule) Preconditions.checkNotNull(pollsModule);
            return this;
        }
    }
}
