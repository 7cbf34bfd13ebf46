/*
 * Drives the current-orders screen. It loads the user's orders and, when bundles are enabled,
 * either classic bundles or date-scoped simple bundles, then pushes sorted, filtered results into
 * an attached CurrentOrdersView and hands navigation to a listener. Each load is an RxJava chain
 * that works on the io scheduler, retries after 3 seconds while the listener allows it, fills in
 * timezones, and delivers to main-thread handlers that refill the cached lists and reset the view.
 * A nullable disposable per load also serves as an in-flight guard, so callers dispose it before
 * reloading. attachView and setListener must run before setupView and loadData, and release stops
 * everything.
 */
package com.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.utils.NumberUtils
import app.analytics.Analytics
import app.client.ClientInfoRepository
import app.settings.CrewTypeRepository
import app.currentorders.binding.CurrentOrdersTab
import app.currentorders.binding.CurrentOrdersView
import app.dialogs2.DatePickerDialog2
import app.dialogs.DialogHelper
import logging.ErrorLogger
import app.order.OrderFacade
import app.payments.PaymentManager
import requirements.RequirementsManager
import routes.RouteManager
import simplebundles.SimpleBundlesAdapter
import app.melmeza.JaldaToOrderManager
import time.TimeProvider
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Implements the screen's presenter contract. showDatePicker casts the constructor's Context to an
 * AppCompatActivity, so that context must be such an activity for the date picker to open.
 */
class CurrentOrdersPresenter(private val context: Context) : CurrentOrdersView_Presenter {
    /** The screen's events, as the orders screen implements them. */
    interface CurrentOrdersListener : CurrentOrdersView_Presenter.CurrentOrdersListener


    /**
     * Each injected field is lateinit and filled by inject() from the init block, so all of them
     * are usable once the constructor returns; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var spTransportProvider: JaldaToOrderManager
    @Inject
    lateinit var crewTypesProvider: CrewTypeRepository
    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository
    @Inject
    lateinit var orderProvider: OrderFacade
    @Inject
    lateinit var loggingProvider: ErrorLogger
    @Inject
    lateinit var timeProvider: TimeProvider
    @Inject
    lateinit var analyticsProvider: Analytics
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var requirementsProvider: RequirementsManager
    @Inject
    lateinit var applicationProvider: ApplicationProvider
    @Inject
    lateinit var routesProvider: RouteManager

    /**
     * Set only by attachView. Nearly every method touches it, so attachView must run before
     * setupView, loadData, reload or any callback fires.
     */
    private lateinit var view: CurrentOrdersView
    /**
     * Optional: every use goes through ?. so a missing listener turns navigation into a no-op,
     * makes shouldRetry false and makes bundles count as disabled.
     */
    private var listener: CurrentOrdersView_Presenter.CurrentOrdersListener? = null
    /**
     * Handed to the simple-bundle adapter with each content update. clearSimpleBundleDisposables
     * disposes it in place, and a disposed CompositeDisposable immediately disposes anything added
     * later, so onSimpleBundlesLoaded swaps in a fresh one before handing it on again.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Collects the one-shot calls: available dates, cancel, start work and finish work. Only
     * release clears it, and clear leaves it usable for later additions.
     */
    private var actionDisposable = CompositeDisposable()

    /**
     * Each of these three is non-null while its subscription is held. refreshOrdersList,
     * loadBundles and loadSimpleBundles return early when theirs is set, so the matching dispose
     * helper must null it before a reload can start.
     */
    private var ordersDisposable: Disposable? = null
    private var bundlesDisposable: Disposable? = null
    private var listDisposable: Disposable? = null

    /**
     * Read at click time by the action button, and by loadCurrentTab to pick which load to run.
     */
    private var tab = CurrentOrdersTab.ORDERS
    /**
     * Label format for the date controls: two-digit day and month and a four-digit year, separated
     * by dots.
     */
    private var dateTimePattern = "dd.MM.yyyy"
    /**
     * Latest loaded results. They let chips refilter and actions look items up by id without
     * reloading; each load handler clears and refills its own list.
     */
    private val orders = arrayListOf<Order>()
    private val bundles = arrayListOf<OrderBundle?>()
    private val simpleBundles = arrayListOf<CreatedBundle>()

    /**
     * Day sent to the simple-bundle query. Stepping keeps the time of day it was created with, and
     * switching to the orders tab resets it to now.
     */
    private var selectedDate = Date()

    /**
     * Injection runs during construction, so the providers are ready before attachView or any
     * override is called.
     */
    init {
        inject()
    }

    fun inject() {
        TaxophoneApplication.getInstance().getAppComponent().injectCurrentOrdersBinder(this)
    }

    /**
     * Runs after the selected date changes. It drops the in-flight bundle load so the guard in
     * loadSimpleBundles lets a new query start, disposes the adapter's subscriptions, then loads
     * simple bundles for the new date. Classic bundles are not reloaded here.
     */
    private fun refreshAll() {
        disposeBundles()
        clearSimpleBundleDisposables()
        loadSimpleBundles()
    }

    /**
     * Prepares the orders tab. It recolours both titles and shows or hides the action button by
     * the orders rules. It stops every bundle-related subscription so nothing from the bundles tab
     * updates the view. It resets the date to now with empty date controls, so returning to
     * bundles starts from the current day.
     */
    private fun setTabColorsOrders(
        txtOrders: TextView,
        txtBundles: TextView,
    ) {
        txtBundles.setTextColor(ContextCompat.getColor(context, R.color.accent))
        txtOrders.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        setTab(CurrentOrdersTab.ORDERS)
        if (isActionButtonAvailable()) {
            val text = context.getString(R.string.orders_list_new_order)
            view.showActionButton(text, createActionButtonListener())
        } else {
            view.hideActionButton()
        }
        disposeBundles()
        disposeBundleOrders()
        clearSimpleBundleDisposables()
        selectedDate = Date()
        view.setupDateControls("", null)
    }

    /**
     * Prepares the bundles tab. Only the orders load is stopped here, since loadCurrentTab starts
     * the bundle load next; isActionButtonAvailable always returns true on this tab.
     */
    private fun setTabColorsBundles(
        txtOrders: TextView,
        txtBundles: TextView,
    ) {
        txtOrders.setTextColor(ContextCompat.getColor(context, R.color.accent))
        txtBundles.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        setTab(CurrentOrdersTab.BUNDLES)
        if (isActionButtonAvailable()) {
            val text = context.getString(R.string.orders_list_new_bundle)
            view.showActionButton(text, createActionButtonListener())
        } else {
            view.hideActionButton()
        }
        disposeOrders()
    }

    private fun openOrdersAnalytics() {
        analyticsProvider.logEventWithParams("on_orders_list_open", Bundle())
    }

    private fun openUncreatedAnalytics() {
        Analytics.getInstance().logEventWithParams("on_uncreated_order_open_from_list", Bundle())
    }

    private fun newOrderAnalytics() {
        analyticsProvider.logEventWithParams("on_new_order_from_list", Bundle())
    }

    private fun openOrderAnalytics() {
        analyticsProvider.logEventWithParams("on_order_open_from_list", Bundle())
    }

    /**
     * Starts the orders subscription unless one is held. loadOrders must complete before
     * observeOrders is subscribed, and every list observeOrders emits goes through timezone
     * preparation and onOrdersLoaded. An error that shouldRetry rejects reaches onOrdersError.
     * ordersDisposable stays set after that error, so its retry button disposes first.
     */
    private fun refreshOrdersList() {
        if (ordersDisposable != null) return
        view.hideErrorMessage()
        view.setOrdersVisible(true, true)
        openOrdersAnalytics()
        ordersDisposable = orderProvider.loadOrders().andThen(orderProvider.observeOrders())
            .subscribeOn(Schedulers.io())
            // Retry after 3 seconds while the listener allows it
            .retryWhen { flowable ->
                flowable.flatMap { error -> retryOrFail(error) }
            }
            .flatMap { list ->
                Flowable.fromIterable(list).subscribeOn(Schedulers.io())
                    .map { order -> preparePriorOrder(order) }
                    .toList()
                    .toFlowable()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onOrdersLoaded(it) }, { onOrdersError(it) })
    }

    /**
     * Loads classic bundles only when bundles are enabled and simple mode is off. syncBundles must
     * complete first; then every list getBundles emits is prepared and handed to onBundlesLoaded.
     */
    private fun loadBundles() {
        if (!isListenerAttached()) return
        if (spTransportProvider.isSimpleBundlesMode()) return
        if (bundlesDisposable != null) return
        view.hideErrorMessage()
        view.setOrdersVisible(true, true)
        bundlesDisposable = spTransportProvider.syncBundles().toFlowable()
            .subscribeOn(Schedulers.io())
            .flatMap { spTransportProvider.getBundles() }
            .subscribeOn(Schedulers.io())
            // Retry after 3 seconds while the listener allows it
            .retryWhen { flowable ->
                flowable.flatMap { error -> retryOrFail(error) }
            }
            .flatMap { list ->
                Flowable.fromIterable(list).subscribeOn(Schedulers.io())
                    .map { bundle -> prepareBundle(bundle) }
                    .toList()
                    .toFlowable()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onBundlesLoaded(it) }, { onBundlesError(it) })
    }

    /**
     * Loads simple bundles for selectedDate only when bundles are enabled and simple mode is on.
     * It uses the same retry and preparation steps as the other loads, and results go to
     * onSimpleBundlesLoaded.
     */
    private fun loadSimpleBundles() {
        if (!isListenerAttached()) return
        if (!spTransportProvider.isSimpleBundlesMode()) return
        if (bundlesDisposable != null) return
        view.hideErrorMessage()
        view.setOrdersVisible(true, true)
        openOrdersAnalytics()
        bundlesDisposable = spTransportProvider.getSimpleBundles(selectedDate, "true")
            .subscribeOn(Schedulers.io())
            // Retry after 3 seconds while the listener allows it
            .retryWhen { flowable ->
                flowable.flatMap { error -> retryOrFail(error) }
            }
            .flatMap { list ->
                Flowable.fromIterable(list).subscribeOn(Schedulers.io())
                    .map { bundle -> prepareCreatedBundle(bundle) }
                    .toList()
                    .toFlowable()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSimpleBundlesLoaded(it) }, { onSimpleBundlesError(it) })
    }

    /**
     * Fetches the days that can be chosen and opens the picker with them. The subscription joins
     * actionDisposable, so only release cancels it.
     */
    private fun loadAvailableDates() {
        view.setOrdersVisible(true, true)
        val disposable = spTransportProvider.getAvailableDates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showDatePicker(it) }, { onAvailableDatesError(it) })
        actionDisposable.add(disposable)
    }

    private fun formatDate(): String {
        // Locale.US keeps the digits the same whatever the device locale is.
        return SimpleDateFormat(dateTimePattern, Locale.US).format(selectedDate)
    }

    /**
     * A new listener object is built each time the date controls are set up. Both arrows move
     * selectedDate by one calendar day, clear the list to the empty state and reload through
     * refreshAll.
     */
    private fun createDateControlsListener(): DateControlsView.DateControlsListener {
        return object : DateControlsView.DateControlsListener {
            override fun onLeftClick() {
                val calendar = Calendar.getInstance()
                calendar.time = selectedDate
                // Calendar rolls over month and year edges: stepping back from the first day of a
                // month lands on the last day of the previous month, with the time of day kept.
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                selectedDate = calendar.time
                view.setupDateControls(formatDate(), createDateControlsListener())
                view.showEmptyState()
                refreshAll()
            }

            override fun onDateClick() {
                // Tapping the date opens the picker through loadAvailableDates; it does not itself
                // jump to today.
                onDateChangedToToday()
            }

            override fun onRightClick() {
                val calendar = Calendar.getInstance()
                calendar.time = selectedDate
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                selectedDate = calendar.time
                view.setupDateControls(formatDate(), createDateControlsListener())
                view.showEmptyState()
                refreshAll()
            }
        }
    }

    private fun onDateChangedToToday() {
        loadAvailableDates()
    }

    private fun loadCurrentTab() {
        // Dispatches by tab. On the bundles tab the date controls appear only in simple mode,
        // since only that query is scoped to a day.
        when (tab) {
            CurrentOrdersTab.ORDERS -> refreshOrdersList()
            CurrentOrdersTab.BUNDLES -> {
                if (spTransportProvider.isSimpleBundlesMode()) {
                    view.setupDateControls(formatDate(), createDateControlsListener())
                    loadSimpleBundles()
                } else {
                    loadBundles()
                }
            }
        }
    }

    private fun checkCrewTypes(): List<CrewType>? {
        // Returns the configured crew types. When that list is null or empty, it falls back to
        // resolveCrewType(null) wrapped in a one-element list, and returns null when that result
        // is null too.
        var types: List<CrewType>? = crewTypesProvider.getCrewTypes()?.crewTypes
        if (types.isNullOrEmpty()) {
            val selectedType = crewTypesProvider.resolveCrewType(null)
            types = if (selectedType != null) listOf(selectedType) else null
        }
        return types
    }

    private fun canShowTabs(): Boolean {
        // True when bundles are disabled or at least one crew type exists. setupView also requires
        // bundles to be enabled, so tabs appear only when bundles are enabled and crew types
        // exist.
        val types = checkCrewTypes()
        val attached = isListenerAttached()
        return !attached || !types.isNullOrEmpty()
    }

    private fun isListenerAttached(): Boolean {
        // True only when a listener is set and reports bundles as enabled; with no listener,
        // bundles count as off.
        return listener?.areBundlesEnabled() ?: false
    }

    private fun shouldRetry(error: Throwable): Boolean {
        return listener?.shouldRetry(error) ?: false
    }

    private fun retryOrFail(error: Throwable): Flowable<Long> {
        // Feeds retryWhen. A retryable error becomes one timer tick after 3000 ms, which
        // resubscribes the upstream chain from its start. Any other error is re-emitted and ends
        // the chain in its error handler. With no listener, nothing is retried.
        return if (shouldRetry(error)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error(error)
    }

    private fun isActionButtonAvailable(): Boolean {
        // On the orders tab with multi-orders allowed, the button shows while the active count is
        // below the maximum: 2 active of a maximum of 3 shows it, 3 of 3 hides it. Without
        // multi-orders, it shows only when there are 0 active orders.
        return when (tab) {
            CurrentOrdersTab.ORDERS -> {
                val activeCount = orderProvider.getActiveOrdersCount()
                val maxCount = orderProvider.getMaxActiveOrders()
                !(if (orderProvider.isMultiOrderAllowed()) activeCount >= maxCount else activeCount != 0)
            }
            CurrentOrdersTab.BUNDLES -> true
        }
    }

    private fun createTabListener(): TabLayout.OnTabSelectedListener {
        // Selecting a tab shows the empty state, prepares that tab and loads it. Reselecting or
        // unselecting does nothing, so tapping the current tab does not reload.
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                view.showEmptyState()
                view.hideProgress()
                // The tab layout passes the selected tab here; a null tab would throw.
                val pos = tab!!.position
                val tabs = view.getAllTabs()
                if (pos <= tabs.size) {
                    // Both titles are read from fixed indexes 0 and 1, so at least two tabs must
                    // exist or indexing throws.
                    val txtOrders = tabs[0].findViewById<TextView>(R.id.tab_title)
                    val txtBundles = tabs[1].findViewById<TextView>(R.id.tab_title)
                    // The first tab holds bundles, the second one holds orders
                    when (pos) {
                        0 -> setTabColorsBundles(
                            txtOrders,
                            txtBundles
                        )
                        1 -> setTabColorsOrders(
                            txtOrders,
                            txtBundles
                        )
                    }
                    // Disabled while loading; each load handler, on success or error, re-enables
                    // it.
                    view.setActionButtonState(false)
                    loadCurrentTab()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        }
    }

    private fun createActionButtonListener(): () -> Unit {
        // The tab is read when the button is clicked, not when the listener is built, so one
        // listener serves both tabs.
        return {
            if (tab == CurrentOrdersTab.BUNDLES) {
                startNewBundle()
            } else if (tab == CurrentOrdersTab.ORDERS) {
                startNewOrder()
            }
        }
    }

    private fun createChipListener(): (Int) -> Unit {
        // Chips outside 0..2 are ignored. The selection and content update are posted 100 ms later
        // on the calling thread's Looper, which must exist or myLooper()!! throws.
        return { chip ->
            if (chip >= 0 && chip <= 2) {
                val handler = Handler(Looper.myLooper()!!)
                handler.postDelayed({
                    view.selectChip(chip)
                    view.setOrdersAdapterContent(getOrdersForChip(chip))
                }, 100L)
            }
        }
    }

    private fun createOrderClickListener(): (Int) -> Unit {
        // Every in-flight load stops before an item opens, so no late result redraws a screen that
        // is being left. The position indexes the view's current list, which may be chip-filtered,
        // not the full orders cache. Out-of-range positions do nothing, and order types other than
        // created or uncreated are ignored.
        return { position ->
            disposeBundles()
            disposeOrders()
            clearSimpleBundleDisposables()
            view.setOrdersVisible(true, true)
            view.setActionButtonState(false)
            val currentOrders = view.getCurrentOrders()
            if (position >= 0 && position < currentOrders.size) {
                val order = currentOrders[position]
                when (order.type) {
                    Order.Type.CREATED -> openCreatedOrder(order)
                    Order.Type.UNCREATED -> openUncreatedOrder()
                    else -> {}
                }
            }
        }
    }

    private fun createBundleClickListener(): (Int) -> Unit {
        // Same teardown as the order listener. The position indexes the view's current
        // classic-bundle list, and a null list or bad position does nothing.
        return { position ->
            disposeBundles()
            disposeOrders()
            clearSimpleBundleDisposables()
            view.setOrdersVisible(true, true)
            view.setActionButtonState(false)
            val currentBundles = view.getCurrentBundles()
            if (currentBundles != null && position >= 0 && position < currentBundles.size) {
                onBundleSelected(currentBundles[position])
            }
        }
    }

    private fun createSimpleBundleClickListener(): (Int) -> Unit {
        // Same pattern for simple bundles: it opens the one at the position in the view's current
        // list.
        return { position ->
            disposeBundles()
            disposeOrders()
            clearSimpleBundleDisposables()
            view.setOrdersVisible(true, true)
            view.setActionButtonState(false)
            val currentSimpleBundles = view.getCurrentSimpleBundles()
            if (currentSimpleBundles != null && position >= 0 && position < currentSimpleBundles.size) {
                openSimpleBundle(currentSimpleBundles[position])
            }
        }
    }

    private fun createSimpleBundleActionListener(): SimpleBundlesAdapter.OnBundleActionListener {
        // Each adapter action looks up the bundle id in simpleBundles at click time and asks for
        // confirmation. The matching work call runs only from the dialog's confirm callback, and a
        // bundle no longer cached is passed on as null.
        return object : SimpleBundlesAdapter.OnBundleActionListener {
            override fun onStartWork(bundleId: Long) {
                val bundle = findSimpleBundle(bundleId)
                DialogHelper.showStartWorkConfirmation(context) { startWork(bundle) }
            }

            override fun onCancel(bundleId: Long) {
                val bundle = findSimpleBundle(bundleId)
                DialogHelper.showCancelWorkConfirmation(context) { cancelBundle(bundle) }
            }

            override fun onFinishWork(bundleId: Long) {
                val bundle = findSimpleBundle(bundleId)
                DialogHelper.showFinishWorkConfirmation(context) { finishWork(bundle) }
            }
        }
    }

    private fun findSimpleBundle(bundleId: Long): CreatedBundle? {
        // Linear scan that returns the first bundle with that id, or null when none matches.
        for (bundle in simpleBundles) {
            if (bundle.id == bundleId) {
                return bundle
            }
        }
        return null
    }

    // Chip 0 shows all orders, chip 1 regular ones, chip 2 family ones
    private fun getOrdersForChip(chip: Int): List<Order> {
        // Chip 0 keeps every order whose state is not aborted. Chip 1 keeps created orders that
        // are normal and not aborted, plus every uncreated order whatever its state. Chip 2 keeps
        // created family-owner or family-member orders that are not aborted. Any other chip yields
        // an empty list.
        val list = ArrayList<Order>()
        if (orders.isEmpty()) return list
        // Example: a normal active order, an aborted family order and a pending uncreated order
        // give two orders for chip 0, the same two for chip 1, and none for chip 2.
        when (chip) {
            0 -> {
                for (order in orders) {
                    if (order.state != "aborted") {
                        list.add(order)
                    }
                }
            }
            1 -> {
                for (order in orders) {
                    if (order is CreatedOrder) {
                        if (order.isNormalOrder && order.state != "aborted") {
                            list.add(order)
                        }
                        // A created order is finished once judged, so it never reaches the
                        // uncreated check below.
                        continue
                    }
                    if (order is UncreatedOrder) {
                        list.add(order)
                    }
                }
            }
            2 -> {
                for (order in orders) {
                    if (order is CreatedOrder) {
                        if (order.state != "aborted" && (order.isFamilyOwnerOrder || order.isFamilyMemberOrder)) {
                            list.add(order)
                        }
                    }
                }
            }
        }
        return list
    }

    private fun getActiveSimpleBundles(): List<CreatedBundle> {
        // Keeps everything except aborted bundles. simpleBundles itself still holds the aborted
        // ones, so the count shown can exceed the rows shown.
        val list = ArrayList<CreatedBundle>()
        if (simpleBundles.isEmpty()) return list
        for (bundle in simpleBundles) {
            if (bundle.status != JaldaToOrderStatus.ABORTED) {
                list.add(bundle)
            }
        }
        return list
    }

    private fun prepareBundle(bundle: OrderBundle): OrderBundle {
        // Fills the departure timezone only when it is missing, leaving an existing one untouched.
        if (bundle != null && bundle.departureTimezone == null) {
            bundle.departureTimezone = timeProvider.getBundleTimezone(bundle)
        }
        return bundle
    }

    private fun preparePriorOrder(order: CreatedOrder): CreatedOrder {
        // Only prior orders get a timezone, and it is recomputed each time a list is emitted.
        if (order != null && order.isPrior) {
            order.departureTimezone = timeProvider.getOrderTimezone(order)
        }
        return order
    }

    private fun prepareCreatedBundle(bundle: CreatedBundle): CreatedBundle {
        // Prior simple bundles also get their timezone recomputed and overwritten.
        if (bundle != null && bundle.isPrior) {
            bundle.departureTimezone = timeProvider.getCreatedBundleTimezone(bundle)
        }
        return bundle
    }

    private fun onBundlesLoaded(list: MutableList<OrderBundle>) {
        // Sorts the list in place, earliest start first with id as the tie-break, so the cache and
        // the adapter receive the same order. Chips are turned off for bundles.
        Collections.sort(list, comparatorForBundles())
        bundles.clear()
        bundles.addAll(list)
        view.setBundlesCount(bundles.size)
        view.setOrdersVisible(false, false)
        view.setBundlesAdapterContent(list)
        view.setupChips(false, null)
        view.hideErrorMessage()
        view.setActionButtonState(true)
    }

    private fun onBundlesError(error: Throwable) {
        // An unauthorized error notifies the listener, but the error state is still shown and
        // logged. The retry disposes first because bundlesDisposable is still set after the error,
        // which would otherwise make loadBundles return early.
        if (error is AuthErrors.UnauthorizedException) {
            listener?.onUnauthorized()
        }
        bundles.clear()
        view.setOrdersVisible(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setupChips(false, null)
        val emptyText = context.getString(R.string.bundles_history_empty)
        view.setEmptyText(emptyText)
        view.setActionButtonState(true)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showError(message, context.getString(R.string.favorite_address_sync_repeat)) { disposeBundles(); loadBundles() }
        loggingProvider.log(error)
    }

    private fun onOrdersLoaded(list: List<CreatedOrder?>) {
        // Filters through the order provider, sorts earliest first with order id as the tie-break,
        // caches the result, and shows the slice for the chip the view has selected, so a refresh
        // keeps the user's filter. Chips get a listener only when order filters are enabled for
        // the client.
        val filtered = orderProvider.filterOrders(list)
        Collections.sort(filtered, comparatorForOrders())
        orders.clear()
        orders.addAll(filtered as List<Order>)
        val filtersEnabled = clientInfoProvider.isOrderFiltersEnabled()
        view.setOrdersCount(orderProvider.filterOrders(list).size)
        view.setOrdersVisible(false, false)
        view.setOrdersAdapterContent(getOrdersForChip(view.getSelectedChip()))
        view.setupChips(filtersEnabled, createChipListener())
        view.hideErrorMessage()
        view.setActionButtonState(true)
    }

    private fun onOrdersError(error: Throwable) {
        // Handles order errors the same way as onBundlesError; the retry disposes first so the
        // guard in refreshOrdersList lets it restart.
        if (error is AuthErrors.UnauthorizedException) {
            listener?.onUnauthorized()
        }
        orders.clear()
        view.setOrdersVisible(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setupChips(false, null)
        val emptyText = context.getString(R.string.orders_activity_empty_list)
        view.setEmptyText(emptyText)
        view.setActionButtonState(true)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showError(message, context.getString(R.string.favorite_address_sync_repeat)) { disposeOrders(); refreshOrdersList() }
        loggingProvider.log(error)
    }

    private fun onSimpleBundlesLoaded(list: MutableList<CreatedBundle>) {
        // Sorts by source time then id and caches all bundles, including aborted ones, which the
        // adapter does not receive. An empty result also resets the provider's stored simple
        // bundles.
        Collections.sort(list, comparatorForSimpleBundles())
        simpleBundles.clear()
        simpleBundles.addAll(list as List<CreatedBundle>)
        // The composite may have been disposed by clearSimpleBundleDisposables. A disposed one
        // would immediately dispose whatever the adapter adds, so a fresh instance is created.
        if (compositeDisposable.isDisposed()) {
            compositeDisposable = CompositeDisposable()
        }
        view.setBundlesCount(simpleBundles.size)
        if (simpleBundles.isEmpty()) {
            spTransportProvider.resetSimpleBundles()
        }
        view.setOrdersVisible(false, false)
        view.setSimpleBundlesAdapterContent(getActiveSimpleBundles(), createSimpleBundleActionListener(), compositeDisposable)
        view.setupChips(false, null)
        view.hideErrorMessage()
        view.setActionButtonState(true)
    }

    private fun onSimpleBundlesError(error: Throwable) {
        // Clears both the orders and simple-bundle adapters so no stale rows stay. The composite
        // passed here may still be disposed, since only onSimpleBundlesLoaded replaces it.
        if (error is AuthErrors.UnauthorizedException) {
            listener?.onUnauthorized()
        }
        simpleBundles.clear()
        view.setOrdersVisible(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setSimpleBundlesAdapterContent(emptyList(), createSimpleBundleActionListener(), compositeDisposable)
        view.setupChips(false, null)
        val emptyText = context.getString(R.string.orders_activity_empty_list)
        view.setEmptyText(emptyText)
        view.setActionButtonState(true)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showError(message, context.getString(R.string.favorite_address_sync_repeat)) { disposeBundles(); loadSimpleBundles() }
        loggingProvider.log(error)
    }

    private fun showDatePicker(dates: List<Calendar>) {
        // Shows the picker limited to the given days, preselects the start of the current
        // selectedDate and caps the range at the current moment, so no future day can be picked.
        // Choosing a day sets selectedDate, resets the date controls and reloads through
        // refreshAll; a null selection changes nothing.
        view.setOrdersVisible(false, false)
        // Requires the presenter's context to be an AppCompatActivity; any other context throws
        // ClassCastException here.
        val activity: FragmentActivity = context as AppCompatActivity
        val dialog = DatePickerDialog2(activity, dates.toList())
        dialog.setOnDateSelectedListener { calendar ->
            if (calendar != null) {
                selectedDate = calendar.time
                view.setupDateControls(formatDate(), createDateControlsListener())
                view.showEmptyState()
                refreshAll()
            }
        }
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate
        dialog.setSelectedDate(DateUtils.toDayStart(calendar))
        dialog.setMaxDate(Calendar.getInstance())
        dialog.isCancelable = true
        dialog.setAutoDismiss(true)
        dialog.show(activity.supportFragmentManager, "TAXOPHONE_DATE_PICKER_DIALOG_TAG")
    }

    private fun onAvailableDatesError(error: Throwable) {
        // Logs the error and offers a retry that requests the available dates again; on success
        // that request opens the picker.
        view.setOrdersVisible(false, false)
        loggingProvider.log(error)
        val message = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        view.showError(message, context.getString(R.string.chat_msg_send_error_repeat)) { onDateChangedToToday() }
    }

    private fun cancelBundle(bundle: CreatedBundle?) {
        // Drops the bundle load first, so the loadSimpleBundles call in either callback is not
        // blocked by its guard. On success the listener learns the bundle changed; on failure an
        // error is shown and the list still reloads.
        view.setOrdersVisible(true, true)
        disposeBundles()
        val completable = spTransportProvider.cancelBundle(bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = completable.subscribe({
            listener?.onBundleUpdated()
            view.showEmptyState()
            loadSimpleBundles()
        }, { error ->
            val message = context.getString(R.string.current_orders_list_order_cancel_error_msg)
            view.showError(message, context.getString(R.string.user_photo_select_dialog_negative), null)
            loadSimpleBundles()
            loggingProvider.log(error)
        })
        actionDisposable.add(disposable)
    }

    private fun finishWork(bundle: CreatedBundle?) {
        // Captures the id up front; on success it notifies the listener and clears the provider's
        // state for that id. The error message is parsed as a number: 104 and 106 get their own
        // dialogs and anything else gets a generic one. Both paths reload the list, and failures
        // are logged.
        view.setOrdersVisible(true, true)
        disposeBundles()
        val bundleId = bundle?.id
        val disposable = spTransportProvider.finishWork(bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                listener?.onBundleUpdated()
                if (bundleId != null) {
                    spTransportProvider.clearBundleState(bundleId)
                }
                loadSimpleBundles()
            }, { error ->
                when (NumberUtils.parseInt(error.message)) {
                    104 -> DialogHelper.showErrorCode104Dialog(context)
                    106 -> DialogHelper.showErrorCode106Dialog(context)
                    else -> {
                        val message = context.getString(R.string.sp_transport_work_finishk_error)
                        DialogHelper.showErrorDialog(context, message, null)
                    }
                }
                loadSimpleBundles()
                loggingProvider.log(error)
            })
        actionDisposable.add(disposable)
    }

    private fun startWork(bundle: CreatedBundle?) {
        // Same shape as finishWork, but it neither notifies the listener nor clears state, and
        // code 196 also gets its own dialog.
        view.setOrdersVisible(true, true)
        disposeBundles()
        val disposable = spTransportProvider.startWork(bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadSimpleBundles()
            }, { error ->
                when (NumberUtils.parseInt(error.message)) {
                    104 -> DialogHelper.showErrorCode104Dialog(context)
                    106 -> DialogHelper.showErrorCode106Dialog(context)
                    196 -> DialogHelper.showErrorCode196Dialog(context)
                    else -> {
                        val message = context.getString(R.string.sp_transport_work_start_error)
                        DialogHelper.showErrorDialog(context, message)
                    }
                }
                loadSimpleBundles()
                loggingProvider.log(error)
            })
        actionDisposable.add(disposable)
    }

    private fun startNewBundle() {
        // Resets shared creation state on the providers before the listener opens the creation
        // screen and finishes this one, since the next screen reads that state. Bundle creation
        // and setJaldaToMode are set to true, the selected simple bundle id becomes 0, the bundle
        // crew type is selected and requirements are cleared.
        disposeBundles()
        disposeOrders()
        view.setOrdersVisible(true, true)
        view.setActionButtonState(false)
        routesProvider.setRouteBuilt(false)
        applicationProvider.clearTempData()
        spTransportProvider.setBundleCreationMode(true)
        spTransportProvider.setSelectedSimpleBundleId(0L)
        crewTypesProvider.selectBundleCrewType()
        spTransportProvider.setJaldaToMode(true)
        requirementsProvider.clear()
        crewTypesProvider.setCrewTypesChanged(true)
        listener?.openOrderCreation()
        listener?.onFinish()
    }

    private fun startNewOrder() {
        // The reverse of startNewBundle: bundle flags off and the default crew type selected. The
        // delivery check must read the selected crew type before selectDefaultCrewType replaces
        // it, so the reset flag reflects the type the user had. Analytics is logged after
        // navigation is requested.
        disposeBundles()
        disposeOrders()
        view.setOrdersVisible(true, true)
        view.setActionButtonState(false)
        val type: CrewType? = crewTypesProvider.getSelectedCrewType()
        if (type != null && type.isDeliveryType) {
            crewTypesProvider.setDeliveryTypeReset(true)
        }
        routesProvider.setRouteBuilt(false)
        applicationProvider.clearTempData()
        spTransportProvider.setBundleCreationMode(false)
        crewTypesProvider.selectDefaultCrewType()
        crewTypesProvider.setBundleMode(false)
        spTransportProvider.setJaldaToMode(false)
        requirementsProvider.clear()
        crewTypesProvider.setCrewTypesChanged(true)
        listener?.openOrderCreation()
        listener?.onFinish()
        newOrderAnalytics()
    }

    private fun onBundleSelected(bundle: OrderBundle) {
        // Stores the bundle as selected, makes its first address the departure address and fetches
        // its orders; with no addresses or a null first address, it goes no further. On success
        // the first bundle order, if any, is selected and the bundle screen opens. The
        // subscription is held in listDisposable, which disposeBundleOrders and release cancel.
        spTransportProvider.setSelectedBundleId(bundle.id)
        spTransportProvider.setSelectedBundle(bundle)
        val addresses = bundle.addresses
        if (!addresses.isNullOrEmpty()) {
            val address: AddressAfterCreating? = addresses[0]
            if (address != null) {
                orderProvider.setDepartureAddress(AddressBeforeCreating(address))
                listDisposable = spTransportProvider.getBundleOrders(bundle.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ list ->
                        spTransportProvider.setJaldaToMode(true)
                        spTransportProvider.setBundleCreationMode(false)
                        if (!list.isNullOrEmpty()) {
                            spTransportProvider.setSelectedOrder(list[0])
                        }
                        listener?.openBundle()
                        listener?.onFinish()
                    }, { error ->
                        if (error is AuthErrors.UnauthorizedException) {
                            listener?.onUnauthorized()
                        }
                        val message = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                        view.showError(message, context.getString(R.string.user_photo_select_dialog_negative), null)
                        loggingProvider.log(error)
                    })
            }
        }
    }

    private fun openCreatedOrder(order: Order) {
        // Only reached for Type.CREATED, so the cast holds. Selection and resets happen before the
        // state checks, which read the newly selected order. An active order opens the order
        // screen flagged as opened from the list, a finished one opens its info screen, and any
        // other state navigates nowhere.
        val createdOrder = order as CreatedOrder
        orderProvider.selectOrder(createdOrder.orderId, createdOrder.isCanBeCombined, createdOrder.isPartOfCombined)
        orderProvider.resetOrderState()
        orderProvider.resetPriorOrder()
        orderProvider.getUncreatedOrder().setDepartureTimeNow(true)
        paymentProvider.resetPaymentType()
        crewTypesProvider.setCrewTypesChanged(true)
        requirementsProvider.clear()
        openOrderAnalytics()
        if (orderProvider.isSelectedOrderActive()) {
            spTransportProvider.setJaldaToMode(false)
            crewTypesProvider.selectDefaultCrewType()
            orderProvider.setOpenedFromOrdersList(true)
            listener?.openOrder()
            listener?.onFinish()
        } else if (orderProvider.isSelectedOrderFinished()) {
            spTransportProvider.setJaldaToMode(false)
            crewTypesProvider.selectDefaultCrewType()
            listener?.openOrderInfo()
            listener?.onFinish()
        }
    }

    private fun openSimpleBundle(bundle: CreatedBundle) {
        // Navigates only when the bundle's first address exists; that address becomes the
        // departure address.
        spTransportProvider.setSelectedSimpleBundleId(bundle.id)
        val addresses = bundle.addresses
        if (!addresses.isNullOrEmpty()) {
            val address: AddressAfterCreating? = addresses[0]
            if (address != null) {
                orderProvider.setDepartureAddress(AddressBeforeCreating(address))
                spTransportProvider.setJaldaToMode(true)
                listener?.openJaldaToOrder()
                listener?.onFinish()
            }
        }
    }

    private fun openUncreatedOrder() {
        // Restores the saved unfinished order and prepares it before reading it back. State new
        // reopens the creation screen, and any other state opens the order screen flagged as
        // opened from the list. A null order navigates nowhere.
        orderProvider.restoreUncreatedOrder()
        orderProvider.prepareUncreatedOrder()
        crewTypesProvider.setCrewTypesChanged(true)
        requirementsProvider.clear()
        orderProvider.resetPriorOrder()
        openUncreatedAnalytics()
        val order: UncreatedOrder? = orderProvider.getUncreatedOrder()
        if (order != null) {
            if (order.state == "new") {
                spTransportProvider.setJaldaToMode(false)
                crewTypesProvider.selectDefaultCrewType()
                listener?.openOrderCreation()
                listener?.onFinish()
            } else {
                spTransportProvider.setJaldaToMode(false)
                crewTypesProvider.selectDefaultCrewType()
                orderProvider.setOpenedFromOrdersList(true)
                listener?.openOrder()
                listener?.onFinish()
            }
        }
    }

    private fun disposeBundles() {
        // The three dispose helpers each dispose and null their reference, which clears that
        // load's in-flight guard; with nothing held, they do nothing.
        val disposable = bundlesDisposable
        if (disposable != null) {
            disposable.dispose()
            bundlesDisposable = null
        }
    }

    private fun disposeBundleOrders() {
        val disposable = listDisposable
        if (disposable != null) {
            disposable.dispose()
            listDisposable = null
        }
    }

    private fun clearSimpleBundleDisposables() {
        // Disposes in place without replacing the instance, so the composite stays disposed until
        // onSimpleBundlesLoaded creates a new one.
        compositeDisposable.dispose()
    }

    private fun disposeOrders() {
        val disposable = ordersDisposable
        if (disposable != null) {
            disposable.dispose()
            ordersDisposable = null
        }
    }

    private fun comparatorForOrders(): java.util.Comparator<CreatedOrder?> {
        // Comparators are built per sort and delegate to the compare functions below, which order
        // ascending.
        return java.util.Comparator { order, otherOrder ->
            compareOrders(order, otherOrder)
        }
    }

    private fun comparatorForSimpleBundles(): java.util.Comparator<CreatedBundle?> {
        return java.util.Comparator { bundle, otherBundle ->
            compareSimpleBundles(bundle, otherBundle)
        }
    }

    private fun comparatorForBundles(): java.util.Comparator<OrderBundle?> {
        return java.util.Comparator { bundle, otherBundle ->
            compareBundles(bundle, otherBundle)
        }
    }

    private fun compareOrders(order: CreatedOrder?, order1: CreatedOrder?): Int {
        // Parses sourceTime as yyyyMMddHHmmss, so an order stamped 09:30:00 sorts before one
        // stamped 10:15:00 on the same day. A missing order or time counts as now, which places it
        // after past times. Equal times fall back to orderId; a parse failure is logged and
        // treated as equal.
        val format: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        try {
            val date = if (order != null && order.sourceTime != null) format.parse(order.sourceTime) else Date()
            val date1 = if (order1 != null && order1.sourceTime != null) format.parse(order1.sourceTime) else Date()
            if (date != null && date1 != null) {
                val compare = date.time.compareTo(date1.time)
                if (compare != 0) {
                    return compare
                }
                if (order != null && order1 != null) {
                    return order.orderId.compareTo(order1.orderId)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.getInstance().log(e)
        }
        return 0
    }

    private fun compareSimpleBundles(bundle: CreatedBundle?, bundle1: CreatedBundle?): Int {
        // Applies the same rules as compareOrders, with the bundle id as the tie-break.
        val format: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        try {
            val date = if (bundle != null && bundle.sourceTime != null) format.parse(bundle.sourceTime) else Date()
            val date1 = if (bundle1 != null && bundle1.sourceTime != null) format.parse(bundle1.sourceTime) else Date()
            if (date != null && date1 != null) {
                val compare = date.time.compareTo(date1.time)
                if (compare != 0) {
                    return compare
                }
                if (bundle != null && bundle1 != null) {
                    return bundle.id.compareTo(bundle1.id)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.getInstance().log(e)
        }
        return 0
    }

    private fun compareBundles(bundle: OrderBundle?, bundle1: OrderBundle?): Int {
        // startTime goes through DateUtils.parseCalendar. A null bundle or empty time counts as
        // now, and a null parse result leaves the pair equal.
        try {
            val calendar = if (bundle != null && !bundle.startTime.isNullOrEmpty()) {
                DateUtils.parseCalendar(bundle.startTime)
            } else {
                Calendar.getInstance()
            }
            val calendar1 = if (bundle1 != null && !bundle1.startTime.isNullOrEmpty()) {
                DateUtils.parseCalendar(bundle1.startTime)
            } else {
                Calendar.getInstance()
            }
            if (calendar != null && calendar1 != null) {
                // Compared with second precision
                val compare = (calendar.timeInMillis / 1000L).compareTo(calendar1.timeInMillis / 1000L)
                // Times 12:00:00.200 and 12:00:00.900 truncate to the same second, compare as 0
                // and fall through to the id tie-break.
                if (compare != 0) {
                    return compare
                }
                if (bundle != null && bundle1 != null) {
                    return bundle.id.compareTo(bundle1.id)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.getInstance().log(e)
        }
        return 0
    }

    override fun provideSpTransportProvider(): JaldaToOrderManager {
        return spTransportProvider
    }

    override fun getTitle(): String {
        // Three cases: no order crew types but some bundles gives the bundles-only title, any
        // bundles gives the bundles title, and otherwise the orders title.
        return if (!crewTypesProvider.hasOrderCrewTypes() && spTransportProvider.hasBundles()) {
            context.getString(R.string.only_bundles_title)
        } else if (spTransportProvider.hasBundles()) {
            context.getString(R.string.bundles_title)
        } else {
            context.getString(R.string.orders_activity_title)
        }
    }

    override fun setListener(listener: CurrentOrdersView_Presenter.CurrentOrdersListener) {
        this.listener = listener
    }

    override fun loadData() {
        // Entry point for the first load; it runs whatever the current tab needs.
        loadCurrentTab()
    }

    override fun setTab(type: CurrentOrdersTab) {
        // Only stores the tab; nothing reloads until loadData or reload.
        tab = type
    }

    override fun provideAnalyticsProvider(): Analytics {
        return analyticsProvider
    }

    override fun reload() {
        // Clears a visible error before reloading the current tab. A load whose guard is still set
        // is not restarted.
        view.hideErrorMessage()
        loadCurrentTab()
    }

    override fun release() {
        // Stops every subscription: the three guarded loads, the bundle-orders request, the
        // adapter composite (disposed until the next simple-bundle load replaces it) and the
        // one-shot actions. The one-shot actions are cleared rather than disposed, so their
        // composite can take new ones.
        disposeBundles()
        disposeOrders()
        disposeBundleOrders()
        clearSimpleBundleDisposables()
        actionDisposable.clear()
    }

    override fun setupView() {
        // Builds the tabs, action button and adapters from current state, with the action text
        // following the stored tab. In simple mode the bundle count is the size of the provider's
        // map, or 0 when that map is null. The orders badge uses getOrdersCount(true).
        val actionText = if (tab == CurrentOrdersTab.BUNDLES) {
            context.getString(R.string.orders_list_new_bundle)
        } else {
            context.getString(R.string.orders_list_new_order)
        }
        val showTabs = isListenerAttached() && canShowTabs()
        val tabListener = createTabListener()
        val bundlesCount = if (spTransportProvider.isSimpleBundlesMode()) {
            spTransportProvider.getSimpleBundlesMap()?.size ?: 0
        } else {
            spTransportProvider.getBundlesCount()
        }
        view.setupTabs(showTabs, tabListener, bundlesCount, orderProvider.getOrdersCount(true))
        if (isActionButtonAvailable()) {
            view.showActionButton(actionText, createActionButtonListener())
        } else {
            view.hideActionButton()
        }
        view.setupOrdersAdapter(createOrderClickListener())
        view.setupBundlesAdapter(createBundleClickListener())
        view.setupSimpleBundlesAdapter(createSimpleBundleClickListener())
    }

    override fun attachView(view: CurrentOrdersView) {
        this.view = view
    }

    override fun provideOrderProvider(): OrderFacade {
        return orderProvider
    }

    override fun provideCrewTypesProvider(): CrewTypeRepository {
        return crewTypesProvider
    }

    // The contract's first names, answered by the members above.
    override fun getOrdersState(): JaldaToOrderManager = provideSpTransportProvider()

    override fun getPresenter(): Analytics = provideAnalyticsProvider()

    override fun getFilterState(): OrderFacade = provideOrderProvider()

    override fun getCurrentState(): CrewTypeRepository = provideCrewTypesProvider()

    /** The top bar shows the title. */
    override fun getSearchQuery(): String = getTitle()

    /**
     * Stores the tab only; like setTab, it starts no load.
     */
    override fun setOrderFilter(filter: CurrentOrdersTab) = setTab(filter)

    /** Called once the view is attached: builds tabs, button and adapters. */
    override fun hideOrders() = setupView()

    /** Called when the connection is back: reloads the current tab. */
    override fun showOrders() = reload()

    companion object
}
