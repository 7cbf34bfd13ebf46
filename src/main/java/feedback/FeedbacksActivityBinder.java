package feedback;

import app.feedback.FeedbackLinksContract;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksView;

/**
 * Sets the presenter and view that FeedbacksActivity's component built; each call replaces the earlier value.
 */
public abstract class FeedbacksActivityBinder {
    public static void setPresenter(FeedbacksActivity feedbacksActivity, FeedbacksView presenter) {
        feedbacksActivity.presenter = presenter;
    }

    public static void setView(FeedbacksActivity feedbacksActivity, FeedbackLinksContract view) {
        feedbacksActivity.view = view;
    }
}
