package polls

import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The polls presenter: loads the client's polls, shows the current one and sends the answers.
 */
interface PollsContract {

    var loadingView: PollsLoadingView?

    fun injectDependencies()

    fun attachView(view: PollsView)

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun loadPolls()

    /** Keeps polling for new polls while the screen lives. */
    fun subscribePolls()

    /** Sends the current poll, answered or skipped. */
    fun fetchPolls(isSkipped: Boolean)

    fun submitPoll()

    fun hasPoll(): Boolean

    fun shouldShowBackButton(): Boolean

    /** Asks whether to skip the current poll. */
    fun onRetryClick()

    fun openScreen()

    fun dismissDialogs()

    fun dispose()
}
