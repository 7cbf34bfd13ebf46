/*
 * Builds a new polls presenter and a new polls view on each call, both around the one Context
 * given.
 */
package modules

import android.content.Context
import polls.PollsContract
import polls.PollsPresenter
import polls.PollsView

class PollsModule(private val context: Context) {

    fun createPollsRouter() : PollsContract {
        return PollsPresenter(context)
    }

    fun createPollsView() : PollsView {
        return PollsView(context)
    }
}
