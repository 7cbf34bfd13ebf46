/*
 * Shows the current client's achievements in two tabs. Tab 0 lists unachieved entries from a
 * single request. Tab 1 lists achieved history, loaded in pages of 20 that use the last received
 * id as a cursor. setupTopBar gives the view the tab fragments, the titles and a page listener;
 * selecting a page resets the paging state, reloads and logs an analytics event. Each load runs on
 * the io scheduler, delivers on the main thread and is held in one CompositeDisposable that
 * dispose clears.
 */
package achievements

import achievements.AchievementListFragment
import app.analytics.Analytics
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.backpress.Callback
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import javax.inject.Inject
import kotlin.math.max
import logging.ErrorLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

class AchievementsPresenter(private val context: Context) :
    AchievementPresenter {

    override var loadingView: AchievementViewCallbacks? = null
    var view: AchievementView2? = null
        private set
    /**
     * Chooses both the loader and the filter: 1 loads history and keeps achieved entries, while 0
     * loads the available list and keeps unachieved ones.
     */
    private var tab = 0
    /**
     * Paging cursor for history requests, taken from the last entry of the previous page and reset
     * to 0 on each page change.
     */
    private var lastId = 0
    /**
     * Set once a history page comes back empty; loadData then does nothing until a page change
     * clears it.
     */
    private var finished = false
    /**
     * Only the available-tab load computes this, and history results are shown with whatever value
     * that load last left here.
     */
    private var unavailableCount = 0
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    init {
        injectDependencies()
    }

    private fun filterByTab(list: List<Achievement>): List<Achievement> {
        // Example: on tab 0 with isAchieved values [true, false, false], the two unachieved
        // entries remain.
        return list.filter { achievement ->
            if (tab == 1) {
                achievement.isAchieved
            } else {
                !achievement.isAchieved
            }
        }
    }

    private fun countUnavailable(list: List<Achievement>): Int {
        return list.count { achievement: Achievement ->
            !achievement.isAvailable
        }
    }

    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                finished = false
                view?.setPageChange(position)
                tab = position
                lastId = 0
                loadData()
                trackTabOpenedEvent()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }

    private fun createTabMap(): java.util.HashMap<Int, Any> {
        val tabBuilder = AchievementListFragment.Companion
        return hashMapOf(
            0 to tabBuilder.newInstance(createTabSelectedCallback(), false),
            1 to tabBuilder.newInstance(createTabSelectedCallback(), true)
        )
    }

    private fun getTabTitles(): MutableList<String> {
        return mutableListOf(
            context.getString(R.string.list_item_achievement_tab_available),
            context.getString(R.string.list_item_achievement_tab_achieved)
        )
    }

    /**
     * Reloads only while tab is 1, so each call fetches the next history page after lastId; on tab
     * 0 it does nothing.
     */
    private fun createTabSelectedCallback(): () -> Unit = {
        if (tab == 1) {
            loadData()
        }
    }

    private fun loadAvailableAchievements() {
        // Throws IllegalStateException when no client is current; onRefresh checks for this before
        // it calls loadData.
        val client = clientInfoProvider.getCurrentClient() ?: throw IllegalStateException()
        val id = client.id
        loadingView?.showProgress(true)
        val single: Single<List<Achievement>> = clientInfoProvider
            .loadEmployeePage(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = single
            .subscribe({ achievements: List<Achievement> -> onAchievementsLoadSuccess(achievements) }) { throwable: Throwable ->
                onAchievementsLoadFailure(throwable)
            }
        disposables.add(disposable)
    }

    private fun loadHistoryAchievements() {
        val client = clientInfoProvider.getCurrentClient() ?: throw IllegalStateException()
        val id = client.id
        loadingView?.showProgress(true)
        val single: Single<List<Achievement>> = clientInfoProvider
            .loadHistoryPageAsync(id, 20, lastId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = single
            .subscribe({ achievements: List<Achievement> -> onHistoryAchievementsLoadSuccess(achievements) }) { throwable: Throwable ->
                onAchievementsLoadFailure(throwable)
            }
        disposables.add(disposable)
    }

    private fun loadData() {
        // An exhausted history stops all further loads, whichever tab is set, until onPageSelected
        // resets the flag.
        if (finished) return

        if (tab == 0) {
            loadAvailableAchievements()
        } else if (tab == 1) {
            loadHistoryAchievements()
        }
    }

    /**
     * Paging state is left untouched, so the next load repeats the same request.
     */
    private fun onAchievementsLoadFailure(e: Throwable) {
        loadingView?.showProgress(false)
        loadingView?.showError(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(e)
    }

    private fun onAchievementsLoadSuccess(achievements: List<Achievement>) {
        loadingView?.showProgress(false)
        val shownAchievements = filterByTab(achievements)
        unavailableCount = countUnavailable(shownAchievements)
        view?.showAchievements(tab, shownAchievements, getTabTitles(), unavailableCount)
    }

    private fun onHistoryAchievementsLoadSuccess(achievements: List<Achievement>) {
        // Example: a page ending in id 57 sets lastId to 57, so the next request continues from
        // 57. An empty page keeps lastId and sets finished instead.
        if (achievements.isNotEmpty()) {
            lastId = achievements.last().id
        }
        finished = achievements.isEmpty()
        loadingView?.showProgress(false)
        // copyWithCompleted marks every entry achieved, so the tab-1 filter keeps the whole page.
        val shownAchievements = filterByTab(copyWithCompleted(achievements))
        view?.showAchievements(tab, shownAchievements, getTabTitles(), unavailableCount)
    }

    private fun trackTabOpenedEvent() {
        if (tab == 1) {
            analyticsProvider.logEventWithParams("on_achievement_done_open", Bundle())
        } else if (tab == 0) {
            analyticsProvider.logEventWithParams("on_achievement_available_open", Bundle())
        }
    }

    // History entries are marked achieved with progress raised to the larger of both values.
    private fun copyWithCompleted(list: List<Achievement>): MutableList<Achievement> {
        // Example: progress 3 with target 5 yields 5 in both fields. All other fields, including
        // isAvailable and id, are copied unchanged.
        return list.map { achievement ->
            Achievement(
                achievement.title,
                achievement.description,
                achievement.image,
                achievement.category,
                max(achievement.progress, achievement.target),
                max(achievement.progress, achievement.target),
                true,
                achievement.reward,
                achievement.date,
                achievement.isAvailable,
                achievement.id
            )
        }.toMutableList()
    }

    override fun onRefresh() {
        // Guarding here keeps loadData from reaching the throw in the loaders when no client is
        // set.
        if (clientInfoProvider.getCurrentClient() == null) {
            loadingView?.showError(R.string.dialog_about_unable_to_cancel_order_title)
            return
        }
        loadData()
    }

    override fun getAnalytics() = analyticsProvider

    /**
     * Any later add to the disposed CompositeDisposable disposes the new subscription at once, so
     * the presenter cannot load after this.
     */
    override fun dispose() { disposables.dispose() }

    /**
     * Only stores the index; nothing loads until a refresh or a page selection.
     */
    override fun setTab(tab: Int) {
        this.tab = tab
    }

    override fun bindView(view: AchievementView2) {
        this.view = view
    }

    override fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectAchievementsPresenter(this)
    }

    override fun setupTopBar(topBarView: TopBarView, backpressCallback: Callback?) {
        view?.bindTopBar(topBarView, backpressCallback)
        // Each call builds new tab fragments and casts context to AppCompatActivity for its
        // fragment manager, so the presenter must be created with such an activity.
        view?.setupTabs(
            tab,
            getTabTitles(),
            createTabMap(),
            createPageChangeListener(),
            (context as AppCompatActivity).supportFragmentManager,
            0
        )
    }

    companion object
}
