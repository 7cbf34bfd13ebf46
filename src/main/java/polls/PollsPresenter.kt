/*
 * Runs a poll screen: it loads the stored polls off the main thread, picks one poll to show, and
 * turns that poll's variants and requirements into adapter rows. Row taps either change an answer
 * in place or open a dialog. The action button is enabled once the answers are complete. A load or
 * send goes through onPollsLoadSuccess, then filterActivePolls, applyPolls and scheduleTimeout.
 * The shown poll lives in pollsProvider.currentPoll, which every listener mutates before
 * rebuilding the adapter items. View calls have effect only after attachView, and all
 * subscriptions are collected so that dispose() can end them.
 */
package polls

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import app.analytics.Analytics
import androidx.appcompat.app.AppCompatActivity
import attributes.AttributeItem
import app.backpress.Callback
import app.client.ClientInfoRepository
import adapters.PollsAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.polls_provider.models.Poll
import com.zenrenix.taxophone.provider.polls_provider.models.Variant
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.utils.CollectionUtils
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.view.activities.base.DialogsActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.ui.dialogs.DialogsHelper
import alerts.DialogUtils
import logging.ErrorLogger
import app.dialogs2.AttributeListDialog
import app.dialogs2.DateTimePickerDialog
import app.polls.PollsRepository
import push.PushMessageHandler
import questiondialog.CommentDialog
import questiondialog.NumberQuestionDialog
import questiondialog.TextAttributeDialog
import adapter.BaseRecyclerAdapter
import screens.ScreenKeys
import time.TimeProvider
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The context is used to show every dialog. It is cast to AppCompatActivity to dismiss dialogs by
 * tag, and to DialogsActivity to log out on an authorization failure.
 */
class PollsPresenter(
    private val context: Context,
) : PollsContract {

    /**
     * Stays null until attachView. Every view call is null-safe, so updates made before attaching
     * are dropped.
     */
    private var view: PollsView? = null
    /**
     * Replaced by setupAdapter each time a poll is applied. Answer listeners rebuild its items
     * from the current poll after each change.
     */
    private var adapter: PollsAdapter? = null

    /**
     * True from the start of a load or send until its result is handled. While it is true,
     * shouldShowBackButton reports false.
     */
    private var isLoading = false

    /**
     * Runs before any injected member is read, so the lateinit providers are set by the time a
     * public method is called.
     */
    init {
        injectDependencies()
    }

    /**
     * Holds currentPoll, the mutable poll shared by loading, item clicks, dialog listeners and the
     * button check.
     */
    @Inject
    lateinit var pollsProvider: PollsRepository

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Holds every subscription, including the timeout timer. After dispose(), RxJava disposes
     * anything added later at once.
     */
    private val disposables = CompositeDisposable()

    /**
     * Kept separately so that a new timeout can remove the previous one. Removing it from the
     * composite also disposes it.
     */
    private var timerDisposable: Disposable? = null

    override var loadingView: PollsLoadingView? = null

    override fun injectDependencies() {
        // Fills the @Inject fields from the application's component.
        TaxophoneApplication.getInstance().getAppComponent().injectPollsPresenter(this)
    }

    /**
     * With no current poll the back button is always shown. Otherwise it is hidden while a load
     * runs or when the poll is required: a required poll gives false even when idle.
     */
    override fun shouldShowBackButton(): Boolean {
        val poll = pollsProvider.currentPoll ?: return true
        return !(poll.isRequired || isLoading)
    }

    /**
     * Each emission is checked by onPeriodicallyLoadPollsSuccess. An error is only logged, and
     * under RxJava it also ends the stream.
     */
    override fun subscribePolls() {
        pollsProvider.buildPollingFlow()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onPeriodicallyLoadPollsSuccess, loggingProvider::log)
            .also { disposables.add(it) }
    }

    override fun dismissDialogs() {
        (context as? AppCompatActivity)?.apply {
            DialogUtils.dismissByTag(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
            DialogUtils.dismissByTag(supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG")
            DialogUtils.dismissByTag(supportFragmentManager, "TEXT_ATTR_COMMENT_DIALOG_TAG")
            DialogUtils.dismissByTag(supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
            DialogUtils.dismissByTag(supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG")
        }
    }

    override fun loadPolls() {
        // The push poll cache is cleared before the stored polls are read.
        pushProvider.clearPollCache()

        isLoading = true
        loadingView?.setLoading(true)

        // Reading runs on the io scheduler. Both outcomes are handled on the main thread, where
        // the view can be touched.
        pollsProvider.loadStoredPolls()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onPollsLoadSuccess,
                this::onPollsLoadFailure
            )
            .also { disposables.add(it) }
    }

    private fun onPollsLoadSuccess(polls: List<Poll>) {
        // The emitted list only decides emptiness. The polls actually shown are fetched again from
        // the repository, restricted to the known employee ids.
        if (!CollectionUtils.isListEmpty(polls)) {
            loadingView?.setLoading(false)

            // A null employee list skips this block and closes the screen. An empty list after
            // filtering reaches applyPolls, which finishes the screen itself.
            filterActivePolls(getPollsForEmployees())
                ?.also { activePolls ->
                    applyPolls(activePolls)

                    // Must follow applyPolls, because the timeout is read from the poll it has
                    // just chosen.
                    scheduleTimeout()
                    view?.apply {
                        this.setActionButton(createActionCallback())
                        updateButtonState()
                    }
                    // Reset before the back button check, so the check reflects the finished load.
                    isLoading = false
                    view?.setShowBackButton(shouldShowBackButton())
                    return
                }
        }

        // Reached for an empty emitted list, or when no employee poll list came back.
        closeScreen()
    }

    private fun onPollsLoadFailure(throwable: Throwable) {
        loadingView?.setLoading(false)
        // An unauthorized error from a DialogsActivity logs the user out, clears the poll and
        // finishes the screen. The error message and logging below still run in that case.
        if (throwable is AuthErrors.UnauthorizedException && context is DialogsActivity) {
            context.logout()
            loadingView?.onDone()
            pollsProvider.currentPoll = null
            loadingView?.finish()
        }
        loadingView?.showError(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.log(throwable)
        isLoading = false
    }

    /**
     * isSkipped is passed with the current poll. The action button sends false, and the retry
     * dialog sends true.
     */
    override fun fetchPolls(isSkipped: Boolean) {
        isLoading = true
        loadingView?.setLoading(true)

        // The stored polls are reloaded only after the result is sent. A failure in either step
        // goes to onPollsLoadFailure, and the same poll stays shown.
        pollsProvider.sendPollResult(pollsProvider.currentPoll, isSkipped)
            .flatMap { pollsProvider.loadStoredPolls() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onPollsLoadSuccess,
                this::onPollsLoadFailure
            )
            .also { disposables.add(it) }
    }

    private fun onPeriodicallyLoadPollsSuccess(polls: List<Poll>) {
        // An empty periodic result closes the screen even while a poll is being answered.
        if (CollectionUtils.isListEmpty(polls)) {
            closeScreen()
        } else {
            val currentPoll = pollsProvider.currentPoll
            // With no current poll and a non-empty list, the emission changes nothing.
            if (currentPoll != null) {
                val matchingPolls = polls.filter { it.pollId == currentPoll.pollId }
                // the shown poll is no longer offered, so the list is reloaded
                if (CollectionUtils.isListEmpty(matchingPolls)) {
                    loadPolls()
                }
            }
        }
    }

    override fun hasPoll(): Boolean {
        return pollsProvider.currentPoll != null
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        view?.setupTopBar(topBarView, callback)
    }

    override fun dispose() {
        // Ends loads, sends, periodic polling and the timer together.
        disposables.dispose()
    }

    override fun onRetryClick() {
        // Confirming the cancel dialog sends the current poll as skipped.
        DialogsHelper.showCancelDialog(
            context
        ) {
            fetchPolls(true)
        }
    }

    override fun openScreen() {
        analyticsProvider.setCurrentScreen(
            context,
            ScreenKeys.POLLS,
            PollsPresenter::class.java,
            Bundle(),
        )
    }

    override fun attachView(view: PollsView) {
        this.view = view
    }

    override fun submitPoll() {
        // Marks as answered the value returned by getLastPollTime.
        pollsProvider.markPollAnswered(pollsProvider.getLastPollTime())
    }

    private fun getPollsForEmployees(): List<Poll>? {
        return pollsProvider.getPollsForEmployees(getEmployeeIds())
    }

    // ids of the stored employees together with those of the known client infos, without repeats
    private fun getEmployeeIds(): List<Int> {
        // Example: saved ids [3, 5] and client infos with 5 and 7 give [3, 5, 7]. Only ids taken
        // from client infos are checked with contains; repeats already inside the saved ids stay.
        val employeeIds = ArrayList<Int>()
        employeeIds.addAll(clientProvider.getSavedEmployeeIds())
        val clientInfos = clientProvider.getClientInfoList()
        if (clientInfos != null) {
            for (info in clientInfos) {
                if (!employeeIds.contains(info.employeeId)) {
                    employeeIds.add(info.employeeId)
                }
            }
        }
        return employeeIds
    }

    /**
     * A poll stays when its remaining time is above zero, and a poll without timeoutTime always
     * stays. A null or empty input is returned unchanged.
     */
    private fun filterActivePolls(polls: List<Poll>?): List<Poll>? {
        if (!polls.isNullOrEmpty()) {
            return polls.filter { getRemainingTimeMillis(it) > 0 }
        }
        return polls
    }

    /**
     * Clears the poll state and finishes through loadingView. Before that it resets the back
     * button and hides the action button, so the view is left in its idle form.
     */
    private fun closeScreen() {
        pushProvider.clearPollCache()
        isLoading = false
        view?.setShowBackButton(true)
        view?.getActionButton()?.visibility = View.GONE
        loadingView?.onDone()
        pollsProvider.currentPoll = null
        loadingView?.finish()
    }

    private fun applyPolls(polls: List<Poll>) {
        if (polls.isNotEmpty()) {
            // A poll already shown keeps being shown across reloads while the new list still holds
            // it, even if the new list orders polls differently.
            pollsProvider.currentPoll = resolvePoll(polls)
            if (pollsProvider.currentPoll == null) {
                loadingView?.onDone()
                pollsProvider.currentPoll = null
                loadingView?.finish()
                return
            }

            // When variants exist but none is selected, the first one is marked selected. This
            // gives a single-choice poll a starting answer, so a variants-only poll has its button
            // enabled at once.
            if (!CollectionUtils.isArrayEmpty(pollsProvider.currentPoll!!.variants)) {
                if (pollsProvider.currentPoll!!.variants?.any { it.isSelected } != true) {
                    pollsProvider.currentPoll!!.variants?.getOrNull(0)?.let {
                        it.isSelected = true
                        pollsProvider.currentPoll?.variants?.set(0, it)
                    }
                }
            }

            // Built after the default selection, so the first rows already show it.
            setupAdapter(pollsProvider.currentPoll!!)
            view?.apply {
                // The message may hold literal backslash sequences, which are turned into real
                // line breaks. The pair is replaced first, so the text "\r\n" becomes one break
                // rather than two. Example: "Hi\nthere" is shown on two lines.
                setHeader(pollsProvider.currentPoll!!.message?.replace("\\r\\n", System.lineSeparator())?.replace("\\n", System.lineSeparator())?.replace("\\r", System.lineSeparator()))
                adapter?.let { setQuestions(it) }
            }
        } else {
            loadingView?.onDone()
            pollsProvider.currentPoll = null
            loadingView?.finish()
        }
    }

    private fun scheduleTimeout() {
        // Reads the poll chosen by applyPolls. A non-positive remaining time finishes the screen
        // instead of waiting.
        val remaining = getRemainingTimeMillis(pollsProvider.currentPoll)
        if (remaining > 0) {
            // Truncated to whole seconds: 90 500 ms gives a 90 s timer, and anything under 1000 ms
            // gives 0 s, which fires almost at once.
            startTimer(TimeUnit.MILLISECONDS.toSeconds(remaining))
        } else {
            loadingView?.onDone()
            pollsProvider.currentPoll = null
            loadingView?.finish()
        }
    }

    private fun getRemainingTimeMillis(poll: Poll?): Long {
        // Example: a timeout of 10:05 local time with the clock at 10:00 gives 300000. A poll
        // without timeoutTime, or a null poll, gets Int.MAX_VALUE ms, about 24.8 days, so it
        // counts as active.
        val timeoutTime = poll?.timeoutTime
        if (timeoutTime != null) {
            val date = DateUtils.parseServerDate(timeoutTime)
            // The server timestamp is moved to local time before it is compared with the local
            // clock.
            val localDate = timeProvider.convertServerTimeToLocal(date)
            val calendar = Calendar.getInstance()
            calendar.time = localDate
            return calendar.timeInMillis - Calendar.getInstance().timeInMillis
        }
        return Int.MAX_VALUE.toLong()
    }

    private fun startTimer(timeInSeconds: Long) {
        // Removing the old timer from the composite also disposes it, so at most one timeout stays
        // pending.
        timerDisposable?.let { disposables.remove(it) }
        timerDisposable = Completable.timer(timeInSeconds, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { reloadLater() },
                this::onTimerFailure
            )
            .also { disposables.add(it) }
    }

    private fun onTimerFailure(throwable: Throwable) {
        loggingProvider.log(throwable)
    }

    /**
     * The order is: the cached current poll while the list still holds its id, then the poll whose
     * pollId equals getLastPollTime() when that is positive, then the first poll. If no poll has
     * that id, the first poll is used.
     */
    private fun resolvePoll(polls: List<Poll>): Poll? {
        val cache = pollsProvider.currentPoll
        if (cache != null && polls.any { it.pollId == cache.pollId }) {
            return cache
        }

        if (polls.isNotEmpty()) {
            val lastPollTime = pollsProvider.getLastPollTime()
            // Example: lastPollTime 42 with poll ids [7, 42] picks the poll with id 42. A value of
            // 0 or less, or an id with no match, falls through to the first poll.
            if (lastPollTime > 0) {
                polls.firstOrNull { it.pollId.toLong() == lastPollTime }?.let { return it }
            }

            return polls[0]
        }

        return null
    }

    private fun reloadLater() {
        // The dialog's action reloads the poll list through loadPolls.
        DialogsHelper.showTimeoutDialog(
            context,
            this::loadPolls
        )
    }

    /**
     * Rows come in a fixed order: variants, one delimiter when both lists are non-empty, then
     * requirements. Example: 2 variants and 3 requirements give 6 rows, with the delimiter at 2
     * and the requirements at 3 to 5. countPollItems and onItemClicked rely on this layout.
     */
    private fun createItems(poll: Poll): List<AttributeItem> {
        val items: MutableList<AttributeItem> = ArrayList()

        if (poll.variants != null) {
            for (variant in poll.variants!!) {
                items.add(
                    AttributeItem(
                        variant,
                        null,
                        AttributeItem.AttributeType.VARIANT
                    )
                )
            }
        }

        // The delimiter takes one adapter position but matches no variant or requirement.
        if (poll.variants?.isNotEmpty() == true && poll.requirements?.isNotEmpty() == true) {
            items.add(
                AttributeItem(
                    null,
                    null,
                    AttributeItem.AttributeType.DELIMITER
                )
            )
        }

        // Each requirement row's type comes from getItemType, which is what makes the adapter show
        // the matching control.
        if (poll.requirements != null) {
            for (requirement in poll.requirements!!) {
                items.add(
                    AttributeItem(
                        null,
                        requirement,
                        getItemType(requirement)
                    )
                )
            }
        }

        // Returns a read-only copy, so later edits to items do not reach the adapter.
        return items.toList()
    }

    /**
     * A fresh adapter is made for each applied poll, and the view receives it through setQuestions
     * in applyPolls.
     */
    private fun setupAdapter(poll: Poll) {
        adapter = PollsAdapter(context)
            .also {
                it.setTimeProvider(timeProvider)
                it.setItems(createItems(poll))
                it.setOnItemClickListener(createItemClickListener())
            }
    }

    private fun createItemClickListener(): BaseRecyclerAdapter.ItemClickListener {
        return BaseRecyclerAdapter.ItemClickListener { position: Int ->
            Handler(Looper.getMainLooper()).postDelayed({
                onItemClicked(position)
            }, 150L)
        }
    }

    /**
     * Maps an adapter position back to a variant or requirement index using the layout from
     * createItems. Example: with 2 variants and 3 requirements, positions 0 and 1 are variants, 2
     * is the delimiter and matches nothing, and 3 to 5 are requirements 0 to 2.
     */
    private fun onItemClicked(position: Int) {
        if (pollsProvider.currentPoll == null) {
            return
        }

        // Positions at or past countPollItems are ignored.
        if (position >= 0 && position < countPollItems()) {
            val currentPoll = pollsProvider.currentPoll

            val variantsCount = if (currentPoll?.variants?.isNotEmpty() == true) {
                currentPoll.variants!!.size
            } else 0

            val requirementsCount = if (currentPoll?.requirements?.isNotEmpty() == true) {
                currentPoll.requirements!!.size
            } else 0

            if (variantsCount > 0) {
                // The loop stops where position equals index, so a variant row's index is its
                // position.
                var pollPosition = 0
                for (index in 0 until variantsCount) {
                    if (pollPosition == position) {
                        val variant = currentPoll?.variants?.get(index)
                        if (variant != null) {
                            // A variant that takes a comment is selected only when the comment
                            // dialog is confirmed, through createCommentListener. Any other
                            // variant is selected at once.
                            if (variant.isEnableComment) {
                                openVariantComment(variant, index)
                            } else {
                                selectVariant(variant, index)
                                updateButtonState()
                            }
                        }
                        break
                    }

                    pollPosition += 1
                }
            }

            if (requirementsCount > 0) {
                // Requirement rows start after the variants and the delimiter, or at 0 when there
                // are no variants.
                var pollPosition = if (variantsCount > 0) {
                    variantsCount + 1
                } else {
                    0
                }

                for (index in 0 until requirementsCount) {
                    if (pollPosition == position) {
                        val requirement = currentPoll?.requirements?.get(index)
                        if (requirement != null) {
                            val value = requirement.value
                            if (value != null) {
                                // A boolean is flipped in place: the requirement is written back,
                                // the items are rebuilt and only this row is refreshed.
                                if (value.isLogicalValue) {
                                    value.setCurrentValue(!value.booleanValue)
                                    pollsProvider.currentPoll?.requirements?.set(index, requirement)

                                    adapter?.apply {
                                        setItems(createItems(pollsProvider.currentPoll!!))
                                    }
                                    adapter?.notifyItemChanged(position)
                                    updateButtonState()
                                } else if (value.isStringValue) {
                                    openStringDialog(requirement, index, position)
                                } else if (value.isNumberValue) {
                                    openNumberDialog(requirement, index, position)
                                } else if (value.isNumberListValue) {
                                    // Number-list and enum requirements open the same list dialog.
                                    // Its listener decides from valueType which value list to
                                    // read.
                                    DialogsHelper.showAttributeList(
                                        context,
                                        requirement,
                                        createNumListListener(position)
                                    )
                                } else if (value.isEnumValue) {
                                    DialogsHelper.showAttributeList(
                                        context,
                                        requirement,
                                        createNumListListener(position)
                                    )
                                } else if (value.isDateValue) {
                                    // Date and date-time requirements open the same picker. The
                                    // mode comes from getDialogType, and the start time comes from
                                    // getRequirementCalendar.
                                    DialogsHelper.showDateTimePicker(
                                        context,
                                        getDialogType(requirement),
                                        view?.isShown ?: false,
                                        getRequirementCalendar(requirement),
                                        createDateListener(requirement, position)
                                    )
                                } else if (value.isDateTimeValue) {
                                    DialogsHelper.showDateTimePicker(
                                        context,
                                        getDialogType(requirement),
                                        view?.isShown ?: false,
                                        getRequirementCalendar(requirement),
                                        createDateListener(requirement, position)
                                    )
                                }
                            }
                        }
                        break
                    }

                    pollPosition += 1
                }
            }
        }
    }

    /**
     * Counts rows the same way createItems builds them. Example: 2 variants and 3 requirements
     * give 2 + 3 + 1 = 6, and 2 variants alone give 2.
     */
    private fun countPollItems(): Int {
        var itemsCount = 0
        if (pollsProvider.currentPoll != null) {
            val variantsCount = pollsProvider.currentPoll?.variants?.size ?: 0
            val requirementsCount = pollsProvider.currentPoll?.requirements?.size ?: 0
            itemsCount += variantsCount + requirementsCount
            if (variantsCount > 0 && requirementsCount > 0) {
                ++itemsCount
            }
        }
        return itemsCount
    }

    private fun selectVariant(variant: Variant, index: Int) {
        // Deselects every variant whose code differs from the chosen one, so one code stays
        // selected. Variants sharing the chosen code keep their flag.
        pollsProvider.currentPoll?.variants?.filter { it.code != variant.code }
            ?.forEach { it.isSelected = false }

        variant.isSelected = true
        pollsProvider.currentPoll?.variants?.set(index, variant)

        // The items are rebuilt from the poll so the adapter shows the new selection.
        adapter?.apply {
            setItems(createItems(pollsProvider.currentPoll!!))
        }
        view?.showPollItems()
    }

    /**
     * The variant index travels through the dialog, so the confirm listener can select the right
     * variant.
     */
    private fun openVariantComment(variant: Variant, index: Int) {
        DialogsHelper.showVariantComment(
            context,
            AttributeItem(
                variant,
                null,
                AttributeItem.AttributeType.VARIANT
            ),
            index,
            createCommentListener()
        )
    }

    /**
     * The requirement index and adapter position are passed on, so the confirmed value is written
     * back to the right entry and row.
     */
    private fun openStringDialog(requirement: Requirement, requirementIndex: Int, position: Int) {
        DialogsHelper.showTextAttrComment(
            context,
            AttributeItem(
                null,
                requirement,
                AttributeItem.AttributeType.ATTRIBUTE_STR
            ),
            requirementIndex,
            createStringAttributeListener(position)
        )
    }

    private fun openNumberDialog(requirement: Requirement, requirementIndex: Int, position: Int) {
        DialogsHelper.showNumberQuestion(
            context,
            AttributeItem(
                null,
                requirement,
                AttributeItem.AttributeType.ATTRIBUTE_NUM
            ),
            requirementIndex,
            createNumberListener(position)
        )
    }

    /**
     * Finds the requirement equal to the chosen one within a snapshot of the list. It then sets
     * the current value from that requirement's own list at selectedIndex. Example:
     * typeNumListValues [10, 20, 30] with selectedIndex 1 stores 20.
     */
    private fun createNumListListener(position: Int): AttributeListDialog.AttributeListListener {
        return AttributeListDialog.AttributeListListener { attr, selectedIndex: Int ->
            val viewRequirements = pollsProvider.currentPoll?.requirements?.toList()
            if (viewRequirements != null && viewRequirements.isNotEmpty()) {
                for (i in viewRequirements.indices) {
                    val viewRequirement = viewRequirements[i]
                    // Equality is whatever Requirement's equals defines. Only the first match is
                    // updated, because of the break.
                    if (viewRequirement == attr) {
                        val value = viewRequirement.value
                        if (value != null) {
                            val valueType = value.valueType
                            if (valueType == Requirement.ValueType.NUM_LIST) {
                                val valuesList = value.typeNumListValues
                                if (valuesList != null && valuesList.isNotEmpty()) {
                                    value.setCurrentValue(valuesList[selectedIndex])
                                }
                            } else if (valueType == Requirement.ValueType.ENUM) {
                                val valuesList = value.typeStrListValues
                                if (valuesList != null && valuesList.isNotEmpty()) {
                                    value.setCurrentValue(valuesList[selectedIndex])
                                }
                            }

                            // The change is written back to the live poll by index, since
                            // viewRequirements is only a copy.
                            pollsProvider.currentPoll?.requirements?.set(i, viewRequirement)
                            adapter?.apply {
                                setItems(createItems(pollsProvider.currentPoll!!))
                            }
                            adapter?.notifyItemChanged(position, false)
                            break
                        }
                    }
                }
                // Runs whenever the poll has requirements, even if no requirement matched.
                updateButtonState()
            }
        }
    }

    private fun createStringAttributeListener(position: Int): TextAttributeDialog.Listener {
        return object : TextAttributeDialog.Listener {
            /**
             * The button state is rechecked whenever both arguments are present. The requirement
             * is written only for attribute items.
             */
            override fun onValueSelected(attribute: AttributeItem?, requirementIndex: Int?) {
                if (attribute != null && requirementIndex != null) {
                    if (attribute.isAttribute()) {
                        val requirement = attribute.requirement
                        updateRequirement(requirement!!, requirementIndex, position)
                    }
                    updateButtonState()
                }
            }
        }
    }

    /**
     * Replaces the requirement at requirementIndex, rebuilds all items, then refreshes only the
     * row at position.
     */
    private fun updateRequirement(requirement: Requirement, requirementIndex: Int, position: Int) {
        pollsProvider.currentPoll?.requirements?.set(requirementIndex, requirement)
        adapter?.setItems(createItems(pollsProvider.currentPoll!!))
        adapter?.notifyItemChanged(position)
    }

    private fun createCommentListener(): CommentDialog.Listener {
        return object : CommentDialog.Listener {
            /**
             * Confirming the comment selects the variant at variantIndex and deselects those with
             * other codes.
             */
            override fun onValueConfirmed(attribute: AttributeItem?, variantIndex: Int?) {
                if (attribute != null && variantIndex != null) {
                    if (attribute.isVariant()) {
                        val variant = attribute.variant
                        selectVariant(variant!!, variantIndex)
                    }
                    updateButtonState()
                }
            }
        }
    }

    private fun createNumberListener(position: Int): NumberQuestionDialog.Listener {
        return object : NumberQuestionDialog.Listener {
            override fun onValueConfirmed(attribute: AttributeItem?, requirementIndex: Int?) {
                if (attribute != null && requirementIndex != null) {
                    if (attribute.isAttribute()) {
                        val requirement = attribute.requirement
                        updateRequirement(requirement!!, requirementIndex, position)
                    }
                    updateButtonState()
                }
            }

            /**
             * Dismissing the number dialog leaves the requirement unchanged.
             */
            override fun onDismissed() {

            }
        }
    }

    private fun createDateListener(
        requirement: Requirement,
        position: Int
    ): DateTimePickerDialog.DateTimePickerListener {
        return object : DateTimePickerDialog.DateTimePickerListener {
            /**
             * The picked date passes through convertDate before its millis are stored. Only DATE
             * and DATE_TIME values are written.
             */
            override fun onDateTimeSelected(date: Date?) {
                val viewRequirements = pollsProvider.currentPoll?.requirements?.toList()
                if (viewRequirements != null && viewRequirements.isNotEmpty() && date != null) {
                    for (i in viewRequirements.indices) {
                        val viewRequirement: Requirement? = viewRequirements[i]

                        //we definitely have view that we should update
                        if (viewRequirement != null && viewRequirement == requirement) {
                            val value = viewRequirement.value
                            if (value != null) {
                                val valueType = value.valueType
                                if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {
                                    value.setCurrentValue(convertDate(date, requirement)?.time)
                                }
                            }

                            pollsProvider.currentPoll?.requirements?.set(i, viewRequirement)
                            adapter?.apply {
                                setItems(createItems(pollsProvider.currentPoll!!))
                            }
                            adapter?.notifyItemChanged(position, false)

                            //There is no reason to search further
                            break
                        }
                    }

                    updateButtonState()
                }
            }

            /**
             * Dismissing the picker leaves the requirement unchanged.
             */
            override fun onDismissed() {

            }

            /**
             * Clearing stores 0. getRequirementCalendar treats 0 as no date, so the next picker
             * opens at the current time.
             */
            override fun onDateCleared() {
                val viewRequirements = pollsProvider.currentPoll?.requirements?.toList()
                if (viewRequirements != null && viewRequirements.isNotEmpty()) {
                    for (i in viewRequirements.indices) {
                        val viewRequirement: Requirement? = viewRequirements[i]

                            //we definitely have view that we should update
                            if (viewRequirement != null && viewRequirement == requirement) {
                                val value = viewRequirement.value
                                if (value != null) {
                                    value.setCurrentValue(0)
                                }

                                pollsProvider.currentPoll?.requirements?.set(i, viewRequirement)
                                adapter?.apply {
                                    setItems(createItems(pollsProvider.currentPoll!!))
                                }
                                adapter?.notifyItemChanged(position, false)

                                //There is no reason to search further
                                break
                            }
                    }

                    updateButtonState()
                }
            }
        }
    }

    /**
     * Returns the local calendar value for DATE and DATE_TIME. Only for other value types is the
     * server-converted date returned. With no requirement value, the input date comes back
     * unchanged.
     */
    private fun convertDate(date: Date, requirement: Requirement?): Date? {
        var convertedDate: Date? = date
        val requirementValue = requirement?.value
        if (requirementValue != null) {
            val valueType = requirementValue.valueType
            val calendar = Calendar.getInstance().also { it.time = date }
            convertedDate = TimeProvider.getInstance().convertLocalTimeToServer(date)

            // Example: 14:35:27.480 becomes 00:00:00.000 of the same local day.
            if (valueType == Requirement.ValueType.DATE) {
                with(calendar) {
                    this[Calendar.HOUR_OF_DAY] = 0
                    this[Calendar.MINUTE] = 0
                    this[Calendar.SECOND] = 0
                    this[Calendar.MILLISECOND] = 0
                    return this.time
                }
            }

            if (valueType == Requirement.ValueType.DATE_TIME) {
                // When seconds are used and the picked second is 0, it is replaced by
                // NumberUtils.nextInt(0, 59). Milliseconds are always zeroed.
                if (requirementValue.isUseSecondsForDateTime) {
                    if (calendar[Calendar.SECOND] == 0) {
                        calendar[Calendar.SECOND] = NumberUtils.nextInt(0, 59)
                    }
                    calendar[Calendar.MILLISECOND] = 0
                    return calendar.time
                }
                // Without seconds, 14:35:27.480 becomes 14:35:00.000.
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                convertedDate = calendar.time
            }
        }
        return convertedDate
    }

    /**
     * The flags are checked in a fixed order, and the first true flag decides the row type. A
     * missing value, or one with no flag set, gives NONE.
     */
    private fun getItemType(requirement: Requirement?): AttributeItem.AttributeType {
        val requirementValue = requirement?.value
        if (requirementValue?.isLogicalValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_BOLL
        } else if (requirementValue?.isStringValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_STR
        } else if (requirementValue?.isNumberValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_NUM
        } else if (requirementValue?.isNumberListValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_NUM_LIST
        } else if (requirementValue?.isEnumValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_ENUM
        } else if (requirementValue?.isDateValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_DATE
        } else if (requirementValue?.isDateTimeValue == true) {
            return AttributeItem.AttributeType.ATTRIBUTE_DATE_TIME
        }

        return AttributeItem.AttributeType.NONE
    }

    /**
     * Only DATE maps to the date-only mode. A null requirement, a missing value or any other type
     * gets DATE_TIME.
     */
    private fun getDialogType(requirement: Requirement?): DateTimePickerDialog.DateTimeMode {
        val requirementValue = requirement?.value
        if (requirementValue?.valueType == Requirement.ValueType.DATE) {
            return DateTimePickerDialog.DateTimeMode.DATE
        } else if (requirementValue?.valueType == Requirement.ValueType.DATE_TIME) {
            return DateTimePickerDialog.DateTimeMode.DATE_TIME
        }
        return DateTimePickerDialog.DateTimeMode.DATE_TIME
    }

    private fun getRequirementCalendar(requirement: Requirement?): Calendar {
        val requirementValue = requirement?.value
        val calendar = Calendar.getInstance()
        if (requirementValue != null) {
            // A positive numberValue is read as epoch millis. Zero, negative values and a missing
            // value all open at the current time.
            if (requirementValue.numberValue > 0) {
                val date = Date().also { it.time = requirementValue.numberValue }
                calendar.time = date
            } else {
                calendar.time = Date()
            }
        }
        return calendar
    }

    /**
     * A requirement counts as answered when it has a default value or its value has changed.
     * Example: 3 requirements with 2 answered keep the button disabled.
     */
    private fun updateButtonState() {
        val viewRequirements = ArrayList<Requirement?>()
        // Defaults to 1 when there is no variant list, but only the branches that run with
        // non-empty variants read it.
        var selectedVariantsCount = pollsProvider.currentPoll?.variants?.count { it.isSelected } ?: 1

        if (pollsProvider.currentPoll?.requirements != null) {
            for (pollRequirement in pollsProvider.currentPoll!!.requirements!!) {
                if (pollRequirement.value.hasDefaultValue() || pollRequirement.value?.isValueChanged() == true) {
                    viewRequirements.add(pollRequirement)
                }
            }
        }

        val viewRequirementsCount = viewRequirements.size

        // With both lists present, at least one selected variant and every requirement answered
        // are needed. With only one list present, only that list's condition is checked. With
        // neither, the button is left as it is.
        if (!CollectionUtils.isArrayEmpty(pollsProvider.currentPoll?.variants) && !CollectionUtils.isArrayEmpty(
                pollsProvider.currentPoll?.requirements
            )
        ) {
            setActionButtonEnabled(selectedVariantsCount > 0 && viewRequirementsCount == pollsProvider.currentPoll?.requirements?.size)
        } else if (!CollectionUtils.isArrayEmpty(pollsProvider.currentPoll?.requirements)) {
            setActionButtonEnabled(viewRequirementsCount == pollsProvider.currentPoll?.requirements?.size)
        } else if (!CollectionUtils.isArrayEmpty(pollsProvider.currentPoll?.variants)) {
            setActionButtonEnabled(selectedVariantsCount > 0)
        }
    }

    /**
     * Enabled, clickable and focusable always change together, so a disabled button cannot be
     * triggered by a tap or by focus.
     */
    private fun setActionButtonEnabled(enabled: Boolean) {
        view?.getActionButton()?.apply {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
        }
    }

    private fun createActionCallback(): () -> Unit {
        // The action button sends the current poll as answered, not skipped.
        return { fetchPolls(false) }
    }

    companion object
}
