package polls

/**
 * The screen hosting a poll, as its presenter sees it: the loading overlay, errors, and the end
 * of the poll.
 */
interface PollsLoadingView {

    fun setLoading(loading: Boolean)

    fun showError(code: Int)

    /** The poll is over; the screen hands control back to whoever opened it. */
    fun onDone()

    fun finish()
}
