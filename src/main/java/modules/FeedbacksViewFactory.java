package modules;

import app.di2.FeedbacksModule;
import app.feedback.FeedbackLinksContract;

import dagger.internal.Preconditions;

/**
 * Hands out what FeedbacksModule.createFeedbacksView builds; nothing is cached, each call asks the module again.
 */
public final class FeedbacksViewFactory {
    private FeedbacksViewFactory() {
    }

    public static FeedbackLinksContract provide(FeedbacksModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFeedbacksView());
    }
}
