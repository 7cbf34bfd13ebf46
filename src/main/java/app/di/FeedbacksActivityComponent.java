/*
 * Builds a FeedbacksInjector that sets a FeedbacksActivity's presenter and view from a
 * FeedbacksModule. The module is set through feedbacksModule, then build() is called. Each inject
 * call makes both factory calls afresh with the stored module.
 */
package app.di;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import dagger.internal.Preconditions;
import feedback.FeedbacksActivityBinder;
import app.di2.FeedbacksModule;
import modules.FeedbacksPresenterFactory;
import modules.FeedbacksViewFactory;

public abstract class FeedbacksActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class FeedbacksActivityComponentImpl implements FeedbacksInjector {
        private final FeedbacksActivityComponentImpl self = this;
        private final FeedbacksModule module;

        private FeedbacksActivityComponentImpl(FeedbacksModule feedbacksModule) {
            this.module = feedbacksModule;
        }

        private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity feedbacksActivity) {
            // The presenter is set before the view. The component holds only the module, never the
            // provided objects.
            FeedbacksActivityBinder.setPresenter(feedbacksActivity, FeedbacksPresenterFactory.provide(this.module));
            FeedbacksActivityBinder.setView(feedbacksActivity, FeedbacksViewFactory.provide(this.module));
            return feedbacksActivity;
        }

        @Override
        public void inject(FeedbacksActivity feedbacksActivity) {
            injectFeedbacksActivity(feedbacksActivity);
        }
    }

    public static final class Builder {
        private FeedbacksModule module;

        private Builder() {
        }

        public FeedbacksInjector build() {
            // Throws when feedbacksModule was skipped; otherwise a new impl is created on every
            // call.
            Preconditions.checkBuilderRequirement(this.module, FeedbacksModule.class);
            return new FeedbacksActivityComponentImpl(this.module);
        }

        public Builder feedbacksModule(FeedbacksModule feedbacksModule) {
            // A null argument throws immediately instead of at build time, and a later call
            // replaces the module.
            this.module = (FeedbacksModule) Preconditions.checkNotNull(feedbacksModule);
            return this;
        }
    }
}
