package achievements

import app.analytics.Analytics
import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The achievements presenter: loads the client's achievements into the two tabs of the view. */
interface AchievementPresenter {

    var loadingView: AchievementViewCallbacks?

    fun injectDependencies()

    fun bindView(view: AchievementView2)

    /** Selects the tab shown first: 0 for achievements available, 1 for those done. */
    fun setTab(tab: Int)

    fun setupTopBar(topBarView: TopBarView, backpressCallback: Callback?)

    /** Loads the achievements again. */
    fun onRefresh()

    fun getAnalytics(): Analytics

    fun dispose()
}
