package achievements

/** The achievements screen's loading overlay and errors, as the presenter drives them. */
interface AchievementViewCallbacks {

    fun showProgress(show: Boolean)

    fun showError(errorResource: Int)
}
