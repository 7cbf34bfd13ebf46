/*
 * Chooses what the privacy policy screen shows for the current PolicyMode and handles accepting
 * agreements. finish renders one of four layouts. In UPDATED_FROM_TM it keeps its own list of
 * unaccepted agreements; checkbox changes update that list and enable the accept button only when
 * every item is accepted. The send action posts the list on the io scheduler and delivers the
 * result on the main thread, reporting progress and outcome through callbacks. attach must be
 * called before setupTopBar or finish, and dispose cancels a pending send.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import agreements.AgreementsView
import app.analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthManager
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.radius.TaxiCompanyRepository
import javax.inject.Inject
import logging.ErrorLogger
import ui.privacy.PolicyMode
import ui.privacy.PrivacyPolicyScreen
import screens.ScreenKeys
import androidx.core.text.HtmlCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class PrivacyPolicyPresenterImpl(private val context: Context) : PrivacyPolicyView {

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Set by the activity; while null, every notification is silently dropped.
     */
    override var callbacks: PrivacyPolicyView.Callbacks? = null
    private lateinit var view: PrivacyPolicyScreen

    private var disposable: Disposable? = null
    /**
     * Only filled in UPDATED_FROM_TM; this list is what toggles change and what the send action
     * transmits.
     */
    var agreements: MutableList<UserAgreement>? = null
        private set
    /**
     * Left as UNKNOWN, finish renders nothing, the title is empty and isAccepted is true.
     */
    override var policy: PolicyMode = PolicyMode.UNKNOWN

    init {
        initInjection()
    }

    fun initInjection() {
        TaxophoneApplication.getInstance().getAppComponent().injectPrivacyPolicyBinder(this)
    }

    override fun onAttached() {}

    override fun attach(view: PrivacyPolicyScreen) {
        this.view = view
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        view.setupTopBar(topBarView, callback, titleText(), isAccepted())
    }

    override fun dispose() {
        disposable?.dispose()
        // Cleared so a repeated dispose does nothing.
        disposable = null
    }

    override fun finish() {
        when (policy) {
            PolicyMode.CURRENT -> view.showPrivacyText(getPolicyText())
            PolicyMode.UPDATED -> view.showAcceptableContent(getPolicyText(), createFinishAction())
            PolicyMode.CURRENT_FROM_TM -> view.showReadOnlyList(loadAgreements(), createReadOnlyListener(), taxiCompanyProvider.getEmergencyNumber())
            PolicyMode.UPDATED_FROM_TM -> {
                // Copying yields null for a null or empty source, and accepted items are then
                // filtered out. For example, three agreements with one accepted leave a list of
                // two.
                agreements = copyAgreements(loadAgreements())?.let { filterUnaccepted(it) }?.toMutableList()
                view.showAcceptList(agreements, createAgreementListener(), context.getString(R.string.agreements_updated_header), createSendAction())
                // The accept button starts disabled and is enabled only through the agreement
                // listener.
                view.setAcceptButtonState(false)
            }
            else -> {}
        }
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.setCurrentScreen(activity, ScreenKeys.PRIVACY_POLICY, clazz, Bundle())
    }

    override fun isAccepted(): Boolean {
        // Only the two UPDATED modes count as not yet accepted; every other mode, UNKNOWN
        // included, returns true.
        return !(policy == PolicyMode.UPDATED || policy == PolicyMode.UPDATED_FROM_TM)
    }

    private fun loadAgreements(): List<UserAgreement>? {
        return authProvider.getAgreements()
    }

    private fun copyAgreements(agreements: List<UserAgreement>?): List<UserAgreement>? {
        // Returns null rather than an empty list, so callers see the same result for no agreements
        // and for none loaded.
        if (agreements == null || agreements.isEmpty())
            return null
        val copy = ArrayList<UserAgreement>()
        for (agreement in agreements) {
            copy.add(UserAgreement(agreement))
        }
        return copy
    }

    private fun filterUnaccepted(agreements: List<UserAgreement>?): List<UserAgreement>? {
        if (agreements == null || agreements.isEmpty())
            return agreements
        return agreements.filter { !it.isAccepted }
    }

    /**
     * Changes only the first item with a matching id; does nothing when the list is empty or the
     * id is absent.
     */
    private fun updateAgreement(agreement: UserAgreement, isAccepted: Boolean) {
        if (agreements == null || agreements?.isEmpty() == true)
            return
        val agreementsList = agreements ?: return

        for (item in agreementsList) {
            if (item.id == agreement.id) {
                item.isAccepted = isAccepted
                return
            }
        }
    }

    private fun isAllAccepted(): Boolean {
        // An absent or empty list counts as fully accepted.
        if (agreements == null || agreements?.isEmpty() == true)
            return true
        val agreementsList = agreements ?: return true
        for (item in agreementsList) {
            if (!item.isAccepted)
                return false
        }

        return true
    }

    private fun titleText(): String {
        return when (policy) {
            PolicyMode.CURRENT,
            PolicyMode.CURRENT_FROM_TM -> context.getString(R.string.activity_privacy_policy_title)
            PolicyMode.UPDATED,
            PolicyMode.UPDATED_FROM_TM -> context.getString(R.string.privacy_policy_changes)
            else -> ""
        }
    }

    private fun getPolicyText(): Spanned {
        return HtmlCompat.fromHtml(TaxiCompanyRepository.getInstance().getEmergencyNumber() ?: "", 0)
    }

    private fun createReadOnlyListener(): AgreementsView.AgreementListener {
        return object : AgreementsView.AgreementListener {
            override fun onAgreementChanged(agreement: UserAgreement, isAccepted: Boolean) {}

            override fun onLinkClicked(agreement: UserAgreement) {
                val url = agreement.url
                // Links with a null or empty url are ignored.
                if (url != null && !url.isEmpty()) {
                    UrlOpener.openHttpUrl(context, url, loggingProvider)
                }
            }
        }
    }

    private fun createAgreementListener(): AgreementsView.AgreementListener {
        return object : AgreementsView.AgreementListener {
            /**
             * Each toggle updates the stored list and recomputes the button state. For example,
             * with two items and only one ticked, the button stays disabled.
             */
            override fun onAgreementChanged(agreement: UserAgreement, isAccepted: Boolean) {
                updateAgreement(agreement, isAccepted)
                view.setAcceptButtonState(isAllAccepted())
            }

            override fun onLinkClicked(agreement: UserAgreement) {
                val url = agreement.url
                if (url != null && !url.isEmpty()) {
                    UrlOpener.openHttpUrl(context, url, loggingProvider)
                }
            }
        }
    }

    private fun createSendAction(): () -> Unit {
        return {
            // Shows the blocking overlay before the request starts; both result handlers hide it
            // again.
            callbacks?.onAcceptChanged(true)
            // The subscription is kept so dispose can cancel it when the activity is destroyed.
            disposable = authProvider
                    .sendAgreementsRequest(agreements)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAgreementsSendSuccess, this::onAgreementsSendFailure)
        }
    }

    private fun onAgreementsSendSuccess(isAccepted: Boolean) {
        callbacks?.onAcceptChanged(false)
        // A true result clears the stored agreements and leaves the screen. A false result keeps
        // the user here with a message so they can retry.
        if (isAccepted) {
            authProvider.resetAgreements()
            callbacks?.onBack()
        } else {
            callbacks?.onPageSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    /**
     * Treated like a rejected send for the user, with the error also logged.
     */
    private fun onAgreementsSendFailure(error: Throwable) {
        callbacks?.onAcceptChanged(false)
        callbacks?.onPageSelected(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logException(error)
    }

    /**
     * Used for UPDATED mode: no request is sent; it saves the stored code and leaves at once.
     */
    private fun createFinishAction(): () -> Unit {
        return {
            authProvider.saveStoredCode()
            callbacks?.onBack()
        }
    }
}
