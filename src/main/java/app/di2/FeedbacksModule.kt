/*
 * Builds the feedbacks screen's presenter and view from the stored context, making a new object on
 * every call.
 */
package app.di2

import android.content.Context
import app.feedback.FeedbackLinksContract
import app.feedback.FeedbackLinksView
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksView

class FeedbacksModule(private val context: Context) {

    /**
     * The return type is FeedbacksView, built as the presenter.
     */
    fun createFeedbacksRouter() : FeedbacksView {
        return FeedbacksPresenter(context)
    }

    fun createFeedbacksView() : FeedbackLinksContract {
        return FeedbackLinksView(context)
    }
}
