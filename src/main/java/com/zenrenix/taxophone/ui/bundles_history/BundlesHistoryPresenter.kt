/*
 * Runs the bundle-history load from the manager on an IO thread and delivers the result on the
 * main thread. Each subscription goes into one composite, so a single dispose cancels all of them.
 * The dependencies are filled by the application component from the constructor, before load can
 * be called. The opened item is stored in the manager, not in the presenter.
 */
package com.zenrenix.taxophone.ui.bundles_history

import app.analytics.Analytics
import app.melmeza.JaldaToOrderManager
import app.order.OrderFacade
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import logging.ErrorLogger
import time.TimeProvider

/**
 * Loads the client's special-transport bundles for the history screen and remembers the one the
 * client opens.
 */
class BundlesHistoryPresenter {

    /**
     * lateinit: reading this before the injection in init has set it throws.
     */
    lateinit var jaldaToOrderManager: JaldaToOrderManager
    @JvmField var analytics: Analytics? = null
    lateinit var errorLogger: ErrorLogger
    @JvmField var orderFacade: OrderFacade? = null
    @JvmField var timeProvider: TimeProvider? = null

    private val disposables = CompositeDisposable()

    init {
        // Injection runs at construction, so a presenter created with its activity is ready for
        // the first load.
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesHistoryBinder(this)
    }

    /** Loads the history; forceReload skips the list already held. */
    fun load(forceReload: Boolean, onLoaded: (MutableList<BundlesHistoryItem>) -> Unit, onError: (Throwable) -> Unit) {
        // The result arrives untyped: anything that is not a list becomes an empty list, and nulls
        // or elements of other types are dropped, so onLoaded always gets a mutable list. Example:
        // a list of two items and a null yields two items.
        disposables.add(
            jaldaToOrderManager.loadBundlesHistory(forceReload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list: Any? ->
                    onLoaded((list as? List<*>)?.filterIsInstance<BundlesHistoryItem>()?.toMutableList() ?: mutableListOf())
                }, { failure: Any ->
                    val error = failure as Throwable
                    // Logged here so every failed load is recorded, whatever the screen then
                    // shows.
                    errorLogger.logException(error)
                    onError(error)
                })
        )
    }

    /** The bundle the client opened; the bundle screens read it from the manager. */
    fun select(item: BundlesHistoryItem) {
        jaldaToOrderManager.setBundlesHistoryItem(item)
    }

    fun dispose() {
        // dispose, unlike clear, leaves the composite disposing anything added later at once, so a
        // load started after this never delivers.
        disposables.dispose()
    }
}
