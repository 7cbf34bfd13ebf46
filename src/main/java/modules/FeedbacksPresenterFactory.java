package modules;

import app.di2.FeedbacksModule;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksView;

import dagger.internal.Preconditions;

/**
 * Hands out what FeedbacksModule.createFeedbacksRouter builds; nothing is cached, each call asks the module again.
 */
public final class FeedbacksPresenterFactory {
    private FeedbacksPresenterFactory() {
    }

    public static FeedbacksView provide(FeedbacksModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFeedbacksRouter());
    }
}
