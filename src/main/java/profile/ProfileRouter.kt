package profile

import app.analytics.Analytics

/** The agreements screen's presenter. */
interface ProfileRouter {

    fun attachView(view: ProfileRepository)

    /** Loads the agreements and shows them. */
    fun start()

    fun detachView()

    fun navigator(): Analytics
}
