package app.di;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

/**
 * Implemented by FeedbacksActivityComponent; instances come only from its builder.
 */
public interface FeedbacksInjector {
    void inject(FeedbacksActivity feedbacksActivity);
}
