/*
 * Its dependencies are filled by the app component during construction. When injection leaves
 * analytics, the company repository or the error logger null, the code falls back to their
 * singletons. attachView stores the links view. finish() hands that view the company's chat links
 * with onLinkClicked as the tap handler. detachView drops both the view and the callbacks, so
 * later finish or back calls do nothing. A tap reads the links again from the repository and sends
 * the chosen kind to the matching dialer, mail, browser or chat opener.
 */
package com.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthManager
import app.client.ClientInfoRepository
import app.feedback.FeedbackLinksContract
import app.feedback.FeedbackType
import app.radius.TaxiCompanyRepository
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.UrlOpener
import location.LocationProvider
import logging.ErrorLogger

/**
 * The feedback screen: shows the ways the taxi company can be reached and opens the one tapped
 * (a call, an e-mail, a chat or the site).
 */
class FeedbacksPresenter(private val context: Context) : FeedbacksView {

    @JvmField var locationProvider: LocationProvider? = null
    @JvmField var taxiCompanyRepository: TaxiCompanyRepository? = null
    @JvmField var analytics: Analytics? = null
    @JvmField var clientInfoRepository: ClientInfoRepository? = null
    @JvmField var errorLogger: ErrorLogger? = null
    @JvmField var authManager: AuthManager? = null

    private var view: FeedbackLinksContract? = null
    private var callbacks: FeedbacksView.Callbacks? = null

    init {
        // Injection runs inside the constructor, so the fields are set before any overridden
        // method can be called.
        TaxophoneApplication.getInstance().getAppComponent().injectFeedbacksBinder(this)
    }

    override fun getPresenter(): Analytics = analytics ?: Analytics.getInstance()

    override fun setCallbacks(callbacks: FeedbacksView.Callbacks?) {
        this.callbacks = callbacks
    }

    override fun attachView(view: FeedbackLinksContract?) {
        this.view = view
    }

    override fun detachView() {
        view = null
        callbacks = null
    }

    /** Shows the company's contact links. */
    override fun finish() {
        // Does nothing while no view is attached; the method reference routes every tapped link
        // back to onLinkClicked.
        view?.showChatLinks(this::onLinkClicked, repository().chatsLinks)
    }

    override fun back() {
        view?.resetState()
    }

    private fun repository(): TaxiCompanyRepository = taxiCompanyRepository ?: TaxiCompanyRepository.getInstance()

    private fun onLinkClicked(type: FeedbackType) {
        // Links are read again at tap time rather than kept from finish(); if the repository has
        // none, the tap is ignored.
        val links = repository().chatsLinks ?: return
        val logger = errorLogger ?: ErrorLogger.getInstance()
        when (type) {
            // Each branch acts only when that particular link is non-null, so a missing link makes
            // its tap do nothing.
            FeedbackType.PHONE -> links.phone?.let { PhoneUtils.dial(context, it) }
            // The stored value is a bare address, so the mailto: scheme is prefixed before it is
            // handed to the mail opener.
            FeedbackType.MAIL -> links.mail?.let { UrlOpener.sendEmail(context, "mailto:$it") }
            FeedbackType.SITE -> links.site?.let { UrlOpener.openHttpUrl(context, it, logger) }
            FeedbackType.WHATSAPP -> links.whatsAppChat?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            FeedbackType.VIBER -> links.viberChat?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            FeedbackType.VK -> links.vkChat?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            FeedbackType.TELEGRAM -> links.telegramChat?.let { UrlOpener.openTelegram(context, it, logger) }
            FeedbackType.OK -> links.okChat?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            FeedbackType.INSTAGRAM -> links.instagramChat?.let { UrlOpener.openInstagram(context, it, logger) }
            FeedbackType.FACEBOOK -> links.facebookChat?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            FeedbackType.MAX -> links.max?.let { UrlOpener.openResolvableIntent(context, it, logger) }
            // NONE is accepted and deliberately does nothing, which keeps the when exhaustive.
            FeedbackType.NONE -> Unit
        }
    }
}
