package backpress

/**
 * What a screen's presenter may ask of the hosting activity: show an error by its string id and
 * toggle the loading overlay.
 */
interface ScreenCallback {

    fun showError(code: Int)

    fun setLoading(loading: Boolean)
}
