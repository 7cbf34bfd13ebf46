/*
 * Presenter for the agreements screen. After attachView, start shows the spinner and loads the
 * signed agreements on the io scheduler, then delivers the result on the main thread to onLoaded
 * or onLoadFailed, which drive the attached view. Tapping an agreement hands its url to UrlOpener,
 * or shows an error when the url is null or empty. detachView drops pending loads and the view, so
 * late results reach nothing.
 */
package profile

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthManager
import app.order.OrderFacade
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.utils.UrlOpener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import logging.ErrorLogger

/** Loads the agreements the client signed and opens the one tapped. */
class ProfileRouterImpl(private val context: Context) : ProfileRouter {

    @JvmField var analytics: Analytics? = null
    @JvmField var errorLogger: ErrorLogger? = null
    @JvmField var orderFacade: OrderFacade? = null

    private var view: ProfileRepository? = null
    private val disposables = CompositeDisposable()

    init {
        // The component fills the @JvmField fields during construction, before any other method
        // can run. navigator and logger throw if it did not.
        TaxophoneApplication.getInstance().getAppComponent().injectProfileRouter(this)
    }

    override fun attachView(view: ProfileRepository) {
        this.view = view
    }

    override fun start() {
        // If start runs before attachView, the load still happens, but nothing is shown unless a
        // view is attached before the result arrives.
        view?.showLoading(true)
        disposables.add(
            AuthManager.getInstance().loadAgreements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list: List<UserAgreement> -> onLoaded(list) }, { failure: Throwable -> onLoadFailed(failure) })
        )
    }

    private fun onLoaded(list: List<*>?) {
        view?.showLoading(false)
        // Items of any other type are dropped, and a null list is shown as empty.
        val agreements = list?.filterIsInstance<UserAgreement>() ?: emptyList()
        view?.showAgreements(agreements) { agreement -> open(agreement) }
    }

    private fun onLoadFailed(error: Throwable) {
        logger().logException(error)
        view?.showLoading(false)
        view?.showError(R.string.load_agreements_error)
    }

    private fun open(agreement: UserAgreement) {
        val url = agreement.url
        if (url.isNullOrEmpty()) {
            view?.showError(R.string.card_agrement_empty_link)
        } else {
            UrlOpener.openHttpUrl(context, url, logger())
        }
    }

    override fun detachView() {
        // clear, unlike dispose, leaves the container usable, so start works again after a later
        // attachView.
        disposables.clear()
        view = null
    }

    override fun navigator(): Analytics = analytics!!

    private fun logger(): ErrorLogger = errorLogger!!
}
