package polls;

import com.zenrenix.taxophone.ui.polls.PollsActivity;

/**
 * Sets the presenter and view that PollsActivity's component built; each call replaces the earlier value.
 */
public abstract class PollsActivityBinder {
    public static void setPresenter(PollsActivity pollsActivity, PollsContract presenter) {
        pollsActivity.presenter = presenter;
    }

    public static void setView(PollsActivity pollsActivity, PollsView view) {
        pollsActivity.view = view;
    }
}
